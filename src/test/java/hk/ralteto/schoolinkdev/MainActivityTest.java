/*
 * Robolectric tests that run the app against SchoolServer through the AppDriver rule. Each one
 * logs in or starts MainActivity, then restarts the activity, calls a service directly or changes
 * the server's data, routes or log to set up its case. Results are checked through what the app
 * shows or sends: screens, dialogs, notifications, AppUser and Messages in the database, and the
 * server's request log. Background sync is driven by hand, with runStartedServices, sync() and
 * settle() deciding when SyncService runs and when its calls are over.
 */
package hk.ralteto.schoolinkdev;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.DialogInterface;
import android.content.Intent;
import android.support.v4.widget.DrawerLayout;
import android.view.Gravity;
import android.widget.TextView;

import hk.ralteto.schoolinkdev.fragments.AppMenuFragment;
import hk.ralteto.schoolinkdev.fragments.booking.BookingMainFragment;
import hk.ralteto.schoolinkdev.fragments.leave.LeaveRecordsMainFragment;
import hk.ralteto.schoolinkdev.fragments.login.InformationFragment;
import hk.ralteto.schoolinkdev.fragments.login.LoginFragment;
import hk.ralteto.schoolinkdev.fragments.messages.flexible.FlexibleMessageDetailFragment;
import hk.ralteto.schoolinkdev.models.AppUser;
import hk.ralteto.schoolinkdev.models.message.Messages;

import com.google.gson.JsonObject;

import org.junit.Rule;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.android.controller.ServiceController;

import standin.SchoolServer;

/** What the app does when it starts with a user already logged in: sync, update check, forced log-out, notifications. */
@RunWith(RobolectricTestRunner.class)
public class MainActivityTest {
    @Rule
    public AppDriver app = new AppDriver();

    private JsonObject user(int id) {
        // The first row of the server's users table with this userID; changing it changes what the
        // server answers.
        return app.server.first("users", "userID", id);
    }

    @Test
    public void startWithAUserSyncsInTheBackground() throws Exception {
        app.login("parent", "parent123");
        app.runStartedServices();
        app.settle();
        // Changed only after the first sync has settled, so only the sync after the restart can
        // bring the new name.
        user(101).addProperty("nameEng", "Chan Tai Man Peter");
        // Cleared so the requests waited for below can only come from the restart.
        app.server.log.clear();

        app.restart(null);
        app.waitForScreen(AppMenuFragment.class);
        app.runStartedServices();
        app.waitUntil("the updated name", () -> "Chan Tai Man Peter".equals(AppUser.getDefaultUser().nameEng));
        // Either the updated or the full message list request counts.
        app.waitUntil("the message list", () -> app.lastRequest("/api/getUpdatedMessageList") != null || app.lastRequest("/api/getMessageList") != null);
        app.waitUntil("the device check", () -> app.lastRequest("/api/verifyUserDevice") != null);
        assertNotNull(user(101).get("lastLoginTime"));
        assertTrue(Messages.countUnreadMessage(1) > 0);
    }

    @Test
    public void aNewerVersionOffersTheUpdate() throws Exception {
        app.login("parent", "parent123");
        // Raises the version the server reports; the update check after the restart then sees it.
        app.server.db.getAsJsonObject("appVersion").addProperty("Version", "1.0.1");
        app.restart(null);
        app.waitUntil("the update dialog", () -> app.dialog() != null);
        assertEquals(app.activity.getString(R.string.update_message_google),
                ((TextView) app.dialog().findViewById(android.R.id.message)).getText().toString());
        app.clickDialogButton(DialogInterface.BUTTON_POSITIVE);
        // Accepting the dialog starts a VIEW intent on the download link, which Robolectric
        // records instead of opening it.
        Intent browser = shadowOf(RuntimeEnvironment.getApplication()).getNextStartedActivity();
        assertEquals(Intent.ACTION_VIEW, browser.getAction());
        assertEquals("http://127.0.0.1:8480/download/app.apk", browser.getDataString());
    }

