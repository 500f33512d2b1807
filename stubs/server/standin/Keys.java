// Part of the stand-in school back-end (see SchoolServer): the API account, key, OAuth client and password
// encoding, mirroring the app's helpers.APIHelper so that the server checks what the app sends.
package standin;

import java.nio.charset.StandardCharsets;
import java.security.MessageDigest;
import java.util.Base64;

class Keys {
    /** The app's package name is its API account. */
    static final String USERNAME = "hk.ralteto.schoolinkdev";
    /** The app's resource string oauth_client_id. */
    static final String CLIENT_ID = "schoolink-android";

    static String sha256Hex(String seed) {
        try {
            StringBuilder key = new StringBuilder();
            for (byte b : MessageDigest.getInstance("SHA-256").digest(seed.getBytes(StandardCharsets.UTF_8))) {
                key.append(String.format("%02x", b));
            }
            return key.toString();
        } catch (Exception e) {
            throw new RuntimeException(e);
        }
    }

    static String apiKey() {
        return sha256Hex(new StringBuilder(USERNAME).reverse().toString());
    }

    static String clientSecret() {
        return sha256Hex(CLIENT_ID);
    }

    static String encodePassword(String password) {
        return Base64.getEncoder().encodeToString(password.getBytes(StandardCharsets.UTF_8));
    }

    static String decodePassword(String encoded) {
        return new String(Base64.getDecoder().decode(encoded), StandardCharsets.UTF_8);
    }
}
