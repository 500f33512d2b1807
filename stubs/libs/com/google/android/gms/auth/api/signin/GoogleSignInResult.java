// Stand-in for Google sign-in's GoogleSignInResult (Play services, cannot run here): a plain replacement,
// written from its callers.
package com.google.android.gms.auth.api.signin;

import com.google.android.gms.common.api.Status;

public class GoogleSignInResult {

    private final GoogleSignInAccount account;
    private final Status status;

    GoogleSignInResult(GoogleSignInAccount account, Status status) {
        this.account = account;
        this.status = status;
    }

    public GoogleSignInAccount getSignInAccount() {
        return account;
    }

    public Status getStatus() {
        return status;
    }

    public boolean isSuccess() {
        return status.getStatusCode() == 0;
    }
}
