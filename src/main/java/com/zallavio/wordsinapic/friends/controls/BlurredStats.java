/*
 * Shows a statistic tile whose label and value come from XML attributes and hides the value behind
 * a distorted snapshot until the statistics purchase is owned. When setValue runs without that
 * purchase, a background thread waits blurTime milliseconds, captures the tile as a bitmap, runs a
 * GPUImage swirl filter over it, and posts to the UI thread to lay the result over the tile while
 * the label and value fade out. unlockStats reverses this: it fades the overlay out, removes it,
 * and fades the text back in. It uses the blurredImageView that setValue's posted task created, so
 * it expects that blur to have finished. The tile's context is cast to Activity for runOnUiThread.
 */
package com.zallavio.wordsinapic.friends.controls;

import android.app.Activity;
import android.content.Context;
import android.content.res.TypedArray;
import android.graphics.Bitmap;
import android.util.AttributeSet;
import android.view.LayoutInflater;
import android.view.animation.AlphaAnimation;
import android.view.animation.Animation;
import android.widget.ImageView;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.zallavio.wordsinapic.friends.R;
import com.zallavio.wordsinapic.friends.application.WordsInAPic;

import jp.co.cyberagent.android.gpuimage.GPUImage;
import jp.co.cyberagent.android.gpuimage.GPUImageSwirlFilter;

public class BlurredStats extends RelativeLayout {
	
	ImageView blurredImageView;
	/**
	 * Set before the blur thread starts and never cleared, so each tile blurs at most once; later
	 * setValue calls only change the text.
	 */
	boolean isBlurred;
	/**
	 * Delay in milliseconds before the snapshot, so the tile has time to be laid out and drawn
	 * with its new value before it is captured.
	 */
	long blurTime = 1000;

	/**
	 * Only the AttributeSet constructor inflates the layout; a tile built with this one has no
	 * label or value children.
	 */
	public BlurredStats(Context context) {
		super(context);
	}
	
	public BlurredStats(Context context, AttributeSet attrs) {
		super(context, attrs);
		
		LayoutInflater inflater = (LayoutInflater) context.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
		inflater.inflate(R.layout.blurred_stats_view, this, true);
		
		// Get data from attributes
		TypedArray ta = context.obtainStyledAttributes(attrs, R.styleable.BlurrableStats);
		String labelText = ta.getString(R.styleable.BlurrableStats_blurredStatsLabel);
		String valueText = ta.getString(R.styleable.BlurrableStats_blurredStatsValue);
		// The TypedArray is read first and then recycled; it must not be used after this line.
		ta.recycle();
		
		TextView label = (TextView)findViewById(R.id.blurredStatsView_titleLabel);
		label.setText(labelText);
		
		TextView value = (TextView)findViewById(R.id.blurredStatsView_valueLabel);
		value.setText(valueText);
	}
	
