/*
 * Runs the login screen: it shapes the form from the current customer's settings, then sends one
 * of three logins to the API through APIHttpClient. The three are username and password, a Google
 * ID token, or guest. A successful reply goes to checkLoginStatus, which stores the user and
 * related users and settles the device udid. It then chains afterRegisterDevice, getAppMenuItems
 * and getMessageTypes, and the last of these picks the next screen. The buttons, the
 * GoogleApiClient and the isGoogleLogin and isFacebookLogin flags are shared between the click
 * handlers and the asynchronous callbacks; buttons are disabled while a request is in flight and
 * re-enabled when it fails.
 */
package hk.ralteto.schoolinkdev.fragments.login;

import android.content.Context;
import android.content.Intent;
import android.net.Uri;
import android.os.Bundle;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.inputmethod.InputMethodManager;
import android.widget.ArrayAdapter;
import android.widget.Button;
import android.widget.EditText;
import android.widget.ImageButton;
import android.widget.ImageView;
import android.widget.ScrollView;
import android.widget.Spinner;
import android.widget.TextView;

import com.google.android.gms.analytics.HitBuilders;
import com.google.android.gms.auth.api.Auth;
import com.google.android.gms.auth.api.signin.GoogleSignInAccount;
import com.google.android.gms.auth.api.signin.GoogleSignInOptions;
import com.google.android.gms.auth.api.signin.GoogleSignInResult;
import com.google.android.gms.common.ConnectionResult;
import com.google.android.gms.common.api.GoogleApiClient;
import com.google.android.gms.common.api.ResultCallback;
import com.google.android.gms.common.api.Status;
import com.google.gson.JsonArray;
import com.google.gson.JsonObject;
import com.nostra13.universalimageloader.core.DisplayImageOptions;
import com.nostra13.universalimageloader.core.ImageLoader;

import hk.ralteto.schoolinkdev.MainActivity;
import hk.ralteto.schoolinkdev.R;
import hk.ralteto.schoolinkdev.base.BaseFragment;
import hk.ralteto.schoolinkdev.fragments.AboutSchoolFragment;
import hk.ralteto.schoolinkdev.fragments.ChangePasswordFragment;
import hk.ralteto.schoolinkdev.fragments.general.ForgetPasswordFragment;
import hk.ralteto.schoolinkdev.fragments.general.ResetPasswordFragment;
import hk.ralteto.schoolinkdev.fragments.general.TechnicalSupportFragment;
import hk.ralteto.schoolinkdev.helpers.APIHelper;
import hk.ralteto.schoolinkdev.helpers.CloudFrontHelper;
import hk.ralteto.schoolinkdev.helpers.SystemHelper;
import hk.ralteto.schoolinkdev.helpers.UIHelpers;
import hk.ralteto.schoolinkdev.managers.AppManager;
import hk.ralteto.schoolinkdev.models.AppUser;
import hk.ralteto.schoolinkdev.models.CustomerInfo;
import hk.ralteto.schoolinkdev.models.message.MessageTypes;
import hk.ralteto.schoolinkdev.network.APIHttpClient;
import hk.ralteto.schoolinkdev.push.PushBootReceiver;

import java.util.List;
import java.util.Map;
import java.util.WeakHashMap;

/**
 * Listens both to its own buttons and to GoogleApiClient connection failures, so one instance is
 * passed as the listener for each.
 */
public class LoginFragment extends BaseFragment implements View.OnClickListener, GoogleApiClient.OnConnectionFailedListener {

