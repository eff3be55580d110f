/*
 * Builds a game-complete overlay in code and attaches it to a RelativeLayout supplied by the
 * caller; the class is not a View itself. showDialog creates a dimmed, touch-blocking layer
 * holding a scrolling column with a title, a text view and two buttons, adds it to root and fades
 * it in over 500 ms. The rate and like buttons forward their clicks to an optional
 * CompleteControlEventListener. removeOverlay fades the layer out and detaches it once the fade
 * ends, acting on whichever overlay the latest showDialog call built. showDialog adds views to
 * root, so it has to run on the UI thread.
 */
package com.zallavio.wordsinapic.friends.controls;

import android.content.Context;
import android.graphics.Color;
import android.graphics.Typeface;
import android.util.TypedValue;
import android.view.Gravity;
import android.view.View;
import android.view.animation.AlphaAnimation;
import android.view.animation.Animation;
import android.widget.Button;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;
import android.widget.ScrollView;
import android.widget.TextView;

import com.zallavio.wordsinapic.friends.R;
import com.zallavio.wordsinapic.friends.application.WordsInAPic;

import java.util.ArrayList;

public class CompleteControl {
	
	/**
	 * Holds the layer from the latest showDialog call; another showDialog call adds a new layer
	 * and replaces this reference.
	 */
	private RelativeLayout overlay;
	private LinearLayout scrollViewContainer;
	private Context context;
	private RelativeLayout root;
	/**
	 * Optional; while it is null the buttons do nothing.
	 */
	private CompleteControlEventListener eventListener;

	ArrayList<String> skuList = new ArrayList<String>();
	
	/**
	 * The rate button calls rateWordsInAPic and the Facebook button calls likeOnFacebook.
	 */
	public interface CompleteControlEventListener {
		public void likeOnFacebook();
		public void rateWordsInAPic();
	}
	
	public CompleteControl(Context c, RelativeLayout root) {
		context = c;
		this.root = root;
	}
	
	public void setEventListener(CompleteControlEventListener e) {
		eventListener = e;
	}
	
