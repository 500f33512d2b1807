/*
 * Turns the app's server endpoints into static calls: each builds a request, sends it through
 * APIHttpClient or RestClient, and reports back on a callback supplied by the caller. Every
 * request takes the same route: onGetData casts the payload to a JsonObject and passes it to a
 * local handleResponse, and onException handles requests that got no usable reply. Some calls
 * write their results into the local model classes, such as customers, users, message types,
 * pages, menu items, semesters, courses and messages. Others pass raw JSON to a GetJsonCallback
 * and leave storage to the caller. Several calls first read the stored default user and send its
 * userID with the request.
 */
package hk.ralteto.schoolinkdev.managers;

import android.content.Context;
import android.content.SharedPreferences;
import android.text.TextUtils;
import android.util.Log;

import com.activeandroid.ActiveAndroid;
import com.google.gson.JsonArray;
import com.google.gson.JsonElement;
import com.google.gson.JsonObject;
import com.jaredrummler.android.device.DeviceName;

import hk.ralteto.schoolinkdev.SchooLinkApplication;
import hk.ralteto.schoolinkdev.helpers.APIHelper;
import hk.ralteto.schoolinkdev.helpers.PreferenceHelper;
import hk.ralteto.schoolinkdev.helpers.SystemHelper;
import hk.ralteto.schoolinkdev.models.AppMenuItems;
import hk.ralteto.schoolinkdev.models.AppUser;
import hk.ralteto.schoolinkdev.models.AppUserTypes;
import hk.ralteto.schoolinkdev.models.CustomerInfo;
import hk.ralteto.schoolinkdev.models.Pages;
import hk.ralteto.schoolinkdev.models.course.CourseAttendances;
import hk.ralteto.schoolinkdev.models.course.CourseScheduleMap;
import hk.ralteto.schoolinkdev.models.course.CourseSemesters;
import hk.ralteto.schoolinkdev.models.course.Courses;
import hk.ralteto.schoolinkdev.models.course.SemesterCalendars;
import hk.ralteto.schoolinkdev.models.message.MessageTypes;
import hk.ralteto.schoolinkdev.models.message.Messages;
import hk.ralteto.schoolinkdev.network.APIHttpClient;
import hk.ralteto.schoolinkdev.network.RestClient;
import hk.ralteto.schoolinkdev.push.helpers.NotificationHelper;

import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.Date;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.WeakHashMap;

import okhttp3.FormBody;

import org.json.JSONException;

/*
API manager
 */
public class AppManager {

    /*
    API: TO GET CUSTOMER INFO
     */
    public static void syncCustomerInfo(final SchooLinkApplication app, final CompletionCallback callback) {
        // The steps run in a fixed order. The customer data is replaced inside one database
        // transaction, then the default customer is chosen and set on the application object, and
        // last the popup preference is adjusted to match that customer.
        APIHttpClient.getJsonObject("/api/getCustomerInfo", new APIHttpClient.FutureCallback() {
            @Override
            public void onGetData(int statusCode, Object data) {
                // The client's payload is cast straight to JsonObject, so a reply of any other
                // JSON shape would throw here before handleResponse runs.
                handleResponse(statusCode, (JsonObject)data);
            }

            @Override
            public void onException(int statusCode, Exception e) {
                // Only a non-null exception is reported. When e is null, this path makes no call
                // on the callback.
                if (e != null) {
                    callback.onFailure();
                    return;
                }
            }

            public void handleResponse(int statusCode, JsonObject obj) {
                // All database writes below share this transaction. If a JSONException skips
                // setTransactionSuccessful, the endTransaction call in the finally block rolls
                // every write back.
                ActiveAndroid.beginTransaction();

                try {
                    JsonObject dataObj = obj.get("data").getAsJsonObject();

                    // The top-level customer is saved first because its customerID is needed
                    // below, both to clear its sub customers and to choose the default.
                    CustomerInfo customer = CustomerInfo.saveCustomerInfo(dataObj);

                    JsonArray appUserTypes = dataObj.get("appUserTypes").getAsJsonArray();

                    AppUserTypes.handleJSONArray(app, appUserTypes);

                    // Clearing happens before this response's sub customers are saved, so it
                    // cannot remove the rows written in the loop that follows.
                    CustomerInfo.clearSubCustomers(customer.customerID);
                    JsonArray subCustomers = dataObj.get("subCustomers").getAsJsonArray();

                    // Each sub customer is saved along with its own user types. On this branch the
                    // stored default customer ID is left untouched, so whichever customer was
                    // selected before stays selected.
                    if (subCustomers != null && subCustomers.size() > 0) {
                        for (int i = 0; i < subCustomers.size(); i++) {
                            JsonObject subCustomer = subCustomers.get(i).getAsJsonObject();
                            CustomerInfo.saveCustomerInfo(subCustomer);

                            JsonArray subCustomerAppUserTypes = subCustomer.get("appUserTypes").getAsJsonArray();
                            AppUserTypes.handleJSONArray(app, subCustomerAppUserTypes);
                        }
                    }
                    else {
                        // With no sub customers, the main customer becomes the default. For
                        // example, a stored default of 0 or 5 with customerID 3 leads to setting
                        // 3, while a stored 3 is left as it is.
                        if (customer.customerID != CustomerInfo.getDefaultCustomerID(app) || CustomerInfo.getDefaultCustomerID(app) == 0) {
                            CustomerInfo.setDefaultCustomerID(app, customer.customerID);
                        }
                    }

                    // Read back after all the writes, so the application object holds the default
                    // customer as it stands after this response.
                    app.setCustomer(CustomerInfo.getDefaultCustomer(app));

                    SharedPreferences prefs = PreferenceHelper.getSharedPreferences(app);
                    // When the feature is on, an existing notificationPopup value (true or false)
                    // is kept, and only a missing key is set to true. When the feature is off, the
                    // value is forced to false on every sync.
                    if (app.getCustomer().androidPopupFeature) {
                        if (!prefs.contains("notificationPopup")) {
                            prefs.edit().putBoolean("notificationPopup", true).apply();
                        }
                    }
                    else {
                        prefs.edit().putBoolean("notificationPopup", false).apply();
                    }

                    // Reached only if nothing above threw. It marks the transaction so
                    // endTransaction commits instead of rolling back.
                    ActiveAndroid.setTransactionSuccessful();
                } catch (JSONException e) {
                    e.printStackTrace();
                } finally {
                    ActiveAndroid.endTransaction();

                    // Runs on every path out of the try, and only after the transaction has ended.
                    NotificationHelper.createNotificationChannel(app);
                }

                // The callback is optional here, and a null callback is skipped.
                if (callback != null) {
                    callback.onSuccess();
                }
            }
        });
    }

