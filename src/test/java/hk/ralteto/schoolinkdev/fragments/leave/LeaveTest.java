/*
 * Exercises leave applications as a parent and as a teacher: applying with dates, times and a
 * gallery picture behind a password prompt, refusals from a wrong password or from the server,
 * editing an unread application from history, marking one read, the leave push notification, and
 * the duration sum. Each flow logs in through AppDriver, walks the screens by their text and waits
 * for each fragment before touching its views. Results are checked both in the server's
 * leaveApplications table and in the app's LeaveApplications cache, which must agree after a save.
 */
package hk.ralteto.schoolinkdev.fragments.leave;

import static hk.ralteto.schoolinkdev.fragments.booking.Screens.confirmPassword;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.Activity;
import android.app.DatePickerDialog;
import android.app.Notification;
import android.app.NotificationManager;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.net.Uri;
import android.view.View;
import android.widget.EditText;
import android.widget.Spinner;

import com.google.gson.JsonObject;

import hk.ralteto.schoolinkdev.AppDriver;
import hk.ralteto.schoolinkdev.R;
import hk.ralteto.schoolinkdev.fragments.booking.Screens;
import hk.ralteto.schoolinkdev.models.LeaveApplications;

import java.io.File;
import java.io.FileOutputStream;
import java.time.LocalDate;

import org.junit.Rule;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Config;
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.shadows.ShadowDialog;

@RunWith(RobolectricTestRunner.class)
@Config(qualifiers = "h1600dp")
public class LeaveTest {
    @Rule
    public AppDriver app = new AppDriver();

    /**
     * DatePickerDialog counts months from 0, so a LocalDate in month 3 is set as 2. Waiting until
     * the dialog hides makes sure the fragment has taken the date before the next step.
     */
    private void pickDate(int field, LocalDate date) throws InterruptedException {
        app.click(field);
        DatePickerDialog dialog = (DatePickerDialog) ShadowDialog.getLatestDialog();
        dialog.updateDate(date.getYear(), date.getMonthValue() - 1, date.getDayOfMonth());
        dialog.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        app.waitUntil("the picked date", () -> !dialog.isShowing());
    }

    /** Chooses a picture from the gallery, as a person would in the system's picker. */
    private void attachPicture(LeaveApplicationFormFragment form) throws Exception {
        // Both permissions are granted first so no permission request interrupts the attachment
        // chooser.
        shadowOf(RuntimeEnvironment.getApplication()).grantPermissions(Manifest.permission.WRITE_EXTERNAL_STORAGE, Manifest.permission.CAMERA);
        app.click(R.id.chooseAttachment);
        app.clickText("Choose from gallery");
        // The gallery request is taken from the shadow activity's queue and answered by hand with
        // a file Uri.
        ShadowActivity.IntentForResult picker = shadowOf(app.activity).getNextStartedActivityForResult();
        // The bytes of the string are written as note.png in the cache directory, so the returned
        // Uri points at a file that exists.
        File picture = new File(RuntimeEnvironment.getApplication().getCacheDir(), "note.png");
        try (FileOutputStream out = new FileOutputStream(picture)) {
            out.write(java.util.Base64.getDecoder().decode("iVBORw0KGgoAAAANSUhEUgAAAAEAAAABCAYAAAAfFcSJAAAADUlEQVR42mP8z8BQDwAEhQGAhKmMIQAAAABJRU5ErkJggg=="));
        }
        shadowOf(app.activity).receiveResult(picker.intent, Activity.RESULT_OK, new Intent().setData(Uri.fromFile(picture)));
        // getFilePath turns non-null once the form has handled the result.
        app.waitUntil("the chosen picture", () -> form.getFilePath() != null);
    }

    private LeaveApplicationFormFragment openForm() throws InterruptedException {
        app.login("parent", "parent123");
        app.clickText("Apply Leave");
        app.waitForScreen(LeaveApplicationMainFragment.class);
        app.clickText("Apply for Leave");
        return app.waitForScreen(LeaveApplicationFormFragment.class);
    }

