/*
 * Serializable description of one bookable slot whose display methods reformat the stored date and
 * time strings through DateTimeHelper.convertToFormat.
 */
package hk.ralteto.schoolinkdev.models.booking;

import hk.ralteto.schoolinkdev.helpers.DateTimeHelper;

import java.io.Serializable;
import java.util.List;

public class BookableDates implements Serializable {
    public String startTime;
    public String endTime;
    public String calendarDate;
    public BookingResources bookedResources;
    public boolean bookedBefore;
    public List<BookingResources> availableResources;
    public String bookedPerson;

    /**
     * The date pattern ends in a space, which separates the date from getDuration's result, for
     * example "09:00 - 10:30".
     */
    public String calendarDateDisplay() {
        return  DateTimeHelper.convertToFormat(calendarDate, "yyyy-MM-dd", "dd MMM (E) ") + getDuration();
    }

    public String getDuration() {
        return DateTimeHelper.convertToFormat(startTime, "HH:mm:ss", "HH:mm") + " - " + DateTimeHelper.convertToFormat(endTime, "HH:mm:ss", "HH:mm");
    }
}
