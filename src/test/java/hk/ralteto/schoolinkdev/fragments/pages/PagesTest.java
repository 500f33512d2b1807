/*
 * Drives the information pages through AppDriver, a JUnit rule that starts the app against a local
 * server whose data each test can change first. Tests log in, or start the app without a login,
 * then tap through the page lists. They check what the page screen's WebView was given: inline
 * HTML with the server root as base URL, a page URL, or a browser intent instead of an in-app
 * screen. Server data is changed before login or start, because the app reads it when it first
 * loads.
 */
package hk.ralteto.schoolinkdev.fragments.pages;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;

import hk.ralteto.schoolinkdev.AppDriver;
import hk.ralteto.schoolinkdev.R;
import hk.ralteto.schoolinkdev.fragments.login.InformationFragment;
import hk.ralteto.schoolinkdev.fragments.login.LoginFragment;

import org.junit.Rule;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

/** The school's information pages: from the home grid, and the public ones before login. */
@RunWith(RobolectricTestRunner.class)
public class PagesTest {
    @Rule
    public AppDriver app = new AppDriver();

    @Test
    public void informationPagesOpenFromTheHomeGrid() throws Exception {
        app.login("parent", "parent123");
        app.clickText("School Info");
        app.waitForScreen(PageListFragment.class);
        app.clickText("School Hours");
        PagesFragment page = app.waitForScreen(PagesFragment.class);
        assertTrue(shadowOf(page.webView).getLastLoadDataWithBaseURL().data.contains("8:00 to 15:30"));
        // The base URL is the server root, so relative links and images inside the inline HTML
        // resolve against the server.
        assertEquals("http://127.0.0.1:8480", shadowOf(page.webView).getLastLoadDataWithBaseURL().baseUrl);

        // Back returns from the page to the list, so the second entry can be tapped on the same
        // list.
        app.activity.onBackPressed();
        app.clickText("School Website");
        PagesFragment link = app.waitForScreen(PagesFragment.class);
        assertEquals("http://127.0.0.1:8480/web/school", shadowOf(link.webView).getLastLoadedUrl());
    }

    @Test
    public void aPageNotShownInTheAppOpensTheBrowser() throws Exception {
        // The test relies on entry 2 of the pages table being the website entry tapped below. Its
        // openInApp is set to 0 before login so the app reads the value when it loads the list.
        app.server.table("pages").get(2).getAsJsonObject().addProperty("openInApp", 0);
        app.login("parent", "parent123");
        app.clickText("School Info");
        app.waitForScreen(PageListFragment.class);
        app.clickText("School Website");
        // Robolectric records started activities instead of launching them, so the next recorded
        // one is the browser's ACTION_VIEW intent.
        Intent browser = shadowOf(RuntimeEnvironment.getApplication()).getNextStartedActivity();
        assertEquals(Intent.ACTION_VIEW, browser.getAction());
        assertEquals("http://127.0.0.1:8480/web/school", browser.getDataString());
        // No in-app page screen is pushed: the list stays on screen.
        assertTrue(app.screen() instanceof PageListFragment);
    }

    @Test
    public void informationPageBeforeLoginShowsThePublicPagesAndLeadsToTheLoginPage() throws Exception {
        // With loginPageType 2, the app opens on InformationFragment instead of the login form.
        // start() launches it with no login.
        app.server.db.getAsJsonObject("customer").getAsJsonObject("customerSetting").addProperty("loginPageType", 2);
        app.start();
        app.waitForScreen(InformationFragment.class);
        // The pages request is asynchronous, so the test polls until the server has seen it. The
        // next line then checks that it went out without a userID.
        app.waitUntil("the public pages", () -> app.lastRequest("/api/getPages") != null);
        assertNull(app.lastRequest("/api/getPages").param("userID"));
        app.click(R.id.pagesButton);
        app.waitForScreen(PublicPageListFragment.class);
        app.clickText("School Information");
        app.waitForScreen(PageListFragment.class);
        // Sub-pages fill in after their own request, so the test waits for one known title before
        // checking what is absent.
        app.waitUntil("the public sub-page", () -> app.viewWithText("School Hours") != null);
        assertNull("a page for users only is not shown", app.viewWithText("School Website"));

        // The first back leaves the sub-page list and the second leaves the public list, landing
        // on the information screen again.
        app.activity.onBackPressed();
        app.activity.onBackPressed();
        app.waitForScreen(InformationFragment.class);
        app.click(R.id.loginButton);
        app.waitForScreen(LoginFragment.class);
    }
}
