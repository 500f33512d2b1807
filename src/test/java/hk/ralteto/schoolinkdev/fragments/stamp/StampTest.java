package hk.ralteto.schoolinkdev.fragments.stamp;

import static hk.ralteto.schoolinkdev.fragments.booking.Screens.assertWebPage;
import static hk.ralteto.schoolinkdev.fragments.booking.Screens.loadedUrl;
import static org.junit.Assert.assertTrue;

import hk.ralteto.schoolinkdev.AppDriver;
import hk.ralteto.schoolinkdev.fragments.booking.Screens;

import org.junit.After;
import org.junit.Before;
import org.junit.Rule;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;
import org.robolectric.annotation.ConscryptMode;

@RunWith(RobolectricTestRunner.class)
// the JDK's TLS trusts the stand-in's OAuth host (Robolectric's Conscrypt ignores javax.net.ssl.trustStore); a tall screen shows the whole home grid
@ConscryptMode(ConscryptMode.Mode.OFF)
@Config(qualifiers = "h1600dp")
public class StampTest {
    @Rule
    public AppDriver app = new AppDriver();

    @Before
    public void trustTheOAuthHost() {
        Screens.trustTheOAuthHost();
    }

    @After
    public void settle() throws InterruptedException {
        Screens.settle(app);
    }

    @Test
    public void teacherOpensStudentRecordsGiveAndExchange() throws Exception {
        app.login("teacher", "teacher123");
        String[][] pages = {{"Student Stamp Records", "/stamp/searchStudentStamps"}, {"Give Stamps", "/stamp/markStamp"}, {"Exchange Rewards", "/stamp/exchangeStamps"}};
        app.clickText("Stamps");
        for (String[] page : pages) {
            app.waitForScreen(StampMainFragment.class);
            app.clickText(page[0]);
            app.waitUntil(page[0], () -> !(app.screen() instanceof StampMainFragment));
            String url = loadedUrl(app);
            assertWebPage(app, url, page[1]);
            assertTrue(url.endsWith("&userID=201"));
            app.activity.onBackPressed();
        }
    }

    @Test
    public void studentSeesOwnStampRecords() throws Exception {
        app.login("student", "student123");
        app.clickText("Stamps");
        app.waitForScreen(StampRecordsFragment.class);
        assertWebPage(app, loadedUrl(app), "/stamp/myStamps");
        assertTrue(loadedUrl(app).endsWith("&userID=301"));
    }

    @Test
    public void parentWithOneChildSeesTheChildsRecords() throws Exception {
        app.login("parent", "parent123");
        app.clickText("Stamps");
        app.waitForScreen(StampRecordsFragment.class);
        assertTrue(loadedUrl(app).endsWith("&userID=301"));
    }
}
