/*
 * Wraps the emergency alert endpoints: each public method builds a form body, posts it to a fixed
 * path through APIHttpClient, and wraps the caller's callback with jsonCallback. The caller's flow
 * runs from floors and situations, to the locations on one floor, to inserting a record, and
 * finally to acknowledging a record. The boolean passed to jsonCallback picks what reaches
 * onResult: only the "data" member, or the whole response.
 */
package hk.ralteto.schoolinkdev.managers;

import com.google.gson.JsonObject;

import hk.ralteto.schoolinkdev.network.APIHttpClient;

import okhttp3.FormBody;

/*
Emergency alert API manager
 */
public class EmergencyManager {

    /**
     * data is {"floors": [...], "situations": [...]}.
     */
    public static void getEmergencyFloorsSituations(int userID, AppManager.GetJsonCallback callback) {
        FormBody body = new FormBody.Builder().add("userID", Integer.toString(userID)).build();
        // whole is false here, so onResult receives the data element itself rather than the
        // wrapping response.
        APIHttpClient.post("/api/getEmergencyFloorsSituations", body, jsonCallback(callback, false));
    }

    public static void getEmergencyLocations(int floorID, AppManager.GetJsonCallback callback) {
        // Only the floor ID is sent; its answer is the same data element that the floors call
        // handed back.
        FormBody body = new FormBody.Builder().add("floorID", Integer.toString(floorID)).build();
        APIHttpClient.post("/api/getEmergencyLocations", body, jsonCallback(callback, false));
    }

    /**
     * The whole response goes to onResult; its "data" is true when the alert was sent.
     */
    public static void insertEmergencyRecord(String userID, int locationID, int situationID, AppManager.GetJsonCallback callback) {
        // userID arrives already as a String here, while the other calls take an int and convert
        // it with Integer.toString.
        FormBody body = new FormBody.Builder()
                .add("userID", userID)
                .add("locationID", Integer.toString(locationID))
                .add("situationID", Integer.toString(situationID)).build();
        APIHttpClient.post("/api/insertEmergencyRecord", body, jsonCallback(callback, true));
    }

    /**
     * A reply with success false goes to onError as a "FailResponseForRequest" exception, which
     * the caller retries.
     */
    public static void acknowledgeEmergencyRecord(int userID, int recordID, AppManager.GetJsonCallback callback) {
        FormBody body = new FormBody.Builder()
                .add("userID", Integer.toString(userID))
                .add("recordID", Integer.toString(recordID)).build();
        APIHttpClient.post("/api/acknowledgeEmergencyRecord", body, jsonCallback(callback, true));
    }

    /**
     * Success true hands "data" (or the whole response when whole is set) to onResult; success
     * false goes to onError.
     */
    private static APIHttpClient.FutureCallback jsonCallback(final AppManager.GetJsonCallback callback, final boolean whole) {
        return new APIHttpClient.FutureCallback() {
            @Override
            public void onGetData(int statusCode, Object data) {
                // The cast expects the client to have parsed the body into a JsonObject before
                // calling onGetData.
                JsonObject response = (JsonObject) data;
                if (response.get("success").getAsBoolean()) {
                    callback.onResult(whole ? response : response.get("data"));
                } else {
                    callback.onError(new Exception("FailResponseForRequest " + response));
                }
            }

            @Override
            public void onException(int statusCode, Exception e) {
                // Transport failures are logged and then passed on unchanged, so onError receives
                // either this exception or the FailResponseForRequest one.
                e.printStackTrace();
                callback.onError(e);
            }
        };
    }
}
