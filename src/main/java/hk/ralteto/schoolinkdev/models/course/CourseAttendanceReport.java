/*
 * Carries one course unit's code, name, punctual and lesson counts, percentages, and the
 * per-lesson rows.
 */
package hk.ralteto.schoolinkdev.models.course;

import java.io.Serializable;
import java.util.List;

/**
 * One course group's attendance summary for a student, parsed from getAttendanceReport.
 */
public class CourseAttendanceReport implements Serializable {
    /**
     * PieChartItem reads the matching courseUnitCode and courseUnitName members from the JSON
     * report to label a chart.
     */
    public String courseUnitCode;
    public String courseUnitName;
    public int punctualCount;
    public int currentLessonCount;
    public double currentPercentage;
    public double totalPercentage;
    public List<CourseAttendanceReportData> courseAttendances;
}
