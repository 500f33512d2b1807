// Stand-in for Play services' ResultCallback (cannot run here): a plain replacement, written from its
// callers (short names only).
package com.google.android.gms.common.api;

public interface ResultCallback<R> {

    // onResult(R)
    void a(R result);
}
