package com.zallavio.wordsinapic.friends.drag;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.view.View;

/**
 * The picture of the dragged view, drawn on the DragLayer centred under the finger.
 */
public class DragView extends View {
	private Bitmap mBitmap;

	public DragView(Context context, Bitmap bitmap) {
		super(context);
		mBitmap = bitmap;
		setAlpha(0.8f);
	}

	@Override
	protected void onMeasure(int widthMeasureSpec, int heightMeasureSpec) {
		setMeasuredDimension(mBitmap.getWidth(), mBitmap.getHeight());
	}

	@Override
	protected void onDraw(Canvas canvas) {
		canvas.drawBitmap(mBitmap, 0, 0, null);
	}

	/** Centres the view on (x, y) of the DragLayer. */
	void move(int x, int y) {
		setTranslationX(x - mBitmap.getWidth() / 2);
		setTranslationY(y - mBitmap.getHeight() / 2);
	}
}
