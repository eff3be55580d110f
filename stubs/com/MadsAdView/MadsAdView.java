// Stands in for the Mads SDK's ad view for one zone; its settings change nothing here.
package com.MadsAdView;

import android.content.Context;

import com.adgoji.mraid.adview.AdView;

public class MadsAdView extends AdView {

    public MadsAdView(Context context, String zoneId) {
        super(context);
    }

    public void setEnableExpandInActivity(boolean enable) {
    }

    public void setLocationDetection(boolean enable) {
    }

    public void setAdMobEnabled(boolean enable) {
    }

    public void setInternalBrowser(boolean enable) {
    }

    public void setContentAlignment(boolean enable) {
    }

    public void setMadsAdType(String type) {
    }
}