    public Button loginButton;
    public Button googleLogInButton;
    public Button forgetPasswordButton;
    public Button technicalSupportButton;
    public Button guestLoginButton;
    public Button aboutButton;
    public EditText username;
    public EditText password;
    public ImageButton ralteToLogo;
    public ImageView schoolLogo;
    public TextView loginTitle;
    public ScrollView scrollView;
    public View mainView;
    public List<CustomerInfo> customerList;
    /**
     * Stays null unless setupCustomerSelect ran, which happens only when more than one customer
     * exists; normalLogin reads null as "no school choice needed".
     */
    public Spinner selectCustomer = null;
    /**
     * Request code passed to startActivityForResult and matched in onActivityResult to pick out
     * the Google sign-in result from other activity results.
     */
    private static final int RC_SIGN_IN = 9001;
    private GoogleApiClient mGoogleApiClient;
    /**
     * Set only after a successful Google sign-in and cleared on failure; it decides whether the
     * Google account is signed out after the server reply and whether the forced password change
     * is skipped.
     */
    protected boolean isGoogleLogin = false;
    /**
     * Only ever reset to false here, but it is still read in getMessageTypes alongside
     * isGoogleLogin.
     */
    protected boolean isFacebookLogin = false;

    @Override
    public View onCreateView(final LayoutInflater inflater, final ViewGroup container,
                             final Bundle savedInstanceState) {
        // attachToRoot is false because the fragment manager adds the returned view to the
        // container itself.
        final View rootView = inflater.inflate(R.layout.fragment_login, container, false);
        return rootView;
    }

    @Override
    public void onViewCreated(View v, final Bundle savedInstanceState) {
        super.onViewCreated(v, savedInstanceState);

        // Kept so that the skip-login path can hide the whole form at once.
        mainView = v;
        scrollView = (ScrollView) v.findViewById(R.id.loginContainer);
        schoolLogo = (ImageView) v.findViewById(R.id.schoolLogo);
        ralteToLogo = (ImageButton) v.findViewById(R.id.ralteToLogo);
        loginTitle = (TextView) v.findViewById(R.id.loginTitle);
        username = (EditText) v.findViewById(R.id.username);
        password = (EditText) v.findViewById(R.id.password);
        loginButton = (Button) v.findViewById(R.id.loginButton);
        googleLogInButton = (Button) v.findViewById(R.id.googleLogInButton);
        forgetPasswordButton = (Button) v.findViewById(R.id.forgetPasswordButton);
        technicalSupportButton = (Button) v.findViewById(R.id.technicalSupportButton);
        guestLoginButton = (Button) v.findViewById(R.id.guestLoginButton);
        aboutButton = (Button) v.findViewById(R.id.aboutButton);
        // Only the normal login button gets the shared helper style; the others keep their layout
        // styling.
        UIHelpers.setButtonStyle(loginButton, getContext());
    }

