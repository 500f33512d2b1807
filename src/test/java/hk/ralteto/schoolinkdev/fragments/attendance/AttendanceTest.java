/*
 * Robolectric tests of the attendance module, driven through AppDriver against app.server. Each
 * test signs in as a seeded teacher, parent or student, opens Attendance from the drawer and taps
 * a row. It then checks the screen class and the whole URL the web screen loaded, including the
 * access token from AttendanceScreens.token. A parent with attendanceType 2 instead gets the
 * monthly check-in table, and its month label, requested dates and rows are checked. Routes
 * replaced on app.server before a step make that step fail, to show how the menu and the table
 * react.
 */
package hk.ralteto.schoolinkdev.fragments.attendance;

import static hk.ralteto.schoolinkdev.fragments.attendance.AttendanceScreens.login;
import static hk.ralteto.schoolinkdev.fragments.attendance.AttendanceScreens.token;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import android.support.v4.view.ViewPager;
import android.view.View;
import android.widget.TableLayout;
import android.widget.TableRow;
import android.widget.TextView;

import hk.ralteto.schoolinkdev.AppDriver;
import hk.ralteto.schoolinkdev.R;
import hk.ralteto.schoolinkdev.network.APIHttpClient;

import java.time.DayOfWeek;
import java.time.LocalDate;
import java.time.YearMonth;
import java.time.format.DateTimeFormatter;
import java.util.Arrays;
import java.util.List;
import java.util.Locale;
import java.util.concurrent.TimeUnit;

import org.junit.Rule;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowLooper;

import standin.SchoolServer;

@RunWith(RobolectricTestRunner.class)
public class AttendanceTest {
    /**
     * Prefix of every expected URL. Each test appends the path and query in the exact order the
     * app writes them, since the asserts compare whole strings.
     */
    static final String DOMAIN = "https://127.0.0.1:8443/en";

    @Rule
    public AppDriver app = new AppDriver();

    private List<String> rows() {
        return AttendanceScreens.rows(app);
    }

    /**
     * Signs in, opens the drawer's Attendance item and waits for the menu fragment; its rows may
     * still be loading when this returns.
     */
    private void openMenuAs(String username, String password) throws InterruptedException {
        login(app, username, password);
        app.drawer("Attendance");
        app.waitForScreen(AttendanceMainFragment.class);
    }

    @Test
    public void teacherMenuListsEveryWayToTakeAttendance() throws Exception {
        openMenuAs("teacher", "teacher123");
        // The rows arrive after the screen, so the test waits for them before comparing the whole
        // list in order. The teacher's userID, 201, must also have gone out with getAwayOptions.
        app.waitUntil("the menu", () -> !rows().isEmpty());
        assertEquals(Arrays.asList("Teaching classes", "All classes", "All groups", "Check records", "Activity attendance"), rows());
        assertEquals("201", app.lastRequest("/api/getAwayOptions").param("userID"));
    }

    @Test
    public void teacherTakesAttendanceForALessonOfTheDay() throws Exception {
        LocalDate today = LocalDate.now();
        // The school year is taken to start on 1 September. In month 3 of year Y, yearStart is 1
        // September of Y - 1; in month 10 it is 1 September of Y.
        LocalDate yearStart = LocalDate.of(today.getMonthValue() < 9 ? today.getYear() - 1 : today.getYear(), 9, 1);
        // The nearest Monday in semesterCalendars on or after yearStart. Its tab is then found by
        // its text: two-digit day, short English month name, four-digit year, whatever the device
        // locale.
        LocalDate monday = AttendanceScreens.schoolDay(app, d -> d.getDayOfWeek() == DayOfWeek.MONDAY && !d.isBefore(yearStart));
        openMenuAs("teacher", "teacher123");
        app.clickText("Teaching classes");
        app.waitForScreen(AttendancePagerFragment.class);
        app.clickText(monday.format(DateTimeFormatter.ofPattern("dd MMM yyyy", Locale.ENGLISH)));
        // the tab scrolls the pager to the day, run frame by frame as drawing would (Robolectric draws no frames);
        // once there, only the day and its neighbours keep their pages
        ViewPager pager = app.screen().getView().findViewById(R.id.pager);
        app.waitUntil("the pager on the day", () -> {
            ShadowLooper.idleMainLooper(16, TimeUnit.MILLISECONDS);
            pager.computeScroll();
            return pager.getChildCount() <= 3;
        });
        app.waitUntil("the lesson", () -> app.viewWithText("4A Mathematics - Room 401") != null);
        // The period row's text is two lines joined by a newline, and it is matched exactly.
        app.clickText("Period 1\n08:30 - 09:10");
        app.waitForScreen(AttendanceMarkingFragment.class);
        String url = app.loadedUrl();
        // date is the Monday in LocalDate's yyyy-MM-dd form. periodTime is the tapped period's
        // time range with the spaces around the dash removed.
        assertEquals(DOMAIN + "/attendance/takeAttendance?access_token=" + token(app) + "&userID=201&groupID=1&date=" + monday + "&periodTime=08:30-09:10", url);
    }

