// Part of the stand-in school back-end (see SchoolServer): the student portfolio (sections, roles, categories,
// activities with their uploaded attachments, school years, information pages) and the classes and class lists
// teachers browse it by. Uploaded attachments are kept by SchoolServer.upload and served under /uploads/portfolio.
package standin;

import com.google.gson.JsonArray;
import com.google.gson.JsonElement;
import com.google.gson.JsonObject;
import com.google.gson.JsonPrimitive;

import java.util.TreeSet;

import static standin.MessagesApi.str;
import static standin.SchoolServer.failure;
import static standin.SchoolServer.status;
import static standin.SchoolServer.success;

class PortfolioApi {
    static final String[] TEXT_FIELDS = {"activityName", "activityNameChi", "activityDescription", "activityDescriptionChi", "organization",
            "prizeNameEng", "prizeNameChi", "location", "endDate"};
    static final String[] NUMBER_FIELDS = {"sectionID", "roleID", "startYear", "endYear", "isApproved"};

    /** Fills an activity from a create/update form: its fields, its categories and its attachments (the uploaded files replace the old ones). */
    static void save(SchoolServer s, SchoolServer.Request r, JsonObject activity) {
        int id = activity.get("activityID").getAsInt();
        for (String field : TEXT_FIELDS) if (r.param(field) != null) activity.addProperty(field, r.param(field));
        for (String field : NUMBER_FIELDS) if (r.param(field) != null) activity.addProperty(field, r.intParam(field));
        for (JsonObject map : s.where("slpCategoryMap", "activityID", id)) s.table("slpCategoryMap").remove(map);
        for (String categoryID : r.params("sLPCategories[]")) {
            JsonObject map = new JsonObject();
            map.addProperty("mapID", s.nextId("slpCategoryMap", "mapID"));
            map.addProperty("activityID", id);
            map.addProperty("categoryID", Integer.parseInt(categoryID));
            s.table("slpCategoryMap").add(map);
        }
        JsonArray attachments = new JsonArray();
        for (String part : r.files.keySet()) {
            if (!part.startsWith("attachments")) continue;
            byte[] data = r.files.get(part);
            boolean png = data.length > 3 && data[1] == 'P' && data[2] == 'N' && data[3] == 'G';
            // the app names its parts Attachment1, Attachment2...; an edit sends each one back typed by its path's extension
            String name = r.fileNames.getOrDefault(part, part);
            r.fileNames.put(part, name.contains(".") ? name : name + (png ? ".png" : ".jpg"));
            r.fileTypes.put(part, png ? "image/png" : "image/jpeg");
            attachments.add(s.upload("portfolio", r, part));
        }
        activity.add("attachments", attachments);
    }

    static void register(SchoolServer s) {
        MessagesApi.relativeDates(s.table("portfolioActivities"));
        s.route("GET /rest/SLPSections", r -> MessagesApi.rest(s, r, "slpSections", "sLPSections"));
        s.route("GET /rest/SLPRoles", r -> MessagesApi.rest(s, r, "slpRoles", "sLPRoles"));
        s.route("GET /rest/SLPCategories", r -> MessagesApi.rest(s, r, "slpCategories", "sLPCategories"));
        s.route("GET /rest/SLPCategoryMap", r -> MessagesApi.rest(s, r, "slpCategoryMap", "sLPCategoryMap"));
        // DELETE /rest/SLPActivities/ID removes the activity and its categories (the server routes it by its first segment)
        s.route("DELETE /rest/*", r -> {
            if (!r.path.matches("/rest/SLPActivities/\\d+")) return status(404);
            JsonObject activity = s.first("portfolioActivities", "activityID", r.path.substring(r.path.lastIndexOf('/') + 1));
            if (activity == null) return failure("No such activity");
            for (JsonObject map : s.where("slpCategoryMap", "activityID", activity.get("activityID").getAsInt())) s.table("slpCategoryMap").remove(map);
            s.table("portfolioActivities").remove(activity);
            return success(null);
        });
        s.route("POST /api/getPortfolioYears", r -> {
            TreeSet<Integer> years = new TreeSet<>();
            years.add(MessagesApi.schoolYear());
            for (JsonObject a : s.where("portfolioActivities", "userID", r.param("userID"))) {
                for (int y = a.get("startYear").getAsInt(); y <= a.get("endYear").getAsInt(); y++) years.add(y);
            }
            JsonArray data = new JsonArray();
            for (int y : years.descendingSet()) {
                JsonObject year = new JsonObject();
                year.addProperty("startYear", y);
                year.addProperty("endYear", y + 1);
                data.add(year);
            }
            return success(data);
        });
        s.route("POST /api/getPortfolioActivities", r -> {
            JsonArray data = new JsonArray();
            int year = r.intParam("year");
            for (JsonObject a : s.where("portfolioActivities", "userID", r.param("userID"))) {
                if (a.get("startYear").getAsInt() <= year && year <= a.get("endYear").getAsInt()) data.add(a);
            }
            return success(data);
        });
        s.route("GET /api/getPortfolioPages", r -> success(s.table("portfolioPages")));
        s.route("POST /api/createPortfolioActivity", r -> {
            if (r.param("sectionID") == null || r.param("activityName") == null || s.first("users", "userID", r.param("userID")) == null) {
                return failure("Missing fields");
            }
            JsonObject activity = new JsonObject();
            activity.addProperty("activityID", s.nextId("portfolioActivities", "activityID"));
            activity.addProperty("userID", r.intParam("userID"));
            save(s, r, activity);
            s.table("portfolioActivities").add(activity);
            return success(new JsonObject());
        });
        s.route("POST /api/updatePortfolioActivity", r -> {
            JsonObject activity = s.first("portfolioActivities", "activityID", r.param("activityID"));
            if (activity == null) return failure("No such activity");
            save(s, r, activity);
            return success(new JsonObject());
        });
        s.route("POST /api/getClasses", r -> {
            JsonArray classes = new JsonArray();
            for (JsonElement c : s.table("classes")) {
                if (c.getAsJsonObject().getAsJsonArray("teacherUserIDs").contains(new JsonPrimitive(r.intParam("userID")))) {
                    classes.add(AttendanceApi.copy(c.getAsJsonObject(), "classID", "className"));
                }
            }
            return success(classes);
        });
        s.route("POST /api/getClassStudents", r -> {
            JsonObject c = s.first("classes", "classID", r.param("classID"));
            JsonArray students = new JsonArray();
            if (c == null) return success(students);
            JsonArray ids = c.getAsJsonArray("studentIDs");
            for (int i = 0; i < ids.size(); i++) {
                JsonObject student = AttendanceApi.copy(AttendanceApi.person(s, ids.get(i).getAsInt()), "userID", "nameEng", "nameChi", "nameSChi");
                student.addProperty("classNumber", i + 1);
                students.add(student);
            }
            return success(students);
        });
    }
}
