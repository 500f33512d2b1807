/*
 * Robolectric tests of the booking module. openBooking signs in a seeded user with the password
 * user + "123", opens Booking and waits for the Facilities page row. The helpers below fill the
 * New Request form through Screens, step on to BookableResourcesFragment and confirm. Results are
 * read back from app.server's bookings and tokens tables, and web pages are checked by their
 * loaded URL. Routes set on app.server before a step make it answer with a failure or HTTP 500, to
 * check that screens report a network error and stop the spinner. Some tests pause and resume the
 * activity to check that rows and the toolbar action survive.
 */
package hk.ralteto.schoolinkdev.fragments.booking;

import static hk.ralteto.schoolinkdev.fragments.booking.Screens.assertWebPage;
import static hk.ralteto.schoolinkdev.fragments.booking.Screens.pick;
import static hk.ralteto.schoolinkdev.fragments.booking.Screens.tapAction;
import static hk.ralteto.schoolinkdev.fragments.booking.Screens.typeInRow;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import android.support.v7.widget.Toolbar;
import android.view.View;
import android.widget.ListView;

import androidx.test.platform.app.InstrumentationRegistry;

import com.google.gson.JsonObject;

import hk.ralteto.schoolinkdev.R;

import java.time.DayOfWeek;
import java.time.LocalDate;
import java.util.List;

import hk.ralteto.schoolinkdev.AppDriver;

import org.junit.Rule;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;

import standin.SchoolServer;

@RunWith(RobolectricTestRunner.class)
// a tall screen shows whole forms
@Config(qualifiers = "h1600dp")
public class BookingTest {
    @Rule
    public AppDriver app = new AppDriver();

    /**
     * Facilities is a booking page row that appears after the screen, so once it shows, the menu
     * has loaded at least those rows.
     */
    private void openBooking(String user) throws InterruptedException {
        app.login(user, user + "123");
        app.clickText("Booking");
        app.waitForScreen(BookingMainFragment.class);
        app.waitUntil("the booking pages", () -> app.viewWithText("Facilities") != null);
    }

    @Test
    public void bookingMenuShowsManageRowWithPendingCountAndThePages() throws Exception {
        openBooking("teacher");
        assertNotNull(app.viewWithText("Manage Bookings"));
        // "1" is the pending-request badge on the Manage Bookings row.
        assertNotNull(app.viewWithText("1"));
        // the app paused and resumed shows the same rows, not the pages again
        ListView menu = app.view(android.R.id.list);
        // The rows are counted before pausing. The same count after resume shows the booking pages
        // were not added a second time.
        int rows = menu.getAdapter().getCount();
        InstrumentationRegistry.getInstrumentation().callActivityOnPause(app.activity);
        InstrumentationRegistry.getInstrumentation().callActivityOnResume(app.activity);
        app.idle(500);
        app.waitUntil("the booking pages", () -> app.viewWithText("Facilities") != null);
        assertEquals(rows, menu.getAdapter().getCount());
        app.clickText("Manage Bookings");
        app.waitForScreen(ManageBookingFragment.class);
        assertWebPage(app, app.loadedUrl(), "/booking/manage");
        // The manage page's URL ends with the teacher's userID 201 as its last query parameter.
        assertTrue(app.loadedUrl().endsWith("&userID=201"));
    }

    @Test
    public void aBadgedRowShowsItsTitle() throws Exception {
        openBooking("teacher");
        // Passes only once the title has a laid-out width above zero, i.e. the badge beside it
        // leaves the title room.
        app.waitUntil("the laid-out title", () -> app.viewWithText("Manage Bookings").getWidth() > 0);
    }

    @Test
    public void timetableOpensWithAToken() throws Exception {
        openBooking("teacher");
        app.clickText("Timetable");
        app.waitForScreen(BookingTimetableFragment.class);
        assertWebPage(app, app.loadedUrl(), "/booking/timetable");
    }

    @Test
    public void myBookingsOpensWithAToken() throws Exception {
        openBooking("teacher");
        app.clickText("My Bookings");
        app.waitForScreen(MyBookingsFragment.class);
        assertWebPage(app, app.loadedUrl(), "/booking/myBookings");
    }

    /** Today, or the next weekday on a weekend: the timetable has periods on weekdays only. */
    private static LocalDate weekday() {
        // getValue runs from 1 for Monday to 7 for Sunday. Saturday (6) therefore steps two days
        // to Monday, and Sunday (7) steps one.
        LocalDate d = LocalDate.now();
        while (d.getDayOfWeek().getValue() > 5) d = d.plusDays(1);
        return d;
    }

