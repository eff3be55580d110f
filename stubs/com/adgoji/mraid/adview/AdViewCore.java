// Stands in for the Mads/adgoji SDK's ad view base: updating it loads an ad, reported as begun
// and ended on the UI thread.
package com.adgoji.mraid.adview;

import android.content.Context;
import android.os.Handler;
import android.os.Looper;
import android.view.View;

public class AdViewCore extends View {

    public interface MadsOnAdClickListener {
        boolean click(AdView sender, String url);
    }

    public interface OnAdDownload {
        void begin(AdViewCore sender);
        void end(AdViewCore sender);
        void error(AdViewCore sender, String error);
        void noad(AdViewCore sender);
    }

    private OnAdDownload onAdDownload;

    public AdViewCore(Context context) {
        super(context);
    }

    public void setOnAdClickListener(MadsOnAdClickListener listener) {
    }

    public void setOnAdDownload(OnAdDownload listener) {
        onAdDownload = listener;
    }

    public void update() {
        new Handler(Looper.getMainLooper()).post(new Runnable() {
            public void run() {
                onAdDownload.begin(AdViewCore.this);
                onAdDownload.end(AdViewCore.this);
            }
        });
    }
}
