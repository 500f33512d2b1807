// Part of the stand-in school back-end (see SchoolServer): chat, albums, calendar and the web modules.
// Chat messages keep who has read them (readBy); a new one is also published to the MQTT broker on
// /chatMessages/{apiKey}/{groupID} for the open conversations (broker from -Dstandin.mqtt=host:port,
// -Dstandin.mqttUser, -Dstandin.mqttPassword). The web modules are small pages opened with an OAuth token.
package standin;

import com.google.gson.JsonArray;
import com.google.gson.JsonElement;
import com.google.gson.JsonNull;
import com.google.gson.JsonObject;
import com.google.gson.JsonPrimitive;

import java.io.ByteArrayOutputStream;
import java.io.OutputStream;
import java.net.InetSocketAddress;
import java.net.Socket;
import java.net.URLConnection;
import java.net.URLEncoder;
import java.nio.charset.StandardCharsets;
import java.time.LocalDate;
import java.time.LocalDateTime;
import java.time.format.DateTimeFormatter;
import java.util.Comparator;
import java.util.List;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;
import java.util.regex.Matcher;
import java.util.regex.Pattern;
import java.util.stream.Collectors;
import java.util.stream.Stream;
import java.util.stream.StreamSupport;

import static standin.SchoolServer.failure;
import static standin.SchoolServer.status;
import static standin.SchoolServer.success;

/**
 * Turns the seed rows' relative fields into absolute values once, when register runs: message ages
 * become timestamps, calendar month offsets and days become dates clamped to the month's length,
 * and photo names become image paths. Because those fields are removed, a second call would fail.
 * Routes then read and change the shared tables; groups hold members and comma-separated
 * adminUsers, and touch keeps a group's times in step with its newest message. A new message is
 * pushed over a hand-built MQTT connection on one daemon thread, and failures are only printed.
 * The web pages require an access_token found in the tokens table.
 */
class ChatApi {
    static final DateTimeFormatter TIME = DateTimeFormatter.ofPattern("yyyy-MM-dd HH:mm:ss");
    static final String[] LANGUAGES = {"", "/en", "/zh_tw", "/zh_cn"};
    static final ExecutorService MQTT = Executors.newSingleThreadExecutor(r -> {
        Thread t = new Thread(r, "standin-mqtt");
        t.setDaemon(true);
        return t;
    });

