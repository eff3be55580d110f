/*
 * Lays visible children out left to right and starts a new line when the next child would pass the
 * inner width. Measuring and laying out share one pass, place, so both agree on where each line
 * breaks. onMeasure runs it to measure the children and add up the line heights, and onLayout runs
 * it again to position the children at the sizes measured before. lineWidth carries the widest
 * line out of place, for the case where the width is unbounded.
 */
package com.zallavio.wordsinapic.friends.controls;

import android.content.Context;
import android.util.AttributeSet;
import android.view.View;
import android.view.ViewGroup;

/** Lays its children out left to right in lines that wrap when the width runs out. */
public class PredicateLayout extends ViewGroup {

	public PredicateLayout(Context context) {
		super(context);
	}

	public PredicateLayout(Context context, AttributeSet attrs) {
		super(context, attrs);
	}

	@Override
	protected void onMeasure(int widthMeasureSpec, int heightMeasureSpec) {
		// An UNSPECIFIED width counts as unbounded, so no child ever wraps.
		int width = MeasureSpec.getMode(widthMeasureSpec) == MeasureSpec.UNSPECIFIED
				? Integer.MAX_VALUE : MeasureSpec.getSize(widthMeasureSpec);
		int height = place(width, false);
		// With an unbounded width, the reported width is the widest line (lineWidth) rather than
		// MAX_VALUE; resolveSize then fits both sizes to the specs.
		setMeasuredDimension(resolveSize(width == Integer.MAX_VALUE ? lineWidth : width, widthMeasureSpec),
				resolveSize(height, heightMeasureSpec));
	}

	@Override
	protected void onLayout(boolean changed, int l, int t, int r, int b) {
		// Uses the sizes from the last measure pass, so it has to follow onMeasure.
		place(r - l, true);
	}

	/**
	 * Widest line seen by the last place call, padding included; reset on each call.
	 */
	private int lineWidth;

	/** Measures (or lays out) the children in wrapped lines; returns the height they take. */
	private int place(int width, boolean layout) {
		// MAX_VALUE is left as it is so that padding is not subtracted from the unbounded case.
		int inner = width == Integer.MAX_VALUE ? width : width - getPaddingLeft() - getPaddingRight();
		int x = 0, y = 0, lineHeight = 0;
		lineWidth = 0;
		for (int i = 0; i < getChildCount(); i++) {
			View child = getChildAt(i);
			if (child.getVisibility() == GONE) {
				continue;
			}
			if (!layout) {
				// The child may be at most the inner width wide (0 when the padding is wider than
				// the view) and any height it likes.
				measureChild(child, MeasureSpec.makeMeasureSpec(Math.max(inner, 0), inner == Integer.MAX_VALUE ? MeasureSpec.UNSPECIFIED : MeasureSpec.AT_MOST),
						MeasureSpec.makeMeasureSpec(0, MeasureSpec.UNSPECIFIED));
			}
			int w = child.getMeasuredWidth(), h = child.getMeasuredHeight();
			// x > 0 keeps a child wider than the line on the current line instead of leaving an
			// empty line above it. For example, with inner 100, children 60 and 50 break because
			// 60 + 50 > 100, and the 50 starts at x 0.
			if (x > 0 && x + w > inner) {
				x = 0;
				y += lineHeight;
				lineHeight = 0;
			}
			if (layout) {
				child.layout(getPaddingLeft() + x, getPaddingTop() + y, getPaddingLeft() + x + w, getPaddingTop() + y + h);
			}
			x += w;
			lineWidth = Math.max(lineWidth, x + getPaddingLeft() + getPaddingRight());
			lineHeight = Math.max(lineHeight, h);
		}
		return y + lineHeight + getPaddingTop() + getPaddingBottom();
	}

	@Override
	protected LayoutParams generateDefaultLayoutParams() {
		return new LayoutParams(LayoutParams.WRAP_CONTENT, LayoutParams.WRAP_CONTENT);
	}
}
