// Stand-in for Google sign-in's GoogleSignInResult (Play services, cannot run here): a plain replacement,
// written from its callers (short names only).
package com.google.android.gms.auth.api.signin;

import com.google.android.gms.common.api.Status;

public class GoogleSignInResult {

    private final GoogleSignInAccount account;
    private final Status status;

    GoogleSignInResult(GoogleSignInAccount account, Status status) {
        this.account = account;
        this.status = status;
    }

    // getSignInAccount()
    public GoogleSignInAccount a() {
        return account;
    }

    // getStatus()
    public Status b() {
        return status;
    }

    // isSuccess()
    public boolean c() {
        return status.e() == 0;
    }
}
