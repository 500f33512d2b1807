/*
 * Holds the semester record and drives the whole course-data resync. handleJson first deletes
 * every row in eight related tables in one transaction. In a second transaction it saves the
 * semester and hands each nested array to another model's handleJson, and those methods save
 * without opening transactions of their own. getActiveSemester reads back the first semester row
 * the query returns.
 */
package hk.ralteto.schoolinkdev.models.course;

import com.activeandroid.ActiveAndroid;
import com.activeandroid.Model;
import com.activeandroid.annotation.Column;
import com.activeandroid.annotation.Table;
import com.activeandroid.query.Delete;
import com.activeandroid.query.Select;
import com.google.gson.JsonObject;

import hk.ralteto.schoolinkdev.helpers.APIHelper;

@Table(name = "CourseSemesters")
public class CourseSemesters extends Model {

    @Column(name = "courseSemesterID", unique = true)
    public int courseSemesterID;

    @Column(name = "semesterID")
    public int semesterID;

    @Column(name = "semesterName")
    public String semesterName;

    @Column(name = "startDate")
    public String startDate;

    @Column(name = "endDate")
    public String endDate;

    @Column(name = "classType")
    public String classType;

    @Column(name = "datesPerWeek")
    public String datesPerWeek;

    @Column(name = "datesPerCycle")
    public String datesPerCycle;

    @Column(name = "saturdayType")
    public String saturdayType;

    @Column(name = "isEnabled")
    public boolean isEnabled;

    /**
     * Uses no filter or order. handleJson leaves at most one semester row, so this returns the
     * imported semester, or null before any import.
     */
    public static CourseSemesters getActiveSemester() {
        return new Select()
                .from(CourseSemesters.class)
                .executeSingle();
    }

    public static void handleJson(JsonObject jsObj) {
        // clear the whole local copy
        try {
            // The deletes run in their own transaction and are committed before the import starts.
            // If the import below then fails, the tables are left empty rather than holding a mix
            // of old and new rows.
            ActiveAndroid.beginTransaction();
            new Delete().from(CourseSemesters.class).execute();
            new Delete().from(CourseSchedules.class).execute();
            new Delete().from(CourseGroups.class).execute();
            new Delete().from(CourseRooms.class).execute();
            // Courses and CourseUnits are not cleared here; Courses.handleJson empties those
            // tables itself.
            new Delete().from(Timetables.class).execute();
            new Delete().from(TimetableDays.class).execute();
            new Delete().from(TimetablePeriods.class).execute();
            new Delete().from(SemesterCalendars.class).execute();
            ActiveAndroid.setTransactionSuccessful();
        } catch (Exception e) {
           e.printStackTrace();
        } finally {
            ActiveAndroid.endTransaction();
        }

        // retrieve from JSON
        try {
            ActiveAndroid.beginTransaction();
            CourseSemesters courseSemester = new CourseSemesters();
            courseSemester.courseSemesterID = jsObj.get("courseSemesterID").getAsInt();
            courseSemester.semesterID = jsObj.get("semesterID").getAsInt();
            courseSemester.semesterName = jsObj.get("semesterName").getAsString();
            courseSemester.startDate = jsObj.get("startDate").getAsString();
            courseSemester.endDate = jsObj.get("endDate").getAsString();
            courseSemester.classType = jsObj.get("classType").getAsString();
            courseSemester.datesPerWeek = jsObj.get("datesPerWeek").getAsString();
            courseSemester.datesPerCycle = APIHelper.getString(jsObj.get("datesPerCycle"));
            courseSemester.saturdayType = jsObj.get("saturdayType").getAsString();
            // Only an integer 1 counts as enabled.
            courseSemester.isEnabled = (jsObj.get("isEnabled").getAsInt() == 1) ? true : false;
            courseSemester.save();

            // Timetables.handleJson also saves the nested days and periods, so this one call
            // refills all three timetable tables.
            Timetables.handleJson(jsObj.get("timetables").getAsJsonArray());
            SemesterCalendars.handleJson(jsObj.get("semesterCalendars").getAsJsonArray());

            CourseSchedules.handleJson(jsObj.get("courseSchedules").getAsJsonArray());

            CourseGroups.handleJson(jsObj.get("courseGroups").getAsJsonArray());
            CourseRooms.handleJson(jsObj.get("courseRooms").getAsJsonArray());

            ActiveAndroid.setTransactionSuccessful();
        } catch (Exception e) {
            e.printStackTrace();
        } finally {
            ActiveAndroid.endTransaction();
        }
    }

}