    @Override
    public void onActivityCreated(final Bundle savedInstanceState) {
        super.onActivityCreated(savedInstanceState);

        // Runs after onViewCreated, so every view field used below is already bound and the
        // activity is available for the API client.
        tracker.setScreenName("Login");
        // Google sign-in options using the web client ID
        GoogleSignInOptions gso = new GoogleSignInOptions.Builder(GoogleSignInOptions.DEFAULT_SIGN_IN)
                .requestIdToken(getString(R.string.default_web_client_id))
                .requestEmail()
                .build();

        // The client is only built here; onStart connects it, and onStart runs after this method,
        // so the client exists by then.
        mGoogleApiClient = new GoogleApiClient.Builder(getActivity())
                .addApi(Auth.GOOGLE_SIGN_IN_API, gso)
                .build();

        loginButton.setOnClickListener(this);
        googleLogInButton.setOnClickListener(this);
        forgetPasswordButton.setOnClickListener(this);
        technicalSupportButton.setOnClickListener(this);
        // The about button and ralteToLogo get no listener here; they are wired below only when
        // the customer settings leave them visible.
        guestLoginButton.setOnClickListener(this);

        // With no customer set, every customer-driven control keeps its layout default, and only
        // the five listeners above are active.
        if (application.getCustomer() != null) {
            customerList = CustomerInfo.getCustomerList();

            // A single customer needs no choice, so the spinner stays hidden and selectCustomer
            // stays null.
            if (customerList.size() > 1) {
                setupCustomerSelect();
            }

            // The stored logo value is turned into a full URL by CloudFrontHelper;
            // resetViewBeforeLoading clears any earlier image, and both caches spare a refetch on
            // later visits.
            if (application.getCustomer().customerLogo != null && !application.getCustomer().customerLogo.isEmpty()) {
                ImageLoader.getInstance().displayImage(
                        CloudFrontHelper.getCloudFrontUrl(getActivity(), application.getCustomer().customerLogo),
                        schoolLogo,
                        new DisplayImageOptions.Builder()
                                .resetViewBeforeLoading(true)
                                .cacheInMemory(true)
                                .cacheOnDisk(true)
                                .build()
                );
            }

            if (!application.getCustomer().showRalteToLogo) {
                ralteToLogo.setVisibility(View.GONE);
            } else {
                ralteToLogo.setOnClickListener(this);
            }

            if (!application.getCustomer().showAboutButtonInApp) {
                aboutButton.setVisibility(View.GONE);
            } else {
                aboutButton.setOnClickListener(this);
            }

            loginTitle.setText(application.getCustomer().getName());

            scrollView.setBackgroundColor(UIHelpers.getColorFromString(application.getCustomer().loginPageColor));

            // Either flag shows the forget-password button, but only allowForgetPassword also
            // shows technical support; when both are set, onClick opens ForgetPasswordFragment.
            if (application.getCustomer().allowResetPassword) {
                forgetPasswordButton.setVisibility(View.VISIBLE);
            }

            if (application.getCustomer().allowForgetPassword) {
                forgetPasswordButton.setVisibility(View.VISIBLE);
                technicalSupportButton.setVisibility(View.VISIBLE);
            }

            if (application.getCustomer().allowGuestLogin) {
                guestLoginButton.setVisibility(View.VISIBLE);

                // INVISIBLE hides the form but keeps its layout, and the guest login starts at
                // once without any tap.
                if (application.getCustomer().skipLoginPage) {
                    mainView.setVisibility(View.INVISIBLE);
                    guestLogin();
                }
            }

            if (application.getCustomer().allowGoogleLogin) {
                googleLogInButton.setVisibility(View.VISIBLE);
            }
        }
    }

    @Override
    public void onStart() {
        super.onStart();
        // Paired with onStop; the same isConnected() check guards the call in both places.
        if (!mGoogleApiClient.isConnected()) {
            mGoogleApiClient.connect();
        }
    }

    @Override
    public void onStop() {
        if (mGoogleApiClient.isConnected()) {
            mGoogleApiClient.disconnect();
        }
        super.onStop();
    }

    @Override
    public void onResume() {
        super.onResume();
        setTitle(R.string.app_name);
        // The sliding menu stays off while this screen is shown; the guest path in getMessageTypes
        // turns it back on.
        disableSlidingMenu();
    }

    @Override
    public void onClick(View v) {
        int id = v.getId();

        // Dispatches on the clicked view's id; ids with no branch are ignored.
        if (id == R.id.loginButton) {
            normalLogin();
        } else if (id == R.id.googleLogInButton) {
            // Signing out first clears the last Google account before the sign-in intent is
            // started; the check avoids calling the API on an unconnected client.
            if (mGoogleApiClient.isConnected()) {
                Auth.GoogleSignInApi.signOut(mGoogleApiClient);
            }

            Intent signInIntent = Auth.GoogleSignInApi.getSignInIntent(mGoogleApiClient);
            startActivityForResult(signInIntent, RC_SIGN_IN);
        } else if (id == R.id.forgetPasswordButton) {
            // Checked again at click time; if neither flag is set, the click does nothing.
            if (application.getCustomer().allowForgetPassword) {
                pushFragment(new ForgetPasswordFragment());
            } else if (application.getCustomer().allowResetPassword) {
                pushFragment(new ResetPasswordFragment());
            }
        } else if (id == R.id.technicalSupportButton) {
            pushFragment(new TechnicalSupportFragment());
        } else if (id == R.id.guestLoginButton) {
            guestLogin();
        } else if (id == R.id.aboutButton) {
            pushFragment(new AboutSchoolFragment());
        } else if (id == R.id.ralteToLogo) {
            Intent intent = new Intent(Intent.ACTION_VIEW, Uri.parse("http://www.vendor.example"));
            startActivity(intent);
        }
    }

