// Part of the stand-in school back-end (see SchoolServer): resource booking, emergency alerts, leave applications,
// contact records, user comments and stamps, with their web pages (opened with an OAuth token). Uploaded leave and
// contact attachments are kept by SchoolServer.upload.
package standin;

import com.google.gson.JsonArray;
import com.google.gson.JsonElement;
import com.google.gson.JsonObject;
import com.google.gson.JsonParser;
import com.google.gson.JsonPrimitive;

import java.time.LocalDate;
import java.util.ArrayList;
import java.util.List;
import java.util.Map;

import static standin.MessagesApi.escape;
import static standin.MessagesApi.html;
import static standin.MessagesApi.now;
import static standin.MessagesApi.str;
import static standin.SchoolServer.failure;
import static standin.SchoolServer.status;
import static standin.SchoolServer.success;

class BookingApi {
    static final String[] TABLES = {"bookingSemester", "bookings", "emergencyRecords", "leaveApplications", "contactRecords", "stamps"};

    static String name(SchoolServer s, int userID) {
        JsonObject p = AttendanceApi.person(s, userID);
        return p == null ? "" : str(p, "nameEng");
    }

    /** The class a student is in, or null. */
    static JsonObject classOf(SchoolServer s, int studentID) {
        for (JsonElement c : s.table("classes")) {
            if (c.getAsJsonObject().getAsJsonArray("studentIDs").contains(new JsonPrimitive(studentID))) return c.getAsJsonObject();
        }
        return null;
    }

    /** Whether the user teaches the student's class. */
    static boolean teaches(SchoolServer s, int teacherID, int studentID) {
        JsonObject c = classOf(s, studentID);
        return c != null && c.getAsJsonArray("teacherUserIDs").contains(new JsonPrimitive(teacherID));
    }

    /** The user's own id and those of his related users. */
    static List<Integer> family(SchoolServer s, int userID) {
        List<Integer> ids = new ArrayList<>(List.of(userID));
        JsonObject user = s.first("users", "userID", userID);
        if (user != null && user.has("relatedUserIDs")) user.getAsJsonArray("relatedUserIDs").forEach(id -> ids.add(id.getAsInt()));
        return ids;
    }

    /** The password a form sends (encoded) is the user's own. */
    static boolean passwordOk(SchoolServer s, SchoolServer.Request r, int userID) {
        JsonObject user = s.first("users", "userID", userID);
        return user != null && Keys.encodePassword(str(user, "password")).equals(r.param("password"));
    }

    static String text(SchoolServer.Request r, String name) {
        return r.param(name) == null ? "" : r.param(name);
    }

    static String attachment(SchoolServer s, SchoolServer.Request r, String folder, String part) {
        return r.files.containsKey(part) ? s.upload(folder, r, part) : null;
    }

    static JsonObject leave(SchoolServer s, JsonObject row) {
        JsonObject a = row.deepCopy();
        JsonObject c = classOf(s, a.get("leaveUserID").getAsInt());
        a.addProperty("leaveUserName", name(s, a.get("leaveUserID").getAsInt()));
        a.addProperty("leaveUserGroup", c == null ? "" : str(c, "className"));
        return a;
    }

    static JsonObject contact(SchoolServer s, JsonObject row) {
        JsonObject c = row.deepCopy();
        c.addProperty("submitUser", name(s, c.get("submitUserID").getAsInt()));
        c.addProperty("relatedUser", name(s, c.get("relatedUserID").getAsInt()));
        return c;
    }

    static JsonObject readMark(JsonObject row, int userID) {
        row.addProperty("readTime", now());
        row.addProperty("readUserID", userID);
        JsonObject data = new JsonObject();
        data.add("readTime", row.get("readTime"));
        data.add("readUserID", row.get("readUserID"));
        return data;
    }

    // ---- booking

    /** The dates a request asks for: one, consecutive days, or the chosen weekdays up to the end date. */
    static List<LocalDate> dates(SchoolServer s, JsonObject form) {
        List<LocalDate> dates = new ArrayList<>();
        LocalDate first = LocalDate.parse(str(form, "calendarDate"));
        if (form.get("isRecurring").getAsBoolean()) {
            LocalDate end = LocalDate.parse("specificDate".equals(str(form, "repeatUntil")) ? str(form, "repeatEndDate")
                    : str(s.db.getAsJsonObject("bookingSemester"), "endDate"));
            List<String> days = List.of(str(form, "weekDayTypes").split(","));
            for (LocalDate d = first; !d.isAfter(end); d = d.plusDays(1)) {
                String day = d.getDayOfWeek().name();
                if (days.contains(day.charAt(0) + day.substring(1).toLowerCase())) dates.add(d);
            }
        } else {
            int days = form.get("isConsecutive").getAsBoolean() ? Math.max(1, form.get("consecutiveDays").getAsInt()) : 1;
            for (int i = 0; i < days; i++) dates.add(first.plusDays(i));
        }
        return dates;
    }

