/*
 * Drives the app through AppDriver as a seeded parent, teacher or student against the in-process
 * school server. Tests edit app.server.db before logging in to change what the school offers. The
 * drawer helpers step the main looper and call computeScroll until the drawer settles, because no
 * frames are drawn. badge walks a view tree for a visible BadgeView, and webContent reads what a
 * web screen last loaded. Tests then check the screens shown, stored preferences, server records
 * and the requests the server logged.
 */
package hk.ralteto.schoolinkdev.fragments;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.DialogInterface;
import android.content.Intent;
import android.support.v4.app.Fragment;
import android.support.v4.widget.DrawerLayout;
import android.view.Gravity;
import android.view.View;
import android.view.ViewGroup;
import android.widget.CompoundButton;
import android.widget.ListView;
import android.widget.TextView;

import hk.ralteto.schoolinkdev.AppDriver;
import hk.ralteto.schoolinkdev.R;
import hk.ralteto.schoolinkdev.base.BaseWebFragment;
import hk.ralteto.schoolinkdev.fragments.login.LoginFragment;
import hk.ralteto.schoolinkdev.helpers.APIHelper;
import hk.ralteto.schoolinkdev.helpers.PreferenceHelper;
import hk.ralteto.schoolinkdev.models.AppUser;
import hk.ralteto.schoolinkdev.models.chat.ChatMessages;
import hk.ralteto.schoolinkdev.models.message.Messages;
import hk.ralteto.schoolinkdev.ui.BadgeView;

import org.junit.Rule;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowLooper;

import java.util.concurrent.TimeUnit;

/** The home grid, the drawer and the screens it opens for every user: about, Facebook, settings, password, log out. */
@RunWith(RobolectricTestRunner.class)
public class HomeTest {
    /**
     * JUnit builds a new test object for each test, so every test gets its own AppDriver with its
     * own activity, server data and request log.
     */
    @Rule
    public AppDriver app = new AppDriver();

    /** Opens the drawer as the toolbar's menu button does and taps the item with the label. */
    private void openFromDrawer(String label) throws InterruptedException {
        openDrawer();
        app.clickText(label);
        // isDrawerVisible stays true while any part of the drawer is on screen, so this waits for
        // the whole close and not just its start.
        slide("the drawer to close", () -> !drawer().isDrawerVisible(Gravity.LEFT));
    }

    /** Log Out in the drawer asks first; the drawer closes once the user agrees. */
    private void logOut() throws InterruptedException {
        openDrawer();
        app.clickText("Log Out");
        // The positive button of the confirmation dialog is what logs out; the drawer starts
        // closing only after that.
        app.clickDialogButton(DialogInterface.BUTTON_POSITIVE);
        slide("the drawer to close", () -> !drawer().isDrawerVisible(Gravity.LEFT));
    }

    private DrawerLayout drawer() {
        return app.view(R.id.drawer_layout);
    }

    private void openDrawer() throws InterruptedException {
        app.activity.toggleDrawer();
        // isDrawerOpen turns true only once the drawer has settled fully open, so the slide loop
        // keeps stepping until then.
        slide("the drawer to open", () -> drawer().isDrawerOpen(Gravity.LEFT));
    }

    /** Runs the drawer's slide frame by frame, as drawing the screen would (Robolectric draws no frames). */
    private void slide(String what, java.util.function.BooleanSupplier done) throws InterruptedException {
        app.waitUntil(what, () -> {
            // Each pass moves the main looper's clock on by one 16 ms frame, then lets the
            // drawer's drag helper advance one step through computeScroll; without that call the
            // drawer would never move.
            ShadowLooper.idleMainLooper(16, TimeUnit.MILLISECONDS);
            drawer().computeScroll();
            return done.getAsBoolean();
        });
    }

    /**
     * Depth-first search returning the first visible BadgeView in the tree, or null; a badge that
     * exists but is hidden or gone counts as no badge.
     */
    private static BadgeView badge(View v) {
        if (v instanceof BadgeView && v.getVisibility() == View.VISIBLE) return (BadgeView) v;
        if (v instanceof ViewGroup) {
            for (int i = 0; i < ((ViewGroup) v).getChildCount(); i++) {
                BadgeView found = badge(((ViewGroup) v).getChildAt(i));
                if (found != null) return found;
            }
        }
        return null;
    }

