/*
 * Serializable booking request with the list of time-type options and display helpers that
 * reformat the stored date and time strings via DateTimeHelper.convertToFormat.
 */
package hk.ralteto.schoolinkdev.models.booking;

import android.content.Context;

import hk.ralteto.schoolinkdev.R;
import hk.ralteto.schoolinkdev.helpers.DateTimeHelper;

import java.io.Serializable;
import java.util.Arrays;
import java.util.List;

public class BookingRequests implements Serializable {
    public int requestID;
    public int recurringRequestID;
    public int resourceTypeID;
    public int resourceID;
    public String calendarDate;
    public String startTime;
    public String endTime;
    public String bookingPurpose;
    public String destination;
    public String remarks;

    public BookingResources resource;
    public BookingResourceTypes resourceType;

    public final static int TIME_TYPE_TIMETABLE_PERIOD = 1;
    public final static int TIME_TYPE_SPECIFIC_TIME = 2;

    /**
     * Each option pairs a localized label with one of the int constants above, timetable periods
     * first; the list is fixed-size.
     */
    public static List<NumberOption> timeTypes(Context context) {
        return Arrays.asList(
                new NumberOption(context.getString(R.string.booking_timetable_periods), TIME_TYPE_TIMETABLE_PERIOD),
                new NumberOption(context.getString(R.string.booking_specific_time), TIME_TYPE_SPECIFIC_TIME)
        );
    }

    public String calendarDateDisplay() {
        // The all-zero date string is returned unchanged instead of being formatted. A null
        // calendarDate throws here.
        if (!calendarDate.equals("0000-00-00")) {
            return DateTimeHelper.convertToFormat(calendarDate, "yyyy-MM-dd", "dd MMM (E)");
        }
        return calendarDate;
    }

    /**
     * Expects HH:mm:ss input and drops the seconds, so 14:30:00 becomes 14:30.
     */
    public String startTimeDisplay() {
        return DateTimeHelper.convertToFormat(startTime, "HH:mm:ss", "HH:mm");
    }

    public String endTimeDisplay() {
        return DateTimeHelper.convertToFormat(endTime, "HH:mm:ss", "HH:mm");
    }
}
