/*
 * Checks where the Stamps entry leads for each role. A teacher gets a menu of three web pages, and
 * each page must carry the teacher's id 201. A student and a parent go straight to a records page
 * carrying the student's id 301, so the one child of that parent is student 301.
 */
package hk.ralteto.schoolinkdev.fragments.stamp;

import static hk.ralteto.schoolinkdev.fragments.booking.Screens.assertWebPage;
import static org.junit.Assert.assertTrue;

import hk.ralteto.schoolinkdev.AppDriver;
import hk.ralteto.schoolinkdev.fragments.booking.Screens;

import org.junit.Rule;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;

@RunWith(RobolectricTestRunner.class)
// a tall screen shows the whole home grid
@Config(qualifiers = "h1600dp")
public class StampTest {
    @Rule
    public AppDriver app = new AppDriver();

    @Test
    public void teacherOpensStudentRecordsGiveAndExchange() throws Exception {
        app.login("teacher", "teacher123");
        // Each pair is the menu text to tap and the path its web page must load.
        String[][] pages = {{"Student Stamp Records", "/stamp/searchStudentStamps"}, {"Give Stamps", "/stamp/markStamp"}, {"Exchange Rewards", "/stamp/exchangeStamps"}};
        app.clickText("Stamps");
        for (String[] page : pages) {
            // At the top of every pass the menu must be showing again, which relies on the back
            // press at the end of the previous pass.
            app.waitForScreen(StampMainFragment.class);
            app.clickText(page[0]);
            // The URL is read only after the screen has left the menu, so it belongs to the page
            // just opened and not to an earlier one.
            app.waitUntil(page[0], () -> !(app.screen() instanceof StampMainFragment));
            String url = app.loadedUrl();
            assertWebPage(app, url, page[1]);
            assertTrue(url.endsWith("&userID=201"));
            // Going back returns to the menu that the next pass waits for.
            app.activity.onBackPressed();
        }
    }

    @Test
    public void studentSeesOwnStampRecords() throws Exception {
        app.login("student", "student123");
        app.clickText("Stamps");
        app.waitForScreen(StampRecordsFragment.class);
        assertWebPage(app, app.loadedUrl(), "/stamp/myStamps");
        assertTrue(app.loadedUrl().endsWith("&userID=301"));
    }

    @Test
    public void parentWithOneChildSeesTheChildsRecords() throws Exception {
        app.login("parent", "parent123");
        app.clickText("Stamps");
        app.waitForScreen(StampRecordsFragment.class);
        // The parent's page has the same id as the student's page in the test above.
        assertTrue(app.loadedUrl().endsWith("&userID=301"));
    }
}
