// Stand-in for Google sign-in's Auth entry points (Play services, cannot run here): a plain replacement,
// written from its callers, which use only GOOGLE_SIGN_IN_API and GoogleSignInApi.
package com.google.android.gms.auth.api;

import com.google.android.gms.auth.api.signin.GoogleSignInApi;

public final class Auth {

    /**
     * A string, not Play services' Api object.
     */
    public static final String GOOGLE_SIGN_IN_API = "Auth.GOOGLE_SIGN_IN_API";

    public static final GoogleSignInApi GoogleSignInApi = new GoogleSignInApi();
}
