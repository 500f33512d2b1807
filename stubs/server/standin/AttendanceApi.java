// Part of the stand-in school back-end (see SchoolServer): courses, the active semester (timetable, school days,
// schedules), course attendance and its reports, mentor groups, lessons to take attendance for, check-in records.
// The semester is the term that holds today (reaching back at least four weeks); its school days, and an attendance
// history for the days before today, are made at start from seed-attendance.json.
package standin;

import com.google.gson.JsonArray;
import com.google.gson.JsonElement;
import com.google.gson.JsonNull;
import com.google.gson.JsonObject;
import com.google.gson.JsonPrimitive;

import java.time.LocalDate;
import java.time.LocalTime;
import java.time.format.DateTimeFormatter;
import java.util.ArrayList;
import java.util.List;
import java.util.Objects;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import static standin.MessagesApi.str;
import static standin.SchoolServer.failure;
import static standin.SchoolServer.success;

class AttendanceApi {
    /** The record time of a student with no record (the app shows "---"). */
    static final String NO_TIME = "00-00-00 00:00:00";
    static final Pattern PARTICIPANT = Pattern.compile("participants\\[(\\d+)\\]");

    /** An app user, or a pupil who has no account, as the course screens read one (null if none). */
    static JsonObject person(SchoolServer s, int userID) {
        JsonObject row = s.first("users", "userID", userID);
        if (row == null) row = s.first("pupils", "userID", userID);
        if (row == null) return null;
        JsonObject p = new JsonObject();
        for (String field : new String[]{"userID", "userTypeID", "username", "nameEng", "nameChi", "nameSChi", "preferredLanguage"}) p.add(field, row.get(field));
        p.addProperty("userPic", str(row, "userPic"));
        return p;
    }

    static JsonObject copy(JsonObject row, String... fields) {
        JsonObject o = new JsonObject();
        for (String field : fields) o.add(field, row.get(field));
        return o;
    }

    static JsonObject group(SchoolServer s, JsonObject map) {
        return s.first("courseGroups", "courseGroupID", map.get("courseGroupID").getAsInt());
    }

    static boolean teaches(JsonObject group, int userID) {
        return group.get("teacherUserID").getAsInt() == userID;
    }

    static boolean attends(JsonObject group, int userID) {
        return group.getAsJsonArray("studentIDs").contains(new JsonPrimitive(userID));
    }

    static JsonObject unit(SchoolServer s, int courseUnitID) {
        for (JsonElement course : s.table("courses")) {
            for (JsonElement unit : course.getAsJsonObject().getAsJsonArray("courseUnits")) {
                if (unit.getAsJsonObject().get("courseUnitID").getAsInt() == courseUnitID) return unit.getAsJsonObject();
            }
        }
        return null;
    }

    static JsonObject period(SchoolServer s, JsonObject map) {
        return s.first("timetablePeriods", "periodID", map.get("periodID").getAsInt());
    }

    /** The lessons (schedule maps with a course group) held on a school day, in period order. */
    static List<JsonObject> lessons(SchoolServer s, JsonObject calendar) {
        return s.where("courseScheduleMaps", "dayID", calendar.get("dayID").getAsString());
    }

    static String key(JsonObject calendar, JsonObject map, int userID) {
        return str(calendar, "calendarID") + "/" + str(map, "mapID") + "/" + userID;
    }

    static JsonObject record(SchoolServer s, JsonObject calendar, JsonObject map, int userID) {
        return s.db.getAsJsonObject("courseAttendanceRecords").getAsJsonObject(key(calendar, map, userID));
    }

    static void mark(SchoolServer s, JsonObject calendar, JsonObject map, int userID, int flag, String recordTime) {
        JsonObject record = new JsonObject();
        record.addProperty("attendanceFlag", flag);
        record.addProperty("recordTime", recordTime);
        s.db.getAsJsonObject("courseAttendanceRecords").add(key(calendar, map, userID), record);
    }

    static double percent(int part, int whole) {
        return whole == 0 ? 0 : Math.round(10000.0 * part / whole) / 100.0;
    }

    static boolean past(JsonObject calendar, boolean includingToday) {
        int c = str(calendar, "calendarDate").compareTo(LocalDate.now().toString());
        return includingToday ? c <= 0 : c < 0;
    }

    static JsonObject calendar(SchoolServer s, String calendarID) {
        return s.first("semesterCalendars", "calendarID", calendarID);
    }

