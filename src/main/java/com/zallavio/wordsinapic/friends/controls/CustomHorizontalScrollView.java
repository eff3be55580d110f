package com.zallavio.wordsinapic.friends.controls;

import android.content.Context;
import android.view.MotionEvent;
import android.widget.HorizontalScrollView;

/**
 * Horizontal pager: snaps to one item (itemWidth wide) per page when the finger lifts or flings,
 * and tells its listener which page it landed on.
 */
public class CustomHorizontalScrollView extends HorizontalScrollView {

	public interface CustomHorizontalScrollViewEventListener {
		void scrolledTo(int page);
	}

	private int maxItem;
	private int itemWidth;
	private int activeItem;
	private boolean flung;
	private CustomHorizontalScrollViewEventListener eventListener;

	public CustomHorizontalScrollView(Context context, int maxItem, int itemWidth) {
		super(context);
		this.maxItem = maxItem;
		this.itemWidth = itemWidth;
	}

	public void setEventListener(CustomHorizontalScrollViewEventListener eventListener) {
		this.eventListener = eventListener;
	}

	public void setMaxItem(int maxItem) {
		this.maxItem = maxItem;
	}

	public void setItemWidth(int itemWidth) {
		this.itemWidth = itemWidth;
	}

	public int getActiveItem() {
		return activeItem;
	}

	@Override
	public boolean onTouchEvent(MotionEvent ev) {
		flung = false;
		boolean handled = super.onTouchEvent(ev);
		int action = ev.getActionMasked();
		// A slow release snaps to the nearest page; a fling has already picked one in fling().
		if (!flung && itemWidth > 0 && (action == MotionEvent.ACTION_UP || action == MotionEvent.ACTION_CANCEL)) {
			scrollToItem((getScrollX() + itemWidth / 2) / itemWidth);
		}
		return handled;
	}

	@Override
	public void fling(int velocityX) {
		if (itemWidth <= 0) {
			super.fling(velocityX);
			return;
		}
		flung = true;
		int page = getScrollX() / itemWidth;
		scrollToItem(velocityX > 0 ? page + 1 : page);
	}

	private void scrollToItem(int item) {
		activeItem = Math.max(0, Math.min(item, maxItem - 1));
		smoothScrollTo(activeItem * itemWidth, 0);
		if (eventListener != null) {
			eventListener.scrolledTo(activeItem);
		}
	}
}
