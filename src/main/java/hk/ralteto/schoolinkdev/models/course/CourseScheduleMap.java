/*
 * Links a schedule entry to its course group and room, each nested object carrying only a display
 * name.
 */
package hk.ralteto.schoolinkdev.models.course;

import java.io.Serializable;

/**
 * One lesson of a course schedule, parsed from getCourseSchedules; not a database table.
 */
public class CourseScheduleMap implements Serializable {
    public int mapID;
    public int courseScheduleID;
    public CourseGroup courseGroup;
    public Room room;

    public CourseGroup getCourseGroup() {
        return this.courseGroup;
    }

    /**
     * Despite the name, this returns the single room that the lesson takes place in.
     */
    public Room getCourseRooms() {
        return this.room;
    }

    /**
     * Only the group name is read from the nested group object.
     */
    public static class CourseGroup implements Serializable {
        public String courseGroupName;
    }

    /**
     * Only the room name is read from the nested room object.
     */
    public static class Room implements Serializable {
        public String roomName;
    }
}
