package com.zallavio.wordsinapic.friends.drag;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;

import java.util.ArrayList;

/**
 * Runs a drag: a picture of the dragged view follows the finger over the DragLayer, the DropTarget
 * under it is told when the finger enters, moves over and leaves it, and on release the drop goes
 * to that target. A drop that hits no target puts a moved view back where it was.
 * Coordinates are the DragLayer's.
 */
public class DragController {
	public static final int DRAG_ACTION_MOVE = 0;

	/** Told when a drag has ended, dropped or not. */
	public interface DragListener {
		public void onDragEnd();
	}

	DragLayer mLayer;
	private ArrayList<DropTarget> mDropTargets = new ArrayList<DropTarget>();
	private DragListener mListener;
	private boolean mDragging;
	private int mMotionX;
	private int mMotionY;
	private View mOriginator;
	private DragSource mSource;
	private Object mDragInfo;
	private int mDragAction;
	private DragView mDragView;
	private DropTarget mLastTarget;

	public DragController(Context context) {
	}

	public void setDragListener(DragListener l) {
		mListener = l;
	}

	public void addDropTarget(DropTarget target) {
		mDropTargets.add(target);
	}

	/**
	 * Starts dragging v from where the finger went down on the DragLayer. With DRAG_ACTION_MOVE the
	 * view is hidden while its picture is dragged.
	 */
	public void startDrag(View v, DragSource source, Object dragInfo, int dragAction) {
		if (mLayer == null || !source.allowDrag())
			return;
		if (v.getWidth() == 0 || v.getHeight() == 0) {
			// Never laid out yet (it was hidden from the start): size it for its picture.
			v.measure(View.MeasureSpec.makeMeasureSpec(0, View.MeasureSpec.UNSPECIFIED), View.MeasureSpec.makeMeasureSpec(0, View.MeasureSpec.UNSPECIFIED));
			v.layout(v.getLeft(), v.getTop(), v.getLeft() + v.getMeasuredWidth(), v.getTop() + v.getMeasuredHeight());
		}
		Bitmap bitmap = Bitmap.createBitmap(Math.max(1, v.getWidth()), Math.max(1, v.getHeight()), Bitmap.Config.ARGB_8888);
		v.draw(new Canvas(bitmap));

		mOriginator = v;
		mSource = source;
		mDragInfo = dragInfo;
		mDragAction = dragAction;
		mDragging = true;
		mLastTarget = null;
		if (dragAction == DRAG_ACTION_MOVE)
			v.setVisibility(View.INVISIBLE);

		mDragView = new DragView(mLayer.getContext(), bitmap);
		mLayer.addView(mDragView, new ViewGroup.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.MATCH_PARENT));
		mDragView.move(mMotionX, mMotionY);
	}

	private void cancelDrag() {
		if (!mDragging)
			return;
		if (mLastTarget != null)
			mLastTarget.onDragExit(mSource, mMotionX, mMotionY, 0, 0, mDragView, mDragInfo);
		missed();
		endDrag();
	}

	boolean onInterceptTouchEvent(MotionEvent ev) {
		boolean wasDragging = mDragging;
		if (ev.getActionMasked() == MotionEvent.ACTION_DOWN) {
			mMotionX = (int) ev.getX();
			mMotionY = (int) ev.getY();
		} else {
			onTouchEvent(ev);
		}
		return wasDragging;
	}

	boolean onTouchEvent(MotionEvent ev) {
		if (!mDragging)
			return false;
		mMotionX = (int) ev.getX();
		mMotionY = (int) ev.getY();
		switch (ev.getActionMasked()) {
		case MotionEvent.ACTION_MOVE:
			mDragView.move(mMotionX, mMotionY);
			DropTarget target = findTarget(mMotionX, mMotionY);
			int xOffset = mDragView.getWidth() / 2, yOffset = mDragView.getHeight() / 2;
			if (target != mLastTarget) {
				if (mLastTarget != null)
					mLastTarget.onDragExit(mSource, mMotionX, mMotionY, xOffset, yOffset, mDragView, mDragInfo);
				if (target != null)
					target.onDragEnter(mSource, mMotionX, mMotionY, xOffset, yOffset, mDragView, mDragInfo);
			} else if (target != null) {
				target.onDragOver(mSource, mMotionX, mMotionY, xOffset, yOffset, mDragView, mDragInfo);
			}
			mLastTarget = target;
			break;
		case MotionEvent.ACTION_UP:
			drop(mMotionX, mMotionY);
			endDrag();
			break;
		case MotionEvent.ACTION_CANCEL:
			cancelDrag();
			break;
		}
		return true;
	}

	private void drop(int x, int y) {
		DropTarget target = findTarget(x, y);
		int xOffset = mDragView.getWidth() / 2, yOffset = mDragView.getHeight() / 2;
		if (mLastTarget != null && mLastTarget != target)
			mLastTarget.onDragExit(mSource, x, y, xOffset, yOffset, mDragView, mDragInfo);
		if (target != null) {
			target.onDragExit(mSource, x, y, xOffset, yOffset, mDragView, mDragInfo);
			if (target.acceptDrop(mSource, x, y, xOffset, yOffset, mDragView, mDragInfo)) {
				target.onDrop(mSource, x, y, xOffset, yOffset, mDragView, mDragInfo);
				mSource.onDropCompleted((View) target, true);
				return;
			}
		}
		missed();
		mSource.onDropCompleted(target == null ? null : (View) target, false);
	}

	/** A moved view that found no target goes back where it was. */
	private void missed() {
		if (mDragAction == DRAG_ACTION_MOVE)
			mOriginator.setVisibility(View.VISIBLE);
	}

	private void endDrag() {
		mDragging = false;
		mLayer.removeView(mDragView);
		mDragView = null;
		mOriginator = null;
		mDragInfo = null;
		mLastTarget = null;
		if (mListener != null)
			mListener.onDragEnd();
	}

	/** The last added shown target whose rectangle on the DragLayer holds (x, y). */
	private DropTarget findTarget(int x, int y) {
		int[] layerLoc = new int[2];
		int[] loc = new int[2];
		mLayer.getLocationInWindow(layerLoc);
		for (int i = mDropTargets.size() - 1; i >= 0; i--) {
			View v = (View) mDropTargets.get(i);
			if (!v.isShown())
				continue;
			v.getLocationInWindow(loc);
			int left = loc[0] - layerLoc[0], top = loc[1] - layerLoc[1];
			if (x >= left && x < left + v.getWidth() && y >= top && y < top + v.getHeight())
				return mDropTargets.get(i);
		}
		return null;
	}
}
