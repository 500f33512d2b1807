/*
 * Stores scheduled course slots and looks them up. handleJson fills the table from JSON during the
 * semester import. findSchedule resolves a slot either by timetable, period and day, or by the
 * slot's own ID. getCoursePeriod follows periodID to the matching TimetablePeriods row. The
 * timetableID, periodID and dayID columns are the keys these lookups match on.
 */
package hk.ralteto.schoolinkdev.models.course;

import com.activeandroid.Model;
import com.activeandroid.annotation.Column;
import com.activeandroid.annotation.Table;
import com.activeandroid.query.Select;
import com.google.gson.JsonArray;
import com.google.gson.JsonObject;

@Table(name = "CourseSchedules")
public class CourseSchedules extends Model {
    @Column(name = "courseScheduleID", unique = true)
    public int courseScheduleID;

    @Column(name = "courseSemesterID")
    public int courseSemesterID;

    @Column(name = "courseTimeID")
    @Deprecated
    public int courseTimeID;

    @Column(name = "coursePeriodID")
    @Deprecated
    public int coursePeriodID;

    @Column(name = "scheduleDay")
    public int scheduleDay;

    @Column(name = "timetableID")
    public int timetableID;

    @Column(name = "periodID")
    public int periodID;

    @Column(name = "dayID")
    public int dayID;


    /**
     * All eight keys are read from each element, including courseTimeID and coursePeriodID. The
     * JSON must still carry them, or getAsInt on the null element throws.
     */
    public static void handleJson(JsonArray jsonArray) {
        for (int i = 0; i < jsonArray.size(); i++) {
            JsonObject jsObj = jsonArray.get(i).getAsJsonObject();
            CourseSchedules courseSchedule = new CourseSchedules();
            courseSchedule.courseScheduleID = jsObj.get("courseScheduleID").getAsInt();
            courseSchedule.courseSemesterID = jsObj.get("courseSemesterID").getAsInt();
            courseSchedule.courseTimeID = jsObj.get("courseTimeID").getAsInt();
            courseSchedule.coursePeriodID = jsObj.get("coursePeriodID").getAsInt();
            courseSchedule.scheduleDay = jsObj.get("scheduleDay").getAsInt();
            courseSchedule.timetableID = jsObj.get("timetableID").getAsInt();
            courseSchedule.periodID = jsObj.get("periodID").getAsInt();
            courseSchedule.dayID = jsObj.get("dayID").getAsInt();
            courseSchedule.save();
        }
    }

    /**
     * Matches on all three IDs together and returns the first matching row, or null. Both
     * timetable and period must be non-null, because their IDs are read before the query runs. The
     * day argument is compared with dayID, not with scheduleDay.
     */
    public static CourseSchedules findSchedule(
            Timetables timetable, TimetablePeriods period, int day) {
        return new Select()
                .from(CourseSchedules.class)
                .where("timetableID = ? AND periodID = ? AND dayID = ?",
                        timetable.timetableID, period.periodID, day)
                .executeSingle()
                ;
    }

    /**
     * Looks the row up by the server's courseScheduleID, not by the ORM's own row ID. Returns null
     * when no row matches.
     */
    public static CourseSchedules findSchedule(int scheduleID) {
        return new Select()
                .from(CourseSchedules.class)
                .where("courseScheduleID = ?", scheduleID)
                .executeSingle()
                ;
    }

    /**
     * Matches on periodID alone, which is enough because that column is unique in
     * TimetablePeriods. Returns null when no such period is stored.
     */
    public TimetablePeriods getCoursePeriod() {
        TimetablePeriods period = new Select()
                .from(TimetablePeriods.class)
                .where("periodID = ?", this.periodID)
                .executeSingle()
                ;

        return period;
    }

}
