// Part of the stand-in school back-end (see SchoolServer): messages, message questions and replies, message types,
// and the message web pages (send a message, reply results); a sent message is pushed over MQTT (ChatApi.publish).
// Also the helpers the other parts of this slice share: seed dates relative to today, /rest list queries, the pages whose path ends with an id and HTML pages.
package standin;

import com.google.gson.JsonArray;
import com.google.gson.JsonElement;
import com.google.gson.JsonObject;
import com.google.gson.JsonParser;
import com.google.gson.JsonPrimitive;

import java.time.LocalDate;
import java.time.LocalDateTime;
import java.time.format.DateTimeFormatter;
import java.util.ArrayList;
import java.util.Comparator;
import java.util.List;
import java.util.Map;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import static standin.SchoolServer.json;
import static standin.SchoolServer.status;
import static standin.SchoolServer.success;

class MessagesApi {
    static final int PAGE_SIZE = 10;
    static final String[] LANGS = {"", "/en", "/zh_tw", "/zh_cn"};
    static final Pattern TODAY = Pattern.compile("\\{today([+-]\\d+)?\\}");
    static final Pattern YEAR = Pattern.compile("\\{year([+-]\\d+)?\\}");
    static final Pattern ID_PAGE = Pattern.compile("(/\\w+/\\w+)/(\\d+)/?");

    static String now() {
        return LocalDateTime.now().format(DateTimeFormatter.ofPattern("yyyy-MM-dd HH:mm:ss"));
    }

    /** The first calendar year of the current school year (September to August). */
    static int schoolYear() {
        LocalDate today = LocalDate.now();
        return today.getMonthValue() >= 9 ? today.getYear() : today.getYear() - 1;
    }

    /** Seed values relative to the day the server starts: "{today-3}" in a string becomes that date, a whole "{year+1}" that school year's first year. */
    static JsonElement relativeDates(JsonElement e) {
        if (e.isJsonArray()) {
            JsonArray a = e.getAsJsonArray();
            for (int i = 0; i < a.size(); i++) a.set(i, relativeDates(a.get(i)));
        } else if (e.isJsonObject()) {
            for (Map.Entry<String, JsonElement> field : e.getAsJsonObject().entrySet()) field.setValue(relativeDates(field.getValue()));
        } else if (e.isJsonPrimitive() && e.getAsJsonPrimitive().isString()) {
            Matcher year = YEAR.matcher(e.getAsString());
            if (year.matches()) return new JsonPrimitive(schoolYear() + offset(year.group(1)));
            Matcher day = TODAY.matcher(e.getAsString());
            StringBuffer text = new StringBuffer();
            while (day.find()) day.appendReplacement(text, LocalDate.now().plusDays(offset(day.group(1))).toString());
            return new JsonPrimitive(day.appendTail(text).toString());
        }
        return e;
    }

    private static int offset(String signed) {
        return signed == null ? 0 : Integer.parseInt(signed.replace("+", ""));
    }

    static String str(JsonObject row, String field) {
        return row.has(field) && !row.get(field).isJsonNull() ? row.get(field).getAsString() : "";
    }

    static JsonArray array(List<JsonObject> rows) {
        JsonArray a = new JsonArray();
        rows.forEach(a::add);
        return a;
    }

    /** A /rest list: the table's rows that pass the query's JSON filter, in its JSON sort order, as {success, data:{key:[..]}}. */
    static SchoolServer.Response rest(SchoolServer s, SchoolServer.Request r, String table, String key) {
        List<JsonObject> rows = new ArrayList<>();
        s.table(table).forEach(e -> rows.add(e.getAsJsonObject()));
        if (r.param("filter") != null) {
            for (JsonElement f : new JsonParser().parse(r.param("filter")).getAsJsonArray()) {
                String property = f.getAsJsonObject().get("property").getAsString(), value = f.getAsJsonObject().get("value").getAsString();
                rows.removeIf(row -> !str(row, property).equals(value));
            }
        }
        if (r.param("sort") != null) {
            JsonArray sorts = new JsonParser().parse(r.param("sort")).getAsJsonArray();
            for (int i = sorts.size() - 1; i >= 0; i--) {
                String property = sorts.get(i).getAsJsonObject().get("property").getAsString();
                Comparator<JsonObject> order = (a, b) -> compare(a.get(property), b.get(property));
                rows.sort("DESC".equalsIgnoreCase(str(sorts.get(i).getAsJsonObject(), "direction")) ? order.reversed() : order);
            }
        }
        JsonObject data = new JsonObject();
        data.add(key, array(rows));
        return success(data);
    }

    private static int compare(JsonElement a, JsonElement b) {
        try {
            return Double.compare(a.getAsDouble(), b.getAsDouble());
        } catch (NumberFormatException e) {
            return a.getAsString().compareTo(b.getAsString());
        }
    }

