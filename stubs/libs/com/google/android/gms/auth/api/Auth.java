// Stand-in for Google sign-in's Auth entry points (Play services, cannot run here): a plain replacement,
// written from its callers, which use only the short names e (GOOGLE_SIGN_IN_API) and h (GoogleSignInApi).
package com.google.android.gms.auth.api;

import com.google.android.gms.auth.api.signin.GoogleSignInApi;

public final class Auth {

    public static final String e = "Auth.GOOGLE_SIGN_IN_API";

    public static final GoogleSignInApi h = new GoogleSignInApi();
}