    @Test
    public void applyForLeaveWithAPictureAndThePassword() throws Exception {
        LeaveApplicationFormFragment form = openForm();
        // Five days ahead keeps both dates in the future on whatever day the test runs.
        LocalDate day = LocalDate.now().plusDays(5);
        // The test expects spinner position 1 to be stored as sick-leave, and positions 0 and 1 of
        // the time spinners as AM and PM.
        app.<Spinner>view(R.id.selectLeaveType).setSelection(1);
        pickDate(R.id.selectStartDate, day);
        pickDate(R.id.selectEndDate, day);
        app.<Spinner>view(R.id.startTimeSpinner).setSelection(0);
        app.<Spinner>view(R.id.endTimeSpinner).setSelection(1);
        app.type(R.id.leaveReason, "Dentist");
        attachPicture(form);
        app.click(R.id.sendButton);
        // confirmPassword answers the password prompt that guards the submission.
        confirmPassword(app, "parent123");
        app.waitUntil("the success dialog", () -> app.viewWithText("The leave application has been submitted.") != null);
        app.clickText("OK");
        app.waitForScreen(LeaveApplicationMainFragment.class);
        // The new application is number 3 because the seed holds two, as the refusal test shows.
        JsonObject stored = app.server.first("leaveApplications", "applicationID", 3);
        assertEquals(301, stored.get("leaveUserID").getAsInt());
        assertEquals("sick-leave", stored.get("leaveType").getAsString());
        // LocalDate prints in ISO form, the same form the server stores.
        assertEquals(day + "", stored.get("startDate").getAsString());
        assertEquals("AM", stored.get("startTime").getAsString());
        assertEquals("PM", stored.get("endTime").getAsString());
        assertEquals("Dentist", stored.get("leaveReason").getAsString());
        // Only the upload folder prefix of the attachment is checked.
        assertTrue(stored.get("attachmentFile").getAsString().startsWith("/uploads/leave/"));
        // A non-null findApplication(3) shows the app's local cache was refreshed after the
        // submit.
        assertNotNull(LeaveApplications.findApplication(3));
    }

    /** Applies for leave tomorrow with the password and waits for the refusal. */
    private void applyRefused(String password) throws Exception {
        openForm();
        // The form must be complete enough to reach the password prompt, so the refusal comes from
        // the password or the server.
        pickDate(R.id.selectStartDate, LocalDate.now().plusDays(1));
        pickDate(R.id.selectEndDate, LocalDate.now().plusDays(2));
        app.<Spinner>view(R.id.startTimeSpinner).setSelection(0);
        app.<Spinner>view(R.id.endTimeSpinner).setSelection(0);
        app.click(R.id.sendButton);
        confirmPassword(app, password);
        app.waitUntil("the refusal", () -> app.viewWithText("Application Failed") != null);
        app.clickText("OK");
    }

    /** From the form, saves the first application of the history with the password and waits for the refusal. */
    private void updateRefused(String password) throws Exception {
        // Back leaves the form for the leave menu, from which the first history application is
        // opened and saved unchanged.
        app.activity.onBackPressed();
        app.clickText("Application History");
        app.waitForScreen(LeaveApplicationHistoryListFragment.class);
        app.clickText("Chan Siu Ming (4A)");
        app.waitForScreen(LeaveApplicationDetailFragment.class);
        app.click(R.id.saveButton);
        confirmPassword(app, password);
        app.waitUntil("the refusal", () -> app.viewWithText("Application Failed") != null);
    }

    @Test
    public void wrongPasswordIsRefusedOnApplyAndOnUpdate() throws Exception {
        applyRefused("wrong");
        // Still only the two seeded rows: the wrong password added nothing.
        assertEquals(2, app.server.table("leaveApplications").size());
        updateRefused("wrong");
    }

    @Test
    public void aServerRefusalKeepsTheFormOnApplyAndOnUpdate() throws Exception {
        // Both routes reply with a failure, so the password is accepted and the server refuses.
        app.server.route("POST /api/applyLeave", r -> standin.SchoolServer.failure("Refused"));
        app.server.route("POST /api/updateLeaveApplication", r -> standin.SchoolServer.failure("Refused"));
        applyRefused("parent123");
        // After the refusal the form stays open and its input is kept.
        assertTrue(app.screen() instanceof LeaveApplicationFormFragment);
        updateRefused("parent123");
        // updateRefused leaves its dialog showing; OK dismisses it and the detail screen must
        // remain.
        app.clickText("OK");
        assertTrue(app.screen() instanceof LeaveApplicationDetailFragment);
    }

