/*
 * Checks the teacher's schedule features. The substitutions page opens from the home grid with the
 * login's access token. A substitution push posts a notification and starts a popup activity
 * showing the substitution page, and tapping the notification opens the schedule screen.
 * token(app) reads the token issued at login, so the expected URLs follow each run.
 */
package hk.ralteto.schoolinkdev.fragments.schedule;

import static hk.ralteto.schoolinkdev.fragments.attendance.AttendanceScreens.token;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Dialog;
import android.app.Notification;
import android.app.NotificationManager;
import android.content.Context;
import android.content.Intent;
import android.webkit.WebView;

import hk.ralteto.schoolinkdev.AppDriver;
import hk.ralteto.schoolinkdev.R;
import hk.ralteto.schoolinkdev.SchedulePopupActivity;
import hk.ralteto.schoolinkdev.fragments.AppMenuFragment;

import java.net.HttpURLConnection;
import java.net.URL;

import org.junit.Rule;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Config;
import org.robolectric.shadows.ShadowDialog;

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
        // The token comes before userID, and 201 is the teacher's ID.
        assertEquals("https://127.0.0.1:8443/en/schedule/mySubstitutions?access_token=" + token(app) + "&userID=201", url);
    }

    @Test
    public void aSubstitutionPushShowsItsNotificationAndThePopupWithTheSubstitutionsPage() throws Exception {
        app.login("teacher", "teacher123");
        // The push data is given as alternating keys and values. substituteScheduleID 1 picks the
        // page shown below.
        app.receivePush("schedule", "1", "scheduleAction", "newSubstitution", "substituteScheduleID", "1",
                "title", "New substitution", "content", "4A English, Period 3 tomorrow");
        NotificationManager manager = (NotificationManager) app.activity.getSystemService(Context.NOTIFICATION_SERVICE);
        // The notification is posted with tag "SchooLinkLog" and id 4, the same id tapped at the
        // end.
        Notification notification = shadowOf(manager).getNotification("SchooLinkLog", 4);
        assertEquals("New substitution", shadowOf(notification).getContentTitle().toString());

        // The push starts SchedulePopupActivity, which Robolectric only records. Building it from
        // that intent runs it with the push's extras.
        Intent popup = shadowOf(RuntimeEnvironment.getApplication()).getNextStartedActivity();
        assertEquals(SchedulePopupActivity.class.getName(), popup.getComponent().getClassName());
        Robolectric.buildActivity(SchedulePopupActivity.class, popup).setup();
        // The popup's dialog appears asynchronously after the activity is set up.
        app.waitUntil("the substitution popup", () -> ShadowDialog.getLatestDialog() != null && ShadowDialog.getLatestDialog().isShowing());
        Dialog dialog = ShadowDialog.getLatestDialog();
        String url = shadowOf((WebView) dialog.findViewById(R.id.webView)).getLastLoadedUrl();
        // The page id 1 comes from the push's substituteScheduleID.
        assertEquals("https://127.0.0.1:8443/en/schedule/viewSubstitution/1?access_token=" + token(app), url);
        // the stand-in serves the same page on its HTTP port
        HttpURLConnection page = (HttpURLConnection) new URL(url.replace("https://127.0.0.1:8443", "http://127.0.0.1:8480")).openConnection();
        assertEquals(200, page.getResponseCode());

        // Tapping notification 4 opens the app on the schedule screen.
        app.tapNotification(4);
        app.waitForScreen(ScheduleMainFragment.class);
    }
}
