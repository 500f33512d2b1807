/*
 * Runs the app's message screens end to end under Robolectric against the school server held by
 * the AppDriver rule, whose data (app.server.db and its tables) the tests edit before or during a
 * run. Most tests log in through loginAndSync, which waits for the first full message sync, so
 * server edits meant to be seen at sync time must come before it. The helpers find pages among the
 * current screen's child fragments and find rows and widgets by walking view trees for an exact
 * text. Results are checked on screen (list titles with an unread marker, dialogs, loaded URLs)
 * and in the server's tables and request log. Sync, reads and replies finish asynchronously, so
 * checks poll through app.waitUntil rather than asserting at once.
 */
package hk.ralteto.schoolinkdev.fragments.messages;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;

import android.app.AlertDialog;
import android.content.DialogInterface;
import android.support.v4.app.Fragment;
import android.support.v4.app.ListFragment;
import android.support.v4.view.GravityCompat;
import android.support.v4.widget.DrawerLayout;
import android.support.v4.widget.SwipeRefreshLayout;
import android.view.View;
import android.view.ViewGroup;
import android.webkit.WebView;
import android.widget.Button;
import android.widget.CheckBox;
import android.widget.EditText;
import android.widget.RadioButton;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.TextView;

import com.google.gson.JsonObject;
import com.google.gson.JsonPrimitive;

import hk.ralteto.schoolinkdev.AppDriver;
import hk.ralteto.schoolinkdev.MainActivity;
import hk.ralteto.schoolinkdev.R;
import hk.ralteto.schoolinkdev.fragments.AppMenuFragment;
import hk.ralteto.schoolinkdev.fragments.MainFragment;
import hk.ralteto.schoolinkdev.fragments.messages.AppMessageListDisplay.ParentSelectMessageShowUserFragment;
import hk.ralteto.schoolinkdev.fragments.messages.flexible.FlexibleMessageDetailFragment;
import hk.ralteto.schoolinkdev.helpers.PreferenceHelper;
import hk.ralteto.schoolinkdev.models.message.Messages;
import hk.ralteto.schoolinkdev.ui.BadgeView;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

import org.junit.Rule;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.annotation.ConscryptMode;
import org.robolectric.util.ReflectionHelpers;

import static org.robolectric.Shadows.shadowOf;

@RunWith(RobolectricTestRunner.class)
// the JDK's TLS trusts the stand-in's OAuth host (Robolectric's Conscrypt ignores javax.net.ssl.trustStore)
@ConscryptMode(ConscryptMode.Mode.OFF)
public class MessagesTest {
    /**
     * JUnit makes a new test instance, and so a new AppDriver, for every test method, so server
     * edits and logins do not carry over from one test to the next.
     */
    @Rule
    public AppDriver app = new AppDriver();

    /** Logs in and runs the message sync the login starts. */
    private void loginAndSync(String user, String password) throws Exception {
        // The login only starts the message services; runStartedServices then runs them, and
        // without it the wait below would time out.
        app.login(user, password);
        app.runStartedServices();
        // the first full fetch of every user's messages ends by clearing firstTimeLogin
        app.waitUntil("the messages stored", () -> !PreferenceHelper.getSharedPreferences(app.activity).getBoolean("firstTimeLogin", true));
    }

    /** Changes a school setting (customerSetting) on the server before the app loads it. */
    private void setting(String name, int value) {
        // Adds or overwrites the property on the customerSetting object, so a later call with the
        // same name wins; it only takes effect if made before loginAndSync.
        app.server.db.getAsJsonObject("customer").getAsJsonObject("customerSetting").addProperty(name, value);
    }

    /** Taps the row of a list that shows the text. */
    private void tapRow(ListView list, String text) throws Exception {
        // Each row is built fresh with getView(i, null, list), so it is not attached to the list;
        // performItemClick is handed that view and the adapter's item id. The first row whose view
        // tree holds a TextView with exactly the text is tapped, and idle(100) lets the click's
        // screen change run before returning.
        for (int i = 0; i < list.getAdapter().getCount(); i++) {
            View row = list.getAdapter().getView(i, null, list);
            if (hasText(row, text)) {
                list.performItemClick(row, i, list.getAdapter().getItemId(i));
                app.idle(100);
                return;
            }
        }
        // Running past the last row means no row matched, which fails the test with the text that
        // was sought.
        throw new AssertionError("no row " + text);
    }

    /** Opens the side menu (which rebuilds it), taps a row and closes it. */
    private void openDrawerItem(String title) throws Exception {
        // Opening the drawer without animation (false) lets the menu fragment rebuild its list
        // before the row is looked up in it.
        DrawerLayout drawer = app.view(R.id.drawer_layout);
        drawer.openDrawer(GravityCompat.START, false);
        app.idle(100);
        // The menu is a ListFragment found by its container id in the activity's own fragment
        // manager, not under the current screen.
        tapRow(((ListFragment) app.activity.getSupportFragmentManager().findFragmentById(R.id.menuFragment)).getListView(), title);
        // the chosen screen shows once the drawer has closed (its animation does not run here)
        drawer.closeDrawer(GravityCompat.START, false);
        app.idle(100);
    }

