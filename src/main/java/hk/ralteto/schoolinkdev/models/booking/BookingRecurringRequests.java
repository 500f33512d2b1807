/*
 * Serializable recurring-booking record plus the choices for when a repeat ends. untilTypes pairs
 * each localized label with its constant value, end of semester first, and returns a fixed-size
 * list from Arrays.asList.
 */
package hk.ralteto.schoolinkdev.models.booking;

import android.content.Context;

import hk.ralteto.schoolinkdev.R;

import java.io.Serializable;
import java.util.Arrays;
import java.util.List;

public class BookingRecurringRequests implements Serializable {
    public int recurringRequestID;
    public int dayID;
    public String endDate;
    public String weekDayTypes;
    public String repeatUntil;

    public final static String UNTIL_TYPE_END_OF_SEMESTER = "endOfSemester";
    public final static String UNTIL_TYPE_SPECIFIC_DATE = "specificDate";

    public static List<StringOption> untilTypes(Context context) {
        return Arrays.asList(
            new StringOption(context.getString(R.string.booking_end_of_semester), UNTIL_TYPE_END_OF_SEMESTER),
            new StringOption(context.getString(R.string.booking_specific_date), UNTIL_TYPE_SPECIFIC_DATE)
        );
    }
}
