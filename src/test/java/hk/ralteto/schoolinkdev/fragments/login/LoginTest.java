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

import org.junit.Rule;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

@RunWith(RobolectricTestRunner.class)
public class LoginTest {
    @Rule
    public AppDriver app = new AppDriver();

    @Test
    public void firstStartLoadsTheSchoolAndShowsItsLoginPage() throws Exception {
        app.start();
        app.waitForScreen(LoginFragment.class);
        assertEquals("Harbour View Primary School", app.<android.widget.TextView>view(R.id.loginTitle).getText().toString());
        assertNotNull(CustomerInfo.getDefaultCustomer((SchooLinkApplication) app.activity.getApplication()));
    }

    @Test
    public void loginWithPasswordOpensTheHomeGrid() throws Exception {
        app.login("parent", "parent123");
        app.waitForScreen(AppMenuFragment.class);
        assertEquals("Chan Tai Man", AppUser.getDefaultUser().nameEng);
        assertNotNull(app.lastRequest("/api/registerUserDevice"));
        assertNotNull(app.lastRequest("/api/getMessageTypes"));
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
        assertNull(AppUser.getDefaultUser());
    }
}
