/*
 * Holds a mentor group's name together with its students.
 */
package hk.ralteto.schoolinkdev.models.course;

import java.io.Serializable;
import java.util.List;

/**
 * A mentor group and its students, parsed from getMentorGroups; not a database table.
 */
public class MentorGroup implements Serializable {
    public String mentorGroupName;
    /**
     * Each student record keeps its IDs, username, names in three languages and preferred
     * language.
     */
    public List<MentorUsers> students;

    /**
     * The nested type holds one student's fields, exactly as received.
     */
    public static class MentorUsers implements Serializable {
        public int userID;
        public int userTypeID;
        public String username;
        public String nameEng;
        public String nameChi;
        public String nameSChi;
        public String preferredLanguage;
    }
}
