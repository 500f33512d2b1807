/*
 * Gives the seven English weekday names, Monday first, as one fixed list for display and for the
 * server.
 */
package hk.ralteto.schoolinkdev.helpers;

import java.util.Arrays;
import java.util.List;

public class DateHelper {
    /**
     * Weekday names in display order. They are also the values sent to the server, so they stay
     * in English whatever the locale.
     */
    public static List<String> getWeekDays() {
        return Arrays.asList("Monday", "Tuesday", "Wednesday", "Thursday", "Friday", "Saturday", "Sunday");
    }
}