    /** The message types page of one user on the messages landing page. */
    private MessageTypeFragment typesOf(int userID) throws Exception {
        // The page can be added before its view is created, so the wait needs both the fragment
        // and its view; otherwise getView() would be null for the caller.
        app.waitUntil("the types of user " + userID, () -> typesPage(userID) != null && typesPage(userID).getView() != null);
        return typesPage(userID);
    }

    private MessageTypeFragment typesPage(int userID) {
        // Only MessageTypeFragment children are checked, and the first one whose "USER" argument
        // equals userID is returned; null means none has been added yet.
        for (Fragment f : app.screen().getChildFragmentManager().getFragments()) {
            if (f instanceof MessageTypeFragment && f.getArguments().getInt("USER") == userID) return (MessageTypeFragment) f;
        }
        return null;
    }

    private static boolean hasText(View v, String text) {
        // contentEquals compares against any CharSequence, so styled or spanned text matches as
        // long as its characters are equal; the search goes depth first through every child.
        if (v instanceof TextView && text.contentEquals(((TextView) v).getText())) return true;
        if (v instanceof ViewGroup) {
            for (int i = 0; i < ((ViewGroup) v).getChildCount(); i++) {
                if (hasText(((ViewGroup) v).getChildAt(i), text)) return true;
            }
        }
        return false;
    }

    /** The list page of the open message tabs for a sort type. */
    private MessageListFragment page(String sortType) {
        // Returns the first child fragment whose "SortType" argument equals the sort type, and
        // casts it to MessageListFragment; null means that tab's page does not exist yet.
        for (Fragment f : app.screen().getChildFragmentManager().getFragments()) {
            if (sortType.equals(f.getArguments().getString("SortType"))) return (MessageListFragment) f;
        }
        return null;
    }

    /** The titles of a list page once it has loaded (an empty list after a short wait). */
    private List<String> shown(String sortType) throws Exception {
        // The page must exist and have a view before its list can be read.
        app.waitUntil("the " + sortType + " page", () -> page(sortType) != null && page(sortType).getView() != null);
        // After the view appears the rows may still be loading, so the titles are polled for up to
        // 1500 ms; a tab that stays empty that long, such as "replied" before any reply, returns
        // an empty list rather than failing.
        long end = System.currentTimeMillis() + 1500;
        while (titles(page(sortType)).isEmpty() && System.currentTimeMillis() < end) app.idle(50);
        return titles(page(sortType));
    }

    /** The titles a list page shows, with " *" after unread ones (red dot). */
    private List<String> titles(MessageListFragment page) {
        // Each row is built through the adapter like tapRow does, and text1 gives the title.
        ListView list = page.getView().findViewById(android.R.id.list);
        List<String> titles = new ArrayList<>();
        for (int i = 0; i < list.getAdapter().getCount(); i++) {
            View row = list.getAdapter().getView(i, null, list);
            // A visible redDot appends " *", so an unread "School Picnic" reads "School Picnic *"
            // and the same message once read reads "School Picnic".
            titles.add(((TextView) row.findViewById(android.R.id.text1)).getText()
                    + (row.findViewById(R.id.redDot).getVisibility() == View.VISIBLE ? " *" : ""));
        }
        return titles;
    }

    /** From the home grid: opens a message type, then a message of the "all" page. */
    private void openFromGrid(String type, String title) throws Exception {
        // The home grid tile is tapped by its text; the tabbed list screen follows.
        app.clickText(type);
        app.waitForScreen(MessageTabFragment.class);
        // Waiting for the "all" titles first makes sure the adapter has rows before tapRow
        // searches it.
        shown("all");
        tapRow(page("all").getView().findViewById(android.R.id.list), title);
    }

    private void back() throws Exception {
        // Goes back as the system back key would, then idles so the previous screen is restored
        // before the next lookup.
        app.activity.onBackPressed();
        app.idle(100);
    }

    /** Waits for a detail screen to show its message. */
    private <T extends BaseMessageDetailFragment> T detail(Class<T> type, String title) throws Exception {
        // The screen can show before its message is loaded, so after it appears the wait also
        // needs messageTitle to exist and show exactly the expected title.
        T screen = app.waitForScreen(type);
        app.waitUntil("the message " + title, () -> app.<TextView>view(R.id.messageTitle) != null
                && title.contentEquals(app.<TextView>view(R.id.messageTitle).getText()));
        return screen;
    }

    /** A view with the text inside a parent, e.g. the radio button of an answer. */
    private static View withText(View v, String text) {
        // Unlike hasText, this returns the matching view itself, so a test can click or cast the
        // RadioButton or CheckBox whose label is the answer; the search is depth first and the
        // first match wins.
        if (v instanceof TextView && text.contentEquals(((TextView) v).getText())) return v;
        if (v instanceof ViewGroup) {
            for (int i = 0; i < ((ViewGroup) v).getChildCount(); i++) {
                View found = withText(((ViewGroup) v).getChildAt(i), text);
                if (found != null) return found;
            }
        }
        return null;
    }

    /**
     * The server's messageStatus row is one user's copy of a message; in these tests statusID 1 is
     * the parent's School Picnic, 2 the Parent-Teacher Meeting and 3 Welcome Back.
     */
    private JsonObject status(int statusID) {
        return app.server.first("messageStatus", "statusID", statusID);
    }

