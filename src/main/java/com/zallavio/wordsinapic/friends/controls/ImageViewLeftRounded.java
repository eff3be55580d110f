package com.zallavio.wordsinapic.friends.controls;

import android.content.Context;
import android.util.AttributeSet;

/** An ImageView whose picture is clipped to rounded left corners (level thumbnails at a card's left edge). */
public class ImageViewLeftRounded extends ImageViewRounded {
	public ImageViewLeftRounded(Context context, AttributeSet attrs) {
		super(context, attrs);
	}

	@Override
	protected float[] cornerRadii(float r) {
		return new float[] { r, r, 0, 0, 0, 0, r, r };
	}
}