    /*
    API: TO UPDATE LAST LOGIN TIME
     */
    public static void updateLastLoginTime() {
        // With no default user, nothing is sent and no callback exists to be told.
        AppUser user = AppUser.getDefaultUser();
        if (user != null) {
            // Locale.US fixes the digits and separators whatever the device locale is. The time is
            // the device's local clock in 24-hour form.
            SimpleDateFormat df = new SimpleDateFormat("yyyy-MM-dd HH:mm:ss", Locale.US);
            Map<String, String> body = new WeakHashMap<>();
            body.put("userID", Integer.toString(user.userID));
            body.put("lastLoginTime", df.format(new Date()));

            APIHttpClient.post("/api/updateLastLoginTime", body, new APIHttpClient.FutureCallback() {
                @Override
                public void onGetData(int statusCode, Object data) {
                    handleResponse(statusCode, (JsonObject)data);
                }
                public void handleResponse(int statusCode, JsonObject obj) {

                    // The reply is only logged. Failures only print a stack trace, because this
                    // call takes no callback.
                    Log.v("SchooLinkLog", "UpdateLastLoginTime: " + obj.toString());
                }
                @Override
                public void onException(int statusCode, Exception e) {
                    if (e != null) {
                        e.printStackTrace();
                    }
                }
            });
        }
    }

    public static void registerUserDevice(final Context context, final CompletionCallback callback) {
        AppUser user = AppUser.getDefaultUser();
        if (user != null) {
            Map<String, String> body = new WeakHashMap<>();
            body.put("userID", Integer.toString(user.userID));
            // The push type reported by SystemHelper for this context tells the server which kind
            // of device is registering.
            body.put("deviceType", SystemHelper.getPushType(context));

            APIHttpClient.post("/api/registerUserDevice", body, new APIHttpClient.FutureCallback() {
                @Override
                public void onGetData(int statusCode, Object data) {
                    handleResponse(statusCode, (JsonObject)data);
                }

                public void handleResponse(int statusCode, JsonObject obj) {
                    Log.v("SchooLinkLog", "Registered UserDevice: " + obj.toString());

                    // Only a true success flag stores the server's udid and reports success. A
                    // false flag produces no callback at all.
                    if (obj.get("success").getAsBoolean()) {
                        JsonObject dataObj = obj.get("data").getAsJsonObject();
                        // The udid is handed to SystemHelper.setUdid before onSuccess runs, so
                        // anything done in the callback comes after it.
                        SystemHelper.setUdid(context, dataObj.get("udid").getAsString());

                        if (callback != null) {
                            callback.onSuccess();
                        }
                    }
                }

                @Override
                public void onException(int statusCode, Exception e) {
                    // The log line is written on every exception call, but the callback is reached
                    // only when e is non-null.
                    Log.e("SchooLinkLog", "Registered UserDevice: failed");
                    if (e != null) {
                        e.printStackTrace();
                        if (callback != null) {
                            callback.onFailure();
                        }
                    }
                }
            });
        }
    }

    public static void unregisterUserDevice(String udid, final CompletionCallback callback) {
        AppUser user = AppUser.getDefaultUser();
        if (user != null) {
            Map<String, String> body = new WeakHashMap<>();
            body.put("userID", Integer.toString(user.userID));
            body.put("udid", udid);

            APIHttpClient.post("/api/unRegisterUserDevice", body, new APIHttpClient.FutureCallback() {
                @Override
                public void onGetData(int statusCode, Object data) {
                    handleResponse(statusCode, (JsonObject)data);
                }

                public void handleResponse(int statusCode, JsonObject obj) {
                    Log.v("SchooLinkLog", "UnRegistered UserDevice: " + obj.toString());

                    // A false success flag gets no callback here, unlike verifyUserDevice, which
                    // reports it as onFailure.
                    if (obj.get("success").getAsBoolean()) {
                        if (callback != null) {
                            callback.onSuccess();
                        }
                    }
                }

                @Override
                public void onException(int statusCode, Exception e) {
                    Log.e("SchooLinkLog", "UnRegistered UserDevice: failed");
                    if (e != null) {
                        e.printStackTrace();
                        if (callback != null) {
                            callback.onFailure();
                        }
                    }
                }
            });
        }
    }

