// Stand-in for Play services' PendingResult (cannot run here): a plain replacement, written from its
// callers; the result is ready at once.
package com.google.android.gms.common.api;

public class PendingResult<R> {

    private final R result;

    public PendingResult(R result) {
        this.result = result;
    }

    public void setResultCallback(ResultCallback<? super R> callback) {
        callback.onResult(result);
    }
}
