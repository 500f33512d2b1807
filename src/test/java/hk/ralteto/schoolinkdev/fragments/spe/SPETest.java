/*
 * Checks that a teacher who opens the Evaluation row reaches the SPE screen, whose web page is
 * /spe/index and whose address ends with the teacher's user id 201.
 */
package hk.ralteto.schoolinkdev.fragments.spe;

import static hk.ralteto.schoolinkdev.fragments.booking.Screens.assertWebPage;
import static org.junit.Assert.assertTrue;

import hk.ralteto.schoolinkdev.AppDriver;

import org.junit.Rule;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

@RunWith(RobolectricTestRunner.class)
public class SPETest {
    @Rule
    public AppDriver app = new AppDriver();


    @Test
    public void theEvaluationPageOpensWithAToken() throws Exception {
        app.login("teacher", "teacher123");
        app.clickRow("Evaluation");
        app.waitForScreen(SPEFragment.class);
        String url = app.loadedUrl();
        assertWebPage(app, url, "/spe/index");
        // The URL is the assertion message, so a failure prints the whole address that was loaded.
        assertTrue(url, url.endsWith("&userID=201"));
    }
}
