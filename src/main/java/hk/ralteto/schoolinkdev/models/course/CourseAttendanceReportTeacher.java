/*
 * Carries one course group's name, its unit name, the current and total percentages, and its
 * lessons.
 */
package hk.ralteto.schoolinkdev.models.course;

import java.io.Serializable;
import java.util.List;

/**
 * One course group's attendance summary for a teacher, parsed from getAttendanceReportTeacher.
 */
public class CourseAttendanceReportTeacher implements Serializable {
    public String courseGroupName;
    public String courseUnitName;
    public double currentPercentage;
    public double totalPercentage;
    /**
     * Each entry describes one lesson of this group, with its own percentage.
     */
    public List<CourseAttendanceReportTeacherData> lessons;
}