    /**
     * The web pages whose path ends with an id (/en/messages/viewResult/7, /chat/editChatGroup/3/, /schedule/viewSubstitution/1): the server routes them by
     * their first segment (the language, or the module without one), so one route per method and first segment picks the page.
     */
    static void idPages(SchoolServer s) {
        for (String lang : LANGS) {
            for (String first : lang.isEmpty() ? new String[]{"/messages", "/chat", "/schedule"} : new String[]{lang}) {
                for (String method : new String[]{"GET", "POST"}) {
                    s.route(method + " " + first + "/*", r -> {
                        Matcher page = ID_PAGE.matcher(r.path.substring(lang.length()));
                        if (!page.matches()) return status(404);
                        int id = Integer.parseInt(page.group(2));
                        switch (method + " " + page.group(1)) {
                            case "GET /messages/viewResult": return resultPage(s, r, id, true);
                            case "GET /messages/viewResultNotReply": return resultPage(s, r, id, false);
                            case "GET /chat/editChatGroup": case "POST /chat/editChatGroup": return ChatApi.editPage(s, r, id);
                            case "GET /schedule/viewSubstitution": return AttendanceApi.substitutionPage(s, r, id);
                            default: return status(404);
                        }
                    });
                }
            }
        }
    }

    static boolean tokenValid(SchoolServer s, SchoolServer.Request r) {
        return r.param("access_token") != null && s.table("tokens").contains(new JsonPrimitive(r.param("access_token")));
    }

    static SchoolServer.Response html(String title, String body) {
        return new SchoolServer.Response(200, "<!DOCTYPE html><html><head><meta charset=\"utf-8\"><title>" + escape(title)
                + "</title></head><body>" + body + "</body></html>", "text/html; charset=utf-8");
    }

    static String escape(String text) {
        return text.replace("&", "&amp;").replace("<", "&lt;").replace(">", "&gt;").replace("\"", "&quot;");
    }

    /** One message as the lists and the detail send it: the message, the recipients' status rows and the sender's names. */
    static JsonObject entry(SchoolServer s, JsonObject message, List<JsonObject> statuses) {
        JsonObject m = message.deepCopy();
        m.remove("senderUserID");
        JsonObject user = message.has("senderUserID") ? s.first("users", "userID", message.get("senderUserID").getAsInt()) : null;
        JsonObject sender = new JsonObject();
        for (String lang : new String[]{"Eng", "Chi", "SChi"}) sender.addProperty("senderName" + lang, user == null ? "" : str(user, "name" + lang));
        JsonObject e = new JsonObject();
        e.add("message", m);
        e.add("messageStatus", array(statuses));
        e.add("sender", sender);
        return e;
    }

    static boolean completed(JsonObject message) {
        return message != null && "Completed".equals(str(message, "status"));
    }

    /** A user may act on the copies of his own and of his related users. */
    static boolean owns(JsonObject user, JsonObject status) {
        int owner = status.get("appUserID").getAsInt();
        if (user.get("userID").getAsInt() == owner) return true;
        return user.has("relatedUserIDs") && user.getAsJsonArray("relatedUserIDs").contains(new JsonPrimitive(owner));
    }

    /** Replies close at the actual expiry date (else the expiry date); a reply stands unless it may be changed before the deadline. */
    static boolean closed(JsonObject message, JsonObject status) {
        String deadline = str(message, "actualExpiryDate").isEmpty() ? str(message, "expiryDate") : str(message, "actualExpiryDate");
        return !deadline.isEmpty() && deadline.compareTo(now()) < 0
                || !str(status, "replyTime").isEmpty() && !"1".equals(str(message, "modifyBeforeDeadline"));
    }

    static void touch(JsonObject status) {
        status.addProperty("lastUpdateTime", now());
    }

    /** getMessageList (the user's messages) or getUpdatedMessageList (his copies changed since lastUpdateTime), newest first, in pages. */
    static SchoolServer.Response list(SchoolServer s, SchoolServer.Request r, boolean updated) {
        List<JsonObject> statuses = s.where("messageStatus", "appUserID", r.param("userID"));
        String since = r.param("lastUpdateTime") == null ? "" : r.param("lastUpdateTime");
        statuses.removeIf(st -> updated ? str(st, "lastUpdateTime").compareTo(since) < 0 : !completed(s.first("messages", "messageID", st.get("messageID").getAsInt())));
        List<JsonObject> entries = new ArrayList<>();
        for (JsonObject st : statuses) entries.add(entry(s, s.first("messages", "messageID", st.get("messageID").getAsInt()), List.of(st)));
        entries.sort(Comparator.comparing((JsonObject e) -> str(e.getAsJsonObject("message"), "completionTime")).reversed());
        int from = Math.min(r.intParam("page") * PAGE_SIZE, entries.size());
        JsonObject o = new JsonObject();
        o.addProperty("success", true);
        o.addProperty("total", Math.max(1, (entries.size() + PAGE_SIZE - 1) / PAGE_SIZE));
        o.add("data", array(entries.subList(from, Math.min(from + PAGE_SIZE, entries.size()))));
        return json(o);
    }