    public static void verifyUserDevice(String udid, final CompletionCallback callback) {
        AppUser user = AppUser.getDefaultUser();
        if (user != null) {
            Map<String, String> body = new WeakHashMap<>();
            body.put("userID", Integer.toString(user.userID));
            body.put("udid", udid);

            APIHttpClient.post("/api/verifyUserDevice", body, new APIHttpClient.FutureCallback() {
                @Override
                public void onGetData(int statusCode, Object data) {
                    handleResponse(statusCode, (JsonObject)data);
                }

                public void handleResponse(int statusCode, JsonObject obj) {
                    Log.v("SchooLinkLog", "Verify UserDevice: " + obj.toString());

                    // Both outcomes of a reply are reported. A false flag goes to onFailure, which
                    // stays separate from the onError used when there is no reply.
                    if (obj.get("success").getAsBoolean()) {
                        if (callback != null) {
                            callback.onSuccess();
                        }
                    }
                    else {
                        if (callback != null) {
                            callback.onFailure();
                        }
                    }
                }

                // Transport failures call onError, not onFailure, which means the device was refused.
                @Override
                public void onException(int statusCode, Exception e) {
                    Log.e("SchooLinkLog", "Verify UserDevice: failed");
                    if (e != null) {
                        e.printStackTrace();
                    }
                    // onError is called even when e is null, so implementations must accept a null
                    // exception.
                    if (callback != null) {
                        callback.onError(e);
                    }
                }
            });
        }
    }

    public static void updateUserDevice(Context context, String udid, String token) {
        // Every stored user is sent, not only the default one. An empty user list sends nothing.
        List<AppUser> users = AppUser.getAllUsers();
        if (users.size() > 0) {
            Map<String, String> body = new WeakHashMap<>();
            ArrayList<String> userIDs = new ArrayList<>();
            for (AppUser a: users) {
                userIDs.add(Integer.toString(a.userID));
            }
            // The IDs are joined with commas, so users 12 and 34 give the single field value
            // "12,34".
            body.put("userID", TextUtils.join(",", userIDs));
            body.put("udid", udid);
            body.put("deviceType", SystemHelper.getPushType(context));
            body.put("deviceModel", DeviceName.getDeviceName());
            // Without a push token, the udid is sent as the device token, so deviceToken always
            // carries a value.
            if (token == null) { body.put("deviceToken", udid); }
            else { body.put("deviceToken", token); }

            APIHttpClient.post("/api/updateUserDevice", body, new APIHttpClient.FutureCallback() {
                @Override
                public void onGetData(int statusCode, Object data) {
                    handleResponse(statusCode, (JsonObject)data);
                }
                @Override
                public void onException(int statusCode, Exception e) {
                    if (e != null) {
                        e.printStackTrace();
                    }
                }

                public void handleResponse(int statusCode, JsonObject obj) {

                    // The result is only logged. No callback exists for this call.
                    Log.v("SchooLinkLog", "Updating UserDevice: " + obj.toString());
                }
            });
        }
    }

    /**
     * Adds a not-found case to CompletionCallback. On a failed request with status 404,
     * fetchUserInfo calls onFailure first and then onNotFound, so an implementation receives both
     * calls.
     */
    public interface GetUserInfoCallback extends CompletionCallback {
        void onNotFound();
    }

    /**
     * Signals that a refresh changed the stored data. The callers here fire it only when the
     * number of items changed, not when items changed at the same count.
     */
    public interface UpdateCallback {
        void onUpdated();
    }

    /**
     * A two-outcome callback used by most syncs and writes. onError has an empty default, so
     * implementations need only onFailure and onSuccess, and in this class only verifyUserDevice
     * calls onError.
     */
    public interface CompletionCallback {
        void onFailure();
        void onSuccess();
        /** A request that got no answer, where the caller tells that apart from a refusal. */
        default void onError(Exception e) {}
    }

    /**
     * Carries raw JSON to the caller. In most calls here, onResult(null) means a reply arrived
     * without usable data and onError means no usable reply. fetchMessageQuestions and
     * fetchMessageReplies also send parsing failures to onError, and fetchMessageQuestions sends a
     * false success flag there too.
     */
    public interface GetJsonCallback {
        void onResult(JsonElement result);
        void onError(Exception e);
    }

    public static void fetchUserInfo(final GetUserInfoCallback callback) {
        AppUser user = AppUser.getDefaultUser();
        // Returns without any callback when there is no default user, so callers waiting for an
        // outcome get none.
        if (user == null) { return; }

        Map<String, String> body = new WeakHashMap<>();
        body.put("userID", Integer.toString(user.userID));

        APIHttpClient.post("/api/getUserInfo", body, new APIHttpClient.FutureCallback() {
            @Override
            public void onGetData(int statusCode, Object data) {
                handleResponse(statusCode, (JsonObject)data);
            }
            @Override
            public void onException(int statusCode, Exception e) {
                // onFailure is always called, and always before onNotFound. A 404 therefore
                // triggers both calls in that order.
                callback.onFailure();
                if (statusCode == 404) {
                    callback.onNotFound();
                }
            }

            public void handleResponse(int statusCode, JsonObject obj) {
                // A non-200 reply delivered through onGetData produces no callback.
                if (statusCode == 200) {
                    JsonObject dataObj = obj.getAsJsonObject("data");
                    // The response's data object updates the stored default user before onSuccess
                    // fires.
                    AppUser.updateDefaultUser(dataObj);
                    callback.onSuccess();
                }
            }
        });
    }

