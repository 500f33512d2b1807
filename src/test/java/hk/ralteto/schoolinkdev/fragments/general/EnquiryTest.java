/*
 * Opens each pre-login help form from the login screen, fills it and checks the enquiry the server
 * stored, the answer dialog, and which fields are shown for the school's delivery channel. The
 * customer record in the server's db is edited before start, so the app reads the changed settings
 * when it loads the school. submit fills every field, confirms and returns the answer text,
 * leaving that dialog open for the caller to dismiss.
 */
package hk.ralteto.schoolinkdev.fragments.general;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.DialogInterface;
import android.view.View;
import android.widget.TextView;

import com.emmasuzuki.easyform.EasyTextInputLayout;
import com.google.gson.JsonArray;
import com.google.gson.JsonObject;

import hk.ralteto.schoolinkdev.AppDriver;
import hk.ralteto.schoolinkdev.R;
import hk.ralteto.schoolinkdev.fragments.login.LoginFragment;

import org.junit.Rule;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

/** Help before login: forgotten password and technical support enquiries, and the web page that resets a password. */
@RunWith(RobolectricTestRunner.class)
public class EnquiryTest {
    @Rule
    public AppDriver app = new AppDriver();

    /**
     * Returns the live customerInfo object in the server's db, so properties added to it change
     * what the app loads on its next start.
     */
    private JsonObject customerInfo() {
        return app.server.db.getAsJsonObject("customer").getAsJsonObject("customerInfo");
    }

    /**
     * The input layout wraps an EditText, and the text must go into that inner field.
     */
    private void fill(int id, String text) {
        ((EasyTextInputLayout) app.view(id)).getEditText().setText(text);
    }

    /**
     * Reads the message view of the dialog now showing; with no dialog open the call chain throws.
     */
    private String message() {
        return ((TextView) app.dialog().findViewById(android.R.id.message)).getText().toString();
    }

    /** Fills the form, submits and confirms; returns the text of the dialog that follows. */
    private String submit() throws InterruptedException {
        // All fields are filled even when the delivery channel hides some, so one helper serves
        // every form and channel.
        fill(R.id.studentName, "Chan Siu Ming");
        fill(R.id.studentClass, "4A");
        fill(R.id.parentName, "Chan Tai Man");
        fill(R.id.parentMobilePhone, "91234567");
        fill(R.id.parentEmail, "taiman@example.com");
        fill(R.id.username, "parent");
        app.click(R.id.submitButton);
        // The positive button confirms the submission; the wait then needs the answer dialog that
        // follows it.
        app.clickDialogButton(DialogInterface.BUTTON_POSITIVE);
        app.waitUntil("the answer", () -> app.dialog() != null);
        return message();
    }

    @Test
    public void forgotPasswordEnquiryIsStored() throws Exception {
        app.start();
        app.waitForScreen(LoginFragment.class);
        app.click(R.id.forgetPasswordButton);
        app.waitForScreen(ForgetPasswordFragment.class);
        // With the default settings the form asks for phone and email, so the answer is the
        // both-channels message.
        assertEquals(app.activity.getString(R.string.contact_form_success_message_both), submit());
        app.clickDialogButton(DialogInterface.BUTTON_POSITIVE);
        app.waitForScreen(LoginFragment.class);
        // The first row of enquiries is this submission, since the tests start with an empty
        // table.
        JsonObject enquiry = app.server.table("enquiries").get(0).getAsJsonObject();
        assertEquals("forgetPassword", enquiry.get("enquiryType").getAsString());
        assertEquals("parent", enquiry.get("username").getAsString());
        assertEquals("91234567", enquiry.get("mobilePhone").getAsString());
    }

