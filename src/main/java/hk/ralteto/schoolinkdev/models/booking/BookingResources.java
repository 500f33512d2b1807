/*
 * Serializable bookable resource with localized names, a factory for an ID -1 entry, and the
 * earliest date a booking may start.
 */
package hk.ralteto.schoolinkdev.models.booking;

import hk.ralteto.schoolinkdev.helpers.LanguageHelper;

import java.io.Serializable;
import java.util.Calendar;
import java.util.Date;

public class BookingResources implements Serializable {
    public int resourceID;
    public String resourceName;
    public String resourceNameChi;
    public String resourceNameSChi;
    public int daysBeforeBooking;
    public int maxBookingDays;
    public String remarks;

    /**
     * Sets ID -1 and only the base name, so the other name variants stay null.
     */
    public static BookingResources dummy(String resourceName) {
        BookingResources resources = new BookingResources();
        resources.resourceID = -1;
        resources.resourceName = resourceName;
        return resources;
    }

    public String getName() {
        return LanguageHelper.pickLocalizedText(resourceName, resourceNameChi, resourceNameSChi);
    }

    @Override
    public String toString() {
        return getName();
    }

    /**
     * Adds daysBeforeBooking calendar days to the current moment and keeps the time of day. For
     * example, 3 gives the same clock time three days from now and 0 gives now; Calendar.add
     * carries over month and year ends.
     */
    public Date getFirstBookableDate() {
        Calendar selectedDate = Calendar.getInstance();
        Date today  = new Date();
        selectedDate.setTime(today);
        selectedDate.add(Calendar.DATE, daysBeforeBooking);
        return selectedDate.getTime();
    }
}