    @Override
    public void onConnectionFailed(ConnectionResult connectionResult) {
        // Only logs the failure and shows a network error dialog; it makes no new connection
        // attempt.
        Log.d("SchooLinkLog", "onConnectionFailed:" + connectionResult);

        UIHelpers.showMessageDialog(
                getActivity(),
                R.string.network_error_title,
                R.string.network_error_message,
                null);
    }

    @Override
    public void onActivityResult(final int requestCode, final int resultCode, final Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
        Log.d("SchooLinkLog", "onActivityResult:" + requestCode + ":" + resultCode + ":" + data);

        // Result of the Google sign-in intent
        if (requestCode == RC_SIGN_IN) {
            GoogleSignInResult result = Auth.GoogleSignInApi.getSignInResultFromIntent(data);
            handleSignInResult(result);
        }
    }

    private void handleSignInResult(GoogleSignInResult result) {
        // A null result restores the Google button and clears the flag so a new attempt can start.
        if (result == null) {
            googleLogInButton.setEnabled(true);
            isGoogleLogin = false;
        } else {
            Log.d("SchooLinkLog", "handleSignInResult:" + result.isSuccess());
            if (result.isSuccess()) {
                GoogleSignInAccount acct = result.getSignInAccount();

                // The button is disabled and the flag set before the request, so the later
                // callbacks in login know this was a Google login.
                googleLogInButton.setEnabled(false);
                isGoogleLogin = true;
                showProgress();

                String email = acct.getEmail();
                String token = acct.getIdToken();

                // The server's Google endpoint takes the email and the ID token; the token is
                // there only because the sign-in options asked for it with the web client ID.
                Map<String, String> params = new WeakHashMap<>();
                params.put("email", email);
                params.put("idToken", token);

                login("/api/googleLogin", params);
            } else {
                // A failed sign-in only logs its status code and signs out; no dialog is shown to
                // the user.
                Log.d("SchooLinkLog", "handleSignInResult:" + result.getStatus().getStatusCode());

                if (mGoogleApiClient.isConnected()) {
                    Auth.GoogleSignInApi.signOut(mGoogleApiClient);
                }
            }
        }
    }

    /**
     * Builds a spinner whose row 0 is a prompt and whose later rows are customers, so a row's
     * customer index is its position minus one; for example, three customers give a count of 4,
     * and row 2 maps to customerList.get(1).
     */
    public void setupCustomerSelect() {
        selectCustomer = (Spinner) getView().findViewById(R.id.selectCustomer);
        selectCustomer.setVisibility(View.VISIBLE);

        // No backing array is given; getItem and getCount are overridden to read customerList
        // directly.
        ArrayAdapter<String> adapter = new ArrayAdapter(getActivity(), R.layout.ui_spinner_item) {
            @Override
            public Object getItem(int position) {
                return getItemName(position);
            }

            @Override
            public View getView(int position, View convertView, ViewGroup parent) {
                // Rows other than 0 keep the text that super.getView takes from getItem.
                View view = super.getView(position, convertView, parent);
                // The first entry shows the prompt as a hint
                if (position == 0) {
                    ((TextView) view.findViewById(android.R.id.text1)).setText("");
                    ((TextView) view.findViewById(android.R.id.text1)).setHint(getItemName(position));
                }
                return view;
            }

            @Override
            public int getCount() {
                return customerList.size() + 1;
            }

            public String getItemName(int position) {
                if (position == 0) {
                    return getString(R.string.login_fragment_select_school);
                }

                return customerList.get(position - 1).getName();
            }
        };

        // Dropdown rows come from getDropDownView, which is not overridden, so the prompt row
        // shows there as plain text.
        adapter.setDropDownViewResource(R.layout.ui_spinner_dropdown_item);
        selectCustomer.setAdapter(adapter);
    }

