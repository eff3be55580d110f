package com.zallavio.wordsinapic.friends.drag;

import android.content.Context;
import android.util.AttributeSet;
import android.view.MotionEvent;
import android.view.View;
import android.widget.FrameLayout;

/**
 * Encloses the letter slots and the letter pool. While a drag runs it takes the touches from its
 * children and hands them to the DragController, which draws the DragView on this layer.
 */
public class DragLayer extends FrameLayout implements DragSource {
	private DragController mDragController;

	public DragLayer(Context context, AttributeSet attrs) {
		super(context, attrs);
	}

	@Override
	public void setDragController(DragController dragController) {
		mDragController = dragController;
		dragController.mLayer = this;
	}

	@Override
	public void onDropCompleted(View target, boolean success) {
		// The controller puts a missed letter back in the pool; nothing else to do here.
	}

	@Override
	public boolean allowDrag() {
		return true;
	}

	@Override
	public boolean onInterceptTouchEvent(MotionEvent ev) {
		return (mDragController != null && mDragController.onInterceptTouchEvent(ev)) || super.onInterceptTouchEvent(ev);
	}

	@Override
	public boolean onTouchEvent(MotionEvent ev) {
		return (mDragController != null && mDragController.onTouchEvent(ev)) || super.onTouchEvent(ev);
	}
}
