/*
 * Offers the early-bird images as a Google Play in-app purchase in a modal overlay, while a
 * background thread counts freeInterval down and grants them for free when it runs out. showDialog
 * builds the overlay, starts that countdown and begins billing setup. A successful setup enables
 * the buy button and queries the inventory, whose listener consumes any owned copy and appends the
 * price to the button. A purchase result, the decline button or the end of the countdown each
 * notify the optional listener and fade the overlay out through removeOverlay. overlay,
 * yesCoinsButton and mHelper are assigned only in showDialog, so it must run first.
 */
package com.zallavio.wordsinapic.friends.controls;

import android.annotation.SuppressLint;
import android.app.Activity;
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

public class PurchaseEarlyBirdImagesControl {

    /**
     * earlyBirdPurchased fires both after a successful purchase and when the countdown runs out;
     * earlyBirdCancelled fires when the player declines or the purchase flow fails.
     */
    public interface PurchaseEarlyBirdImagesControlEventListener {
        public void earlyBirdPurchased();
        public void earlyBirdCancelled();
    }

    private Context context;
    private RelativeLayout root;
    /**
     * Seconds left before the images are granted for free. The countdown thread decrements it
     * after each one-second sleep and grants only once it drops below zero, so a value of 3 reads
     * 2, 1, 0, -1 and grants after four seconds.
     */
    private long freeInterval;
    private RelativeLayout overlay;
    private Button yesCoinsButton;
    private Thread freeThread;
    private PurchaseEarlyBirdImagesControlEventListener eventListener;
    private int level;

    public IabHelper mHelper;
    /**
     * Product IDs passed to the inventory query and walked by its listener; the constructor leaves
     * exactly one entry in it.
     */
    ArrayList<String> skuList = new ArrayList<String>();

    public PurchaseEarlyBirdImagesControl (Context c, RelativeLayout root, long freeInterval, int level){
        context = c;
        this.root = root;
        this.freeInterval = freeInterval;
        this.level = level;

        skuList.clear();
        String sku = "wordsinapic_early_bird_images";
        skuList.add(sku);
    }

    public void setEventListener(PurchaseEarlyBirdImagesControlEventListener eventListener){
        this.eventListener = eventListener;
    }

