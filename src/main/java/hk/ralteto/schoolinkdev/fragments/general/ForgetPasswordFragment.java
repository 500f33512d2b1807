/*
 * Sends a contact request for a forgotten password, built from a form the user fills in.
 * onCreateView binds six input layouts and the submit button. onActivityCreated hides the phone or
 * email field according to the customer's delivery channel, then attaches the click listener.
 * onClick asks for confirmation, posts the body from buildFormBody through
 * AppManager.contactCustomer, and reports the result. The fields are protected, and buildFormBody
 * and getEnquiryType can be overridden, so a subclass can bind its own layout and extend the form.
 * Every field must be assigned in onCreateView before onActivityCreated or buildFormBody reads it.
 */
package hk.ralteto.schoolinkdev.fragments.general;

import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.WindowManager;
import android.widget.Button;

import com.emmasuzuki.easyform.EasyTextInputLayout;

import hk.ralteto.schoolinkdev.R;
import hk.ralteto.schoolinkdev.base.BaseFragment;
import hk.ralteto.schoolinkdev.helpers.UIHelpers;
import hk.ralteto.schoolinkdev.managers.AppManager;

import okhttp3.FormBody;

public class ForgetPasswordFragment extends BaseFragment implements View.OnClickListener {

    /**
     * Assigned in onCreateView, by this class or a subclass, and read by buildFormBody, so each
     * one must be bound before a submit.
     */
    protected EasyTextInputLayout studentNameLayout;
    protected EasyTextInputLayout studentClassLayout;
    protected EasyTextInputLayout parentNameLayout;
    protected EasyTextInputLayout parentMobilePhoneLayout;
    protected EasyTextInputLayout parentEmailLayout;
    protected EasyTextInputLayout usernameLayout;
    protected Button submitButton;

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container,
                             Bundle savedInstanceState) {
        // Inflated with attachToRoot false, so the view is returned detached and the fragment
        // machinery adds it to the container.
        View v = inflater.inflate(
                R.layout.fragment_forget_password, container, false);

        studentNameLayout = (EasyTextInputLayout) v.findViewById(R.id.studentName);
        studentClassLayout = (EasyTextInputLayout) v.findViewById(R.id.studentClass);
        parentNameLayout = (EasyTextInputLayout) v.findViewById(R.id.parentName);
        parentMobilePhoneLayout = (EasyTextInputLayout) v.findViewById(R.id.parentMobilePhone);
        parentEmailLayout = (EasyTextInputLayout) v.findViewById(R.id.parentEmail);
        usernameLayout = (EasyTextInputLayout) v.findViewById(R.id.username);
        submitButton = (Button) v.findViewById(R.id.submitButton);
        UIHelpers.setButtonStyle(submitButton, getContext());

        return v;
    }

    /**
     * @see Fragment#onActivityCreated(android.os.Bundle)
     */
    @Override
    public void onActivityCreated(Bundle savedInstanceState) {
        super.onActivityCreated(savedInstanceState);

        // Pan mode moves the window so the focused field stays above the keyboard, without
        // resizing the form; onDestroy sets a different mode when the screen goes.
        getActivity().getWindow().setSoftInputMode(WindowManager.LayoutParams.SOFT_INPUT_ADJUST_PAN);

        // The channel decides which contact field shows. "Email" hides the phone field and "Mobile
        // Number" hides the email field. Any other value, such as "Both", leaves both fields
        // visible. A hidden field is still sent by buildFormBody with whatever text it holds.
        if(application.getCustomer().forgetPasswordDeliveryChannel.equals("Email")) {
            parentMobilePhoneLayout.setVisibility(View.GONE);
        }
        if(application.getCustomer().forgetPasswordDeliveryChannel.equals("Mobile Number")) {
            parentEmailLayout.setVisibility(View.GONE);
        }

        submitButton.setOnClickListener(this);
    }

    @Override
    public void onResume() {
        super.onResume();
        setTitle(R.string.login_fragment_forget_password_button);
    }

    @Override
    public void onDestroy() {
        // Replaces the pan mode set in onActivityCreated, so the window does not keep it after
        // this fragment is gone.
        getActivity().getWindow().setSoftInputMode(WindowManager.LayoutParams.SOFT_INPUT_STATE_HIDDEN);
        super.onDestroy();
    }

    @Override
    public void onClick(View v) {
        if(v.getId() == R.id.submitButton) {
            // The request starts only after the user confirms. showProgress is matched by
            // hideProgress in both callbacks, so the spinner is cleared on either outcome.
            UIHelpers.showConfirmDialog(getActivity(), R.string.contact_form_submit_title, R.string.contact_form_submit_message, new Runnable() {
                @Override
                public void run() {
                    showProgress();

                    AppManager.contactCustomer(buildFormBody(), new AppManager.CompletionCallback() {
                        @Override
                        public void onFailure() {
                            hideProgress();

                            UIHelpers.showMessageDialog(getActivity(), R.string.contact_form_error_title, R.string.contact_form_error_message, null);

                        }

                        @Override
                        public void onSuccess() {
                            hideProgress();

                            // On success, dismissing the message pops this fragment. On failure
                            // the form stays open, so the user can submit again.
                            Runnable completion = new Runnable() {
                                @Override
                                public void run() {
                                    popFragment();
                                }
                            };

                            // The success text follows the same channel value. "Both" and "Email"
                            // each get their own message, and any other value, including "Mobile
                            // Number", gets the phone message.
                            if(application.getCustomer().forgetPasswordDeliveryChannel.equals("Both"))
                                UIHelpers.showMessageDialog(getActivity(), R.string.contact_form_success_title, R.string.contact_form_success_message_both, completion);
                            else if(application.getCustomer().forgetPasswordDeliveryChannel.equals("Email"))
                                UIHelpers.showMessageDialog(getActivity(), R.string.contact_form_success_title, R.string.contact_form_success_message_email, completion);
                            else
                                UIHelpers.showMessageDialog(getActivity(), R.string.contact_form_success_title, R.string.contact_form_success_message_phone, completion);
                        }
                    });
                }
            });
        }
    }

    /**
     * Sends every field, hidden or not, as plain text from its EditText, plus enquiryType from
     * getEnquiryType. It returns the builder, not a built body, so an override can call super and
     * append more fields.
     */
    public FormBody.Builder buildFormBody() {
        FormBody.Builder form = new FormBody.Builder();
        form.add("studentName", studentNameLayout.getEditText().getText().toString());
        form.add("studentClass", studentClassLayout.getEditText().getText().toString());
        form.add("parentName", parentNameLayout.getEditText().getText().toString());
        form.add("mobilePhone", parentMobilePhoneLayout.getEditText().getText().toString());
        form.add("email", parentEmailLayout.getEditText().getText().toString());
        form.add("username", usernameLayout.getEditText().getText().toString());
        form.add("enquiryType", getEnquiryType());
        return form;
    }

    /**
     * Overridable hook for the request kind; this screen sends "forgetPassword".
     */
    public String getEnquiryType() {
        return "forgetPassword";
    }
}
