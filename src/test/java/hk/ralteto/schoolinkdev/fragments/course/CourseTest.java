/*
 * Drives the course screens under Robolectric for teacher, student, parent and mentor logins,
 * using the AppDriver rule and the AttendanceScreens helpers. Many tests first pick a seeded
 * school day with schoolDay and rewrite app.server's records for that day. They then walk the
 * timetable pager, the attendance form or the reports. Each test compares the rows the screens
 * build with the server's tables and with the parameters of the last recorded request. Failure
 * cases route an endpoint to an error or an HTTP status before the screen that calls it is opened.
 */
package hk.ralteto.schoolinkdev.fragments.course;

import static hk.ralteto.schoolinkdev.fragments.attendance.AttendanceScreens.login;
import static hk.ralteto.schoolinkdev.fragments.attendance.AttendanceScreens.rows;
import static hk.ralteto.schoolinkdev.fragments.attendance.AttendanceScreens.schoolDay;
import static hk.ralteto.schoolinkdev.fragments.attendance.AttendanceScreens.token;
import static java.util.Arrays.asList;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.support.v4.app.Fragment;
import android.view.View;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.TextView;

import com.activeandroid.query.Select;
import com.google.gson.JsonElement;
import com.google.gson.JsonObject;

import hk.ralteto.schoolinkdev.AppDriver;
import hk.ralteto.schoolinkdev.R;
import hk.ralteto.schoolinkdev.fragments.course.mentor.MentorGroupSelectionFragment;
import hk.ralteto.schoolinkdev.fragments.course.mentor.MentorGroupStudentSelectionFragment;
import hk.ralteto.schoolinkdev.fragments.course.report.CourseReportMainFragment;
import hk.ralteto.schoolinkdev.fragments.course.report.CourseUnitDetailPagerFragment;
import hk.ralteto.schoolinkdev.fragments.course.report.teacher.TeacherCourseReportLessonDetails;
import hk.ralteto.schoolinkdev.fragments.course.report.teacher.TeacherCourseReportLessonOverViewFragment;
import hk.ralteto.schoolinkdev.fragments.course.report.teacher.TeacherCourseReportMainFragment;
import hk.ralteto.schoolinkdev.fragments.course.user.SPCoursePagerFragment;
import hk.ralteto.schoolinkdev.fragments.course.user.parent.ParentSelectStudentListFragment;
import hk.ralteto.schoolinkdev.models.course.CourseSemesters;
import hk.ralteto.schoolinkdev.models.course.CourseUnits;
import hk.ralteto.schoolinkdev.models.course.SemesterCalendars;

import java.time.DayOfWeek;
import java.time.LocalDate;
import java.time.format.DateTimeFormatter;
import java.util.ArrayList;
import java.util.List;
import java.util.Locale;

import org.junit.Rule;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import standin.SchoolServer;

@RunWith(RobolectricTestRunner.class)
public class CourseTest {
    /**
     * Formats a date as a timetable tab label: two-digit day, English short month name, then the
     * four-digit year. The fixed locale keeps month names the same on any machine.
     */
    static final DateTimeFormatter TAB = DateTimeFormatter.ofPattern("dd MMM yyyy", Locale.ENGLISH);
    /**
     * The teacher's timetable shows a lesson as the group name and the room on two lines, so the
     * row is matched as one whole text.
     */
    static final String MATHEMATICS = "4A Mathematics\nRoom 401";

    @Rule
    public AppDriver app = new AppDriver();

    /**
     * Opens the course menu from the drawer and waits until its list has rows, because the menu
     * fills after the screen appears.
     */
    private void openCourseAs(String username, String password) throws InterruptedException {
        login(app, username, password);
        app.drawer("Course");
        app.waitForScreen(CourseMainFragment.class);
        app.waitUntil("the course menu", () -> !rows(app).isEmpty());
    }

    /** The page of a pager (a child of the screen) that shows the given date, once it is there. */
    private View page(String date) throws InterruptedException {
        app.waitUntil("the page of " + date, () -> pageOrNull(date) != null);
        return pageOrNull(date);
    }

    private View pageOrNull(String date) {
        // A pager keeps the pages beside the current one as child fragments too. So a page is
        // matched on its calendarDate argument, the ISO yyyy-MM-dd text that LocalDate.toString
        // gives, not on its position. Fragments with no view yet are skipped.
        for (Fragment f : app.screen().getChildFragmentManager().getFragments()) {
            if (f.getView() != null && date.equals(f.getArguments().getString("calendarDate"))) return f.getView();
        }
        return null;
    }

