/*
 * Fills a PredicateLayout with one small text label per tag, showing each tag's Name, and drops
 * whatever it held before.
 */
package com.zallavio.wordsinapic.friends.controls;

import android.content.Context;
import android.util.AttributeSet;
import android.util.TypedValue;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.zallavio.wordsinapic.friends.R;
import com.zallavio.wordsinapic.friends.models.Tag;

import java.util.ArrayList;

public class TagView extends PredicateLayout {

	public TagView(Context context) {
		super(context);
	}

	public TagView(Context context, AttributeSet attrs) {
		super(context, attrs);
	}
	
	/**
	 * Each label sits in its own LinearLayout wrapper; an empty list just leaves the view empty.
	 * Padding and margins are raw pixels, not scaled.
	 */
	public void setTags(ArrayList<Tag> tags) {
		this.removeAllViews();
		for (Tag tag : tags) {
			LinearLayout container = new LinearLayout(getContext());
		
			TextView tagButton = new TextView(getContext());
			tagButton.setBackgroundResource(R.drawable.tag_bg);
			tagButton.setText(tag.Name);
			tagButton.setTextSize(TypedValue.COMPLEX_UNIT_SP,10);
			tagButton.setPadding(6, 3, 6, 3);
			
			container.addView(tagButton);
			addView(container);
			
            // The cast holds only after container.addView, which gives the label
            // LinearLayout.LayoutParams.
            LinearLayout.LayoutParams lp = (LinearLayout.LayoutParams)tagButton.getLayoutParams();
            lp.setMargins(1, 1, 1, 1);

            
			tagButton.setLayoutParams(lp);
		}
	}	
}
