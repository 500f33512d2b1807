/*
 * Stores the periods of each timetable day. TimetableDays.handleJson fills them from JSON, and
 * findPeriods reads them back for one day, ordered by end time.
 */
package hk.ralteto.schoolinkdev.models.course;

import com.activeandroid.Model;
import com.activeandroid.annotation.Column;
import com.activeandroid.annotation.Table;
import com.activeandroid.query.Select;
import com.google.gson.JsonArray;
import com.google.gson.JsonObject;

import java.util.List;

@Table(name = "TimetablePeriods")
public class TimetablePeriods extends Model {
    /**
     * This column is unique across all days, which lets CourseSchedules.getCoursePeriod find a
     * period by this ID alone.
     */
    @Column(name = "periodID", unique = true)
    public int periodID;

    @Column(name = "dayID")
    public int dayID;

    @Column(name = "periodName")
    public String periodName;

    @Column(name = "periodType")
    public String periodType;

    @Column(name = "startTime")
    public String startTime;

    @Column(name = "endTime")
    public String endTime;

    @Column(name = "lastUpdateTime")
    public String lastUpdateTime;

    public static void handleJson(JsonArray jsonArray) {
        for (int i = 0; i < jsonArray.size(); i++) {
            JsonObject jsObj = jsonArray.get(i).getAsJsonObject();
            TimetablePeriods timetablePeriod = new TimetablePeriods();
            timetablePeriod.periodID = jsObj.get("periodID").getAsInt();
            timetablePeriod.dayID = jsObj.get("dayID").getAsInt();
            timetablePeriod.periodName = jsObj.get("periodName").getAsString();
            timetablePeriod.periodType = jsObj.get("periodType").getAsString();
            // Times are stored as strings, and findPeriods sorts endTime as text. That gives time
            // order only when every value has the same width: 09:40 sorts before 10:20, but 9:40
            // would sort after 10:20.
            timetablePeriod.startTime = jsObj.get("startTime").getAsString();
            timetablePeriod.endTime = jsObj.get("endTime").getAsString();
            timetablePeriod.save();
        }
    }

    /**
     * Takes a dayID and returns all periods of that day, ordered by endTime as text.
     */
    public static List<TimetablePeriods> findPeriods(int day) {
        return new Select()
                .from(TimetablePeriods.class)
                .where("dayID = ?", day)
                .orderBy("endTime ASC")
                .execute();
    }
}
