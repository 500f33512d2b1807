/*
 * Holds one lesson's date, period name and attendance flag, each as received.
 */
package hk.ralteto.schoolinkdev.models.course;

import java.io.Serializable;

/**
 * One lesson of a CourseAttendanceReport. attendanceFlag is null when there is no record.
 */
public class CourseAttendanceReportData implements Serializable {
    public String date;
    public String periodName;
    /**
     * The boxed Integer is what lets the flag be null; a primitive int could not show a missing
     * record.
     */
    public Integer attendanceFlag;
}