    public static void refreshRelatedUsers(final UpdateCallback updateCallback, final CompletionCallback callback) {
        AppUser user = AppUser.getDefaultUser();
        // With no default user, this returns silently and neither callback runs.
        if (user == null) { return; }

        Map<String, String> params = new WeakHashMap<>();
        params.put("userID", Integer.toString(user.userID));

        APIHttpClient.post("/api/getRelatedUsers", params, new APIHttpClient.FutureCallback() {
            @Override
            public void onGetData(int statusCode, Object data) {
                handleResponse(statusCode, (JsonObject)data);
            }

            public void handleResponse(int statusCode, JsonObject obj) {
                JsonArray data = obj.getAsJsonArray("data");
                // This is evaluated before handleJSONArray stores the new list, so data.size() is
                // compared with the size of the related users stored before this response.
                boolean hasUpdated = (data.size() != AppUser.getRelatedUsers().size());

                // The response is stored whether or not the count changed, and onSuccess follows
                // every handled reply. For example, 3 stored users and 3 returned users with
                // different members are saved, but onUpdated is not called.
                AppUser.handleJSONArray(data);

                if (hasUpdated) {
                    updateCallback.onUpdated();
                }

                callback.onSuccess();
            }

            @Override
            public void onException(int statusCode, Exception e) {
                // e is dereferenced without a check, so this path expects a non-null exception.
                e.printStackTrace();
                callback.onFailure();
            }
        });
    }


    public static void refreshMessageTypes(final UpdateCallback callback) {
        APIHttpClient.getJsonObject("/api/getMessageTypes", new APIHttpClient.FutureCallback() {
            @Override
            public void onGetData(int statusCode, Object data) {
                handleResponse(statusCode, (JsonObject)data);
            }

            public void handleResponse(int statusCode, JsonObject obj) {
                JsonArray data = obj.get("data").getAsJsonArray();
                // The count is taken before handleJsonArray stores the response. Equal counts
                // therefore suppress onUpdated even if individual types changed.
                boolean hasUpdated = (data.size() != MessageTypes.getAllMessageTypes().size());

                MessageTypes.handleJsonArray(data);

                // A null callback is allowed here. The refresh still stores the data.
                if (hasUpdated && callback != null) {
                    callback.onUpdated();
                }
            }

            @Override
            public void onException(int statusCode, Exception e) {
                // Failures are only logged, and no caller is notified.
                e.printStackTrace();
            }
        });
    }

    public static void fetchPages(final CompletionCallback callback) {
        AppUser user = AppUser.getDefaultUser();

        FormBody.Builder params = new FormBody.Builder();
        // The request is still sent without a default user, just with no userID field.
        if (user != null) {
            params.add("userID", Integer.toString(user.userID));
        }

        APIHttpClient.post("/api/getPages", params.build(), new APIHttpClient.FutureCallback() {
            @Override
            public void onGetData(int statusCode, Object data) {
                handleResponse(statusCode, (JsonObject)data);
            }

            public void handleResponse(int statusCode, JsonObject obj) {
                // A non-200 reply skips storing pages but still reports onSuccess.
                if (statusCode == 200) {
                    JsonArray dataArray = obj.get("data").getAsJsonArray();
                    Pages.handleMultiplePages(dataArray);
                }

                if (callback != null) {
                    callback.onSuccess();
                }
            }

            @Override
            public void onException(int statusCode, Exception e) {
                e.printStackTrace();
                if (callback != null) {
                    callback.onFailure();
                }
            }
        });
    }

    public static void fetchAppMenuItems(final CompletionCallback callback) {
        RestClient.getRestJsonObject("/rest/appMenuItems", new APIHttpClient.FutureCallback() {
            @Override
            public void onGetData(int statusCode, Object data) {
                handleResponse(statusCode, (JsonObject)data);
            }
            public void handleResponse(int statusCode, JsonObject obj) {
                try {
                    // A false success flag skips storing but still reports onSuccess. The catch
                    // also covers an exception thrown by onSuccess itself, which would then be
                    // followed by onFailure.
                    if (obj.get("success").getAsBoolean()) {
                        // Menu items sit under data.appMenuItems. A missing level throws, and the
                        // catch below turns that into onFailure.
                        JsonArray dataArray = obj.get("data").getAsJsonObject().get("appMenuItems").getAsJsonArray();
                        AppMenuItems.handleJsonArray(dataArray);
                    }

                    callback.onSuccess();
                }
                catch (Exception e) {
                    callback.onFailure();
                }
            }

            @Override
            public void onException(int statusCode, Exception e) {
                e.printStackTrace();
                callback.onFailure();
            }
        });
    }

    public static void fetchMessageForUser(int messageID, int userID, final CompletionCallback callback) {
        // Wraps a single user ID in a one-element list and delegates the request.
        ArrayList<Integer> users = new ArrayList<>();
        users.add(userID);
        fetchMessageDetail(messageID, users, callback);
    }