    static void register(SchoolServer s) {
        // Seed times are relative to now: messages minutesAgo, calendar items a day of this month (+ monthOffset)
        LocalDateTime now = LocalDateTime.now();
        for (JsonElement e : s.table("chatMessages")) {
            JsonObject m = e.getAsJsonObject();
            m.addProperty("lastUpdateTime", now.minusMinutes(m.remove("minutesAgo").getAsInt()).format(TIME));
        }
        for (JsonElement e : s.table("chatGroups")) touch(s, e.getAsJsonObject());
        LocalDate month = LocalDate.now().withDayOfMonth(1);
        for (JsonElement e : s.table("calendars")) {
            JsonObject c = e.getAsJsonObject();
            LocalDate m = month.plusMonths(c.remove("monthOffset").getAsInt());
            c.addProperty("calendarDate", m.withDayOfMonth(Math.min(c.remove("day").getAsInt(), m.lengthOfMonth())).toString());
        }
        for (JsonElement e : s.table("albumPhotos")) {
            JsonObject p = e.getAsJsonObject();
            String name = "/images/albums/" + p.remove("name").getAsString();
            p.addProperty("imageFull", name + ".jpg");
            for (String size : new String[]{"L", "M", "S"}) p.addProperty("image" + size, name + "-" + size.toLowerCase() + ".jpg");
        }

        s.route("POST /api/getChatUsers", r -> {
            int userID = r.intParam("userID");
            List<JsonObject> groups = groups(s, userID);
            JsonArray users = new JsonArray();
            for (JsonElement e : s.table("users")) {
                JsonObject u = e.getAsJsonObject();
                int id = u.get("userID").getAsInt();
                if (id != userID && groups.stream().noneMatch(g -> member(g, id))) continue;
                JsonObject c = new JsonObject();
                for (String key : new String[]{"userID", "nameEng", "nameChi", "nameSChi", "userPic"}) c.add(key, u.get(key));
                c.addProperty("isAdmin", s.table("chatAdmins").contains(new JsonPrimitive(id)) ? 1 : 0);
                users.add(c);
            }
            return success(users);
        });
        s.route("POST /api/getChatGroups", r -> {
            JsonArray groups = new JsonArray();
            for (JsonObject g : groups(s, r.intParam("userID"))) {
                JsonObject c = g.deepCopy();
                c.remove("members");
                groups.add(c);
            }
            return success(groups);
        });
        s.route("POST /api/getChatMessages", r -> {
            int userID = r.intParam("userID");
            String since = r.param("lastUpdateTime") == null ? "" : r.param("lastUpdateTime");
            List<Integer> groupIDs = groups(s, userID).stream().map(g -> g.get("groupID").getAsInt()).collect(Collectors.toList());
            // Messages of the newest stored second come again, so one sent within that second is not missed
            return success(messages(s, userID, m -> groupIDs.contains(m.get("groupID").getAsInt())
                    && m.get("lastUpdateTime").getAsString().compareTo(since) >= 0));
        });
        s.route("POST /api/getChatGroupMessages", r -> {
            int userID = r.intParam("userID"), groupID = r.intParam("groupID");
            JsonObject group = s.first("chatGroups", "groupID", groupID);
            if (group == null || !member(group, userID)) return failure("Not a member of this group");
            return success(messages(s, userID, m -> m.get("groupID").getAsInt() == groupID));
        });
        s.route("POST /api/markChatMessagesRead", r -> {
            JsonPrimitive userID = new JsonPrimitive(r.intParam("userID"));
            for (String id : r.param("messageIDs") == null ? new String[0] : r.param("messageIDs").split(",")) {
                JsonObject m = id.isEmpty() ? null : s.first("chatMessages", "messageID", id.trim());
                if (m != null && m.get("groupID").getAsInt() == r.intParam("groupID") && !m.getAsJsonArray("readBy").contains(userID)) {
                    m.getAsJsonArray("readBy").add(userID);
                }
            }
            return success(null);
        });
        s.route("POST /api/createChatMessage", r -> {
            int userID = r.intParam("userID");
            JsonObject group = s.first("chatGroups", "groupID", r.intParam("groupID"));
            if (group == null || !member(group, userID)) return failure("Not a member of this group");
            JsonObject m = new JsonObject();
            int id = s.nextId("chatMessages", "messageID");
            m.addProperty("messageID", id);
            m.addProperty("groupID", group.get("groupID").getAsInt());
            m.addProperty("userID", userID);
            m.addProperty("content", r.param("content") == null ? "" : r.param("content"));
            byte[] file = r.files.get("attachment");
            if (file != null) {
                String name = r.fileNames.get("attachment");
                String type = r.fileTypes.getOrDefault("attachment", URLConnection.guessContentTypeFromName(name));
                String mime = type == null ? "application/octet-stream" : type;
                String path = s.upload("chat", r, "attachment");
                m.addProperty("attachmentName", name);
                m.addProperty("attachmentType", mime);
                m.addProperty("attachmentPath", path);
                m.addProperty("attachmentThumbPath", mime.startsWith("image") ? path : "");
            }
            m.addProperty("lastUpdateTime", LocalDateTime.now().format(TIME));
            m.add("readBy", new JsonArray());
            s.table("chatMessages").add(m);
            touch(s, group);
            publish("/chatMessages/" + Keys.apiKey() + "/" + group.get("groupID").getAsInt(), message(m, 0).toString());
            return success(message(m, userID));
        });

        s.route("POST /api/getFolders", r -> success(folders(s, null)));
        s.route("POST /api/getAlbums", r -> {
            JsonArray albums = new JsonArray();
            for (JsonElement e : s.table("photoAlbums")) {
                if (r.param("folderID") == null || e.getAsJsonObject().get("folderID").toString().equals(r.param("folderID"))) albums.add(e);
            }
            return success(albums);
        });
        // A new album (name, published flag, cover picture) belongs to no folder
        s.route("POST /rest/photoAlbums", r -> {
            String name = r.param("PhotoAlbums[albumName]");
            if (name == null || name.isEmpty()) return failure("The album name is required");
            JsonObject album = new JsonObject();
            album.addProperty("albumID", s.nextId("photoAlbums", "albumID"));
            album.add("folderID", JsonNull.INSTANCE);
            album.addProperty("albumName", name);
            album.addProperty("description", "");
            album.addProperty("published", r.intParam("PhotoAlbums[published]"));
            if (r.files.containsKey("PhotoAlbums[albumImage]")) album.addProperty("albumImage", s.upload("albums", r, "PhotoAlbums[albumImage]"));
            s.table("photoAlbums").add(album);
            return success(album);
        });
        s.route("POST /api/getAlbumPhotos", r -> {
            JsonArray photos = new JsonArray();
            s.where("albumPhotos", "albumID", r.intParam("albumID")).forEach(photos::add);
            return success(photos);
        });
        s.route("GET /api/getCalendars", r -> success(s.table("calendars")));

        for (String lang : LANGUAGES) {
            String[][] pages = {{"/payment/history", "Account balance"}, {"/activity/events", "Activities"}, {"/eca/index", "ECA"},
                    {"/spe/index", "Evaluation"}, {"/parenting/index", "Parenting"}, {"/teacherLeaveReact/index", "Staff leave"}};
            for (String[] page : pages) {
                s.route("GET " + lang + page[0], r -> token(s, r) ? page(page[1], page[0].equals("/payment/history") ? payments(s, r.intParam("userID")) : "") : status(401));
            }
            s.route("GET " + lang + "/chat/addChatGroup", r -> token(s, r) ? groupForm(s, null, r.intParam("userID")) : status(401));
            s.route("POST " + lang + "/chat/addChatGroup", r -> {
                if (!token(s, r)) return status(401);
                JsonObject g = new JsonObject();
                g.addProperty("groupID", s.nextId("chatGroups", "groupID"));
                g.addProperty("groupType", "group");
                g.add("groupImage", JsonNull.INSTANCE);
                g.addProperty("status", "active");
                g.addProperty("sortOrder", s.table("chatGroups").size());
                g.addProperty("adminUsers", r.param("userID"));
                s.table("chatGroups").add(g);
                return saveGroup(s, g, r);
            });
        }
    }

