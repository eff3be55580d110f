package com.zallavio.wordsinapic.friends.drag;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Paint;
import android.view.View;

/**
 * The picture of the dragged view, drawn over the whole DragLayer, centred under the finger.
 */
public class DragView extends View {
	private Bitmap mBitmap;
	private Paint mPaint = new Paint();
	private int mX;
	private int mY;

	public DragView(Context context, Bitmap bitmap) {
		super(context);
		mBitmap = bitmap;
		mPaint.setAlpha(204);
	}

	@Override
	protected void onDraw(Canvas canvas) {
		canvas.drawBitmap(mBitmap, mX - mBitmap.getWidth() / 2, mY - mBitmap.getHeight() / 2, mPaint);
	}

	/** Centres the picture on (x, y) of the DragLayer. */
	void move(int x, int y) {
		mX = x;
		mY = y;
		invalidate();
	}
}