    @Test
    public void teacherTakesAttendanceByClass() throws Exception {
        openMenuAs("teacher", "teacher123");
        app.clickText("All classes");
        app.waitForScreen(AttendanceClassesFragment.class);
        String url = app.loadedUrl();
        assertEquals(DOMAIN + "/attendance/takeAttendanceClassesList?access_token=" + token(app) + "&userID=201", url);
    }

    @Test
    public void teacherTakesAttendanceByGroup() throws Exception {
        openMenuAs("teacher", "teacher123");
        app.clickText("All groups");
        app.waitForScreen(AttendanceGroupsFragment.class);
        String url = app.loadedUrl();
        assertEquals(DOMAIN + "/attendance/generalAttendance?access_token=" + token(app) + "&userID=201", url);
    }

    @Test
    public void teacherChecksTheRecordsOfTheClasses() throws Exception {
        openMenuAs("teacher", "teacher123");
        app.clickText("Check records");
        app.waitForScreen(AttendanceRecordsFragment.class);
        String url = app.loadedUrl();
        assertEquals(DOMAIN + "/attendance/studentRecordsClassesList?access_token=" + token(app) + "&userID=201", url);
    }

    @Test
    public void teacherTakesActivityAttendance() throws Exception {
        openMenuAs("teacher", "teacher123");
        app.clickText("Activity attendance");
        app.waitForScreen(AttendanceActivityFragment.class);
        String url = app.loadedUrl();
        // Unlike the other pages, this URL puts userID before access_token, and the whole-string
        // compare pins that order.
        assertEquals(DOMAIN + "/attendance/away?userID=201&access_token=" + token(app), url);
    }

    @Test
    public void parentOpensTheChildsRecords() throws Exception {
        openMenuAs("parent", "parent123");
        // The parent taps the child's row. The URL carries the parent's userID 101 and the child's
        // studentUserID 301.
        app.clickText("Chan Siu Ming");
        app.waitForScreen(StudentRecordsFragment.class);
        String url = app.loadedUrl();
        assertEquals(DOMAIN + "/attendance/studentRecords?access_token=" + token(app) + "&userID=101&studentUserID=301", url);
    }

    /** The parent opens the monthly check-in table and waits for this month's records. */
    private void openCheckInRecords() throws InterruptedException {
        // attendanceType 2 is written before login. With it, the drawer item used is "Attendance
        // records", and it leads to CheckInRecordsFragment rather than the attendance menu.
        app.server.db.getAsJsonObject("customer").getAsJsonObject("customerSetting").addProperty("attendanceType", 2);
        login(app, "parent", "parent123");
        app.drawer("Attendance records");
        // The wait below passes only when getCheckInRecords has been requested, OkHttp's
        // dispatcher has no call running and the progress bar is GONE. The first condition alone
        // could pass while the response is still in flight.
        app.waitForScreen(CheckInRecordsFragment.class);
        // a person waits for this month's table before stepping back
        app.waitUntil("this month's records", () -> app.lastRequest("/api/getCheckInRecords") != null
                && APIHttpClient.getHttpClient().dispatcher().runningCallsCount() == 0 && app.view(R.id.mainProgressBar).getVisibility() == View.GONE);
    }