    /** Each row's text in one of the list's row views. */
    private static List<String> texts(ListView list, int id) {
        List<String> texts = new ArrayList<>();
        // A list whose adapter is not set yet gives an empty result instead of failing, so callers
        // can poll it. Each row is built anew through getView with no view to reuse.
        for (int i = 0; list.getAdapter() != null && i < list.getAdapter().getCount(); i++) {
            texts.add(((TextView) list.getAdapter().getView(i, null, list).findViewById(id)).getText().toString());
        }
        return texts;
    }

    /** The mathematics lessons (group 1) of the weekday's timetable. */
    private List<String> mathematicsMapIDs(LocalDate day) {
        List<String> ids = new ArrayList<>();
        // dayID is compared with the ISO day number, Monday 1 to Sunday 7, so a Monday date
        // selects the maps whose dayID is 1.
        for (JsonObject map : app.server.where("courseScheduleMaps", "dayID", day.getDayOfWeek().getValue())) {
            if (map.get("courseGroupID").getAsInt() == 1) ids.add(map.get("mapID").getAsString());
        }
        return ids;
    }

    private void openLesson(LocalDate day) throws InterruptedException {
        // Goes through the timetable pager, picks the day's tab by its TAB label, then taps the
        // mathematics row on that day's page.
        app.clickText("Course timetable");
        app.waitForScreen(CoursePagerFragment.class);
        app.clickText(day.format(TAB));
        tapMathematics(day);
    }

    /** Taps the day's mathematics lesson in that day's page (the pages beside it show other days). */
    private void tapMathematics(LocalDate day) throws InterruptedException {
        ListView list = page(day.toString()).findViewById(android.R.id.list);
        app.waitUntil("the lesson", () -> texts(list, android.R.id.text2).contains(MATHEMATICS));
        // The first row with the lesson text is tapped. The same index is passed as both position
        // and id, with a fresh row view from the adapter.
        int position = texts(list, android.R.id.text2).indexOf(MATHEMATICS);
        list.performItemClick(list.getAdapter().getView(position, null, list), position, position);
        app.idle(0);
    }

    private String stats() {
        // Reads the form's counts line, shown as "Normal: n Late: n Absent: n".
        return app.<TextView>view(R.id.attendanceStat).getText().toString();
    }

    @Test
    public void courseMenuSyncsTheActiveSemester() throws Exception {
        openCourseAs("teacher", "teacher123");
        assertEquals(asList("Course timetable", "Course attendance", "Mentor groups", "Course activities"), rows(app));
        // Once the menu is open, the local tables hold the server's active semester and every one
        // of its calendar rows, plus six course units.
        assertEquals(app.server.db.getAsJsonObject("courseSemester").get("endDate").getAsString(), CourseSemesters.getActiveSemester().endDate);
        assertEquals(app.server.table("semesterCalendars").size(), new Select().from(SemesterCalendars.class).execute().size());
        assertEquals(6, new Select().from(CourseUnits.class).execute().size());
    }

    @Test
    public void teacherMarksALessonAndTheMarksAreReadBack() throws Exception {
        // The day is today or earlier, so the lesson opens for marking. A day more than two weeks
        // back is refused, as lessonPastTheTimeLimitCannotBeMarked expects.
        LocalDate day = schoolDay(app, d -> !d.isAfter(LocalDate.now()));
        openCourseAs("teacher", "teacher123");
        app.clickText("Course timetable");
        app.waitForScreen(CoursePagerFragment.class);
        // the semester's last day has its page too
        assertNotNull(app.viewWithText(LocalDate.parse(CourseSemesters.getActiveSemester().endDate).format(TAB)));
        app.activity.onBackPressed();
        openLesson(day);
        app.waitForScreen(CourseAttendanceFragment.class);
        app.waitUntil("the class", () -> app.viewWithText("Lee Ka Yan") != null);
        // The absent button marks the whole class absent after an OK. Tapping one pupil then turns
        // that pupil normal, so five pupils give Normal 1, Absent 4.
        app.click(R.id.absentButton);
        app.clickText("OK");
        app.clickText("Chan Siu Ming");
        assertEquals("Normal: 1 Late: 0 Absent: 4", stats());
        shadowOf(app.activity).clickMenuItem(R.id.save_attendance);
        app.waitUntil("the saved message", () -> app.viewWithText("The attendance has been saved.") != null);
        // The save sends each pupil's flag as participants[userID]: "0" for the pupil tapped back
        // to normal, "2" for the absent ones. The teacher is sent as 201.
        SchoolServer.Request save = app.lastRequest("/api/saveCourseAttendances");
        assertEquals("201", save.param("teacherUserID"));
        assertEquals("0", save.param("participants[301]"));
        assertEquals("2", save.param("participants[305]"));
        app.clickText("OK");
        app.activity.onBackPressed();
        app.waitForScreen(CoursePagerFragment.class);
        // Reopening the lesson from the pager shows the same counts, so the marks are read back
        // from the server and not kept on the form.
        tapMathematics(day);
        app.waitForScreen(CourseAttendanceFragment.class);
        app.waitUntil("the stored marks", () -> app.viewWithText("Normal: 1 Late: 0 Absent: 4") != null);
    }