    @Test
    public void historyShowsTheApplicationsAndAnUnreadOneIsEdited() throws Exception {
        app.login("parent", "parent123");
        app.clickText("Apply Leave");
        app.waitForScreen(LeaveApplicationMainFragment.class);
        // The badge text 1 counts one unread application before history is opened.
        app.waitUntil("the unread badge", () -> app.viewWithText("1") != null);
        app.clickText("Application History");
        app.waitForScreen(LeaveApplicationHistoryListFragment.class);
        app.waitUntil("the submitted and the approved application", () -> app.viewWithText("Submitted") != null && app.viewWithText("Approved") != null);
        app.clickText("Submitted");
        LeaveApplicationDetailFragment detail = app.waitForScreen(LeaveApplicationDetailFragment.class);
        // The Submitted entry opens application 2.
        assertEquals(2, detail.applicationId);
        app.type(R.id.leaveRecordsReason, "Family trip to Macau");
        app.click(R.id.saveButton);
        confirmPassword(app, "parent123");
        app.waitUntil("the updated dialog", () -> app.viewWithText("The leave application has been updated.") != null);
        // The new reason must reach both the server row and the cached application, so a save also
        // updates the cache.
        assertEquals("Family trip to Macau", app.server.first("leaveApplications", "applicationID", 2).get("leaveReason").getAsString());
        assertEquals("Family trip to Macau", LeaveApplications.findApplication(2).leaveReason);
    }

    @Test
    public void teacherReadsAnUnreadApplicationAndMarksItRead() throws Exception {
        app.login("teacher", "teacher123");
        app.clickText("Leave Records");
        app.waitForScreen(LeaveRecordsMainFragment.class);
        // The unread list reads the cached applications, so the test waits until application 2 has
        // been fetched before opening it.
        app.waitUntil("the applications fetched", () -> LeaveApplications.findApplication(2) != null);
        app.clickText("Unread Records");
        app.waitForScreen(LeaveRecordsUnreadListFragment.class);
        app.clickText("Chan Siu Ming (4A)");
        app.waitForScreen(LeaveRecordsDetailFragment.class);
        app.click(R.id.markReadButton);
        app.clickText("OK");
        app.waitUntil("the read mark", () -> app.view(R.id.markReadButton).getVisibility() == View.GONE);
        // readUserID 201 is the teacher who pressed the button.
        assertEquals(201, app.server.first("leaveApplications", "applicationID", 2).get("readUserID").getAsInt());
        app.activity.onBackPressed();
        app.waitForScreen(LeaveRecordsUnreadListFragment.class);
        app.activity.onBackPressed();
        app.clickText("Read Records");
        app.waitForScreen(LeaveRecordsReadListFragment.class);
        // After marking, the read list holds two applications, including the one just read.
        assertEquals(2, ((LeaveRecordsReadListFragment) app.screen()).applications.size());
    }

    @Test
    public void leavePushShowsANotificationThatOpensTheLeaveRecords() throws Exception {
                app.login("teacher", "teacher123");
        // A push with a leave application ID posts a notification instead of opening a screen; it
        // is looked up by tag SchooLinkLog and ID 1.
        app.receivePush("leaveApplicationID", "2", "leaveAction", "newLeaveApplication", "title", "New leave application",
                "content", "Chan Siu Ming applied for leave");
        NotificationManager manager = (NotificationManager) app.activity.getSystemService(Context.NOTIFICATION_SERVICE);
        Notification notification = shadowOf(manager).getNotification("SchooLinkLog", 1);
        assertEquals("New leave application", shadowOf(notification).getContentTitle().toString());
        // Tapping notification 1 must route to the leave records menu.
        app.tapNotification(1);
        app.waitForScreen(LeaveRecordsMainFragment.class);
    }

    @Test
    public void leaveOverTwoDaysCountsTwoWorkingDays() throws Exception {
        // The leave runs from 09:00 on one day to 17:00 on the next and must come out as two days
        // with one decimal, such as 2.0; the expected text is built with String.format so the
        // locale's decimal separator matches.
        LeaveApplications leave = new LeaveApplications();
        leave.startDate = "2026-03-02";
        leave.startTime = "09:00";
        leave.endDate = "2026-03-03";
        leave.endTime = "17:00";
        assertEquals(String.format("%.1f", 2f), leave.getLeaveDuration());
    }
}