    public static void fetchMessageDetail(int messageID, List<Integer> users, final CompletionCallback callback) {
        Log.d("SchooLinkLog", "GetMessage: messageID = "+messageID+", users = "+users.toString());

        // There is no null check. A default user must exist, because its userID is read when the
        // form is built.
        AppUser user = AppUser.getDefaultUser();
        FormBody.Builder body = new FormBody.Builder();

        // The requested users go in as a list parameter, while defaultUserID separately identifies
        // the stored default account.
        APIHelper.addListParams(body, "userID", users);
        body.add("defaultUserID", Integer.toString(user.userID));
        body.add("messageID", Integer.toString(messageID));

        APIHttpClient.post("/api/getMessageDetail", body.build(), new APIHttpClient.FutureCallback() {
            @Override
            public void onGetData(int statusCode, Object data) {
                handleResponse(statusCode, (JsonObject)data);
            }

            public void handleResponse(int statusCode, JsonObject obj) {
                if (statusCode == 200 && obj != null) {
                    if (obj.get("success").getAsBoolean()) {
                        JsonObject dataObj = obj.getAsJsonObject("data");
                        JsonObject messageObj = dataObj.getAsJsonObject("message");
                        JsonArray statusArray = dataObj.getAsJsonArray("messageStatus");

                        // The sender is optional. An absent key passes null to
                        // handleSingleMessage.
                        JsonObject senderObj =  dataObj.has("sender") ? dataObj.get("sender").getAsJsonObject() : null;

                        // A JSONException while saving the message is logged, and onSuccess still
                        // follows.
                        try {
                            Messages.handleSingleMessage(messageObj, statusArray, senderObj);
                        } catch (JSONException e) {
                            e.printStackTrace();
                        }

                        callback.onSuccess();

                        // Returning here keeps the onFailure below from also running after a
                        // success.
                        return;
                    }
                    callback.onFailure();
                } else {
                    callback.onFailure();
                }
            }

            @Override
            public void onException(int statusCode, Exception e) {
                e.printStackTrace();
                callback.onFailure();
            }
        });
    }

    public static void fetchMessageQuestions(int messageID, final GetJsonCallback callback) {
        // The filter and sort are JSON arrays placed directly in the query string. A messageID of
        // 7 gives the filter value 7 on property messageID with the "=" operator, and questions
        // come back ordered by ascending questionNumber.
        String filterParam = "/rest/messageQuestions?filter=[{\"property\":\"messageID\",\"value\":" + messageID + ",\"operator\": \"=\"}]";
        String sorting = "&sort=[{\"property\":\"questionNumber\", \"direction\": \"ASC\"}]";

        RestClient.getRestJsonObject(filterParam + sorting, new APIHttpClient.FutureCallback() {
            @Override
            public void onGetData(int statusCode, Object data) {
                handleResponse(statusCode, (JsonObject)data);
            }

            public void handleResponse(int statusCode, JsonObject obj) {
                Log.v("SchooLinkLog", obj.toString());
                try {
                    // A false success flag reaches onError with the whole response text as the
                    // message. fetchMessageReplies reports the same case as onResult(null)
                    // instead.
                    if (obj.get("success").getAsBoolean()) {
                        // If the messageQuestions key is absent, Gson returns null and that null
                        // is passed on as the result.
                        JsonElement data = obj.get("data").getAsJsonObject().get("messageQuestions");
                        callback.onResult(data);
                        return;
                    }
                    callback.onError(new Exception(obj.toString()));
                }
                catch (Exception e) {
                    callback.onError(e);
                }
            }

            @Override
            public void onException(int statusCode, Exception e) {
                callback.onError(e);
            }
        });
    }

    public static void fetchMessageReplies(int statusID, final GetJsonCallback callback) {
        // This is the same query form as fetchMessageQuestions, filtered on statusID and sorted by
        // ascending questionID.
        String filterParam = "/rest/messageReplies?filter=[{\"property\":\"statusID\",\"value\":" + statusID + ",\"operator\": \"=\"}]";
        String sorting = "&sort=[{\"property\":\"questionID\", \"direction\": \"ASC\"}]";

        RestClient.getRestJsonObject(filterParam + sorting, new APIHttpClient.FutureCallback() {
            @Override
            public void onGetData(int statusCode, Object data) {
                handleResponse(statusCode, (JsonObject)data);
            }

            public void handleResponse(int statusCode, JsonObject obj) {
                Log.v("SchooLinkLog", obj.toString());
                try {
                    if (obj.get("success").getAsBoolean()) {
                        JsonElement data = obj.get("data").getAsJsonObject().get("messageReplies");
                        callback.onResult(data);
                        return;
                    } else {
                        // A false flag is reported as an empty result rather than as an error.
                        callback.onResult(null);
                    }
                }
                catch (Exception e) {
                    callback.onError(e);
                }
            }

            @Override
            public void onException(int statusCode, Exception e) {
                callback.onError(e);
            }
        });
    }

    /*
    SchooLINK: Course Management
    */
    public static void fetchActiveSemester(final CompletionCallback callback) {

        // The callback must be non-null, because every branch of the handler calls it without a
        // check.
        APIHttpClient.getJsonObject("/api/courseGetActiveSemester", new APIHttpClient.FutureCallback() {
            @Override
            public void onGetData(int statusCode, Object data) {
                handleResponse(statusCode, (JsonObject)data);
            }

            public void handleResponse(int statusCode, JsonObject obj) {
                // Three checks run in order: status 200, a non-null body, and a true success flag.
                // Any failing check reports onFailure, and only a full pass stores the semester
                // before onSuccess.
                if (statusCode == 200) {
                    if (obj != null) {
                        if (obj.get("success").getAsBoolean()) {
                            JsonObject dataObj = obj.get("data").getAsJsonObject();
                            CourseSemesters.handleJson(dataObj);

                            callback.onSuccess();
                        }
                        else {
                            callback.onFailure();
                        }
                    }
                    else {
                        callback.onFailure();
                    }
                }
                else {
                    callback.onFailure();
                }
            }

            @Override
            public void onException(int statusCode, Exception e) {
                // Transport failures and server rejections both arrive as onFailure, so callers
                // cannot tell them apart.
                callback.onFailure();
            }
        });
    }