    /** A weekday of the timetable that is no holiday (school days outside the semester too, for check-in records). */
    static boolean schoolDay(SchoolServer s, LocalDate date) {
        JsonObject seed = s.db.getAsJsonObject("courseTimetable");
        return date.getDayOfWeek().getValue() <= seed.getAsJsonArray("days").size()
                && !seed.getAsJsonArray("holidays").contains(new JsonPrimitive(date.format(DateTimeFormatter.ofPattern("MM-dd"))));
    }

    /** The semester holding today (first term September to January, second term February to August) with its timetable tree. */
    static void buildSemester(SchoolServer s) {
        LocalDate today = LocalDate.now();
        int year = MessagesApi.schoolYear();
        boolean firstTerm = today.getMonthValue() >= 9 || today.getMonthValue() == 1;
        LocalDate start = firstTerm ? LocalDate.of(year, 9, 1) : LocalDate.of(year + 1, 2, 1);
        // early in a term the semester reaches back four weeks, so that there are always past lessons to mark and report
        if (start.isAfter(today.minusWeeks(4))) start = today.minusWeeks(4);
        LocalDate end = firstTerm ? LocalDate.of(year + 1, 1, 31) : LocalDate.of(year + 1, 8, 31);
        JsonObject semester = s.db.getAsJsonObject("courseSemester"), seed = s.db.getAsJsonObject("courseTimetable");
        semester.addProperty("semesterName", (firstTerm ? "First Term " : "Second Term ") + year + "-" + (year + 1));
        semester.addProperty("startDate", start.toString());
        semester.addProperty("endDate", end.toString());
        JsonArray periodSeeds = seed.getAsJsonArray("periods"), dayNames = seed.getAsJsonArray("days");
        JsonObject timetable = copy(seed, "timetableID", "timetableName");
        timetable.addProperty("customerID", 1);
        timetable.add("semesterID", semester.get("semesterID"));
        timetable.addProperty("startDate", start.toString());
        timetable.addProperty("endDate", end.toString());
        timetable.add("startTime", periodSeeds.get(0).getAsJsonObject().get("startTime"));
        timetable.add("endTime", periodSeeds.get(periodSeeds.size() - 1).getAsJsonObject().get("endTime"));
        timetable.addProperty("enabled", 1);
        timetable.add("remarks", JsonNull.INSTANCE);
        timetable.addProperty("lastUpdateTime", MessagesApi.now());
        JsonArray days = new JsonArray();
        for (int d = 1; d <= dayNames.size(); d++) {
            JsonObject day = copy(timetable, "timetableID", "remarks", "lastUpdateTime");
            day.addProperty("dayID", d);
            day.add("dayName", dayNames.get(d - 1));
            day.addProperty("dayKey", "D" + d);
            day.addProperty("sortOrder", d);
            JsonArray periods = new JsonArray(), groups = seed.getAsJsonArray("weeklyGroups").get(d - 1).getAsJsonArray();
            int normal = 0;
            for (int p = 1; p <= periodSeeds.size(); p++) {
                JsonObject period = periodSeeds.get(p - 1).getAsJsonObject().deepCopy();
                period.addProperty("periodID", d * 100 + p);
                period.addProperty("dayID", d);
                periods.add(period);
                s.table("timetablePeriods").add(period);
                JsonObject schedule = copy(period, "periodID", "dayID");
                schedule.addProperty("courseScheduleID", d * 100 + p);
                schedule.add("courseSemesterID", semester.get("courseSemesterID"));
                schedule.addProperty("courseTimeID", p);
                schedule.addProperty("coursePeriodID", p);
                schedule.addProperty("scheduleDay", d);
                schedule.add("timetableID", timetable.get("timetableID"));
                s.table("courseSchedules").add(schedule);
                int groupID = "normal".equals(str(period, "periodType")) ? groups.get(normal++).getAsInt() : 0;
                if (groupID > 0) {
                    JsonObject map = copy(schedule, "courseScheduleID", "periodID", "dayID");
                    map.addProperty("mapID", s.nextId("courseScheduleMaps", "mapID"));
                    map.addProperty("courseGroupID", groupID);
                    map.add("roomID", s.first("courseGroups", "courseGroupID", groupID).get("roomID"));
                    s.table("courseScheduleMaps").add(map);
                }
            }
            day.add("timetablePeriods", periods);
            days.add(day);
        }
        timetable.add("timetableDays", days);
        s.table("timetables").add(timetable);
        for (LocalDate date = start; !date.isAfter(end); date = date.plusDays(1)) {
            if (!schoolDay(s, date)) continue;
            JsonObject calendar = new JsonObject();
            calendar.addProperty("calendarID", date.format(DateTimeFormatter.BASIC_ISO_DATE));
            calendar.addProperty("customerID", "1");
            calendar.addProperty("semesterID", str(semester, "semesterID"));
            calendar.addProperty("timetableID", str(timetable, "timetableID"));
            calendar.addProperty("dayID", Integer.toString(date.getDayOfWeek().getValue()));
            calendar.addProperty("calendarDate", date.toString());
            s.table("semesterCalendars").add(calendar);
        }
    }