    @Test
    public void theSameOrAnOlderVersionOffersNoUpdate() throws Exception {
        app.login("parent", "parent123");
        for (String version : new String[]{"1.0", "0.9.9"}) {
            app.server.db.getAsJsonObject("appVersion").addProperty("Version", version);
            app.restart(null);
            app.waitUntil("the update check", () -> app.lastRequest("/api/checkUpdates") != null);
            // Another 300 ms, for a dialog that would follow the check's answer.
            app.idle(300);
            assertNull(app.dialog());
            // Cleared at the end of each pass, so the next pass waits for its own check.
            app.server.log.clear();
        }
    }

    @Test
    public void theServerForgettingTheDeviceLogsTheUserOut() throws Exception {
        app.login("parent", "parent123");
        // Removes this device's row, so the server no longer knows the device at the next check.
        app.server.table("devices").remove(app.server.first("devices", "udid", hk.ralteto.schoolinkdev.helpers.SystemHelper.getUdid(app.activity)));
        app.runStartedServices();
        app.restart(null);
        app.runStartedServices();
        app.waitForScreen(LoginFragment.class);
        assertNull(AppUser.getDefaultUser());
    }

    @Test
    public void aMessageNotificationOpensTheMessage() throws Exception {
        app.login("parent", "parent123");
        app.runStartedServices();
        app.waitUntil("the messages", () -> Messages.countUnreadMessage(1) > 0);
        // A launch intent carrying the extras of a message notification: message 3, type 1, user
        // 101.
        Intent tap = app.activity.getPackageManager().getLaunchIntentForPackage(app.activity.getPackageName())
                .putExtra("OPEN_FROM_NOTIFICATION", true).putExtra("Message", 3).putExtra("MessageType", 1).putExtra("USER", 101);
        app.restart(tap);
        app.waitForScreen(FlexibleMessageDetailFragment.class);
        app.waitUntil("the message detail", () -> app.lastRequest("/api/getMessageDetail") != null);
        assertEquals("3", app.lastRequest("/api/getMessageDetail").param("messageID"));
    }

    @Test
    public void otherNotificationsOpenTheirScreens() throws Exception {
        app.login("teacher", "teacher123");
        // Each restart builds a new activity with the given extras, and each extra must lead to
        // its own screen.
        app.restart(new Intent().putExtra("OPEN_FROM_NOTIFICATION", true));
        app.waitForScreen(AppMenuFragment.class);
        app.restart(new Intent().putExtra("OPEN_FROM_LEAVE_NOTIFICATION", true));
        app.waitForScreen(LeaveRecordsMainFragment.class);
        app.restart(new Intent().putExtra("OPEN_FROM_BOOKING", true));
        app.waitForScreen(BookingMainFragment.class);
    }

    @Test
    public void anEarlierNotificationStillOpensItsOwnScreenAfterALaterOne() throws Exception {
        app.login("teacher", "teacher123");
        app.receivePush("booking", "1", "bookingAction", "newBooking");
        app.receivePush("leaveApplicationID", "2", "leaveAction", "newLeaveApplication", "title", "New leave application",
                "content", "Chan Siu Ming applied for leave");
        // Expects the booking screen from the earlier push to open, although the leave push came
        // after it.
        app.tapNotification(3);
        app.waitForScreen(BookingMainFragment.class);
    }

    private long requests(String path) {
        // Counts every logged request on the path, so a repeated call shows as 2.
        return app.server.log.stream().filter(r -> r.path.equals(path)).count();
    }

    private ServiceController<SyncService> sync(Intent intent) {
        // Started with startId 1; a later startCommand with 2 is a second start of the same
        // instance.
        return Robolectric.buildService(SyncService.class, intent).create().startCommand(0, 1);
    }

    private void loginAndSync(String user, String password) throws Exception {
        app.login(user, password);
        app.runStartedServices();
        app.settle();
    }