    static void register(SchoolServer s) {
        for (String table : new String[]{"messages", "messageStatus"}) relativeDates(s.table(table));
        s.route("GET /api/getMessageTypes", r -> success(s.table("messageTypes")));
        s.route("POST /api/getMessageList", r -> list(s, r, false));
        s.route("POST /api/getUpdatedMessageList", r -> list(s, r, true));
        s.route("POST /api/getMessageDetail", r -> {
            JsonObject message = s.first("messages", "messageID", r.param("messageID"));
            List<String> users = new ArrayList<>(r.params("userID[]"));
            users.addAll(r.params("userID"));
            List<JsonObject> statuses = s.where("messageStatus", "messageID", r.param("messageID"));
            statuses.removeIf(st -> !users.contains(str(st, "appUserID")));
            return completed(message) && !statuses.isEmpty() ? success(entry(s, message, statuses)) : status(404);
        });
        s.route("POST /api/markMessageAsRead", r -> {
            JsonObject st = s.first("messageStatus", "statusID", r.param("statusID"));
            JsonObject user = s.first("users", "userID", r.param("userID"));
            if (st == null || user == null || !str(st, "messageID").equals(r.param("messageID"))) return status(404);
            if (!owns(user, st)) return status(403);
            st.addProperty("read", 1);
            touch(st);
            return success(null);
        });
        s.route("POST /api/replyMessage", r -> {
            JsonObject st = s.first("messageStatus", "statusID", r.param("statusID"));
            JsonObject user = s.first("users", "userID", r.param("userID"));
            JsonObject message = s.first("messages", "messageID", r.param("messageID"));
            if (st == null || user == null || !completed(message) || !str(st, "messageID").equals(r.param("messageID"))) return status(404);
            if (!owns(user, st) || closed(message, st)
                    || r.param("password") != null && !Keys.encodePassword(str(user, "password")).equals(r.param("password"))) {
                return status(403);
            }
            if ("1".equals(str(message, "hasQuestions"))) {
                if (r.param("messageReplies") == null) return status(400);
                JsonArray replies = new JsonParser().parse(r.param("messageReplies")).getAsJsonArray();
                for (JsonObject old : s.where("messageReplies", "statusID", st.get("statusID").getAsInt())) s.table("messageReplies").remove(old);
                for (JsonElement reply : replies) {
                    JsonObject row = reply.getAsJsonObject().deepCopy();
                    row.add("statusID", st.get("statusID"));
                    s.table("messageReplies").add(row);
                }
                st.addProperty("userReply", "1");
            } else if (!"1".equals(str(message, "isSimpleReply"))) {
                for (int n = 1; n <= 5; n++) {
                    String suffix = n == 1 ? "" : Integer.toString(n), answer = r.param("userReply" + suffix);
                    if (!str(message, "reply" + suffix + "Type").isEmpty() && (answer == null || answer.isEmpty())) return status(400);
                }
                for (int n = 1; n <= 5; n++) {
                    String suffix = n == 1 ? "" : Integer.toString(n);
                    st.addProperty("userReply" + suffix, r.param("userReply" + suffix) == null ? "" : r.param("userReply" + suffix));
                }
            }
            st.addProperty("replyTime", now());
            st.addProperty("read", 1);
            touch(st);
            return success(null);
        });
        s.route("GET /rest/messageQuestions", r -> rest(s, r, "messageQuestions", "messageQuestions"));
        s.route("GET /rest/messageReplies", r -> rest(s, r, "messageReplies", "messageReplies"));
        for (String lang : LANGS) {
            s.route("GET " + lang + "/messages/sendMessage", r -> sendForm(s, r, ""));
            s.route("POST " + lang + "/messages/sendMessage", r -> send(s, r));
        }
        idPages(s);
    }

    /** The send-message page: title, body and recipients; it ends by going to schoolink://finish (sent) or schoolink://cancel. */
    static SchoolServer.Response sendForm(SchoolServer s, SchoolServer.Request r, String error) {
        if (!tokenValid(s, r)) return status(401);
        JsonObject type = s.first("messageTypes", "messageTypeID", r.param("messageTypeID"));
        if (type == null) return status(404);
        StringBuilder recipients = new StringBuilder();
        for (JsonElement e : s.table("users")) {
            JsonObject u = e.getAsJsonObject();
            if (u.has("username") && !str(u, "userID").equals(r.param("userID"))) {
                recipients.append("<label><input type=\"checkbox\" name=\"recipients\" value=\"").append(str(u, "userID")).append("\">")
                        .append(escape(str(u, "nameEng"))).append("</label><br>");
            }
        }
        return html("Send " + str(type, "nameEng"), "<p style=\"color:red\">" + escape(error) + "</p><form method=\"post\">"
                + "<p>Title<br><input name=\"title\"></p><p>Message<br><textarea name=\"body\" rows=\"6\"></textarea></p>"
                + "<p>Recipients<br>" + recipients + "</p><button type=\"submit\">Send</button> <a href=\"schoolink://cancel\">Cancel</a></form>");
    }