    @Test
    public void studentSeesTheDayWithMarksAndCheckInTimes() throws Exception {
        // A past Monday is picked so that the page has recorded check-in and leave times, and the
        // Sunday tab before it reads as a holiday.
        LocalDate monday = schoolDay(app, d -> d.getDayOfWeek() == DayOfWeek.MONDAY && d.isBefore(LocalDate.now()));
        // One record object is shared by every key. Flag 2 is the value the row later shows as a
        // cross.
        JsonObject absent = new JsonObject();
        absent.addProperty("attendanceFlag", 2);
        absent.addProperty("recordTime", "00-00-00 00:00:00");
        for (String mapID : mathematicsMapIDs(monday)) {
            // Records are keyed as yyyyMMdd/mapID/userID. 301 is the student who logs in below, so
            // every mathematics lesson that Monday is stored as absent for them.
            app.server.db.getAsJsonObject("courseAttendanceRecords").add(monday.format(DateTimeFormatter.BASIC_ISO_DATE) + "/" + mapID + "/301", absent);
        }
        openCourseAs("student", "student123");
        assertEquals(asList("Course timetable", "Course attendance"), rows(app));
        app.clickText("Course timetable");
        app.waitForScreen(SPCoursePagerFragment.class);
        assertNotNull(app.viewWithText(monday.minusDays(1).format(TAB) + " Holiday"));
        app.clickText(monday.format(TAB) + " Monday");
        View page = page(monday.toString());
        ListView list = page.findViewById(android.R.id.list);
        // The lessons and the check-in time load separately, so the wait covers both before any
        // row is read.
        app.waitUntil("the lessons and the check-in", () -> texts(list, android.R.id.text2).contains("ENG4 - English Language")
                && ((TextView) page.findViewById(R.id.tv_timeToSchoolData)).getText().toString().startsWith("07:"));
        // The list has eight rows: six periods and two breaks, each with its name and times on two
        // lines. Breaks have an empty lesson text.
        assertEquals(asList("Period 1\n08:30 - 09:10", "Period 2\n09:10 - 09:50", "Recess\n09:50 - 10:10", "Period 3\n10:10 - 10:50",
                "Period 4\n10:50 - 11:30", "Lunch\n11:30 - 12:30", "Period 5\n12:30 - 13:10", "Period 6\n13:10 - 13:50"), texts(list, android.R.id.text1));
        assertEquals(asList("MATH4 - Mathematics", "MATH4 - Mathematics", "", "ENG4 - English Language", "CHI4 - Chinese Language", "",
                "GS4 - General Studies", "MUS4 - Music"), texts(list, android.R.id.text2));
        // The student's rows keep the room in a separate view instead of the second text line used
        // on the teacher's timetable.
        assertEquals("Room 401", texts(list, R.id.roomName).get(0));
        ImageView mark = list.getAdapter().getView(0, null, list).findViewById(R.id.attendance_mark);
        // The first row is a mathematics lesson seeded as absent, so its mark is the cross
        // drawable.
        assertEquals(R.drawable.cross, shadowOf(mark.getDrawable()).getCreatedFromResId());
        assertTrue(((TextView) page.findViewById(R.id.tv_timeToSchoolData)).getText().toString().matches("07:\\d\\d"));
        assertTrue(((TextView) page.findViewById(R.id.tv_timeToLeaveData)).getText().toString().matches("15:\\d\\d"));
    }

