/*
 * Logs in as the teacher, opens the ECA row, and checks that the ECA web page loads at /eca/index
 * with the teacher's user ID, 201, ending its URL.
 */
package hk.ralteto.schoolinkdev.fragments.eca;

import static hk.ralteto.schoolinkdev.fragments.booking.Screens.assertWebPage;
import static org.junit.Assert.assertTrue;

import hk.ralteto.schoolinkdev.AppDriver;

import org.junit.Rule;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

@RunWith(RobolectricTestRunner.class)
public class ECATest {
    @Rule
    public AppDriver app = new AppDriver();


    @Test
    public void theECAPageOpensWithAToken() throws Exception {
        app.login("teacher", "teacher123");
        app.clickRow("ECA");
        app.waitForScreen(ECAFragment.class);
        String url = app.loadedUrl();
        assertWebPage(app, url, "/eca/index");
        // The URL doubles as the failure message.
        assertTrue(url, url.endsWith("&userID=201"));
    }
}
