/*
 * Serializable semester record with its timetable. BookingTimetable is a non-static inner class,
 * so each instance holds a reference to an enclosing BookingSemesters.
 */
package hk.ralteto.schoolinkdev.models.booking;

import java.io.Serializable;

public class BookingSemesters implements Serializable {
    public int semesterID;
    public String semesterName;
    public String startDate;
    public String endDate;
    public BookingTimetable timetable;

    public class BookingTimetable implements Serializable {
        public int timetableID;
        public String timetableName;
        public String startDate;
        public String endDate;
    }
}