    @Test
    public void studentOpensTheAttendanceReportOfAUnit() throws Exception {
        LocalDate day = schoolDay(app, d -> d.isBefore(LocalDate.now()));
        List<String> maps = mathematicsMapIDs(day);
        JsonObject records = app.server.db.getAsJsonObject("courseAttendanceRecords"), punctual = new JsonObject();
        List<String> allMaths = new ArrayList<>();
        app.server.where("courseScheduleMaps", "courseGroupID", 1).forEach(map -> allMaths.add(map.get("mapID").getAsString()));
        // Every existing mathematics record of user 301, on any day, is removed first;
        // key.split("/")[1] is the mapID part of the key. What remains for that user is only the
        // records added below, so the counts depend on the chosen day alone.
        records.keySet().removeIf(key -> key.endsWith("/301") && allMaths.contains(key.split("/")[1]));
        punctual.addProperty("attendanceFlag", 0);
        // Flag 0 with a record time at the day's 08:30 makes each of that day's mathematics
        // lessons count as attended.
        punctual.addProperty("recordTime", day + " 08:30:00");
        for (String mapID : maps) records.add(day.format(DateTimeFormatter.BASIC_ISO_DATE) + "/" + mapID + "/301", punctual);
        openCourseAs("student", "student123");
        app.clickText("Course attendance");
        app.waitForScreen(CourseReportMainFragment.class);
        app.clickText("MATH4\nMathematics");
        app.waitForScreen(CourseUnitDetailPagerFragment.class);
        View page = app.screen().getChildFragmentManager().getFragments().get(0).getView();
        assertEquals("MATH4\nMathematics", ((TextView) page.findViewById(R.id.title)).getText().toString());
        // Attended hours equal the number of mathematics lessons seeded on the day; for example,
        // two seeded lessons give "2". Total course hours equal the number of lesson rows listed.
        assertEquals(Integer.toString(maps.size()), ((TextView) page.findViewById(R.id.totalAttendanceHours)).getText().toString());
        ListView lessons = page.findViewById(R.id.listView);
        assertEquals(Integer.toString(lessons.getAdapter().getCount()), ((TextView) page.findViewById(R.id.totalCourseHours)).getText().toString());
        List<String> dates = texts(lessons, R.id.date), hours = texts(lessons, R.id.hourCount);
        // Each row is one lesson: rows on the chosen day show 1 hour, all others 0.
        for (int i = 0; i < dates.size(); i++) assertEquals(dates.get(i).equals(day.toString()) ? "1" : "0", hours.get(i));
        assertEquals("301", app.lastRequest("/api/getAttendanceReport").param("userID"));
    }

    @Test
    public void teacherFollowsCourseReportsDownToALesson() throws Exception {
        openCourseAs("teacher", "teacher123");
        app.clickText("Course attendance");
        app.waitForScreen(TeacherCourseReportMainFragment.class);
        app.waitUntil("the groups", () -> rows(app).equals(asList("4A Mathematics", "4A General Studies")));
        app.clickText("4A Mathematics");
        app.waitForScreen(TeacherCourseReportLessonOverViewFragment.class);
        String lesson = rows(app).get(0);
        app.clickText(lesson);
        app.waitForScreen(TeacherCourseReportLessonDetails.class);
        app.waitUntil("the class", () -> app.viewWithText("Lee Ka Yan") != null);
        // An overview row starts with an ISO date. Its first ten characters with the dashes
        // removed give the yyyyMMdd calendarID that the details request sends.
        assertEquals(lesson.substring(0, 10).replace("-", ""), app.lastRequest("/api/getCourseAttendances").param("calendarID"));
    }

    @Test
    public void mentorOpensTheCourseScreensOfAStudent() throws Exception {
        openCourseAs("teacher", "teacher123");
        app.clickText("Mentor groups");
        app.waitForScreen(MentorGroupSelectionFragment.class);
        app.clickText("4A Mentor Group");
        app.waitForScreen(MentorGroupStudentSelectionFragment.class);
        assertEquals(asList("student", "lee.ka.yan", "ho.chun.kit"), rows(app));
        app.clickText("lee.ka.yan");
        app.waitForScreen(CourseMainFragment.class);
        // Picking a pupil opens the same course menu with the pupil's name in the title and only
        // the two pupil entries.
        app.waitUntil("the student's course menu", () -> rows(app).equals(asList("Course timetable", "Course attendance")));
        assertNotNull(app.viewWithText("Course - Lee Ka Yan"));
        app.clickText("Course attendance");
        app.waitForScreen(CourseReportMainFragment.class);
        // lastRequest can be null before the report is asked for, so it is checked first. 302 is
        // the chosen pupil's user ID.
        app.waitUntil("the student's report", () -> app.lastRequest("/api/getAttendanceReport") != null
                && "302".equals(app.lastRequest("/api/getAttendanceReport").param("userID")));
    }