    private String loadedUrl() {
        // Robolectric's shadow records the last URL handed to the WebView; it stays null until the
        // screen loads its page, which is why callers wait for it first.
        return shadowOf((WebView) app.view(R.id.webView)).getLastLoadedUrl();
    }

    private void confirm() throws Exception {
        // Any dialog counts, and its positive button is pressed; the tests call this once per
        // dialog in the order they appear, such as the send confirmation and then the success or
        // error dialog.
        app.waitUntil("a dialog", () -> app.dialog() != null);
        ((AlertDialog) app.dialog()).getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        app.idle(100);
    }

    @Test
    public void messageTypesShowUnreadCountsAndOpenTheListsBySort() throws Exception {
        // With landingPageType 0 the login lands on MainFragment, where each related user has a
        // page of message types.
        setting("landingPageType", 0);
        loginAndSync("parent", "parent123");
        app.waitForScreen(MainFragment.class);
        app.clickText("Chan Tai Man");
        // User 101's types page lists the types; tapping Notices opens that user's tabbed list.
        tapRow(typesOf(101).getView().findViewById(android.R.id.list), "Notices");
        app.waitForScreen(MessageListTabFragment.class);
        // Two of the three notices are unread, so they carry the " *" marker.
        assertEquals(Arrays.asList("Parent-Teacher Meeting *", "School Picnic *", "Welcome Back"), shown("all"));
        app.clickText("Replied");
        assertEquals(Arrays.asList(), shown("replied"));
        app.clickText("Marked");
        assertEquals(Arrays.asList(), shown("marked"));
        // back on the types, the counts are those of the synced messages: 2 unread notices of the parent
        app.activity.onBackPressed();
        app.waitForScreen(MainFragment.class);
        // The badge is found by its text "2", the count of the parent's two unread notices.
        app.waitUntil("the unread badge of Notices", () -> app.viewWithText("2") != null);
    }

    @Test
    public void aRelatedUserWithoutAKnownTypeAddsNoMessageTypes() throws Exception {
        // The setting is changed and user 301 given userTypeID 99 before the sync, so the app sees
        // an unknown user type; the test passes if the landing page and user 101's Notices still
        // open without it.
        setting("landingPageType", 0);
        setting("appMessageListDisplay", 1);
        app.server.first("users", "userID", 301).addProperty("userTypeID", 99);
        loginAndSync("parent", "parent123");
        app.waitForScreen(MainFragment.class);
        app.clickText("Chan Tai Man");
        tapRow(typesOf(101).getView().findViewById(android.R.id.list), "Notices");
        app.waitForScreen(MessageListTabFragment.class);
    }

    @Test
    public void failedRepliesFetchOffersTheRetry() throws Exception {
        // Every fetch of message replies answers 500, so the flexible detail loads its title but
        // not its answers.
        app.server.route("GET /rest/messageReplies", r -> standin.SchoolServer.status(500));
        loginAndSync("parent", "parent123");
        openFromGrid("Notices", "Parent-Teacher Meeting");
        detail(FlexibleMessageDetailFragment.class, "Parent-Teacher Meeting");
        // The failed fetch brings up a dialog offering another attempt.
        app.waitUntil("the retry dialog", () -> app.viewWithText("The data could not be loaded. Try again?") != null);
    }

    @Test
    public void homeGridOpensTheMessagesOfOneType() throws Exception {
        loginAndSync("parent", "parent123");
        app.clickText("Notices");
        app.waitForScreen(MessageTabFragment.class);
        assertEquals(Arrays.asList("Parent-Teacher Meeting *", "School Picnic *", "Welcome Back"), shown("all"));
        // fixed reply fields count in neither the replied nor the not-replied tab
        assertEquals(Arrays.asList("Parent-Teacher Meeting *", "Welcome Back"), shown("notreplied"));
    }

    @Test
    public void searchLeavesTheMessagesThatHoldTheWordOnEveryTab() throws Exception {
        loginAndSync("parent", "parent123");
        app.clickText("Notices");
        app.waitForScreen(MessageTabFragment.class);
        shown("all");
        // Search is the toolbar's action_search item; expanding it creates the SearchView the
        // query is typed into.
        android.view.MenuItem item = app.<android.support.v7.widget.Toolbar>view(R.id.toolbar).getMenu().findItem(R.id.action_search);
        item.expandActionView();
        android.support.v7.widget.SearchView search = (android.support.v7.widget.SearchView) item.getActionView();
        // the word is in the body of one notice only
        search.setQuery("choose", false);
        List<String> found = Arrays.asList("Parent-Teacher Meeting *");
        // The filter applies to every tab page at once, so the "all" and "notreplied" pages must
        // both show just the one notice.
        app.waitUntil("the found notice on every tab", () -> titles(page("all")).equals(found) && titles(page("notreplied")).equals(found));
        // Clearing the query brings back the full lists: 3 notices on "all" and 2 on "notreplied".
        search.setQuery("", false);
        app.waitUntil("every notice again", () -> titles(page("all")).size() == 3 && titles(page("notreplied")).size() == 2);
    }

