/*
 * Saves course units from a JSON array, each linked to its parent course by courseID.
 */
package hk.ralteto.schoolinkdev.models.course;

import com.activeandroid.Model;
import com.activeandroid.annotation.Column;
import com.activeandroid.annotation.Table;
import com.google.gson.JsonArray;
import com.google.gson.JsonObject;

@Table(name = "CourseUnits")
public class CourseUnits extends Model {
    @Column(name = "courseUnitID", unique = true)
    public int courseUnitID;

    @Column(name = "courseID")
    public int courseID;

    @Column(name = "courseUnitCode")
    public String courseUnitCode;

    @Column(name = "courseUnitName")
    public String courseUnitName;

    /**
     * Called once per course from Courses.handleJson, inside that method's transaction and after
     * the parent course is saved. It deletes no old rows, which is why Courses.handleJson empties
     * the table first. A missing key throws and rolls back the whole courses import.
     */
    public static void handleJson(JsonArray jsonArray) {
        for (int i = 0; i < jsonArray.size(); i++) {
            JsonObject jsObj = jsonArray.get(i).getAsJsonObject();
            CourseUnits courseUnit = new CourseUnits();
            courseUnit.courseUnitID = jsObj.get("courseUnitID").getAsInt();
            courseUnit.courseID = jsObj.get("courseID").getAsInt();
            courseUnit.courseUnitCode = jsObj.get("courseUnitCode").getAsString();
            courseUnit.courseUnitName = jsObj.get("courseUnitName").getAsString();
            courseUnit.save();
        }
    }
}
