/*
 * Shows a modal dialog as a dimmed full-screen overlay added to a caller-supplied RelativeLayout:
 * a title, a message and two buttons, faded in over half a second. Pressing the yes button reports
 * true and the no button reports false to the listener, if one is set; then the buttons' click
 * listeners are cleared, the overlay fades out and it is removed from the root when the fade ends.
 * The constructor only stores the texts; showDialog must run before any button can reach
 * removeOverlay, which works on the overlay showDialog created.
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
import android.view.animation.AnimationSet;
import android.widget.Button;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.zallavio.wordsinapic.friends.R;

import java.util.ArrayList;

public class SponsoredImageCompleteControl {
	private Context context;
	/**
	 * Parent the overlay is added to in showDialog and removed from after the fade-out.
	 */
	private RelativeLayout root;
	private RelativeLayout overlay;
	private String title;
	private String message;
	private String yesText;
	private String noText;	
	/**
	 * Optional; with none set, both buttons still close the overlay.
	 */
	private SponsoredImageCompleteControlEventListener eventListener;
	protected AnimationSet coinsToWalletAnimation;
	
	ArrayList<String> skuList = new ArrayList<String>();

	public SponsoredImageCompleteControl(Context context, RelativeLayout root, String title, String message, String yesText, String noText) {
		super();
		this.context = context;
		this.root = root;
		this.title = title;
		this.message = message;
		this.yesText = yesText;
		this.noText = noText;
	}
	
	public void setEventListener(SponsoredImageCompleteControlEventListener eventListener) {
		this.eventListener = eventListener;
	}	
	
	/**
	 * Builds the whole view tree in code on each call and attaches it to root; the typeface is
	 * loaded from the app's assets every time.
	 */
	public void showDialog() {
		Typeface typefaceHeader = Typeface.createFromAsset(context.getAssets(), "fonts/LilitaOne-Regular.ttf");
		
	    overlay = new RelativeLayout(context);
	    RelativeLayout.LayoutParams lp = new RelativeLayout.LayoutParams(RelativeLayout.LayoutParams.MATCH_PARENT, RelativeLayout.LayoutParams.MATCH_PARENT);
	    overlay.setLayoutParams(lp);
	    // Being clickable, the overlay consumes taps so views under it in root do not get them
	    // while it shows.
	    overlay.setClickable(true);
	    // ARGB color: alpha 0xdd is 221 of 255, about 87 percent opaque black.
	    overlay.setBackgroundColor(0xdd000000);
	    
	    // Spacings scale with the scaled density: at 1.5, 10 becomes 15 px.
	    float scaledDensity = context.getResources().getDisplayMetrics().scaledDensity;
	    overlay.setPadding((int) (scaledDensity * 10),  (int) (scaledDensity * 30),  (int) (scaledDensity * 10),  (int) (scaledDensity * 30));
	    // Lets children draw into the padding area instead of being clipped at its edge.
	    overlay.setClipToPadding(false);
	    
	    RelativeLayout purchaseView = new RelativeLayout(context);
	    purchaseView.setPadding((int) (scaledDensity * 10),  (int) (scaledDensity * 10),  (int) (scaledDensity * 10),  (int) (scaledDensity * 10));
	    RelativeLayout.LayoutParams purchaseViewLP = new RelativeLayout.LayoutParams(RelativeLayout.LayoutParams.MATCH_PARENT, RelativeLayout.LayoutParams.MATCH_PARENT);
	    purchaseViewLP.addRule(RelativeLayout.CENTER_IN_PARENT);
	    purchaseView.setLayoutParams(purchaseViewLP);
	
	    TextView textViewTitle = new TextView(context);
	    textViewTitle.setTextSize(TypedValue.COMPLEX_UNIT_SP, 40);
	    textViewTitle.setText(title);
	    textViewTitle.setTextColor(Color.WHITE);
	    textViewTitle.setGravity(Gravity.CENTER_HORIZONTAL);
	    textViewTitle.setTypeface(typefaceHeader);
	    // The fixed ids let siblings refer to one another: the message is placed BELOW 1001, the
	    // no button ABOVE 1003, and removeOverlay finds the buttons by 1003 and 1004.
	    textViewTitle.setId(1001);
	    textViewTitle.setShadowLayer(2, 1, 1, Color.BLACK);
	    purchaseView.addView(textViewTitle);
	    // The cast holds only after addView, since adding to a RelativeLayout gives the child
	    // RelativeLayout.LayoutParams; setting them again applies the added rules.
	    RelativeLayout.LayoutParams textViewTitleLP = (RelativeLayout.LayoutParams)textViewTitle.getLayoutParams();
	    textViewTitleLP.addRule(RelativeLayout.CENTER_HORIZONTAL);
	    textViewTitle.setLayoutParams(textViewTitleLP);
	    
	    TextView textViewText = new TextView(context);
	    textViewText.setTextSize(TypedValue.COMPLEX_UNIT_SP, 18);
	    textViewText.setText(message);
	    textViewText.setTextColor(Color.WHITE);
	    textViewText.setGravity(Gravity.CENTER_HORIZONTAL);
	    textViewText.setId(1002);
	    textViewText.setShadowLayer(1, 1, 1, Color.BLACK);
	    purchaseView.addView(textViewText);
	    RelativeLayout.LayoutParams textViewTextLP = (RelativeLayout.LayoutParams)textViewText.getLayoutParams();
	    textViewTextLP.topMargin = (int) (scaledDensity * 10);
	    textViewTextLP.addRule(RelativeLayout.BELOW, 1001);
	    textViewTextLP.addRule(RelativeLayout.CENTER_HORIZONTAL);
	    textViewText.setLayoutParams(textViewTextLP);
	
	    Button goToTargetButton = new Button(context);
	    goToTargetButton.setBackgroundDrawable(context.getResources().getDrawable(R.drawable.store_item_button));
	    goToTargetButton.setTypeface(typefaceHeader);
	    goToTargetButton.setTextSize(TypedValue.COMPLEX_UNIT_SP, 14);
	    goToTargetButton.setId(1003);
	    goToTargetButton.setTextColor(Color.WHITE);
	    goToTargetButton.setShadowLayer(1, 1, 1, Color.BLACK);
	    goToTargetButton.setText(yesText);
	    goToTargetButton.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				goToTarget();
			}
		});
	    
	    // The buttons go into the overlay, not purchaseView, so they are pinned to the overlay's
	    // bottom inside its padding, with the no button stacked directly above this one.
	    overlay.addView(goToTargetButton);
	    RelativeLayout.LayoutParams goToTargetButtonLP = (RelativeLayout.LayoutParams)goToTargetButton.getLayoutParams();
	    goToTargetButtonLP.addRule(RelativeLayout.ALIGN_PARENT_BOTTOM);
	    goToTargetButtonLP.addRule(RelativeLayout.CENTER_HORIZONTAL);
	    goToTargetButtonLP.leftMargin = (int) (scaledDensity * 10);
	    goToTargetButtonLP.rightMargin = (int) (scaledDensity * 10);
	    goToTargetButtonLP.bottomMargin = (int) (scaledDensity * 10);	    
	    goToTargetButton.setLayoutParams(goToTargetButtonLP);
	    
	    Button closeAdButton = new Button(context);
	    closeAdButton.setBackgroundDrawable(context.getResources().getDrawable(R.drawable.store_item_button));
		closeAdButton.setTypeface(typefaceHeader);
		closeAdButton.setTextSize(TypedValue.COMPLEX_UNIT_SP, 14);
		closeAdButton.setId(1004);
		closeAdButton.setTextColor(Color.WHITE);
		closeAdButton.setShadowLayer(1, 1, 1, Color.BLACK);
		closeAdButton.setText(noText);
		closeAdButton.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				closeAd();
			}
		});
	    
	    overlay.addView(closeAdButton);
	    RelativeLayout.LayoutParams closeAdButtonLP = (RelativeLayout.LayoutParams)closeAdButton.getLayoutParams();
	    closeAdButtonLP.addRule(RelativeLayout.ABOVE, 1003);
	    closeAdButtonLP.addRule(RelativeLayout.CENTER_HORIZONTAL);
	    closeAdButtonLP.leftMargin = (int) (scaledDensity * 10);
	    closeAdButtonLP.rightMargin = (int) (scaledDensity * 10);
	    closeAdButtonLP.bottomMargin = (int) (scaledDensity * 5);	    
	    closeAdButton.setLayoutParams(closeAdButtonLP);
	    
	    // Added after the buttons, so purchaseView is drawn above them.
	    overlay.addView(purchaseView);
	    root.addView(overlay);
	    
	    AlphaAnimation anim = new AlphaAnimation(0, 1);
	    anim.setDuration(500);
	    // fillAfter keeps the final alpha of 1 applied once the fade ends.
	    anim.setFillAfter(true);
	    overlay.startAnimation(anim);
	}
	
	/**
	 * The listener is told before the fade starts, while the overlay is still attached to root.
	 */
	private void goToTarget() {
		if (eventListener != null)
			eventListener.complete(true);	    
		removeOverlay();
	}
	
	private void closeAd() {
		if (eventListener != null)
			eventListener.complete(false);	    
		removeOverlay();		
	}	
	
	private void removeOverlay() {
	    // The buttons (1003, 1004) do nothing more while the overlay fades out.
	    overlay.findViewById(1003).setOnClickListener(null);
	    overlay.findViewById(1004).setOnClickListener(null);
	    // The overlay stays in root and keeps absorbing taps for the whole 500 ms fade; it is
	    // removed only in onAnimationEnd.
	    AlphaAnimation anim = new AlphaAnimation(1, 0);
	    anim.setDuration(500);
	    anim.setAnimationListener(new Animation.AnimationListener() {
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
	    overlay.startAnimation(anim);		
	}
	
	/**
	 * Receives the user's choice once per button press: true from the yes button, false from the
	 * no button.
	 */
	public interface SponsoredImageCompleteControlEventListener {
		 void complete(boolean goToTarget);
	}
}
