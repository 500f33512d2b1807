/*
 * Runs the portfolio screens end to end for the student, parent and teacher accounts: main menu,
 * year and class lists, the edit and new-record forms, self-account pages, information pages and
 * network-failure handling. Private helpers find form rows by label through the list adapter, pick
 * items in list dialogs, supply a gallery picture, tap toolbar actions and dialog buttons, and
 * read the server's data to see what was saved. Routes and data are changed before the step that
 * loads them, since each screen requests its lists when it opens. School-year labels are computed
 * from today's date so they match the seeded records.
 */
package hk.ralteto.schoolinkdev.fragments.portfolio;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.Intent;
import android.net.Uri;
import android.support.v7.widget.Toolbar;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.webkit.WebView;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.TextView;

import com.google.gson.JsonObject;
import com.nostra13.universalimageloader.core.ImageLoader;
import com.nostra13.universalimageloader.utils.DiskCacheUtils;
import com.nostra13.universalimageloader.utils.MemoryCacheUtils;

import hk.ralteto.schoolinkdev.AppDriver;
import hk.ralteto.schoolinkdev.R;
import hk.ralteto.schoolinkdev.fragments.portfolio.parent.ParentSelectStudentFragment;

import java.io.File;
import java.io.InputStream;
import java.net.URL;
import java.nio.file.Files;
import java.time.LocalDate;

import org.junit.Rule;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowActivity;

import standin.SchoolServer;

@RunWith(RobolectricTestRunner.class)
// the JDK's TLS, which trusts the stand-in's self-signed OAuth host (Robolectric's Conscrypt ignores javax.net.ssl.trustStore)
public class PortfolioTest {
    @Rule
    public AppDriver app = new AppDriver();

    /** The label of the current school year, as the stand-in's seed counts it ("2025 - 2026" from September 2025). */
    static String schoolYear(int offset) {
        // A school year starts in September. In March of year Y, month 3 < 9 gives Y-1, so offset
        // 0 yields "Y-1 - Y" and offset -1 yields "Y-2 - Y-1". In October of Y, offset 0 yields "Y
        // - Y+1".
        LocalDate today = LocalDate.now();
        int year = (today.getMonthValue() >= 9 ? today.getYear() : today.getYear() - 1) + offset;
        return year + " - " + (year + 1);
    }

    /**
     * Logs in and taps the menu entry without waiting for a screen. Callers wait for the one that
     * account reaches: a parent first sees the child picker, the others the main menu.
     */
    private void openPortfolio(String user, String password) throws Exception {
        app.login(user, password);
        app.clickText("Portfolio");
    }

    /**
     * Opens one of the student's current-year records. Waiting on the English name row matters
     * because the form only builds its rows after its lookups have loaded.
     */
    private void openActivity(String name) throws Exception {
        openPortfolio("student", "student123");
        app.clickText("View records");
        app.clickText(schoolYear(0));
        app.clickText(name);
        app.waitForScreen(PortfolioEditRequest.class);
        app.waitUntil("the edit form", () -> cell("Programme name (English)") != null);
    }

    /** The form row (its cell, shown or scrolled off) whose label is the given title. */
    private ViewGroup cell(String title) {
        // Each row is built from the adapter rather than taken from the list's children, so
        // off-screen rows are found too. A null list or adapter, or no match, returns null, which
        // lets callers poll with waitUntil.
        ListView form = app.view(android.R.id.list);
        for (int i = 0; form != null && form.getAdapter() != null && i < form.getAdapter().getCount(); i++) {
            View v = form.getAdapter().getView(i, null, form);
            // A row matches only if it has at least two children and its first child is a TextView
            // whose text equals the title exactly.
            if (v instanceof ViewGroup && ((ViewGroup) v).getChildCount() > 1 && ((ViewGroup) v).getChildAt(0) instanceof TextView
                    && title.contentEquals(((TextView) ((ViewGroup) v).getChildAt(0)).getText()))
                return (ViewGroup) v;
        }
        return null;
    }