    public void showDialog() {
        Typeface typefaceHeader = Typeface.createFromAsset(context.getAssets(), "fonts/LilitaOne-Regular.ttf");

        overlay = new RelativeLayout(context);
        RelativeLayout.LayoutParams lp = new RelativeLayout.LayoutParams(RelativeLayout.LayoutParams.MATCH_PARENT, RelativeLayout.LayoutParams.MATCH_PARENT);
        overlay.setLayoutParams(lp);
        // A clickable overlay consumes touches, so the views beneath it cannot be tapped while the
        // dialog is up; the next line's 0xBB000000 is a translucent black ARGB tint.
        overlay.setClickable(true);
        overlay.setBackgroundColor(0xBB000000);
        overlay.setPadding(20,20,20,20);

        RelativeLayout purchaseView = new RelativeLayout(context);
        purchaseView.setBackgroundColor(0xFFDCDCDC);
        purchaseView.setPadding(20,20,20,20);
        RelativeLayout.LayoutParams purchaseViewLP = new RelativeLayout.LayoutParams(RelativeLayout.LayoutParams.WRAP_CONTENT, RelativeLayout.LayoutParams.WRAP_CONTENT);
        purchaseViewLP.addRule(RelativeLayout.CENTER_IN_PARENT);
        purchaseView.setLayoutParams(purchaseViewLP);

        TextView textViewPurchaseLevelsTitle = new TextView(context);
        textViewPurchaseLevelsTitle.setTextSize(TypedValue.COMPLEX_UNIT_SP, 20);
        textViewPurchaseLevelsTitle.setTextColor(0xFF5D6A96);
        textViewPurchaseLevelsTitle.setTypeface(typefaceHeader);
        // The ids 1001 to 1004 exist for the RelativeLayout BELOW rules: the rule line sits under
        // the title, the text under the line and the buttons under the text.
        textViewPurchaseLevelsTitle.setId(1001);
        textViewPurchaseLevelsTitle.setShadowLayer(1.0f,1.0f,1.0f,Color.BLACK);
        purchaseView.addView(textViewPurchaseLevelsTitle);
        // The params are read after addView because addView without params gives the child the
        // parent's default RelativeLayout.LayoutParams; read before that they would be null and no
        // rule could be added.
        RelativeLayout.LayoutParams textViewPurchaseLevelsTitleLP = (RelativeLayout.LayoutParams)textViewPurchaseLevelsTitle.getLayoutParams();
        textViewPurchaseLevelsTitleLP.addRule(RelativeLayout.CENTER_HORIZONTAL);
        textViewPurchaseLevelsTitle.setLayoutParams(textViewPurchaseLevelsTitleLP);

        RelativeLayout purchaseViewTitleLine = new RelativeLayout(context);
        purchaseViewTitleLine.setBackgroundColor(0xFF5D6A96);
        purchaseViewTitleLine.setId(1002);
        RelativeLayout.LayoutParams purchaseViewTitleLineLP = new RelativeLayout.LayoutParams(RelativeLayout.LayoutParams.MATCH_PARENT, 2);
        purchaseViewTitleLineLP.addRule(RelativeLayout.CENTER_IN_PARENT);
        purchaseViewTitleLineLP.addRule(RelativeLayout.BELOW, 1001);
        purchaseViewTitleLine.setLayoutParams(purchaseViewTitleLineLP);
        purchaseView.addView(purchaseViewTitleLine);

        TextView textViewPurchaseText = new TextView(context);
        textViewPurchaseText.setId(1003);
        textViewPurchaseText.setTextSize(TypedValue.COMPLEX_UNIT_SP, 16);
        textViewPurchaseText.setGravity(Gravity.CENTER);
        purchaseView.addView(textViewPurchaseText);

        RelativeLayout.LayoutParams textViewPurchaseTextLP = (RelativeLayout.LayoutParams)textViewPurchaseText.getLayoutParams();
        textViewPurchaseTextLP.addRule(RelativeLayout.BELOW, 1002);
        textViewPurchaseTextLP.addRule(RelativeLayout.CENTER_HORIZONTAL);
        textViewPurchaseTextLP.setMargins(0,10,0,10);
        textViewPurchaseText.setLayoutParams(textViewPurchaseTextLP);

        LinearLayout buttonsContainer = new LinearLayout(context);
        buttonsContainer.setId(1004);

        yesCoinsButton = new Button(context);
        yesCoinsButton.setBackgroundDrawable(context.getResources().getDrawable(R.drawable.green_medium));
        yesCoinsButton.setTypeface(typefaceHeader);
        yesCoinsButton.setTextSize(TypedValue.COMPLEX_UNIT_SP, 14);
        yesCoinsButton.setTextColor(0xFFFFFFFF);
        // Starts disabled so a purchase cannot be launched before billing setup finishes; the
        // setup callback enables it on success or hides it on failure.
        yesCoinsButton.setEnabled(false);
        yesCoinsButton.setShadowLayer(1.0f, 1.0f, 1.0f, Color.BLACK);
        yesCoinsButton.setOnClickListener(new Button.OnClickListener() {
            public void onClick(View v) {
                yesCoinsButtonClicked();
            }
        });
        buttonsContainer.addView(yesCoinsButton);
        LinearLayout.LayoutParams yesCoinsButtonLP = (LinearLayout.LayoutParams)yesCoinsButton.getLayoutParams();
        yesCoinsButtonLP.setMargins(0,0,5,0);
        yesCoinsButtonLP.height = LinearLayout.LayoutParams.MATCH_PARENT;
        yesCoinsButton.setLayoutParams(yesCoinsButtonLP);

        Button noButton = new Button(context);
        noButton.setBackgroundDrawable(context.getResources().getDrawable(R.drawable.orange_medium));
        noButton.setTypeface(typefaceHeader);
        noButton.setTextSize(TypedValue.COMPLEX_UNIT_SP, 14);
        noButton.setTextColor(0xFFFFFFFF);
        noButton.setShadowLayer(1.0f, 1.0f, 1.0f, Color.BLACK);
        noButton.setOnClickListener(new Button.OnClickListener() {
            public void onClick(View v) {
                noButtonClicked();
            }
        });
        buttonsContainer.addView(noButton);
        LinearLayout.LayoutParams noButtonLP = (LinearLayout.LayoutParams)noButton.getLayoutParams();
        noButtonLP.setMargins(5,0,0,0);
        noButton.setLayoutParams(noButtonLP);

        purchaseView.addView(buttonsContainer);

        RelativeLayout.LayoutParams buttonsContainerLP = new RelativeLayout.LayoutParams(RelativeLayout.LayoutParams.WRAP_CONTENT, RelativeLayout.LayoutParams.WRAP_CONTENT);
        buttonsContainerLP.addRule(RelativeLayout.BELOW, 1003);
        buttonsContainerLP.addRule(RelativeLayout.CENTER_HORIZONTAL);
        buttonsContainerLP.setMargins(0,10,0,10);
        buttonsContainer.setLayoutParams(buttonsContainerLP);

        overlay.addView(purchaseView);
        root.addView(overlay);

        AlphaAnimation anim = new AlphaAnimation(0.0f, 1.0f);
        anim.setDuration(500);
        anim.setFillAfter(true);
        overlay.startAnimation(anim);

        // Counts the free interval down once per second and grants the images when it runs out
        freeThread = new Thread(new Runnable() {

            @Override
            public void run() {

                // An interrupt only cuts one sleep short; the empty catch below swallows it and
                // the loop carries on, so the thread ends only through the break once the interval
                // is spent.
                for(;;){
                    try{
                        Thread.sleep(1000);

                        freeInterval--;

                        if(freeInterval<0) {

                            // Reached once freeInterval goes negative; this is the only caller of
                            // provideEarlyBird, so the free grant reports through
                            // earlyBirdPurchased just like a paid purchase.
                            provideEarlyBird();
                            break;

                        }else{
                            ((Activity)context).runOnUiThread(new Runnable() {
                                public void run() {
                                }
                            });
                        }
                    }catch(InterruptedException e){

                    }

                }

            }
        });
        freeThread.start();

        String base64EncodedPublicKey = "YOUR_BASE64_ENCODED_PUBLIC_KEY";

        mHelper = new IabHelper(context, base64EncodedPublicKey);
        mHelper.startSetup(new IabHelper.OnIabSetupFinishedListener() {
            public void onIabSetupFinished(IabResult result)
            {
                // Without billing the buy button is hidden, leaving the decline button and the
                // countdown as the only ways out.
                if (!result.isSuccess()) {

                    // Oh noes, there was a problem.
                    Toast toast = Toast.makeText(context, "Billing is not supported on your device.", Toast.LENGTH_LONG);
                    toast.show();
                    yesCoinsButton.setVisibility(View.GONE);

                } else {

                    yesCoinsButton.setEnabled(true);

                    // The first argument asks for product details as well as owned purchases; the
                    // listener needs those details to show the price.
                    mHelper.queryInventoryAsync(true, skuList, mQueryFinishedListener);

                }
            }
        });

    }