    /** Attendance already taken on the school days before today: mostly on time, now and then late or absent. */
    static void buildHistory(SchoolServer s) {
        s.db.add("courseAttendanceRecords", new JsonObject());
        for (JsonElement c : s.table("semesterCalendars")) {
            JsonObject calendar = c.getAsJsonObject();
            if (!past(calendar, false)) continue;
            for (JsonObject map : lessons(s, calendar)) {
                for (JsonElement id : group(s, map).getAsJsonArray("studentIDs")) {
                    int n = Objects.hash(str(calendar, "calendarID"), str(map, "mapID"), id.getAsInt()) & 0x7fffffff;
                    int flag = n % 23 == 0 ? 1 : n % 37 == 0 ? 2 : 0;
                    String time = LocalTime.parse(str(period(s, map), "startTime")).plusMinutes(flag == 1 ? 8 : 0).format(DateTimeFormatter.ofPattern("HH:mm:ss"));
                    mark(s, calendar, map, id.getAsInt(), flag, flag == 2 ? NO_TIME : str(calendar, "calendarDate") + " " + time);
                }
            }
        }
    }

    /** The page of one substitution (SchedulePopupActivity): the lesson, its class and room, and who takes it for whom. */
    static SchoolServer.Response substitutionPage(SchoolServer s, SchoolServer.Request r, int id) {
        JsonObject sub = s.first("substitutions", "substituteScheduleID", id);
        if (sub == null) return SchoolServer.status(404);
        if (!MessagesApi.tokenValid(s, r)) return SchoolServer.status(401);
        JsonObject group = s.first("courseGroups", "courseGroupID", sub.get("courseGroupID").getAsInt());
        JsonObject room = s.first("courseRooms", "roomID", group.get("roomID").getAsInt());
        return MessagesApi.html("Substitution", "<p>" + str(sub, "date") + " " + MessagesApi.escape(str(sub, "periodName")) + "</p><p>"
                + MessagesApi.escape(str(group, "courseGroupName")) + ", " + MessagesApi.escape(str(room, "roomName")) + "</p><p>"
                + MessagesApi.escape(str(person(s, sub.get("substituteUserID").getAsInt()), "nameEng")) + " for "
                + MessagesApi.escape(str(sub, "absentTeacher")) + "</p>");
    }

