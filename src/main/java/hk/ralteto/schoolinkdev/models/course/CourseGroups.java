/*
 * Turns a server JSON array of course groups into rows of the courseGroup table, saving one row
 * per element.
 */
package hk.ralteto.schoolinkdev.models.course;

import com.activeandroid.Model;
import com.activeandroid.annotation.Column;
import com.activeandroid.annotation.Table;
import com.google.gson.JsonArray;
import com.google.gson.JsonObject;

@Table(name = "courseGroup")
public class CourseGroups extends Model {
    /**
     * This column is unique. CourseSemesters.handleJson empties this table before calling
     * handleJson, so a resync does not meet IDs that are already stored.
     */
    @Column(name = "courseGroupID", unique = true)
    public int courseGroupID;

    @Column(name = "courseGroupName")
    public String courseGroupName;

    @Column(name = "courseSemesterID")
    public int courseSemesterID;

    @Column(name = "courseUnitID")
    public int courseUnitID;

    /**
     * Every element must hold all four keys. For a missing key, Gson's get returns null and the
     * following getAs call throws, and any earlier elements have already been saved. No
     * transaction is opened here, so the caller's transaction decides whether those saves are
     * kept.
     */
    public static void handleJson(JsonArray jsonArray) {
        for (int i = 0; i < jsonArray.size(); i++) {
            JsonObject jsObj = jsonArray.get(i).getAsJsonObject();
            CourseGroups courseGroup = new CourseGroups();
            courseGroup.courseGroupID = jsObj.get("courseGroupID").getAsInt();
            courseGroup.courseGroupName = jsObj.get("courseGroupName").getAsString();
            courseGroup.courseSemesterID = jsObj.get("courseSemesterID").getAsInt();
            courseGroup.courseUnitID = jsObj.get("courseUnitID").getAsInt();
            courseGroup.save();
        }
    }
}
