// Stand-in for Google sign-in's GoogleSignInAccount (Play services, cannot run here): a plain replacement,
// written from its callers (short names only).
package com.google.android.gms.auth.api.signin;

public class GoogleSignInAccount {

    private final String email;
    private final String idToken;

    GoogleSignInAccount(String email, String idToken) {
        this.email = email;
        this.idToken = idToken;
    }

    // getIdToken()
    public String a() {
        return idToken;
    }

    // getEmail()
    public String c() {
        return email;
    }
}
