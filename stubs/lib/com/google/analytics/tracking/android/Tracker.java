// Stand-in for the Google Analytics tracker: timings are dropped.
package com.google.analytics.tracking.android;

public class Tracker {
    public void sendTiming(String category, long intervalInMilliseconds, String name, String label) {
    }
}
