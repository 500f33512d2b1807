/*
 * Turns a JSON array of rooms into CourseRooms rows, saving one row per element.
 */
package hk.ralteto.schoolinkdev.models.course;

import com.activeandroid.Model;
import com.activeandroid.annotation.Column;
import com.activeandroid.annotation.Table;
import com.google.gson.JsonArray;
import com.google.gson.JsonObject;

@Table(name = "CourseRooms")
public class CourseRooms extends Model {
    @Column(name = "roomID", unique = true)
    public int roomID;

    @Column(name = "roomName")
    public String roomName;

    @Column(name = "isEnabled")
    public boolean isEnabled;

    /**
     * Like the other handleJson loops, this opens no transaction and throws on a missing key. It
     * relies on the transaction opened by CourseSemesters.handleJson.
     */
    public static void handleJson(JsonArray jsonArray) {
        for (int i = 0; i < jsonArray.size(); i++) {
            JsonObject jsObj = jsonArray.get(i).getAsJsonObject();
            CourseRooms courseRoom = new CourseRooms();
            courseRoom.roomID = jsObj.get("roomID").getAsInt();
            courseRoom.roomName = jsObj.get("roomName").getAsString();
            // isEnabled arrives as an integer. Only 1 maps to true, so 0, 2 or -1 all give false.
            courseRoom.isEnabled = (jsObj.get("isEnabled").getAsInt() == 1) ? true : false;
            courseRoom.save();
        }
    }
}
