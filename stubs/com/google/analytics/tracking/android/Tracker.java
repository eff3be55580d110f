// Stand-in for Google Analytics v2's com.google.analytics.tracking.android.Tracker: nothing is sent.
package com.google.analytics.tracking.android;

public class Tracker {
    public void sendView(String screenName) {
    }

    public void sendTransaction(Transaction transaction) {
    }
}
