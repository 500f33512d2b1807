/*
 * Holds a bookable period's ID, name and start and end times. toString builds the label that a
 * picker shows.
 */
package hk.ralteto.schoolinkdev.models.booking;

import hk.ralteto.schoolinkdev.helpers.DateTimeHelper;

import java.io.Serializable;

/**
 * One timetable period offered for booking; times come as "HH:mm:ss".
 */
public class BookingPeriods implements Serializable {
    public int periodID;
    public String periodName;
    public String startTime;
    public String endTime;

    /**
     * Picker label, e.g. "Period 1 (08:30 - 09:10)".
     */
    @Override
    public String toString() {
        // DateTimeHelper reformats each time from "HH:mm:ss" to "HH:mm", so "08:30:00" becomes
        // "08:30" before it is joined into the label.
        return periodName + " (" + DateTimeHelper.convertToFormat(startTime, "HH:mm:ss", "HH:mm") + " - " + DateTimeHelper.convertToFormat(endTime, "HH:mm:ss", "HH:mm") + ")";
    }
}