    /** The page that edits a group (GET /chat/editChatGroup/ID/, routed by MessagesApi.idPages) and saves it (POST): only its admins may open or save it. */
    static SchoolServer.Response editPage(SchoolServer s, SchoolServer.Request r, int groupID) {
        JsonObject group = s.first("chatGroups", "groupID", groupID);
        if (group == null) return status(404);
        if (!admin(s, groupID, r)) return status(401);
        return r.method.equals("POST") ? saveGroup(s, group, r) : groupForm(s, group, r.intParam("userID"));
    }

    static boolean admin(SchoolServer s, int groupID, SchoolServer.Request r) {
        return token(s, r) && ("," + s.first("chatGroups", "groupID", groupID).get("adminUsers").getAsString() + ",").contains("," + r.intParam("userID") + ",");
    }

    /** Name and members from the form (the saving user always stays in), then the page hands back to the app. */
    static SchoolServer.Response saveGroup(SchoolServer s, JsonObject g, SchoolServer.Request r) {
        g.addProperty("groupName", r.param("groupName") == null || r.param("groupName").isEmpty() ? "New group" : r.param("groupName"));
        JsonArray members = new JsonArray();
        members.add(r.intParam("userID"));
        for (String id : r.params("members")) if (!members.contains(new JsonPrimitive(Integer.parseInt(id)))) members.add(Integer.parseInt(id));
        g.add("members", members);
        touch(s, g);
        return html("<script>location.href = 'chat:onGroupUpdated:" + g.get("groupID").getAsInt() + "';</script>");
    }

    static SchoolServer.Response groupForm(SchoolServer s, JsonObject group, int userID) {
        StringBuilder form = new StringBuilder("<form method=\"post\"><p><input name=\"groupName\" placeholder=\"Group name\" value=\"")
                .append(escape(group == null ? "" : group.get("groupName").getAsString())).append("\"></p>");
        for (JsonElement e : s.table("users")) {
            JsonObject u = e.getAsJsonObject();
            int id = u.get("userID").getAsInt();
            if (id == userID || u.get("isGuest").getAsInt() == 1) continue;
            form.append("<p><label><input type=\"checkbox\" name=\"members\" value=\"").append(id).append('"')
                    .append(group != null && member(group, id) ? " checked" : "").append("> ").append(escape(u.get("nameEng").getAsString())).append("</label></p>");
        }
        return page(group == null ? "New chat group" : "Edit chat group", form.append("<button>Save</button></form>").toString());
    }

    static String payments(SchoolServer s, int userID) {
        JsonObject account = s.first("paymentAccounts", "userID", userID);
        if (account == null) return "<p>No account.</p>";
        StringBuilder html = new StringBuilder("<p>Balance: $").append(account.get("balance").getAsString()).append("</p><table>");
        for (JsonElement e : account.getAsJsonArray("records")) {
            JsonObject rec = e.getAsJsonObject();
            html.append("<tr><td>").append(rec.get("date").getAsString()).append("</td><td>").append(escape(rec.get("item").getAsString()))
                    .append("</td><td>").append(rec.get("amount").getAsString()).append("</td></tr>");
        }
        return html.append("</table>").toString();
    }

    static boolean token(SchoolServer s, SchoolServer.Request r) {
        return r.param("access_token") != null && s.table("tokens").contains(new JsonPrimitive(r.param("access_token")));
    }

    static SchoolServer.Response page(String title, String body) {
        return html("<h1>" + title + "</h1>" + body);
    }

    static SchoolServer.Response html(String body) {
        return new SchoolServer.Response(200, "<!DOCTYPE html><html><head><meta charset=\"utf-8\"><meta name=\"viewport\" content=\"width=device-width\"></head><body>"
                + body + "</body></html>", "text/html; charset=utf-8");
    }

