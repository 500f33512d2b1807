// Stand-in for Play services' GoogleApiClient (cannot run here): a plain replacement, written from its
// callers (short names only); connect and disconnect keep a connected flag.
package com.google.android.gms.common.api;

import android.content.Context;

import com.google.android.gms.auth.api.signin.GoogleSignInOptions;
import com.google.android.gms.common.ConnectionResult;

public class GoogleApiClient {

    private boolean connected;

    // isConnected()
    public boolean j() {
        return connected;
    }

    // connect()
    public void e() {
        connected = true;
    }

    // disconnect()
    public void g() {
        connected = false;
    }

    public interface OnConnectionFailedListener {
        void onConnectionFailed(ConnectionResult result);
    }

    public static final class Builder {

        public Builder(Context context) {
        }

        // addApi(Api, options)
        public Builder a(String api, GoogleSignInOptions options) {
            return this;
        }

        // build()
        public GoogleApiClient b() {
            return new GoogleApiClient();
        }
    }
}
