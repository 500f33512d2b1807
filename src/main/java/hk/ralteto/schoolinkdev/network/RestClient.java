/*
 * Variant of APIHttpClient for REST endpoints. It uses the same base URL, parsing callbacks and
 * static credentials, but sends the user name, the API key as password and a version in separate
 * HTTP_X_REST_ headers instead of the key header. It keeps its own lazily created singleton with
 * its own OkHttpClient, and its get, post and delete helpers differ only in HTTP method.
 */
package hk.ralteto.schoolinkdev.network;

import com.google.gson.JsonObject;

import okhttp3.Request;
import okhttp3.RequestBody;

public class RestClient extends APIHttpClient {
    /**
     * Separate from the parent's instance field, so getRestClient and getInstance return different
     * objects with separate OkHttpClients.
     */
    private static RestClient instance = null;

    public RestClient() {
        super();
    }

    public static RestClient getRestClient() {
        if (instance == null)
            instance = new RestClient();

        return instance;
    }

    public static void getRestJsonObject(String relativeUrl, final FutureCallback<JsonObject> callback) {
        Request request = newRestRequestBuilder(getAbsoluteUrl(relativeUrl)).build();

        getRestClient().httpClient.newCall(request).enqueue(okJsonObjectCallback(callback));
    }

    public static void postRestJsonObject(String relativeUrl, RequestBody data, final FutureCallback<JsonObject> callback) {
        Request request = newRestRequestBuilder(getAbsoluteUrl(relativeUrl)).post(data).build();

        getRestClient().httpClient.newCall(request).enqueue(okJsonObjectCallback(callback));
    }

    public static void deleteRestJsonObject(String relativeUrl, final FutureCallback<JsonObject> callback) {
        Request request = newRestRequestBuilder(getAbsoluteUrl(relativeUrl)).delete().build();

        getRestClient().httpClient.newCall(request).enqueue(okJsonObjectCallback(callback));
    }

    protected static Request.Builder newRestRequestBuilder(String absoluteUrl) {
        return new Request.Builder()
                .url(absoluteUrl)
                .addHeader("HTTP_X_REST_USERNAME", getRestClient().getUsername())
                .addHeader("HTTP_X_REST_PASSWORD", getRestClient().getApiKey())
                .addHeader("HTTP_X_REST_VERSION", "2.1");
    }
}
