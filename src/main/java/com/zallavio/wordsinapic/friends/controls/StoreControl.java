/*
 * Builds the coin store overlay in code on top of root, fades it in, and then sets up in-app
 * billing. Once setup succeeds, an inventory query adds one button for each pack it finds, above
 * the share and close buttons. A successful purchase consumes the item, credits the pack's coins
 * through the application, sends an analytics transaction, tells the listener and fades the
 * overlay out. showDialog has to run first, because it creates the views and mHelper that every
 * later path uses; a purchase also needs the context to be an Activity.
 */
package com.zallavio.wordsinapic.friends.controls;

import android.annotation.SuppressLint;
import android.app.Activity;
import android.content.Context;
import android.content.Intent;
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

import com.google.analytics.tracking.android.EasyTracker;
import com.google.analytics.tracking.android.Transaction;
import com.zallavio.wordsinapic.friends.R;
import com.zallavio.wordsinapic.friends.application.WordsInAPic;
import com.zallavio.wordsinapic.util.IabHelper;
import com.zallavio.wordsinapic.util.IabResult;
import com.zallavio.wordsinapic.util.Inventory;
import com.zallavio.wordsinapic.util.Purchase;
import com.zallavio.wordsinapic.util.SkuDetails;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.Random;

/**
 * The coin store: an overlay on root offering coin packs through in-app billing and a free share
 * that earns up to 25 coins a day.
 */
public class StoreControl {

    public interface StoreControlEventListener {
        /**
         * Called after a successful purchase and after any share, even one that earns 0 coins.
         */
        public void coinsPurchased();
        /**
         * Called when a purchase fails and when Close is pressed.
         */
        public void coinPurchaseCancelled();
        public boolean handlePurchaseResponse(int requestCode, int resultCode, Intent data);
    }

    /**
     * Null until showDialog has run loadInApps; each showDialog call replaces it with a new
     * helper.
     */
    public IabHelper mHelper;

    private Context context;
    private RelativeLayout root;
    private RelativeLayout overlay;
    private StoreControlEventListener eventListener;
    private LinearLayout scrollViewContainer;
    private TextView textViewText;
    private Button shareButton;
    private Typeface typefaceHeader;

    // Coin packs: SKU, coins and the price sent with the analytics transaction.
    ArrayList<String> skuList = new ArrayList<String>(Arrays.asList("wiapfriends_coins100", "wiapfriends_coins250", "wiapfriends_coins500"));
    /**
     * Coins per pack, matched to skuList by index.
     */
    private int[] packCoins = {100, 250, 500};
    /**
     * Prices sent in the analytics transaction as USD, matched to skuList by index.
     */
    private float[] packPrices = {0.99f, 1.99f, 3.99f};
    /**
     * Key under which the application counts the free share's coins.
     */
    private String freeShareKey = "share";

    /**
     * root receives the overlay; context supplies resources and the application object, and has to
     * be an Activity for purchaseItem.
     */
    public StoreControl(Context c, RelativeLayout root){
        context = c;
        this.root = root;
    }

    public void setEventListener(StoreControlEventListener eventListener){
        this.eventListener = eventListener;
    }

