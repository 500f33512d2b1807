/*
 * Collects what requests to the server need: the base URL from the application's manifest
 * meta-data, the API account name and key, the OAuth client ID and secret, password encoding, and
 * form and JSON helpers. The API key and the client secret share one derivation, createApiKey,
 * which hashes a seed. Nothing here keeps state, so the methods can be called in any order.
 */
package hk.ralteto.schoolinkdev.helpers;

import android.content.Context;
import android.content.pm.PackageManager;
import android.util.Base64;

import com.google.gson.JsonElement;

import hk.ralteto.schoolinkdev.R;

import java.nio.charset.StandardCharsets;
import java.security.MessageDigest;
import java.security.NoSuchAlgorithmException;
import java.util.List;

import okhttp3.FormBody;

/**
 * Server settings (from the manifest meta-data), request credentials, password encoding and
 * null-tolerant JSON readers.
 */
public class APIHelper {

    /**
     * Server root without a trailing slash, from the meta-data API_BASE_URL.
     */
    public static String getBaseUrl(Context context) {
        // A missing package is rethrown as an unchecked exception, so callers never handle the
        // checked one.
        try {
            return context.getPackageManager().getApplicationInfo(context.getPackageName(),
                    PackageManager.GET_META_DATA).metaData.getString("API_BASE_URL");
        } catch (PackageManager.NameNotFoundException e) {
            throw new RuntimeException(e);
        }
    }

    /**
     * Web pages and uploads are served from the same root as the API.
     */
    public static String getFullWebUrl(Context context) {
        return getBaseUrl(context);
    }

    /**
     * The API account is the app's package name.
     */
    public static String getUsername(Context context) {
        return context.getPackageName();
    }

    /**
     * The key is the SHA-256 of the seed, in lower-case hex. The server derives it the same way.
     */
    public static String createApiKey(String seed) {
        try {
            StringBuilder key = new StringBuilder();
            // %02x pads each of the 32 digest bytes to two digits and prints negative bytes
            // unsigned, so byte -1 gives "ff" and the key is always 64 characters long.
            for (byte b : MessageDigest.getInstance("SHA-256").digest(seed.getBytes(StandardCharsets.UTF_8))) {
                key.append(String.format("%02x", b));
            }
            return key.toString();
        } catch (NoSuchAlgorithmException e) {
            throw new RuntimeException(e);
        }
    }

    public static String getClientID(Context context) {
        return context.getString(R.string.oauth_client_id);
    }

    /**
     * The secret is derived from the client ID in the same way as the API key.
     */
    public static String getClientSecret(String clientID) {
        return createApiKey(clientID);
    }

    /**
     * Passwords travel as Base64 of their UTF-8 bytes.
     */
    public static String encodePassword(String password) {
        // NO_WRAP keeps the result on one line with no trailing newline. For example, "abc"
        // becomes "YWJj".
        return Base64.encodeToString(password.getBytes(StandardCharsets.UTF_8), Base64.NO_WRAP);
    }

    /**
     * Adds one "key[]" field per value, in list order.
     */
    public static void addListParams(FormBody.Builder body, String key, List<Integer> values) {
        for (Integer value : values) {
            // For example, key "ids" with [3, 5] adds the fields ids[]=3 and ids[]=5. An empty
            // list adds nothing.
            body.add(key + "[]", Integer.toString(value));
        }
    }

    /**
     * 0 for a missing key or JSON null.
     */
    public static int getInt(JsonElement element) {
        return element == null || element.isJsonNull() ? 0 : element.getAsInt();
    }

    /**
     * "" for a missing key or JSON null (the message fields, compared with "").
     */
    public static String asString(JsonElement element) {
        // Unlike getString, callers can compare the result without a null check.
        return element == null || element.isJsonNull() ? "" : element.getAsString();
    }

    /**
     * null for a missing key or JSON null.
     */
    public static String getString(JsonElement element) {
        return element == null || element.isJsonNull() ? null : element.getAsString();
    }
}