    /**
     * Inventory callback. On failure it returns and leaves the button as it is. For each product
     * ID it consumes a copy the user already owns, so Google Play lets it be bought again, and
     * appends the price after a newline to the button's current text; with one entry in skuList
     * this happens once per query.
     */
    IabHelper.QueryInventoryFinishedListener mQueryFinishedListener = new IabHelper.QueryInventoryFinishedListener() {
        @SuppressLint("NewApi")
        public void onQueryInventoryFinished(IabResult result, Inventory inventory) {

            if (result.isFailure()) {
                return;
            }


            for(String currentSku : skuList){

                SkuDetails skuDetails = inventory.getSkuDetails(currentSku);
                // update the UI
                if(inventory.hasPurchase(currentSku)){
                    mHelper.consumeAsync(inventory.getPurchase(currentSku), null);
                }

                yesCoinsButton.setEnabled(true);

                yesCoinsButton.setText(yesCoinsButton.getText()+"\n"+skuDetails.getPrice());

            }

        }
    };

    /**
     * Purchase callback. Any failure, including the player backing out of the Google Play screen,
     * reports earlyBirdCancelled; success consumes the purchase so the product can be bought
     * again, records it with analytics and the application, then reports earlyBirdPurchased. Both
     * branches end by fading the overlay out.
     */
    IabHelper.OnIabPurchaseFinishedListener mPurchaseFinishedListener = new IabHelper.OnIabPurchaseFinishedListener() {
        @SuppressLint("NewApi")
        public void onIabPurchaseFinished(IabResult result, Purchase purchase)
        {
            if (result.isFailure()) {

                if(eventListener!=null){
                    eventListener.earlyBirdCancelled();
                }

                removeOverlay();
            }else{

                mHelper.consumeAsync(purchase,null);

                WordsInAPic wordsInAPic = (WordsInAPic) context.getApplicationContext();

                // Analytics amounts are in micros, so the fixed 0.99 USD price becomes
                // (long)(0.99f * 1e6f), which is 990000, for both the transaction and its single
                // item.
                float price = 0.99f;

                Transaction myTrans = new Transaction.Builder(
                        purchase.getOrderId(),
                        (long)(price*1e6f))
                        .setAffiliation("In-App Store - Android")
                        .setTotalTaxInMicros(0)
                        .setShippingCostInMicros(0)
                        .setCurrencyCode("USD")
                        .build();

                // The item uses the SKU as both its name and its code, with a quantity of one.
                myTrans.addItem(new Transaction.Item.Builder(
                        purchase.getSku(),
                        purchase.getSku(),
                        (long)(price*1e6f),
                        (long)1)
                        .setProductCategory("Game products")
                        .build());

                Tracker myTracker = EasyTracker.getTracker();
                myTracker.sendTransaction(myTrans);

                wordsInAPic.logPurchase(purchase.getSku());

                if(eventListener!=null){
                    eventListener.earlyBirdPurchased();
                }

                removeOverlay();
            }
        }
    };

