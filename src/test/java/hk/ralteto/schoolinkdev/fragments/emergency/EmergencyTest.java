/*
 * Drives the emergency module through the app against the test server: a sent alert must be
 * stored, an incomplete form or failing routes must show errors, the sent and received record
 * screens must load a web page, and an emergency push must open the alert activity. Every step
 * goes through the AppDriver rule, which owns the activity, the server and its tables. The helpers
 * log in and wait for each screen to settle before any form action. Failures are set up by
 * replacing a server route before the call that uses it.
 */
package hk.ralteto.schoolinkdev.fragments.emergency;

import static hk.ralteto.schoolinkdev.fragments.booking.Screens.assertWebPage;
import static hk.ralteto.schoolinkdev.fragments.booking.Screens.pick;
import static hk.ralteto.schoolinkdev.fragments.booking.Screens.tapAction;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Dialog;
import android.content.Context;
import android.content.Intent;
import android.media.AudioManager;
import android.media.MediaPlayer;
import android.media.RingtoneManager;
import android.webkit.WebView;

import com.google.gson.JsonObject;

import hk.ralteto.schoolinkdev.AppDriver;
import hk.ralteto.schoolinkdev.R;
import hk.ralteto.schoolinkdev.ReceiveEmergencyActivity;
import hk.ralteto.schoolinkdev.fragments.MainFragment;
import hk.ralteto.schoolinkdev.fragments.booking.Screens;
import standin.SchoolServer;

import org.junit.Rule;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.annotation.Config;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowMediaPlayer;
import org.robolectric.shadows.util.DataSource;

@RunWith(RobolectricTestRunner.class)
// a tall screen shows whole forms
@Config(qualifiers = "h1600dp")
public class EmergencyTest {
    /**
     * A fresh driver for each test keeps logins and server tables from leaking between tests; the
     * record IDs asserted below rely on every test starting from the same seeded data.
     */
    @Rule
    public AppDriver app = new AppDriver();

    /**
     * Waiting for EmergencyMainFragment makes sure the later text clicks find the menu's buttons
     * and not those of the home grid.
     */
    private void openEmergency() throws InterruptedException {
        app.login("teacher", "teacher123");
        app.clickText("Emergency");
        app.waitForScreen(EmergencyMainFragment.class);
    }

    /** Opens the alert form and fills it: fire at the playground on the ground floor. */
    private void fillAlert() throws InterruptedException {
        openEmergency();
        app.clickText("Send Emergency Alert");
        app.waitForScreen(SendEmergencyFragment.class);
        pick(app, "Location", "Ground Floor");
        pick(app, "Classroom", "Playground");
        pick(app, "Situation", "Fire");
    }

    @Test
    public void sendAlertStoresTheRecord() throws Exception {
        fillAlert();
        // tapAction presses the form's send action; the reply arrives asynchronously, so the test
        // waits for the confirmation text instead of checking at once.
        tapAction(app);
        app.waitUntil("the sent dialog", () -> app.viewWithText("The emergency alert has been sent.") != null);
        app.clickText("OK");
        app.waitForScreen(MainFragment.class);
        // The new record is found as recordID 2, and its IDs must match the picks: the test
        // expects the sender to be userID 201, the picked classroom locationID 2 and fire
        // situationID 1.
        JsonObject record = app.server.first("emergencyRecords", "recordID", 2);
        assertEquals(201, record.get("userID").getAsInt());
        assertEquals(2, record.get("locationID").getAsInt());
        assertEquals(1, record.get("situationID").getAsInt());
    }

    @Test
    public void alertWithoutALocationIsNotSent() throws Exception {
        // Classroom is never picked, so the form must refuse before anything is sent.
        openEmergency();
        app.clickText("Send Emergency Alert");
        app.waitForScreen(SendEmergencyFragment.class);
        pick(app, "Location", "First Floor");
        pick(app, "Situation", "Injury");
        tapAction(app);
        app.waitUntil("the missing-field dialog", () -> app.viewWithText("Please fill in every field.") != null);
        // A null lastRequest proves the insert endpoint was never called.
        assertEquals(null, app.lastRequest("/api/insertEmergencyRecord"));
    }

    @Test
    public void networkErrorsOnSendingAndLoadingAreShown() throws Exception {
        fillAlert();
        // Both routes fail before the send, so the send error and then the location reload error
        // can be checked in one pass.
        app.server.route("POST /api/insertEmergencyRecord", r -> SchoolServer.status(500));
        app.server.route("POST /api/getEmergencyLocations", r -> SchoolServer.status(500));
        tapAction(app);
        app.waitUntil("the send error", () -> app.viewWithText("Network error") != null);
        app.clickText("OK");
        // Picking a floor makes the form fetch its locations again, and that fetch now fails.
        pick(app, "Location", "First Floor");
        app.waitUntil("the locations error", () -> app.viewWithText("Network error") != null);
        app.clickText("OK");
        // The floors-and-situations route fails only now, so the next form fails in its first
        // load; the wait also needs the progress bar gone, so the form must hide it on error.
        app.server.route("POST /api/getEmergencyFloorsSituations", r -> SchoolServer.status(500));
        // Going back to the menu makes the form be created anew and load again.
        app.activity.onBackPressed();
        app.clickText("Send Emergency Alert");
        app.waitForScreen(SendEmergencyFragment.class);
        app.waitUntil("the form error", () -> app.viewWithText("Network error") != null
                && app.view(R.id.mainProgressBar).getVisibility() == android.view.View.GONE);
    }

