/*
 * Checks that tapping a staff-leave push opens the leave screen with a URL built from the push's
 * suffix, and that the URL's access token is one the test server has issued.
 */
package hk.ralteto.schoolinkdev.fragments.teacherLeave;

import static org.junit.Assert.assertTrue;

import com.google.gson.JsonPrimitive;

import hk.ralteto.schoolinkdev.AppDriver;

import org.junit.Rule;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

@RunWith(RobolectricTestRunner.class)
public class TeacherLeaveTest {
    @Rule
    public AppDriver app = new AppDriver();


    @Test
    public void aStaffLeavePushOpensTheLeavePageWithAToken() throws Exception {
        app.login("teacher", "teacher123");
        app.receivePush("leaveReactUrl", "&leaveID=12", "title", "Staff leave", "content", "Your leave on Friday was approved.");
        app.tapNotification(8);
        app.waitForScreen(TeacherLeaveMainFragment.class);
        String url = app.loadedUrl();
        // The token can be any run of hex digits and dashes; the push's &leaveID=12 must be
        // appended after it unchanged.
        assertTrue(url, url.matches("https://127\\.0\\.0\\.1:8443/en/teacherLeaveReact/index\\?userID=201&access_token=[-0-9a-f]+&leaveID=12"));
        // The token is cut out of the URL and must appear in the server's tokens table, so it
        // cannot be a made-up value.
        assertTrue(app.server.table("tokens").contains(new JsonPrimitive(url.replaceAll(".*access_token=([^&]+).*", "$1"))));
    }
}
