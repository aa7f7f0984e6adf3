// Stand-in for the Google Analytics tracker (not served on Maven Central); sends nothing.
package com.google.analytics.tracking.android;

public class EasyTracker {
    private static final Tracker TRACKER = new Tracker();

    public static Tracker getTracker() {
        return TRACKER;
    }
}
