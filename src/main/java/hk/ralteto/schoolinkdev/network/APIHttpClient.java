/*
 * Shared HTTP layer over OkHttp. A lazily created singleton holds one OkHttpClient with 120-second
 * connect and read timeouts, and configure fills the static user name, base URL and API key from
 * APIHelper. The static get and post helpers join a relative path onto the base URL, add headers
 * through newRequestBuilder and enqueue the call. Each call's FutureCallback is wrapped in an
 * OkHttp Callback that parses the body as a JSON object, a JSON array or a plain string. configure
 * has to run before the first request, because URLs and headers read those static fields;
 * callbacks run on OkHttp's background threads.
 */
package hk.ralteto.schoolinkdev.network;

import android.content.Context;
import android.support.annotation.Keep;
import android.util.Log;

import com.google.gson.GsonBuilder;
import com.google.gson.JsonArray;
import com.google.gson.JsonObject;
import com.google.gson.JsonParser;
import com.google.gson.stream.JsonReader;

import hk.ralteto.schoolinkdev.helpers.APIHelper;

import java.io.IOException;
import java.io.StringReader;
import java.util.Map;
import java.util.concurrent.TimeUnit;

import okhttp3.Call;
import okhttp3.Callback;
import okhttp3.FormBody;
import okhttp3.OkHttpClient;
import okhttp3.Request;
import okhttp3.RequestBody;
import okhttp3.Response;

public class APIHttpClient {
    /**
     * Created on the first getInstance call and reset to null by shutdown, so the next getInstance
     * builds a fresh client.
     */
    private static APIHttpClient instance = null;

    protected OkHttpClient httpClient;

    /**
     * These are static, so values set by configure outlive shutdown and are the same ones read
     * through RestClient.
     */
    private static String username;
    private static String baseUrl;
    private static String apiKey;

    @Keep
    public interface APIHttpResponseHandler {
        void onException(int code, Exception e);
    }

    @Keep
    public interface FutureCallback<T> extends APIHttpResponseHandler {
        /**
         * Receives the parsed body together with the status code of a successful response.
         */
        void onGetData(int code, T t);
    }

    public APIHttpClient() {
        super();

        httpClient = new OkHttpClient.Builder()
                .connectTimeout(120, TimeUnit.SECONDS)
                .readTimeout(120, TimeUnit.SECONDS)
                .build();
    }

    public static APIHttpClient getInstance() {
        if (instance == null) {
            instance = new APIHttpClient();
        }

        return instance;
    }

    /**
     * Must run before any request builder is used, since getAbsoluteUrl and the header builders
     * read these static fields.
     */
    public void configure(Context context) {
        username = APIHelper.getUsername(context);
        baseUrl = APIHelper.getBaseUrl(context);
        // The key is derived from the reversed user name
        apiKey = APIHelper.createApiKey(new StringBuilder(APIHelper.getUsername(context)).reverse().toString());
    }

    public void shutdown() {
        if (httpClient != null) {
            // Cancels queued and in-flight calls and drops the client, so this object cannot send
            // again; getInstance then builds a new one.
            httpClient.dispatcher().cancelAll();
            httpClient = null;
        }
        instance = null;
    }

    public String getUsername() {
        return this.username;
    }

    public static String getAbsoluteUrl(String relativeUrl) {
        // Called only so that the singleton exists; the URL itself comes from the static baseUrl.
        getInstance();
        // Plain concatenation with no slash handling, so exactly one of the base URL and the
        // relative path should supply the separating slash.
        return baseUrl + relativeUrl;
    }

    public String getApiKey() {
        return this.apiKey;
    }

    public static OkHttpClient getHttpClient() {
        return getInstance().httpClient;
    }

    public static JsonObject parseForJsonObject(String json) {
        JsonParser parser = new JsonParser();
        JsonReader reader = new JsonReader(new StringReader(json));
        // Lenient mode lets Gson accept loosely formed JSON, such as unquoted names or
        // single-quoted strings, instead of throwing.
        reader.setLenient(true);
        // The cast throws ClassCastException when the top-level value is not an object, for
        // example an array; the JSON object callback catches exactly that and reports it through
        // onException.
        return (JsonObject) parser.parse(reader);
    }

    public static JsonArray parseForJsonArray(String json) {
        JsonParser parser = new JsonParser();
        JsonReader reader = new JsonReader(new StringReader(json));
        reader.setLenient(true);
        // Same as parseForJsonObject but casts to an array, so an object at the top level raises
        // ClassCastException.
        return (JsonArray) parser.parse(reader);
    }

    public static <T> T parseObject(JsonObject json, Class<T> type) {
        // Builds a default Gson on every call and maps the tree onto type by field name.
        return new GsonBuilder().create().fromJson(json, type);
    }

