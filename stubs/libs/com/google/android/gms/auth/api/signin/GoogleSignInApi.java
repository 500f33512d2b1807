// Stand-in for Google sign-in's GoogleSignInApi (Play services, cannot run here): a plain replacement,
// written from its callers. No account chooser runs here: the sign-in result intent
// carries the chosen account as the string extras "email" and "idToken" (no "email" = cancelled), so a
// run plays the user's part by answering the sign-in request with such an intent.
package com.google.android.gms.auth.api.signin;

import android.content.Intent;

import com.google.android.gms.common.api.GoogleApiClient;
import com.google.android.gms.common.api.PendingResult;
import com.google.android.gms.common.api.Status;

public class GoogleSignInApi {

    /**
     * The client is ignored; Play services builds this intent from the client's sign-in options.
     */
    public Intent getSignInIntent(GoogleApiClient client) {
        return new Intent("com.google.android.gms.auth.GOOGLE_SIGN_IN");
    }

    public GoogleSignInResult getSignInResultFromIntent(Intent data) {
        if (data == null) {
            return null;
        }
        String email = data.getStringExtra("email");
        if (email == null) {
            return new GoogleSignInResult(null, new Status(12501));
        }
        return new GoogleSignInResult(new GoogleSignInAccount(email, data.getStringExtra("idToken")), new Status(0));
    }

    // Nothing is kept signed in here, so signing out succeeds at once.
    public PendingResult<Status> signOut(GoogleApiClient client) {
        return new PendingResult<>(new Status(0));
    }
}
