package com.zallavio.wordsinapic.friends.controls;

import android.content.Context;
import android.util.AttributeSet;

/**
 * ImageViewRounded with only the right corners rounded, for a picture at a card's right edge.
 */
public class ImageViewRightRounded extends ImageViewRounded {

	public ImageViewRightRounded(Context context, AttributeSet attrs) {
		super(context, attrs);
	}

	@Override
	protected float[] cornerRadii(float r) {
		return new float[] { 0, 0, r, r, r, r, 0, 0 };
	}
}