    private String title() {
        // For a parent, the title carries the chosen child's name after "Portfolio - ".
        return app.activity.getSupportActionBar().getTitle().toString();
    }

    /**
     * Child 1 of a row is its input field. Text is set directly, with no typing, and a missing
     * label fails with a NullPointerException from cell.
     */
    private void fill(String title, String text) {
        ((TextView) cell(title).getChildAt(1)).setText(text);
    }

    /** Taps a form row, then the given item of the list dialog it opens. */
    private void choose(String title, String item) throws Exception {
        // The row's click listener opens the dialog asynchronously, hence the wait until an
        // AlertDialog is showing.
        cell(title).performClick();
        app.waitUntil("the " + title + " dialog", () -> app.dialog() instanceof AlertDialog);
        AlertDialog dialog = (AlertDialog) app.dialog();
        for (int i = 0; i < dialog.getListView().getCount(); i++) {
            // Items are compared by their string form, so the item objects must print as their
            // visible label.
            if (item.equals(String.valueOf(dialog.getListView().getItemAtPosition(i)))) {
                // clickOnItem fires the dialog's item listener, and idle(0) runs the work it posts
                // before the next step.
                shadowOf(dialog).clickOnItem(i);
                app.idle(0);
                return;
            }
        }
        // Reaching here means no list item had that label. The error names it.
        throw new AssertionError("no item " + item);
    }

    /** Plays the user picking a picture from the gallery for the first attachment row. */
    private void pickPicture() throws Exception {
        // Both permissions are granted first, so the app's permission check passes without a
        // system prompt.
        shadowOf(app.activity.getApplication()).grantPermissions(android.Manifest.permission.WRITE_EXTERNAL_STORAGE, android.Manifest.permission.CAMERA);
        File picture = new File(app.activity.getCacheDir(), "drawing.png");
        // The image is fetched from the server into the cache directory, so a real file URI can be
        // handed back as the gallery's answer.
        try (InputStream in = new URL("http://127.0.0.1:8480/images/drawing.png").openStream()) {
            Files.write(picture.toPath(), in.readAllBytes());
        }
        cell("Choose picture").performClick();
        app.clickText("Choose from gallery");
        // Robolectric records startActivityForResult instead of running it. Replaying that request
        // with RESULT_OK and the file URI stands in for the gallery's reply.
        ShadowActivity.IntentForResult request = shadowOf(app.activity).getNextStartedActivityForResult();
        shadowOf(app.activity).receiveResult(request.intent, Activity.RESULT_OK, new Intent().setData(Uri.fromFile(picture)));
        // The picture has been read once child 1 of the row is an ImageView with a drawable.
        app.waitUntil("the picture in the form", () -> cell("Choose picture").getChildAt(1) instanceof ImageView
                && ((ImageView) cell("Choose picture").getChildAt(1)).getDrawable() != null);
    }

    private MenuItem toolbarItem(int id) {
        // Returns null while the menu lacks the item, either not yet inflated or withheld by the
        // screen; the read-only test relies on that null.
        return ((Toolbar) app.view(R.id.toolbar)).getMenu().findItem(id);
    }

    /** Taps a toolbar action. */
    private void menu(int id) throws Exception {
        // The toolbar actions appear only after the screen has loaded. performIdentifierAction
        // runs the same handler as a tap, and idle(0) lets its posted work run.
        app.waitUntil("the toolbar item " + app.activity.getResources().getResourceEntryName(id), () -> toolbarItem(id) != null);
        ((Toolbar) app.view(R.id.toolbar)).getMenu().performIdentifierAction(id, 0);
        app.idle(0);
    }

    private void tapOk() throws Exception {
        // Presses the positive button of whatever dialog is showing, then idles so that button's
        // listener finishes before the caller goes on.
        app.waitUntil("the message dialog", () -> app.dialog() != null);
        ((AlertDialog) app.dialog()).getButton(AlertDialog.BUTTON_POSITIVE).performClick();
        app.idle(0);
    }


