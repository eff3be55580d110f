// Stands in for the Supersonic BrandConnect publisher agent: initializing reports one available
// offer; showing it reports it finished with 10 credits. Both arrive on the UI thread.
package com.supersonicads.sdk.android;

import android.app.Activity;
import android.content.Context;
import android.os.Handler;
import android.os.Looper;

import com.supersonicads.sdk.android.listeners.OnBrandConnectStateChangedListener;

import java.util.Map;

public class SupersonicAdsPublisherAgent {

    private static final SupersonicAdsPublisherAgent INSTANCE = new SupersonicAdsPublisherAgent();
    private OnBrandConnectStateChangedListener listener;

    public static SupersonicAdsPublisherAgent getInstance(Activity activity) {
        return INSTANCE;
    }

    /**
     * Ignores the key, user and extras and always reports one available ad.
     */
    public void initializeBrandConnect(Context context, String appKey, String userId,
            final OnBrandConnectStateChangedListener listener, Map<String, String> extraParameters) {
        this.listener = listener;
        new Handler(Looper.getMainLooper()).post(new Runnable() {
            public void run() {
                listener.onInitSuccess(new BrandConnectParameters(1));
            }
        });
    }

    /**
     * Shows nothing and reports a finished offer of 10 credits; the real agent first plays a
     * campaign.
     */
    public void showBrandConnect(Context context) {
        final OnBrandConnectStateChangedListener l = listener;
        new Handler(Looper.getMainLooper()).post(new Runnable() {
            public void run() {
                l.onAdFinished("Stand-in offer", 10);
            }
        });
    }

    public void release() {
        listener = null;
    }
}