    @Test
    public void aFailedSyncStepLetsTheNextSyncRun() throws Exception {
        loginAndSync("parent", "parent123");
        // the device check is not answered, then the user info fails as well
        for (String step : new String[]{"/api/verifyUserDevice", "/api/getUserInfo"}) {
            // Every POST to this step answers 500 from here on, through the next pass of the loop
            // as well.
            app.server.route("POST " + step, r -> SchoolServer.status(500));
            app.server.log.clear();
            ServiceController<SyncService> sync = sync(new Intent());
            app.waitUntil("the failed step", () -> requests(step) == 1);
            app.settle();
            // A second start on the same service must ask for the failed step again; if the step
            // were still counted as running, the count would stay at 1 and the wait would time
            // out.
            sync.startCommand(0, 2);
            app.waitUntil("the step asked again", () -> requests(step) == 2);
        }
    }

    @Test
    public void aFailedMessageFetchEndsTheService() throws Exception {
        // the only user's list is refused, then not answered
        loginAndSync("teacher", "teacher123");
        for (SchoolServer.Response answer : new SchoolServer.Response[]{SchoolServer.failure("Busy"), SchoolServer.status(500)}) {
            app.server.route("POST /api/getUpdatedMessageList", r -> answer);
            ServiceController<SyncService> sync = sync(new Intent().putExtra("fetchMessages", true));
            // Each kind of failure must still end with the service stopping itself.
            app.waitUntil("the service to stop", () -> shadowOf(sync.get()).isStoppedBySelf());
        }
    }

    @Test
    public void aSyncDuringAMessageFetchDoesNotFetchAgain() throws Exception {
        loginAndSync("teacher", "teacher123");
        // the fetched page waits to be stored, so the message fetch is still running
        java.util.concurrent.CountDownLatch stored = new java.util.concurrent.CountDownLatch(1);
        // This blocking task holds AsyncTask's serial executor, so the store of the fetched page
        // queues behind it until stored counts down.
        android.os.AsyncTask.SERIAL_EXECUTOR.execute(() -> {
            try {
                stored.await();
            } catch (InterruptedException e) {
                throw new AssertionError(e);
            }
        });
        app.server.log.clear();
        ServiceController<SyncService> sync = sync(new Intent().putExtra("fetchMessages", true));
        try {
            app.waitUntil("the message fetch", () -> requests("/api/getUpdatedMessageList") == 1);
            // A second start while the fetch is held; onStartCommand is called on the same
            // instance with startId 2.
            sync.get().onStartCommand(new Intent(), 0, 2);
            app.waitUntil("the device check", () -> requests("/api/verifyUserDevice") == 1);
            app.idle(500);
            // Exactly one list request of either kind in total, so the second start did not fetch
            // again.
            assertEquals(1, requests("/api/getUpdatedMessageList") + requests("/api/getMessageList"));
        } finally {
            // Released in finally, so a failed assertion does not leave the serial executor
            // blocked for the settle() in after().
            stored.countDown();
        }
        app.waitUntil("the service to stop", () -> shadowOf(sync.get()).isStoppedBySelf());
    }

    private void openMessage(int id) throws Exception {
        app.restart(app.activity.getPackageManager().getLaunchIntentForPackage(app.activity.getPackageName())
                .putExtra("OPEN_FROM_NOTIFICATION", true).putExtra("Message", id).putExtra("MessageType", 1).putExtra("USER", 101));
    }

    private String dialogMessage() throws InterruptedException {
        app.waitUntil("a dialog", () -> app.dialog() != null);
        return ((TextView) app.dialog().findViewById(android.R.id.message)).getText().toString();
    }

    @Test
    public void aMessageRefusedOrUnreadableSaysItIsNotFound() throws Exception {
        loginAndSync("parent", "parent123");
        // A refusal and an empty JSON array must both end in the not-found dialog.
        for (SchoolServer.Response answer : new SchoolServer.Response[]{SchoolServer.failure("No such message"), SchoolServer.text("[]")}) {
            app.server.route("POST /api/getMessageDetail", r -> answer);
            openMessage(3);
            assertEquals(app.activity.getString(R.string.message_detail_not_found), dialogMessage());
            // Dismisses the dialog, so the next pass waits for a new one.
            app.clickDialogButton(DialogInterface.BUTTON_POSITIVE);
        }
    }