    private String loadedUrl() throws Exception {
        // Unlike app.loadedUrl, this waits for both the WebView and a loaded URL, then reads the
        // same shadow again.
        app.waitUntil("the web page", () -> app.view(R.id.webView) != null && shadowOf((WebView) app.view(R.id.webView)).getLastLoadedUrl() != null);
        return shadowOf((WebView) app.view(R.id.webView)).getLastLoadedUrl();
    }

    private JsonObject activity(int id) {
        // Scans the server's live list on every call, so it reflects creates, updates and deletes
        // sent through the API. Returns null once the id is gone.
        for (int i = 0; i < app.server.db.getAsJsonArray("portfolioActivities").size(); i++) {
            JsonObject a = app.server.db.getAsJsonArray("portfolioActivities").get(i).getAsJsonObject();
            if (a.get("activityID").getAsInt() == id) return a;
        }
        return null;
    }

    @Test
    public void studentSeesTheMainMenuWithItsActionsAndPages() throws Exception {
        openPortfolio("student", "student123");
        app.waitForScreen(PortfolioMainFragment.class);
        // Page titles arrive with a later request, so the test waits for one before checking the
        // fixed entries.
        app.waitUntil("the page titles", () -> app.viewWithText("Guidelines") != null);
        for (String entry : new String[]{"View records", "New record", "Self account (Chinese)", "Self account (English)", "About the Portfolio"})
            assertNotNull(entry, app.viewWithText(entry));
        // The teacher-only entry must not appear for a student.
        assertNull(app.viewWithText("View student records"));
        assertEquals("Portfolio", title());
    }

    @Test
    public void parentPicksAChildAndSeesItsRecordsOfAYear() throws Exception {
        openPortfolio("parent", "parent123");
        app.waitForScreen(ParentSelectStudentFragment.class);
        app.clickText("Chan Siu Ming");
        app.waitForScreen(PortfolioMainFragment.class);
        assertEquals("Portfolio - Chan Siu Ming", title());
        app.clickText("View records");
        app.waitForScreen(PortfolioSelectYearFragment.class);
        // Last year's records are chosen, so the piano record must show and the current year's
        // record must not.
        app.clickText(schoolYear(-1));
        app.waitForScreen(PortfolioViewFragment.class);
        app.waitUntil("last year's record", () -> app.viewWithText("Inter-school Piano Competition") != null);
        // The records request carries the child's ID, 301, not the parent's.
        assertEquals("301", app.lastRequest("/api/getPortfolioActivities").param("userID"));
        assertNull(app.viewWithText("Beach Clean-up Day"));
        assertNotNull(app.viewWithText("Awards and Achievements"));
    }

    @Test
    public void studentEditsAnActivityKeepingItsAttachment() throws Exception {
        openActivity("Beach Clean-up Day");
        String url = "http://127.0.0.1:8480/images/portfolio/1_1.png";
        // Saving needs the existing attachment in the image loader's disk cache, so the test waits
        // until it is there. savesThatFailShowANetworkError covers the case where it is missing.
        app.waitUntil("the attachment shown", () -> DiskCacheUtils.findInCache(url, ImageLoader.getInstance().getDiskCache()) != null);
        fill("Programme name (English)", "Beach Clean-up Week");
        // Tapping a category row toggles it, so the sent categories become [1, 3].
        cell("Aesthetic Development").performClick();
        menu(R.id.saveButton);
        // OK on the success message returns to the record list, which shows the new name.
        tapOk();
        app.waitForScreen(PortfolioViewFragment.class);
        app.waitUntil("the saved name in the list", () -> app.viewWithText("Beach Clean-up Week") != null);
        SchoolServer.Request sent = app.lastRequest("/api/updatePortfolioActivity");
        assertEquals("1", sent.param("activityID"));
        assertEquals("[1, 3]", sent.params("sLPCategories[]").toString());
        JsonObject saved = activity(1);
        // A field the test did not edit keeps its stored value after the update.
        assertEquals("Harbour View Scouts", saved.get("organization").getAsString());
        assertEquals(1, saved.getAsJsonArray("attachments").size());
        // The single attachment is stored again under the uploads path.
        assertTrue(saved.getAsJsonArray("attachments").get(0).getAsString().startsWith("/uploads/portfolio/"));
    }

