// Stand-in for Play services' PendingResult (cannot run here): a plain replacement, written from its
// callers (short names only); the result is ready at once.
package com.google.android.gms.common.api;

public class PendingResult<R> {

    private final R result;

    public PendingResult(R result) {
        this.result = result;
    }

    // setResultCallback(ResultCallback)
    public void a(ResultCallback<? super R> callback) {
        callback.a(result);
    }
}