    public void showDialog() {
        EasyTracker.getTracker().sendView("Store");

        typefaceHeader = Typeface.createFromAsset(context.getAssets(), "fonts/LilitaOne-Regular.ttf");

        overlay = new RelativeLayout(context);
        RelativeLayout.LayoutParams lp = new RelativeLayout.LayoutParams(RelativeLayout.LayoutParams.MATCH_PARENT, RelativeLayout.LayoutParams.MATCH_PARENT);
        overlay.setLayoutParams(lp);
        overlay.setClickable(true);
        // Black at alpha 0xDD, so the game behind shows through faintly.
        overlay.setBackgroundColor(0xDD000000);

        // Padding is scaled by the text density: with scaledDensity 2, 10 becomes 20 px and 50
        // becomes 100 px.
        float multiplier = context.getResources().getDisplayMetrics().scaledDensity;

        overlay.setPadding((int)(10*multiplier),(int)(50*multiplier),(int)(10*multiplier),(int)(50*multiplier));

        RelativeLayout purchaseView = new RelativeLayout(context);
        purchaseView.setPadding((int)(10*multiplier),(int)(10*multiplier),(int)(10*multiplier),(int)(10*multiplier));
        RelativeLayout.LayoutParams purchaseViewLP = new RelativeLayout.LayoutParams(RelativeLayout.LayoutParams.MATCH_PARENT, RelativeLayout.LayoutParams.MATCH_PARENT);
        purchaseViewLP.addRule(RelativeLayout.CENTER_IN_PARENT);
        purchaseView.setLayoutParams(purchaseViewLP);

        TextView textViewTitle = new TextView(context);
        textViewTitle.setTextSize(TypedValue.COMPLEX_UNIT_SP, 40);
        textViewTitle.setText(context.getResources().getString(R.string.STORE_TITLE));
        textViewTitle.setTextColor(0xFFFFFFFF);
        textViewTitle.setGravity(Gravity.CENTER_HORIZONTAL);
        textViewTitle.setTypeface(typefaceHeader);
        // Ids 1001 to 1003 exist only so that the BELOW rules can stack the title, the text and
        // the list.
        textViewTitle.setId(1001);
        textViewTitle.setShadowLayer(2.0f, 1.0f, 1.0f, Color.BLACK);
        purchaseView.addView(textViewTitle);
        RelativeLayout.LayoutParams textViewTitleLP = (RelativeLayout.LayoutParams)textViewTitle.getLayoutParams();
        textViewTitleLP.addRule(RelativeLayout.CENTER_HORIZONTAL);
        textViewTitle.setLayoutParams(textViewTitleLP);

        // Shows the store's text, and what the billing service answered when a purchase fails.
        textViewText = new TextView(context);
        textViewText.setTextSize(TypedValue.COMPLEX_UNIT_SP, 18);
        textViewText.setText(context.getResources().getString(R.string.STORE_TEXT));
        textViewText.setTextColor(0xFFFFFFFF);
        textViewText.setGravity(Gravity.CENTER_HORIZONTAL);
        textViewText.setId(1002);
        textViewText.setShadowLayer(1.0f, 1.0f, 1.0f, Color.BLACK);
        purchaseView.addView(textViewText);
        RelativeLayout.LayoutParams textViewTextLP = (RelativeLayout.LayoutParams)textViewText.getLayoutParams();
        textViewTextLP.addRule(RelativeLayout.BELOW, 1001);
        textViewTextLP.addRule(RelativeLayout.CENTER_HORIZONTAL);
        textViewText.setLayoutParams(textViewTextLP);

        ScrollView scrollView = new ScrollView(context);
        scrollView.setPadding(5,10,5,5);
        scrollView.setId(1003);
        RelativeLayout.LayoutParams scrollViewLP = new RelativeLayout.LayoutParams(RelativeLayout.LayoutParams.MATCH_PARENT, RelativeLayout.LayoutParams.MATCH_PARENT);
        scrollViewLP.addRule(RelativeLayout.BELOW, 1002);
        scrollView.setLayoutParams(scrollViewLP);
        purchaseView.addView(scrollView);

        // Holds every button in order; addButton inserts into it.
        scrollViewContainer = new LinearLayout(context);
        scrollViewContainer.setOrientation(LinearLayout.VERTICAL);
        RelativeLayout.LayoutParams scrollViewContainerLP = new RelativeLayout.LayoutParams(RelativeLayout.LayoutParams.MATCH_PARENT, RelativeLayout.LayoutParams.WRAP_CONTENT);
        scrollViewContainer.setLayoutParams(scrollViewContainerLP);
        scrollView.addView(scrollViewContainer);

        WordsInAPic wiap = (WordsInAPic) context.getApplicationContext();
        // The label shows the coins a share would earn right now and is refreshed in shareClicked.
        shareButton = addButton(context.getString(R.string.STORE_FREE_SHARE, wiap.getFreeStoreShareCoins(freeShareKey)), -1, new Button.OnClickListener() {
            public void onClick(View v) {
                shareClicked();
            }
        });

        addButton(context.getString(R.string.STORE_CLOSE), -1, new Button.OnClickListener() {
            public void onClick(View v) {
                closeButtonClicked();
            }
        });

        overlay.addView(purchaseView);
        // Added last, so it draws over root's other children.
        root.addView(overlay);

        AlphaAnimation anim = new AlphaAnimation(0.0f, 1.0f);
        anim.setDuration(500);
        // Keeps the overlay fully opaque after the fade, rather than dropping back to the
        // unanimated state.
        anim.setFillAfter(true);
        overlay.startAnimation(anim);

        // Runs after the views exist, because its callbacks write to textViewText and
        // scrollViewContainer.
        loadInApps();
    }

