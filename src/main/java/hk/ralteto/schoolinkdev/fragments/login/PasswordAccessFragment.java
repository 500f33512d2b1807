/*
 * Shows a password gate in front of the login screen, branded with the current customer's logo,
 * name and colour, and posts the entered password to the server. Views are bound in onViewCreated,
 * and onActivityCreated then wires listeners and applies branding, so it relies on that order. A
 * tap on the login button runs submitPassword, whose callback either swaps this screen for
 * LoginFragment or shows a failure dialog and restores the form. Analytics events record each
 * outcome.
 */
package hk.ralteto.schoolinkdev.fragments.login;

import android.content.Intent;
import android.net.Uri;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.EditText;
import android.widget.ImageButton;
import android.widget.ImageView;
import android.widget.ScrollView;
import android.widget.TextView;

import com.google.android.gms.analytics.HitBuilders;
import com.google.gson.JsonObject;
import com.nostra13.universalimageloader.core.DisplayImageOptions;
import com.nostra13.universalimageloader.core.ImageLoader;

import hk.ralteto.schoolinkdev.R;
import hk.ralteto.schoolinkdev.base.BaseFragment;
import hk.ralteto.schoolinkdev.fragments.AboutSchoolFragment;
import hk.ralteto.schoolinkdev.helpers.APIHelper;
import hk.ralteto.schoolinkdev.helpers.CloudFrontHelper;
import hk.ralteto.schoolinkdev.helpers.UIHelpers;
import hk.ralteto.schoolinkdev.models.CustomerInfo;
import hk.ralteto.schoolinkdev.network.APIHttpClient;

import java.util.Map;
import java.util.WeakHashMap;

public class PasswordAccessFragment extends BaseFragment implements View.OnClickListener {
    public View rootView;
    public ScrollView loginContainer;
    public TextView loginTitle;
    public EditText passwordInput;
    public Button loginButton, aboutButton;
    public ImageView schoolLogo;
    public ImageButton ralteToLogoButton;

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container,
                             Bundle savedInstanceState) {
        return inflater.inflate(R.layout.fragment_password_access, container, false);
    }

    @Override
    public void onViewCreated(View view, Bundle savedInstanceState) {
        super.onViewCreated(view, savedInstanceState);
        rootView = view;
        loginContainer = (ScrollView)view.findViewById(R.id.loginContainer);

        schoolLogo = (ImageView)view.findViewById(R.id.schoolLogo);
        ralteToLogoButton = (ImageButton)view.findViewById(R.id.ralteToLogo);
        loginTitle = (TextView)view.findViewById(R.id.loginTitle);

        passwordInput = (EditText)view.findViewById(R.id.password);
        loginButton = (Button)view.findViewById(R.id.loginButton);
        aboutButton = (Button)view.findViewById(R.id.aboutButton);
        UIHelpers.setButtonStyle(loginButton, getContext());
    }

    @Override
    public void onActivityCreated(Bundle savedInstanceState) {
        super.onActivityCreated(savedInstanceState);
        tracker.setScreenName("PasswordAccess");
        // Both buttons were found in onViewCreated, which runs before this method, so they are not
        // null here.
        loginButton.setOnClickListener(this);
        aboutButton.setOnClickListener(this);
        // With no customer, the layout keeps its defaults: no logo, title or colour, and the maker
        // logo stays visible but gets no click listener, so tapping it does nothing.
        if (application.getCustomer() != null) {
            // A logo is loaded only for a non-null, non-empty key. resetViewBeforeLoading clears
            // any earlier image, and the result is cached in memory and on disk.
            if (application.getCustomer().customerLogo != null && !application.getCustomer().customerLogo.isEmpty()) {
                ImageLoader.getInstance().displayImage(CloudFrontHelper.getCloudFrontUrl(getActivity(),
                        application.getCustomer().customerLogo), schoolLogo,
                        new DisplayImageOptions.Builder().resetViewBeforeLoading(true)
                                .cacheInMemory(true)
                                .cacheOnDisk(true)
                                .build());
            }
            if (!application.getCustomer().showRalteToLogo) {
                ralteToLogoButton.setVisibility(View.GONE);
            } else {
                ralteToLogoButton.setOnClickListener(this);
            }
            if (!application.getCustomer().showAboutButtonInApp) {
                aboutButton.setVisibility(View.GONE);
            } else {
                aboutButton.setOnClickListener(this);
            }
            loginTitle.setText(application.getCustomer().getName());
            // The colour is stored as a string and converted by UIHelpers before use.
            loginContainer.setBackgroundColor(
                    UIHelpers.getColorFromString(application.getCustomer().loginPageColor));
        }
        // Runs whether or not a customer is set, so the app background is always applied.
        UIHelpers.setAppBackground(application, rootView);
    }

    @Override
    public void onResume() {
        super.onResume();
        // Runs on every resume, not just the first, so the title and the disabled sliding menu are
        // restored when the user comes back to this screen.
        setTitle(R.string.app_name);
        disableSlidingMenu();
    }

    @Override
    public void onClick(View v) {
        // Views whose ids match no case are ignored.
        switch (v.getId()) {
            case R.id.loginButton:
                submitPassword();
                break;
            case R.id.aboutButton:
                // The about screen is pushed, while a successful login switches fragments instead.
                pushFragment(new AboutSchoolFragment());
                break;
            case R.id.ralteToLogo:
                startActivity(new Intent(Intent.ACTION_VIEW,
                        Uri.parse("http://www.maker.example")));
                break;
        }
    }

    public void submitPassword() {
        // The button is disabled and progress is shown before the request, so repeated taps cannot
        // send duplicates. Only onException brings them back, because success leaves this screen.
        loginButton.setEnabled(false);
        showProgress();
        Map<String, String> map = new WeakHashMap<String, String>();
        // The password is sent only after APIHelper.encodePassword has processed it.
        map.put("loginPagePassword", APIHelper.encodePassword(passwordInput.getText().toString()));
        APIHttpClient.post("/api/grantLoginPageAccess", map,
                new APIHttpClient.FutureCallback() {
            @Override
            public void onGetData(int statusCode, Object result) {
                // The result is cast to JsonObject, so a result of another type would throw here.
                // handleSuccess does not read statusCode or obj.
                handleSuccess(statusCode, (JsonObject)result);
            }

            @Override
            public void onException(int statusCode, Exception e) {
                // The same event is logged with value 0 for failure and 1 for success, and the
                // value alone tells the outcomes apart.
                tracker.send(new HitBuilders.EventBuilder().setCategory("PasswordAccess")
                        .setAction("Result").setValue(0L).build());
                // UI changes from the callback are posted through runOnUiThread.
                runOnUiThread(new Runnable() {
                    @Override
                    public void run() {
                        UIHelpers.showMessageDialog(getActivity(),
                                R.string.login_fragment_failed_title,
                                R.string.login_fragment_failed_message,
                                null);
                        loginButton.setEnabled(true);
                        hideProgress();
                        // On failure the default customer ID is set back to 0, along with
                        // restoring the button and hiding progress.
                        CustomerInfo.setDefaultCustomerID(application, 0);
                    }
                });
            }

            public void handleSuccess(int statusCode, JsonObject obj){
                tracker.send(new HitBuilders.EventBuilder().setCategory("PasswordAccess")
                        .setAction("Result").setValue(1L).build());
                runOnUiThread(new Runnable() {
                    @Override
                    public void run() {
                        hideProgress();
                        // Progress is hidden before the switch, and the login screen then replaces
                        // this gate.
                        switchFragment(new LoginFragment());
                    }
                });
            }
        });
    }
}