    static void register(SchoolServer s) {
        buildSemester(s);
        buildHistory(s);
        MessagesApi.relativeDates(s.table("substitutions"));
        s.route("GET /api/courseGetActiveSemester", r -> {
            JsonObject data = s.db.getAsJsonObject("courseSemester").deepCopy();
            data.add("timetables", s.table("timetables"));
            data.add("semesterCalendars", s.table("semesterCalendars"));
            data.add("courseSchedules", s.table("courseSchedules"));
            JsonArray groups = new JsonArray();
            s.table("courseGroups").forEach(g -> groups.add(copy(g.getAsJsonObject(), "courseGroupID", "courseGroupName", "courseSemesterID", "courseUnitID")));
            data.add("courseGroups", groups);
            data.add("courseRooms", s.table("courseRooms"));
            return success(data);
        });
        s.route("GET /api/getAllCourses", r -> success(s.table("courses")));
        s.route("POST /api/getCourseSchedules", r -> {
            JsonObject calendar = calendar(s, r.param("calendarID"));
            int userID = r.intParam("userID");
            LocalDate date = calendar == null ? null : LocalDate.parse(str(calendar, "calendarDate"));
            JsonArray data = new JsonArray();
            for (String id : r.params("scheduleIDs[]")) {
                JsonObject map = s.first("courseScheduleMaps", "courseScheduleID", id), group = map == null ? null : group(s, map);
                if (calendar == null || group == null || !teaches(group, userID) && !attends(group, userID)) continue;
                JsonObject item = copy(map, "courseScheduleID", "mapID", "courseGroupID", "roomID");
                item.addProperty("markAllowed", teaches(group, userID) && !date.isAfter(LocalDate.now()) && !date.isBefore(LocalDate.now().minusDays(14)));
                item.add("courseGroup", copy(group, "courseGroupID", "courseGroupName"));
                item.add("room", s.first("courseRooms", "roomID", map.get("roomID").getAsInt()));
                item.add("courseUnit", unit(s, group.get("courseUnitID").getAsInt()));
                JsonObject record = record(s, calendar, map, userID);
                if (record != null) item.add("attendance", record.get("attendanceFlag"));
                data.add(item);
            }
            return success(data);
        });
        s.route("POST /api/getCourseAttendances", r -> {
            JsonObject map = s.first("courseScheduleMaps", "mapID", r.param("courseScheduleMapID")), calendar = calendar(s, r.param("calendarID"));
            if (map == null || calendar == null) return failure("No such lesson");
            JsonArray data = new JsonArray();
            for (JsonElement id : group(s, map).getAsJsonArray("studentIDs")) {
                JsonObject item = copy(person(s, id.getAsInt()), "userID", "nameEng", "nameChi", "nameSChi", "userPic");
                JsonObject record = record(s, calendar, map, id.getAsInt());
                item.addProperty("recordTime", record == null ? NO_TIME : str(record, "recordTime"));
                item.addProperty("attendanceFlag", record == null ? 0 : record.get("attendanceFlag").getAsInt());
                item.add("semesterCalendarID", calendar.get("calendarID"));
                data.add(item);
            }
            return success(data);
        });
        s.route("POST /api/saveCourseAttendances", r -> {
            JsonObject map = s.first("courseScheduleMaps", "mapID", r.param("courseScheduleMapID")), calendar = calendar(s, r.param("calendarID"));
            if (map == null || calendar == null) return failure("No such lesson");
            if (!teaches(group(s, map), r.intParam("teacherUserID"))) return failure("Not the teacher of this lesson");
            for (String name : r.params.keySet()) {
                Matcher m = PARTICIPANT.matcher(name);
                if (!m.matches()) continue;
                int userID = Integer.parseInt(m.group(1)), flag = r.intParam(name);
                JsonObject old = record(s, calendar, map, userID);
                String time = flag == 2 || flag < 0 ? NO_TIME : old != null && !NO_TIME.equals(str(old, "recordTime")) ? str(old, "recordTime") : MessagesApi.now();
                mark(s, calendar, map, userID, flag, time);
            }
            return success(null);
        });
        s.route("POST /api/getAttendanceReport", r -> {
            int userID = r.intParam("userID");
            JsonArray reports = new JsonArray();
            for (JsonElement g : s.table("courseGroups")) {
                JsonObject group = g.getAsJsonObject();
                if (!attends(group, userID)) continue;
                int punctual = 0, late = 0, total = 0;
                JsonArray attendances = new JsonArray();
                for (JsonElement c : s.table("semesterCalendars")) {
                    for (JsonObject map : lessons(s, c.getAsJsonObject())) {
                        if (map.get("courseGroupID").getAsInt() != group.get("courseGroupID").getAsInt()) continue;
                        total++;
                        if (!past(c.getAsJsonObject(), true)) continue;
                        JsonObject record = record(s, c.getAsJsonObject(), map, userID), lesson = new JsonObject();
                        JsonElement flag = record == null ? JsonNull.INSTANCE : record.get("attendanceFlag");
                        if (record != null && flag.getAsInt() == 0) punctual++;
                        if (record != null && flag.getAsInt() == 1) late++;
                        lesson.add("date", c.getAsJsonObject().get("calendarDate"));
                        lesson.add("periodName", period(s, map).get("periodName"));
                        lesson.add("attendanceFlag", flag);
                        attendances.add(lesson);
                    }
                }
                JsonObject unit = unit(s, group.get("courseUnitID").getAsInt()), report = copy(group, "courseGroupName");
                report.add("courseUnitCode", unit.get("courseUnitCode"));
                report.add("courseUnitName", unit.get("courseUnitName"));
                report.addProperty("punctualCount", punctual);
                report.addProperty("lateCount", late);
                report.addProperty("currentLessonCount", attendances.size());
                report.addProperty("currentPercentage", percent(punctual, attendances.size()));
                report.addProperty("totalPercentage", percent(punctual, total));
                report.add("courseAttendances", attendances);
                reports.add(report);
            }
            JsonObject data = new JsonObject();
            data.add("courseGroups", reports);
            return success(data);
        });
        s.route("POST /api/getAttendanceReportTeacher", r -> {
            JsonArray reports = new JsonArray();
            for (JsonElement g : s.table("courseGroups")) {
                JsonObject group = g.getAsJsonObject();
                if (!teaches(group, r.intParam("userID"))) continue;
                int students = group.getAsJsonArray("studentIDs").size(), present = 0, total = 0;
                JsonArray lessons = new JsonArray();
                for (JsonElement c : s.table("semesterCalendars")) {
                    JsonObject calendar = c.getAsJsonObject();
                    for (JsonObject map : lessons(s, calendar)) {
                        if (map.get("courseGroupID").getAsInt() != group.get("courseGroupID").getAsInt()) continue;
                        total++;
                        if (!past(calendar, true)) continue;
                        int here = 0;
                        for (JsonElement id : group.getAsJsonArray("studentIDs")) {
                            JsonObject record = record(s, calendar, map, id.getAsInt());
                            if (record != null && record.get("attendanceFlag").getAsInt() == 0) here++;
                        }
                        present += here;
                        JsonObject lesson = copy(map, "mapID");
                        lesson.add("calendarID", calendar.get("calendarID"));
                        lesson.add("date", calendar.get("calendarDate"));
                        lesson.add("periodName", period(s, map).get("periodName"));
                        lesson.addProperty("lessonPercentage", percent(here, students));
                        lessons.add(lesson);
                    }
                }
                JsonObject report = copy(group, "courseGroupName");
                report.add("courseUnitName", unit(s, group.get("courseUnitID").getAsInt()).get("courseUnitName"));
                report.addProperty("currentPercentage", percent(present, lessons.size() * students));
                report.addProperty("totalPercentage", percent(present, total * students));
                report.add("lessons", lessons);
                reports.add(report);
            }
            JsonObject data = new JsonObject();
            data.add("courseGroups", reports);
            return success(data);
        });
        s.route("POST /api/getMentorGroups", r -> {
            JsonArray groups = new JsonArray();
            for (JsonObject mentorGroup : s.where("mentorGroups", "teacherUserID", r.param("userID"))) {
                if (!str(mentorGroup, "courseSemesterID").equals(r.param("courseSemesterID"))) continue;
                JsonObject group = copy(mentorGroup, "mentorGroupName");
                JsonArray students = new JsonArray();
                mentorGroup.getAsJsonArray("studentIDs").forEach(id -> students.add(person(s, id.getAsInt())));
                group.add("students", students);
                groups.add(group);
            }
            JsonObject data = new JsonObject();
            data.add("mentorGroups", groups);
            return success(data);
        });
        s.route("POST /api/getCheckInRecords", r -> {
            JsonObject user = person(s, r.intParam("userID"));
            JsonArray records = new JsonArray();
            LocalDate today = LocalDate.now();
            for (LocalDate day = LocalDate.parse(r.param("startDate")); user != null && user.get("userTypeID").getAsInt() == 3
                    && !day.isAfter(LocalDate.parse(r.param("endDate"))) && !day.isAfter(today); day = day.plusDays(1)) {
                if (!schoolDay(s, day)) continue;
                String date = day.toString();
                int n = Objects.hash(date, r.param("userID")) & 0x7fffffff;
                JsonObject record = new JsonObject();
                record.addProperty("checkInDate", date);
                record.addProperty("checkInTime", String.format("07:%02d:%02d", 35 + n % 20, n % 60));
                record.addProperty("checkOutTime", day.equals(today) ? null : String.format("15:%02d:%02d", 35 + n % 15, n / 60 % 60));
                records.add(record);
            }
            return success(records);
        });
        s.route("POST /api/getAwayOptions", r -> {
            JsonObject user = s.first("users", "userID", r.param("userID")), data = new JsonObject();
            data.addProperty("canView", user != null && user.get("userTypeID").getAsInt() == 2);
            return success(data);
        });
        s.route("POST /api/getLessonsList", r -> {
            JsonObject calendar = s.first("semesterCalendars", "calendarDate", r.param("date"));
            JsonArray lessons = new JsonArray();
            for (JsonObject map : calendar == null ? new ArrayList<JsonObject>() : lessons(s, calendar)) {
                JsonObject group = group(s, map), period = period(s, map);
                if (!teaches(group, r.intParam("userID"))) continue;
                String from = str(period, "startTime").substring(0, 5), to = str(period, "endTime").substring(0, 5);
                JsonObject lesson = new JsonObject(), time = new JsonObject(), get = new JsonObject();
                lesson.addProperty("name", str(group, "courseGroupName") + " - " + str(s.first("courseRooms", "roomID", map.get("roomID").getAsInt()), "roomName"));
                time.add("name", period.get("periodName"));
                time.addProperty("startTime", from);
                time.addProperty("endTime", to);
                lesson.add("period", time);
                get.add("groupID", group.get("courseGroupID"));
                get.addProperty("date", r.param("date"));
                get.addProperty("periodTime", from + "-" + to);
                lesson.add("get", get);
                lessons.add(lesson);
            }
            return success(lessons);
        });
    }
}