    private static String webContent(Fragment screen) {
        BaseWebFragment web = (BaseWebFragment) screen;
        // A URL load takes precedence over inline HTML; null means the screen has loaded nothing
        // yet, which is the condition the tests poll on.
        if (shadowOf(web.webView).getLastLoadedUrl() != null) return shadowOf(web.webView).getLastLoadedUrl();
        return shadowOf(web.webView).getLastLoadDataWithBaseURL() == null ? null : shadowOf(web.webView).getLastLoadDataWithBaseURL().data;
    }

    @Test
    public void homeGridShowsTheModulesWithTheUnreadBadge() throws Exception {
        app.login("parent", "parent123");
        app.waitForScreen(AppMenuFragment.class);
        assertNotNull(app.viewWithText("Notices"));
        assertNotNull(app.viewWithText("Apply Leave"));
        assertNull("the teacher's module is not shown to a parent", app.viewWithText("Booking"));

        // Runs the services that login started; the unread counts checked below are only expected
        // to become non-zero after this.
        app.runStartedServices();
        // a push tells the grid to count again; the badges show the unread messages of the type and the unread chat
        app.waitUntil("the badges", () -> {
            // The broadcast is sent again on every poll, so a recount that ran while the counts
            // were still zero is followed by another.
            app.activity.sendBroadcast(new Intent("hk.schoolink.push.action"));
            ShadowLooper.idleMainLooper();
            BadgeView notices = badge((View) app.viewWithText("Notices").getParent());
            BadgeView chat = badge((View) app.viewWithText("Chat").getParent());
            // Expected numbers come from the local stores: message type 1, which this test pairs
            // with the Notices cell, and all unread chat. The wait ends only when both counts are
            // non-zero and each badge shows its count, e.g. 3 unread notices shows the text 3.
            int unread = Messages.countUnreadMessage(1), unreadChat = ChatMessages.countAllUnread();
            return unread > 0 && unreadChat > 0 && notices != null && chat != null
                    && notices.getText().toString().equals(String.valueOf(unread)) && chat.getText().toString().equals(String.valueOf(unreadChat));
        });
        // A module with nothing unread must carry no visible badge.
        assertNull(badge((View) app.viewWithText("Albums").getParent()));

        app.clickText("Apply Leave");
        app.waitUntil("the leave screen", () -> app.screen() instanceof hk.ralteto.schoolinkdev.fragments.leave.LeaveApplicationMainFragment);
    }

    @Test
    public void aGridCellReusedForAnotherItemDropsItsBadge() throws Exception {
        app.login("parent", "parent123");
        app.runStartedServices();
        app.waitUntil("the unread notices", () -> Messages.countUnreadMessage(1) > 0);
        android.widget.GridView grid = app.view(R.id.appMenuGrid);
        int notices = 0, albums = 0;
        // Finds both positions by title instead of assuming the grid's order; a missing title
        // would leave its position at 0.
        for (int i = 0; i < grid.getCount(); i++) {
            String title = ((hk.ralteto.schoolinkdev.models.AppMenuItems) grid.getItemAtPosition(i)).getMenuTitle();
            if (title.equals("Notices")) notices = i;
            if (title.equals("Albums")) albums = i;
        }
        // Passing null builds a new cell for Notices, which shows a badge. That same cell is then
        // handed back as the convertView for Albums, as list recycling would do, and the adapter
        // must hide the old badge.
        View cell = grid.getAdapter().getView(notices, null, grid);
        assertNotNull(badge(cell));
        assertNull(badge(grid.getAdapter().getView(albums, cell, grid)));
    }

    @Test
    public void backOnTheHomeGridLeavesWhenTheSchoolSendsNoMessages() throws Exception {
        com.google.gson.JsonObject customer = app.server.db.getAsJsonObject("customer");
        // Drops send-message from the school's comma-separated module list before login. The
        // replace only matches when a comma follows the entry, so the module must not be last in
        // the list. Without the module, Back on the home grid finishes the activity.
        customer.addProperty("modules", customer.get("modules").getAsString().replace("send-message,", ""));
        app.login("parent", "parent123");
        app.waitForScreen(AppMenuFragment.class);
        app.activity.onBackPressed();
        assertTrue(app.activity.isFinishing());
    }

    @Test
    public void aboutTheSchoolShowsTheSchoolsInformation() throws Exception {
        app.login("parent", "parent123");
        openFromDrawer("About Us");
        AboutSchoolFragment about = app.waitForScreen(AboutSchoolFragment.class);
        // The screen loads its content after it appears, so the content is polled before it is
        // checked.
        app.waitUntil("the school's information", () -> webContent(about) != null);
        assertTrue(webContent(about).contains("Founded 1965"));
    }