    /** The periods of the timetable day a date falls on: none outside the semester's timetable or on a day it has none for. */
    static JsonArray periods(SchoolServer s, LocalDate date) {
        JsonObject timetable = s.db.getAsJsonObject("bookingSemester").getAsJsonObject("timetable");
        String day = date.getDayOfWeek().name().charAt(0) + date.getDayOfWeek().name().substring(1).toLowerCase();
        boolean open = !date.isBefore(LocalDate.parse(str(timetable, "startDate"))) && !date.isAfter(LocalDate.parse(str(timetable, "endDate")))
                && s.where("bookingTimetableDays", "timetableID", timetable.get("timetableID")).stream().anyMatch(d -> day.equals(str(d, "dayKey")));
        return open ? s.table("bookingPeriods") : new JsonArray();
    }

    /** The time span of a request: its periods' span, or its own times. */
    static String[] span(SchoolServer s, JsonObject form) {
        if (form.get("timeType").getAsInt() == 1) {
            return new String[]{str(s.first("bookingPeriods", "periodID", form.get("startPeriodID").getAsInt()), "startTime"),
                    str(s.first("bookingPeriods", "periodID", form.get("endPeriodID").getAsInt()), "endTime")};
        }
        return new String[]{str(form, "startTime"), str(form, "endTime")};
    }

    /** The booking that holds the resource on that date at an overlapping time, or null. */
    static JsonObject taken(SchoolServer s, int resourceID, String date, String[] span) {
        for (JsonObject b : s.where("bookings", "resourceID", resourceID)) {
            if (str(b, "calendarDate").equals(date) && str(b, "startTime").compareTo(span[1]) < 0 && span[0].compareTo(str(b, "endTime")) < 0) return b;
        }
        return null;
    }

    static List<JsonObject> candidates(SchoolServer s, JsonObject form) {
        int resourceID = form.get("resourceID").getAsInt();
        return resourceID == -1 ? s.where("bookingResources", "resourceTypeID", form.get("resourceTypeID").getAsInt())
                : s.where("bookingResources", "resourceID", resourceID);
    }

    static SchoolServer.Response bookableDates(SchoolServer s, SchoolServer.Request r) {
        JsonObject form = new JsonParser().parse(r.param("form")).getAsJsonObject();
        String[] span = span(s, form);
        JsonArray data = new JsonArray();
        for (LocalDate d : dates(s, form)) {
            JsonObject date = new JsonObject();
            date.addProperty("calendarDate", d.toString());
            date.addProperty("startTime", span[0]);
            date.addProperty("endTime", span[1]);
            JsonArray available = new JsonArray();
            JsonObject booked = null;
            for (JsonObject resource : candidates(s, form)) {
                JsonObject b = taken(s, resource.get("resourceID").getAsInt(), d.toString(), span);
                if (b == null) available.add(resource);
                else if (booked == null) booked = b;
            }
            // a chosen resource that is taken counts as booked before; "any" is booked only when none is left
            boolean bookedBefore = booked != null && available.size() == 0;
            date.addProperty("bookedBefore", bookedBefore);
            date.addProperty("bookedPerson", bookedBefore ? name(s, booked.get("userID").getAsInt()) : "");
            if (bookedBefore) date.add("bookedResources", s.first("bookingResources", "resourceID", booked.get("resourceID").getAsInt()));
            date.add("availableResources", available);
            data.add(date);
        }
        return success(data);
    }