    public static void fetchAllCourses(final CompletionCallback callback) {

        APIHttpClient.getJsonObject("/api/getAllCourses", new APIHttpClient.FutureCallback() {
            @Override
            public void onGetData(int statusCode, Object data) {
                handleResponse(statusCode, (JsonObject)data);
            }

            public void handleResponse(int statusCode, JsonObject obj) {
                if (statusCode == 200) {
                    if (obj != null) {
                        if (obj.get("success").getAsBoolean()) {
                            JsonArray dataArray = obj.get("data").getAsJsonArray();
                            // The course array is stored before onSuccess, so the callback runs
                            // after the courses are saved.
                            Courses.handleJson(dataArray);

                            callback.onSuccess();
                        }
                        else {
                            callback.onFailure();
                        }
                    }
                    else {
                        callback.onFailure();
                    }
                }
                else {
                    callback.onFailure();
                }
            }

            @Override
            public void onException(int statusCode, Exception e) {
                callback.onFailure();
            }
        });
    }

    public static void fetchCourseSchedules(int userID, List<Integer> mapIDs, int calendarID, final GetJsonCallback callback) {

        FormBody.Builder params = new FormBody.Builder();
        params.add("userID", Integer.toString(userID));
        // calendarID is sent once as a single field.
        params.add("calendarID", Integer.toString(calendarID));
        Log.d("calendarID", Integer.toString(calendarID));
        // Each map ID becomes its own scheduleIDs[] field. A list of [4, 9] gives two fields with
        // that name, and an empty list gives none.
        for (int i = 0; i < mapIDs.size(); i++) {
            params.add("scheduleIDs[]", Integer.toString(mapIDs.get(i)));
            Log.d("scheduleIDs[] ", Integer.toString(mapIDs.get(i)));
        }

        APIHttpClient.post("/api/getCourseSchedules", params.build(), new APIHttpClient.FutureCallback() {
            @Override
            public void onGetData(int statusCode, Object data) {
                handleResponse(statusCode, (JsonObject)data);
            }

            public void handleResponse(int statusCode, JsonObject obj) {
                // Replies that are non-200, empty or flagged unsuccessful all become
                // onResult(null). Only onException reaches onError.
                if (statusCode == 200) {
                    if (obj != null) {
                        if (obj.get("success").getAsBoolean()) {
                            JsonElement data = obj.get("data");
                            callback.onResult(data);
                        }
                        else {
                            callback.onResult(null);
                        }
                    }
                    else {
                        callback.onResult(null);
                    }
                }
                else {
                    callback.onResult(null);
                }
            }

            @Override
            public void onException(int statusCode, Exception e) {
                callback.onError(e);
            }
        });
    }

    public static void fetchCourseAttendances(CourseScheduleMap selectedCourse, SemesterCalendars selectedDate, final GetJsonCallback callback) {
        FormBody.Builder params = new FormBody.Builder();
        params.add("courseScheduleMapID", Integer.toString(selectedCourse.mapID));
        // calendarID is already a String on SemesterCalendars and is added as is, while mapID is
        // an int and is converted first.
        params.add("calendarID", selectedDate.calendarID);

        APIHttpClient.post("/api/getCourseAttendances", params.build(), new APIHttpClient.FutureCallback() {
            @Override
            public void onGetData(int statusCode, Object data) {
                handleResponse(statusCode, (JsonObject)data);
            }

            public void handleResponse(int statusCode, JsonObject obj) {
                // The same three checks apply here. Only a full pass hands the data element to the
                // caller, and nothing is stored locally.
                if (statusCode == 200) {
                    if (obj != null) {
                        if (obj.get("success").getAsBoolean()) {
                            JsonElement data = obj.get("data");
                            callback.onResult(data);
                        }
                        else {
                            callback.onResult(null);
                        }
                    }
                    else {
                        callback.onResult(null);
                    }
                }
                else {
                    callback.onResult(null);
                }
            }

            @Override
            public void onException(int statusCode, Exception e) {
                callback.onError(e);
            }
        });
    }

    public static void fetchAttendanceReport(int studentUserID, final GetJsonCallback callback) {
        FormBody.Builder params = new FormBody.Builder();
        // The student's ID is sent under the plain field name userID.
        params.add("userID", Integer.toString(studentUserID));

        APIHttpClient.post("/api/getAttendanceReport", params.build(), new APIHttpClient.FutureCallback() {
            @Override
            public void onGetData(int statusCode, Object data) {
                handleResponse(statusCode, (JsonObject)data);
            }

            public void handleResponse(int statusCode, JsonObject obj) {
                // Any reply that is not a successful 200 is passed on as a null result rather than
                // an error.
                if (statusCode == 200) {
                    if (obj != null) {
                        if (obj.get("success").getAsBoolean()) {
                            JsonElement data = obj.get("data");
                            callback.onResult(data);
                        }
                        else {
                            callback.onResult(null);
                        }
                    }
                    else {
                        callback.onResult(null);
                    }
                }
                else {
                    callback.onResult(null);
                }
            }

            @Override
            public void onException(int statusCode, Exception e) {
                callback.onError(e);
            }
        });
    }

