/*
 * Covers the login flows: the first start loading the school, password, Google and guest login, a
 * login reply that carries a device, wrong credentials, choosing among several schools, skipping
 * the login page and the password gate in front of it. A test that needs another setup edits the
 * server's customer data before start. Results are read from AppUser, CustomerInfo and the
 * requests the server recorded. A good login must leave a default user and, unless the reply
 * already holds a device, a device registration request.
 */
package hk.ralteto.schoolinkdev.fragments.login;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import hk.ralteto.schoolinkdev.AppDriver;
import hk.ralteto.schoolinkdev.R;
import hk.ralteto.schoolinkdev.SchooLinkApplication;
import hk.ralteto.schoolinkdev.fragments.AppMenuFragment;
import hk.ralteto.schoolinkdev.models.AppUser;
import hk.ralteto.schoolinkdev.models.CustomerInfo;

import android.app.Activity;
import android.content.Intent;
import android.view.View;
import android.widget.Spinner;

import com.google.gson.JsonObject;

import hk.ralteto.schoolinkdev.helpers.APIHelper;
import hk.ralteto.schoolinkdev.fragments.AboutSchoolFragment;

import org.junit.Rule;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowActivity;

import static org.robolectric.Shadows.shadowOf;

@RunWith(RobolectricTestRunner.class)
public class LoginTest {
    @Rule
    public AppDriver app = new AppDriver();

    @Test
    public void firstStartLoadsTheSchoolAndShowsItsLoginPage() throws Exception {
        app.start();
        app.waitForScreen(LoginFragment.class);
        assertEquals("Harbour View Primary School", app.<android.widget.TextView>view(R.id.loginTitle).getText().toString());
        // The school fetched at start is saved as the default customer.
        assertNotNull(CustomerInfo.getDefaultCustomer((SchooLinkApplication) app.activity.getApplication()));
    }

    @Test
    public void loginWithPasswordOpensTheHomeGrid() throws Exception {
        app.login("parent", "parent123");
        app.waitForScreen(AppMenuFragment.class);
        assertEquals("Chan Tai Man", AppUser.getDefaultUser().nameEng);
        // A successful login both registers the device and loads the message types.
        assertNotNull(app.lastRequest("/api/registerUserDevice"));
        assertNotNull(app.lastRequest("/api/getMessageTypes"));
    }

    @Test
    public void loginReplyWithADeviceStoresItsUdidAndOpensTheHomeGrid() throws Exception {
        // The login route is replaced by one that builds a normal reply from the seeded teacher
        // and adds a device object with its own udid.
        app.server.route("POST /api/userLogin", r -> {
            JsonObject data = new JsonObject(), device = new JsonObject(), reply = new JsonObject();
            data.add("user", app.server.first("users", "username", "teacher"));
            data.add("relatedUsers", new com.google.gson.JsonArray());
            device.addProperty("udid", "udid-from-login");
            reply.addProperty("success", true);
            reply.add("data", data);
            reply.add("device", device);
            return standin.SchoolServer.json(reply);
        });
        app.login("teacher", "teacher123");
        app.waitForScreen(AppMenuFragment.class);
        // The app must keep the reply's udid and skip registerUserDevice, since the device is
        // already known.
        assertEquals("udid-from-login", hk.ralteto.schoolinkdev.helpers.SystemHelper.getUdid(app.activity));
        assertNull(app.lastRequest("/api/registerUserDevice"));
    }

    @Test
    public void wrongPasswordShowsTheErrorAndStoresNoUser() throws Exception {
        app.start();
        app.waitForScreen(LoginFragment.class);
        app.type(R.id.username, "parent");
        app.type(R.id.password, "wrong");
        app.click(R.id.loginButton);
        app.waitUntil("the error dialog", () -> app.dialog() != null);
        assertTrue(app.screen() instanceof LoginFragment);
        // A refused login saves no default user.
        assertNull(AppUser.getDefaultUser());
    }

    @Test
    public void severalSchoolsMustBeChosenAndTheChosenOneIsUsed() throws Exception {
        // A deep copy of the school with customerID 2 and its own landingPageType is added as a
        // sub-customer, so the seeded customer object stays unchanged.
        JsonObject second = app.server.db.getAsJsonObject("customer").deepCopy();
        second.getAsJsonObject("customerInfo").addProperty("customerID", 2);
        second.getAsJsonObject("customerInfo").addProperty("nameEng", "Harbour View Secondary School");
        second.getAsJsonObject("customerSetting").addProperty("landingPageType", 0);
        app.server.db.getAsJsonArray("subCustomers").add(second);
        app.start();
        app.waitForScreen(LoginFragment.class);
        Spinner schools = app.view(R.id.selectCustomer);
        assertEquals(View.VISIBLE, schools.getVisibility());
        // Three entries: the two schools and a first entry that is no school, since logging in
        // without a choice is refused below.
        assertEquals(3, schools.getCount());
        app.type(R.id.username, "parent");
        app.type(R.id.password, "parent123");
        app.click(R.id.loginButton);
        app.waitUntil("the choose-a-school dialog", () -> app.dialog() != null);
        // No login request goes out until a school is chosen.
        assertNull(app.lastRequest("/api/userLogin"));
        app.dialog().dismiss();

        // Position 2 is the added school, so customerID 2 must be both saved and in use
        // afterwards.
        schools.setSelection(2);
        app.click(R.id.loginButton);
        app.waitUntil("the landing screen", () -> !(app.screen() instanceof LoginFragment));
        SchooLinkApplication application = (SchooLinkApplication) app.activity.getApplication();
        assertEquals(2, CustomerInfo.getDefaultCustomerID(application));
        assertEquals(2, application.getCustomer().customerID);
    }

