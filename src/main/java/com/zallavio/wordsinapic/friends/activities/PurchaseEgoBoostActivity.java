/*
 * Shows statistics for one created level and sells a one-time "ego boost" for it through Google
 * Play in-app billing. onCreate reads the level id from the intent, styles the action bar and
 * labels, then starts two independent async paths. loadLevel posts to the server and fills the
 * views from the returned JSON, while loadPurchase sets up billing and queries the product so the
 * buy button can be enabled with its price. Tapping the button launches the purchase flow, whose
 * result comes back through onActivityResult to the helper. The purchase listener then consumes
 * the item, reports it to the server via provideEgoBoost and logs an analytics transaction. Server
 * callbacks move all view work onto the main thread with runOnUiThread.
 */
package com.zallavio.wordsinapic.friends.activities;

import android.annotation.SuppressLint;
import android.app.AlertDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.graphics.Typeface;
import android.os.Bundle;
import android.text.format.DateFormat;
import android.view.View;
import android.widget.Button;
import android.widget.TextView;
import android.widget.Toast;

import com.actionbarsherlock.app.ActionBar;
import com.actionbarsherlock.app.SherlockActivity;
import com.google.analytics.tracking.android.EasyTracker;
import com.google.analytics.tracking.android.Transaction;
import com.loopj.android.image.ImageCache;
import com.loopj.android.image.ImageFetcher;
import com.zallavio.wordsinapic.friends.R;
import com.zallavio.wordsinapic.friends.application.WordsInAPic;
import com.zallavio.wordsinapic.friends.controls.ImageViewLeftRounded;
import com.zallavio.wordsinapic.friends.controls.SquareImage;
import com.zallavio.wordsinapic.friends.controls.TagView;
import com.zallavio.wordsinapic.friends.dataaccess.AsyncTaskCompleteListener;
import com.zallavio.wordsinapic.friends.dataaccess.HttpPostTask;
import com.zallavio.wordsinapic.friends.dataaccess.PostURL;
import com.zallavio.wordsinapic.friends.models.Tag;
import com.zallavio.wordsinapic.friends.qiiwidb.ZallavioDB;
import com.zallavio.wordsinapic.friends.qiiwidb.ZallavioInstallation;
import com.zallavio.wordsinapic.util.IabHelper;
import com.zallavio.wordsinapic.util.IabResult;
import com.zallavio.wordsinapic.util.Inventory;
import com.zallavio.wordsinapic.util.Purchase;
import com.zallavio.wordsinapic.util.SkuDetails;

import java.util.ArrayList;
import java.util.Arrays;

import org.apache.http.message.BasicNameValuePair;
import org.json.JSONArray;
import org.json.JSONObject;

public class PurchaseEgoBoostActivity extends SherlockActivity {

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		this.setContentView(R.layout.purchase_ego_boost);

		// Both fetchers share this one cache configuration, stored under the "cached_images"
		// directory, with the memory cache capped at a quarter of available memory.
		final ImageCache.ImageCacheParams cacheParams = new ImageCache.ImageCacheParams(this,
				IMAGE_CACHE_DIR);
		cacheParams.setMemCacheSizePercent(0.25f);

		// The second argument sets the requested image size: 300 here and 200 for the profile
		// fetcher, which matches the 200x200 picture asked for later.
		mLevelImageFetcher = new ImageFetcher(this, 300);
		mLevelImageFetcher.setLoadingImage(R.drawable.loading);
		mLevelImageFetcher.addImageCache(cacheParams);

		mProfileImageFetcher = new ImageFetcher(this, 200);
		mProfileImageFetcher.setLoadingImage(R.drawable.loading);
		mProfileImageFetcher.addImageCache(cacheParams);

		Bundle extras = this.getIntent().getExtras();

