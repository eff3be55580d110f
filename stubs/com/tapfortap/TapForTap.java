// Stands in for the Tap for Tap SDK's setup call.
package com.tapfortap;

import android.content.Context;

public class TapForTap {

    public static void initialize(Context context, String apiKey) {
    }
}
