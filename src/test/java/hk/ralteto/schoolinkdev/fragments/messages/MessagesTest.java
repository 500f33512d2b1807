package hk.ralteto.schoolinkdev.fragments.messages;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;

import android.app.AlertDialog;
import android.content.DialogInterface;
import android.support.v4.app.Fragment;
import android.support.v4.app.ListFragment;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ListView;
import android.widget.TextView;

import hk.ralteto.schoolinkdev.AppDriver;
import hk.ralteto.schoolinkdev.R;
import hk.ralteto.schoolinkdev.fragments.AppMenuFragment;
import hk.ralteto.schoolinkdev.fragments.MainFragment;
import hk.ralteto.schoolinkdev.models.message.Messages;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

import org.junit.Rule;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

@RunWith(RobolectricTestRunner.class)
public class MessagesTest {
    @Rule
    public AppDriver app = new AppDriver();

    /** Logs in and runs the message sync the login starts. */
    private void loginAndSync(String user, String password) throws Exception {
        app.login(user, password);
        app.runStartedServices();
        app.waitUntil("the messages stored", () -> Messages.countAllUnreadMessages() > 0);
    }

    /** Changes a school setting (customerSetting) on the server before the app loads it. */
    private void setting(String name, int value) {
        app.server.db.getAsJsonObject("customer").getAsJsonObject("customerSetting").addProperty(name, value);
    }

    /** Taps the row of a list that shows the text. */
    private void tapRow(ListView list, String text) throws Exception {
        for (int i = 0; i < list.getAdapter().getCount(); i++) {
            View row = list.getAdapter().getView(i, null, list);
            if (hasText(row, text)) {
                list.performItemClick(row, i, list.getAdapter().getItemId(i));
                app.idle(100);
                return;
            }
        }
        throw new AssertionError("no row " + text);
    }

    /** Taps a row of the side menu. */
    private void openDrawerItem(String title) throws Exception {
        tapRow(((ListFragment) app.activity.getSupportFragmentManager().findFragmentById(R.id.menuFragment)).getListView(), title);
    }

    /** The message types page of one user on the messages landing page. */
    private MessageTypeFragment typesOf(int userID) throws Exception {
        app.waitUntil("the types of user " + userID, () -> typesPage(userID) != null && typesPage(userID).getView() != null);
        return typesPage(userID);
    }

    private MessageTypeFragment typesPage(int userID) {
        for (Fragment f : app.screen().getChildFragmentManager().getFragments()) {
            if (f instanceof MessageTypeFragment && f.getArguments().getInt("USER") == userID) return (MessageTypeFragment) f;
        }
        return null;
    }

    private static boolean hasText(View v, String text) {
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
        for (Fragment f : app.screen().getChildFragmentManager().getFragments()) {
            if (sortType.equals(f.getArguments().getString("SortType"))) return (MessageListFragment) f;
        }
        return null;
    }

    /** The titles of a list page once it has loaded (an empty list after a short wait). */
    private List<String> shown(String sortType) throws Exception {
        app.waitUntil("the " + sortType + " page", () -> page(sortType) != null && page(sortType).getView() != null);
        long end = System.currentTimeMillis() + 1500;
        while (titles(page(sortType)).isEmpty() && System.currentTimeMillis() < end) app.idle(50);
        return titles(page(sortType));
    }

    /** The titles a list page shows, with " *" after unread ones (red dot). */
    private List<String> titles(MessageListFragment page) {
        ListView list = page.getView().findViewById(android.R.id.list);
        List<String> titles = new ArrayList<>();
        for (int i = 0; i < list.getAdapter().getCount(); i++) {
            View row = list.getAdapter().getView(i, null, list);
            titles.add(((TextView) row.findViewById(android.R.id.text1)).getText()
                    + (row.findViewById(R.id.redDot).getVisibility() == View.VISIBLE ? " *" : ""));
        }
        return titles;
    }

    private void confirm() throws Exception {
        app.waitUntil("a dialog", () -> app.dialog() != null);
        ((AlertDialog) app.dialog()).getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        app.idle(100);
    }

    @Test
    public void messageTypesShowUnreadCountsAndOpenTheListsBySort() throws Exception {
        setting("landingPageType", 0);
        loginAndSync("parent", "parent123");
        app.waitForScreen(MainFragment.class);
        app.clickText("Chan Tai Man");
        tapRow(typesOf(101).getView().findViewById(android.R.id.list), "Notices");
        app.waitForScreen(MessageListTabFragment.class);
        assertEquals(Arrays.asList("Parent-Teacher Meeting *", "School Picnic *", "Welcome Back"), shown("all"));
        app.clickText("Replied");
        assertEquals(Arrays.asList(), shown("replied"));
        app.clickText("Marked");
        assertEquals(Arrays.asList(), shown("marked"));
        // back on the types, the counts are those of the synced messages: 2 unread notices of the parent
        app.activity.onBackPressed();
        app.waitForScreen(MainFragment.class);
        app.waitUntil("the unread badge of Notices", () -> app.viewWithText("2") != null);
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
    public void openingAMessageShowsItAndMarksItReadOnTheServer() throws Exception {
        loginAndSync("parent", "parent123");
        app.clickText("Notices");
        app.waitForScreen(MessageTabFragment.class);
        app.clickText("School Picnic");
        app.waitForScreen(MessageDetailFragment.class);
        app.waitUntil("the read mark on the server", () -> app.lastRequest("/api/markMessageAsRead") != null);
        assertEquals("School Picnic", app.<TextView>view(R.id.messageTitle).getText().toString());
        assertEquals(1, app.server.first("messageStatus", "statusID", 1).get("read").getAsInt());
        app.waitUntil("the local copy read", () -> Messages.findMessage(1, 101).isRead);
    }
}