    static SchoolServer.Response send(SchoolServer s, SchoolServer.Request r) {
        if (!tokenValid(s, r)) return status(401);
        if (r.param("title") == null || r.param("title").isEmpty() || r.params("recipients").isEmpty()) {
            return sendForm(s, r, "Please enter a title and choose at least one recipient.");
        }
        JsonObject message = new JsonObject();
        int messageID = s.nextId("messages", "messageID");
        message.addProperty("messageID", messageID);
        message.addProperty("status", "Completed");
        message.addProperty("messageTypeID", r.intParam("messageTypeID"));
        message.addProperty("title", r.param("title"));
        message.addProperty("body", "<p>" + escape(r.param("body") == null ? "" : r.param("body")).replace("\n", "<br>") + "</p>");
        message.addProperty("senderUserID", r.intParam("userID"));
        message.addProperty("completionTime", now());
        message.addProperty("expiryDate", "");
        message.addProperty("actualExpiryDate", "");
        s.table("messages").add(message);
        for (String recipient : r.params("recipients")) {
            JsonObject st = new JsonObject();
            st.addProperty("statusID", s.nextId("messageStatus", "statusID"));
            st.addProperty("messageID", messageID);
            st.addProperty("appUserID", Integer.parseInt(recipient));
            st.addProperty("read", 0);
            st.addProperty("replyTime", "");
            touch(st);
            s.table("messageStatus").add(st);
        }
        push(s, message, r.params("recipients"));
        return html("Sent", "<p>Message sent.</p><script>location.href = 'schoolink://finish';</script>");
    }

    /** The school's push of a new message to the MQTT devices of its recipients: on /messages/{udid}, naming the recipients on that device. */
    static void push(SchoolServer s, JsonObject message, List<String> recipients) {
        for (JsonElement e : s.table("devices")) {
            JsonObject device = e.getAsJsonObject();
            List<String> users = new ArrayList<>(List.of(str(device, "userID").split(",")));
            users.retainAll(recipients);
            if (users.isEmpty() || !"android-mqtt".equals(str(device, "deviceType"))) continue;
            JsonObject payload = new JsonObject();
            payload.add("messageID", message.get("messageID"));
            payload.add("messageTypeID", message.get("messageTypeID"));
            payload.addProperty("users", String.join(",", users));
            payload.add("messageTitle", message.get("title"));
            ChatApi.publish("/messages/" + str(device, "udid"), payload.toString());
        }
    }

    /** viewResult/ID (every recipient, read and replies) and viewResultNotReply/ID (those who have not replied). */
    static SchoolServer.Response resultPage(SchoolServer s, SchoolServer.Request r, int messageID, boolean all) {
        JsonObject message = s.first("messages", "messageID", messageID);
        if (message == null) return status(404);
        if (!tokenValid(s, r)) return status(401);
        StringBuilder rows = new StringBuilder("<table border=\"1\"><tr><th>Recipient</th><th>Read</th><th>Replied</th><th>Reply</th></tr>");
        for (JsonObject st : s.where("messageStatus", "messageID", messageID)) {
            if (!all && !str(st, "replyTime").isEmpty()) continue;
            JsonObject u = s.first("users", "userID", st.get("appUserID").getAsInt());
            StringBuilder reply = new StringBuilder();
            for (String field : new String[]{"userReply", "userReply2", "userReply3", "userReply4", "userReply5"}) {
                if (!str(st, field).isEmpty()) reply.append(escape(str(st, field))).append(" ");
            }
            for (JsonObject answer : s.where("messageReplies", "statusID", st.get("statusID").getAsInt())) {
                reply.append(escape(str(answer, "replyValue"))).append("<br>");
            }
            rows.append("<tr><td>").append(escape(u == null ? str(st, "appUserID") : str(u, "nameEng"))).append("</td><td>")
                    .append("1".equals(str(st, "read")) ? "Yes" : "No").append("</td><td>").append(escape(str(st, "replyTime")))
                    .append("</td><td>").append(reply).append("</td></tr>");
        }
        return html(str(message, "title"), "<h3>" + escape(str(message, "title")) + "</h3>" + rows + "</table>");
    }
}