    @Test
    public void studentDeletesAnActivity() throws Exception {
        openActivity("Sports Day Relay");
        // Delete first asks for confirmation, and then reports success with a second dialog that
        // tapOk closes.
        menu(R.id.deleteButton);
        app.waitUntil("the confirmation", () -> app.dialog() != null);
        ((AlertDialog) app.dialog()).getButton(AlertDialog.BUTTON_POSITIVE).performClick();
        tapOk();
        app.waitForScreen(PortfolioMainFragment.class);
        assertNull(activity(3));
        // The delete goes to the REST endpoint with the record id in the path.
        assertEquals("/rest/SLPActivities/3", app.lastRequest("/rest/SLPActivities/3").path);
    }

    /**
     * Fills every field the form checks and picks one category, with the picture first.
     * newRequestIsCheckedBeforeItIsSent shows that a missing attachment is reported before
     * anything else.
     */
    private void fillNewRecord() throws Exception {
        openPortfolio("student", "student123");
        app.clickText("New record");
        app.waitForScreen(PortfolioNewRequest.class);
        app.waitUntil("the new form", () -> cell("Programme name (English)") != null);
        pickPicture();
        fill("Programme name (English)", "Art Exhibition");
        fill("Programme name (Chinese)", "藝術展覽");
        fill("Organisation", "Hong Kong Arts Centre");
        choose("Participating role", "Organiser");
        choose("Start school year", schoolYear(0));
        choose("End school year", schoolYear(0));
        cell("Aesthetic Development").performClick();
    }

    @Test
    public void studentSubmitsANewActivityWithAPicture() throws Exception {
        fillNewRecord();
        menu(R.id.actionButton);
        tapOk();
        app.waitForScreen(PortfolioMainFragment.class);
        SchoolServer.Request sent = app.lastRequest("/api/createPortfolioActivity");
        // The picked file is uploaded under a generated name, Attachment1.png, not under its own
        // file name.
        assertEquals("Attachment1.png", sent.fileNames.get("attachments[]"));
        JsonObject created = activity(4);
        assertEquals("Art Exhibition", created.get("activityName").getAsString());
        // Location is never filled in the form, so this pins the value the app sends on its own.
        assertEquals("OutsideSchool", created.get("location").getAsString());
        // The chosen role "Organiser" reaches the server as roleID 3.
        assertEquals(3, created.get("roleID").getAsInt());
        // The record belongs to the logged-in student, 301.
        assertEquals(301, created.get("userID").getAsInt());
        assertEquals(1, created.getAsJsonArray("attachments").size());
    }

    @Test
    public void teacherGoesFromClassToStudentToYears() throws Exception {
        openPortfolio("teacher", "teacher123");
        app.waitForScreen(PortfolioMainFragment.class);
        app.clickText("View student records");
        app.waitForScreen(PortfolioClassFragment.class);
        // A teacher's menu has no entries for own records.
        assertNull(app.viewWithText("View records"));
        assertNull(app.viewWithText("New record"));
        app.clickText("4A");
        app.waitForScreen(PortfolioClassStudentsFragment.class);
        // Students are listed as class number followed by name.
        app.clickText("1 Chan Siu Ming");
        app.waitForScreen(PortfolioSelectYearFragment.class);
        app.waitUntil("the student's years", () -> app.viewWithText(schoolYear(-1)) != null);
        // The years request is made for the chosen student, not the teacher.
        assertEquals("301", app.lastRequest("/api/getPortfolioYears").param("userID"));
        app.clickText(schoolYear(0));
        app.waitUntil("the student's record", () -> app.viewWithText("Beach Clean-up Day") != null);
    }