    @Test
    public void aboutTheSchoolOpensALinkOrSaysWhenItCannotLoad() throws Exception {
        // An appInfo value that is a URL makes the About screen load that page. app.start()
        // replaces login because the About button sits on the login screen.
        app.server.db.addProperty("appInfo", "http://127.0.0.1:8480/web/about");
        app.start();
        app.waitForScreen(LoginFragment.class);
        app.click(R.id.aboutButton);
        AboutSchoolFragment about = app.waitForScreen(AboutSchoolFragment.class);
        app.waitUntil("the school's page", () -> webContent(about) != null);
        assertEquals("http://127.0.0.1:8480/web/about", webContent(about));

        app.activity.onBackPressed();
        app.waitForScreen(LoginFragment.class);
        // From here on the app-info request answers HTTP 500, and the screen must then show its
        // offline message as inline content.
        app.server.route("GET /api/getAppInfo", r -> standin.SchoolServer.status(500));
        app.click(R.id.aboutButton);
        AboutSchoolFragment failed = app.waitForScreen(AboutSchoolFragment.class);
        app.waitUntil("the message", () -> webContent(failed) != null);
        assertEquals("No Internet Connection", webContent(failed));
    }

    @Test
    public void facebookPageOpensTheSchoolsLink() throws Exception {
        app.login("parent", "parent123");
        openFromDrawer("Facebook");
        FacebookFragment facebook = app.waitForScreen(FacebookFragment.class);
        // No wait here, so the link must already be loaded by the time the screen is found.
        assertEquals("http://127.0.0.1:8480/web/facebook", webContent(facebook));
    }

    /** Logs in with a seeded account and opens Settings from the drawer. */
    private void openSettings(String user) throws InterruptedException {
        // Seeded passwords are the user name followed by 123, e.g. teacher logs in with
        // teacher123.
        app.login(user, user + "123");
        openFromDrawer("Settings");
        app.waitForScreen(SettingsFragment.class);
    }

    @Test
    public void settingsKeepTheNotificationChoices() throws Exception {
        openSettings("parent");
        CompoundButton sound = app.view(R.id.notificationSound);
        CompoundButton popup = app.view(R.id.notificationPopup);
        assertTrue(sound.isChecked());
        assertTrue("the school turns the popup on", popup.isChecked());
        sound.performClick();
        popup.performClick();
        // Each click is written to shared preferences at once. The default of true in getBoolean
        // means a missing key would fail this check instead of passing it.
        assertFalse(PreferenceHelper.getSharedPreferences(app.activity).getBoolean("notificationSound", true));
        assertFalse(PreferenceHelper.getSharedPreferences(app.activity).getBoolean("notificationPopup", true));
    }

    @Test
    public void changePasswordFromSettingsStoresTheNewPassword() throws Exception {
        openSettings("parent");
        app.click(R.id.changePasswordButton);
        app.waitForScreen(ChangePasswordFragment.class);
        // Opened from Settings, the form has no Skip button; only the prompt shown after login
        // offers one, as a later test uses.
        assertEquals(View.GONE, app.view(R.id.skipButton).getVisibility());

        app.type(R.id.currentPassword, "wrong");
        app.type(R.id.newPassword, "newpass1");
        app.type(R.id.confirmPassword, "newpass1");
        app.click(R.id.sendButton);
        app.waitUntil("the failure dialog", () -> app.dialog() != null);
        assertTrue(((TextView) app.dialog().findViewById(android.R.id.message)).getText().toString()
                .equals(app.activity.getString(R.string.change_password_failed_message)));
        app.clickDialogButton(DialogInterface.BUTTON_POSITIVE);

        // The new and confirm fields keep their text through the failure dialog, so only the
        // current password is typed again.
        app.type(R.id.currentPassword, "parent123");
        app.click(R.id.sendButton);
        app.waitUntil("the success dialog", () -> app.dialog() != null);
        app.clickDialogButton(DialogInterface.BUTTON_POSITIVE);
        app.waitForScreen(SettingsFragment.class);
        // The server record for user 101 holds the new password as typed, while the request itself
        // carries the encoded form checked in a later test.
        assertEquals("newpass1", app.server.first("users", "userID", 101).get("password").getAsString());
    }

    @Test
    public void resetPasswordFromSettingsOpensTheUsersResetPage() throws Exception {
        openSettings("teacher");
        app.click(R.id.resetPasswordButton);
        app.waitForScreen(hk.ralteto.schoolinkdev.fragments.general.ResetPasswordFragment.class);
        String url = app.loadedUrl();
        hk.ralteto.schoolinkdev.fragments.booking.Screens.assertWebPage(app, url, "/resetPassword/index");
        // 201 is the seeded teacher's user ID, and the reset page's URL must end with it.
        assertTrue(url, url.endsWith("&userID=201"));
    }

