/*
 * Helpers shared by the attendance tests; each reads or writes app.server.db or reads the app's
 * current screen. login changes a customer setting and then signs in. schoolDay searches the
 * semesterCalendars table, rows reads the list the screen shows, and token reads the newest entry
 * of the tokens table.
 */
package hk.ralteto.schoolinkdev.fragments.attendance;

import android.widget.ListView;
import android.widget.TextView;

import com.google.gson.JsonElement;

import hk.ralteto.schoolinkdev.AppDriver;

import java.time.LocalDate;
import java.util.ArrayList;
import java.util.List;
import java.util.function.Predicate;

/** What the attendance, course and schedule tests share: the way in, school days, list rows, the OAuth token. */
public class AttendanceScreens {
    /**
     * Logs in with the school on the default landing page, whose drawer lists the modules (the seed's home
     * grid has no attendance or course item).
     */
    public static void login(AppDriver app, String username, String password) throws InterruptedException {
        // The setting goes into app.server.db before app.login runs, so the signed-in app finds it
        // already in place.
        app.server.db.getAsJsonObject("customer").getAsJsonObject("customerSetting").addProperty("landingPageType", 0);
        app.login(username, password);
    }

    /** The school day of the stand-in's semester nearest to today (today first, then the days before it) that passes the test. */
    public static LocalDate schoolDay(AppDriver app, Predicate<LocalDate> test) {
        LocalDate today = LocalDate.now();
        // For each distance d it tries the day d before today and then the day d after. The
        // nearest match wins, and the earlier day wins a tie. At d = 0 both are today. Beyond 400
        // days either way it gives up with the AssertionError below.
        for (int d = 0; d < 400; d++) {
            for (LocalDate day : new LocalDate[] {today.minusDays(d), today.plusDays(d)}) {
                for (JsonElement c : app.server.db.getAsJsonArray("semesterCalendars")) {
                    if (c.getAsJsonObject().get("calendarDate").getAsString().equals(day.toString()) && test.test(day)) return day;
                }
            }
        }
        throw new AssertionError("no such school day");
    }

    /** The first line of text of each row of the screen's list, as the rows show it. */
    public static List<String> rows(AppDriver app) {
        ListView list = app.screen().getView().findViewById(android.R.id.list);
        List<String> rows = new ArrayList<>();
        // With no adapter set the loop never runs and the result is empty. Each row is built
        // afresh by getView with no view to reuse, so its text1 comes straight from the adapter's
        // data.
        for (int i = 0; list.getAdapter() != null && i < list.getAdapter().getCount(); i++) {
            rows.add(((TextView) list.getAdapter().getView(i, null, list).findViewById(android.R.id.text1)).getText().toString());
        }
        return rows;
    }

    /** The token the stand-in's OAuth endpoint handed out last. */
    public static String token(AppDriver app) {
        com.google.gson.JsonArray tokens = app.server.db.getAsJsonArray("tokens");
        // The newest token is the last element; an empty table makes get(-1) throw.
        return tokens.get(tokens.size() - 1).getAsString();
    }
}