    /** Takes every selected slot (all or none); a taken slot refuses the whole request. resultCode 1: awaiting approval. */
    static SchoolServer.Response createBooking(SchoolServer s, SchoolServer.Request r) {
        JsonObject form = new JsonParser().parse(r.param("form")).getAsJsonObject();
        JsonObject selections = new JsonParser().parse(r.param("selections")).getAsJsonObject();
        String[] span = span(s, form);
        if (selections.size() == 0) return failure("Nothing selected");
        for (Map.Entry<String, JsonElement> e : selections.entrySet()) {
            if (taken(s, e.getValue().getAsJsonObject().get("resourceID").getAsInt(), e.getKey(), span) != null) return failure("Already booked");
        }
        int resultCode = 0;
        for (Map.Entry<String, JsonElement> e : selections.entrySet()) {
            JsonObject resource = s.first("bookingResources", "resourceID", e.getValue().getAsJsonObject().get("resourceID").getAsInt());
            JsonObject b = new JsonObject();
            b.addProperty("bookingID", s.nextId("bookings", "bookingID"));
            b.addProperty("userID", r.intParam("userID"));
            b.add("resourceTypeID", resource.get("resourceTypeID"));
            b.add("resourceID", resource.get("resourceID"));
            b.addProperty("calendarDate", e.getKey());
            b.addProperty("startTime", span[0]);
            b.addProperty("endTime", span[1]);
            for (String field : new String[]{"bookingPurpose", "destination", "remarks"}) b.addProperty(field, str(form, field));
            b.addProperty("status", resource.get("needsApproval").getAsInt() == 1 ? "pending" : "approved");
            if (resource.get("needsApproval").getAsInt() == 1) resultCode = 1;
            s.table("bookings").add(b);
        }
        JsonObject data = new JsonObject();
        data.addProperty("resultCode", resultCode);
        return success(data);
    }

    /** The pending bookings of the resource types the user manages; null data (failure) for a user who manages none. */
    static List<JsonObject> pending(SchoolServer s, int userID) {
        List<JsonObject> rows = new ArrayList<>();
        for (JsonObject type : s.where("bookingResourceTypes", "managerUserID", userID)) {
            for (JsonObject b : s.where("bookings", "resourceTypeID", type.get("resourceTypeID").getAsInt())) {
                if ("pending".equals(str(b, "status"))) rows.add(b);
            }
        }
        return rows;
    }

    static String bookingTable(SchoolServer s, List<JsonObject> rows, String action) {
        StringBuilder t = new StringBuilder("<table>");
        rows.sort((a, b) -> (str(a, "calendarDate") + str(a, "startTime")).compareTo(str(b, "calendarDate") + str(b, "startTime")));
        for (JsonObject b : rows) {
            t.append("<tr><td>").append(str(b, "calendarDate")).append(' ').append(str(b, "startTime"), 0, 5).append('-').append(str(b, "endTime"), 0, 5)
                    .append("</td><td>").append(escape(str(s.first("bookingResources", "resourceID", b.get("resourceID").getAsInt()), "resourceName")))
                    .append("</td><td>").append(escape(name(s, b.get("userID").getAsInt()))).append("</td><td>").append(escape(str(b, "bookingPurpose")))
                    .append("</td><td>").append(str(b, "status")).append("</td><td>").append(action == null ? "" : "<form method=\"post\"><input type=\"hidden\" name=\"bookingID\" value=\""
                            + b.get("bookingID").getAsInt() + "\"><button name=\"status\" value=\"approved\">Approve</button><button name=\"status\" value=\"rejected\">Reject</button></form>")
                    .append("</td></tr>");
        }
        return t.append("</table>").toString();
    }

    // ---- stamps

    static int stampCount(SchoolServer s, int userID) {
        int count = 0;
        for (JsonObject st : s.where("stamps", "userID", userID)) count += st.get("change").getAsInt();
        return count;
    }

    /** Gives (or with a negative change, exchanges) stamps to a student of the teacher's classes. */
    static String giveStamps(SchoolServer s, SchoolServer.Request r, int sign) {
        if (!"POST".equals(r.method)) return "";
        int student = r.intParam("studentID"), count = r.intParam("count");
        if (!teaches(s, r.intParam("userID"), student) || count <= 0) return "<p>Choose a student of your class and a number.</p>";
        if (sign < 0 && stampCount(s, student) < count) return "<p>Not enough stamps.</p>";
        JsonObject st = new JsonObject();
        st.addProperty("stampID", s.nextId("stamps", "stampID"));
        st.addProperty("userID", student);
        st.addProperty("givenBy", r.intParam("userID"));
        st.addProperty("change", sign * count);
        st.addProperty("reason", text(r, "reason"));
        st.addProperty("time", now());
        s.table("stamps").add(st);
        return "<p>Done.</p>";
    }

