/*
 * Wraps the portfolio and SLP endpoints as static asynchronous calls. Each call sends one request,
 * either through APIHttpClient for /api paths (form bodies or caller-built bodies) or through
 * RestClient for /rest paths, and passes the parsed JsonObject to an AppManager callback. Each
 * method uses the same pattern: an anonymous FutureCallback casts the data to JsonObject, an
 * onResponse helper reads the "success" flag and the "data" member, and exceptions go to onError
 * or onFailure. The methods differ when success is false: some pass null to onResult, some raise
 * onError with the response text, and some forward the whole response without checking it.
 */
package hk.ralteto.schoolinkdev.managers;

import com.google.gson.JsonElement;
import com.google.gson.JsonObject;

import hk.ralteto.schoolinkdev.models.portfolio.PortfolioPages;
import hk.ralteto.schoolinkdev.network.APIHttpClient;
import hk.ralteto.schoolinkdev.network.RestClient;

import okhttp3.FormBody;
import okhttp3.MediaType;
import okhttp3.RequestBody;

public class PortfolioManager {

    /**
     * Public UTF-8 JSON media type for building RequestBody instances with JSON content.
     */
    public static final MediaType JSON_MEDIA_TYPE = MediaType.parse("application/json; charset=utf-8");

    /**
     * The request body is built by the caller. The whole response object is forwarded without
     * checking "success" or the status code.
     */
    public static void createPortfolioActivity(RequestBody rb, final AppManager.GetJsonCallback callback){
        APIHttpClient.post("/api/createPortfolioActivity", rb, new APIHttpClient.FutureCallback() {
            @Override
            public void onGetData(int statusCode, Object data) {
                onResponse(statusCode, (JsonObject)data);
            }

            @Override
            public void onException(int statusCode, Exception e) {
                e.printStackTrace();
                callback.onError(e);
            }

            public void onResponse(int statusCode, JsonObject response) {
                callback.onResult(response);
            }
        });
    }

    /**
     * Same flow as createPortfolioActivity against the update endpoint: the body comes from the
     * caller and the unchecked response is passed straight to onResult.
     */
    public static void updatePortfolioActivity(RequestBody rb, final AppManager.GetJsonCallback callback){
        APIHttpClient.post("/api/updatePortfolioActivity", rb, new APIHttpClient.FutureCallback() {

            @Override
            public void onGetData(int statusCode, Object data) {
                onResponse(statusCode, (JsonObject) data);
            }

            @Override
            public void onException(int statusCode, Exception e) {
                e.printStackTrace();
                callback.onError(e);
            }

            public void onResponse(int statusCode, JsonObject response) {
                callback.onResult(response);
            }
        });
    }

    /**
     * On success this delivers data.sLPCategories. When success is false it calls onResult(null)
     * rather than onError, so callers must treat a null result as a failure.
     */
    public static void getSlpCategories(final AppManager.GetJsonCallback callback){
        RestClient.getRestJsonObject("/rest/SLPCategories", new APIHttpClient.FutureCallback() {
            @Override
            public void onGetData(int statusCode, Object data) {
                onResponse(statusCode, (JsonObject) data);
            }

            public void onResponse(int statusCode, JsonObject response) {
                // The response must contain a "success" member; if it is absent, get returns null
                // and the getAsBoolean call throws inside the callback.
                if (response.get("success").getAsBoolean()) {
                    JsonElement data = response.get("data").getAsJsonObject().get("sLPCategories");
                    callback.onResult(data);
                } else {
                    callback.onResult(null);
                }
            }

            @Override
            public void onException(int statusCode, Exception e) {
                callback.onError(e);
            }
        });
    }

    /**
     * Unlike getSlpCategories, a false success flag here is raised through onError, with the full
     * response JSON as the exception message.
     */
    public static void getSlpSections(final AppManager.GetJsonCallback callback){
        RestClient.getRestJsonObject("/rest/SLPSections", new APIHttpClient.FutureCallback() {
            @Override
            public void onGetData(int statusCode, Object data) {
                onResponse(statusCode, (JsonObject) data);
            }

            public void onResponse(int statusCode, JsonObject response) {
                if (response.get("success").getAsBoolean()) {
                    JsonElement result = response.get("data").getAsJsonObject().get("sLPSections");
                    callback.onResult(result);
                } else {
                    callback.onError(new Exception(response.toString()));
                }
            }

            @Override
            public void onException(int statusCode, Exception e) {
                callback.onError(e);
            }
        });
    }

    /**
     * Both ints are sent as decimal strings, so studentID 42 becomes the form field userID=42.
     */
    public static void getPortfolioActivities(int studentID, int year, final AppManager.GetJsonCallback callback){
        FormBody.Builder formBuilder = new FormBody.Builder();
        formBuilder.add("userID", "" + studentID);
        formBuilder.add("year", "" + year);
        APIHttpClient.post("/api/getPortfolioActivities", formBuilder.build(), new APIHttpClient.FutureCallback() {
            @Override
            public void onGetData(int statusCode, Object data) {
                onResponse(statusCode, (JsonObject)data);
            }

            @Override
            public void onException(int statusCode, Exception e) {
                e.printStackTrace();
                callback.onError(e);
            }

            public void onResponse(int statusCode, JsonObject response) {
                if (response.get("success").getAsBoolean()) {
                    // The whole "data" element is forwarded as is, not a named member inside it.
                    JsonElement activities = response.get("data");
                    callback.onResult(activities);
                } else {
                    callback.onError(new Exception(response.toString()));
                }
            }
        });
    }