	public void showDialog() {
		// The header font is loaded from assets again on every showDialog call.
		Typeface typefaceHeader = Typeface.createFromAsset(context.getAssets(), "fonts/LilitaOne-Regular.ttf");
		WordsInAPic applicationContext = (WordsInAPic) context.getApplicationContext();
		overlay = new RelativeLayout(context);
		RelativeLayout.LayoutParams lp = new RelativeLayout.LayoutParams(RelativeLayout.LayoutParams.MATCH_PARENT, RelativeLayout.LayoutParams.MATCH_PARENT);
		overlay.setLayoutParams(lp);
		// A clickable layer takes every tap over its area, so views under the dialog in root
		// cannot be pressed while it is shown.
		overlay.setClickable(true);
		// ARGB colour: mostly opaque black, so the screen behind shows through dimly.
		overlay.setBackgroundColor(0xdd000000);
		// Spacings scale with scaledDensity: at 1.5, "10" becomes 15px; at 2.0 it gives 20px.
		float scaledDensity = context.getResources().getDisplayMetrics().scaledDensity;
		overlay.setPadding((int) (scaledDensity * 10), (int) (scaledDensity * 20), (int) (scaledDensity * 10), (int) (scaledDensity * 20));
		
		RelativeLayout purchaseView = new RelativeLayout(context);
		// Inner padding of 10 scaled units on each side; at scaledDensity 2.0 that is 20 px.
		purchaseView.setPadding((int) (scaledDensity * 10), (int) (scaledDensity * 10), (int) (scaledDensity * 10), (int) (scaledDensity * 10));
		
		// Add scrollview
		ScrollView scrollView = new ScrollView(context);
		// These paddings are raw pixels, unlike the scaled values above, so they look smaller on
		// denser screens.
		scrollView.setPadding(5, 10, 5, 5);
		// Ids 1001 to 1003 are set by hand so RelativeLayout rules can refer to views made in
		// code; BELOW points at 1002, the id given to the body text view further down.
		scrollView.setId(1003);
		RelativeLayout.LayoutParams scrollViewLP = new RelativeLayout.LayoutParams(RelativeLayout.LayoutParams.MATCH_PARENT, RelativeLayout.LayoutParams.MATCH_PARENT);
		scrollViewLP.addRule(RelativeLayout.BELOW, 1002);
		scrollView.setLayoutParams(scrollViewLP);
		purchaseView.addView(scrollView);
		
		// Add container in scroll view
		scrollViewContainer = new LinearLayout(context);
		scrollViewContainer.setOrientation(LinearLayout.VERTICAL);
		RelativeLayout.LayoutParams scrollViewContainerLP = new RelativeLayout.LayoutParams(RelativeLayout.LayoutParams.MATCH_PARENT, RelativeLayout.LayoutParams.WRAP_CONTENT);
		scrollViewContainer.setLayoutParams(scrollViewContainerLP);
		// A ScrollView takes a single child, so all content goes into this vertical container.
		scrollView.addView(scrollViewContainer);
		
		/**
		 * Align it all to center
		 */
		RelativeLayout.LayoutParams purchaseViewLP = new RelativeLayout.LayoutParams(RelativeLayout.LayoutParams.MATCH_PARENT, RelativeLayout.LayoutParams.MATCH_PARENT);
		purchaseViewLP.addRule(RelativeLayout.CENTER_IN_PARENT);
		purchaseView.setLayoutParams(purchaseViewLP);
		
		TextView textViewTitle = new TextView(context);
		textViewTitle.setTextSize(TypedValue.COMPLEX_UNIT_SP, 40);
		textViewTitle.setText(context.getResources().getString(R.string.GAME_COMPLETE_TITLE));
		textViewTitle.setTextColor(Color.WHITE);
		textViewTitle.setGravity(Gravity.CENTER_HORIZONTAL);
		textViewTitle.setTypeface(typefaceHeader);
		textViewTitle.setId(1001);
		textViewTitle.setShadowLayer(2, 1, 1, Color.BLACK);
		
		scrollViewContainer.addView(textViewTitle);
		
		TextView textViewText = new TextView(context);
		textViewText.setTextSize(TypedValue.COMPLEX_UNIT_SP, 18);
		textViewText.setTextColor(Color.WHITE);
		textViewText.setGravity(Gravity.CENTER_HORIZONTAL);
		textViewText.setId(1002);
		textViewText.setShadowLayer(1, 1, 1, Color.BLACK);
		
		scrollViewContainer.addView(textViewText);
		
		Button rateButton = new Button(context);
		rateButton.setBackgroundDrawable(context.getResources().getDrawable(R.drawable.store_item_button));
		rateButton.setTypeface(typefaceHeader);
		rateButton.setTextSize(TypedValue.COMPLEX_UNIT_SP, 14);
		rateButton.setTextColor(Color.WHITE);
		rateButton.setShadowLayer(1, 1, 1, Color.BLACK);
		rateButton.setText(context.getResources().getString(R.string.GAME_LEVEL_COMPLETE_RATE));
		rateButton.setOnClickListener(new View.OnClickListener() {
			
			@Override
			public void onClick(View v) {
				rateButtonClicked();
			}
		});
		// The button is added before its layout params are read, because LinearLayout assigns
		// default LinearLayout.LayoutParams only when the child is added; before that the cast has
		// nothing to work on.
		scrollViewContainer.addView(rateButton);
		LinearLayout.LayoutParams rateButtonLP = (LinearLayout.LayoutParams)rateButton.getLayoutParams();
		// Margins are raw pixels: 20 above the rate button and 10 below it, with no density
		// scaling.
		rateButtonLP.topMargin = 20;
		rateButtonLP.bottomMargin = 10;
		rateButton.setLayoutParams(rateButtonLP);
		
		Button facebookButton = new Button(context);
		facebookButton.setBackgroundDrawable(context.getResources().getDrawable(R.drawable.store_item_button));
		facebookButton.setTypeface(typefaceHeader);
		facebookButton.setTextSize(TypedValue.COMPLEX_UNIT_SP, 14);
		facebookButton.setTextColor(Color.WHITE);
		facebookButton.setShadowLayer(1, 1, 1, Color.BLACK);
		facebookButton.setText(context.getResources().getString(R.string.GAME_LEVEL_COMPLETE_FACEBOOK));
		facebookButton.setOnClickListener(new View.OnClickListener() {
			
			@Override
			public void onClick(View v) {
				facebookButtonClicked();
			}
		});
		scrollViewContainer.addView(facebookButton);
		LinearLayout.LayoutParams facebookButtonLP = (LinearLayout.LayoutParams)facebookButton.getLayoutParams();
		facebookButtonLP.bottomMargin = 10;
		facebookButton.setLayoutParams(facebookButtonLP);
		
		overlay.addView(purchaseView);
		// The overlay is attached to root last, so the whole tree is built before it appears.
		root.addView(overlay);
		
		AlphaAnimation aa = new AlphaAnimation(0, 1);
		aa.setDuration(500);
		// fillAfter keeps the overlay at full alpha once the 500 ms fade-in ends.
		aa.setFillAfter(true);
		overlay.startAnimation(aa);
	}
	
	private void rateButtonClicked() {
		if(eventListener != null)
			eventListener.rateWordsInAPic();
	}
	
	private void facebookButtonClicked() {
		if(eventListener != null)
			eventListener.likeOnFacebook();
	}
	
	/**
	 * root.removeView waits until the 500 ms fade-out ends; the layer stays clickable and blocks
	 * taps until then.
	 */
	private void removeOverlay() {
		AlphaAnimation aa = new AlphaAnimation(1, 0);
		aa.setDuration(500);
		aa.setAnimationListener(new Animation.AnimationListener() {
			
			@Override
			public void onAnimationStart(Animation animation) {								
			}
			
			@Override
			public void onAnimationRepeat(Animation animation) {								
			}
			
			@Override
			public void onAnimationEnd(Animation animation) {
				root.removeView(overlay);
			}
		});
		overlay.startAnimation(aa);
	}

}
