// Stand-in for the image loader's com.loopj.android.image.RecyclingImageView: a plain ImageView for layouts.
package com.loopj.android.image;

import android.content.Context;
import android.util.AttributeSet;
import android.widget.ImageView;

public class RecyclingImageView extends ImageView {
    public RecyclingImageView(Context context, AttributeSet attrs) {
        super(context, attrs);
    }
}