    @Test
    public void teacherOpensCourseActivities() throws Exception {
        openCourseAs("teacher", "teacher123");
        app.clickText("Course activities");
        app.waitForScreen(CourseActivityAttendanceFragment.class);
        String url = app.loadedUrl();
        // The activities page is loaded with the login token and the teacher's user ID, 201, as
        // query parameters.
        assertEquals("https://127.0.0.1:8443/en/courseActivity/mainMenu?access_token=" + token(app) + "&userID=201", url);
    }

    @Test
    public void parentChoosesTheChildForCourses() throws Exception {
        login(app, "parent", "parent123");
        app.drawer("Course");
        app.waitForScreen(ParentSelectStudentListFragment.class);
        app.clickText("Chan Siu Ming");
        app.waitForScreen(CourseMainFragment.class);
        app.waitUntil("the child's course menu", () -> rows(app).equals(asList("Course timetable", "Course attendance")));
        assertNotNull(app.viewWithText("Course - Chan Siu Ming"));
        app.clickText("Course timetable");
        app.waitForScreen(SPCoursePagerFragment.class);
        app.waitUntil("the child's lessons", () -> app.lastRequest("/api/getCourseSchedules") != null);
        assertEquals("301", app.lastRequest("/api/getCourseSchedules").param("userID"));
    }

    @Test
    public void lessonPastTheTimeLimitCannotBeMarked() throws Exception {
        // The day is more than fourteen days back. Opening its lesson shows the time limit message
        // and stays on the pager.
        LocalDate day = schoolDay(app, d -> d.isBefore(LocalDate.now().minusDays(14)));
        openCourseAs("teacher", "teacher123");
        openLesson(day);
        app.waitUntil("the error", () -> app.viewWithText("Attendance time limit exceed. Selected Period attendance taking had been disabled") != null);
        assertTrue(app.screen() instanceof CoursePagerFragment);
    }

    @Test
    public void failedSaveShowsTheErrorAndStoresNothing() throws Exception {
        LocalDate day = schoolDay(app, d -> !d.isAfter(LocalDate.now()));
        openCourseAs("teacher", "teacher123");
        openLesson(day);
        app.waitForScreen(CourseAttendanceFragment.class);
        app.waitUntil("the class", () -> app.viewWithText("Lee Ka Yan") != null);
        // deepCopy keeps a snapshot; comparing against the live object itself would always be
        // equal.
        JsonObject before = app.server.db.getAsJsonObject("courseAttendanceRecords").deepCopy();
        // Clearing the group's teacherUserID on the server makes the save refused, as the failure
        // message shows.
        app.server.first("courseGroups", "courseGroupID", 1).addProperty("teacherUserID", 0);
        app.clickText("Lee Ka Yan");
        shadowOf(app.activity).clickMenuItem(R.id.save_attendance);
        app.waitUntil("the failure", () -> app.viewWithText("The attendance could not be saved.") != null);
        assertEquals(before, app.server.db.getAsJsonObject("courseAttendanceRecords"));
    }

    @Test
    public void reportsThatFailToLoadLeaveNoSpinner() throws Exception {
        app.server.route("POST /api/getAttendanceReportTeacher", r -> SchoolServer.failure("Not available"));
        openCourseAs("teacher", "teacher123");
        app.clickText("Course attendance");
        app.waitForScreen(TeacherCourseReportMainFragment.class);
        // A failed load still leaves an empty adapter on the list, and the progress bar must be
        // gone.
        app.waitUntil("the empty list", () -> ((ListView) app.screen().getView().findViewById(android.R.id.list)).getAdapter() != null);
        app.waitUntil("the spinner to stop", () -> app.view(R.id.mainProgressBar).getVisibility() == View.GONE);
        // a student's report, through the mentor groups, fails as well
        app.server.route("POST /api/getAttendanceReport", r -> SchoolServer.failure("Not available"));
        app.activity.onBackPressed();
        app.clickText("Mentor groups");
        app.clickText("4A Mentor Group");
        app.clickText("lee.ka.yan");
        app.waitUntil("the student's course menu", () -> rows(app).equals(asList("Course timetable", "Course attendance")));
        app.clickText("Course attendance");
        app.waitForScreen(CourseReportMainFragment.class);
        // The spinner is checked only after the report request has been made.
        app.waitUntil("the report request", () -> app.lastRequest("/api/getAttendanceReport") != null);
        app.waitUntil("the spinner to stop", () -> app.view(R.id.mainProgressBar).getVisibility() == View.GONE);
        // not answered, it says so
        app.server.route("POST /api/getAttendanceReport", r -> SchoolServer.status(500));
        // An HTTP 500, unlike a failure answer, ends in the "Network error" message.
        app.activity.onBackPressed();
        app.clickText("Course attendance");
        app.waitUntil("the error", () -> app.viewWithText("Network error") != null);
    }

