// Stands in for AdMob's legacy listener that a banner custom event reports to.
package com.google.ads.mediation.customevent;

import android.view.View;

public interface CustomEventBannerListener {

    void onReceivedAd(View view);

    void onFailedToReceiveAd();

    void onClick();

    void onLeaveApplication();
}
