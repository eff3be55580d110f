/*
 * Shows a locked-level overlay on top of the given layout, fades it in, and then sets up in-app
 * billing to price and wire its two purchase buttons. showDialog inflates and attaches the overlay
 * and calls loadInApps, whose setup callback queries the inventory; the query listener consumes
 * leftover consumable purchases and writes prices into the buttons. A button click starts the
 * purchase flow, and the purchase listener consumes, records and reports the purchase, sets the
 * purchased flag and fades the overlay out. The event listener is told only after that fade-out
 * ends. The Context must be an Activity, since it is cast for inflating, UI-thread posting and
 * launching the purchase flow.
 */
package com.zallavio.wordsinapic.friends.controls;

import android.annotation.SuppressLint;
import android.app.Activity;
import android.content.Context;
import android.graphics.Typeface;
import android.view.View;
import android.view.animation.AlphaAnimation;
import android.view.animation.Animation;
import android.widget.Button;
import android.widget.RelativeLayout;
import android.widget.TextView;
import android.widget.Toast;

import com.google.analytics.tracking.android.EasyTracker;
import com.google.analytics.tracking.android.Tracker;
import com.google.analytics.tracking.android.Transaction;
import com.zallavio.wordsinapic.friends.R;
import com.zallavio.wordsinapic.friends.application.WordsInAPic;
import com.zallavio.wordsinapic.util.IabHelper;
import com.zallavio.wordsinapic.util.IabResult;
import com.zallavio.wordsinapic.util.Inventory;
import com.zallavio.wordsinapic.util.Purchase;
import com.zallavio.wordsinapic.util.SkuDetails;

import java.util.ArrayList;
import java.util.Random;

public class LevelLockedControl {
	/**
	 * Replaced by a new helper on every loadInApps call, including the one after a failed
	 * purchase, and the listeners below always use whichever helper is current.
	 */
	public IabHelper mHelper;
	 
	private Context context;
	private RelativeLayout root;
	private LevelLockedControlEventListener eventListener;
	
	/**
	 * Refilled in loadInApps with the two product ids and read by the inventory listener; clearing
	 * it first keeps repeated loads from adding duplicates.
	 */
	ArrayList<String> skuList = new ArrayList<String>();
	private String playDirectSku = "wiapfriends_playdirect";
	private String increaseMaxSku = "wiapfriends_givememore";
	
	/**
	 * Set only after a successful purchase; removeOverlay checks it so that closing the dialog
	 * without buying does not notify the listener.
	 */
	private boolean purchased;
	/**
	 * Created in showDialog; the inventory listener and removeOverlay look up views in it, so both
	 * rely on showDialog having run first.
	 */
	private RelativeLayout overlay;
	
	public LevelLockedControl(Context context, RelativeLayout root)
	{
		this.context = context;
		this.root = root;
		this.purchased = false;
	}
	
	public void setEventListener(LevelLockedControlEventListener eventListener)
	{
		this.eventListener = eventListener;
	}
	
	public void showDialog()
	{	
		EasyTracker.getTracker().sendView("Max active levels reached");
		
		// Inflated without a parent, so the overlay is attached to the screen only by the addView
		// call further down.
		overlay = (RelativeLayout)((Activity)context).getLayoutInflater().inflate(R.layout.unlock_level_view, null);
		
		Typeface typefaceHeader = Typeface.createFromAsset(context.getAssets(), "fonts/Kari.ttf");    

		TextView titleText =(TextView)overlay.findViewById(R.id.unlockLevel_title); 
		titleText.setTypeface(typefaceHeader);
		titleText =(TextView)overlay.findViewById(R.id.unlockLevel_titleShadow); 
		titleText.setTypeface(typefaceHeader);
		
		
		Button closeButton = (Button) overlay.findViewById(R.id.unlockLevel_closeButton);
		closeButton.setOnClickListener(new View.OnClickListener() {
			public void onClick(View v) {
				closeButtonClicked();
			}					
		});	
				
		Button increaseMaxButton = (Button) overlay.findViewById(R.id.unlockLevel_increaseButton);
		increaseMaxButton.setTypeface(typefaceHeader);
		
		
					
		//Are given-me-more purchased?
		WordsInAPic wiap = (WordsInAPic)context.getApplicationContext();
		// When the increase product is already recorded as bought, its button is hidden and the
		// body text is switched to a different string.
		if(wiap.isPurchased(increaseMaxSku))
		{
			increaseMaxButton.setVisibility(View.GONE);
			
			TextView text = (TextView)overlay.findViewById(R.id.unlockLevel_text);
			text.setText(context.getString(R.string.MAX_ACTIVE_LEVELS_REACHED_TEXT_20));
		}
			
		
		Button playDirectMaxButton = (Button) overlay.findViewById(R.id.unlockLevel_directButton);
		playDirectMaxButton.setTypeface(typefaceHeader);
		
		
		
		root.addView(overlay);
		
		// Fades in over 500 ms; fill-after keeps the overlay fully opaque once the animation ends
		// instead of letting it revert.
		AlphaAnimation anim = new AlphaAnimation(0.0f, 1.0f);
		anim.setDuration(500);
		anim.setFillAfter(true);				
		overlay.startAnimation(anim);
		
		// Billing starts only after the overlay is attached, because the inventory listener writes
		// prices into the overlay's buttons.
		loadInApps();
				
	}
	