    private Button addButton(String text, int index, View.OnClickListener listener) {
        Button button = new Button(context);
        button.setBackgroundDrawable(context.getResources().getDrawable(R.drawable.store_item_button));
        button.setTypeface(typefaceHeader);
        button.setTextSize(TypedValue.COMPLEX_UNIT_SP, 14);
        button.setTextColor(0xFFFFFFFF);
        button.setShadowLayer(1.0f, 1.0f, 1.0f, Color.BLACK);
        button.setText(text);
        button.setOnClickListener(listener);
        // Packs arrive after the inventory query and go above the share and close buttons (index -1 appends).
        scrollViewContainer.addView(button, index);
        LinearLayout.LayoutParams buttonLP = (LinearLayout.LayoutParams)button.getLayoutParams();
        // A raw 10 px, not scaled by density like the padding above.
        buttonLP.topMargin = 10;
        button.setLayoutParams(buttonLP);
        return button;
    }

    private void loadInApps() {
        String base64EncodedPublicKey = "YOUR_BASE64_ENCODED_PUBLIC_KEY";
        mHelper = new IabHelper(context, base64EncodedPublicKey);
        mHelper.startSetup(new IabHelper.OnIabSetupFinishedListener() {
            public void onIabSetupFinished(IabResult result) {
                // When setup fails, the message is shown and no packs are added; share and close
                // still work.
                if (!result.isSuccess()) {
                    textViewText.setText(context.getString(R.string.STORE_PURCHASE_FAILED, result.getMessage()));
                    return;
                }
                // true asks for item details, so the listener can read the prices of skuList.
                mHelper.queryInventoryAsync(true, skuList, mQueryFinishedListener);
            }
        });
    }

    /**
     * Walks skuList in order and skips any SKU the inventory has no details for. added places the
     * packs that were found at 0, 1, 2 ahead of share and close: if only the 250 and 500 packs
     * come back, they go at 0 and 1.
     */
    IabHelper.QueryInventoryFinishedListener mQueryFinishedListener = new IabHelper.QueryInventoryFinishedListener() {
        @SuppressLint("NewApi")
        public void onQueryInventoryFinished(IabResult result, Inventory inventory) {
            // On failure the store keeps only the share and close buttons, with no message.
            if (result.isFailure()) {
                return;
            }
            int added = 0;
            for (int i = 0; i < skuList.size(); i++) {
                final SkuDetails details = inventory.getSkuDetails(skuList.get(i));
                if (details != null) {
                    // The coin count comes from packCoins at the same index; the price text is the
                    // one the billing service returned.
                    addButton(context.getString(R.string.STORE_COINS_PACK, packCoins[i]) + "\n" + details.getPrice(), added++, new Button.OnClickListener() {
                        public void onClick(View v) {
                            purchaseItem(details.getSku());
                        }
                    });
                }
            }
        }
    };