    public void onLoginFailed() {

    }

    public void normalLogin() {
        if (selectCustomer != null) {
            // Row 0 is the prompt, so the login is blocked, and the dialog's callback moves focus
            // back to the spinner.
            if (selectCustomer.getSelectedItemPosition() == 0) {
                UIHelpers.showMessageDialog(
                        getActivity(),
                        R.string.error_title,
                        R.string.login_fragment_select_school_message,
                        new Runnable() {
                            @Override
                            public void run() {
                                selectCustomer.requestFocus();
                            }
                        });

                return;
            }

            // Subtract one to skip the prompt row. The chosen customer ID is stored (and the
            // application's customer set to it) before the request; the ID is reset to 0 if the
            // request throws.
            CustomerInfo customer = customerList.get(selectCustomer.getSelectedItemPosition() - 1);
            CustomerInfo.setDefaultCustomerID(application, customer.customerID);
            application.setCustomer(customer);
        }

        // Disabling the button blocks a second submission while this request is in flight.
        loginButton.setEnabled(false);
        showProgress();

        Map<String, String> params = new WeakHashMap<>();
        params.put("username", username.getText().toString());
        // Only the password passes through APIHelper.encodePassword; the username is sent as
        // typed.
        params.put("password", APIHelper.encodePassword(password.getText().toString()));
        login("/api/userLogin", params);
    }

    /**
     * Shared by normal and Google login: a reply, whether its success flag is true or false, goes
     * to checkLoginStatus, and a thrown request goes to onException.
     */
    public void login(String action, Map<String, String> params) {
        APIHttpClient.post(action, params, new APIHttpClient.FutureCallback() {
            @Override
            public void onGetData(final int statusCode, final Object data) {
                handleData(statusCode, (JsonObject) data);
            }

            @Override
            public void onException(final int statusCode, final Exception exception) {

                // Logs a failed login with value 0, matching the 0 and 1 values sent from
                // checkLoginStatus.
                tracker.send(
                        new HitBuilders
                                .EventBuilder()
                                .setCategory("Login")
                                .setAction("Result")
                                .setValue(0L)
                                .build()
                );
                // After a failed Google login, the account is signed out, and the client is
                // reconnected once the sign-out finishes so the next attempt has a connected
                // client.
                if (isGoogleLogin && mGoogleApiClient.isConnected()) {
                    Auth.GoogleSignInApi.signOut(mGoogleApiClient)
                            .setResultCallback(new ResultCallback<Status>() {
                                @Override
                                public void onResult(Status status) {
                                    if (!mGoogleApiClient.isConnected()) {
                                        mGoogleApiClient.connect();
                                    }
                                }
                            });
                }

                // View changes are posted with runOnUiThread because this callback does not itself
                // run the dialog or button updates on the UI thread.
                runOnUiThread(new Runnable() {
                    @Override
                    public void run() {
                        UIHelpers.showMessageDialog(
                                getActivity(),
                                R.string.login_fragment_failed_title,
                                R.string.login_fragment_failed_message, null);
                        loginButton.setEnabled(true);
                        googleLogInButton.setEnabled(true);
                        isGoogleLogin = false;
                        isFacebookLogin = false;

                        onLoginFailed();
                        hideProgress();
                        // Clears the customer ID that normalLogin stored before sending the
                        // request.
                        CustomerInfo.setDefaultCustomerID(application, 0);
                    }
                });
            }

            public void handleData(final int statusCode, final JsonObject json) {
                checkLoginStatus(json);

                // The Google account is signed out after every reply, whatever its success value.
                if (isGoogleLogin) {
                    Auth.GoogleSignInApi.signOut(mGoogleApiClient);
                }
            }
        });
    }

