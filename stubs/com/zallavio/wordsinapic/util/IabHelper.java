// Stand-in for the in-app billing helper, the client of the app store's billing service, which can't be had here.
// It answers unpaid: setup succeeds, inventory queries list the asked SKUs with a price and no purchases,
// and every purchase flow ends in a failed result. Callbacks arrive on the UI thread.
package com.zallavio.wordsinapic.util;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.os.Handler;
import android.os.Looper;

import java.util.HashMap;
import java.util.List;
import java.util.Map;

public class IabHelper {
    // Only test code switches this on (see src/test); then purchases succeed and are kept until consumed.
    static boolean paid;
    static final Map<String, Purchase> owned = new HashMap<String, Purchase>();

    private final Handler ui = new Handler(Looper.getMainLooper());

    public interface OnIabSetupFinishedListener { void onIabSetupFinished(IabResult result); }
    public interface QueryInventoryFinishedListener { void onQueryInventoryFinished(IabResult result, Inventory inv); }
    public interface OnIabPurchaseFinishedListener { void onIabPurchaseFinished(IabResult result, Purchase info); }
    public interface OnConsumeFinishedListener { void onConsumeFinished(Purchase purchase, IabResult result); }

    public IabHelper(Context ctx, String base64PublicKey) {
    }

    public void startSetup(final OnIabSetupFinishedListener listener) {
        ui.post(() -> listener.onIabSetupFinished(new IabResult(true, "Setup successful.")));
    }

    public void queryInventoryAsync(boolean querySkuDetails, List<String> moreSkus, final QueryInventoryFinishedListener listener) {
        final Inventory inv = new Inventory();
        for (String sku : moreSkus) {
            inv.details.put(sku, new SkuDetails(sku, "$0.99"));
            if (owned.containsKey(sku)) inv.purchases.put(sku, owned.get(sku));
        }
        ui.post(() -> listener.onQueryInventoryFinished(new IabResult(true, "Inventory refresh successful."), inv));
    }

    public void launchPurchaseFlow(Activity act, String sku, int requestCode, final OnIabPurchaseFinishedListener listener, String extraData) {
        final Purchase purchase = paid ? new Purchase(sku, "standin-" + System.nanoTime()) : null;
        if (paid) owned.put(sku, purchase);
        final IabResult result = paid ? new IabResult(true, "Purchase successful.")
                : new IabResult(false, "Billing is unavailable: no payment was made.");
        ui.post(() -> listener.onIabPurchaseFinished(result, purchase));
    }

    public void consumeAsync(final Purchase purchase, final OnConsumeFinishedListener listener) {
        owned.remove(purchase.getSku());
        if (listener != null) ui.post(() -> listener.onConsumeFinished(purchase, new IabResult(true, "Successful consume.")));
    }

    // The stand-in starts no store activity, so no activity result is its own.
    public boolean handleActivityResult(int requestCode, int resultCode, Intent data) {
        return false;
    }
}