    public static Callback okJsonObjectCallback(final FutureCallback<JsonObject> callback) {
        return new Callback() {
            @Override
            public void onFailure(Call call, IOException e) {
                // No HTTP status exists for a transport failure, so -1 is passed as the code.
                callback.onException(-1, e);
            }

            @Override
            public void onResponse(Call call, Response response) throws IOException {
                if (response.isSuccessful()) {
                    try {
                        Log.v("ClassbellLog", "Response From: " + response.request().url().toString());
                        // A response body can be read only once, so it is consumed here as a
                        // string and then parsed.
                        JsonObject object = parseForJsonObject(response.body().string());
                        callback.onGetData(response.code(), object);
                    }
                    catch (ClassCastException c) {
                        c.printStackTrace();
                        callback.onException(response.code(), c);
                    }
                }
                else {
                    // The message combines status and reason: a 404 with reason "Not Found" gives
                    // "404 Not Found".
                    callback.onException(response.code(), new Exception(response.code() + " " + response.message()));
                    // Reading the body to the end after reporting closes the response, so its
                    // connection can be released.
                    response.body().string();
                }
            }
        };
    }

    public static Callback okJsonArrayCallback(final FutureCallback<JsonArray> callback) {
        return new Callback() {
            @Override
            public void onFailure(Call call, IOException e) {
                callback.onException(-1, e);
            }

            @Override
            public void onResponse(Call call, Response response) throws IOException {
                if (response.isSuccessful()) {
                    try {
                        Log.v("ClassbellLog", "Response From: " + response.request().url().toString());
                        JsonArray array = parseForJsonArray(response.body().string());
                        callback.onGetData(response.code(), array);
                    }
                    catch (ClassCastException c) {
                        c.printStackTrace();
                        callback.onException(response.code(), c);
                    }
                }
                else {
                    // Unlike the object callback, this message holds only the reason phrase,
                    // without the status code.
                    callback.onException(response.code(), new Exception(response.message()));
                    response.body().string();
                }
            }
        };
    }

    public static Callback okStringCallback(final FutureCallback<String> callback) {
        return new Callback() {
            @Override
            public void onFailure(Call call, IOException e) {
                // Transport failures report code 0 here rather than -1, so a handler that tells
                // failures apart by code must allow for both.
                callback.onException(0, e);
            }

            @Override
            public void onResponse(Call call, Response response) throws IOException {
                if (response.isSuccessful()) {
                    Log.v("ClassbellLog", "Response From: " + response.request().url().toString());
                    // The body is passed through unparsed, so any content type is accepted.
                    callback.onGetData(response.code(), response.body().string());
                }
                else {
                    callback.onException(response.code(), new Exception(response.message()));
                    response.body().string();
                }
            }
        };
    }

    public static void getJsonObject(String relativeUrl, final FutureCallback<JsonObject> callback) {
        Request request = newRequestBuilder(getAbsoluteUrl(relativeUrl)).build();

        getInstance().httpClient.newCall(request).enqueue(okJsonObjectCallback(callback));
    }

    public static void getString(String relativeUrl, final FutureCallback<String> callback) {
        Request request = newRequestBuilder(getAbsoluteUrl(relativeUrl)).build();

        getInstance().httpClient.newCall(request).enqueue(okStringCallback(callback));
    }

    @Keep
    public static void getExternalString(String absoluteUrl, final FutureCallback<String> callback) {
        Request request = newRequestBuilder(absoluteUrl).build();

        getInstance().httpClient.newCall(request).enqueue(okStringCallback(callback));
    }

    public static void post(String relativeUrl, Map<String, String> postData, final FutureCallback<JsonObject> callback) {
        FormBody.Builder builder = new FormBody.Builder();
        // Each map entry becomes one form-encoded field, in the map's own iteration order.
        for (String key : postData.keySet()) {
            builder.add(key, postData.get(key));
        }

        FormBody formBody = builder.build();

        Request request = newRequestBuilder(getAbsoluteUrl(relativeUrl))
                .post(formBody).build();

        getInstance().httpClient.newCall(request).enqueue(okJsonObjectCallback(callback));
    }

    public static void post(String relativeUrl, RequestBody requestBody, final FutureCallback<JsonObject> callback) {
        Request request = newRequestBuilder(getAbsoluteUrl(relativeUrl)).post(requestBody).build();

        getInstance().httpClient.newCall(request).enqueue(okJsonObjectCallback(callback));
    }

    protected static Request.Builder newRequestBuilder(String absoluteUrl) {
        // Every request built here carries the API key header and API version 2.1; the key is read
        // through the singleton from the static field set by configure.
        return new Request.Builder()
                .url(absoluteUrl)
                .addHeader("SchooLinkKey", APIHttpClient.getInstance().getApiKey())
                .addHeader("ApiVersion", "2.1");
    }
}
