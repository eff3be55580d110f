// Stands in for the Mads/adgoji SDK's MRAID ad view.
package com.adgoji.mraid.adview;

import android.content.Context;

public class AdView extends AdViewCore {

    public AdView(Context context) {
        super(context);
    }
}
