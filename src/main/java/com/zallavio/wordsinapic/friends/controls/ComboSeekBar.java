/*
 * A vertical layout with a seek bar above a row of equal-width labels. setAdapter sets the bar's
 * maximum to one less than the item count, so progress equals an item index. Every progress change
 * is reported through an AdapterView item click listener with a null parent, including changes
 * made by setSelection.
 */
package com.zallavio.wordsinapic.friends.controls;

import android.content.Context;
import android.util.AttributeSet;
import android.view.Gravity;
import android.widget.AdapterView;
import android.widget.LinearLayout;
import android.widget.SeekBar;
import android.widget.TextView;

import java.util.List;

/** A seek bar with one labelled stop per item; the listener gets the index of the stop reached. */
public class ComboSeekBar extends LinearLayout implements SeekBar.OnSeekBarChangeListener {
	private final SeekBar bar;
	private final LinearLayout labels;
	private AdapterView.OnItemClickListener listener;

	public ComboSeekBar(Context context, AttributeSet attrs) {
		super(context, attrs);
		setOrientation(VERTICAL);
		bar = new SeekBar(context);
		bar.setOnSeekBarChangeListener(this);
		addView(bar);
		labels = new LinearLayout(context);
		addView(labels);
	}

	public void setAdapter(List<String> items) {
		// Three items give a maximum of 2, so progress runs over 0, 1 and 2.
		bar.setMax(items.size() - 1);
		labels.removeAllViews();
		for (int i = 0; i < items.size(); i++) {
			TextView label = new TextView(getContext());
			label.setText(items.get(i));
			// The first label sits left, the last right, and the rest centred, each taking an
			// equal share of width.
			label.setGravity(i == 0 ? Gravity.LEFT : i == items.size() - 1 ? Gravity.RIGHT : Gravity.CENTER_HORIZONTAL);
			labels.addView(label, new LinearLayout.LayoutParams(0, LayoutParams.WRAP_CONTENT, 1));
		}
	}

	public void setOnItemClickListener(AdapterView.OnItemClickListener listener) {
		this.listener = listener;
	}

	public void setSelection(int position) {
		bar.setProgress(position);
	}

	@Override
	public void onProgressChanged(SeekBar seekBar, int progress, boolean fromUser) {
		if (listener != null) {
			// fromUser is ignored, so setSelection also calls the listener. The parent is null,
			// and both the position and id equal progress.
			listener.onItemClick(null, this, progress, progress);
		}
	}

	@Override
	public void onStartTrackingTouch(SeekBar seekBar) {
	}

	@Override
	public void onStopTrackingTouch(SeekBar seekBar) {
	}
}