    static String escape(String text) {
        return text.replace("&", "&amp;").replace("<", "&lt;").replace(">", "&gt;").replace("\"", "&quot;");
    }

    static boolean member(JsonObject group, int userID) {
        return group.getAsJsonArray("members").contains(new JsonPrimitive(userID));
    }

    static List<JsonObject> groups(SchoolServer s, int userID) {
        return rows(s, "chatGroups").filter(g -> member(g, userID)).collect(Collectors.toList());
    }

    /** A group's times follow its newest message. */
    static void touch(SchoolServer s, JsonObject group) {
        String last = s.where("chatMessages", "groupID", group.get("groupID").getAsInt()).stream()
                .map(m -> m.get("lastUpdateTime").getAsString()).max(Comparator.naturalOrder()).orElse(null);
        group.addProperty("lastUpdateTime", last == null ? LocalDateTime.now().format(TIME) : last);
        group.add("lastMessageTime", last == null ? JsonNull.INSTANCE : new JsonPrimitive(last));
    }

    static JsonArray messages(SchoolServer s, int userID, java.util.function.Predicate<JsonObject> filter) {
        JsonArray messages = new JsonArray();
        rows(s, "chatMessages").filter(filter)
                .sorted(Comparator.comparing(m -> m.get("lastUpdateTime").getAsString())).forEach(m -> messages.add(message(m, userID)));
        return messages;
    }

    static Stream<JsonObject> rows(SchoolServer s, String table) {
        return StreamSupport.stream(s.table(table).spliterator(), false).map(JsonElement::getAsJsonObject);
    }

    /** A message as one user sees it: read once that user has read or sent it. */
    static JsonObject message(JsonObject row, int userID) {
        JsonObject m = row.deepCopy();
        JsonArray readBy = m.remove("readBy").getAsJsonArray();
        m.addProperty("status", m.get("userID").getAsInt() == userID || readBy.contains(new JsonPrimitive(userID)) ? "read" : "unread");
        return m;
    }

    /** MQTT 3.1.1 CONNECT, PUBLISH at QoS 0, DISCONNECT; without a broker nothing is sent. */
    static void publish(String topic, String payload) {
        MQTT.execute(() -> {
            String[] broker = System.getProperty("standin.mqtt", "127.0.0.1:1883").split(":");
            String user = System.getProperty("standin.mqttUser", "schoolink");
            try (Socket socket = new Socket()) {
                socket.connect(new InetSocketAddress(broker[0], Integer.parseInt(broker[1])), 2000);
                socket.setSoTimeout(2000);
                OutputStream out = socket.getOutputStream();
                out.write(packet(0x10, utf("MQTT"), new byte[]{4, (byte) 0xC2, 0, 30},
                        utf("standin-" + System.nanoTime() % 1000000), utf(user), utf(System.getProperty("standin.mqttPassword", user))));
                byte[] ack = socket.getInputStream().readNBytes(4);
                if (ack.length < 4 || ack[3] != 0) throw new java.io.IOException("connection refused");
                out.write(packet(0x30, utf(topic), payload.getBytes(StandardCharsets.UTF_8)));
                out.write(new byte[]{(byte) 0xE0, 0});
            } catch (Exception e) {
                System.out.println("Stand-in chat: message not published to the MQTT broker: " + e);
            }
        });
    }

    static byte[] utf(String text) {
        byte[] b = text.getBytes(StandardCharsets.UTF_8);
        ByteArrayOutputStream out = new ByteArrayOutputStream();
        out.write(b.length >> 8);
        out.write(b.length & 0xFF);
        out.writeBytes(b);
        return out.toByteArray();
    }

    static byte[] packet(int type, byte[]... parts) {
        ByteArrayOutputStream body = new ByteArrayOutputStream(), out = new ByteArrayOutputStream();
        for (byte[] part : parts) body.writeBytes(part);
        out.write(type);
        int n = body.size();
        do {
            out.write(n % 128 | (n >= 128 ? 0x80 : 0));
            n /= 128;
        } while (n > 0);
        out.writeBytes(body.toByteArray());
        return out.toByteArray();
    }

    /** Folders with the given parent, each carrying its sub-folders in albumFolders (empty at the leaves). */
    static JsonArray folders(SchoolServer s, Integer parent) {
        JsonArray folders = new JsonArray();
        for (JsonElement e : s.table("albumFolders")) {
            JsonObject f = e.getAsJsonObject().deepCopy();
            Integer p = f.get("parentFolderID").isJsonNull() ? null : f.get("parentFolderID").getAsInt();
            if (!java.util.Objects.equals(p, parent)) continue;
            f.add("albumFolders", folders(s, f.get("folderID").getAsInt()));
            folders.add(f);
        }
        return folders;
    }
}
