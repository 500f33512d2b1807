// Stand-in for Google Analytics' Tracker (Play services, cannot run here): a plain replacement that
// writes each hit to the log, written from its callers.
package com.google.android.gms.analytics;

import android.util.Log;

import java.util.Map;

public class Tracker {

    private String screenName;

    public void setScreenName(String screenName) {
        this.screenName = screenName;
    }

    public void send(Map<String, String> hit) {
        Log.v("GoogleAnalytics", screenName + " " + hit);
    }
}