    @Test
    public void teacherReportThatFailsOnTheServerLeavesNoSpinner() throws Exception {
        app.server.route("POST /api/getAttendanceReportTeacher", r -> SchoolServer.status(500));
        openCourseAs("teacher", "teacher123");
        app.clickText("Course attendance");
        app.waitForScreen(TeacherCourseReportMainFragment.class);
        app.waitUntil("the spinner to stop", () -> app.view(R.id.mainProgressBar).getVisibility() == View.GONE);
        app.waitUntil("the error", () -> app.viewWithText("Network error") != null);
    }

    @Test
    public void markAllAndSaveBeforeTheClassHasLoadedDoNothing() throws Exception {
        app.server.route("POST /api/getCourseAttendances", r -> SchoolServer.failure("Not available"));
        openCourseAs("teacher", "teacher123");
        openLesson(schoolDay(app, d -> !d.isAfter(LocalDate.now())));
        app.waitForScreen(CourseAttendanceFragment.class);
        app.waitUntil("the request", () -> app.lastRequest("/api/getCourseAttendances") != null);
        app.click(R.id.absentButton);
        app.clickText("OK");
        shadowOf(app.activity).clickMenuItem(R.id.save_attendance);
        // With the class list failing, the form has no pupils. Marking all absent and saving then
        // send no save request.
        assertNull(app.lastRequest("/api/saveCourseAttendances"));
    }

    @Test
    public void breaksWithoutASchedulePutNoLessonInTheWrongRow() throws Exception {
        LocalDate monday = schoolDay(app, d -> d.getDayOfWeek() == DayOfWeek.MONDAY && d.isBefore(LocalDate.now()));
        for (String type : asList("recess", "lunch")) {
            // Deletes the courseSchedules row of each recess and lunch period, so the breaks have
            // no schedule behind them.
            for (JsonObject period : app.server.where("timetablePeriods", "periodType", type)) {
                app.server.table("courseSchedules").remove(app.server.first("courseSchedules", "periodID", period.get("periodID")));
            }
        }
        openCourseAs("teacher", "teacher123");
        app.clickText("Course timetable");
        app.waitForScreen(CoursePagerFragment.class);
        app.clickText(monday.format(TAB));
        ListView list = page(monday.toString()).findViewById(android.R.id.list);
        // Breaks still show an empty lesson text, and periods with no lesson for this teacher show
        // "-". Every lesson stays in its own period.
        app.waitUntil("the lessons", () -> texts(list, android.R.id.text2).equals(asList(MATHEMATICS, MATHEMATICS, "", "-", "-", "",
                "4A General Studies\nScience Lab", "-")));
        // a lesson's row view used again for a break shows no lesson
        View reused = list.getAdapter().getView(2, list.getAdapter().getView(0, null, list), list);
        assertEquals("", ((TextView) reused.findViewById(android.R.id.text2)).getText().toString());
        // the student's day, through the mentor groups
        app.activity.onBackPressed();
        app.clickText("Mentor groups");
        app.clickText("4A Mentor Group");
        app.clickText("student");
        app.clickText("Course timetable");
        app.waitForScreen(SPCoursePagerFragment.class);
        app.clickText(monday.format(TAB) + " Monday");
        ListView lessons = page(monday.toString()).findViewById(android.R.id.list);
        // The student's day still lists the same eight rows as in
        // studentSeesTheDayWithMarksAndCheckInTimes.
        app.waitUntil("the student's lessons", () -> texts(lessons, android.R.id.text2).equals(asList("MATH4 - Mathematics", "MATH4 - Mathematics",
                "", "ENG4 - English Language", "CHI4 - Chinese Language", "", "GS4 - General Studies", "MUS4 - Music")));
    }
}