    @Test
    public void openingAMessageShowsItAndMarksItReadOnTheServer() throws Exception {
        loginAndSync("parent", "parent123");
        app.clickText("Notices");
        app.waitForScreen(MessageTabFragment.class);
        app.clickText("School Picnic");
        app.waitForScreen(MessageDetailFragment.class);
        // The detail sends the read mark to the server; the server row is only checked once the
        // request is logged.
        app.waitUntil("the read mark on the server", () -> app.lastRequest("/api/markMessageAsRead") != null);
        assertEquals("School Picnic", app.<TextView>view(R.id.messageTitle).getText().toString());
        // The parent's copy of School Picnic (statusID 1) now has read set to 1 on the server.
        assertEquals(1, app.server.first("messageStatus", "statusID", 1).get("read").getAsInt());
        // The app also marks its stored copy of message 1 for user 101, which the list and badges
        // read from.
        app.waitUntil("the local copy read", () -> Messages.findMessage(1, 101).isRead);
        // back on the list and the home grid, the message is read; the Notices tile counts the unread
        // notices of the parent (1 left) and of the child (1)
        back();
        assertEquals(Arrays.asList("Parent-Teacher Meeting *", "School Picnic", "Welcome Back"), shown("all"));
        back();
        app.waitForScreen(AppMenuFragment.class);
        // The tile shows 2: one unread notice left for the parent plus one for the child.
        app.waitUntil("the grid badge", () -> "2".equals(gridBadge("Notices")));
    }

    /** The unread badge of a home grid tile, or null when it shows none. */
    private String gridBadge(String title) {
        // The tile is the first grid child whose tree holds the title; its badge is the first
        // BadgeView inside it.
        ViewGroup grid = app.view(R.id.appMenuGrid);
        for (int i = 0; i < grid.getChildCount(); i++) {
            if (hasText(grid.getChildAt(i), title)) {
                BadgeView badge = badgeIn(grid.getChildAt(i));
                // A badge that is missing or not VISIBLE counts as no badge, so the test waits for
                // text only on a visible one.
                return badge == null || badge.getVisibility() != View.VISIBLE ? null : badge.getText().toString();
            }
        }
        return null;
    }

    private static BadgeView badgeIn(View v) {
        // Depth-first search for the first BadgeView in a view tree, or null when there is none.
        if (v instanceof BadgeView) return (BadgeView) v;
        if (v instanceof ViewGroup) {
            for (int i = 0; i < ((ViewGroup) v).getChildCount(); i++) {
                BadgeView found = badgeIn(((ViewGroup) v).getChildAt(i));
                if (found != null) return found;
            }
        }
        return null;
    }

    @Test
    public void fixedReplyIsStoredAndShownInTheNextDetail() throws Exception {
        loginAndSync("parent", "parent123");
        openFromGrid("Notices", "School Picnic");
        detail(MessageDetailFragment.class, "School Picnic");
        // The three reply fields of the fixed form: two choices picked by their labels and a free
        // text field.
        withText(app.view(R.id.replyContainer1), "Yes").performClick();
        withText(app.view(R.id.replyContainer2), "2").performClick();
        app.<LinearLayout>view(R.id.replyContainer3).<EditText>findViewById(R.id.replyField).setText("Vegetarian lunch");
        app.click(R.id.sendReplyButton);
        // Sending first asks for confirmation; the reply is only sent once it is accepted.
        confirm();
        // An empty replyTime means no reply yet, so a non-empty one shows the server stored the
        // reply.
        app.waitUntil("the reply stored", () -> !status(1).get("replyTime").getAsString().isEmpty());
        assertEquals("Yes", status(1).get("userReply").getAsString());
        assertEquals("2", status(1).get("userReply2").getAsString());
        assertEquals("Vegetarian lunch", status(1).get("userReply3").getAsString());
        back();
        // The list is reloaded before the row is tapped, so tapRow sees the current rows.
        shown("all");
        tapRow(page("all").getView().findViewById(android.R.id.list), "School Picnic");
        detail(MessageDetailFragment.class, "School Picnic");
        // The stored answers load after the title, so the wait is on the first choice being
        // checked.
        app.waitUntil("the answers shown", () -> ((RadioButton) withText(app.view(R.id.replyContainer1), "Yes")).isChecked());
        // A replied fixed form is shown read-only: the choices are disabled and the send button is
        // GONE.
        assertFalse(withText(app.view(R.id.replyContainer1), "Yes").isEnabled());
        assertTrue(((RadioButton) withText(app.view(R.id.replyContainer2), "2")).isChecked());
        assertEquals("Vegetarian lunch", app.<LinearLayout>view(R.id.replyContainer3).<EditText>findViewById(R.id.replyField).getText().toString());
        assertEquals(View.GONE, app.view(R.id.sendReplyButton).getVisibility());
    }

    /** The row view of question n (1-based) of a flexible message. */
    private View question(int n) {
        // Question n is child n-1 of questionListView; ViewGroup.getChildAt gives null for an
        // index past the last child, which is why some waits check for null first.
        return app.<ViewGroup>view(R.id.questionListView).getChildAt(n - 1);
    }

