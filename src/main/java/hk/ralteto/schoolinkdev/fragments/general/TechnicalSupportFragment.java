/*
 * Reuses the forgotten-password contact flow for a technical support enquiry. It inflates its own
 * layout and binds the inherited fields plus a technical support input. For field hiding by
 * channel, confirmation and submission it relies on the parent's onActivityCreated and onClick.
 * Only the title, the extra form field and the enquiry type differ.
 */
package hk.ralteto.schoolinkdev.fragments.general;

import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;

import com.emmasuzuki.easyform.EasyTextInputLayout;

import hk.ralteto.schoolinkdev.R;
import hk.ralteto.schoolinkdev.helpers.UIHelpers;

import okhttp3.FormBody;

public class TechnicalSupportFragment extends ForgetPasswordFragment implements View.OnClickListener {

    private EasyTextInputLayout technicalSupportLayout;

    /**
     * Does not call super, so it must assign every inherited field itself. The parent's
     * buildFormBody reads all six inputs, and onActivityCreated uses submitButton and the phone
     * and email layouts.
     */
    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container,
                             Bundle savedInstanceState) {
        View v = inflater.inflate(
                R.layout.fragment_technical_support, container, false);

        studentNameLayout = (EasyTextInputLayout) v.findViewById(R.id.studentName);
        studentClassLayout = (EasyTextInputLayout) v.findViewById(R.id.studentClass);
        parentNameLayout = (EasyTextInputLayout) v.findViewById(R.id.parentName);
        parentMobilePhoneLayout = (EasyTextInputLayout) v.findViewById(R.id.parentMobilePhone);
        parentEmailLayout = (EasyTextInputLayout) v.findViewById(R.id.parentEmail);
        usernameLayout = (EasyTextInputLayout) v.findViewById(R.id.username);
        submitButton = (Button) v.findViewById(R.id.submitButton);
        technicalSupportLayout = (EasyTextInputLayout) v.findViewById(R.id.technicalSupport);
        UIHelpers.setButtonStyle(submitButton, getContext());
        return v;
    }

    @Override
    public void onResume() {
        super.onResume();
        setTitle(R.string.login_fragment_technical_support_button);
    }

    @Override
    public FormBody.Builder buildFormBody() {
        // The parent's fields come first, with enquiryType "technical" from the override below,
        // and then the support text is appended.
        FormBody.Builder form = super.buildFormBody();
        form.add("technicalSupport", technicalSupportLayout.getEditText().getText().toString());
        return form;
    }

    @Override
    public String getEnquiryType() {
        return "technical";
    }
}
