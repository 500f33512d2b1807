/*
 * Stores the semester's calendar dates, each linked to the timetable and day it uses, and converts
 * a stored date for display or to a java.util.Calendar. All columns, IDs included, are kept as
 * strings, so findCalendar matches the date text exactly.
 */
package hk.ralteto.schoolinkdev.models.course;

import com.activeandroid.Model;
import com.activeandroid.annotation.Column;
import com.activeandroid.annotation.Table;
import com.activeandroid.query.Select;
import com.google.gson.JsonArray;
import com.google.gson.JsonObject;

import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.Calendar;
import java.util.Date;
import java.util.Locale;

import org.joda.time.DateTime;

@Table(name = "SemesterCalendars")
public class SemesterCalendars extends Model {

    @Column(name = "calendarID", unique = true)
    public String calendarID;

    @Column(name = "customerID")
    public String customerID;

    @Column(name = "semesterID")
    public String semesterID;

    @Column(name = "timetableID")
    public String timetableID;

    @Column(name = "dayID")
    public String dayID;

    /**
     * This is the text that convert2JavaCalendar parses as yyyy-MM-dd. findCalendar compares it
     * character for character, so callers must pass the same zero-padded form.
     */
    @Column(name = "calendarDate")
    public String calendarDate;

    public static void handleJson(JsonArray jsonArray) {
        for (int i = 0; i < jsonArray.size(); i++) {
            JsonObject jsObj = jsonArray.get(i).getAsJsonObject();
            SemesterCalendars calendar = new SemesterCalendars();
            calendar.calendarID = jsObj.get("calendarID").getAsString();
            calendar.customerID = jsObj.get("customerID").getAsString();
            calendar.semesterID = jsObj.get("semesterID").getAsString();
            calendar.timetableID = jsObj.get("timetableID").getAsString();
            calendar.dayID = jsObj.get("dayID").getAsString();
            calendar.calendarDate = jsObj.get("calendarDate").getAsString();
            calendar.save();
        }
    }

    /**
     * Returns the first row whose calendarDate text equals the argument, or null when there is
     * none.
     */
    public static SemesterCalendars findCalendar(String date) {
        return new Select()
                .from(SemesterCalendars.class)
                .where("calendarDate = ?", date)
                .executeSingle();
    }

    public String calendarDateDisplay() {
        // Joda reads the string as an ISO date, so a yyyy-MM-dd value works and any other form
        // throws. The month abbreviation in the output follows the default locale.
        DateTime dt = new DateTime(this.calendarDate);
        return dt.toString("dd MMM yyyy");
    }

    public Calendar convert2JavaCalendar() {
        // The Calendar starts at the current moment. A successful parse replaces it with midnight
        // of the stored date in the default time zone.
        Calendar calendar = Calendar.getInstance();

        // parse "yyyy-MM-dd"; on failure the current time is kept
        SimpleDateFormat format1 = new SimpleDateFormat("yyyy-MM-dd", Locale.TRADITIONAL_CHINESE);
        Date date;

        try {
            // A null calendarDate throws NullPointerException here instead of reaching the
            // ParseException branch.
            date = format1.parse(this.calendarDate);
            calendar.setTime(date);
        } catch (ParseException e) {
            e.printStackTrace();
        }

        return calendar;
    }

}
