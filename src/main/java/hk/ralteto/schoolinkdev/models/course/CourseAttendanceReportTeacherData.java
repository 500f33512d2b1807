/*
 * Holds one lesson's map and calendar IDs, its date, its period name and its attendance
 * percentage.
 */
package hk.ralteto.schoolinkdev.models.course;

import java.io.Serializable;

/**
 * One lesson of a CourseAttendanceReportTeacher; mapID and calendarID are kept as text.
 */
public class CourseAttendanceReportTeacherData implements Serializable {
    public String mapID;
    public String calendarID;
    public String date;
    public String periodName;
    /**
     * This is the share of this single lesson, while the group's current and total figures sit on
     * the parent report.
     */
    public double lessonPercentage;
}