		// The activity needs a long "level_id" extra; without it, it finishes at once, and neither
		// load is started.
		if (extras.containsKey("level_id")) {

			levelId = extras.getLong("level_id");

			// Replaces the standard title bar with a custom view whose only control is the back
			// icon, which closes the activity.
			getSupportActionBar().setBackgroundDrawable(getResources().getDrawable(R.drawable.action_bar_bg));
			getSupportActionBar().setDisplayShowTitleEnabled(false);
			getSupportActionBar().setDisplayShowCustomEnabled(true);
			getSupportActionBar().setIcon(android.R.color.transparent);

			ActionBar.LayoutParams layout = new ActionBar.LayoutParams(ActionBar.LayoutParams.MATCH_PARENT,
					ActionBar.LayoutParams.MATCH_PARENT);

			View view = getLayoutInflater().inflate(
					R.layout.action_bar_only_back, null);

			getSupportActionBar().setCustomView(view, layout);

			view.findViewById(R.id.actionBar_iconButton).setOnClickListener(new View.OnClickListener() {
						
						@Override
						public void onClick(View v) {
							finish();
						}
					});
			
			// The one asset font is applied to the title, its shadow and the buy button.
			Typeface tf = Typeface.createFromAsset(getAssets(),
					"fonts/Kari.ttf");

			((TextView) findViewById(R.id.purchaseEgoBoost_title))
					.setTypeface(tf);
			((TextView) findViewById(R.id.purchaseEgoBoost_titleShadow))
					.setTypeface(tf);

			((Button) findViewById(R.id.purchaseEgoBoost_saveButton))
					.setEnabled(false);
			((Button) findViewById(R.id.purchaseEgoBoost_saveButton))
					.setTypeface(tf);
			// The button starts disabled, and only mQueryFinishedListener enables it once the
			// product details are known, so purchaseEgoBoost cannot run before mHelper has
			// finished setup.
			findViewById(R.id.purchaseEgoBoost_saveButton).setOnClickListener(new View.OnClickListener() {
				
				@Override
				public void onClick(View v) {
					purchaseEgoBoost();
				}
			});
			
			// The two loads run concurrently and neither depends on the other, so either may
			// finish first.
			loadLevel();
			loadPurchase();
		} else {
			finish();
		}
	}

	@Override
    public void onStart() {
      super.onStart();

      EasyTracker.getInstance().activityStart(this);
	  com.google.analytics.tracking.android.Tracker myTracker = com.google.analytics.tracking.android.EasyTracker.getTracker();
	  myTracker.sendView("Purchase ego boost");
    }

	@Override
	public void onStop() {
	  super.onStop();

	  EasyTracker.getInstance().activityStop(this);
	}
	
	@Override
	public void onActivityResult(int requestCode, int resultCode, Intent intent) {
		// The billing helper claims the result of its own purchase flow (request code 1000 in
		// purchaseEgoBoost). mHelper stays null until loadPurchase runs, so the check avoids a
		// crash, and any result the helper does not claim goes to the default handling.
		if (mHelper != null && mHelper.handleActivityResult(requestCode, resultCode, intent)) return;
		super.onActivityResult(requestCode, resultCode, intent);
	}

	private long levelId;
	private ImageFetcher mLevelImageFetcher;
	private ImageFetcher mProfileImageFetcher;

	private static final String IMAGE_CACHE_DIR = "cached_images";

	private void loadPurchase()
	{
		// IabHelper uses this key to verify the signatures of purchase data returned by Google
		// Play.
		String base64EncodedPublicKey = "YOUR_BASE64_ENCODED_PUBLIC_KEY";

		mHelper = new IabHelper(this, base64EncodedPublicKey);

	    // Setup is asynchronous. On failure the user is told and the activity closes. On success
	    // the inventory is queried for the single SKU, with true asking for item details so the
	    // listener can read the price.
	    mHelper.startSetup(new 
	    	IabHelper.OnIabSetupFinishedListener() {
	    		public void onIabSetupFinished(IabResult result) {
	    			if (!result.isSuccess()) {
	    				Toast.makeText(PurchaseEgoBoostActivity.this, "Billing is not supported on your device.", Toast.LENGTH_LONG).show();
	    				finish();
	    				return;
	    			}
	    			
                    mHelper.queryInventoryAsync(true, Arrays.asList(skuId), mQueryFinishedListener);
	    		}
	    	});
	}

	/**
	 * Posts the installation id as "i" and the level id as "l" and expects a JSON object back. A
	 * reply with an "error" key, or one that does not parse, only shows a toast and leaves the
	 * views empty.
	 */
	private void loadLevel() {
		PostURL postURL = new PostURL();
		postURL.Url = "https://"
				+ ZallavioDB.getHostName()
				+ "/get-created-level-info.php";
		postURL.Params = new ArrayList<>();
		postURL.Params
				.add(new BasicNameValuePair(
						"i", ZallavioInstallation
								.getCurrentInstallation().getInstallationId()));
		postURL.Params.add(new BasicNameValuePair("l",
				"" + levelId));

		HttpPostTask fetchTask = new HttpPostTask(
				new AsyncTaskCompleteListener<String>() {

					@Override
					public void onTaskComplete(String result, String url) {
						try {
							final JSONObject createdLevelJson = new JSONObject(
									result);

							if (!createdLevelJson.has("error")) {
								runOnUiThread(new Runnable() {

									@Override
									public void run() {
										// A missing key or wrong type in the JSON stops filling at
										// that point and is swallowed, so views after it keep
										// their layout defaults.
										try {

											ImageViewLeftRounded levelImageView = (ImageViewLeftRounded) findViewById(R.id.purchaseEgoBoost_image);
											mLevelImageFetcher.loadImage(
													createdLevelJson
															.getString("image_url"),
													levelImageView);

											SquareImage profileImageView = (SquareImage) findViewById(R.id.purchaseEgoBoost_profileImageView);
											// The profile picture is fetched only when
											// user_facebook_id is present and is not "0", empty or
											// the literal text "(null)". Otherwise the app's own
											// drawable is shown.
											if (!createdLevelJson
													.isNull("user_facebook_id")
													&& !"0".equals(createdLevelJson
															.getString(
																	"user_facebook_id")
															.toString())
													&& !"".equals(createdLevelJson
															.getString(
																	"user_facebook_id")
															.toString())
													&& !"(null)".equals(createdLevelJson
															.getString(
																	"user_facebook_id")
															.toString())) {
												mProfileImageFetcher
														.loadImage(
																"https://graph.facebook.com/"
																		+ createdLevelJson
																				.getString("user_facebook_id")
																		+ "/picture?width=200&height=200&redirect=true",
																profileImageView);
											} else {
												profileImageView
														.setImageDrawable(getResources()
																.getDrawable(
																		R.drawable.zallavio));
											}

											TextView levelCreated = (TextView) findViewById(R.id.purchaseEgoBoost_levelCreatedLabel);
											TextView avgMoves = (TextView) findViewById(R.id.purchaseEgoBoost_avgMovesLabel);
											TextView avgCoins = (TextView) findViewById(R.id.purchaseEgoBoost_avgCoinsLabel);
											TextView plays = (TextView) findViewById(R.id.purchaseEgoBoost_playsLabel);
											TextView levelRanking = (TextView) findViewById(R.id.purchaseEgoBoost_rating);
											TextView userLevel = (TextView) findViewById(R.id.purchaseEgoBoost_userLevel);

											java.text.DateFormat dateFormat = DateFormat
													.getMediumDateFormat(getApplicationContext());

											// level_created arrives in seconds but Date takes
											// milliseconds; for example, 1500 becomes 1,500,000.
											// The 1000L keeps the multiplication in long
											// arithmetic.
											java.util.Date date = new java.util.Date(
													createdLevelJson
															.getLong("level_created") * 1000L);

											levelCreated.setText(dateFormat
													.format(date));

											// Prefixing "" turns the int into text. Passing a bare
											// int to setText would be read as a string resource
											// id.
											avgMoves.setText(""
													+ createdLevelJson
															.getInt("avg_moves"));

											avgCoins.setText(""
													+ createdLevelJson
															.getInt("avg_coins"));

											plays.setText(""
													+ createdLevelJson
															.getInt("level_completes"));

											// The average rating is shown exactly as the server
											// formats it.
											levelRanking
													.setText(createdLevelJson
															.getString("avg_rate"));

											userLevel.setText(""
													+ createdLevelJson
															.getInt("user_level"));

											JSONArray tagsJson = createdLevelJson
													.getJSONArray("tags");

											// Each tag string becomes a Tag with only Name set, in
											// server order.
											ArrayList<Tag> tags = new ArrayList<Tag>();

											for (int index = 0; index < tagsJson
													.length(); index += 1) {

												String tag = tagsJson
														.getString(index);

												Tag t = new Tag();
												t.Name = tag;
												tags.add(t);
											}

											TagView tagView = (TagView) findViewById(R.id.purchaseEgoBoost_levelTags);
											tagView.setTags(tags);

										} catch (Exception e) {
										}
									}

								});
							} else {

								runOnUiThread(new Runnable() {

									@Override
									public void run() {

										Toast.makeText(
												PurchaseEgoBoostActivity.this,
												R.string.SETTING_SAVE_FAILED_UNKNOWN,
												Toast.LENGTH_LONG).show();
									}

								});

							}

						} catch (Exception e) {
							runOnUiThread(new Runnable() {

								@Override
								public void run() {

									Toast.makeText(
											PurchaseEgoBoostActivity.this,
											R.string.SETTING_SAVE_FAILED_UNKNOWN,
											Toast.LENGTH_LONG).show();
								}

							});
						}
					}

				});

		fetchTask.execute(postURL);
	}
	
	/**
	 * Posts "i", "l" and the given receipt as "r". Success shows a non-cancelable dialog whose OK
	 * button closes the activity. An "error" key or an unparsable reply shows a toast and leaves
	 * the activity open.
	 */
	public void provideEgoBoost(String receipt) {
		PostURL postURL = new PostURL();
		postURL.Url = "https://"
				+ ZallavioDB.getHostName()
				+ "/save-level-boost-android.php";
		postURL.Params = new ArrayList<>();
		postURL.Params.add(new BasicNameValuePair(
				"i",
				ZallavioInstallation.getCurrentInstallation().getInstallationId()));
		postURL.Params.add(new BasicNameValuePair("l",
				"" + levelId));
		postURL.Params.add(new BasicNameValuePair("r", receipt));

		HttpPostTask fetchTask = new HttpPostTask(
				new AsyncTaskCompleteListener<String>() {

					@Override
					public void onTaskComplete(String result, String url) {
						try {
							JSONObject createLevelJson = new JSONObject(result);

							if (!createLevelJson.has("error")) {

								runOnUiThread(new Runnable() {

									@Override
									public void run() {

										AlertDialog.Builder builder = new AlertDialog.Builder(
												PurchaseEgoBoostActivity.this);
										// Because the dialog cannot be cancelled, the OK button is
										// the only way out of it and always ends the activity.
										builder.setTitle(
												R.string.BOOSTED_IMAGE_COMPLETED_TITLE)
												.setMessage(
														R.string.BOOSTED_IMAGE_COMPLETED_TEXT)
												.setCancelable(false)
												.setPositiveButton(
														getResources()
																.getText(
																		R.string.COMMON_OK),
														new DialogInterface.OnClickListener() {

															public void onClick(
																	DialogInterface dialog,
																	int id) {

																finish();
															}
														});
										AlertDialog alert = builder.create();
										alert.show();
									}

								});
							} else {
								runOnUiThread(new Runnable() {

									@Override
									public void run() {

										Toast.makeText(
												PurchaseEgoBoostActivity.this,
												R.string.SETTING_SAVE_FAILED_UNKNOWN,
												Toast.LENGTH_LONG)
												.show();
									}

								});
							}

						} catch (Exception e) {

							runOnUiThread(new Runnable() {

								@Override
								public void run() {

									Toast.makeText(
											PurchaseEgoBoostActivity.this,
											R.string.SETTING_SAVE_FAILED_UNKNOWN,
											Toast.LENGTH_LONG).show();
								}

							});

						}
					}

				});

		fetchTask.execute(postURL);

	}
	
	/**
	 * Request code 1000 is what handleActivityResult matches in onActivityResult. The developer
	 * payload is the SKU, an underscore and the installation id, for example
	 * "wiapfriends_egoboost_" followed by that id.
	 */
	public void purchaseEgoBoost() {
        mHelper.launchPurchaseFlow(this, skuId,
                1000, mPurchaseFinishedListener, skuId + "_" + ZallavioInstallation.getCurrentInstallation().getInstallationId());
    }
	
	/**
	 * Created in loadPurchase and used by the inventory, purchase and activity-result paths.
	 */
	public IabHelper mHelper;
	
	/**
	 * A failed query is ignored, which leaves the buy button disabled. When the product is found,
	 * the button is enabled and labelled with the buy text, " - " and the store price.
	 */
	IabHelper.QueryInventoryFinishedListener mQueryFinishedListener = new IabHelper.QueryInventoryFinishedListener() {
    	@SuppressLint("NewApi")
		public void onQueryInventoryFinished(IabResult result, Inventory inventory) {
 
            if (result.isFailure()) {
            } else {
            	
                SkuDetails game = inventory.getSkuDetails(skuId);
                	            
                if(game != null)
                {
                	((Button)findViewById(R.id.purchaseEgoBoost_saveButton)).setEnabled(true);
                	((Button)findViewById(R.id.purchaseEgoBoost_saveButton)).setText(getResources().getString(R.string.PURCHASE_PUFF_BUY) + " - " + game.getPrice());
                	
                    // A purchase still owned from an earlier run is consumed so the same item can
                    // be bought again; the null listener means the outcome is not checked.
                    if (inventory.hasPurchase(skuId)) {
                        mHelper.consumeAsync(inventory.getPurchase(skuId), null);
                    }
                }
            }
        }
    };
	
	/**
	 * One SKU drives the inventory query, the purchase launch, the price lookup and the payload
	 * prefix.
	 */
	private String skuId = "wiapfriends_egoboost";
    
	/**
	 * A failed or cancelled purchase is ignored. On success the item is consumed, the result's
	 * message is sent to the server as the receipt, and the sale is recorded in analytics and in
	 * the application.
	 */
	IabHelper.OnIabPurchaseFinishedListener mPurchaseFinishedListener = new IabHelper.OnIabPurchaseFinishedListener() {
        @SuppressLint("NewApi")
        public void onIabPurchaseFinished(IabResult result, Purchase purchase) 
        {
        	
    		if (result.isFailure()) {
            } else {
            	mHelper.consumeAsync(purchase, null);
            	provideEgoBoost(result.getMessage());
            	
            	WordsInAPic application = (WordsInAPic)getApplicationContext();
            	// A price is known only for this SKU; any other SKU is recorded as 0.
            	float price = 0f;

            	if(purchase.getSku().equals(skuId)){
            		price = 0.99f;
            	}
            	
            	// Analytics takes amounts in micros, so 0.99 becomes 990000 after the long cast.
            	// The single line item uses the same amount with quantity 1.
            	Transaction myTrans = new Transaction.Builder(purchase.getOrderId(),
            		    (long)(price*1e6f))
            		        .setAffiliation("In-App Store - Android")
            		        .setTotalTaxInMicros(0)
            		        .setShippingCostInMicros(0)
            		        .setCurrencyCode("USD")
            		        .build();

            	// Add the line items.
            	myTrans.addItem(new com.google.analytics.tracking.android.Transaction.Item.Builder(
            	    purchase.getSku(),
            	    purchase.getSku(),
            	    (long)(price*1e6f),
            	    1l).setProductCategory("Game products")
            	    .build());

            	com.google.analytics.tracking.android.Tracker myTracker = com.google.analytics.tracking.android.EasyTracker.getTracker();
            	myTracker.sendTransaction(myTrans);
            	
            	// The application also gets its own record of the purchased SKU, separate from the
            	// analytics transaction.
            	application.logPurchase(purchase.getSku());
            	
            }
        }
    };
}
