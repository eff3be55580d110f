// Stands in for Google Mobile Ads' banner view (com.google.android.gms.ads.AdView): a plain
// placeholder, a solid amber box of a standard banner's height (50dp) with the word "Ad"; loadAd
// fetches nothing.
package com.google.android.gms.ads;

import android.content.Context;
import android.util.AttributeSet;
import android.view.Gravity;
import android.widget.TextView;

public class AdView extends TextView {
    public AdView(Context context, AttributeSet attrs) {
        super(context, attrs);
        setText("Ad");
        setGravity(Gravity.CENTER);
        setTextColor(0xFF000000);
        setBackgroundColor(0xFFFFC107);
        setHeight(Math.round(50 * context.getResources().getDisplayMetrics().density));
    }

    public void loadAd(AdRequest request) {
    }
}
