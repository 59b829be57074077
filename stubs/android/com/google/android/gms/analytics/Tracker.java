// Stand-in for Google Analytics' Tracker: an empty tracker.
package com.google.android.gms.analytics;

public class Tracker {
}