    /**
     * Sends only the device push type; no credentials are involved, and the reply goes through the
     * same checkLoginStatus path.
     */
    public void guestLogin() {
        loginButton.setEnabled(false);
        showProgress();

        Map<String, String> params = new WeakHashMap<>();
        params.put("deviceType", SystemHelper.getPushType(getActivity()));

        APIHttpClient.post("/api/guestUserLogin", params, new APIHttpClient.FutureCallback() {
            @Override
            public void onGetData(final int statusCode, final Object data) {
                handleData(statusCode, (JsonObject) data);
            }

            @Override
            public void onException(final int statusCode, final Exception exception) {
                exception.printStackTrace();

                runOnUiThread(new Runnable() {
                    @Override
                    public void run() {
                        UIHelpers.showMessageDialog(
                                getActivity(),
                                R.string.login_fragment_failed_title,
                                R.string.login_fragment_failed_message, null);
                        loginButton.setEnabled(true);
                        hideProgress();
                        // Passes the activity as the context, where the login failure path passes
                        // application.
                        CustomerInfo.setDefaultCustomerID(getActivity(), 0);
                    }
                });
            }

            public void handleData(final int statusCode, final JsonObject json) {
                // checkLoginStatus stores the guest user and then registers the device.
                checkLoginStatus(json);
            }
        });
    }

    /**
     * Expects a boolean "success"; on true it reads data.user, the data.relatedUsers array and an
     * optional top-level "device" object.
     */
    public void checkLoginStatus(final JsonObject json) {

        if (json.get("success").getAsBoolean()) {
            tracker.send(
                    new HitBuilders
                            .EventBuilder()
                            .setCategory("Login")
                            .setAction("Result")
                            .setValue(1L)
                            .build()
            );

            JsonObject data = json.getAsJsonObject("data");
            AppUser user = AppUser.createOrUpdateUser(data.getAsJsonObject("user"), true);
            JsonArray array = data.getAsJsonArray("relatedUsers");


            // A user with the user tab hidden and no relatedUsers is deleted
            // straight away, so no such account stays stored, and the error dialog is shown.
            if (user.hideUserTab() && array.size() == 0) {
                user.delete();
                runOnUiThread(new Runnable() {
                    @Override
                    public void run() {
                        UIHelpers.showMessageDialog(
                                getActivity(),
                                R.string.login_fragment_error_title,
                                R.string.login_fragment_error_message, null);
                        loginButton.setEnabled(true);
                        hideProgress();
                    }
                });
            } else {
                // Related users are stored before any device handling, so they exist before the
                // menu and message fetches that follow.
                AppUser.handleJSONArray(array);

                // There are three paths to the udid. If the reply carries a device object, its
                // udid is stored and used. If there is no stored udid, the device is registered
                // first. Otherwise the stored udid is used as it is.
                if (json.has("device")) {
                    JsonObject device = json.get("device").getAsJsonObject();
                    SystemHelper.setUdid(getActivity(), device.get("udid").getAsString());
                    afterRegisterDevice();

                } else if (!SystemHelper.hasUdid(getActivity())) {
                    AppManager.registerUserDevice(getActivity(), new AppManager.CompletionCallback() {
                        @Override
                        public void onSuccess() {
                            afterRegisterDevice();
                        }

                        @Override
                        public void onFailure() {
                            // A failed device registration still goes on to the menu fetch,
                            // skipping only the device update in afterRegisterDevice.
                            getAppMenuItems();
                        }
                    });
                } else {
                    afterRegisterDevice();
                }
            }
        } else {
            tracker.send(
                    new HitBuilders
                            .EventBuilder()
                            .setCategory("Login")
                            .setAction("Result")
                            .setValue(0L)
                            .build()
            );

            // The whole failed reply is logged so the server's reason can be seen in the logs.
            Log.e("SchooLinkLog", json.toString());

            runOnUiThread(new Runnable() {
                @Override
                public void run() {
                    UIHelpers.showMessageDialog(
                            getActivity(),
                            R.string.login_fragment_failed_title,
                            R.string.login_fragment_failed_message, null);
                    loginButton.setEnabled(true);
                    hideProgress();
                }
            });
        }
    }

