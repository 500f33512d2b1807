/*
 * Obtains an OAuth access token with the client-credentials grant and hands it to a
 * caller-supplied listener on the UI thread. getOAuthDomain builds the token server's base URL
 * from the OAUTH_DOMAIN manifest meta-data value plus a language path segment taken from the
 * default locale. requestAccessToken appends /oauth/token to that base, sends an HTTP
 * Basic-authenticated form POST through the shared OkHttp client, and routes 200 replies, other
 * statuses and exceptions into deliverToken, with null standing for failure.
 */
package hk.ralteto.schoolinkdev.managers;

import android.app.Activity;
import android.content.Context;
import android.content.pm.ApplicationInfo;
import android.content.pm.PackageManager;
import android.os.Bundle;

import com.google.gson.JsonObject;

import hk.ralteto.schoolinkdev.helpers.APIHelper;
import hk.ralteto.schoolinkdev.network.APIHttpClient;

import java.util.Locale;

import okhttp3.Call;
import okhttp3.Credentials;
import okhttp3.FormBody;
import okhttp3.OkHttpClient;
import okhttp3.Request;

public class OAuthManager {

    public static String getOAuthDomain(Context context){
        String domain = null;
        try {
            ApplicationInfo ai = context.getPackageManager().getApplicationInfo(context.getPackageName(), PackageManager.GET_META_DATA);
            Bundle bundle = ai.metaData;
            if (bundle != null){
                domain = "https://" + bundle.getString("OAUTH_DOMAIN");
                // The language test is a substring match on the language code, not an equality
                // check.
                if (Locale.getDefault().getLanguage().contains("zh")) {
                    if (Locale.getDefault().getCountry().equals("TW")){
                        domain += "/zh_tw";
                    } else if (Locale.getDefault().getCountry().equals("CN")){
                        domain += "/zh_cn";
                    }
                } else {
                    domain += "/en";
                }
            }
        }
        catch (PackageManager.NameNotFoundException e) {
            e.printStackTrace();
        }
        return domain;
    }

    public static void requestAccessToken(Activity activity, OAuthListener listener){
        String clientID = APIHelper.getClientID(activity);
        // The client secret is derived from the client ID through APIHelper, so both come from the
        // same activity-derived ID.
        String clientSecret = APIHelper.getClientSecret(clientID);
        OkHttpClient httpClient = APIHttpClient.getInstance().getHttpClient();
        // Credentials.basic produces the "Basic " header value with the Base64 encoding of
        // "id:secret".
        String basicCredentials = Credentials.basic(clientID, clientSecret);
        FormBody.Builder formBuilder = new FormBody.Builder();
        formBuilder.add("grant_type", "client_credentials");
        Request request = new Request.Builder()
                .url(OAuthManager.getOAuthDomain(activity) + "/oauth/token")
                .addHeader("Authorization", basicCredentials)
                .post(formBuilder.build())
                .build();
        Call call = httpClient.newCall(request);
        // okStringCallback hands the body over as a raw String, which is why onGetData casts data
        // to String before parsing.
        call.enqueue(APIHttpClient.okStringCallback(new APIHttpClient.FutureCallback() {
            @Override
            public void onGetData(int statusCode, Object data) {
                onResponse(statusCode, (String) data);
            }

            @Override
            public void onException(int statusCode, Exception e) {
                e.printStackTrace();
                deliverToken(activity, listener, null);
            }

            public void onResponse(int statusCode, String json) {
                // Only a 200 status is parsed; every other status is reported to the listener as a
                // null token.
                if (statusCode == 200){
                    JsonObject object = APIHttpClient.parseForJsonObject(json);
                    // The reply must contain "access_token"; its string value is passed on
                    // unchanged.
                    String token = object.get("access_token").getAsString();
                    deliverToken(activity, listener, token);
                } else {
                    deliverToken(activity, listener, null);
                }
            }
        }));
    }

    // Hands the token (or null on failure) to the listener on the UI thread
    private static void deliverToken(Activity activity, final OAuthListener listener, final String token) {
        // Posting through runOnUiThread lets the listener update views no matter which thread the
        // HTTP callback arrives on.
        activity.runOnUiThread(new Runnable() {
            @Override
            public void run() {
                listener.onTokenReceived(token);
            }
        });
    }

    //Interface for listener
    public interface OAuthListener {
        /**
         * Receives the access token, or null when the request failed or returned a non-200 status.
         */
        void onTokenReceived(String token);
    }

}
