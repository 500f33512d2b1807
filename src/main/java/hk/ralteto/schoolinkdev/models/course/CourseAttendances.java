/*
 * Holds one attendance entry as plain public fields. Its helpers test attendanceFlag against four
 * fixed codes, pick the localized name through LanguageHelper, and format recordTime for display.
 * It extends no ORM model, so nothing here saves it to the database.
 */
package hk.ralteto.schoolinkdev.models.course;

import hk.ralteto.schoolinkdev.helpers.DateTimeHelper;
import hk.ralteto.schoolinkdev.helpers.LanguageHelper;

import java.io.Serializable;
import java.util.Locale;

import org.joda.time.DateTime;
import org.joda.time.format.DateTimeFormat;

public class CourseAttendances implements Serializable {
    /**
     * These are the codes stored in attendanceFlag. Any other value makes all four is...() checks
     * return false.
     */
    public static final int ATT_FLAG_DISABLED = -1;
    public static final int ATT_FLAG_NORMAL = 0;
    public static final int ATT_FLAG_LATE = 1;
    public static final int ATT_FLAG_ABSENT = 2;

    public int userID;
    public String nameEng;
    public String nameChi;
    public String nameSChi;
    public String userPic;
    public String recordTime;
    public int attendanceFlag;
    public String semesterCalendarID;

    public boolean isNormal() {
        return this.attendanceFlag == ATT_FLAG_NORMAL;
    }
    public boolean isLate() {
        return this.attendanceFlag == ATT_FLAG_LATE;
    }
    public boolean isAbsent() {
        return this.attendanceFlag == ATT_FLAG_ABSENT;
    }
    public boolean isDisabled() {
        return this.attendanceFlag == ATT_FLAG_DISABLED;
    }

    public String getName() {
        return LanguageHelper.pickLocalizedText(this.nameEng, this.nameChi, this.nameSChi);
    }

    public String getRecordTime() {
        // An all-zero timestamp string means no time was recorded and is shown as three dashes.
        // Any other value is parsed by DateTimeHelper and printed as hour and minute only, so a
        // parsed time of 08:05:30 prints as 08:05. A null recordTime throws here.
        if (this.recordTime.equals("00-00-00 00:00:00")) {
            return "---";
        } else {
            DateTime dt = DateTimeHelper.getFormattedDateTime(this.recordTime);
            return DateTimeFormat.forPattern("HH:mm").withLocale(Locale.getDefault()).print(dt);
        }
    }

}
