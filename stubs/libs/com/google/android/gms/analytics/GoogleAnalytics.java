// Stand-in for Google Analytics (Play services, cannot run here): a plain replacement, written from its callers.
package com.google.android.gms.analytics;

import android.content.Context;

public class GoogleAnalytics {

    private static GoogleAnalytics instance;

    public static synchronized GoogleAnalytics getInstance(Context context) {
        if (instance == null) {
            instance = new GoogleAnalytics();
        }
        return instance;
    }

    // The tracker configuration resource names the real service's account; hits here go to the log.
    public Tracker newTracker(int configResId) {
        return new Tracker();
    }
}