    public static void saveCourseAttendances(CourseScheduleMap selectedCourse, SemesterCalendars selectedDate, List<CourseAttendances> list, final CompletionCallback callback) {
        // A default user must exist, because its userID is sent as teacherUserID without a null
        // check.
        AppUser user = AppUser.getDefaultUser();

        FormBody.Builder body = new FormBody.Builder();
        body.add("teacherUserID", Integer.toString(user.userID));
        body.add("calendarID", selectedDate.calendarID);
        body.add("courseScheduleMapID", Integer.toString(selectedCourse.mapID));

        // Each attendance record becomes one field keyed by its userID, so user 15 with flag 1
        // gives participants[15]=1. An empty list sends only the three fixed fields, and repeated
        // userIDs produce repeated keys.
        for (int i = 0; i < list.size(); i++) {
            CourseAttendances item = list.get(i);

            body.add("participants[" + item.userID + "]", Integer.toString(item.attendanceFlag));
        }

        APIHttpClient.post("/api/saveCourseAttendances", body.build(), new APIHttpClient.FutureCallback() {
            @Override
            public void onGetData(int statusCode, Object data) {
                handleResponse(statusCode, (JsonObject)data);
            }

            public void handleResponse(int statusCode, JsonObject obj) {
                // Success depends only on the server's flag. The response data itself is not read.
                if (statusCode == 200) {
                    if (obj != null) {
                        if (obj.get("success").getAsBoolean()) {
                            callback.onSuccess();
                        }
                        else {
                            callback.onFailure();
                        }
                    }
                    else {
                        callback.onFailure();
                    }
                }
                else {
                    callback.onFailure();
                }
            }

            @Override
            public void onException(int statusCode, Exception e) {
                callback.onFailure();
            }
        });
    }

    public static void fetchCheckInRecords(int studentUserID, Calendar cal, final GetJsonCallback callback) {
        FormBody.Builder body = new FormBody.Builder();
        body.add("userID", Integer.toString(studentUserID));

        // First and last day of the calendar's month
        String beginDate = cal.get(Calendar.YEAR)+"-"+String.format("%02d",(cal.get(Calendar.MONTH)+1))+"-"+String.format("%02d",cal.getActualMinimum(Calendar.DATE));
        // For a February in a non-leap year, MONTH is 1, so the month part is 02, and the range
        // runs from day 01 to day 28.
        String endDate = cal.get(Calendar.YEAR)+"-"+String.format("%02d",(cal.get(Calendar.MONTH)+1))+"-"+String.format("%02d",cal.getActualMaximum(Calendar.DATE));

        // The server fields are named startDate and endDate, even though the local variable is
        // called beginDate.
        body.add("startDate", beginDate);
        body.add("endDate", endDate);

        APIHttpClient.post("/api/getCheckInRecords", body.build(), new APIHttpClient.FutureCallback() {
            @Override
            public void onGetData(int statusCode, Object data) {
                handleResponse(statusCode, (JsonObject)data);
            }

            public void handleResponse(int statusCode, JsonObject obj) {
                // The raw data element reaches the caller without any local storage.
                if (statusCode == 200) {
                    if (obj != null) {
                        if (obj.get("success").getAsBoolean()) {
                            JsonElement data = obj.get("data");
                            callback.onResult(data);
                        }
                        else {
                            callback.onResult(null);
                        }
                    }
                    else {
                        callback.onResult(null);
                    }
                }
                else {
                    callback.onResult(null);
                }
            }

            @Override
            public void onException(int statusCode, Exception e) {
                callback.onError(e);
            }
        });
    }

    public static void fetchAwayOptions(int studentUserID, final GetJsonCallback callback) {
        FormBody.Builder body = new FormBody.Builder();
        // The student's ID goes out under userID, the same field name the other per-student calls
        // use.
        body.add("userID", Integer.toString(studentUserID));

        APIHttpClient.post("/api/getAwayOptions", body.build(), new APIHttpClient.FutureCallback() {
            @Override
            public void onGetData(int statusCode, Object data) {
                handleResponse(statusCode, (JsonObject)data);
            }

            public void handleResponse(int statusCode, JsonObject obj) {
                // A missing body or a false flag gives onResult(null). onError is kept for
                // requests that raised an exception.
                if (statusCode == 200) {
                    if (obj != null) {
                        if (obj.get("success").getAsBoolean()) {
                            JsonElement data = obj.get("data");
                            callback.onResult(data);
                        }
                        else {
                            callback.onResult(null);
                        }
                    }
                    else {
                        callback.onResult(null);
                    }
                }
                else {
                    callback.onResult(null);
                }
            }

            @Override
            public void onException(int statusCode, Exception e) {
                callback.onError(e);
            }
        });
    }

    public static void fetchAttendanceReportTeacher(int studentUserID, final GetJsonCallback callback) {
        FormBody.Builder body = new FormBody.Builder();
        // The parameter list matches fetchAttendanceReport, but the request goes to a different
        // endpoint.
        body.add("userID", Integer.toString(studentUserID));

        APIHttpClient.post("/api/getAttendanceReportTeacher", body.build(), new APIHttpClient.FutureCallback() {
            @Override
            public void onGetData(int statusCode, Object data) {
                handleResponse(statusCode, (JsonObject)data);
            }

            public void handleResponse(int statusCode, JsonObject obj) {
                // The same null-result rule applies to every reply other than a successful 200.
                if (statusCode == 200) {
                    if (obj != null) {
                        if (obj.get("success").getAsBoolean()) {
                            JsonElement data = obj.get("data");
                            callback.onResult(data);
                        }
                        else {
                            callback.onResult(null);
                        }
                    }
                    else {
                        callback.onResult(null);
                    }
                }
                else {
                    callback.onResult(null);
                }
            }

            @Override
            public void onException(int statusCode, Exception e) {
                callback.onError(e);
            }
        });
    }

