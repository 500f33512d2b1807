// Part of the stand-in school back-end (see SchoolServer): the API account, key, OAuth client and password
// encoding, mirroring the app's helpers.APIHelper so that the server checks what the app sends.
package standin;

class Keys {
    static final String USERNAME = "TODO";
    static final String CLIENT_ID = "TODO";

    static String apiKey() {
        return "TODO";
    }

    static String clientSecret() {
        return "TODO";
    }

    static String encodePassword(String password) {
        return password;
    }

    static String decodePassword(String encoded) {
        return encoded;
    }
}