    /** Picks the request's date in the date row's picker. */
    private void pickDate(LocalDate date) throws InterruptedException {
        // DatePickerDialog.updateDate counts months from 0, hence getMonthValue() - 1 (April, 4,
        // becomes 3). BUTTON_POSITIVE then confirms the date.
        app.clickText("Date");
        ((android.app.DatePickerDialog) app.dialog()).updateDate(date.getYear(), date.getMonthValue() - 1, date.getDayOfMonth());
        app.clickDialogButton(android.content.DialogInterface.BUTTON_POSITIVE);
    }

    /** Opens New Request and picks a room and the date. */
    private void newRequest(String room, LocalDate date) throws InterruptedException {
        app.clickText("New Request");
        app.waitForScreen(BookingNewRequestFragment.class);
        // The type is picked before the resource. Picking a type is what requests
        // getBookingResources, as the failure test shows.
        pick(app, "Resource type", "Room");
        pick(app, "Resource", room);
        pickDate(date);
    }

    /** Books the Music Room for periods 1-2 on a weekday. */
    private void requestMusicRoom() throws InterruptedException {
        newRequest("Music Room", weekday());
        typeInRow(app, "Purpose", "Choir practice");
        pick(app, "Start period", "Period 1 (08:30 - 09:10)");
        pick(app, "End period", "Period 2 (09:10 - 09:50)");
        // This first tap is Next and leads to BookableResourcesFragment, where the toolbar action
        // then confirms.
        tapAction(app);
        app.waitForScreen(BookableResourcesFragment.class);
    }

    @Test
    public void newRequestTakesTheSlot() throws Exception {
        openBooking("teacher");
        requestMusicRoom();
        // The flow is: Confirm, OK in the confirmation, then OK in the success dialog, which
        // returns to the menu.
        tapAction(app);
        app.clickText("OK");
        app.waitUntil("the success dialog", () -> app.viewWithText("Your booking is confirmed.") != null);
        app.clickText("OK");
        app.waitForScreen(BookingMainFragment.class);
        // The seed already holds booking 1, so the new one is expected as bookingID 2. Resource 1
        // is the Music Room, and the times run from the start of period 1 to the end of period 2.
        JsonObject booking = app.server.first("bookings", "bookingID", 2);
        assertEquals(1, booking.get("resourceID").getAsInt());
        assertEquals("08:30:00", booking.get("startTime").getAsString());
        assertEquals("09:50:00", booking.get("endTime").getAsString());
        assertEquals("Choir practice", booking.get("bookingPurpose").getAsString());
        assertEquals("approved", booking.get("status").getAsString());
    }

    @Test
    public void aSundayHasNoPeriods() throws Exception {
        openBooking("teacher");
        // TemporalAdjusters.next always moves forward, so on a Sunday this gives the Sunday a week
        // later, never today.
        newRequest("Music Room", LocalDate.now().with(java.time.temporal.TemporalAdjusters.next(DayOfWeek.SUNDAY)));
        app.waitUntil("the no-period error", () -> app.viewWithText("No period is available on this date.") != null);
    }

    @Test
    public void bookingPagesOpenSubPagesHtmlAndLinks() throws Exception {
        openBooking("teacher");
        app.clickText("Facilities");
        app.waitForScreen(BookingPageListFragment.class);
        app.clickText("Floor Plan");
        app.waitForScreen(BookingPagesFragment.class);
        assertEquals("http://127.0.0.1:8480/images/floorplan.png", app.loadedUrl());
    }

    @Test
    public void aTakenSlotShowsBookedAndOffersNoConfirm() throws Exception {
        // A copy of booking 1, moved to the Music Room (resource 1) on the same weekday from 09:00
        // to 09:30. That lies inside the requested 08:30 to 09:50, so the slot is taken. It is
        // added before openBooking.
        JsonObject taken = app.server.first("bookings", "bookingID", 1).deepCopy();
        taken.addProperty("bookingID", 2);
        taken.addProperty("resourceTypeID", 1);
        taken.addProperty("resourceID", 1);
        taken.addProperty("calendarDate", weekday().toString());
        taken.addProperty("startTime", "09:00:00");
        taken.addProperty("endTime", "09:30:00");
        app.server.table("bookings").add(taken);
        openBooking("teacher");
        requestMusicRoom();
        app.waitUntil("the not-all-available dialog", () -> app.viewWithText("Not All Available") != null);
        app.clickText("OK");
        Toolbar toolbar = app.view(R.id.toolbar);
        // With the slot taken, the toolbar offers no action, and the table still holds only the
        // seeded and the added booking.
        assertNull(toolbar.getMenu().findItem(R.id.actionButton));
        assertEquals(2, app.server.table("bookings").size());
    }