    public static void fetchMentorGroups(int userID, int courseSemesterID, final GetJsonCallback callback) {
        FormBody.Builder body = new FormBody.Builder();
        body.add("userID", Integer.toString(userID));
        // Both the user and the semester must be given, and each is sent as a decimal string.
        body.add("courseSemesterID", Integer.toString(courseSemesterID));

        APIHttpClient.post("/api/getMentorGroups", body.build(), new APIHttpClient.FutureCallback() {
            @Override
            public void onGetData(int statusCode, Object data) {
                handleResponse(statusCode, (JsonObject)data);
            }

            public void handleResponse(int statusCode, JsonObject obj) {
                // The mentor group data is passed through unchanged when the server reports
                // success.
                if (statusCode == 200) {
                    if (obj != null) {
                        if (obj.get("success").getAsBoolean()) {
                            JsonElement data = obj.get("data");
                            callback.onResult(data);
                        }
                        else {
                            callback.onResult(null);
                        }
                    }
                    else {
                        callback.onResult(null);
                    }
                }
                else {
                    callback.onResult(null);
                }
            }

            @Override
            public void onException(int statusCode, Exception e) {
                callback.onError(e);
            }
        });
    }

    public static void contactCustomer(FormBody.Builder body, final CompletionCallback callback) {
        // The caller builds the form. This method only calls build() and sends it, so the field
        // names are the caller's responsibility.
        APIHttpClient.post("/api/contactCustomer", body.build(), new APIHttpClient.FutureCallback() {
            @Override
            public void onGetData(int statusCode, Object data) {
                handleResponse(statusCode, (JsonObject)data);
            }

            public void handleResponse(int statusCode, JsonObject obj) {
                // Only a 200 reply with a true success flag counts as sent. Every other case,
                // transport failures included, reports onFailure.
                if (statusCode == 200) {
                    if (obj != null) {
                        if (obj.get("success").getAsBoolean()) {
                            callback.onSuccess();
                        }
                        else {
                            callback.onFailure();
                        }
                    }
                    else {
                        callback.onFailure();
                    }
                }
                else {
                    callback.onFailure();
                }
            }

            @Override
            public void onException(int statusCode, Exception e) {
                callback.onFailure();
            }
        });
    }

    public static void fetchClasses(int userID, final GetJsonCallback callback) {
        FormBody.Builder body = new FormBody.Builder();
        // The classes are requested for the given user ID and not for the stored default user.
        body.add("userID", Integer.toString(userID));

        APIHttpClient.post("/api/getClasses", body.build(), new APIHttpClient.FutureCallback() {
            @Override
            public void onGetData(int statusCode, Object data) {
                handleResponse(statusCode, (JsonObject)data);
            }

            public void handleResponse(int statusCode, JsonObject obj) {
                // Any reply that is not a successful 200 is passed on as a null result.
                if (statusCode == 200) {
                    if (obj != null) {
                        if (obj.get("success").getAsBoolean()) {
                            JsonElement data = obj.get("data");
                            callback.onResult(data);
                        }
                        else {
                            callback.onResult(null);
                        }
                    }
                    else {
                        callback.onResult(null);
                    }
                }
                else {
                    callback.onResult(null);
                }
            }

            @Override
            public void onException(int statusCode, Exception e) {
                callback.onError(e);
            }
        });
    }

    public static void fetchClassStudents(int classID, final GetJsonCallback callback) {
        FormBody.Builder body = new FormBody.Builder();
        // The students are looked up by classID alone.
        body.add("classID", Integer.toString(classID));

        APIHttpClient.post("/api/getClassStudents", body.build(), new APIHttpClient.FutureCallback() {
            @Override
            public void onGetData(int statusCode, Object data) {
                handleResponse(statusCode, (JsonObject)data);
            }

            public void handleResponse(int statusCode, JsonObject obj) {
                // The student data is handed over raw, with null for any unsuccessful reply.
                if (statusCode == 200) {
                    if (obj != null) {
                        if (obj.get("success").getAsBoolean()) {
                            JsonElement data = obj.get("data");
                            callback.onResult(data);
                        }
                        else {
                            callback.onResult(null);
                        }
                    }
                    else {
                        callback.onResult(null);
                    }
                }
                else {
                    callback.onResult(null);
                }
            }

            @Override
            public void onException(int statusCode, Exception e) {
                callback.onError(e);
            }
        });
    }

    public static void validatePassword(int userID, String password, final GetJsonCallback callback) {
        FormBody.Builder body = new FormBody.Builder();
        body.add("userID", Integer.toString(userID));
        // The password goes through APIHelper.encodePassword before it is placed in the form. The
        // plain value is never added here.
        body.add("password", APIHelper.encodePassword(password));

        APIHttpClient.post("/api/validatePassword", body.build(), new APIHttpClient.FutureCallback() {
            @Override
            public void onGetData(int statusCode, Object data) {
                handleResponse(statusCode, (JsonObject)data);
            }

            public void handleResponse(int statusCode, JsonObject obj) {
                // The status code is not checked. A true flag passes the whole response object
                // rather than its data member, and anything else passes null.
                if (obj.get("success").getAsBoolean()) {
                    callback.onResult(obj);
                }
                else {
                    callback.onResult(null);
                }
            }

            @Override
            public void onException(int statusCode, Exception e) {
                callback.onError(e);
            }
        });
    }
}