    /**
     * subURL is appended with no separator, so the caller supplies any leading slash: "/5" gives
     * "/rest/SLPCategoryMap/5". There is no success check, and a reply without data.sLPCategoryMap
     * makes the lookup fail.
     */
    public static void getSlpCategoryMap(String subURL, final AppManager.GetJsonCallback callback){
        RestClient.getRestJsonObject("/rest/SLPCategoryMap" + subURL, new APIHttpClient.FutureCallback() {
            @Override
            public void onGetData(int statusCode, Object data) {
                onResponse(statusCode, (JsonObject) data);
            }

            @Override
            public void onException(int statusCode, Exception e) {
                e.printStackTrace();
                callback.onError(e);
            }

            public void onResponse(int statusCode, JsonObject response) {
                JsonElement categoryMap = response.get("data").getAsJsonObject().get("sLPCategoryMap");
                callback.onResult(categoryMap);
            }
        });
    }

    /**
     * Same contract as getSlpCategories: data.sLPRoles on success, and onResult(null) when success
     * is false.
     */
    public static void getSlpRoles(final AppManager.GetJsonCallback callback){
        RestClient.getRestJsonObject("/rest/SLPRoles", new APIHttpClient.FutureCallback() {
            @Override
            public void onGetData(int statusCode, Object data) {
                onResponse(statusCode, (JsonObject) data);
            }

            public void onResponse(int statusCode, JsonObject response) {
                if(response.get("success").getAsBoolean()) {//Check success
                    JsonElement result = response.get("data").getAsJsonObject().get("sLPRoles");
                    callback.onResult(result);
                } else {
                    callback.onResult(null);
                }
            }

            @Override
            public void onException(int statusCode, Exception e) {
                callback.onError(e);
            }
        });
    }

    /**
     * roleID is appended directly to "/rest/SLPActivities" through
     * RestClient.deleteRestJsonObject, and the full response is forwarded without checking it.
     */
    public static void getSlpActivities(String roleID, final AppManager.GetJsonCallback callback){
        RestClient.deleteRestJsonObject("/rest/SLPActivities" + roleID, new APIHttpClient.FutureCallback() {
            @Override
            public void onGetData(int statusCode, Object data) {
                onResponse(statusCode, (JsonObject) data);
            }

            @Override
            public void onException(int statusCode, Exception e) {
                e.printStackTrace();
                callback.onError(e);
            }

            public void onResponse(int statusCode, JsonObject response) {
                callback.onResult(response);
            }
        });
    }

    // Fetch portfolio pages
    public static void fetchPortfolioPages(final AppManager.CompletionCallback callback){
        // On success the "data" array is stored through PortfolioPages.handleMultiplePages before
        // onSuccess fires, so success handlers can read the stored pages. Data that is not an
        // array throws inside the callback.
        APIHttpClient.getJsonObject("/api/getPortfolioPages", new APIHttpClient.FutureCallback() {
            @Override
            public void onGetData(int statusCode, Object data) {
                onResponse(statusCode, (JsonObject) data);
            }

            @Override
            public void onException(int statusCode, Exception e) {
                e.printStackTrace();
                callback.onFailure();
            }

            public void onResponse(int statusCode, JsonObject response) {
                if (response.get("success").getAsBoolean()) {
                    PortfolioPages.handleMultiplePages(response.get("data").getAsJsonArray());
                    callback.onSuccess();
                } else {
                    callback.onFailure();
                }
            }
        });
    }

    /**
     * This is the only call here that checks the status code and a null response. A non-200
     * status, a null body or success=false all produce onResult(null).
     */
    public static void getPortfolioYears(int userID, final AppManager.GetJsonCallback callback){
        FormBody.Builder formBuilder = new FormBody.Builder();
        formBuilder.add("userID", Integer.toString(userID));
        APIHttpClient.post("/api/getPortfolioYears", formBuilder.build(), new APIHttpClient.FutureCallback() {
            @Override
            public void onGetData(int statusCode, Object data) {
                onResponse(statusCode, (JsonObject)data);
            }

            @Override
            public void onException(int statusCode, Exception e) {
                callback.onError(e);
            }

            public void onResponse(int statusCode, JsonObject response) {
                //Check HTTP Status code
                if (statusCode == 200 && response != null) {
                    if (response.get("success").getAsBoolean()){
                        //API Success
                        JsonElement portfolios = response.get("data");
                        callback.onResult(portfolios);
                    } else {
                        //API Fail
                        callback.onResult(null);
                    }
                } else {
                    callback.onResult(null);
                }
            }
        });
    }
}