    @Test
    public void googleSignInLogsInTheAccountChosen() throws Exception {
        app.start();
        app.waitForScreen(LoginFragment.class);
        app.click(R.id.googleLogInButton);
        // The Google sign-in intent is caught and answered with email and idToken extras, which
        // the app reads from the result.
        ShadowActivity.IntentForResult request = shadowOf(app.activity).getNextStartedActivityForResult();
        assertNotNull(request);
        shadowOf(app.activity).receiveResult(request.intent, Activity.RESULT_OK,
                new Intent().putExtra("email", "siuming.chan@school.example").putExtra("idToken", "google-token"));
        app.waitForScreen(AppMenuFragment.class);
        assertEquals(301, AppUser.getDefaultUser().userID);
        // The idToken is passed to googleLogin, and the email must resolve to user 301.
        assertEquals("google-token", app.lastRequest("/api/googleLogin").param("idToken"));
    }

    @Test
    public void guestLoginOpensTheHomeGridAsAGuest() throws Exception {
        app.start();
        app.waitForScreen(LoginFragment.class);
        app.click(R.id.guestLoginButton);
        app.waitForScreen(AppMenuFragment.class);
        assertTrue(AppUser.getDefaultUser().isGuest);
        assertNotNull(app.lastRequest("/api/registerUserDevice"));
    }

    @Test
    public void skipLoginPageLogsInAsAGuestAtOnce() throws Exception {
        // skipLoginPage set to 1 with a short module list makes the app log in as a guest at start
        // and land on the about-school screen.
        app.server.db.getAsJsonObject("customer").getAsJsonObject("customerInfo").addProperty("skipLoginPage", 1);
        app.server.db.getAsJsonObject("customer").addProperty("modules", "photo-album,calendar,pages,setting");
        app.start();
        app.waitForScreen(AboutSchoolFragment.class);
        assertTrue(AppUser.getDefaultUser().isGuest);
    }

    @Test
    public void loginPagePasswordGateOpensTheLoginPageOnlyWithTheRightPassword() throws Exception {
        // loginPageType 1 puts a password screen before the login page.
        app.server.db.getAsJsonObject("customer").getAsJsonObject("customerSetting").addProperty("loginPageType", 1);
        app.start();
        app.waitForScreen(PasswordAccessFragment.class);
        app.type(R.id.password, "wrong");
        app.click(R.id.loginButton);
        app.waitUntil("the error dialog", () -> app.dialog() != null);
        assertTrue(app.screen() instanceof PasswordAccessFragment);
        app.dialog().dismiss();

        app.type(R.id.password, "letmein");
        app.click(R.id.loginButton);
        app.waitForScreen(LoginFragment.class);
        // The gate password is sent encoded by APIHelper.encodePassword, not as typed.
        assertEquals(APIHelper.encodePassword("letmein"), app.lastRequest("/api/grantLoginPageAccess").param("loginPagePassword"));
    }

    @Test
    public void googleSignInCancelledOrUnknownLogsNobodyIn() throws Exception {
        app.start();
        app.waitForScreen(LoginFragment.class);
        app.click(R.id.googleLogInButton);
        ShadowActivity.IntentForResult request = shadowOf(app.activity).getNextStartedActivityForResult();
        // A cancelled result must not reach the server; idle(200) gives any request time to appear
        // before the check.
        shadowOf(app.activity).receiveResult(request.intent, Activity.RESULT_CANCELED, new Intent());
        app.idle(200);
        assertNull(app.lastRequest("/api/googleLogin"));

        app.click(R.id.googleLogInButton);
        request = shadowOf(app.activity).getNextStartedActivityForResult();
        // An email that matches no user gets an error dialog and leaves nobody logged in.
        shadowOf(app.activity).receiveResult(request.intent, Activity.RESULT_OK,
                new Intent().putExtra("email", "nobody@school.example").putExtra("idToken", "google-token"));
        app.waitUntil("the error dialog", () -> app.dialog() != null);
        assertTrue(app.screen() instanceof LoginFragment);
        assertNull(AppUser.getDefaultUser());
    }
}