    IabHelper.OnIabPurchaseFinishedListener mPurchaseFinishedListener = new IabHelper.OnIabPurchaseFinishedListener() {
        @SuppressLint("NewApi")
        public void onIabPurchaseFinished(IabResult result, Purchase purchase) {
            // A failed or cancelled purchase shows the service's message and tells the listener,
            // but the overlay stays open.
            if (result.isFailure()) {
                textViewText.setText(context.getString(R.string.STORE_PURCHASE_FAILED, result.getMessage()));
                if (eventListener != null) {
                    eventListener.coinPurchaseCancelled();
                }
                return;
            }

            // Consumed so the pack can be bought again; no listener is passed, so the coins are
            // credited without waiting for the consume result.
            mHelper.consumeAsync(purchase, null);

            // Maps the bought SKU back to its index in packCoins and packPrices.
            int pack = skuList.indexOf(purchase.getSku());
            float price = packPrices[pack];

            WordsInAPic wordsInAPic = (WordsInAPic) context.getApplicationContext();
            wordsInAPic.increaseCoins(packCoins[pack]);
            wordsInAPic.setPurchased("has_purchased_coins");

            // Analytics takes money in micros: 1.99 × 1,000,000 gives 1,990,000.
            Transaction myTrans = new Transaction.Builder(purchase.getOrderId(), (long)(price * 1e6f))
                    .setAffiliation("In-App Store - Android")
                    .setTotalTaxInMicros(0)
                    .setShippingCostInMicros(0)
                    .setCurrencyCode("USD")
                    .build();
            // One line item, with the pack's SKU as both id and name, the same price and quantity
            // 1.
            myTrans.addItem(new Transaction.Item.Builder(purchase.getSku(), purchase.getSku(), (long)(price * 1e6f), 1)
                    .setProductCategory("Game products")
                    .build());
            EasyTracker.getTracker().sendTransaction(myTrans);

            wordsInAPic.logPurchase(purchase.getSku());

            if (eventListener != null) {
                eventListener.coinsPurchased();
            }
            // The store closes only on success.
            removeOverlay();
        }
    };

    private void purchaseItem(String productId) {
        // The request code falls between 1000 and 1999, and the same random number ends the
        // payload sku_number, for example wiapfriends_coins100_437.
        int randNum = new Random().nextInt(1000);
        mHelper.launchPurchaseFlow((Activity)context, productId, (1000 + randNum), mPurchaseFinishedListener, productId + "_" + randNum);
    }

    // Sharing earns the coins that have grown since the last share (up to 25 a day).
    private void shareClicked() {
        WordsInAPic wordsInAPic = (WordsInAPic) context.getApplicationContext();
        // Read before setFreeStoreShared records the share, so the coins credited are the ones the
        // button showed.
        int coins = wordsInAPic.getFreeStoreShareCoins(freeShareKey);

        Intent share = new Intent(Intent.ACTION_SEND);
        share.setType("text/plain");
        share.putExtra(Intent.EXTRA_TEXT, context.getString(R.string.STORE_SHARE_TEXT));
        // The chooser only starts here; the coins below are credited straight away, without
        // waiting for the share to finish.
        context.startActivity(Intent.createChooser(share, context.getString(R.string.STORE_TITLE)));

        wordsInAPic.setFreeStoreShared(freeShareKey);
        if (coins > 0) {
            wordsInAPic.increaseCoins(coins);
        }
        // Relabels the button with the count as it stands after this share was recorded.
        shareButton.setText(context.getString(R.string.STORE_FREE_SHARE, wordsInAPic.getFreeStoreShareCoins(freeShareKey)));
        if (eventListener != null) {
            eventListener.coinsPurchased();
        }
    }

    /**
     * The view leaves root only when the 500 ms fade ends; until then it is still there and still
     * takes taps.
     */
    private void removeOverlay() {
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

    /**
     * The listener is told before the fade starts, so it does not wait for the overlay to go.
     */
    private void closeButtonClicked() {
        if (eventListener != null) {
            eventListener.coinPurchaseCancelled();
        }
        removeOverlay();
    }
}
