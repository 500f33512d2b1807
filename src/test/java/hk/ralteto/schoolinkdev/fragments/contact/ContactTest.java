/*
 * Drives the contact screens end to end under Robolectric through the AppDriver rule, which logs
 * in, taps views by text or id, and waits on conditions while the app talks to app.server. Each
 * test reaches the contact menu through openContact, acts on it, then checks the screen and the
 * server's tables or the locally stored records. Any change to the server's data or routes is made
 * before the login, sync or send that reads it.
 */
package hk.ralteto.schoolinkdev.fragments.contact;

import static hk.ralteto.schoolinkdev.fragments.booking.Screens.assertWebPage;
import static hk.ralteto.schoolinkdev.fragments.booking.Screens.confirmPassword;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Notification;
import android.app.NotificationManager;
import android.content.Context;
import android.view.View;

import com.google.gson.JsonObject;

import hk.ralteto.schoolinkdev.AppDriver;
import hk.ralteto.schoolinkdev.R;
import hk.ralteto.schoolinkdev.fragments.booking.Screens;
import hk.ralteto.schoolinkdev.models.ContactRecords;

import org.junit.Rule;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;

@RunWith(RobolectricTestRunner.class)
// a tall screen shows whole forms
@Config(qualifiers = "h1600dp")
public class ContactTest {
    @Rule
    public AppDriver app = new AppDriver();

    /**
     * Passwords follow the seeded rule of username plus "123". Waiting until record 1 is stored
     * locally makes sure the first fetch is done before a test acts.
     */
    private void openContact(String user) throws InterruptedException {
        app.login(user, user + "123");
        app.clickText("Contact");
        app.waitForScreen(ContactRecordMainFragment.class);
        app.waitUntil("the records fetched", () -> ContactRecords.findRecord(1) != null);
    }

    @Test
    public void contactMenuShowsCreateAndTheUnreadCount() throws Exception {
        openContact("parent");
        assertNotNull(app.viewWithText("Create Record"));
        app.waitUntil("the unread badge", () -> app.viewWithText("1") != null);
        // One unread record is seeded, so both the badge and the local count read 1.
        assertEquals(1, ContactRecords.countUnreadRecords());
    }

    @Test
    public void createRecordWithThePassword() throws Exception {
        openContact("parent");
        app.clickText("Create Record");
        app.waitForScreen(ContactRecordsFormFragment.class);
        app.type(R.id.content, "Siu Ming will be late tomorrow.");
        app.click(R.id.sendButton);
        confirmPassword(app, "parent123");
        app.waitUntil("the success dialog", () -> app.viewWithText("The record has been submitted.") != null);
        app.clickText("OK");
        app.waitForScreen(ContactRecordMainFragment.class);
        // Only record 1 is seeded, so the new record gets recordID 2. 101 is the logged-in parent
        // and 301 the related user the record is sent about.
        JsonObject stored = app.server.first("contactRecords", "recordID", 2);
        assertEquals(101, stored.get("submitUserID").getAsInt());
        assertEquals(301, stored.get("relatedUserID").getAsInt());
        assertEquals("Siu Ming will be late tomorrow.", stored.get("content").getAsString());
        assertNotNull(ContactRecords.findRecord(2));
    }

    /** Sends a record with the password and waits for the refusal. */
    private void sendRefused(String password) throws Exception {
        // Both refusal tests fill the form the same way; only the password or the server's answer
        // differs.
        openContact("parent");
        app.clickText("Create Record");
        app.waitForScreen(ContactRecordsFormFragment.class);
        app.type(R.id.content, "Hello");
        app.click(R.id.sendButton);
        confirmPassword(app, password);
        app.waitUntil("the refusal", () -> app.viewWithText("Submission Failed") != null);
    }

    @Test
    public void wrongPasswordIsRefused() throws Exception {
        sendRefused("wrong");
        // The table keeps only its seeded record, so a wrong password stops the send before
        // anything is stored.
        assertEquals(1, app.server.table("contactRecords").size());
    }

    @Test
    public void aRecordTheServerRefusesKeepsTheForm() throws Exception {
        // The submit endpoint now answers with a failure, so the right password gets past the
        // prompt and the refusal comes from the server.
        app.server.route("POST /api/contactSubmitRecord", r -> standin.SchoolServer.failure("Not accepted"));
        sendRefused("parent123");
        app.clickText("OK");
        // Dismissing the refusal leaves the form open.
        assertTrue(app.screen() instanceof ContactRecordsFormFragment);
    }

    @Test
    public void noOneToSendToLeavesSendOff() throws Exception {
        app.server.db.getAsJsonObject("customer").getAsJsonArray("appUserTypes").get(0).getAsJsonObject().addProperty("hideUserTab", 1);
        openContact("parent");
        // the school takes the child off the parent's account; the next sync drops it
        app.server.first("users", "username", "parent").remove("relatedUserIDs");
        // The sync is started by hand so that the user data is fetched again without
        // relatedUserIDs. The wait confirms the local related users are gone before the form
        // opens.
        app.activity.startService(new android.content.Intent(app.activity, hk.ralteto.schoolinkdev.SyncService.class));
        app.runStartedServices();
        app.waitUntil("no related users", () -> hk.ralteto.schoolinkdev.models.AppUser.getRelatedUsers().isEmpty());
        app.clickText("Create Record");
        app.waitForScreen(ContactRecordsFormFragment.class);
        assertFalse(app.view(R.id.sendButton).isEnabled());
    }

    @Test
    public void historyShowsTheRecordAndMarksItRead() throws Exception {
        openContact("parent");
        app.clickText("Records");
        app.waitForScreen(ContactRecordsListFragment.class);
        app.clickText("Submitted");
        app.waitForScreen(ContactRecordsDetailFragment.class);
        app.click(R.id.markReadButton);
        app.clickText("OK");
        app.waitUntil("the read mark", () -> app.view(R.id.markReadButton).getVisibility() == View.GONE);
        // Once the mark is confirmed, the server stores the parent's ID, 101, as the reader.
        assertEquals(101, app.server.first("contactRecords", "recordID", 1).get("readUserID").getAsInt());
        app.activity.onBackPressed();
        app.waitForScreen(ContactRecordsListFragment.class);
        app.waitUntil("the notified badge", () -> app.viewWithText("Notified") != null);
    }

    @Test
    public void userCommentsOpenWithAToken() throws Exception {
        // contactModuleType 0 turns the Contact entry into the user comments web page instead of
        // the records menu.
        app.server.db.getAsJsonObject("customer").getAsJsonObject("customerSetting").addProperty("contactModuleType", 0);
        app.login("parent", "parent123");
        app.clickText("Contact");
        app.waitForScreen(UserCommentsFragment.class);
        assertWebPage(app, app.loadedUrl(), "/userComments/form");
        assertTrue(app.loadedUrl().endsWith("&userID=101"));
    }

    @Test
    public void contactPushShowsANotificationThatOpensTheContactRecords() throws Exception {
        app.login("parent", "parent123");
        app.receivePush("contactRecordID", "1", "contactAction", "recordRead");
        NotificationManager manager = (NotificationManager) app.activity.getSystemService(Context.NOTIFICATION_SERVICE);
        // The push is shown under tag "SchooLinkLog" with id 7, the same id that is tapped below.
        Notification notification = shadowOf(manager).getNotification("SchooLinkLog", 7);
        assertEquals("Contact", shadowOf(notification).getContentTitle().toString());
        app.tapNotification(7);
        app.waitForScreen(ContactRecordMainFragment.class);
    }
}
