/*
 * Logs in as the seeded parent and opens Activities from the list. assertWebPage checks the path
 * of the page the screen loads, and the URL must end with the parent's user ID, 101.
 */
package hk.ralteto.schoolinkdev.fragments.activities;

import static hk.ralteto.schoolinkdev.fragments.booking.Screens.assertWebPage;
import static org.junit.Assert.assertTrue;

import hk.ralteto.schoolinkdev.AppDriver;

import org.junit.Rule;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

@RunWith(RobolectricTestRunner.class)
public class ActivityTest {
    @Rule
    public AppDriver app = new AppDriver();


    @Test
    public void theActivitiesPageOpensWithAToken() throws Exception {
        app.login("parent", "parent123");
        app.clickRow("Activities");
        app.waitForScreen(ActivityMainFragment.class);
        String url = app.loadedUrl();
        assertWebPage(app, url, "/activity/events");
        assertTrue(url, url.endsWith("&userID=101"));
    }
}