    @Test
    public void flexibleQuestionnaireAnswersAreStoredAndShownAgain() throws Exception {
        loginAndSync("parent", "parent123");
        openFromGrid("Notices", "Parent-Teacher Meeting");
        detail(FlexibleMessageDetailFragment.class, "Parent-Teacher Meeting");
        // All five question rows must be built before any is answered.
        app.waitUntil("the questions", () -> app.<ViewGroup>view(R.id.questionListView).getChildCount() == 5);
        withText(question(1), "Morning").performClick();
        // A short idle after each choice lets the form update the questions that depend on it.
        app.idle(50);
        withText(question(3), "Behaviour").performClick();
        app.idle(50);
        question(4).<EditText>findViewById(R.id.textField).setText("2030-01-15");
        question(5).<EditText>findViewById(R.id.textField).setText("None");
        app.click(R.id.sendReplyButton);
        confirm();
        // Five rows for statusID 2 means one stored row per question, even for question 12, which
        // the test leaves unanswered.
        app.waitUntil("the answers stored", () -> app.server.where("messageReplies", "statusID", 2).size() == 5);
        assertEquals("Morning", app.server.first("messageReplies", "questionID", 11).get("replyValue").getAsString());
        // The unanswered question 12 is stored as "NA".
        assertEquals("NA", app.server.first("messageReplies", "questionID", 12).get("replyValue").getAsString());
        assertEquals("Behaviour", app.server.first("messageReplies", "questionID", 13).get("replyValue").getAsString());
        confirm(); // the success dialog reloads the message and its answers
        // Two fetches of the replies, the first when the detail opened and the second after the
        // success dialog, show the answers were loaded again.
        app.waitUntil("the answers fetched again", () -> app.server.log.stream().filter(r -> r.path.equals("/rest/messageReplies")).count() == 2);
        // The rows are rebuilt after the reload, so the wait checks that question 5 exists again
        // and shows the typed text.
        app.waitUntil("the answers shown", () -> question(5) != null && "None".equals(question(5).<EditText>findViewById(R.id.textField).getText().toString()));
        assertTrue(((RadioButton) withText(question(1), "Morning")).isChecked());
        assertTrue(((CheckBox) withText(question(3), "Behaviour")).isChecked());
        // The reply also sets replyTime on the status row of this copy.
        assertFalse(status(2).get("replyTime").getAsString().isEmpty());
    }

    /** A question of the Parent-Teacher Meeting message on the server. */
    private JsonObject serverQuestion(int questionID) {
        // Tests change a question's fields on the server before openQuestionnaire logs in, so the
        // app syncs the changed question.
        return app.server.first("messageQuestions", "questionID", questionID);
    }

    private void openQuestionnaire() throws Exception {
        loginAndSync("parent", "parent123");
        openFromGrid("Notices", "Parent-Teacher Meeting");
        detail(FlexibleMessageDetailFragment.class, "Parent-Teacher Meeting");
        // Logs in, opens the Parent-Teacher Meeting from the grid and waits until all five
        // questions are built.
        app.waitUntil("the questions", () -> app.<ViewGroup>view(R.id.questionListView).getChildCount() == 5);
    }

    /** Turns the device: the activity is made again from its saved state. */
    private void rotate() {
        // Robolectric keeps the activity's controller in a private "controller" field of the
        // shadow; recreate() rebuilds the activity from its saved state, as a turn of the device
        // does.
        ActivityController<?> screen = ReflectionHelpers.getField(shadowOf(app.activity), "controller");
        // app.activity must point at the new activity, or later view lookups would search the
        // destroyed one.
        app.activity = (MainActivity) screen.recreate().get();
    }

    @Test
    public void aQuestionOpenedByOneOfSeveralSavedChoicesIsOpen() throws Exception {
        // Question 14 is asked only when question 3 has Behaviour ticked.
        serverQuestion(14).addProperty("dependsOn", "3::Behaviour");
        // Saved answers put on the server before login: question 13 holds two choices, one of them
        // Behaviour, and question 14 holds a date.
        String[][] saved = {{"13", "Academic progress--;;--Behaviour"}, {"14", "2030-01-15"}};
        for (String[] answer : saved) {
            JsonObject row = new JsonObject();
            row.addProperty("statusID", 2);
            row.addProperty("questionID", Integer.parseInt(answer[0]));
            row.addProperty("replyValue", answer[1]);
            app.server.table("messageReplies").add(row);
        }
        openQuestionnaire();
        // Question 14 is the fourth row; it shows its saved answer and is enabled, so one matching
        // choice among several is enough to open it.
        assertEquals("2030-01-15", question(4).<EditText>findViewById(R.id.textField).getText().toString());
        assertTrue(question(4).findViewById(R.id.textField).isEnabled());
    }

    @Test
    public void aUniqueAnswerStaysChosenWhenTheScreenTurns() throws Exception {
        // Question 11 gets uniqueAnswerChecking and an identifier, which must not lose the picked
        // choice across the recreate.
        serverQuestion(11).addProperty("uniqueAnswerChecking", 1);
        serverQuestion(11).addProperty("uniqueIdentifier", "session");
        openQuestionnaire();
        withText(question(1), "Morning").performClick();
        rotate();
        // After the recreate the rows are rebuilt, so the wait first checks question 1 exists
        // before reading its choice.
        app.waitUntil("the answer shown again", () -> question(1) != null && ((RadioButton) withText(question(1), "Morning")).isChecked());
    }

