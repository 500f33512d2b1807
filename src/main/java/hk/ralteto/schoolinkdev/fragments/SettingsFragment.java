/*
 * Shows the notification switches and the password buttons. bind ties each switch to a boolean
 * preference: it shows the stored value and writes every change back at once. The popup switch and
 * the two password buttons are shown or hidden according to the school's settings and the default
 * user.
 */
package hk.ralteto.schoolinkdev.fragments;

import android.content.SharedPreferences;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.CompoundButton;

import hk.ralteto.schoolinkdev.R;
import hk.ralteto.schoolinkdev.base.BaseFragment;
import hk.ralteto.schoolinkdev.fragments.general.ResetPasswordFragment;
import hk.ralteto.schoolinkdev.helpers.PreferenceHelper;
import hk.ralteto.schoolinkdev.models.AppUser;
import hk.ralteto.schoolinkdev.models.AppUserTypes;

/**
 * Notification settings: sound and vibration (on by default) and, when the school offers it, the
 * message popup (off by default); and the ways to change and to reset the password when the school
 * and the user's type allow them.
 */
public class SettingsFragment extends BaseFragment {

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        return inflater.inflate(R.layout.fragment_settings, container, false);
    }

    @Override
    public void onActivityCreated(Bundle savedInstanceState) {
        super.onActivityCreated(savedInstanceState);
        setTitle(R.string.menu_settings);
        enableSlidingMenu();

        SharedPreferences prefs = PreferenceHelper.getSharedPreferences(getActivity());
        bind(prefs, R.id.notificationSound, "notificationSound", true);
        bind(prefs, R.id.notificationVibration, "notificationVibration", true);
        bind(prefs, R.id.notificationPopup, "notificationPopup", false);
        // The popup switch is bound even when hidden, so its stored value is kept either way.
        getView().findViewById(R.id.notificationPopup).setVisibility(
                application.getCustomer().androidPopupFeature ? View.VISIBLE : View.GONE);

        View changePassword = getView().findViewById(R.id.changePasswordButton);
        changePassword.setVisibility(application.getCustomer().allowChangePassword
                && AppUser.getDefaultUser().canChangePassword() ? View.VISIBLE : View.GONE);
        // The listener is set even when the button is gone; a hidden view receives no taps.
        changePassword.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                pushFragment(new ChangePasswordFragment());
            }
        });

        View resetPassword = getView().findViewById(R.id.resetPasswordButton);
        AppUserTypes userType = AppUser.getDefaultUser().getUserType();
        // A user with no user type never sees the reset button; the null check runs before
        // canResetPassword is read.
        resetPassword.setVisibility(application.getCustomer().allowResetPassword
                && userType != null && userType.canResetPassword ? View.VISIBLE : View.GONE);
        resetPassword.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                pushFragment(new ResetPasswordFragment());
            }
        });
    }

    /**
     * Sets the switch from the stored value, falling back to defaultValue when the key was never
     * written, then writes each later change to that key.
     */
    private void bind(final SharedPreferences prefs, int viewId, final String key, boolean defaultValue) {
        CompoundButton button = (CompoundButton) getView().findViewById(viewId);
        // The state is set before the listener is attached, so loading the stored value does not
        // write it straight back.
        button.setChecked(prefs.getBoolean(key, defaultValue));
        button.setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener() {
            @Override
            public void onCheckedChanged(CompoundButton buttonView, boolean isChecked) {
                // apply writes to disk in the background, but the new value is in the in-memory
                // preferences at once for other readers.
                prefs.edit().putBoolean(key, isChecked).apply();
            }
        });
    }
}
