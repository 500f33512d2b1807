/*
 * Holds one day of a booking timetable, with its IDs, name, key and sort order; toString shows
 * only the name.
 */
package hk.ralteto.schoolinkdev.models.booking;

import java.io.Serializable;

public class BookingTimetableDays implements Serializable {
    public int dayID;
    public int timetableID;
    public String dayName;
    public String dayKey;
    public int sortOrder;

    /**
     * A picker that renders its items through toString therefore lists dayName.
     */
    @Override
    public String toString() {
        return dayName;
    }
}