    @Test
    public void aQuestionOpenedByAnAnswerStaysOpenWhenTheScreenTurns() throws Exception {
        // the first question is a text; the date is asked once Behaviour is ticked
        serverQuestion(11).addProperty("questionType", "freeText");
        // Clearing question 12's dependency leaves question 14's Behaviour condition as the only
        // one in play.
        serverQuestion(12).addProperty("dependsOn", "");
        serverQuestion(14).addProperty("dependsOn", "3::Behaviour");
        openQuestionnaire();
        withText(question(3), "Behaviour").performClick();
        // An enabled date field means the dependent question is asked.
        app.waitUntil("the date asked", () -> question(4).findViewById(R.id.textField).isEnabled());
        rotate();
        app.waitUntil("the date asked again", () -> question(4) != null && question(4).findViewById(R.id.textField).isEnabled());
    }

    @Test
    public void simpleReplyAcknowledgesTheMessage() throws Exception {
        loginAndSync("parent", "parent123");
        openFromGrid("Notices", "Welcome Back");
        detail(FlexibleMessageDetailFragment.class, "Welcome Back");
        // A message without reply fields shows readButton labelled Acknowledge for the simple
        // reply.
        app.waitUntil("the acknowledge button", () -> "Acknowledge".contentEquals(app.<Button>view(R.id.readButton).getText()));
        app.click(R.id.readButton);
        // The first dialog confirms the send.
        confirm();
        app.waitUntil("the reply stored", () -> !status(3).get("replyTime").getAsString().isEmpty());
        // The second dialog reports success; after it the button reads Replied.
        confirm();
        app.waitUntil("the replied button", () -> "Replied".contentEquals(app.<Button>view(R.id.readButton).getText()));
    }

    @Test
    public void bookmarkedMessageShowsInTheMarkedTab() throws Exception {
        loginAndSync("parent", "parent123");
        openFromGrid("Notices", "School Picnic");
        detail(MessageDetailFragment.class, "School Picnic");
        // messageMark bookmarks the open message; the Marked tab then lists it, without " *" as it
        // was read on opening.
        app.click(R.id.messageMark);
        back();
        app.clickText("Marked");
        assertEquals(Arrays.asList("School Picnic"), shown("marked"));
    }

    @Test
    public void resultPagesOpenWithAToken() throws Exception {
        loginAndSync("parent", "parent123");
        openFromGrid("Notices", "School Picnic");
        detail(MessageDetailFragment.class, "School Picnic");
        app.click(R.id.viewResultButton);
        app.waitForScreen(ViewResultFragment.class);
        app.waitUntil("the result page", () -> loadedUrl() != null);
        // The result page of message 1 opens with an access token and userID 101 appended to the
        // query.
        assertTrue(loadedUrl(), loadedUrl().matches("https://127\\.0\\.0\\.1:8443/en/messages/viewResult/1\\?access_token=[-\\w]+&userID=101"));
        // The replaceAll drops everything up to "access_token=" and from the next "&", leaving
        // only the token, e.g. "access_token=ab-1&userID=101" gives "ab-1", which must be one the
        // server issued.
        assertTrue(app.server.table("tokens").contains(new JsonPrimitive(loadedUrl().replaceAll(".*access_token=|&.*", ""))));
        back();
        // Going back returns to the same detail, which waits for its title again before the next
        // button is clicked.
        detail(MessageDetailFragment.class, "School Picnic");
        app.click(R.id.viewNonReplyButton);
        app.waitForScreen(ViewNonReplyFragment.class);
        app.waitUntil("the non-reply page", () -> loadedUrl() != null);
        assertTrue(loadedUrl(), loadedUrl().matches("https://127\\.0\\.0\\.1:8443/en/messages/viewResultNotReply/1\\?access_token=[-\\w]+&userID=101"));
    }

    @Test
    public void teacherSendsAMessageThroughTheWebForm() throws Exception {
        // The teacher also lands on MainFragment, and the send screens are reached through the
        // side menu.
        setting("landingPageType", 0);
        loginAndSync("teacher", "teacher123");
        app.waitForScreen(MainFragment.class);
        openDrawerItem("Send Messages");
        app.waitForScreen(SendMessageSelectFragment.class);
        app.clickText("Homework");
        app.waitForScreen(SendMessageFormFragment.class);
        app.waitUntil("the form", () -> loadedUrl() != null);
        // The form page carries a token, the chosen type (messageTypeID 2 for Homework) and the
        // teacher's userID 201.
        assertTrue(loadedUrl(), loadedUrl().matches("https://127\\.0\\.0\\.1:8443/en/messages/sendMessage\\?access_token=[-\\w]+&messageTypeID=2&userID=201"));
        // the page ends by going to schoolink://finish: a success dialog, then back
        WebView web = app.view(R.id.webView);
        // The page's client must claim the finish URL itself (true), which brings up the success
        // dialog instead of loading it.
        assertTrue(shadowOf(web).getWebViewClient().shouldOverrideUrlLoading(web, "schoolink://finish"));
        confirm();
        app.waitUntil("back on the select screen", () -> app.screen() instanceof SendMessageSelectFragment);
    }

