/*
 * Lets the player buy an extra audience for one of their created levels through Google Play in-app
 * billing. onCreate reads the level id, then starts two independent background jobs: loadLevel
 * fetches the level's stats and images, and loadPurchase sets up billing and queries the eight
 * SKUs into products. Two combo seek bars set selectedTargetIndex and selectedRecipientsIndex, and
 * getCurrentSkuId turns them into a SKU whose price refreshCurrentProduct shows on the buy button.
 * The button launches the purchase flow, whose result must be routed back through
 * onActivityResult. On success the purchase is consumed, the server is told via
 * provideLevelAudience, and the sale is sent to Google Analytics.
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
import android.widget.AdapterView;
import android.widget.Button;
import android.widget.TextView;
import android.widget.Toast;

import com.actionbarsherlock.app.ActionBar;
import com.actionbarsherlock.app.SherlockActivity;
import com.google.analytics.tracking.android.EasyTracker;
import com.google.analytics.tracking.android.Tracker;
import com.google.analytics.tracking.android.Transaction;
import com.loopj.android.image.ImageCache;
import com.loopj.android.image.ImageFetcher;
import com.zallavio.wordsinapic.friends.R;
import com.zallavio.wordsinapic.friends.application.WordsInAPic;
import com.zallavio.wordsinapic.friends.controls.ComboSeekBar;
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
import java.util.Date;
import java.util.HashMap;
import java.util.List;

import org.apache.http.NameValuePair;
import org.apache.http.message.BasicNameValuePair;
import org.json.JSONArray;
import org.json.JSONObject;

public class PurchaseLevelAudienceActivity extends SherlockActivity {

	/**
	 * Subdirectory for the disk image cache; the same cache parameters are attached to both
	 * fetchers in onCreate.
	 */
	private static final String IMAGE_CACHE_DIR = "cached_images";

	/**
	 * Level image fetcher, created in onCreate with size 300.
	 */
	private ImageFetcher mLevelImageFetcher;
	/**
	 * Profile picture fetcher, created with size 200 to match the 200x200 picture requested from
	 * the Graph API in loadLevel.
	 */
	private ImageFetcher mProfileImageFetcher;

	/**
	 * Read from the "level_id" intent extra and sent with both server requests.
	 */
	private long levelId;

	/**
	 * Position on the target seek bar, 0 to 2, in the order female, both, male. onCreate starts it
	 * at 1.
	 */
	private int selectedTargetIndex;
	/**
	 * Position on the recipients seek bar, 0 to 3, for 100, 250, 500 and 1000. It keeps the field
	 * default 0, so 100 is used until the user moves the bar.
	 */
	private int selectedRecipientsIndex;

	/**
	 * Google Play In App Billing variables
	 */

	public IabHelper mHelper;
	/**
	 * Filled in the billing setup callback before the inventory query that iterates it.
	 */
	private ArrayList<String> skuList;

	/**
	 * Written only by mQueryFinishedListener and keyed by SKU id. refreshCurrentProduct enables
	 * the buy button only when the current SKU has an entry here.
	 */
	HashMap<String, SkuDetails> products = new HashMap<String, SkuDetails>();

	/**
	 * On a failed query nothing is stored, so the buy button stays disabled. Otherwise every SKU
	 * Google Play returns details for is recorded, and the button is refreshed for the current
	 * selection.
	 */
	IabHelper.QueryInventoryFinishedListener mQueryFinishedListener = new IabHelper.QueryInventoryFinishedListener() {
		@SuppressLint("NewApi")
		@Override
		public void onQueryInventoryFinished(IabResult result, Inventory inv) {
			if (result.isFailure()) {
			} else {

				for (String skuId : skuList) {
					SkuDetails skuDetails = inv.getSkuDetails(skuId);
					if (skuDetails != null) {
						
						// Consume if purchase available
						if (inv.hasPurchase(skuId)) {
							// Consuming an owned copy lets the same consumable SKU be bought
							// again. The null listener means the outcome of the consumption is not
							// observed here.
							mHelper.consumeAsync(inv.getPurchase(skuId), null);
						}
						
						products.put(skuId, skuDetails);
					}
				}

				refreshCurrentProduct();

			}
		}
	};

	/**
	 * The first step re-enables the buy button, so after a cancelled or failed flow the user can
	 * try again.
	 */
	IabHelper.OnIabPurchaseFinishedListener mPurchaseFinishedListener = new IabHelper.OnIabPurchaseFinishedListener() {

		/**
		 * Called when the Google Play purchase flow finishes
		 */
		@SuppressLint("NewApi")
		@Override
		public void onIabPurchaseFinished(IabResult result, Purchase purchase) {

			((Button)findViewById(R.id.purchaseAudience_saveButton)).setEnabled(true);

			if (result.isFailure()) {
			} else {
				// Consume the purchase
				mHelper.consumeAsync(purchase, null);

				// The message of the billing result is sent to the server as the receipt. The
				// request uses the seek bar positions current at callback time.
				provideLevelAudience(result.getMessage());

				// Track the purchase
				WordsInAPic wordsInApic = ((WordsInAPic)getApplicationContext());

				// Map ProductId to price
				float price = 0.0F;
				// The price table repeats the eight SKUs from loadPurchase. An unmatched SKU keeps
				// 0, so it is tracked with zero revenue. Example: wiapfriends_random100 gives
				// 0.99F, and 0.99 times 1,000,000 gives 990000 micros.
				if (purchase.getSku().equals("wiapfriends_random100"))
					price = 0.99F;
				else if (purchase.getSku().equals("wiapfriends_targeted100"))
					price = 2.99F;
				else if (purchase.getSku().equals("wiapfriends_random250"))
					price = 1.99F;
				else if (purchase.getSku().equals("wiapfriends_targeted250"))
					price = 5.99F;
				else if (purchase.getSku().equals("wiapfriends_random500"))
					price = 3.99F;
				else if (purchase.getSku().equals("wiapfriends_targeted500"))
					price = 9.99F;
				else if (purchase.getSku().equals("wiapfriends_random1000"))
					price = 6.99F;
				else if (purchase.getSku().equals("wiapfriends_targeted1000"))
					price = 15.99F;

				// Track the transaction
				Transaction myTrans = new Transaction.Builder(
						purchase.getOrderId(),	// order id
						(long)(price *(long)1e6))	 // price in micros 
						.setAffiliation("In-App Store - Android")	// affiliation
						.setTotalTaxInMicros(				// total taxes in micro-units
								(long) (0))
								.setShippingCostInMicros(			// total shipping in micro-units
										(long) (0))
										.setCurrencyCode("USD")					// currency
										.build();



				// A single item with quantity 1 at the same micro price, so the item total equals
				// the transaction total.
				myTrans.addItem(
						new Transaction.Item.Builder(
								purchase.getSku(),			// product's sku
								purchase.getSku(),			// product name
								(long) (price *(long)1e6),	// price in micros
								1L)							// quantity
								.setProductCategory("Game products") // product category
								.build());

				// The transaction is sent through the tracker that onStart and onStop tie to this
				// activity.
				Tracker myTracker = EasyTracker.getTracker();
				myTracker.sendTransaction(myTrans);	

				// Save the purchase to our logs
				wordsInApic.logPurchase(purchase.getSku());

			}
		}
	};

	/**
	 * End In App Purchase code
	 */

	@Override
	protected void onCreate(Bundle savedInstanceState) {

		super.onCreate(savedInstanceState);

		setContentView(R.layout.purchase_audience);

		// Get image fetcher
		ImageCache.ImageCacheParams cacheParams = new ImageCache.ImageCacheParams(this, IMAGE_CACHE_DIR);
		// Both fetchers share these parameters, so they share one memory cache sized at a quarter
		// of app memory.
		cacheParams.setMemCacheSizePercent(0.25f); // Set memory cache to 25% of app memory
		mLevelImageFetcher = new ImageFetcher(this, 300);
		mLevelImageFetcher.setLoadingImage(R.drawable.loading);
		mLevelImageFetcher.addImageCache(cacheParams);

		mProfileImageFetcher = new ImageFetcher(this, 200);
		mProfileImageFetcher.setLoadingImage(R.drawable.loading);
		mProfileImageFetcher.addImageCache(cacheParams);

		Bundle createBundle = getIntent().getExtras();
		// Without a level_id extra the activity finishes at once, and no views, server request or
		// billing setup are started.
		if (createBundle.containsKey("level_id")) {

			levelId = createBundle.getLong("level_id");

			// Setup action bar
			getSupportActionBar().setBackgroundDrawable(getResources().getDrawable(R.drawable.action_bar_bg));
			getSupportActionBar().setDisplayShowTitleEnabled(false);
			getSupportActionBar().setDisplayShowCustomEnabled(true);
			getSupportActionBar().setIcon(android.R.color.transparent);

			ActionBar.LayoutParams layout = new ActionBar.LayoutParams(ActionBar.LayoutParams.MATCH_PARENT, ActionBar.LayoutParams.MATCH_PARENT);
			// The custom action bar holds only a back icon, and its click simply finishes the
			// activity.
			View view = getLayoutInflater().inflate(R.layout.action_bar_only_back, null);
			getSupportActionBar().setCustomView(view, layout);

			view.findViewById(R.id.actionBar_iconButton).setOnClickListener(new View.OnClickListener() {

				@Override
				public void onClick(View v) {
					finish();
				}
			});

			// Title
			Typeface font = Typeface.createFromAsset(getAssets(),
					"fonts/Kari.ttf");
			((TextView) findViewById(R.id.purchaseAudience_title)).setTypeface(font);
			((TextView) findViewById(R.id.purchaseAudience_titleShadow)).setTypeface(font);

			// Default as disabled, load product info from Google Play
			((Button) findViewById(R.id.purchaseAudience_saveButton)).setEnabled(false);
			((Button) findViewById(R.id.purchaseAudience_saveButton)).setTypeface(font);

			// The button was disabled just above. It becomes usable only when
			// refreshCurrentProduct finds SKU details, and each tap starts a purchase.
			findViewById(R.id.purchaseAudience_saveButton).setOnClickListener(new View.OnClickListener() {

				@Override
				public void onClick(View v) {

					purchaseLevelAudience();
				}
			});

			// Both calls only start asynchronous work and return right away. Their results arrive
			// later through callbacks.
			loadLevel();
			loadPurchase();

			/**
			 * Setup combo seekbars
			 */

			List<String> seekBarStepsTarget = 
					Arrays.asList
					(
							getResources().getString(R.string.PURCHASE_AUDIENCE_FEMALE), 
							getResources().getString(R.string.PURCHASE_AUDIENCE_BOTH), 
							getResources().getString(R.string.PURCHASE_AUDIENCE_MALE)
							);

			((ComboSeekBar)findViewById(R.id.purchaseAudience_targetSeekBar)).setAdapter(seekBarStepsTarget);
			((ComboSeekBar)findViewById(R.id.purchaseAudience_targetSeekBar)).setOnItemClickListener(new AdapterView.OnItemClickListener() {

				@Override
				public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
					selectedTargetIndex = position;

					refreshCurrentProduct();
				}
			});
			((ComboSeekBar)findViewById(R.id.purchaseAudience_targetSeekBar)).setSelection(1);
			// Set directly to match the initial selection of "both", so getCurrentSkuId is correct
			// before the user touches the bar.
			selectedTargetIndex = 1;

			List<String> seekBarStepsRecipients = 
					Arrays.asList
					(
							"100", 
							"250", 
							"500",
							"1000"
							);

			((ComboSeekBar)findViewById(R.id.purchaseAudience_recipientsSeekBar)).setAdapter(seekBarStepsRecipients);
			((ComboSeekBar)findViewById(R.id.purchaseAudience_recipientsSeekBar)).setOnItemClickListener(new AdapterView.OnItemClickListener() {

				@Override
				public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
					// Each change of either bar recomputes the SKU and updates the button price.
					selectedRecipientsIndex = position;

					refreshCurrentProduct();
				}
			});

		} else {
			finish();
		}

	}

	@Override
	public void onStart() {
		super.onStart();

		// Google analytics
		EasyTracker.getInstance().activityStart(this);
		// Reports a screen view each time the activity becomes visible.
		EasyTracker.getTracker().sendView("Purchase audience");
	}

	@Override
	public void onStop() {
		super.onStop();
		EasyTracker.getInstance().activityStop(this);
	}

	@Override
	public void onActivityResult(int requestCode, int resultCode, Intent data) {
		// The purchase flow is launched with request code 2000. When the billing helper consumes
		// the result, the superclass is skipped. Without this forwarding mPurchaseFinishedListener
		// would never run.
		if (mHelper != null && mHelper.handleActivityResult(requestCode, resultCode, data)) return;
		super.onActivityResult(requestCode, resultCode, data);
	}

	/**
	 * Google Play In App Billing
	 */

	private void loadPurchase() {

		String base64EncodedPublicKey = "YOUR_BASE64_ENCODED_PUBLIC_KEY";

		mHelper = new IabHelper(PurchaseLevelAudienceActivity.this, base64EncodedPublicKey);
		mHelper.startSetup(new IabHelper.OnIabSetupFinishedListener() {
			public void onIabSetupFinished(IabResult result) {
				// If setup fails, a toast is shown and finish is requested.
				if (!result.isSuccess()) {
					// Oh noes, there was a problem.
					Toast.makeText(PurchaseLevelAudienceActivity.this, "Billing is not supported on your device.", Toast.LENGTH_LONG).show();

					finish();
				}

				// Add SKU items
				skuList = new ArrayList<String>();
				// Eight SKUs, made of random or targeted times 100, 250, 500 or 1000. They follow
				// the same wiapfriends_<type><count> pattern that getCurrentSkuId builds.
				skuList.add("wiapfriends_random100");
				skuList.add("wiapfriends_targeted100");
				skuList.add("wiapfriends_random250");
				skuList.add("wiapfriends_targeted250");
				skuList.add("wiapfriends_random500");
				skuList.add("wiapfriends_targeted500");
				skuList.add("wiapfriends_random1000");
				skuList.add("wiapfriends_targeted1000");

				// Asks for both owned purchases and SKU details, which the query listener needs.
				mHelper.queryInventoryAsync(true, skuList, mQueryFinishedListener);
			}
		});

	}

	private void loadLevel() {

		PostURL url = new PostURL();
		// Posts the installation id and the level id to the game server. The reply is expected to
		// be a JSON object.
		url.Url = "https://" + ZallavioDB.getHostName() + "/get-created-level-info.php";

		url.Params = new ArrayList<NameValuePair>();
		url.Params.add(new BasicNameValuePair("i", ZallavioInstallation.getCurrentInstallation().getInstallationId()));
		url.Params.add(new BasicNameValuePair("l", "" + levelId));

		HttpPostTask fetchTask = new HttpPostTask(new AsyncTaskCompleteListener<String>() {

			@Override
			public void onTaskComplete(String result, String url) {

				try {

					// See if there's an error key
					final JSONObject createdLevelJson = new JSONObject(result);

					// The server signals failure with an "error" key, and any other object is read
					// as level data.
					if (!createdLevelJson.has("error")) {

						// View updates are posted to the main thread.
						runOnUiThread(new Runnable() {

							@Override
							public void run() {
								try {
									ImageViewLeftRounded levelImageView = (ImageViewLeftRounded)findViewById(R.id.purchaseAudience_image);
									mLevelImageFetcher.loadImage(createdLevelJson.getString("image_url"), levelImageView);

									SquareImage profileImageView = (SquareImage)findViewById(R.id.purchaseAudience_profileImageView);
									// A missing id, "0", an empty string or "(null)" all show the
									// bundled image. Any other value is put into a Graph API
									// picture URL.
									if (createdLevelJson.isNull("user_facebook_id") || createdLevelJson.getString("user_facebook_id").equals("0") || createdLevelJson.getString("user_facebook_id").equals("") || createdLevelJson.getString("user_facebook_id").equals("(null)")) {
										profileImageView.setImageDrawable(getResources().getDrawable(R.drawable.zallavio));
									} else {
										mProfileImageFetcher.loadImage("https://graph.facebook.com/" + createdLevelJson.getString("user_facebook_id") + "/picture?width=200&height=200&redirect=true", profileImageView);
									}

									TextView levelCreated = (TextView)findViewById(R.id.purchaseAudience_levelCreatedLabel);
									TextView avgMoves = (TextView)findViewById(R.id.purchaseAudience_avgMovesLabel);
									TextView avgCoins = (TextView)findViewById(R.id.purchaseAudience_avgCoinsLabel);
									TextView plays = (TextView)findViewById(R.id.purchaseAudience_playsLabel);
									TextView levelRanking = (TextView)findViewById(R.id.purchaseAudience_rating);
									TextView userLevel = (TextView)findViewById(R.id.purchaseAudience_userLevel);

									// level_created is in seconds and Date takes milliseconds. For
									// example 1500000000 becomes 1500000000000 ms before
									// formatting as a medium date in the device locale.
									levelCreated.setText(DateFormat.getMediumDateFormat(getApplicationContext()).format(new Date((long)1000 * createdLevelJson.getLong("level_created"))));
									avgMoves.setText("" + createdLevelJson.getInt("avg_moves"));
									avgCoins.setText("" + createdLevelJson.getInt("avg_coins"));
									plays.setText("" + createdLevelJson.getInt("level_completes"));
									levelRanking.setText(createdLevelJson.getString("avg_rate"));
									userLevel.setText("" + createdLevelJson.getInt("user_level"));

									// Tags
									JSONArray tagsJson = createdLevelJson.getJSONArray("tags");
									// Each tag string is wrapped in a Tag with only Name set,
									// keeping the server's order.
									ArrayList<Tag> tags = new ArrayList<Tag>();
									for (int j = 0; j < tagsJson.length(); j++) {
										String tag = tagsJson.getString(j);

										Tag t = new Tag();
										t.Name = tag;

										tags.add(t);
									}

									TagView tagView = (TagView)findViewById(R.id.purchaseAudience_levelTags);
									tagView.setTags(tags);

								} catch (Exception e) {
									// A missing key or wrong type stops filling at that point, so
									// fields set earlier stay, and a toast is shown.
									Toast.makeText(PurchaseLevelAudienceActivity.this, R.string.SETTING_SAVE_FAILED_UNKNOWN, Toast.LENGTH_LONG).show();
								}
							}
						});

					} else {
						runOnUiThread(new Runnable() {

							@Override
							public void run() {
								Toast.makeText(PurchaseLevelAudienceActivity.this, R.string.SETTING_SAVE_FAILED_UNKNOWN, Toast.LENGTH_LONG).show();
							}
						});
					}

				}

				catch (Exception e) {
					// Reached when the reply is not a JSON object.
					runOnUiThread(new Runnable() {

						@Override
						public void run() {
							Toast.makeText(PurchaseLevelAudienceActivity.this, R.string.SETTING_SAVE_FAILED_UNKNOWN, Toast.LENGTH_LONG).show();
						}
					});
				}


			}
		});

		fetchTask.execute(url);

	}

	/**
	 * Called after a successful purchase. It posts the level id, the receipt, the raw target index
	 * and the recipient count, then either shows a completion dialog or re-enables the button with
	 * an error toast.
	 */
	private void provideLevelAudience(String receipt) {

		// An index outside 0 to 3 falls back to 100.
		String recipients = "100";
		switch (selectedRecipientsIndex) {
		case 0:
			recipients = "100";
			break;
		case 1:
			recipients = "250";
			break;
		case 2:
			recipients = "500";
			break;
		case 3:
			recipients = "1000";
			break;
		default:
			break;
		}

		PostURL url = new PostURL();
		url.Url = "https://" + ZallavioDB.getHostName() + "/save-level-puff-android.php";

		url.Params = new ArrayList<NameValuePair>();
		url.Params.add(new BasicNameValuePair("i", ZallavioInstallation.getCurrentInstallation().getInstallationId()));
		url.Params.add(new BasicNameValuePair("l", "" + levelId));
		url.Params.add(new BasicNameValuePair("r", receipt));
		// The seek bar position is sent unchanged: 0, 1 or 2.
		url.Params.add(new BasicNameValuePair("g", "" + selectedTargetIndex));
		url.Params.add(new BasicNameValuePair("c", recipients));

		HttpPostTask fetchTask = new HttpPostTask(new AsyncTaskCompleteListener<String>() {

			@Override
			public void onTaskComplete(String result, String url) {
				try {

					// See if there's an error key
					JSONObject rankingResult = new JSONObject(result);

					if (!rankingResult.has("error")) {
						runOnUiThread(new Runnable() {

							@Override
							public void run() {

								/**
								 * Show a dialog to the user
								 */
								AlertDialog.Builder builder = new AlertDialog.Builder(PurchaseLevelAudienceActivity.this);
								// The dialog cannot be cancelled, so OK is the only way out, and
								// it closes the activity.
								builder.setTitle(R.string.PURCHASE_AUDIENCE_COMPLETED_TITLE).setMessage(R.string.PURCHASE_AUDIENCE_COMPLETED_TEXT).setCancelable(false).setPositiveButton(getResources().getText(R.string.COMMON_OK),
										new DialogInterface.OnClickListener() {
									public void onClick(DialogInterface dialog, int id) {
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

								((Button) findViewById(R.id.purchaseAudience_saveButton)).setEnabled(true);

								// The button is enabled again so the user can retry after the
								// error toast.
								Toast.makeText(PurchaseLevelAudienceActivity.this, R.string.SETTING_SAVE_FAILED_UNKNOWN, Toast.LENGTH_LONG).show();
							}
						});

					}
				} catch (Exception e) {
					// Show error!
					runOnUiThread(new Runnable() {

						@Override
						public void run() {

							((Button) findViewById(R.id.purchaseAudience_saveButton)).setEnabled(true);

							Toast.makeText(PurchaseLevelAudienceActivity.this, R.string.SETTING_SAVE_FAILED_UNKNOWN, Toast.LENGTH_LONG).show();
						}
					});
				}
			}
		});

		fetchTask.execute(url);

	}

	private void refreshCurrentProduct() {

		// Until the inventory query has stored details, seek bar changes leave the button as it
		// is.
		if (products != null && products.size() > 0) {
			// Posted to the main thread because it can also be reached from the billing query
			// callback.
			runOnUiThread(new Runnable() {

				@Override
				public void run() {

					String buttonText = getResources().getString(R.string.PURCHASE_AUDIENCE_BUY);

					// Get the current selection
					Button purchaseButton = (Button)findViewById(R.id.purchaseAudience_saveButton);
					String currentSku = getCurrentSkuId();

					SkuDetails product = products.get(currentSku);

					if (product != null) {

						purchaseButton.setEnabled(true);
						// The button string resource is used as a format pattern with the
						// localized price string from Google Play.
						purchaseButton.setText(String.format(buttonText, product.getPrice()));

					} else {

						// No product details for the selected SKU
						purchaseButton.setText(buttonText + " - ?");
						// A selected SKU with no details disables the button and marks the price
						// as unknown.
						purchaseButton.setEnabled(false);

						Toast.makeText(PurchaseLevelAudienceActivity.this, R.string.SETTING_SAVE_FAILED_UNKNOWN, Toast.LENGTH_LONG).show();
					}

				}
			});
		}

	}

	/**
	 * Builds the SKU id for the current seek bar positions. Example: target 1 and recipients 2
	 * give "random" and "500", so the result is wiapfriends_random500.
	 */
	private String getCurrentSkuId() {

		String type = "";
		String recipients = "";

		// Positions 0 and 2 both give "targeted", and 1 gives "random". Any other value leaves the
		// type empty.
		switch (selectedTargetIndex) {
		case 0:
			type = "targeted";
			break;
		case 1:
			type = "random";
			break;
		case 2:
			type = "targeted";
			break;

		default:
			break;
		}

		switch (selectedRecipientsIndex) {
		case 0:
			recipients = "100";
			break;
		case 1:
			recipients = "250";
			break;
		case 2:
			recipients = "500";
			break;
		case 3:
			recipients = "1000";
			break;
		default:
			break;
		}

		// Target 0 with recipients 0 gives wiapfriends_targeted100.
		return String.format("wiapfriends_%s%s", type, recipients);
	}

	/**
	 * Disabling the button blocks repeat taps while the flow runs. mPurchaseFinishedListener
	 * enables it again.
	 */
	private void purchaseLevelAudience() {

		((Button) findViewById(R.id.purchaseAudience_saveButton)).setEnabled(false);

		String skuId = getCurrentSkuId();

		// The request code 2000 is the one onActivityResult forwards to the helper. The extra
		// string is the SKU, an underscore and the installation id.
		mHelper.launchPurchaseFlow(PurchaseLevelAudienceActivity.this, skuId, 2000, mPurchaseFinishedListener, skuId + "_" + ZallavioInstallation.getCurrentInstallation().getInstallationId());
	}

}