    @Test
    public void refusedQuestionsOfferToTryAgain() throws Exception {
        // Routed before login, so every questions request of the session is refused.
        app.server.route("GET /rest/messageQuestions", r -> SchoolServer.failure("Not now"));
        loginAndSync("parent", "parent123");
        openMessage(2);
        assertEquals(app.activity.getString(R.string.network_retry_message), dialogMessage());
    }

    @Test
    public void aFailedUpdateDownloadSaysSoAndEnds() throws Exception {
        // a missing file, then no server, then a connection lost after the first bytes
        app.login("parent", "parent123");
        app.server.route("GET /download/app.apk", r -> SchoolServer.status(404));
        android.app.NotificationManager manager = (android.app.NotificationManager) app.activity.getSystemService(android.content.Context.NOTIFICATION_SERVICE);
        // Port 0 picks a free port. The thread answers one request with a header promising 100000
        // bytes, sends two bytes and closes the socket, cutting the download.
        java.net.ServerSocket cut = new java.net.ServerSocket(0);
        new Thread(() -> {
            try (java.net.Socket client = cut.accept()) {
                java.io.BufferedReader request = new java.io.BufferedReader(new java.io.InputStreamReader(client.getInputStream()));
                // Reads up to the blank line that ends the request headers.
                while (!request.readLine().isEmpty()) { }
                client.getOutputStream().write("HTTP/1.1 200 OK\r\nContent-Length: 100000\r\n\r\nPK".getBytes());
            } catch (java.io.IOException ignored) {
            }
        }).start();
        // Three failures in turn: a 404 from the server, a port with no server, and the cut
        // connection.
        for (String url : new String[]{"http://127.0.0.1:8480/download/app.apk", "http://127.0.0.1:1/app.apk", "http://127.0.0.1:" + cut.getLocalPort() + "/app.apk"}) {
            ServiceController<UpdateService> update = Robolectric.buildService(UpdateService.class, new Intent().putExtra("DOWNLOAD_URL", url)).create().startCommand(0, 1);
            app.waitUntil("the download to end", () -> shadowOf(update.get()).isStoppedBySelf());
            // Each failure must leave notification 1 showing the failure text.
            assertEquals("Update download failed", String.valueOf(shadowOf(manager).getNotification("SchooLinkLog", 1).extras.getCharSequence(android.app.Notification.EXTRA_TEXT)));
        }
        cut.close();
    }

    @Test
    public void aNotificationTappedAfterLoggingOutShowsTheLoginPage() throws Exception {
        // No login first, so there is no user, and the message intent must lead to the login page.
        app.start(new Intent().putExtra("OPEN_FROM_NOTIFICATION", true).putExtra("Message", 3).putExtra("MessageType", 1).putExtra("USER", 101));
        app.waitForScreen(LoginFragment.class);
        app.restart(new Intent().putExtra("OPEN_FROM_CHAT", true).putExtra("chat", "{\"groupID\": 1}"));
        app.waitForScreen(LoginFragment.class);
    }

    @Test
    public void theInformationPageKeepsTheDrawerLockedWhenTheScreenTurns() throws Exception {
        // Sets the customer setting so that the first screen is the information page.
        app.server.db.getAsJsonObject("customer").getAsJsonObject("customerSetting").addProperty("loginPageType", 2);
        ActivityController<MainActivity> screen = Robolectric.buildActivity(MainActivity.class).setup();
        app.activity = screen.get();
        app.waitForScreen(InformationFragment.class);
        // recreate() rebuilds the activity as a configuration change does, and the new instance
        // must lock the drawer again.
        app.activity = screen.recreate().get();
        app.waitForScreen(InformationFragment.class);
        assertEquals(DrawerLayout.LOCK_MODE_LOCKED_CLOSED, app.<DrawerLayout>view(R.id.drawer_layout).getDrawerLockMode(Gravity.LEFT));
    }
}
