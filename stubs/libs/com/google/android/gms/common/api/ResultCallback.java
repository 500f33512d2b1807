// Stand-in for Play services' ResultCallback (cannot run here): a plain replacement, written from its
// callers.
package com.google.android.gms.common.api;

public interface ResultCallback<R> {

    void onResult(R result);
}
