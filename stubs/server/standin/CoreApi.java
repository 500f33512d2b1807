// Part of the stand-in school back-end (see SchoolServer): the school, accounts, devices, pages, menus,
// enquiries, the OAuth token and crash reports.
package standin;

import com.google.gson.JsonArray;
import com.google.gson.JsonElement;
import com.google.gson.JsonObject;
import com.google.gson.JsonPrimitive;

import java.nio.charset.StandardCharsets;
import java.util.Base64;
import java.util.UUID;

import static standin.SchoolServer.json;
import static standin.SchoolServer.status;
import static standin.SchoolServer.success;
import static standin.SchoolServer.failure;
import static standin.SchoolServer.text;

/**
 * Decides which requests pass the header check and registers the account, device, page, enquiry,
 * token and crash routes on the shared tables. Paths under /rest/ need the username and API-key
 * headers, and other paths need the schoolinkkey header. The token request, crash reports, images,
 * uploads and any request carrying access_token skip this check. Passwords are compared against
 * Keys.encodePassword of the stored value. The OAuth route adds each token it issues to the tokens
 * table that ChatApi's pages check. User rows lose their account fields in user before they are
 * returned.
 */
class CoreApi {
    /** The headers every /api and /rest request carries; the OAuth token request has its own check. */
    static boolean authorized(SchoolServer.Request r) {
        // the token request, crash reports, pictures and the web pages (opened with an OAuth token) have their own checks
        if (r.path.endsWith("/oauth/token") || r.path.startsWith("/crash") || r.path.startsWith("/images/")
                || r.path.startsWith("/uploads/") || r.param("access_token") != null) return true;
        if (r.path.startsWith("/rest/")) {
            return Keys.USERNAME.equals(r.headers.get("http_x_rest_username")) && Keys.apiKey().equals(r.headers.get("http_x_rest_password"));
        }
        return Keys.apiKey().equals(r.headers.get("schoolinkkey"));
    }

    /** A user as the app reads it: the account fields stay on the server. */
    static JsonObject user(JsonObject row) {
        JsonObject u = row.deepCopy();
        u.remove("username");
        u.remove("password");
        u.remove("relatedUserIDs");
        u.remove("googleEmail");
        return u;
    }

    static JsonArray relatedUsers(SchoolServer s, JsonObject row) {
        JsonArray related = new JsonArray();
        if (row.has("relatedUserIDs")) {
            for (JsonElement id : row.getAsJsonArray("relatedUserIDs")) related.add(user(s.first("users", "userID", id.getAsInt())));
        }
        return related;
    }

    static SchoolServer.Response login(SchoolServer s, JsonObject row) {
        if (row == null) return failure("Invalid login");
        JsonObject data = new JsonObject();
        data.add("user", user(row));
        data.add("relatedUsers", relatedUsers(s, row));
        JsonObject o = new JsonObject();
        o.addProperty("success", true);
        o.add("data", data);
        return json(o);
    }