	private void loadInApps()
	{	
		skuList.clear();
		skuList.add(increaseMaxSku);
		skuList.add(playDirectSku);
		
		String base64EncodedPublicKey = "YOUR_BASE64_ENCODED_PUBLIC_KEY"; 
 		mHelper = new IabHelper(this.context, base64EncodedPublicKey);
 		
 		mHelper.startSetup(new IabHelper.OnIabSetupFinishedListener() {
			public void onIabSetupFinished(final IabResult result) 
			{
			    // The setup callback is not assumed to run on the UI thread, so the toast is
			    // posted there; after this early return the purchase buttons get no click
			    // handlers.
			    if (!result.isSuccess()) {
			    	((Activity)context).runOnUiThread(new Runnable() {
						public void run() {
					    	Toast.makeText(context, "Billing is not supported on your device. " + result.getMessage(), Toast.LENGTH_LONG).show();		    		
			    		}
			    	});						    	
			        return;
			    }
	
			    // The true flag asks for product details as well as owned purchases, and the
			    // listener needs those details for the prices.
			    mHelper.queryInventoryAsync(true, skuList, mQueryFinishedListener);			    
			}
		});
 		 		 
	}
	
	IabHelper.QueryInventoryFinishedListener mQueryFinishedListener = new IabHelper.QueryInventoryFinishedListener() {
		@SuppressLint("NewApi")
        public void onQueryInventoryFinished(IabResult result, Inventory inventory) 
		{
        	if (result.isFailure()) 
        	{
            }
            else 
            {
            	for(String skuId : skuList)
            	{
            		final SkuDetails details = inventory.getSkuDetails(skuId);
            		if(details != null)
	            	{
            			// Every owned product not in this list, here the play-direct one, is
            			// consumed so it can be bought again, while an owned increase purchase is
            			// left in place.
            			ArrayList<String> nonConsumables = new ArrayList<String>();
            			nonConsumables.add(increaseMaxSku);
            				
	            		if (inventory.hasPurchase(skuId) 
	            			   && nonConsumables.contains(skuId) == false)
	                	{
	            			// With a null listener the outcome of the consumption is not observed.
	            			mHelper.consumeAsync(inventory.getPurchase(skuId), null);
	                						
	                	}
            			

            			if(skuId.equals(increaseMaxSku))
            			{
            				final Button increaseMaxButton = (Button) overlay.findViewById(R.id.unlockLevel_increaseButton);
            				// Button text is the label, a newline, then the store's formatted
            				// price string.
            				increaseMaxButton.setText(context.getString(R.string.MAX_ACTIVE_LEVELS_REACHED_INCREASE_MAX) + "\n" + details.getPrice());
	            			increaseMaxButton.setOnClickListener(new View.OnClickListener() {
	            				public void onClick(View v) {
	            					// details is final so each click handler captures the product
	            					// it was built for.
	            					purchaseItem(details.getSku());
	            				}					
	            			});
            			}
            			else if(skuId.equals(playDirectSku))
            			{
            				Button playDirectButton = (Button) overlay.findViewById(R.id.unlockLevel_directButton);
            				playDirectButton.setText(context.getString(R.string.MAX_ACTIVE_LEVELS_REACHED_PLAY_DIRECT) + "\n" + details.getPrice());
	            			
	            			playDirectButton.setOnClickListener(new View.OnClickListener() {
	            				public void onClick(View v) {
	            					purchaseItem(details.getSku());
	            				}					
	            			});
            			}
	            	}
            	}
            }             
        }
    };
    
