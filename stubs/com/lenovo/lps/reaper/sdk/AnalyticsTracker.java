// Stand-in for the analytics SDK: events are only logged.
package com.lenovo.lps.reaper.sdk;

import android.util.Log;

public class AnalyticsTracker {
    private static final AnalyticsTracker sInstance = new AnalyticsTracker();

    public static AnalyticsTracker getInstance() {
        return sInstance;
    }

    public void trackEvent(String category, String action, String label, int value) {
        Log.d("AnalyticsTracker", category + "/" + action + "/" + label + "/" + value);
    }
}
