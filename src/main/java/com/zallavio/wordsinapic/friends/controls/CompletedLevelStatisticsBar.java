/*
 * Draws a horizontal bar comparing a player's value with the average, with the bar's centre
 * standing for the average. A red segment grows right from the centre when the player is above
 * average, and a blue one grows left otherwise; its length is the difference as a share of twice
 * the average. The segment needs the bar's measured width, so setStatValues shows the number at
 * once and sizes the segment in a one-shot pre-draw listener. The icon comes from an XML
 * attribute.
 */
package com.zallavio.wordsinapic.friends.controls;

import android.content.Context;
import android.content.res.TypedArray;
import android.graphics.drawable.Drawable;
import android.util.AttributeSet;
import android.view.LayoutInflater;
import android.view.ViewTreeObserver;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.zallavio.wordsinapic.friends.R;

public class CompletedLevelStatisticsBar extends RelativeLayout {
	
	/**
	 * Read inside the pre-draw listener, so the sizing uses the values present when the bar is
	 * next drawn.
	 */
	private int avgValue;
	private int myValue;
	/**
	 * Reset by every setStatValues call so the next pre-draw sizes the segment again.
	 */
	private boolean rendered;

	public CompletedLevelStatisticsBar(Context context) {
		super(context);
	}
	
	/**
	 * Only this constructor inflates the layout and sets the icon; the one-argument constructor
	 * adds no children.
	 */
	public CompletedLevelStatisticsBar(Context context, AttributeSet attrs) {
		super(context, attrs);
		
		LayoutInflater inflater = (LayoutInflater) context.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
		inflater.inflate(R.layout.completed_level_statistics_bar, this, true);
		
		// Get data from attributes
		TypedArray ta = context.obtainStyledAttributes(attrs, R.styleable.CompletedLevelStatisticsBar);
		Drawable iconDrawable = ta.getDrawable(R.styleable.CompletedLevelStatisticsBar_statisticsBarIcon);
		ta.recycle();
		
		ImageView iconImageView = (ImageView)findViewById(R.id.completedLevelStatisticsBar_imageView);
		iconImageView.setImageDrawable(iconDrawable);
	}
	
	public void setStatValues(int _avgValue, int _myValue) {
		avgValue = _avgValue;
		myValue = _myValue;
		rendered = false;
		
		final RelativeLayout barView = (RelativeLayout)findViewById(R.id.completedLevelStatisticsBar_bar);
		
		TextView textView = (TextView)findViewById(R.id.completedLevelStatisticsBar_textView);
		textView.setText("" + myValue);
		
		// Listen for when view is drawn
		ViewTreeObserver vto = barView.getViewTreeObserver(); 
		// Each setStatValues call registers its own listener, which removes itself on its first
		// run.
		vto.addOnPreDrawListener(new ViewTreeObserver.OnPreDrawListener() { 
		    @Override 
		    public boolean onPreDraw() {
		    	// Each listener runs once. rendered limits sizing to the first pre-draw after the
		    	// values were set. Returning true lets the draw proceed.
		    	barView.getViewTreeObserver().removeOnPreDrawListener(this);
		    	if(!rendered) {
		    		rendered = true;
		    	    // Determine direction. Red or blue.
			    	LinearLayout blueView = (LinearLayout)findViewById(R.id.statistics_bar_blue);
			    	LinearLayout redView = (LinearLayout)findViewById(R.id.statistics_bar_red);
			    	
			    	int width = barView.getWidth();
			    	// Twice the average maps the scale so that 0 and 2 × average reach the two
			    	// ends; an average of 0 uses 1 instead, so the division below never divides by
			    	// zero.
			    	int maxValue = (avgValue != 0 ? avgValue * 2 : 1);
			    	int middle = width / 2;
			    	
			    	// Equal values still get a 1px wide bar
			    	int myWidth = myValue == avgValue ? 1 : (int)(width * ((double)Math.abs(myValue - avgValue) / maxValue));
			    	// Red starts at the centre and extends right; blue ends at the centre, so it
			    	// starts myWidth to the left: mine 5 in the example above gives originX 100 −
			    	// 50 = 50.
			    	int originX = myValue > avgValue ? middle : middle - myWidth;
		    	
			    	// Only a value above the average uses red; a value equal to the average takes
			    	// the else branch and shows a 1 px blue segment.
			    	if(myValue > avgValue) {
			    		blueView.setVisibility(GONE);
			    		redView.setVisibility(VISIBLE);
			    		RelativeLayout.LayoutParams lp = (RelativeLayout.LayoutParams)redView.getLayoutParams();
			    		lp.leftMargin = originX;
			    		lp.width = myWidth;
			    		redView.setLayoutParams(lp);
			    	}
			    	else {
			    		redView.setVisibility(GONE);
			    		blueView.setVisibility(VISIBLE);
			    		RelativeLayout.LayoutParams lp = (RelativeLayout.LayoutParams)blueView.getLayoutParams();
			    		lp.leftMargin = originX;
			    		lp.width = myWidth;
			    		blueView.setLayoutParams(lp);
			    	}
		    	}
		    	
		        return true; 
		    } 
		});
	}
}