    /** A notice on the server for one user; lastUpdateTime is that of his copy. */
    private void addNotice(int id, String title, String time, int userID) {
        // The notice is Completed, of messageTypeID 1 and shown by its title; its body repeats the
        // title as HTML.
        JsonObject m = new JsonObject();
        m.addProperty("messageID", id);
        m.addProperty("status", "Completed");
        m.addProperty("messageTypeID", 1);
        m.addProperty("title", title);
        m.addProperty("body", "<p>" + title + "</p>");
        m.addProperty("completionTime", time);
        app.server.table("messages").add(m);
        // The status row uses the same id as the message, so statusID equals messageID; it starts
        // read, and an empty replyTime means not replied.
        JsonObject st = new JsonObject();
        st.addProperty("statusID", id);
        st.addProperty("messageID", id);
        st.addProperty("appUserID", userID);
        st.addProperty("read", 1);
        st.addProperty("replyTime", "");
        st.addProperty("lastUpdateTime", time);
        app.server.table("messageStatus").add(st);
    }

    private long requests(String path, String param, String value) {
        // Counts logged requests to the path whose param equals value; calling equals on value
        // keeps a request without that param from throwing.
        return app.server.log.stream().filter(r -> r.path.equals(path) && value.equals(r.param(param))).count();
    }

    @Test
    public void backgroundSyncFetchesEveryPageThenOnlyTheUpdates() throws Exception {
        // Twelve old notices plus the three the parent's user 101 already has make the 15 stored
        // below.
        for (int i = 0; i < 12; i++) addNotice(100 + i, "Old notice " + i, "2020-01-" + (10 + i) + " 10:00:00", 101);
        loginAndSync("parent", "parent123");
        app.waitUntil("both pages stored", () -> Messages.getByUserID(1, 101).count() == 15);
        // page=1 asked only once shows that the full fetch went on to the next page for the rest.
        assertEquals(1, requests("/api/getMessageList", "page", "1"));
        long fullFetches = app.server.log.stream().filter(r -> r.path.equals("/api/getMessageList")).count();
        // The latest lastUpdateTime stored for user 101 is what the update fetch must send.
        String newest = Messages.getLastUpdateTime(101);
        // the school withdraws a notice and sends a new one; pulling the list down fetches only those changes
        app.server.first("messages", "messageID", 100).addProperty("status", "Deleted");
        app.server.first("messageStatus", "statusID", 100).addProperty("lastUpdateTime", "2099-01-01 00:00:00");
        addNotice(200, "New notice", "2099-01-01 00:00:00", 101);
        app.clickText("Notices");
        app.waitForScreen(MessageTabFragment.class);
        // The withdrawn notice is still listed from the stored copy until the refresh.
        assertTrue(shown("all").contains("Old notice 0"));
        SwipeRefreshLayout swipe = page("all").getView().findViewById(R.id.swipe_container);
        ((SwipeRefreshLayout.OnRefreshListener) ReflectionHelpers.getField(swipe, "mListener")).onRefresh();
        // The refresh only starts the sync service; running it makes the fetch happen.
        app.runStartedServices();
        app.waitUntil("the new notice listed", () -> titles(page("all")).contains("New notice"));
        assertFalse(titles(page("all")).contains("Old notice 0"));
        // The count stays 15: one notice removed and one added.
        assertEquals(15, titles(page("all")).size());
        // No further full-list fetches: the refresh used only getUpdatedMessageList with user 101
        // and the stored newest time.
        assertEquals(fullFetches, app.server.log.stream().filter(r -> r.path.equals("/api/getMessageList")).count());
        assertTrue(app.server.log.stream().anyMatch(r -> r.path.equals("/api/getUpdatedMessageList")
                && "101".equals(r.param("userID")) && newest.equals(r.param("lastUpdateTime"))));
    }

    @Test
    public void parentChoosesWhichCopyOfAMessageToOpen() throws Exception {
        // appMessageListDisplay 1 makes a message that several users hold open a page where the
        // parent picks whose copy to read.
        setting("appMessageListDisplay", 1);
        loginAndSync("parent", "parent123");
        openFromGrid("Notices", "Welcome Back");
        app.waitForScreen(ParentSelectMessageShowUserFragment.class);
        // The row with the child's name picks that child's copy.
        tapRow(app.view(android.R.id.list), "Chan Siu Ming");
        detail(FlexibleMessageDetailFragment.class, "Welcome Back");
        // Status 5 is the child's copy of Welcome Back, and its read flag is set on the server.
        app.waitUntil("the child's copy read on the server", () -> status(5).get("read").getAsInt() == 1);
        // The read mark is sent for the child's userID 101.
        assertEquals("101", app.lastRequest("/api/markMessageAsRead").param("userID"));
    }