    @Test
    public void technicalSupportEnquiryIsStored() throws Exception {
        app.start();
        app.waitForScreen(LoginFragment.class);
        app.click(R.id.technicalSupportButton);
        app.waitForScreen(TechnicalSupportFragment.class);
        // The technical form has an extra text field; submit then fills the shared fields.
        fill(R.id.technicalSupport, "The app does not show my messages.");
        submit();
        app.clickDialogButton(DialogInterface.BUTTON_POSITIVE);
        app.waitForScreen(LoginFragment.class);
        JsonObject enquiry = app.server.table("enquiries").get(0).getAsJsonObject();
        assertEquals("technical", enquiry.get("enquiryType").getAsString());
        assertEquals("The app does not show my messages.", enquiry.get("technicalSupport").getAsString());
    }

    @Test
    public void theDeliveryChannelChoosesTheFieldsAndTheAnswer() throws Exception {
        // With the email channel the phone field is hidden and the answer names email.
        customerInfo().addProperty("forgetPasswordDeliveryChannel", "Email");
        app.start();
        app.waitForScreen(LoginFragment.class);
        app.click(R.id.forgetPasswordButton);
        app.waitForScreen(ForgetPasswordFragment.class);
        assertEquals(View.GONE, app.view(R.id.parentMobilePhone).getVisibility());
        assertEquals(View.VISIBLE, app.view(R.id.parentEmail).getVisibility());
        assertEquals(app.activity.getString(R.string.contact_form_success_message_email), submit());
        app.clickDialogButton(DialogInterface.BUTTON_POSITIVE);

        customerInfo().addProperty("forgetPasswordDeliveryChannel", "Mobile Number");
        // restart reloads the school; the wait makes sure the app already holds the new channel
        // before the form is opened, so the phone layout is checked and not the email one.
        app.restart(null);
        app.waitForScreen(LoginFragment.class);
        app.waitUntil("the school loaded again", () -> "Mobile Number".equals(
                ((hk.ralteto.schoolinkdev.SchooLinkApplication) app.activity.getApplication()).getCustomer().forgetPasswordDeliveryChannel));
        app.click(R.id.forgetPasswordButton);
        app.waitForScreen(ForgetPasswordFragment.class);
        assertEquals(View.GONE, app.view(R.id.parentEmail).getVisibility());
        assertEquals(app.activity.getString(R.string.contact_form_success_message_phone), submit());
    }

    @Test
    public void aRefusedEnquiryShowsTheErrorAndStaysOnTheForm() throws Exception {
        // A failure reply to contactCustomer must show the error text and, once dismissed, leave
        // the form open instead of returning to login.
        app.server.route("POST /api/contactCustomer", r -> standin.SchoolServer.failure("refused"));
        app.start();
        app.waitForScreen(LoginFragment.class);
        app.click(R.id.forgetPasswordButton);
        app.waitForScreen(ForgetPasswordFragment.class);
        assertEquals(app.activity.getString(R.string.contact_form_error_message), submit());
        app.clickDialogButton(DialogInterface.BUTTON_POSITIVE);
        assertTrue(app.screen() instanceof ForgetPasswordFragment);
    }

    @Test
    public void resetPasswordOpensTheSchoolsPageWithAToken() throws Exception {
        // With allowForgetPassword set to 0 the forget-password button opens the reset web page
        // instead of the form.
        customerInfo().addProperty("allowForgetPassword", 0);
        app.start();
        app.waitForScreen(LoginFragment.class);
        app.click(R.id.forgetPasswordButton);
        ResetPasswordFragment reset = app.waitForScreen(ResetPasswordFragment.class);
        app.waitUntil("the reset page", () -> shadowOf(reset.webView).getLastLoadedUrl() != null);
        // The page URL must end with the newest token the server issued, which is the last entry
        // of the tokens table.
        JsonArray tokens = app.server.table("tokens");
        assertEquals("https://127.0.0.1:8443/en/resetPassword/index?access_token=" + tokens.get(tokens.size() - 1).getAsString(),
                shadowOf(reset.webView).getLastLoadedUrl());

        // the page ends the reset by going to the app's own address
        shadowOf(reset.webView).getWebViewClient().shouldOverrideUrlLoading(reset.webView, "schoolink://completeResetPassword");
        app.waitForScreen(LoginFragment.class);
    }
}
