/*
 * Checks the school calendar screen against the test server's data under Robolectric. One test
 * logs in as a parent, opens the calendar, and checks three things: the event list, the marked
 * dates in the month grid, and that the right arrow moves the list to next month's events. The
 * other switches the customer's calendar setting to the HTML type and checks that the web view
 * loads the school's content inside a page body. Both rely on the AppDriver rule for login,
 * navigation and waiting.
 */
package hk.ralteto.schoolinkdev.fragments.calendar;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.widget.ListView;
import android.widget.TextView;

import com.roomorama.caldroid.CaldroidFragment;

import hk.ralteto.schoolinkdev.AppDriver;
import hk.ralteto.schoolinkdev.R;

import hirondelle.date4j.DateTime;

import java.time.LocalDate;
import java.util.ArrayList;
import java.util.List;

import org.junit.Rule;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowWebView;

@RunWith(RobolectricTestRunner.class)
public class CalendarTest {
    @Rule
    public AppDriver app = new AppDriver();

    @Test
    public void uploadedEventsOfTheShownMonthAreListedAndMarkedAndFollowTheMonth() throws Exception {
        app.login("parent", "parent123");
        app.clickRow("Calendar");
        CalendarMainFragment calendar = app.waitForScreen(CalendarMainFragment.class);
        ListView list = calendar.getView().findViewById(android.R.id.list);
        // The list fills after the events are fetched, so the count is awaited rather than
        // asserted; later assertions assume this month's five events are loaded.
        app.waitUntil("this month's events", () -> list.getAdapter().getCount() == 5);
        assertTrue(events(list).contains("Science fair"));
        CaldroidFragment month = (CaldroidFragment) calendar.getFragmentManager().findFragmentById(R.id.calendar1);
        // Built from today's year and month with the day forced to 15, so the key follows whatever
        // month the test runs in.
        LocalDate fifteenth = LocalDate.now().withDayOfMonth(15);
        // The grid's mark map is counted separately from the list rows; it holds six entries while
        // the list shows five events.
        assertEquals(6, month.getBackgroundForDateTimeMap().size());
        // The key is a date4j DateTime at midnight of the 15th; this passes only if a mark was
        // stored for exactly that value.
        assertTrue(month.getBackgroundForDateTimeMap().containsKey(new DateTime(fifteenth.getYear(), fifteenth.getMonthValue(), 15, 0, 0, 0, 0)));
        // the next month lists its own events
        month.getRightArrowButton().performClick();
        // After the arrow the same ListView is reused, so the test waits for its adapter to drop
        // to the next month's single event.
        app.waitUntil("next month's events", () -> list.getAdapter().getCount() == 1);
        assertEquals("[Term begins]", events(list).toString());
    }

    @Test
    public void anHtmlCalendarShowsTheSchoolsContent() throws Exception {
        // The settings are edited in the server's database before login, so the app sees the HTML
        // type when it opens the calendar.
        app.server.db.getAsJsonObject("customer").getAsJsonObject("calendarSettings").addProperty("calendarType", "html");
        app.server.db.getAsJsonObject("customer").getAsJsonObject("calendarSettings").addProperty("content", "<h2>Term dates</h2><p>1 September: first day</p>");
        app.login("parent", "parent123");
        app.clickRow("Calendar");
        CalendarWebFragment calendar = app.waitForScreen(CalendarWebFragment.class);
        // The shadow keeps the last loadDataWithBaseURL call, giving both the base URL and the
        // HTML the fragment built.
        ShadowWebView.LoadDataWithBaseURL page = shadowOf(calendar.webView).getLastLoadDataWithBaseURL();
        assertEquals("http://127.0.0.1:8480", page.baseUrl);
        // The page text is passed as the failure message, so a mismatch prints the whole generated
        // HTML.
        assertTrue(page.data, page.data.contains("<body><h2>Term dates</h2><p>1 September: first day</p></body>"));
    }

    /**
     * Each row is inflated afresh with a null convertView and read through android.R.id.text1, so
     * every row layout must contain that view.
     */
    private List<String> events(ListView list) {
        List<String> events = new ArrayList<>();
        for (int i = 0; i < list.getAdapter().getCount(); i++) {
            events.add(((TextView) list.getAdapter().getView(i, null, list).findViewById(android.R.id.text1)).getText().toString());
        }
        return events;
    }
}