    static void register(SchoolServer s) {
        s.route("GET /api/getCustomerInfo", r -> {
            JsonObject data = s.db.getAsJsonObject("customer").deepCopy();
            data.add("subCustomers", s.db.getAsJsonArray("subCustomers"));
            return success(data);
        });
        s.route("POST /api/userLogin", r -> {
            JsonObject row = s.first("users", "username", r.param("username"));
            boolean ok = row != null && Keys.encodePassword(row.get("password").getAsString()).equals(r.param("password"));
            return login(s, ok ? row : null);
        });
        s.route("POST /api/googleLogin", r -> login(s, r.param("idToken") == null || r.param("idToken").isEmpty()
                ? null : s.first("users", "googleEmail", r.param("email"))));
        s.route("POST /api/guestUserLogin", r -> {
            JsonObject guest = new JsonObject();
            guest.addProperty("userID", s.nextId("users", "userID"));
            guest.addProperty("userTypeID", 4);
            guest.addProperty("nameEng", "Guest");
            guest.add("nameChi", null);
            guest.add("nameSChi", null);
            guest.addProperty("preferredLanguage", "en");
            guest.addProperty("isGuest", 1);
            guest.add("userPic", null);
            guest.add("apiToken", null);
            s.table("users").add(guest);
            return login(s, guest);
        });
        s.route("POST /api/grantLoginPageAccess", r -> Keys.encodePassword(s.db.get("loginPagePassword").getAsString())
                .equals(r.param("loginPagePassword")) ? success(null) : status(403));
        s.route("POST /api/registerUserDevice", r -> {
            JsonObject device = new JsonObject();
            device.addProperty("udid", UUID.randomUUID().toString());
            device.addProperty("userID", r.param("userID"));
            device.addProperty("deviceType", r.param("deviceType"));
            s.table("devices").add(device);
            JsonObject data = new JsonObject();
            data.addProperty("udid", device.get("udid").getAsString());
            return success(data);
        });
        s.route("POST /api/unRegisterUserDevice", r -> {
            JsonObject device = s.first("devices", "udid", r.param("udid"));
            if (device != null) s.table("devices").remove(device);
            return success(null);
        });
        s.route("POST /api/verifyUserDevice", r -> {
            JsonObject o = new JsonObject();
            o.addProperty("success", s.first("devices", "udid", r.param("udid")) != null);
            return json(o);
        });
        s.route("POST /api/updateUserDevice", r -> {
            JsonObject device = s.first("devices", "udid", r.param("udid"));
            if (device == null) {
                device = new JsonObject();
                device.addProperty("udid", r.param("udid"));
                s.table("devices").add(device);
            }
            for (String key : new String[]{"userID", "deviceType", "deviceModel", "deviceToken"}) device.addProperty(key, r.param(key));
            return success(null);
        });
        s.route("POST /api/updateLastLoginTime", r -> {
            JsonObject row = s.first("users", "userID", r.param("userID"));
            if (row != null) row.addProperty("lastLoginTime", r.param("lastLoginTime"));
            return success(null);
        });
        s.route("POST /api/getUserInfo", r -> {
            JsonObject row = s.first("users", "userID", r.param("userID"));
            return row == null ? status(404) : success(user(row));
        });
        s.route("POST /api/getRelatedUsers", r -> {
            JsonObject row = s.first("users", "userID", r.param("userID"));
            return success(row == null ? new JsonArray() : relatedUsers(s, row));
        });
        s.route("POST /api/getPages", r -> {
            JsonArray pages = new JsonArray();
            for (JsonElement p : s.table("pages")) {
                if (r.param("userID") != null || p.getAsJsonObject().get("isPublic").getAsInt() == 1) pages.add(p);
            }
            return success(pages);
        });
        s.route("GET /rest/appMenuItems", r -> {
            JsonObject data = new JsonObject();
            data.add("appMenuItems", s.table("appMenuItems"));
            return success(data);
        });
        s.route("POST /api/changePassword", r -> {
            JsonObject row = s.first("users", "userID", r.param("userID"));
            if (row == null || !Keys.encodePassword(row.get("password").getAsString()).equals(r.param("currentPassword"))
                    || !r.param("newPassword").equals(r.param("confirmPassword"))) {
                return status(403);
            }
            row.addProperty("password", Keys.decodePassword(r.param("newPassword")));
            return success(null);
        });
        s.route("POST /api/validatePassword", r -> {
            JsonObject row = s.first("users", "userID", r.param("userID"));
            JsonObject o = new JsonObject();
            o.addProperty("success", row != null && Keys.encodePassword(row.get("password").getAsString()).equals(r.param("password")));
            return json(o);
        });
        s.route("POST /api/contactCustomer", r -> {
            JsonObject enquiry = new JsonObject();
            r.params.forEach((k, v) -> enquiry.addProperty(k, v.get(0)));
            s.table("enquiries").add(enquiry);
            return success(null);
        });
        s.route("GET /api/getAppInfo", r -> text(s.db.get("appInfo").getAsString()));
        s.route("GET /api/getFacebookLink", r -> text(s.db.get("facebookLink").getAsString()));
        s.route("GET /api/checkUpdates", r -> success(s.db.get("appVersion")));
        for (String lang : new String[]{"", "/en", "/zh_tw", "/zh_cn"}) {
            s.route("POST " + lang + "/oauth/token", r -> {
                String expected = "Basic " + Base64.getEncoder().encodeToString(
                        (Keys.CLIENT_ID + ":" + Keys.clientSecret()).getBytes(StandardCharsets.UTF_8));
                if (!expected.equals(r.headers.get("authorization")) || !"client_credentials".equals(r.param("grant_type"))) {
                    return status(401);
                }
                JsonObject token = new JsonObject();
                token.addProperty("access_token", UUID.randomUUID().toString());
                token.addProperty("token_type", "Bearer");
                s.table("tokens").add(new JsonPrimitive(token.get("access_token").getAsString()));
                return json(token);
            });
        }
        SchoolServer.Handler crash = r -> {
            JsonObject report = new JsonObject();
            report.addProperty("path", r.path);
            report.addProperty("body", r.body);
            s.table("crashReports").add(report);
            return success(null);
        };
        // ACRA puts each report at formUri + "/" + its report id
        s.route("PUT /crash/*", crash);
        s.route("POST /crash/acra", crash);
        s.route("POST /crash/slack", crash);
    }
}