    @Test
    public void settingsOfferNoResetWhenTheUserTypeMayNotReset() throws Exception {
        openSettings("student");
        assertEquals(View.GONE, app.view(R.id.resetPasswordButton).getVisibility());
    }

    @Test
    public void changePasswordIsAskedForAfterLoginWhenTheSchoolWantsIt() throws Exception {
        // changePasswordOnLogin makes every login land on the change form first, including the
        // login after the password has changed.
        app.server.db.getAsJsonObject("customer").getAsJsonObject("customerInfo").addProperty("changePasswordOnLogin", 1);
        app.login("parent", "parent123");
        app.waitForScreen(ChangePasswordFragment.class);
        app.type(R.id.currentPassword, "parent123");
        app.type(R.id.newPassword, "secret99");
        app.type(R.id.confirmPassword, "secret99");
        app.click(R.id.sendButton);
        app.waitUntil("the success dialog", () -> app.dialog() != null);
        app.clickDialogButton(DialogInterface.BUTTON_POSITIVE);
        app.waitForScreen(AppMenuFragment.class);
        // The request carries the new password encoded by APIHelper.encodePassword, not the text
        // that was typed.
        assertEquals(APIHelper.encodePassword("secret99"), app.lastRequest("/api/changePassword").param("newPassword"));

        // log out, then the new password logs in
        logOut();
        app.waitForScreen(LoginFragment.class);
        app.type(R.id.username, "parent");
        app.type(R.id.password, "secret99");
        app.click(R.id.loginButton);
        // The flag is still set, so the form appears again, and Skip leads to the home grid.
        app.waitForScreen(ChangePasswordFragment.class);
        app.click(R.id.skipButton);
        app.waitForScreen(AppMenuFragment.class);
    }

    @Test
    public void changePasswordChecksTheFieldsBeforeSending() throws Exception {
        app.server.db.getAsJsonObject("customer").getAsJsonObject("customerInfo").addProperty("changePasswordOnLogin", 1);
        app.login("parent", "parent123");
        app.waitForScreen(ChangePasswordFragment.class);
        // Each row is current, new, confirm and the name of the string the dialog must show; each
        // row breaks one rule, e.g. the last fills every field but a and b differ, so the mismatch
        // text is expected.
        String[][] cases = {
                {"", "a", "a", "change_password_current_password_hint"},
                {"parent123", "", "a", "change_password_new_password_hint"},
                {"parent123", "a", "", "change_password_confirm_password_hint"},
                {"parent123", "a", "b", "change_password_confirm_password_mismatch"}};
        for (String[] c : cases) {
            app.type(R.id.currentPassword, c[0]);
            app.type(R.id.newPassword, c[1]);
            app.type(R.id.confirmPassword, c[2]);
            app.click(R.id.sendButton);
            // The expected message is looked up by resource name at run time, so the table can
            // hold plain strings.
            String expected = app.activity.getString(app.activity.getResources().getIdentifier(c[3], "string", app.activity.getPackageName()));
            assertEquals(expected, ((TextView) app.dialog().findViewById(android.R.id.message)).getText().toString());
            app.clickDialogButton(DialogInterface.BUTTON_POSITIVE);
        }
        // No case may reach the server, so no change-password request is ever logged.
        assertNull(app.lastRequest("/api/changePassword"));
    }

    @Test
    public void logOutRemovesTheUserAndTheDevice() throws Exception {
        app.login("parent", "parent123");
        app.waitForScreen(AppMenuFragment.class);
        // Login registered the device under this UDID; after logout the same UDID must be gone
        // from the server and must be named in the unregister request.
        String udid = hk.ralteto.schoolinkdev.helpers.SystemHelper.getUdid(app.activity);
        assertNotNull(app.server.first("devices", "udid", udid));
        logOut();
        app.waitForScreen(LoginFragment.class);
        assertNull(AppUser.getDefaultUser());
        // Unregistering may finish after the login screen shows, so the server is polled instead
        // of checked once.
        app.waitUntil("the device to be unregistered", () -> app.server.first("devices", "udid", udid) == null);
        assertEquals(udid, app.lastRequest("/api/unRegisterUserDevice").param("udid"));
    }

