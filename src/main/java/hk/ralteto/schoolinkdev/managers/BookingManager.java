/*
 * Wraps the server's booking endpoints. Each method builds a form body, often with the default
 * user's ID, sends it through APIHttpClient and reports through AppManager callbacks. Most
 * responses go through dataCallback, which unwraps the success flag and the data element.
 * syncPages instead stores the pages in BookingPages itself before signalling. getPendingBookings
 * and createBooking read the response in their own ways, as their comments say.
 */
package hk.ralteto.schoolinkdev.managers;

import com.google.gson.JsonObject;

import hk.ralteto.schoolinkdev.models.AppUser;
import hk.ralteto.schoolinkdev.models.booking.BookingPages;
import hk.ralteto.schoolinkdev.network.APIHttpClient;

import okhttp3.FormBody;

/*
Booking API manager
 */
public class BookingManager {

    public static void syncPages(final AppManager.CompletionCallback callback) {
        APIHttpClient.getJsonObject("/api/getBookingPages", new APIHttpClient.FutureCallback() {
            @Override
            public void onGetData(int statusCode, Object data) {
                JsonObject response = (JsonObject) data;
                // The local pages are replaced only on success, so a failed sync leaves the stored
                // pages as they were.
                if (response.get("success").getAsBoolean()) {
                    BookingPages.handleMultiplePages(response.get("data").getAsJsonArray());
                    callback.onSuccess();
                } else {
                    callback.onFailure();
                }
            }

            @Override
            public void onException(int statusCode, Exception e) {
                // onFailure carries no error, so the exception is only printed here.
                e.printStackTrace();
                callback.onFailure();
            }
        });
    }

    /**
     * Pending bookings the default user may approve. A user who manages no bookings gets
     * onResult(null), which hides the manage entry.
     */
    public static void getPendingBookings(final AppManager.GetJsonCallback callback) {
        // AppUser.getDefaultUser() is read when the request is built, so a later change of default
        // user does not affect a request already sent.
        FormBody body = new FormBody.Builder().add("userID", Integer.toString(AppUser.getDefaultUser().userID)).build();
        APIHttpClient.post("/api/getPendingBookings", body, new APIHttpClient.FutureCallback() {
            @Override
            public void onGetData(int statusCode, Object data) {
                JsonObject response = (JsonObject) data;
                // success false is an expected answer here, reported as onResult(null). Only
                // transport errors reach onError.
                callback.onResult(response.get("success").getAsBoolean() ? response.get("data") : null);
            }

            @Override
            public void onException(int statusCode, Exception e) {
                e.printStackTrace();
                callback.onError(e);
            }
        });
    }

    public static void getSemesters(AppManager.GetJsonCallback callback) {
        APIHttpClient.getJsonObject("/api/getBookingSemesters", dataCallback(callback));
    }

    public static void getTimetableDays(AppManager.GetJsonCallback callback) {
        APIHttpClient.getJsonObject("/api/getBookingTimetableDays", dataCallback(callback));
    }

    public static void getResourceTypes(int userID, AppManager.GetJsonCallback callback) {
        FormBody body = new FormBody.Builder().add("userID", Integer.toString(userID)).build();
        // Unlike the pending list, this takes an explicit userID rather than the default user.
        APIHttpClient.post("/api/getBookingResourceTypes", body, dataCallback(callback));
    }

    public static void getResources(int resourceTypeID, AppManager.GetJsonCallback callback) {
        FormBody body = new FormBody.Builder().add("resourceTypeID", Integer.toString(resourceTypeID)).build();
        APIHttpClient.post("/api/getBookingResources", body, dataCallback(callback));
    }

    /**
     * The body carries calendarDate and, once chosen, resourceTypeID and resourceID.
     */
    public static void getPeriods(FormBody body, AppManager.GetJsonCallback callback) {
        APIHttpClient.post("/api/getBookingPeriods", body, dataCallback(callback));
    }

    /**
     * formJson is a BookingRequestForm as JSON, sent in the "form" field with the default user's ID.
     */
    public static void getBookableDates(String formJson, AppManager.GetJsonCallback callback) {
        FormBody body = new FormBody.Builder()
                .add("userID", Integer.toString(AppUser.getDefaultUser().userID))
                .add("form", formJson).build();
        APIHttpClient.post("/api/getBookableDates", body, dataCallback(callback));
    }

    /**
     * selectionsJson maps each calendar date to {"resourceID": id}. The whole response, with its
     * success flag and data.resultCode, goes to onResult.
     */
    public static void createBooking(String formJson, String selectionsJson, final AppManager.GetJsonCallback callback) {
        FormBody body = new FormBody.Builder()
                .add("userID", Integer.toString(AppUser.getDefaultUser().userID))
                .add("form", formJson)
                .add("selections", selectionsJson).build();
        APIHttpClient.post("/api/createBooking", body, new APIHttpClient.FutureCallback() {
            @Override
            public void onGetData(int statusCode, Object data) {
                // Whatever the success flag, the whole object goes to onResult. The caller has to
                // inspect success and data.resultCode itself.
                callback.onResult((JsonObject) data);
            }

            @Override
            public void onException(int statusCode, Exception e) {
                e.printStackTrace();
                callback.onError(e);
            }
        });
    }

    /**
     * Hands "data" to onResult when success is true; success false goes to onError.
     */
    private static APIHttpClient.FutureCallback dataCallback(final AppManager.GetJsonCallback callback) {
        return new APIHttpClient.FutureCallback() {
            @Override
            public void onGetData(int statusCode, Object data) {
                JsonObject response = (JsonObject) data;
                if (response.get("success").getAsBoolean()) {
                    callback.onResult(response.get("data"));
                } else {
                    // The message of the Exception is the full response text, so the caller's log
                    // shows what the server sent.
                    callback.onError(new Exception(response.toString()));
                }
            }

            @Override
            public void onException(int statusCode, Exception e) {
                e.printStackTrace();
                callback.onError(e);
            }
        };
    }
}
