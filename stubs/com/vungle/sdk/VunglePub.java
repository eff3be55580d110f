// Stands in for the (old, static) Vungle SDK: a video is always available; displaying it reports
// it started, then watched to the end and ended on the UI thread.
package com.vungle.sdk;

import android.os.Handler;
import android.os.Looper;

public class VunglePub {

    public interface EventListener {
        void onVungleAdEnd();
        void onVungleAdStart();
        void onVungleView(double watchedSeconds, double lengthSeconds);
    }

    private static EventListener listener;

    public static boolean isVideoAvailable() {
        return true;
    }

    public static void onPause() {
    }

    public static void setSoundEnabled(boolean enabled) {
    }

    public static void setEventListener(EventListener eventListener) {
        listener = eventListener;
    }

    public static void displayAdvert() {
        final EventListener l = listener;
        l.onVungleAdStart();
        new Handler(Looper.getMainLooper()).post(new Runnable() {
            public void run() {
                l.onVungleView(15, 15);
                l.onVungleAdEnd();
            }
        });
    }

    public static void displayIncentivizedAdvert(boolean showClose) {
        displayAdvert();
    }
}