    @Test
    public void aFailedMonthLoadEmptiesTheTableAndSaysSo() throws Exception {
        openCheckInRecords();
        TableLayout table = app.view(R.id.tableLayout);
        // last month has school days, so its table has rows
        app.click(R.id.prevButton);
        // Row 0 is the Date header, so more than one child means last month's data rows were
        // added.
        app.waitUntil("last month's table", () -> APIHttpClient.getHttpClient().dispatcher().runningCallsCount() == 0 && table.getChildCount() > 1);
        // The 500 route is installed only now, after last month's table loaded, so only the next
        // step back (two months ago) fails.
        app.server.route("POST /api/getCheckInRecords", r -> SchoolServer.status(500));
        app.click(R.id.prevButton);
        app.waitUntil("the error", () -> app.viewWithText("Network error") != null);
        // After the failure only the header row is left: the earlier month's rows were removed,
        // not kept.
        assertEquals(1, table.getChildCount());
    }

    @Test
    public void parentStepsTheMonthlyCheckInTableBack() throws Exception {
        openCheckInRecords();
        // The parent's check-in request names the child, userID 301, not the parent's 101.
        assertEquals("301", app.lastRequest("/api/getCheckInRecords").param("userID"));
        YearMonth last = YearMonth.now().minusMonths(1);
        app.click(R.id.prevButton);
        // The label is checked right after the tap, before any response arrives. It is the US
        // short month name and the year. YearMonth.minusMonths wraps the year, so in January of Y
        // it reads "Dec" and Y - 1.
        assertEquals(last.getMonth().getDisplayName(java.time.format.TextStyle.SHORT, Locale.US) + " " + last.getYear(), app.<TextView>view(R.id.monthText).getText().toString());
        // lastRequest is re-read on each poll, and startDate changes only once the new month's
        // request has been sent.
        app.waitUntil("last month's records", () -> last.atDay(1).toString().equals(app.lastRequest("/api/getCheckInRecords").param("startDate")));
        // endDate is the month's last day, e.g. day 28 for February in a common year or day 30 for
        // April.
        assertEquals(last.atEndOfMonth().toString(), app.lastRequest("/api/getCheckInRecords").param("endDate"));
        TableLayout table = app.view(R.id.tableLayout);
        // Row 1 must start with last month's yyyy-MM text, so rows still showing this month do not
        // count.
        app.waitUntil("last month's table", () -> table.getChildCount() > 1
                && ((TextView) ((TableRow) table.getChildAt(1)).getChildAt(0)).getText().toString().startsWith(last.toString()));
        TableRow first = (TableRow) table.getChildAt(1);
        assertEquals("Date", ((TextView) ((TableRow) table.getChildAt(0)).getChildAt(0)).getText().toString());
        // Columns 1 and 2 of the first data row hold times with seconds, in hour 07 and hour 15.
        assertTrue(((TextView) first.getChildAt(1)).getText().toString().matches("07:\\d\\d:\\d\\d"));
        assertTrue(((TextView) first.getChildAt(2)).getText().toString().matches("15:\\d\\d:\\d\\d"));
    }

    @Test
    public void studentWithNothingToChooseSeesOwnRecords() throws Exception {
        // The student has no child to choose, so the drawer goes straight to the records page,
        // with the own userID 301 as both userID and studentUserID.
        login(app, "student", "student123");
        app.drawer("Attendance");
        app.waitForScreen(StudentRecordsFragment.class);
        String url = app.loadedUrl();
        assertEquals(DOMAIN + "/attendance/studentRecords?access_token=" + token(app) + "&userID=301&studentUserID=301", url);
    }

    @Test
    public void menuIsShownWithoutActivityWhenAwayOptionsFail() throws Exception {
        // getAwayOptions answering with a failure still leaves the menu, only without the Activity
        // attendance row.
        app.server.route("POST /api/getAwayOptions", r -> SchoolServer.failure("Not available"));
        openMenuAs("teacher", "teacher123");
        app.waitUntil("the menu", () -> !rows().isEmpty());
        assertEquals(Arrays.asList("Teaching classes", "All classes", "All groups", "Check records"), rows());
    }
}