    /**
     * Splits a count of seconds into hours, minutes and seconds and zero-pads each part below 10:
     * 3725 gives 1 hour with remainder 125, then 2 minutes and 5 seconds, printed as 01:02:05.
     * Hours of 100 or more print in full, as in 100:00:00.
     */
    private String formatIntoHHMMSS(long secsIn)
    {
        long hours, minutes, seconds, remainder;

        hours = secsIn / 3600;
        remainder = secsIn % 3600;
        minutes = remainder / 60;
        seconds = remainder % 60;

        return ( (hours < 10 ? "0" : "") + hours
                + ":" + (minutes < 10 ? "0" : "") + minutes
                + ":" + (seconds< 10 ? "0" : "") + seconds );
    }

    /**
     * Fades the overlay out over 500 ms and detaches it from root only in onAnimationEnd, so the
     * clickable overlay keeps blocking touches until the fade completes.
     */
    private void removeOverlay(){

        AlphaAnimation anim = new AlphaAnimation(1.0f, 0.0f);
        anim.setDuration(500);
        anim.setAnimationListener(new Animation.AnimationListener() {
            @Override
            public void onAnimationEnd(Animation animation) {
                root.removeView(overlay);
            }

            @Override
            public void onAnimationRepeat(Animation animation) {

            }

            @Override
            public void onAnimationStart(Animation animation) {

            }
        });

        overlay.startAnimation(anim);

    }

    private void yesCoinsButtonClicked(){

        Random random = new Random();
        // nextInt(1000) yields 0 to 999, so the value handed to launchPurchaseFlow after the SKU
        // ranges from 1000 to 1999.
        int payload = random.nextInt(1000);

        // Must match the entry in skuList so the price shown and the item bought are the same
        // product.
        String sku = "wordsinapic_early_bird_images";

        mHelper.launchPurchaseFlow((Activity)context, sku, payload+1000,
                mPurchaseFinishedListener, null);
    }

    private void noButtonClicked(){

        if(eventListener!=null){
            eventListener.earlyBirdCancelled();
        }

        removeOverlay();
    }

    /**
     * Called only from the countdown thread. It starts the fade-out before notifying the listener,
     * the reverse of the order used by the button and purchase paths.
     */
    private void provideEarlyBird(){

        removeOverlay();

        if(eventListener!=null){
            eventListener.earlyBirdPurchased();
        }

    }
}