    @Test
    public void replyAsksForThePasswordWhereTheSchoolWantsIt() throws Exception {
        // Both the school's replyMessageConfirm and the first app user type's isReplyConfirm are
        // set, so replying asks for the password.
        app.server.db.getAsJsonObject("customer").getAsJsonObject("customerInfo").addProperty("replyMessageConfirm", 1);
        app.server.db.getAsJsonObject("customer").getAsJsonArray("appUserTypes").get(0).getAsJsonObject().addProperty("isReplyConfirm", 1);
        loginAndSync("parent", "parent123");
        openFromGrid("Notices", "Welcome Back");
        detail(FlexibleMessageDetailFragment.class, "Welcome Back");
        app.waitUntil("the acknowledge button", () -> "Acknowledge".contentEquals(app.<Button>view(R.id.readButton).getText()));
        app.click(R.id.readButton);
        // A wrong password gives the Reply Error dialog and stores no reply.
        typePassword("wrong");
        app.waitUntil("the reply error", () -> app.dialog() != null && app.viewWithText("Reply Error") != null);
        assertTrue(status(3).get("replyTime").getAsString().isEmpty());
        // Dismissing the error dialog lets the button be clicked again.
        confirm();
        app.click(R.id.readButton);
        typePassword("parent123");
        app.waitUntil("the reply stored", () -> !status(3).get("replyTime").getAsString().isEmpty());
    }

    private void typePassword(String password) throws Exception {
        // The wait needs a dialog that holds an EditText, so a confirmation without one is not
        // taken for the password dialog.
        app.waitUntil("the password dialog", () -> app.dialog() != null && edit(app.dialog().getWindow().getDecorView()) != null);
        edit(app.dialog().getWindow().getDecorView()).setText(password);
        // The password dialog's positive button sends the reply.
        confirm();
    }

    private static EditText edit(View v) {
        // Depth-first search for the first EditText in a view tree, or null when there is none.
        if (v instanceof EditText) return (EditText) v;
        if (v instanceof ViewGroup) {
            for (int i = 0; i < ((ViewGroup) v).getChildCount(); i++) {
                EditText found = edit(((ViewGroup) v).getChildAt(i));
                if (found != null) return found;
            }
        }
        return null;
    }

    @Test
    public void replyErrorsShowTheirDialogs() throws Exception {
        loginAndSync("parent", "parent123");
        openFromGrid("Notices", "School Picnic");
        detail(MessageDetailFragment.class, "School Picnic");
        // an unanswered field stops the send before any request
        app.click(R.id.sendReplyButton);
        // A missing answer stops the send before any request reaches the server.
        assertEquals(null, app.lastRequest("/api/replyMessage"));
        withText(app.view(R.id.replyContainer1), "No").performClick();
        withText(app.view(R.id.replyContainer2), "0").performClick();
        app.<LinearLayout>view(R.id.replyContainer3).<EditText>findViewById(R.id.replyField).setText("Away");
        // meanwhile the school has closed the replies: the server refuses (403)
        app.server.first("messages", "messageID", 1).addProperty("actualExpiryDate", "2020-01-01 00:00:00");
        app.click(R.id.sendReplyButton);
        // The send confirmation comes first, and the error dialog follows it.
        confirm();
        app.waitUntil("the reply error", () -> app.dialog() != null && app.viewWithText("Reply Error") != null);
        // Dismissing the error leaves the form filled in, so the same reply can be sent again.
        confirm();
        // with the server gone, the network error
        app.server.stop();
        // The send is confirmed and fails with no server to reach.
        app.click(R.id.sendReplyButton);
        confirm();
        app.waitUntil("the network error", () -> app.dialog() != null && app.viewWithText("Network error") != null);
        // Neither refused send stored a reply.
        assertTrue(status(1).get("replyTime").getAsString().isEmpty());
    }

    @Test
    public void withdrawnMessageShowsNotFoundAndGoesBack() throws Exception {
        loginAndSync("parent", "parent123");
        // The message is withdrawn after the sync, so it is still listed from the stored copy.
        app.server.first("messages", "messageID", 1).addProperty("status", "Deleted");
        openFromGrid("Notices", "School Picnic");
        app.waitUntil("the not-found dialog", () -> app.dialog() != null && app.viewWithText("The message could not be found.") != null);
        // Confirming the not-found dialog returns to the tabbed list.
        confirm();
        app.waitForScreen(MessageTabFragment.class);
    }

    @Test
    public void expiredHomeworkIsClosedAndOpenHomeworkTakesTheSimpleReply() throws Exception {
        setting("landingPageType", 0);
        // The student's own types page is user 301's.
        loginAndSync("student", "student123");
        app.waitForScreen(MainFragment.class);
        tapRow(typesOf(301).getView().findViewById(android.R.id.list), "Homework");
        app.waitForScreen(MessageListTabFragment.class);
        shown("all");
        tapRow(page("all").getView().findViewById(android.R.id.list), "English Reading Log");
        detail(MessageDetailFragment.class, "English Reading Log");
        Button send = app.view(R.id.sendReplyButton);
        // An expired homework form closes: the send button is disabled and labelled Expired, and
        // its field cannot be edited.
        app.waitUntil("the closed form", () -> !send.isEnabled());
        assertEquals("Expired", send.getText().toString());
        assertFalse(app.<LinearLayout>view(R.id.replyContainer1).<EditText>findViewById(R.id.replyField).isEnabled());
        back();
        shown("all");
        tapRow(page("all").getView().findViewById(android.R.id.list), "Maths Worksheet 5");
        detail(FlexibleMessageDetailFragment.class, "Maths Worksheet 5");
        // An open homework without reply fields gets the simple reply button, labelled Done.
        app.waitUntil("the homework's simple reply", () -> "Done".contentEquals(app.<Button>view(R.id.readButton).getText()));
        assertTrue(app.<Button>view(R.id.readButton).isEnabled());
    }
}
