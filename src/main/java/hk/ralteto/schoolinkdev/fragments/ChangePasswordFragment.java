/*
 * Change-password form. Three inputs are validated in order, then sent with the default user's id
 * to "/api/changePassword", with each password passed through APIHelper.encodePassword. The send
 * button and progress indicator are locked while the request runs and restored on any outcome.
 * skipAllowed decides whether a skip button is shown and, after a successful change, whether the
 * user goes to the landing screen or back to the previous fragment.
 */
package hk.ralteto.schoolinkdev.fragments;

import android.content.Context;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.inputmethod.InputMethodManager;
import android.widget.Button;
import android.widget.EditText;

import com.google.gson.JsonObject;

import hk.ralteto.schoolinkdev.R;
import hk.ralteto.schoolinkdev.base.BaseFragment;
import hk.ralteto.schoolinkdev.helpers.APIHelper;
import hk.ralteto.schoolinkdev.helpers.UIHelpers;
import hk.ralteto.schoolinkdev.models.AppUser;
import hk.ralteto.schoolinkdev.network.APIHttpClient;

import java.net.HttpURLConnection;
import java.util.Map;
import java.util.WeakHashMap;

public class ChangePasswordFragment extends BaseFragment implements View.OnClickListener {
    /**
     * Read in onViewCreated and again after success, so it must be set before the view is created.
     */
    public boolean skipAllowed = false;
    public EditText currentPasswordInput;
    public EditText newPasswordInput;
    public EditText confirmPasswordInput;
    public Button sendButton;
    public Button skipButton;

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        return inflater.inflate(R.layout.fragment_change_password, container, false);
    }

    @Override
    public void onViewCreated(View view, Bundle savedInstanceState) {
        super.onViewCreated(view, savedInstanceState);
        currentPasswordInput = (EditText) view.findViewById(R.id.currentPassword);
        newPasswordInput = (EditText) view.findViewById(R.id.newPassword);
        confirmPasswordInput = (EditText) view.findViewById(R.id.confirmPassword);
        sendButton = (Button) view.findViewById(R.id.sendButton);
        sendButton.setOnClickListener(this);

        UIHelpers.setButtonStyle(sendButton, getContext());

        skipButton = (Button) view.findViewById(R.id.skipButton);


        // Without skipAllowed the skip button is hidden and gets no click listener.
        if (skipAllowed) {
            skipButton.setOnClickListener(this);
        } else {
            skipButton.setVisibility(View.GONE);
        }
    }

    @Override
    public void onActivityCreated(Bundle savedInstanceState) {
        super.onActivityCreated(savedInstanceState);
        setTitle(R.string.change_password_title);

    }

    @Override
    public void onClick(View v) {
        if (v.getId() == R.id.sendButton) {
            // Only the first failing check is reported. For example, with all three filled but
            // confirm "abc" and new "abd", the mismatch dialog appears. No other rule on the new
            // password is checked here.
            if (currentPasswordInput.getText().toString().isEmpty()) {
                UIHelpers.showMessageDialog(getActivity(), R.string.error_title, R.string.change_password_current_password_hint, null);
            } else if (newPasswordInput.getText().toString().isEmpty()) {
                UIHelpers.showMessageDialog(getActivity(), R.string.error_title, R.string.change_password_new_password_hint, null);
            } else if (confirmPasswordInput.getText().toString().isEmpty()) {
                UIHelpers.showMessageDialog(getActivity(), R.string.error_title, R.string.change_password_confirm_password_hint, null);
            } else if (!confirmPasswordInput.getText().toString().equals(newPasswordInput.getText().toString())) {
                UIHelpers.showMessageDialog(getActivity(), R.string.error_title, R.string.change_password_confirm_password_mismatch, null);
            } else {
                // Disabled so a second tap cannot send another request while this one is in
                // flight.
                sendButton.setEnabled(false);

                showProgress();

                InputMethodManager inputMethodManager = (InputMethodManager) getActivity().getSystemService(Context.INPUT_METHOD_SERVICE);
                // Closes the soft keyboard so the progress indicator and result dialog are not
                // hidden behind it.
                inputMethodManager.hideSoftInputFromWindow(confirmPasswordInput.getWindowToken(), 0);


                Map<String, String> params = new WeakHashMap<>();
                params.put("userID", Integer.toString(AppUser.getDefaultUser().userID));
                params.put("currentPassword",  APIHelper.encodePassword(currentPasswordInput.getText().toString()));
                params.put("newPassword", APIHelper.encodePassword(newPasswordInput.getText().toString()));
                // The confirmation is encoded and sent as well, alongside the current and new
                // passwords.
                params.put("confirmPassword", APIHelper.encodePassword(confirmPasswordInput.getText().toString()));

                APIHttpClient.post("/api/changePassword", params, new APIHttpClient.FutureCallback() {

                    @Override
                    public void onGetData(int resultCode, Object data) {
                        JsonObject result = (JsonObject)data;
                        handleResponse(resultCode, result);
                    }

                    @Override
                    public void onException(int resultCode, Exception e) {
                        e.printStackTrace();
                        // HTTP 403 gets the change-failed message; any other exception is reported
                        // as a network error.
                        if (resultCode == HttpURLConnection.HTTP_FORBIDDEN) {
                            UIHelpers.showMessageDialog(getActivity(), R.string.error_title, R.string.change_password_failed_message, null);
                        } else {
                            UIHelpers.showMessageDialog(getActivity(), R.string.network_error_title, R.string.network_error_message, null);
                        }

                        // Progress and the button are restored on the UI thread whichever dialog
                        // was shown.
                        runOnUiThread(new Runnable() {
                            @Override
                            public void run() {
                                hideProgress();

                                sendButton.setEnabled(true);
                            }
                        });
                    }

                    public void handleResponse(int resultCode, JsonObject result) {

                        // Any status other than 200 counts as failure, whatever the body says.
                        if (resultCode != HttpURLConnection.HTTP_OK) {

                            UIHelpers.showMessageDialog(getActivity(), R.string.error_title, R.string.change_password_failed_message, null);

                        } else {

                            UIHelpers.showMessageDialog(getActivity(), R.string.change_password_title, R.string.change_password_sucess_message, new Runnable() {

                                @Override
                                public void run() {
                                    // After a successful change from the skippable flow, the user
                                    // goes to the landing screen. Otherwise the fragment is popped
                                    // to return to the previous screen.
                                    if (skipAllowed) {
                                        goToLanding();
                                    } else {
                                        popFragment();
                                    }
                                }
                            });

                        }

                        runOnUiThread(new Runnable() {
                            @Override
                            public void run() {
                                hideProgress();

                                sendButton.setEnabled(true);
                            }

                        });
                    }
                });
            }
        } else if (v.getId() == R.id.skipButton) {
            // Skipping goes straight to the landing screen without calling the API.
            goToLanding();
        }
    }
}