    @Test
    public void selfAccountOpensTheSchoolPageWithAToken() throws Exception {
        openPortfolio("student", "student123");
        app.clickText("Self account (Chinese)");
        app.waitForScreen(SelfAccountViewFragment.class);
        String url = loadedUrl();
        // The self-account URL goes to the HTTPS port with both userID and studentUserID set to
        // the student, then an access token.
        assertTrue(url, url.startsWith("https://127.0.0.1:8443/en/portfolio/description?userID=301&studentUserID=301&access_token="));
        // The token must be one the server issued at login.
        assertTrue(app.server.db.getAsJsonArray("tokens").toString().contains(Uri.parse(url).getQueryParameter("access_token")));
    }

    @Test
    public void parentOpensTheChildsEnglishSelfAccount() throws Exception {
        openPortfolio("parent", "parent123");
        app.clickText("Chan Siu Ming");
        app.waitForScreen(PortfolioMainFragment.class);
        app.clickText("Self account (English)");
        app.waitForScreen(SelfAccountViewEngFragment.class);
        String url = loadedUrl();
        // For a parent, userID is the parent's 101 and studentUserID is the child's 301.
        assertTrue(url, url.startsWith("https://127.0.0.1:8443/en/portfolio/descriptionEng?userID=101&studentUserID=301&access_token="));
    }

    @Test
    public void informationPagesShowHtmlOrTheirLink() throws Exception {
        openPortfolio("student", "student123");
        app.clickText("About the Portfolio");
        app.waitForScreen(PortfolioPagesFragment.class);
        app.waitUntil("the page", () -> shadowOf((WebView) app.view(R.id.webView)).getLastLoadDataWithBaseURL() != null);
        // "About the Portfolio" is loaded as inline HTML. The guideline entry below loads its link
        // as a URL instead.
        assertTrue(shadowOf((WebView) app.view(R.id.webView)).getLastLoadDataWithBaseURL().data.contains("learning experiences outside the classroom"));
        app.activity.onBackPressed();
        app.clickText("Guidelines");
        app.waitForScreen(PortfolioPageListFragment.class);
        app.clickText("Education Bureau: OLE");
        app.waitForScreen(PortfolioPagesFragment.class);
        assertEquals("http://127.0.0.1:8480/web/ole", loadedUrl());
    }

    @Test
    public void newRequestIsCheckedBeforeItIsSent() throws Exception {
        openPortfolio("student", "student123");
        app.clickText("New record");
        app.waitUntil("the new form", () -> cell("Programme name (English)") != null);
        // With an empty form, the first check reported is the missing attachment.
        menu(R.id.actionButton);
        assertDialog("Please add at least one attachment.");
        pickPicture();
        fill("Programme name (English)", "Art Exhibition");
        fill("Programme name (Chinese)", "藝術展覽");
        fill("Organisation", "Hong Kong Arts Centre");
        choose("Participating role", "Participant");
        // A start year one after the end year triggers the year-order message.
        choose("Start school year", schoolYear(1));
        choose("End school year", schoolYear(0));
        menu(R.id.actionButton);
        assertDialog("The start school year must not be after the end school year.");
        // With the years in order, the remaining gap from fillNewRecord, the untaken category,
        // ends in the required-fields message.
        choose("Start school year", schoolYear(0));
        menu(R.id.actionButton);
        assertDialog("Please fill in all required fields.");
        // None of the three rejected attempts reached the server.
        assertNull(app.lastRequest("/api/createPortfolioActivity"));
    }

    /** Waits for the network error dialog, checks the spinner stopped, then closes the dialog. */
    private void assertNetworkError() throws Exception {
        // Once the failure dialog shows, the progress bar must already be GONE. assertDialog then
        // checks the message and closes it with OK.
        app.waitUntil("the error dialog", () -> app.dialog() != null);
        assertEquals(View.GONE, app.view(R.id.mainProgressBar).getVisibility());
        assertDialog(app.activity.getString(R.string.network_error_message));
    }