    @Test
    public void drawerOpensEveryScreen() throws Exception {
        // messages as the landing page: every module is in the drawer
        app.server.db.getAsJsonObject("customer").getAsJsonObject("customerSetting").addProperty("landingPageType", 0);
        app.login("teacher", "teacher123");
        // The drawer's list belongs to this menu fragment, found by its container ID.
        MenuListFragment menu = (MenuListFragment) app.activity.getSupportFragmentManager().findFragmentById(R.id.menuFragment);
        openDrawer();
        ListView items = menu.getListView();
        app.waitUntil("the Facebook item", () -> {
            // Waits for item value 7, mapped to FacebookFragment in SCREENS, so the list is fully
            // built before it is counted.
            for (int i = 0; i < items.getAdapter().getCount(); i++) if (items.getAdapter().getItemId(i) == 7) return true;
            return false;
        });
        ListView list = menu.getListView();
        java.util.Set<Integer> opened = new java.util.HashSet<>();
        int count = list.getAdapter().getCount();
        // The lower bound guards against walking a list that is only partly built.
        assertTrue(count > 15);
        for (int i = 0; i < count; i++) {
            int value = (int) list.getAdapter().getItemId(i);
            // Values 8192 and 1 have no entry in SCREENS and are not clicked.
            if (value == 8192 || value == 1) continue;
            // Opening a screen can leave the drawer closed, so it is opened again only when it is
            // not already open.
            if (!drawer().isDrawerOpen(Gravity.LEFT)) openDrawer();
            // The ListView has children only for visible rows, so the child index is the position
            // minus the first visible position; a row scrolled out of view would give a null view.
            list.performItemClick(list.getChildAt(i - list.getFirstVisiblePosition()), i, value);
            slide("the drawer to close", () -> !drawer().isDrawerVisible(Gravity.LEFT));
            // Values of 65536 and up expect a screen class whose name starts with Page. Other
            // values use SCREENS, and a value with no entry there expects the text null and would
            // time out.
            String expected = value >= 65536 ? "Page" : String.valueOf(SCREENS.get(value));
            app.waitUntil("drawer item " + list.getAdapter().getItem(i) + " (" + value + ") to open " + expected,
                    () -> app.screen() != null && app.screen().getClass().getSimpleName().startsWith(expected));
            opened.add(value);
        }
        // Every mapped screen must have been opened at least once, so a module missing from the
        // drawer fails here.
        assertTrue(opened.containsAll(SCREENS.keySet()));
    }

    @Test
    public void theCourseActivityModuleAloneAddsNoCourseOrActivityItem() throws Exception {
        app.server.db.getAsJsonObject("customer").getAsJsonObject("customerSetting").addProperty("landingPageType", 0);
        // Leaves only messaging, settings and course-activity among the school's modules.
        app.server.db.getAsJsonObject("customer").addProperty("modules", "send-message,setting,course-activity");
        app.login("teacher", "teacher123");
        ListView items = ((MenuListFragment) app.activity.getSupportFragmentManager().findFragmentById(R.id.menuFragment)).getListView();
        openDrawer();
        app.waitUntil("the settings item", () -> {
            // Value 5 maps to SettingsFragment, so its presence means the list has been built.
            for (int i = 0; i < items.getAdapter().getCount(); i++) if (items.getAdapter().getItemId(i) == 5) return true;
            return false;
        });
        for (int i = 0; i < items.getAdapter().getCount(); i++) {
            long value = items.getAdapter().getItemId(i);
            // Value 9 maps to the course screen in SCREENS; neither it nor 22 may appear.
            assertTrue("item " + value, value != 9 && value != 22);
        }
    }

    /** The screen each drawer item opens, by the item's value, for a teacher whose landing page is the messages. */
    private static final java.util.Map<Integer, String> SCREENS = new java.util.HashMap<>();
    static {
        Object[] pairs = {2, "SendMessageSelectFragment", 258, "AttendanceMainFragment", 3, "AlbumGridFragment",
                4, "CalendarMainFragment", 18, "LeaveRecordsMainFragment", 34, "TeacherLeaveMainFragment", 9, "CourseMainFragment",
                16, "BookingMainFragment", 19, "PortfolioMainFragment", 21, "EmergencyMainFragment", 33, "ECAFragment",
                32, "SPEFragment", 20, "ScheduleMainFragment", 24, "StampMainFragment", 259, "ContactRecordMainFragment",
                7, "FacebookFragment", 6, "AboutSchoolFragment", 5, "SettingsFragment"};
        // pairs alternates an item value and a class name, so the loop steps by two; an odd-length
        // array would throw on its last index.
        for (int i = 0; i < pairs.length; i += 2) SCREENS.put((Integer) pairs[i], (String) pairs[i + 1]);
    }
}