    IabHelper.OnIabPurchaseFinishedListener mPurchaseFinishedListener = new IabHelper.OnIabPurchaseFinishedListener() {
		@SuppressLint("NewApi")
        public void onIabPurchaseFinished(IabResult result, Purchase purchase) 
        {
            // After a failed or cancelled purchase the billing helper is rebuilt and the prices
            // are loaded again.
            if (result.isFailure()) {
            	loadInApps();
            }
            else 
            {
                ArrayList<String> nonConsumables = new ArrayList<String>();
    			nonConsumables.add(increaseMaxSku);
    			
    			if(nonConsumables.contains(purchase.getSku()) == false)
    			{
    				mHelper.consumeAsync(purchase, null);
    			}

    			WordsInAPic wordsInAPic = (WordsInAPic)context.getApplicationContext();
    			
    			// Prices are fixed here per product rather than read from the store details; any
    			// other product id keeps 0.
    			float price = 0.0f;
    			if(purchase.getSku().equals(playDirectSku))
    			{
    				price = 0.99f;
    			}
    			else if(purchase.getSku().equals(increaseMaxSku))
    			{
    				price = 4.99f;
    				wordsInAPic.setPurchased(increaseMaxSku);
    			}
    			
    			// Analytics amounts are in micros: 0.99 times 1e6 truncates to 990000 and 4.99 to
    			// 4990000.
    			Transaction myTrans = new Transaction.Builder(purchase.getOrderId(), (long)(price * 1e6f))  
    			                                   .setAffiliation("In-App Store - Android")  
    			                                   .setTotalTaxInMicros(0)  
    			                                   .setShippingCostInMicros(0)  
    			                                   .setCurrencyCode("USD")  
    			                                   .build(); 
    			// A single item with quantity 1 carries the same amount as the transaction total,
    			// with the product id used as both item id and name.
    			myTrans.addItem(                                                        
    		    	new Transaction.Item.Builder(purchase.getSku(), purchase.getSku(), (long)(price * 1e6f), 1)                
    		    	      .setProductCategory("Game products")        
    		    	      .build());
    			
    			Tracker myTracker = EasyTracker.getTracker();

    			myTracker.sendTransaction(myTrans);
    			
    			wordsInAPic.logPurchase(purchase.getSku());
    			
    			// Set before removeOverlay so the fade-out end handler sees it and notifies the
    			// listener.
    			purchased = true;
    			removeOverlay();
            }
        }
    };
    
    private void removeOverlay()
    {
		// No fill-after here, since the overlay is removed from root when the fade ends.
		AlphaAnimation anim = new AlphaAnimation(1.0f, 0.0f);
		anim.setDuration(500);				
		anim.setAnimationListener(new Animation.AnimationListener() {					
			public void onAnimationStart(Animation animation) {
			}					
			public void onAnimationRepeat(Animation animation) {
			}					
			public void onAnimationEnd(Animation animation) {
				// The view is removed before the listener runs, so the listener sees the layout
				// without the overlay.
				root.removeView(overlay);
				
				if(purchased && eventListener != null)
				{
					eventListener.levelPurchased();
				}
			}
		});				
    	overlay.startAnimation(anim);    	
    }
	
    private void purchaseItem(String productId)
    {
    	try
    	{
    		Random rand = new Random();
    		// The request code falls in 1000 to 1999 and the same number goes into the payload;
    		// for example 42 gives request code 1042 and payload wiapfriends_playdirect_42.
    		int randNum = rand.nextInt(1000);
    		mHelper.launchPurchaseFlow((Activity)context, productId, (1000 + randNum), mPurchaseFinishedListener, productId + "_" + randNum);
    	}
    	catch(Exception e)
    	{
    		
    	}
    		    	
    }
    
	/**
	 * Closing only fades out; purchased is still false, so no listener call follows.
	 */
	private void closeButtonClicked()
	{					
		removeOverlay();
	}   
	
	/**
	 * Implemented by the host to react to a successful purchase, and called only once the overlay
	 * fade-out has finished.
	 */
	public interface LevelLockedControlEventListener
	{
		public void levelPurchased();
	}
}