    @Test
    public void sentRecordsOpenWithAToken() throws Exception {
        openEmergency();
        app.clickText("Sent Alerts");
        app.waitForScreen(EmergencySentRecordsFragment.class);
        // The web view's last URL must point at the sent-records page; Screens.assertWebPage does
        // the path check.
        assertWebPage(app, app.loadedUrl(), "/emergency/sentRecords");
    }

    @Test
    public void acknowledgedRecordsOpenWithAToken() throws Exception {
        openEmergency();
        app.clickText("Received Alerts");
        app.waitForScreen(EmergencyAcknowledgedRecordsFragment.class);
        assertWebPage(app, app.loadedUrl(), "/emergency/acknowledgedRecords");
    }

    @Test
    public void receivedAlertShowsThePageAndIsAcknowledged() throws Exception {
        app.login("teacher", "teacher123");
        // The push data is given as key and value pairs; the emergency key makes the app start
        // ReceiveEmergencyActivity, which the next lines check.
        app.receivePush("emergency", "1", "recordID", "1", "title", "Emergency", "content", "Injury at the playground");
        Intent started = shadowOf(RuntimeEnvironment.getApplication()).getNextStartedActivity();
        assertEquals(ReceiveEmergencyActivity.class.getName(), started.getComponent().getClassName());
        // The started intent is built into a real activity so that the alert dialog is made from
        // the push extras.
        ReceiveEmergencyActivity alert = Robolectric.buildActivity(ReceiveEmergencyActivity.class, started).setup().get();
        app.waitUntil("the alert dialog", () -> ShadowDialog.getLatestDialog() != null && ShadowDialog.getLatestDialog().isShowing());
        Dialog dialog = ShadowDialog.getLatestDialog();
        String url = shadowOf((WebView) dialog.findViewById(R.id.webView)).getLastLoadedUrl();
        // The dialog's web view must load the view page of record 1 with an access token appended.
        assertTrue(url, url.startsWith("https://127.0.0.1:8443/en/emergency/view?recordID=1&access_token="));
        dialog.findViewById(R.id.confirmButton).performClick();
        // Waiting for isFinishing orders the server check after the acknowledgement has been
        // handled.
        app.waitUntil("the acknowledgement", () -> alert.isFinishing());
        JsonObject ack = app.server.first("emergencyRecords", "recordID", 1).getAsJsonArray("acknowledgements").get(0).getAsJsonObject();
        assertEquals(201, ack.get("userID").getAsInt());
    }

    @Test
    public void leavingAnAlertUnacknowledgedStopsTheAlarm() throws Exception {
        app.login("teacher", "teacher123");
        ((AudioManager) app.activity.getSystemService(Context.AUDIO_SERVICE)).setStreamVolume(AudioManager.STREAM_RING, 5, 0);
        ShadowMediaPlayer.addMediaInfo(DataSource.toDataSource(app.activity, RingtoneManager.getDefaultUri(RingtoneManager.TYPE_RINGTONE)),
                new ShadowMediaPlayer.MediaInfo(60000, 0));
        app.receivePush("emergency", "1", "recordID", "1", "title", "Emergency", "content", "Injury at the playground");
        Intent started = shadowOf(RuntimeEnvironment.getApplication()).getNextStartedActivity();
        ActivityController<ReceiveEmergencyActivity> alert = Robolectric.buildActivity(ReceiveEmergencyActivity.class, started).setup();
        // mediaPlayer is private, so reflection reads it; it is null until the alarm starts, hence
        // the null check inside the wait.
        java.lang.reflect.Field player = ReceiveEmergencyActivity.class.getDeclaredField("mediaPlayer");
        player.setAccessible(true);
        app.waitUntil("the alarm", () -> {
            try {
                return player.get(alert.get()) != null && ((MediaPlayer) player.get(alert.get())).isPlaying();
            } catch (IllegalAccessException e) {
                // The lambda cannot throw a checked exception, so the reflection failure becomes
                // an assertion error.
                throw new AssertionError(e);
            }
        });
        // The player is kept before teardown so its state can still be read after destroy.
        MediaPlayer alarm = (MediaPlayer) player.get(alert.get());
        // Pausing, stopping and destroying without acknowledging must release the player, which
        // the shadow reports as END.
        alert.pause().stop().destroy();
        assertEquals(ShadowMediaPlayer.State.END, shadowOf(alarm).getState());
    }
}
