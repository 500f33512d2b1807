/*
 * Posts a JSON string to a full URL on a new OkHttpClient with default timeouts and no API
 * headers, then reports the reply as a string through APIHttpClient's string callback.
 */
package hk.ralteto.schoolinkdev.network;

import okhttp3.MediaType;
import okhttp3.OkHttpClient;
import okhttp3.Request;
import okhttp3.RequestBody;

public class SlackClient {
    public static void postSlackMessage(String endpointUrl, String messageData, APIHttpClient.FutureCallback<String> callback) {
        OkHttpClient client = new OkHttpClient();
        Request request = new Request.Builder()
                .url(endpointUrl)
                .post(RequestBody.create(MediaType.parse("application/json"), messageData))
                .build();

        client.newCall(request).enqueue(APIHttpClient.okStringCallback(callback));
    }
}
