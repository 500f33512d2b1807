// Stand-in for Google sign-in's GoogleSignInOptions (Play services, cannot run here): a plain replacement,
// written from its callers (short names only); the options change nothing here.
package com.google.android.gms.auth.api.signin;

public class GoogleSignInOptions {

    // DEFAULT_SIGN_IN
    public static final GoogleSignInOptions f = new GoogleSignInOptions();

    public static final class Builder {

        public Builder(GoogleSignInOptions options) {
        }

        // requestIdToken(String serverClientId)
        public Builder a(String serverClientId) {
            return this;
        }

        // requestEmail()
        public Builder b() {
            return this;
        }

        // build()
        public GoogleSignInOptions d() {
            return new GoogleSignInOptions();
        }
    }
}
