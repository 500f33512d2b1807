package hk.ralteto.schoolinkdev.fragments.schedule;

import static hk.ralteto.schoolinkdev.fragments.attendance.AttendanceScreens.token;
import static org.junit.Assert.assertEquals;

import hk.ralteto.schoolinkdev.AppDriver;
import hk.ralteto.schoolinkdev.fragments.AppMenuFragment;

import org.junit.Rule;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;

@RunWith(RobolectricTestRunner.class)
@Config(qualifiers = "h1600dp") // the home grid shows every item
public class ScheduleTest {
    @Rule
    public AppDriver app = new AppDriver();

    @Test
    public void teacherOpensMySubstitutionsFromTheHomeGrid() throws Exception {
        app.login("teacher", "teacher123");
        app.waitForScreen(AppMenuFragment.class);
        app.clickText("Schedule");
        app.waitForScreen(ScheduleMainFragment.class);
        app.clickText("My substitutions");
        app.waitForScreen(MySubstitutionFragment.class);
        String url = app.loadedUrl();
        assertEquals("https://127.0.0.1:8443/en/schedule/mySubstitutions?access_token=" + token(app) + "&userID=201", url);
    }
}