    /**
     * Sends the stored udid and push token to the server, then goes on without waiting, since
     * updateUserDevice is given no callback.
     */
    public void afterRegisterDevice() {
        String udid = SystemHelper.getUdid(getActivity());
        String gcmToken = SystemHelper.getGcmToken(getActivity());
        AppManager.updateUserDevice(getActivity(), udid, gcmToken);
        getAppMenuItems();
    }

    public void updateUserDevices() {

    }

    /**
     * Message types are fetched whether or not the menu fetch succeeds; pages are fetched, with no
     * callback, only after a successful menu fetch.
     */
    public void getAppMenuItems() {
        AppManager.fetchAppMenuItems(new AppManager.CompletionCallback() {
            @Override
            public void onSuccess() {
                getMessageTypes();
                AppManager.fetchPages((AppManager.CompletionCallback)null);
            }

            @Override
            public void onFailure() {
                getMessageTypes();
            }
        });
    }

    /**
     * The last step of the login chain: it stores message types, starts the message fetch, hides
     * the keyboard and progress, and then picks the next screen.
     */
    public void getMessageTypes() {
        APIHttpClient.getJsonObject("/api/getMessageTypes", new APIHttpClient.FutureCallback() {
            @Override
            public void onGetData(final int statusCode, final Object data) {
                handleData(statusCode, (JsonObject) data);
            }

            @Override
            public void onException(final int statusCode, final Exception exception) {
                exception.printStackTrace();
                // The login goes on with the message types stored before.
                handleData(statusCode, null);
            }

            public void handleData(final int statusCode, final JsonObject json) {
                if (json != null) {
                    // Skipped when the request threw, which passes null here.
                    MessageTypes.handleJsonArray(json.get("data").getAsJsonArray());
                }

                ((MainActivity) getActivity()).fetchMessages(false);

                // Uses the password field's window token to close the keyboard left open from
                // typing.
                InputMethodManager imm = (InputMethodManager) getActivity().getSystemService(Context.INPUT_METHOD_SERVICE);
                imm.hideSoftInputFromWindow(password.getWindowToken(), 0);

                hideProgress();

                // An explicit broadcast to PushBootReceiver inside the app after login.
                Intent intent = new Intent(getActivity(), PushBootReceiver.class);
                getActivity().sendBroadcast(intent);

                // Guests go to the landing screen when the customer has the send-message module;
                // otherwise pages are fetched and the about screen opens on both success and
                // failure, with the sliding menu turned back on first.
                if (AppUser.getDefaultUser().isGuest) {
                    if (application.getCustomer().hasSendMessageModule()) {
                        goToLanding();
                    } else {
                        AppManager.fetchPages(new AppManager.CompletionCallback() {
                            @Override
                            public void onSuccess() {
                                enableSlidingMenu();
                                switchFragment(new AboutSchoolFragment());
                            }

                            @Override
                            public void onFailure() {
                                enableSlidingMenu();
                                switchFragment(new AboutSchoolFragment());
                            }
                        });
                    }
                } else if (isGoogleLogin == false && isFacebookLogin == false && application.getCustomer().changePasswordOnLogin && application.getCustomer().allowChangePassword && AppUser.getDefaultUser().canChangePassword()) {
                    // Reached only for username and password logins when the customer needs a
                    // password change at login, allows changes, and the user can change it;
                    // skipAllowed lets the user skip that screen.
                    ChangePasswordFragment f = new ChangePasswordFragment();
                    f.skipAllowed = true;
                    switchFragment(f);
                } else {
                    goToLanding();
                }
            }
        });
    }
}
