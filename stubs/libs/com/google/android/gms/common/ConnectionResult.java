// Stand-in for Play services' ConnectionResult (cannot run here): a plain replacement, written from its
// callers, which only receive and log it.
package com.google.android.gms.common;

public class ConnectionResult {
}