    @Test
    public void teacherListsThatFailToLoadShowANetworkError() throws Exception {
        // A route replaces the server's handler for that request for the rest of the test. Each
        // one fails the list of the screen just reopened, while earlier screens still succeed.
        app.server.route("POST /api/getPortfolioYears", r -> SchoolServer.status(500));
        openPortfolio("teacher", "teacher123");
        app.clickText("View student records");
        app.clickText("4A");
        app.clickText("1 Chan Siu Ming");
        assertNetworkError();
        app.server.route("POST /api/getClassStudents", r -> SchoolServer.status(500));
        // Back re-shows the student list, whose reload now hits the failing getClassStudents
        // route.
        app.activity.onBackPressed();
        assertNetworkError();
        app.server.route("POST /api/getClasses", r -> SchoolServer.status(500));
        app.activity.onBackPressed();
        assertNetworkError();
    }

    @Test
    public void recordsThatFailToLoadShowANetworkError() throws Exception {
        openPortfolio("student", "student123");
        app.clickText("View records");
        // The route is set after the year list has loaded, so only the records screen fails.
        app.server.route("GET /rest/SLPSections", r -> SchoolServer.failure("No sections"));
        app.clickText(schoolYear(0));
        assertNetworkError();
        // A failure reply, not only an HTTP error status, must also lead to the network error
        // dialog.
        app.server.route("POST /api/getPortfolioActivities", r -> SchoolServer.failure("No records"));
        app.activity.onBackPressed();
        app.clickText(schoolYear(0));
        assertNetworkError();
        // Two backs reach the main menu, whose reload fails through one of the routes set above.
        app.activity.onBackPressed();
        app.activity.onBackPressed();
        app.waitForScreen(PortfolioMainFragment.class);
        assertNetworkError();
    }

    @Test
    public void recordFormsThatFailToLoadShowANetworkError() throws Exception {
        // The form lookups are failed one more at a time. Each back and reopen retries the form
        // with one more lookup failing.
        app.server.route("GET /rest/SLPRoles", r -> SchoolServer.status(500));
        openPortfolio("student", "student123");
        app.clickText("View records");
        app.clickText(schoolYear(0));
        app.clickText("Beach Clean-up Day");
        assertNetworkError();
        app.server.route("GET /rest/SLPCategoryMap", r -> SchoolServer.status(500));
        app.activity.onBackPressed();
        app.clickText("Beach Clean-up Day");
        assertNetworkError();
        app.server.route("GET /rest/SLPCategories", r -> SchoolServer.status(500));
        app.activity.onBackPressed();
        app.clickText("Beach Clean-up Day");
        assertNetworkError();
        // Three backs leave the form, the record list and the year list. New record then loads the
        // same failing lookups.
        for (int i = 0; i < 3; i++) app.activity.onBackPressed();
        app.clickText("New record");
        assertNetworkError();
    }

    @Test
    public void savesThatFailShowANetworkError() throws Exception {
        openActivity("Beach Clean-up Day");
        String url = "http://127.0.0.1:8480/images/portfolio/1_1.png";
        app.waitUntil("the attachment shown", () -> DiskCacheUtils.findInCache(url, ImageLoader.getInstance().getDiskCache()) != null);
        // The same save is tried against an HTTP error, then a failure reply, and then with the
        // attachment unavailable.
        app.server.route("POST /api/updatePortfolioActivity", r -> SchoolServer.status(500));
        menu(R.id.saveButton);
        assertNetworkError();
        app.server.route("POST /api/updatePortfolioActivity", r -> SchoolServer.failure("Not saved"));
        menu(R.id.saveButton);
        assertNetworkError();
        // an attachment the image cache does not hold
        app.server.route("GET /images/portfolio/1_1.png", r -> SchoolServer.status(404));
        DiskCacheUtils.removeFromCache(url, ImageLoader.getInstance().getDiskCache());
        MemoryCacheUtils.removeFromCache(url, ImageLoader.getInstance().getMemoryCache()); // a later test loads it again
        menu(R.id.saveButton);
        assertNetworkError();
        // A failed delete also shows the error, and activity 1 stays on the server.
        app.server.route("DELETE /rest/SLPActivities/1", r -> SchoolServer.status(500));
        menu(R.id.deleteButton);
        app.waitUntil("the confirmation", () -> app.dialog() != null);
        ((AlertDialog) app.dialog()).getButton(AlertDialog.BUTTON_POSITIVE).performClick();
        assertNetworkError();
        assertNotNull(activity(1));
    }

