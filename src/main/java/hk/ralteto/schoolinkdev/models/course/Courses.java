/*
 * Replaces the stored courses and their units with the contents of a JSON array, all in one
 * transaction.
 */
package hk.ralteto.schoolinkdev.models.course;

import com.activeandroid.ActiveAndroid;
import com.activeandroid.Model;
import com.activeandroid.annotation.Column;
import com.activeandroid.annotation.Table;
import com.activeandroid.query.Delete;
import com.google.gson.JsonArray;
import com.google.gson.JsonObject;

@Table(name = "Courses")
public class Courses extends Model {
    @Column(name = "courseID", unique = true)
    public int courseID;

    @Column(name = "courseName")
    public String courseName;

    @Column(name = "isEnabled")
    public boolean isEnabled;

    public static void handleJson(JsonArray jsonArray) {
        // beginTransaction is called before the try, so the endTransaction in finally always has a
        // matching begin.
        ActiveAndroid.beginTransaction();
        try {
            // Both tables are cleared inside the same transaction as the inserts. A failure
            // anywhere therefore rolls back to the previous courses and units.
            new Delete().from(Courses.class).execute();
            new Delete().from(CourseUnits.class).execute();
            for (int i = 0; i < jsonArray.size(); i++) {
                JsonObject jsObj = jsonArray.get(i).getAsJsonObject();
                Courses course = new Courses();
                course.courseID = jsObj.get("courseID").getAsInt();
                course.courseName = jsObj.get("courseName").getAsString();
                // Only an integer 1 counts as enabled.
                course.isEnabled = (jsObj.get("isEnabled").getAsInt() == 1) ? true : false;
                course.save();

                // Each course's units are saved right after that course. Every course element
                // needs a courseUnits array, or getAsJsonArray on null throws.
                CourseUnits.handleJson(jsObj.get("courseUnits").getAsJsonArray());
            }
            ActiveAndroid.setTransactionSuccessful();
        } catch (Exception e) {
            // The exception is only logged, so the caller gets no sign that the import was rolled
            // back.
            e.printStackTrace();
        } finally {
            ActiveAndroid.endTransaction();
        }
    }
}