    @Test
    public void confirmStaysAfterTheAppIsPausedAndResumed() throws Exception {
        openBooking("teacher");
        requestMusicRoom();
        Toolbar toolbar = app.view(R.id.toolbar);
        app.waitUntil("the confirm action", () -> toolbar.getMenu().findItem(R.id.actionButton) != null);
        InstrumentationRegistry.getInstrumentation().callActivityOnPause(app.activity);
        InstrumentationRegistry.getInstrumentation().callActivityOnResume(app.activity);
        // idle(0) runs what the resume posted before the action is tapped.
        app.idle(0);
        tapAction(app);
        app.clickText("OK");
        app.waitUntil("the success dialog", () -> app.viewWithText("Your booking is confirmed.") != null);
    }

    @Test
    public void recurringRequestNeedsAWeekdayAndBooksEveryChosenDayToTheSemesterEnd() throws Exception {
        openBooking("teacher");
        newRequest("Computer Room", weekday());
        typeInRow(app, "Purpose", "Coding club");
        pick(app, "Start period", "Period 2 (09:10 - 09:50)");
        pick(app, "End period", "Period 3 (10:10 - 10:50)");
        // With no weekday chosen, the first tap shows an error and leaves the form on screen.
        // Monday is then ticked and the flow goes on.
        app.clickText("Recurring booking");
        pick(app, "Repeat until", "End of semester");
        tapAction(app);
        app.waitUntil("the weekday error", () -> app.viewWithText("Please choose at least one weekday.") != null);
        app.clickText("OK");
        assertTrue(app.screen() instanceof BookingNewRequestFragment);
        app.clickText("Monday");
        tapAction(app);
        app.waitForScreen(BookableResourcesFragment.class);
        tapAction(app);
        app.clickText("OK");
        app.waitUntil("the success dialog", () -> app.viewWithText("Your booking is confirmed.") != null);
        int mondays = 0;
        // Counts the Mondays from today to today + 120 days inclusive; if today is a Monday these
        // are days 0, 7, ..., 119, eighteen in all. Every booking under resource 2 must be a
        // Monday, and there must be that many.
        for (LocalDate d = LocalDate.now(); !d.isAfter(LocalDate.now().plusDays(120)); d = d.plusDays(1)) {
            if (d.getDayOfWeek() == DayOfWeek.MONDAY) mondays++;
        }
        List<JsonObject> booked = app.server.where("bookings", "resourceID", 2);
        assertEquals(mondays, booked.size());
        for (JsonObject b : booked) assertEquals(DayOfWeek.MONDAY, LocalDate.parse(b.get("calendarDate").getAsString()).getDayOfWeek());
    }

    @Test
    public void consecutiveOnThenAResourceOfOneDayDropsTheSection() throws Exception {
        openBooking("teacher");
        // No waitForScreen here; the picks rely on clickText to reach the rows.
        app.clickText("New Request");
        pick(app, "Resource type", "Equipment");
        pick(app, "Resource", "Projector");
        app.clickText("Consecutive booking");
        // The Consecutive days row shows the toggle took effect. Choosing Any Equipment then
        // removes the whole consecutive section.
        app.waitUntil("the day count row", () -> app.viewWithText("Consecutive days") != null);
        pick(app, "Resource", "Any Equipment");
        assertNull(app.viewWithText("Consecutive booking"));
    }

    private void noSpinner() throws InterruptedException {
        app.waitUntil("the spinner to stop", () -> app.view(R.id.mainProgressBar).getVisibility() == View.GONE);
    }

    private void networkError() throws InterruptedException {
        noSpinner();
        app.waitUntil("the error", () -> app.viewWithText("Network error") != null);
        // Dismisses the error so the next step starts with no dialog on screen.
        app.clickDialogButton(android.content.DialogInterface.BUTTON_POSITIVE);
    }

    @Test
    public void failedRequestsLeaveNoSpinnerAndSaySo() throws Exception {
        // The booking pages fail, yet the menu screen is still reached and its spinner stops.
        app.server.route("GET /api/getBookingPages", r -> SchoolServer.failure("Not available"));
        app.login("teacher", "teacher123");
        app.clickText("Booking");
        app.waitForScreen(BookingMainFragment.class);
        noSpinner();
        // Periods answer 500, so building the Music Room form ends in the error dialog.
        app.server.route("POST /api/getBookingPeriods", r -> SchoolServer.status(500));
        newRequest("Music Room", weekday());
        networkError();
        // Picking Equipment requests the resources, which now answer 500.
        app.server.route("POST /api/getBookingResources", r -> SchoolServer.status(500));
        pick(app, "Resource type", "Equipment");
        networkError();
        // each request that the form is built from: types, then days, then semesters, the first of the chain
        for (String request : new String[] {"POST /api/getBookingResourceTypes", "GET /api/getBookingTimetableDays", "GET /api/getBookingSemesters"}) {
            app.server.route(request, r -> SchoolServer.status(500));
            // Goes back to the menu, whose spinner must stop before New Request is tapped again.
            app.activity.onBackPressed();
            noSpinner();
            app.clickText("New Request");
            app.waitForScreen(BookingNewRequestFragment.class);
            networkError();
        }
    }
}