    @Test
    public void newRecordsThatFailToSaveShowANetworkError() throws Exception {
        // The route is set before the form is filled, so the very first submit already fails.
        app.server.route("POST /api/createPortfolioActivity", r -> SchoolServer.status(500));
        fillNewRecord();
        menu(R.id.actionButton);
        assertNetworkError();
        app.server.route("POST /api/createPortfolioActivity", r -> SchoolServer.failure("Not saved"));
        menu(R.id.actionButton);
        assertNetworkError();
    }

    @Test
    public void recordsOpenedWithoutArgumentsAreTheUsersOwnOfThisYear() throws Exception {
        app.login("student", "student123");
        // With no arguments, the fragment falls back to the logged-in user and the current year.
        app.activity.pushContent(new PortfolioViewFragment());
        app.waitUntil("the sections", () -> app.viewWithText("Awards and Achievements") != null);
        assertEquals("301", app.lastRequest("/api/getPortfolioActivities").param("userID"));
        // The year sent here is the calendar year, not the September-based start that schoolYear
        // computes.
        assertEquals("" + LocalDate.now().getYear(), app.lastRequest("/api/getPortfolioActivities").param("year"));
    }

    private void assertDialog(String message) throws Exception {
        // The whole message text must match before the dialog is closed with OK.
        app.waitUntil("the dialog " + message, () -> app.dialog() != null);
        assertEquals(message, ((TextView) app.dialog().findViewById(android.R.id.message)).getText().toString());
        tapOk();
    }

    @Test
    public void recordOfASectionStudentsDoNotUploadToIsReadOnly() throws Exception {
        openPortfolio("student", "student123");
        app.clickText("View records");
        app.clickText(schoolYear(-1));
        app.clickText("Inter-school Piano Competition");
        app.waitForScreen(PortfolioEditRequest.class);
        app.waitUntil("the form", () -> cell("Programme name (English)") != null);
        // idle(100) gives the screen time to add its toolbar actions, so their absence below is
        // not just a matter of timing.
        app.idle(100);
        assertNull(toolbarItem(R.id.saveButton));
        assertNull(toolbarItem(R.id.deleteButton));
        // The name field is disabled, and tapping a choice row opens no dialog.
        assertTrue(!cell("Programme name (English)").getChildAt(1).isEnabled());
        cell("Participating role").performClick();
        app.idle(100);
        assertNull(app.dialog());
    }

    @Test
    public void mainMenuFollowsTheSchoolSettings() throws Exception {
        JsonObject settings = app.server.db.getAsJsonObject("customer").getAsJsonObject("portfolioSettings");
        // Both changes are made before login. Self accounts are hidden from students, and section
        // 0 no longer takes student uploads, which removes New record.
        settings.addProperty("studentDescriptionsShowToStudentsInApp", 0);
        app.server.db.getAsJsonArray("slpSections").get(0).getAsJsonObject().addProperty("isStudentUpload", 0);
        openPortfolio("student", "student123");
        app.waitUntil("the page titles", () -> app.viewWithText("Guidelines") != null);
        assertNotNull(app.viewWithText("View records"));
        assertNull(app.viewWithText("New record"));
        assertNull(app.viewWithText("Self account (Chinese)"));
    }
}
