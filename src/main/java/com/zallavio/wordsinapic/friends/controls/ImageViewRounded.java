package com.zallavio.wordsinapic.friends.controls;

import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Path;
import android.graphics.RectF;
import android.util.AttributeSet;
import android.widget.ImageView;

/**
 * ImageView that draws its picture clipped to a rectangle with rounded corners.
 */
public class ImageViewRounded extends ImageView {

	private final Path clip = new Path();

	public ImageViewRounded(Context context, AttributeSet attrs) {
		super(context, attrs);
	}

	/**
	 * Radii (x, y) of the top-left, top-right, bottom-right and bottom-left corners.
	 */
	protected float[] cornerRadii(float r) {
		return new float[] { r, r, r, r, r, r, r, r };
	}

	@Override
	protected void onDraw(Canvas canvas) {
		clip.reset();
		clip.addRoundRect(new RectF(0, 0, getWidth(), getHeight()),
				cornerRadii(8 * getResources().getDisplayMetrics().density), Path.Direction.CW);
		canvas.save();
		canvas.clipPath(clip);
		super.onDraw(canvas);
		canvas.restore();
	}
}
