// Stands in for the AdColony SDK: once configured, it reports each zone's video as available,
// later on the UI thread, as the real SDK does after loading.
package com.jirbo.adcolony;

import android.app.Activity;
import android.os.Handler;
import android.os.Looper;

public class AdColony {

    private static String[] zones = {};

    public static void configure(Activity activity, String clientOptions, String appId, String... zoneIds) {
        zones = zoneIds;
    }

    public static void resume(Activity activity) {
    }

    public static void addAdAvailabilityListener(final AdColonyAdAvailabilityListener listener) {
        for (final String zone : zones) {
            new Handler(Looper.getMainLooper()).post(new Runnable() {
                public void run() {
                    listener.onAdColonyAdAvailabilityChange(true, zone);
                }
            });
        }
    }
}
