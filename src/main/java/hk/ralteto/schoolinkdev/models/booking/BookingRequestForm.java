/*
 * Serializable form whose toJson writes the fields to JSON with Gson's defaults, using the field
 * names as keys. Null strings are left out, while ints and booleans are always written.
 */
package hk.ralteto.schoolinkdev.models.booking;

import com.google.gson.Gson;

import java.io.Serializable;

public class BookingRequestForm implements Serializable {
    public boolean isConsecutive;
    public String calendarDate;
    public String repeatUntil;
    public String repeatEndDate;
    public int consecutiveDays;
    public int resourceTypeID;
    public int resourceID;
    public int startPeriodID;
    public int endPeriodID;
    public String startTime;
    public String endTime;
    public int timeType;
    public String bookingPurpose;
    public String destination;
    public String remarks;
    public boolean isRecurring;
    public String weekDayTypes;

    public String toJson() {
        return new Gson().toJson(this);
    }
}
