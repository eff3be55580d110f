// Stand-in for the image loader's com.loopj.android.image.RecyclingBitmapDrawable: a BitmapDrawable (the
// bitmap may be null); bitmaps are left to the garbage collector.
package com.loopj.android.image;

import android.content.res.Resources;
import android.graphics.Bitmap;
import android.graphics.drawable.BitmapDrawable;

public class RecyclingBitmapDrawable extends BitmapDrawable {
    public RecyclingBitmapDrawable(Resources res, Bitmap bitmap) {
        super(res, bitmap);
    }
}