	public void setValue(String txt) {
		TextView valueTextView = (TextView)findViewById(R.id.blurredStatsView_valueLabel);
		valueTextView.setText(txt);
			
		final WordsInAPic wiap = (WordsInAPic) getContext().getApplicationContext();
		// Setting isBlurred before the thread starts means a second setValue call made during the
		// delay does not start another blur.
		if(!isBlurred && !wiap.isPurchased("wiapfriends_statistics")) {
			isBlurred = true;
			new Thread(new Runnable() {
				
				@Override
				public void run() {
					try
					{
						// An interrupt only cuts the wait short; the blur then goes ahead at once.
						Thread.sleep(blurTime);
					}
					catch(InterruptedException ie) {
					}
					final Activity a = (Activity)getContext();
					// The snapshot covers the whole tile, label and value included, so the
					// distorted copy hides both.
					Bitmap bmp = getBitmapFromView();
					final GPUImage mGPUImage = new GPUImage(getContext());
					GPUImageSwirlFilter filter = new GPUImageSwirlFilter(1.0F);
					mGPUImage.setFilter(filter);
					mGPUImage.setImage(bmp);
					try
					{
						// If rendering the filtered bitmap throws, the catch below still fades the
						// text out, so the value stays hidden without an overlay.
						final Bitmap filteredBmp = mGPUImage.getBitmapWithFilterApplied();
	
						// Views can only be changed on the UI thread, so adding the overlay is
						// posted through the Activity.
						a.runOnUiThread(new Runnable() {
							
							@Override
							public void run() {
								blurredImageView = new ImageView(getContext());
								blurredImageView.setImageBitmap(filteredBmp);
								// Added last, so it draws on top of the label and value.
								BlurredStats.this.addView(blurredImageView);
								
								AlphaAnimation anim = new AlphaAnimation(0, 1);
								anim.setDuration(1000);
								// fillAfter keeps the overlay fully opaque after the animation
								// ends; without it the view would jump back to its start alpha of
								// 0.
								anim.setFillAfter(true);
								blurredImageView.startAnimation(anim);
								
								TextView label = (TextView)findViewById(R.id.blurredStatsView_titleLabel);
								TextView value = (TextView)findViewById(R.id.blurredStatsView_valueLabel);
								
								AlphaAnimation anim2 = new AlphaAnimation(1, 0);
								anim2.setDuration(1000);
								anim2.setFillAfter(true);
								label.startAnimation(anim2);
								
								AlphaAnimation anim3 = new AlphaAnimation(1, 0);
								anim3.setDuration(1000);
								anim3.setFillAfter(true);
								value.startAnimation(anim3);
							}
						});						
					}
					catch(Exception ex) {
						
						TextView label = (TextView)findViewById(R.id.blurredStatsView_titleLabel);
						TextView value = (TextView)findViewById(R.id.blurredStatsView_valueLabel);
						
						AlphaAnimation anim2 = new AlphaAnimation(1, 0);
						anim2.setDuration(1000);
						anim2.setFillAfter(true);
						label.startAnimation(anim2);
						
						AlphaAnimation anim3 = new AlphaAnimation(1, 0);
						anim3.setDuration(1000);
						anim3.setFillAfter(true);
						value.startAnimation(anim3);
					}
				}
			}).start();
		}
	}
	
	/**
	 * Runs on the UI thread and needs blurredImageView to exist, which it does only after
	 * setValue's posted task has run.
	 */
	public void unlockStats() {
		Activity a = (Activity)getContext();
		a.runOnUiThread(new Runnable() {
			
			@Override
			public void run() {
				AlphaAnimation anim = new AlphaAnimation(1, 0);
				anim.setDuration(1000);
				anim.setFillAfter(true);
				anim.setAnimationListener(new Animation.AnimationListener() {
					
					@Override
					public void onAnimationStart(Animation animation) {						
					}
					
					@Override
					public void onAnimationRepeat(Animation animation) {
					}
					
					@Override
					public void onAnimationEnd(Animation animation) {
						// The overlay is removed only when its fade ends, so the fade stays
						// visible before the view goes away.
						BlurredStats.this.removeView(blurredImageView);
					}
				});
				blurredImageView.startAnimation(anim);
								
				TextView label = (TextView)findViewById(R.id.blurredStatsView_titleLabel);
				TextView value = (TextView)findViewById(R.id.blurredStatsView_valueLabel);
				
				AlphaAnimation anim2 = new AlphaAnimation(0, 1);
				anim2.setDuration(1000);
				anim2.setFillAfter(true);
				label.startAnimation(anim2);
				
				AlphaAnimation anim3 = new AlphaAnimation(0, 1);
				anim3.setDuration(1000);
				anim3.setFillAfter(true);
				value.startAnimation(anim3);
			}
		});
	}
	
	/**
	 * The drawing cache is turned on only long enough to build a bitmap from it; if anything
	 * throws, null is returned.
	 */
	public Bitmap getBitmapFromView() {
	    Bitmap bitmap = null;
	    try {
	        setDrawingCacheEnabled(true);
	        bitmap = Bitmap.createBitmap(getDrawingCache());
	        setDrawingCacheEnabled(false);
	    }        
	    catch (Exception e) {
	    }
	    return bitmap;
	}
}
