package com.zallavio.wordsinapic.friends.controls;

import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Path;
import android.graphics.RectF;
import android.util.AttributeSet;
import android.widget.ImageView;

/** An ImageView whose picture is clipped to rounded left corners (level thumbnails at a card's left edge). */
public class ImageViewLeftRounded extends ImageView {
	private final Path clip = new Path();

	public ImageViewLeftRounded(Context context) {
		super(context);
	}

	public ImageViewLeftRounded(Context context, AttributeSet attrs) {
		super(context, attrs);
	}

	public ImageViewLeftRounded(Context context, AttributeSet attrs, int defStyle) {
		super(context, attrs, defStyle);
	}

	@Override
	protected void onDraw(Canvas canvas) {
		float r = 8 * getResources().getDisplayMetrics().density;
		clip.reset();
		clip.addRoundRect(new RectF(0, 0, getWidth(), getHeight()), new float[] { r, r, 0, 0, 0, 0, r, r }, Path.Direction.CW);
		canvas.save();
		canvas.clipPath(clip);
		super.onDraw(canvas);
		canvas.restore();
	}
}
