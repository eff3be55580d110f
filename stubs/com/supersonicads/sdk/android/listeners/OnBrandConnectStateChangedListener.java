// Stands in for Supersonic's BrandConnect state listener.
package com.supersonicads.sdk.android.listeners;

import com.supersonicads.sdk.android.BrandConnectParameters;

public interface OnBrandConnectStateChangedListener {
    void onInitSuccess(BrandConnectParameters parameters);
    void onAdFinished(String campaignName, int receivedCredits);
    /**
     * This stub's agent never calls this or onInitFail.
     */
    void noMoreOffers();
    void onInitFail(String reason);
}