    static String studentForm(SchoolServer s, int teacherID, String button) {
        StringBuilder f = new StringBuilder("<form method=\"post\"><select name=\"studentID\">");
        for (JsonElement c : s.table("classes")) {
            if (!c.getAsJsonObject().getAsJsonArray("teacherUserIDs").contains(new JsonPrimitive(teacherID))) continue;
            for (JsonElement id : c.getAsJsonObject().getAsJsonArray("studentIDs")) {
                f.append("<option value=\"").append(id.getAsInt()).append("\">").append(escape(name(s, id.getAsInt()))).append(" (")
                        .append(stampCount(s, id.getAsInt())).append(")</option>");
            }
        }
        return f.append("</select><input name=\"count\" type=\"number\" value=\"1\"><input name=\"reason\"><button>").append(button).append("</button></form>").toString();
    }

    static void register(SchoolServer s) {
        for (String table : TABLES) MessagesApi.relativeDates(s.db.get(table));

        // booking
        s.route("GET /api/getBookingPages", r -> success(s.table("bookingPages")));
        s.route("POST /api/getPendingBookings", r -> s.where("bookingResourceTypes", "managerUserID", r.param("userID")).isEmpty()
                ? failure("Not a booking manager") : success(MessagesApi.array(pending(s, r.intParam("userID")))));
        s.route("GET /api/getBookingSemesters", r -> success(s.db.get("bookingSemester")));
        s.route("GET /api/getBookingTimetableDays", r -> success(s.table("bookingTimetableDays")));
        s.route("POST /api/getBookingResourceTypes", r -> success(s.table("bookingResourceTypes")));
        s.route("POST /api/getBookingResources", r -> success(MessagesApi.array(s.where("bookingResources", "resourceTypeID", r.param("resourceTypeID")))));
        s.route("POST /api/getBookingPeriods", r -> success(periods(s, LocalDate.parse(r.param("calendarDate")))));
        s.route("POST /api/getBookableDates", r -> bookableDates(s, r));
        s.route("POST /api/createBooking", r -> createBooking(s, r));

        // emergency
        s.route("POST /api/getEmergencyFloorsSituations", r -> {
            JsonObject data = new JsonObject();
            data.add("floors", s.table("emergencyFloors"));
            data.add("situations", s.table("emergencySituations"));
            return success(data);
        });
        s.route("POST /api/getEmergencyLocations", r -> success(MessagesApi.array(s.where("emergencyLocations", "floorID", r.param("floorID")))));
        s.route("POST /api/insertEmergencyRecord", r -> {
            if (s.first("emergencyLocations", "locationID", r.param("locationID")) == null
                    || s.first("emergencySituations", "situationID", r.param("situationID")) == null) return failure("Unknown location or situation");
            JsonObject record = new JsonObject();
            record.addProperty("recordID", s.nextId("emergencyRecords", "recordID"));
            record.addProperty("userID", r.intParam("userID"));
            record.addProperty("locationID", r.intParam("locationID"));
            record.addProperty("situationID", r.intParam("situationID"));
            record.addProperty("sendTime", now());
            record.add("acknowledgements", new JsonArray());
            s.table("emergencyRecords").add(record);
            return success(new JsonPrimitive(true));
        });
        s.route("POST /api/acknowledgeEmergencyRecord", r -> {
            JsonObject record = s.first("emergencyRecords", "recordID", r.param("recordID"));
            if (record == null) return failure("No such record");
            JsonObject ack = new JsonObject();
            ack.addProperty("userID", r.intParam("userID"));
            ack.addProperty("time", now());
            record.getAsJsonArray("acknowledgements").add(ack);
            return success(null);
        });

        // leave
        s.route("POST /api/getAppliedLeaveApplications", r -> {
            JsonArray data = new JsonArray();
            for (JsonObject a : s.where("leaveApplications", "applyUserID", r.param("userID"))) data.add(leave(s, a));
            return success(data);
        });
        s.route("POST /api/getAllLeaveApplications", r -> {
            JsonArray data = new JsonArray();
            for (JsonElement a : s.table("leaveApplications")) {
                if (teaches(s, r.intParam("userID"), a.getAsJsonObject().get("leaveUserID").getAsInt())) data.add(leave(s, a.getAsJsonObject()));
            }
            return success(data);
        });
        s.route("POST /api/applyLeave", r -> {
            int applicant = r.intParam("LeaveApplications[applyUserID]"), leaveUser = r.intParam("LeaveApplications[leaveUserID]");
            if (!passwordOk(s, r, applicant) || !family(s, applicant).contains(leaveUser)) return status(403);
            if (classOf(s, leaveUser) == null) return status(500);
            JsonObject a = new JsonObject();
            a.addProperty("applicationID", s.nextId("leaveApplications", "applicationID"));
            a.addProperty("leaveUserID", leaveUser);
            a.addProperty("applyUserID", applicant);
            for (String field : new String[]{"leaveType", "startDate", "startTime", "endDate", "endTime", "leaveReason"}) {
                a.addProperty(field, text(r, "LeaveApplications[" + field + "]"));
            }
            String file = attachment(s, r, "leave", "LeaveApplications[attachmentFile]");
            a.addProperty("attachmentFile", file == null ? "" : file);
            a.addProperty("lastUpdateTime", now());
            a.addProperty("readUserID", 0);
            a.addProperty("readTime", "");
            s.table("leaveApplications").add(a);
            return success(leave(s, a));
        });
        s.route("POST /api/updateLeaveApplication", r -> {
            JsonObject a = s.first("leaveApplications", "applicationID", r.param("applicationID"));
            if (a == null || !passwordOk(s, r, r.intParam("userID")) || a.get("applyUserID").getAsInt() != r.intParam("userID")) return status(403);
            if (!str(a, "readTime").isEmpty()) return failure("Already read");
            a.addProperty("leaveReason", r.param("LeaveApplications[leaveReason]"));
            String file = attachment(s, r, "leave", "LeaveApplications[attachmentFile]");
            if (file != null) a.addProperty("attachmentFile", file);
            a.addProperty("lastUpdateTime", now());
            JsonObject data = new JsonObject();
            data.add("leaveReason", a.get("leaveReason"));
            data.add("attachmentFile", a.get("attachmentFile"));
            return success(data);
        });
        s.route("POST /api/markLeaveApplicationRead", r -> {
            JsonObject a = s.first("leaveApplications", "applicationID", r.param("applicationID"));
            if (a == null || !teaches(s, r.intParam("userID"), a.get("leaveUserID").getAsInt())) return failure("Not allowed");
            return success(readMark(a, r.intParam("userID")));
        });

        // contact records
        s.route("POST /api/contactGetRecords", r -> {
            int userID = r.intParam("userID");
            JsonArray data = new JsonArray();
            for (JsonElement e : s.table("contactRecords")) {
                JsonObject c = e.getAsJsonObject();
                int related = c.get("relatedUserID").getAsInt();
                if (c.get("submitUserID").getAsInt() == userID || family(s, userID).contains(related) || teaches(s, userID, related)) data.add(contact(s, c));
            }
            return success(data);
        });
        s.route("POST /api/contactSubmitRecord", r -> {
            int submitter = r.intParam("ContactRecords[submitUserID]"), related = r.intParam("ContactRecords[relatedUserID]");
            if (!passwordOk(s, r, submitter) || !family(s, submitter).contains(related) && !teaches(s, submitter, related)) return status(403);
            if (classOf(s, related) == null) return status(500);
            JsonObject c = new JsonObject();
            c.addProperty("recordID", s.nextId("contactRecords", "recordID"));
            c.addProperty("submitUserID", submitter);
            c.addProperty("relatedUserID", related);
            c.addProperty("content", r.param("ContactRecords[content]"));
            String file = attachment(s, r, "contact", "ContactRecords[attachmentFile]");
            c.addProperty("attachmentFile", file == null ? "" : file);
            c.addProperty("lastUpdateTime", now());
            c.addProperty("readUserID", 0);
            c.addProperty("readTime", "");
            s.table("contactRecords").add(c);
            return success(contact(s, c));
        });
        s.route("POST /api/contactMarkRecord", r -> {
            JsonObject c = s.first("contactRecords", "recordID", r.param("recordID"));
            if (c == null || c.get("submitUserID").getAsInt() == r.intParam("userID")) return failure("Not allowed");
            return success(readMark(c, r.intParam("userID")));
        });

        // web pages, with or without the language prefix of the OAuth domain
        for (String lang : MessagesApi.LANGS) {
            page(s, lang + "/booking/timetable", r -> {
                List<JsonObject> rows = new ArrayList<>();
                s.table("bookings").forEach(b -> { if (!"rejected".equals(str(b.getAsJsonObject(), "status"))) rows.add(b.getAsJsonObject()); });
                return html("Booking timetable", bookingTable(s, rows, null));
            });
            page(s, lang + "/booking/myBookings", r -> html("My bookings", bookingTable(s, s.where("bookings", "userID", r.param("userID")), null)));
            page(s, lang + "/booking/manage", r -> {
                JsonObject b = s.first("bookings", "bookingID", r.param("bookingID"));
                if ("POST".equals(r.method) && b != null && pending(s, r.intParam("userID")).contains(b)) b.addProperty("status", r.param("status"));
                return html("Manage bookings", bookingTable(s, pending(s, r.intParam("userID")), "manage"));
            });
            page(s, lang + "/emergency/sentRecords", r -> html("Sent", records(s, s.where("emergencyRecords", "userID", r.param("userID")))));
            page(s, lang + "/emergency/acknowledgedRecords", r -> {
                List<JsonObject> rows = new ArrayList<>();
                for (JsonElement e : s.table("emergencyRecords")) {
                    for (JsonElement ack : e.getAsJsonObject().getAsJsonArray("acknowledgements")) {
                        if (str(ack.getAsJsonObject(), "userID").equals(r.param("userID"))) rows.add(e.getAsJsonObject());
                    }
                }
                return html("Acknowledged", records(s, rows));
            });
            page(s, lang + "/emergency/view", r -> {
                JsonObject record = s.first("emergencyRecords", "recordID", r.param("recordID"));
                return record == null ? status(404) : html("Emergency", records(s, List.of(record)));
            });
            page(s, lang + "/stamp/searchStudentStamps", r -> html("Stamps", studentForm(s, r.intParam("userID"), "Show").replace("method=\"post\"", "")));
            page(s, lang + "/stamp/markStamp", r -> html("Give stamps", giveStamps(s, r, 1) + studentForm(s, r.intParam("userID"), "Give")));
            page(s, lang + "/stamp/exchangeStamps", r -> html("Exchange stamps", giveStamps(s, r, -1) + studentForm(s, r.intParam("userID"), "Exchange")));
            page(s, lang + "/stamp/myStamps", r -> {
                StringBuilder rows = new StringBuilder("<p>Stamps: " + stampCount(s, r.intParam("userID")) + "</p><table>");
                for (JsonObject st : s.where("stamps", "userID", r.param("userID"))) {
                    rows.append("<tr><td>").append(str(st, "time")).append("</td><td>").append(st.get("change").getAsInt()).append("</td><td>")
                            .append(escape(str(st, "reason"))).append("</td></tr>");
                }
                return html("My stamps", rows + "</table>");
            });
            page(s, lang + "/userComments/form", r -> {
                if ("POST".equals(r.method) && r.param("comment") != null) {
                    JsonObject c = new JsonObject();
                    c.addProperty("userID", r.intParam("userID"));
                    c.addProperty("comment", r.param("comment"));
                    c.addProperty("time", now());
                    s.table("userComments").add(c);
                    return html("Thank you", "<p>Thank you for your comment.</p>");
                }
                return html("Comments", "<form method=\"post\"><textarea name=\"comment\"></textarea><button>Send</button></form>");
            });
        }
    }

    static String records(SchoolServer s, List<JsonObject> rows) {
        StringBuilder t = new StringBuilder("<table>");
        for (JsonObject e : rows) {
            JsonObject location = s.first("emergencyLocations", "locationID", e.get("locationID").getAsInt());
            t.append("<tr><td>").append(str(e, "sendTime")).append("</td><td>")
                    .append(escape(str(s.first("emergencySituations", "situationID", e.get("situationID").getAsInt()), "situationNameEng")))
                    .append("</td><td>").append(escape(str(location, "roomNameEng"))).append("</td><td>").append(escape(name(s, e.get("userID").getAsInt())))
                    .append("</td><td>").append(e.getAsJsonArray("acknowledgements").size()).append(" acknowledged</td></tr>");
        }
        return t.append("</table>").toString();
    }

    /** A web page answers GET and POST for a valid OAuth token. */
    static void page(SchoolServer s, String path, SchoolServer.Handler handler) {
        SchoolServer.Handler checked = r -> MessagesApi.tokenValid(s, r) ? handler.handle(r) : status(401);
        s.route("GET " + path, checked);
        s.route("POST " + path, checked);
    }
}
