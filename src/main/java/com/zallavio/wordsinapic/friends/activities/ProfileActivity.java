/*
 * Shows a user's profile screen with three tabs (statistics, levels the user created, levels the
 * user completed), either for the device's own user when no user id is passed or for another user
 * whose id arrives in the launching intent. Each tab POSTs the installation id and user id to a
 * server endpoint the first time it is shown. The two level tabs page through results and append
 * to shared lists that their adapters read, stopping when a reply has fewer than ten entries.
 * Statistics appear in blurred controls that an in-app purchase unlocks. Activity results go to
 * the billing helpers first; any other result clears the per-tab loaded flags so onResume fetches
 * the visible tab again.
 */
package com.zallavio.wordsinapic.friends.activities;

import android.annotation.SuppressLint;
import android.app.AlertDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.graphics.Typeface;
import android.os.Bundle;
import android.os.Handler;
import android.util.Log;
import android.view.ContextMenu;
import android.view.MenuInflater;
import android.view.MenuItem;
import android.view.View;
import android.view.animation.AlphaAnimation;
import android.widget.AbsListView;
import android.widget.AdapterView;
import android.widget.Button;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.RelativeLayout;
import android.widget.TextView;
import android.widget.Toast;

import com.actionbarsherlock.app.ActionBar;
import com.actionbarsherlock.app.SherlockActivity;
import com.facebook.AppEventsLogger;
import com.facebook.Session;
import com.google.analytics.tracking.android.EasyTracker;
import com.google.analytics.tracking.android.Tracker;
import com.google.analytics.tracking.android.Transaction;
import com.loopj.android.image.ImageCache;
import com.loopj.android.image.ImageFetcher;
import com.zallavio.wordsinapic.friends.R;
import com.zallavio.wordsinapic.friends.adapters.CompletedLevelsAdapter;
import com.zallavio.wordsinapic.friends.adapters.CreatedLevelsAdapter;
import com.zallavio.wordsinapic.friends.application.WordsInAPic;
import com.zallavio.wordsinapic.friends.controls.BlurredStats;
import com.zallavio.wordsinapic.friends.controls.LevelLockedControl;
import com.zallavio.wordsinapic.friends.controls.RankingProgressBar;
import com.zallavio.wordsinapic.friends.controls.SquareImage;
import com.zallavio.wordsinapic.friends.controls.StoreControl;
import com.zallavio.wordsinapic.friends.dataaccess.AsyncTaskCompleteListener;
import com.zallavio.wordsinapic.friends.dataaccess.HttpPostTask;
import com.zallavio.wordsinapic.friends.dataaccess.PostURL;
import com.zallavio.wordsinapic.friends.models.CompletedLevel;
import com.zallavio.wordsinapic.friends.models.CreatedLevel;
import com.zallavio.wordsinapic.friends.models.Tag;
import com.zallavio.wordsinapic.friends.qiiwidb.ZallavioDB;
import com.zallavio.wordsinapic.friends.qiiwidb.ZallavioInstallation;
import com.zallavio.wordsinapic.util.IabHelper;
import com.zallavio.wordsinapic.util.IabResult;
import com.zallavio.wordsinapic.util.Inventory;
import com.zallavio.wordsinapic.util.Purchase;
import com.zallavio.wordsinapic.util.SkuDetails;

import java.util.ArrayList;

import org.apache.http.NameValuePair;
import org.apache.http.message.BasicNameValuePair;
import org.json.JSONArray;
import org.json.JSONObject;

import uk.co.senab.actionbarpulltorefresh.extras.actionbarsherlock.PullToRefreshLayout;
import uk.co.senab.actionbarpulltorefresh.library.ActionBarPullToRefresh;
import uk.co.senab.actionbarpulltorefresh.library.listeners.OnRefreshListener;

public class ProfileActivity extends SherlockActivity implements StoreControl.StoreControlEventListener {
	private static final String IMAGE_CACHE_DIR = "cached_images";

	/**
	 * Id of the profile being shown; stays 0 when the intent has no user_id, and 0 is what the
	 * class treats as the own profile (messages list, settings and friends buttons, own-level
	 * context menu, unread badge).
	 */
	private long userId;
	/**
	 * True while a created-levels page request is pending; the scroll listener checks it so a
	 * second page is not requested meanwhile, and the request's finally block clears it.
	 */
	protected boolean loadingCreatedLevels;
	/**
	 * Same role as loadingCreatedLevels, for the completed-levels list.
	 */
	private boolean loadingCompletedLevels;
	/**
	 * Recomputed from every page reply; once set, the scroll listener stops asking for more rows.
	 */
	private boolean createdLevelsEndReached = false;
	private boolean completedLevelsEndReached = false;
	
	/**
	 * Per-tab flags that loadTab sets before the first fetch so that switching back to a tab does
	 * not fetch again; onActivityResult clears all three.
	 */
	private boolean completedLevelsLoaded;
	private CompletedLevelsAdapter completedLevelsAdapter;
    /**
     * Backing list shared with completedLevelsAdapter; pages are appended here, and its size is
     * the offset sent with the next request.
     */
    private ArrayList<CompletedLevel> completedLevels;
	
	private boolean myLevelsLoaded;
	private CreatedLevelsAdapter createdLevelsAdapter;
    /**
     * Backing list shared with createdLevelsAdapter; its size is the offset for the next page, and
     * clearing it restarts paging at 0.
     */
    private ArrayList<CreatedLevel> createdLevels;
    
	private boolean statisticsLoaded;
	
	/**
	 * Loader for the profile picture, replaced each time statistics load with an image source
	 * present.
	 */
	private ImageFetcher mProfileImageFetcher;
	/**
	 * Lets onResume tell its first run from later ones.
	 */
	private boolean initiated;
	
	/**
	 * Latest coin store dialog, kept so handlePurchaseResponse can hand billing results to its
	 * helper.
	 */
	private StoreControl store;
	
	/**
	 * Store details for the statistics product, set by the inventory query;
	 * purchaseUnlockStatistics does nothing while this is null.
	 */
	private SkuDetails statisticsProduct;
    /**
     * Billing helper for the statistics purchase; it stays null when the product is already
     * recorded as purchased, because onCreate then skips loadStatisticsPurchase.
     */
    private IabHelper mHelper;
    /**
     * Last level-locked dialog opened from the created-levels list, kept so its billing helper can
     * receive activity results.
     */
    private LevelLockedControl locked;
    
    /**
     * Visible tab: 0 statistics, 1 created levels, 2 completed levels. The context-menu actions
     * use it to decide which list a row position indexes.
     */
    private int currentPage;
    
	/**
	 * Wires the custom action bar, the buttons whose role depends on whether this is the own
	 * profile, the tab buttons and both pull-to-refresh lists, then shows the statistics tab and
	 * starts billing setup if the statistics product is not yet purchased.
	 */
	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		
        setContentView(R.layout.profile);
		
        // User Id
        Bundle extras = getIntent().getExtras();
        if(extras != null) {
            if(extras.containsKey("user_id")) {
            	// The extra is read through toString before parsing, so a user_id stored as a
            	// number or as a numeric string both work; a non-numeric string throws
            	// NumberFormatException here.
            	userId = Long.parseLong(extras.get("user_id").toString());
            }
        }
        
        // Action bar
        getSupportActionBar().setBackgroundDrawable(getResources().getDrawable(R.drawable.action_bar_bg));

		// Hiding the title and making the icon transparent lets the inflated back-button layout
		// fill the action bar.
		getSupportActionBar().setDisplayShowTitleEnabled(false);
		getSupportActionBar().setDisplayShowCustomEnabled(true);
		getSupportActionBar().setIcon(android.R.color.transparent);
		
		ActionBar.LayoutParams layout = new ActionBar.LayoutParams(ActionBar.LayoutParams.MATCH_PARENT,ActionBar.LayoutParams.MATCH_PARENT);
        View view = getLayoutInflater().inflate(R.layout.action_bar_layout_back, null);
        getSupportActionBar().setCustomView(view,layout);
        
        Button backButton = (Button) view.findViewById(R.id.actionBar_iconButton);
        
        backButton.setOnClickListener(new View.OnClickListener(){

			@Override
			public void onClick(View v) {
				// Closing plays the same slide animation used when the child screens open.
				finish();
				overridePendingTransition(R.anim.anim_right_to_left_in, R.anim.anim_right_to_left_out);
			}});
        
        LinearLayout coinButton = (LinearLayout) view.findViewById(R.id.actionBar_coinsButton);
        coinButton.setOnClickListener(new View.OnClickListener(){

			@Override
			public void onClick(View v) {
				showStore();
			}});
        
        // Own profile: the messages button opens the conversation list.
        if(userId == 0) {
        	LinearLayout messagesButton = (LinearLayout) findViewById(R.id.profile_messagesButton);
    	    messagesButton.setOnClickListener(new View.OnClickListener(){
    	        @Override
    	        public void onClick(View v) {			
    				Intent intentMessages = new Intent(ProfileActivity.this, MessageListActivity.class);
    				ProfileActivity.this.startActivity(intentMessages);
    				overridePendingTransition(R.anim.anim_right_to_left_in, R.anim.anim_right_to_left_out);
    	        }});
        }
        else {
        	// Another user's profile: the same button is relabelled and opens a conversation with
        	// that user, passing userId as user_id.
        	TextView messagesButtonLabelView = (TextView) findViewById(R.id.profile_messagesButtonLabel);
        	messagesButtonLabelView.setText(R.string.PROFILE_STATISTICS_SEND_MESSAGE);
        	LinearLayout messagesButton = (LinearLayout) findViewById(R.id.profile_messagesButton);
    	    messagesButton.setOnClickListener(new View.OnClickListener(){
    	        @Override
    	        public void onClick(View v) {			
    				Intent intentMessages = new Intent(ProfileActivity.this, ConversationActivity.class);
    				intentMessages.putExtra("user_id", userId);
    				ProfileActivity.this.startActivity(intentMessages);
    				overridePendingTransition(R.anim.anim_right_to_left_in, R.anim.anim_right_to_left_out);
    	        }});
        }
        
		// Settings and friends are reachable only from the own profile; on another user's profile
		// getStatisticsData may show the friends button again as an add-friend button.
		if(userId != 0) {
			LinearLayout settingsButton = (LinearLayout) findViewById(R.id.profile_settingsButton);
			settingsButton.setVisibility(View.GONE);
			LinearLayout friendsButton = (LinearLayout) findViewById(R.id.profile_friendsButton);
			friendsButton.setVisibility(View.GONE);
		}
		else {
			LinearLayout settingsButton = (LinearLayout) findViewById(R.id.profile_settingsButton);
			settingsButton.setOnClickListener(new View.OnClickListener(){
		        @Override
		        public void onClick(View v) {			
					Intent intentSettings = new Intent(ProfileActivity.this, SettingsActivity.class);
					// Started for a result so that returning goes through onActivityResult, which
					// clears the loaded flags and makes onResume refetch the visible tab.
					ProfileActivity.this.startActivityForResult(intentSettings, 10000);
					overridePendingTransition(R.anim.anim_right_to_left_in, R.anim.anim_right_to_left_out);
		        }});
			
			LinearLayout friendsButton = (LinearLayout) findViewById(R.id.profile_friendsButton);
			friendsButton.setOnClickListener(new View.OnClickListener(){
		        @Override
		        public void onClick(View v) {			
					Intent friendsIntent = new Intent(ProfileActivity.this, FriendsActivity.class);
					ProfileActivity.this.startActivityForResult(friendsIntent, 10000);
					overridePendingTransition(R.anim.anim_right_to_left_in, R.anim.anim_right_to_left_out);
		        }});
		}

		Button statisticsButton = (Button) findViewById(R.id.profile_tabBar_statisticsButton);
		Button myLevelsButton = (Button) findViewById(R.id.profile_tabBar_myLevelsButton);
		Button completedLevelsButton = (Button) findViewById(R.id.profile_tabBar_completedLevelsButton);
		Button unlockStatisticsButton = (Button) findViewById(R.id.profile_unlockStatisticsButton);
		// The unlock button starts hidden and disabled; the inventory reply enables it with a
		// price, and getStatisticsData makes it visible two seconds after the statistics arrive.
		unlockStatisticsButton.setEnabled(false);
		unlockStatisticsButton.setVisibility(View.GONE);
		
		Typeface wordFont = Typeface.createFromAsset(getAssets(), "fonts/Kari.ttf");
		unlockStatisticsButton.setTypeface(wordFont);
		
	    unlockStatisticsButton.setOnClickListener(new View.OnClickListener(){
	        @Override
	        public void onClick(View v) {			
	        	purchaseUnlockStatistics();
	        }});
		
	    statisticsButton.setOnClickListener(new View.OnClickListener(){
	        @Override
	        public void onClick(View v) {			
	        	loadTab(0);
	        }});

	    myLevelsButton.setOnClickListener(new View.OnClickListener(){
	        @Override
	        public void onClick(View v) {		
	        	loadTab(1);
	        }});

	    completedLevelsButton.setOnClickListener(new View.OnClickListener(){
	        @Override
	        public void onClick(View v) {			
	        	loadTab(2);
	        }});
	    
		// Starts the statistics fetch now; the loadTab(0) in the first onResume then finds
		// statisticsLoaded set and only redraws the tab bar.
		loadTab(0);
        
		// My levels refresh implementation
		PullToRefreshLayout mCreatedPullToRefreshLayout = (PullToRefreshLayout) findViewById(R.id.profile_pullToRefreshCreated);

		// Set up the PullToRefreshLayout
		ActionBarPullToRefresh.from(this)
		        .theseChildrenArePullable(new int[] { R.id.profile_myLevelsListView })
		        .listener(new OnRefreshListener() {
					@Override
					public void onRefreshStarted(View view) {
						// Clearing first makes the next request send offset 0, so the refresh
						// replaces the list instead of appending to it.
						if(createdLevels != null) {
							createdLevels.clear();
						}
						getMyLevelsData();
					}

		        })
		        .setup(mCreatedPullToRefreshLayout);
		
		// Completed levels refresh implementation
		PullToRefreshLayout mCompletedPullToRefreshLayout = (PullToRefreshLayout) findViewById(R.id.profile_pullToRefreshCompleted);

		// Set up the PullToRefreshLayout
		ActionBarPullToRefresh.from(this)
		        .theseChildrenArePullable(new int[] { R.id.profile_completedLevelsListView })
		        .listener(new OnRefreshListener() {
					@Override
					public void onRefreshStarted(View view) {
						// Same reset as for created levels, so this refresh also starts from
						// offset 0.
						if(completedLevels != null) {
							completedLevels.clear();
						}
						getCompletedLevelsData();
					}

		        })
		        .setup(mCompletedPullToRefreshLayout);
		
        // Billing setup is skipped once the application object has the statistics product recorded
        // as purchased.
        if(!((WordsInAPic)getApplicationContext()).isPurchased("wiapfriends_statistics")) {
        	loadStatisticsPurchase();
        }
	}
    
	/**
	 * Creates the billing helper and, when setup succeeds, asks asynchronously for the details of
	 * the one statistics product; the reply goes to mQueryFinishedListener.
	 */
	private void loadStatisticsPurchase() {
    	String base64EncodedPublicKey = "YOUR_BASE64_ENCODED_PUBLIC_KEY";
            
		final ArrayList<String> skuList = new ArrayList<String>();
        skuList.add("wiapfriends_statistics");
        	
        mHelper = new IabHelper(this, base64EncodedPublicKey);
        mHelper.startSetup(new   
        	IabHelper.OnIabSetupFinishedListener() {
               public void onIabSetupFinished(final IabResult result) 
                {
                   if (!result.isSuccess()) {
                	   // Posted through runOnUiThread so the toast is shown from the UI thread.
                	   runOnUiThread(new Runnable() {

						@Override
						public void run() {
							Toast.makeText(ProfileActivity.this, 
									"Billing is not supported on your device. " + result.getMessage(), 
									Toast.LENGTH_LONG).show();
						}});
                   } else {
                       try {
                           // An exception from starting the query is ignored, and the unlock
                           // button then stays disabled.
                           mHelper.queryInventoryAsync(true, skuList, mQueryFinishedListener);
                       } catch (Exception e) {
                       }
                   }
                }
        });
    }
    
	/**
	 * On a successful inventory query, keeps the statistics product details and, on the UI thread,
	 * enables the unlock button with the localized label and the store price on a second line.
	 */
	IabHelper.QueryInventoryFinishedListener mQueryFinishedListener = new IabHelper.QueryInventoryFinishedListener() {
        @SuppressLint("NewApi")
		public void onQueryInventoryFinished(IabResult result, Inventory inventory) 
        {           
              if (!result.isFailure()) {
            	  statisticsProduct = inventory.getSkuDetails("wiapfriends_statistics");
            	  
            	  // Null means the store returned no details for that SKU, so the button stays
            	  // disabled.
            	  if(statisticsProduct != null) {
	                  ProfileActivity.this.runOnUiThread(new Runnable() {
	
	        			@Override
						public void run() {
	        				Button unlockStatisticsButton = (Button) ProfileActivity.this.findViewById(R.id.profile_unlockStatisticsButton);
	        				unlockStatisticsButton.setEnabled(true);
	        				unlockStatisticsButton.setText(ProfileActivity.this.getString(R.string.PROFILE_STATISTICS_UNLOCK) + "\n" + statisticsProduct.getPrice());
	        			}});
            	  }
              }
      }};
      
	  /**
	   * Handles the end of the statistics purchase flow: for a successful purchase of that SKU it
	   * reports a transaction to analytics, records the purchase in the application object and
	   * unlocks the blurred statistics. A failed result or another SKU changes nothing.
	   */
	  IabHelper.OnIabPurchaseFinishedListener mPurchaseFinishedListener = new IabHelper.OnIabPurchaseFinishedListener() 
      {
              @SuppressLint("NewApi")
			public void onIabPurchaseFinished(IabResult result, Purchase purchase) 
              {           
                  if (!result.isFailure()) {
                	  if(purchase.getSku().equals("wiapfriends_statistics")) {

                		  WordsInAPic wordsInAPic = (WordsInAPic)getApplicationContext();
                		  
                		   // Analytics amounts are in micros: 2.99 times 1,000,000 gives
                		   // 2,990,000, which is used both for the transaction total and for the
                		   // single item's unit price.
                		   float itemPrice = 2.99f;
                		   Transaction myTrans = new Transaction.Builder(
                				   purchase.getOrderId(),
                		           (long) (itemPrice * 1e6f))
                		           .setAffiliation("In-App Store - Android")
                		           .setTotalTaxInMicros(0)
                		           .setShippingCostInMicros(0)
                		           .setCurrencyCode("USD")
                		           .build(); 
                		   
                		   myTrans.addItem(new Transaction.Item.Builder(
                				     purchase.getSku(), // (String) Product SKU/code
                				     purchase.getSku(), // (String) Product name
                				     (long) (itemPrice * 1e6f), // (long) Product unit price in micros
                				     1 // (long) Product quantity
                				     )
                				     .setProductCategory("Game products")
                				     .build());

                		    Tracker myTracker = EasyTracker.getTracker();
                		    myTracker.sendTransaction(myTrans);
	                		
                			wordsInAPic.logPurchase(purchase.getSku());
	                		// setPurchased records the SKU so that later onCreate calls skip
	                		// billing setup; unlockStatistics then reveals the values already on
	                		// screen.
	                		wordsInAPic.setPurchased(purchase.getSku());
	                		unlockStatistics();
                	  }
                   }
              }
      };
	
      /**
       * Makes the unlock button visible with a 300 ms fade from transparent to opaque.
       */
      private void showUnlockButton() {
			Button unlockStatisticsButton = (Button) findViewById(R.id.profile_unlockStatisticsButton);
			unlockStatisticsButton.setVisibility(View.VISIBLE);

			AlphaAnimation showAnim = new AlphaAnimation(0.0f, 1.0f);
			showAnim.setDuration(300);
			unlockStatisticsButton.setAnimation(showAnim);
      }
	
	  /**
	   * Starts the purchase flow only after product details have arrived. Request code 2001 comes
	   * back through onActivityResult to handlePurchaseResponse, and the developer payload is the
	   * SKU with _PROFILE appended. Exceptions from the helper are ignored.
	   */
	  private void purchaseUnlockStatistics() {
		 if(statisticsProduct != null) {
	         try {
	             mHelper.launchPurchaseFlow(ProfileActivity.this, statisticsProduct.getSku(), 2001, 
	                     mPurchaseFinishedListener, statisticsProduct.getSku() + "_PROFILE");
	         } catch (Exception e) {
	         }
		 }
	}
      
	/**
	 * Calls unlockStats on all six BlurredStats controls that getStatisticsData fills.
	 */
	private void unlockStatistics() {
		BlurredStats statTotalMoves = (BlurredStats) findViewById(R.id.profile_statTotalMoves);
		statTotalMoves.unlockStats();
		
		BlurredStats statTotalMovesPerLevel = (BlurredStats) findViewById(R.id.profile_statTotalMovesPerLevel);
		statTotalMovesPerLevel.unlockStats();
		
		BlurredStats statTotalCoins = (BlurredStats) findViewById(R.id.profile_statTotalCoins);
		statTotalCoins.unlockStats();
		
		BlurredStats statTotalCoinsPerLevel = (BlurredStats) findViewById(R.id.profile_statTotalCoinsPerLevel);
		statTotalCoinsPerLevel.unlockStats();
		
		BlurredStats statTotalLevels = (BlurredStats) findViewById(R.id.profile_statTotalLevels);
		statTotalLevels.unlockStats();
		
		BlurredStats statTotalFriends = (BlurredStats) findViewById(R.id.profile_statTotalFriends);
		statTotalFriends.unlockStats();
	}
	
	/**
	 * Marks the chosen tab's button active and the other two inactive, shows only that tab's
	 * container and records the index in currentPage. Each tab's data is fetched the first time it
	 * is shown, and the flag is set before the request so repeated taps start no duplicate. An
	 * index other than 0, 1 or 2 only changes currentPage.
	 */
	private void loadTab(int tabIndex) {
		currentPage = tabIndex;
		
		Button statisticsButton = (Button) findViewById(R.id.profile_tabBar_statisticsButton);
		Button myLevelsButton = (Button) findViewById(R.id.profile_tabBar_myLevelsButton);
		Button completedLevelsButton = (Button) findViewById(R.id.profile_tabBar_completedLevelsButton);
		
		RelativeLayout statisticsContainer = (RelativeLayout) findViewById(R.id.profile_statisticsContainer);
		RelativeLayout myLevelsContainer = (RelativeLayout) findViewById(R.id.profile_myLevelsContainer);
		RelativeLayout completedLevelsContainer = (RelativeLayout) findViewById(R.id.profile_completedLevelsContainer);
		
		switch(tabIndex)
		{
		case 0:
			statisticsButton.setBackgroundResource(R.drawable.tab_bar_active);
			myLevelsButton.setBackgroundResource(R.drawable.tab_bar_inactive);
			completedLevelsButton.setBackgroundResource(R.drawable.tab_bar_inactive);
			
			myLevelsContainer.setVisibility(View.GONE);
			completedLevelsContainer.setVisibility(View.GONE);
			statisticsContainer.setVisibility(View.VISIBLE);
			
			if(!statisticsLoaded) {
				statisticsLoaded = true;
				getStatisticsData();
			}
			break;
		case 1:
			statisticsButton.setBackgroundResource(R.drawable.tab_bar_inactive);
			myLevelsButton.setBackgroundResource(R.drawable.tab_bar_active);
			completedLevelsButton.setBackgroundResource(R.drawable.tab_bar_inactive);
			
			statisticsContainer.setVisibility(View.GONE);
			completedLevelsContainer.setVisibility(View.GONE);
			myLevelsContainer.setVisibility(View.VISIBLE);
			
			if(!myLevelsLoaded) {
				myLevelsLoaded = true;
				getMyLevelsData();
			}
			break;
		case 2:
			statisticsButton.setBackgroundResource(R.drawable.tab_bar_inactive);
			myLevelsButton.setBackgroundResource(R.drawable.tab_bar_inactive);
			completedLevelsButton.setBackgroundResource(R.drawable.tab_bar_active);
			
			myLevelsContainer.setVisibility(View.GONE);
			statisticsContainer.setVisibility(View.GONE);
			completedLevelsContainer.setVisibility(View.VISIBLE);
			
			if(!completedLevelsLoaded) {
				completedLevelsLoaded = true;

				getCompletedLevelsData();
			}
			break;
		}
	}

	/**
	 * Hides the add-friend button at once and then posts the request; the reply is not examined,
	 * so the button stays hidden whatever the server answers.
	 */
	private void addFriend() {
		runOnUiThread(new Runnable() {

			@Override
			public void run() {
				LinearLayout friendsButton = (LinearLayout) findViewById(R.id.profile_friendsButton);
				friendsButton.setVisibility(View.GONE);
			}});
		
		PostURL postURL = new PostURL();

		postURL.Url = "https://" + ZallavioDB.getHostName() + "/add-friend.php";
		postURL.Params = new ArrayList<NameValuePair>();
		// Every request in this class sends the installation id as i; u is the profile's user id,
		// which is 0 for the own profile.
		postURL.Params.add(new BasicNameValuePair("i", ZallavioInstallation.getCurrentInstallation().getInstallationId()));
		postURL.Params.add(new BasicNameValuePair("u", userId + ""));
	
		HttpPostTask fetchTask = new HttpPostTask(new AsyncTaskCompleteListener<String>() {
			@Override
			public void onTaskComplete(String result, String callingURL) {
				
			}
		});
		
		fetchTask.execute(postURL);
	}

	/**
	 * Posts an unfollow request. Once a reply arrives, whatever it contains, it relabels the
	 * button to follow and makes the next click call startFollowing.
	 */
	private void stopFollowing() {
		PostURL postURL = new PostURL();

		postURL.Url = "https://" + ZallavioDB.getHostName() + "/unfollow.php";
		postURL.Params = new ArrayList<NameValuePair>();
		postURL.Params.add(new BasicNameValuePair("i", ZallavioInstallation.getCurrentInstallation().getInstallationId()));
		postURL.Params.add(new BasicNameValuePair("u", userId + ""));
	
		HttpPostTask fetchTask = new HttpPostTask(new AsyncTaskCompleteListener<String>() {
			@Override
			public void onTaskComplete(String result, String callingURL) {
				try {
					runOnUiThread(new Runnable() { 
						@Override
						public void run() {
							TextView followLabel = (TextView) findViewById(R.id.profile_followButtonLabel);
							followLabel.setText(getString(R.string.FOLLOW_BUTTON));
							
							LinearLayout followButton = (LinearLayout) findViewById(R.id.profile_followButton);
							followButton.setOnClickListener(new View.OnClickListener(){
								@Override
								public void onClick(View v) {
									startFollowing();
								}
							});
						}
					});
				}
				catch(Exception ex) {
				}
			}
		});
		
		fetchTask.execute(postURL);
	}
	
	/**
	 * Mirror of stopFollowing: after the follow request completes the label reads unfollow and the
	 * next click calls stopFollowing, so each completion rebinds the button for the opposite
	 * action.
	 */
	private void startFollowing() {
		PostURL postURL = new PostURL();

		postURL.Url = "https://" + ZallavioDB.getHostName() + "/follow.php";
		postURL.Params = new ArrayList<NameValuePair>();
		postURL.Params.add(new BasicNameValuePair("i", ZallavioInstallation.getCurrentInstallation().getInstallationId()));
		postURL.Params.add(new BasicNameValuePair("u", userId + ""));
	
		HttpPostTask fetchTask = new HttpPostTask(new AsyncTaskCompleteListener<String>() {
			@Override
			public void onTaskComplete(String result, String callingURL) {
				try {
					runOnUiThread(new Runnable() { 
						@Override
						public void run() {
							TextView followLabel = (TextView) findViewById(R.id.profile_followButtonLabel);
							followLabel.setText(getString(R.string.UNFOLLOW_BUTTON));
							
							LinearLayout followButton = (LinearLayout) findViewById(R.id.profile_followButton);
							followButton.setOnClickListener(new View.OnClickListener(){
								@Override
								public void onClick(View v) {
									stopFollowing();
								}
							});
						}
					});
				}
				catch(Exception ex) {
				}
			}
		});
		
		fetchTask.execute(postURL);
	}
	
	/**
	 * Fetches the profile as one JSON object and fills the name, friend and follow buttons, unread
	 * count, picture, level progress and the six statistics. A reply with an error key leaves the
	 * screen unchanged. A parse failure or a missing required key goes to the catch.
	 */
	private void getStatisticsData()
	{
		PostURL postURL = new PostURL();

		postURL.Url = "https://" + ZallavioDB.getHostName() + "/get-user-profile.php";
		postURL.Params = new ArrayList<NameValuePair>();
		postURL.Params.add(new BasicNameValuePair("i", ZallavioInstallation.getCurrentInstallation().getInstallationId()));
		postURL.Params.add(new BasicNameValuePair("u", userId + ""));
	
		HttpPostTask fetchTask = new HttpPostTask(new AsyncTaskCompleteListener<String>() {
			@Override
			public void onTaskComplete(String result, String callingURL) {
				try {
					JSONObject userJson = new JSONObject(result);
					
					if(!userJson.has("error"))
					{
						TextView userLabel = (TextView) findViewById(R.id.profile_settingsUsernameLabel);
						userLabel.setText(userJson.getString("username"));
						
						if(userId != 0) {
							// The add-friend button appears only when the reply has is_friend
							// equal to 0; otherwise it stays hidden as onCreate left it.
							if(userJson.has("is_friend") && userJson.getInt("is_friend") == 0) {
								LinearLayout friendsButton = (LinearLayout) findViewById(R.id.profile_friendsButton);
								friendsButton.setVisibility(View.VISIBLE);
								
								TextView friendsLabel = (TextView) findViewById(R.id.profile_friendsButtonLabel);
								friendsLabel.setText(getString(R.string.FRIENDS_ADD_BUTTON));
								
								LinearLayout friendButton = (LinearLayout) findViewById(R.id.profile_friendsButton);
								friendButton.setOnClickListener(new View.OnClickListener(){
									@Override
									public void onClick(View v) {
										addFriend();
									}
								});
							}
						}
						
						if(userId != 0) {
							// isFollowing is taken once from this reply; after a follow or
							// unfollow completes, those methods replace this click listener with
							// one for the opposite action.
							final boolean isFollowing = userJson.getInt("is_following") == 1;
							
							LinearLayout followButton = (LinearLayout) findViewById(R.id.profile_followButton);
							followButton.setVisibility(View.VISIBLE);
							
							TextView followLabel = (TextView) findViewById(R.id.profile_followButtonLabel);
							followLabel.setText((isFollowing ? getString(R.string.UNFOLLOW_BUTTON) : getString(R.string.FOLLOW_BUTTON)));
							
							LinearLayout followLayout = (LinearLayout) findViewById(R.id.profile_followButton);
							followLayout.setOnClickListener(new View.OnClickListener(){
								@Override
								public void onClick(View v) {
									if(isFollowing) {
										stopFollowing();
									}
									else {
										startFollowing();
									}
								}
							});
						}
						
						// The unread badge shows only on the own profile with a positive
						// messages_count; in every other case it is hidden.
						if(userId == 0 && userJson.getInt("messages_count") > 0) {
							((TextView)findViewById(R.id.profile_unreadCount)).setText(userJson.getInt("messages_count") + "");
							findViewById(R.id.profile_unreadCount).setVisibility(View.VISIBLE);
						}
						else {
							findViewById(R.id.profile_unreadCount).setVisibility(View.GONE);
						}
						
						// A profile_image_url wins; failing that, a Facebook id that is neither
						// empty nor 0 becomes a Graph picture URL. With neither, the image view is
						// left as it is.
						if(!userJson.isNull("profile_image_url")) {
							SquareImage userImage = (SquareImage) findViewById(R.id.profile_profileImageView);

							ImageCache.ImageCacheParams cacheParams = new ImageCache.ImageCacheParams(ProfileActivity.this, IMAGE_CACHE_DIR);
							 
							// Sizes the in-memory bitmap cache at 0.25 of the app's memory; cached
							// files go under IMAGE_CACHE_DIR.
							cacheParams.setMemCacheSizePercent(0.25f);

						    // The fetcher sizes decoded images to the view's current width.
						    mProfileImageFetcher = new ImageFetcher(ProfileActivity.this, userImage.getWidth());
						    mProfileImageFetcher.setLoadingImage(R.drawable.loading);
						    mProfileImageFetcher.addImageCache(cacheParams);
						    mProfileImageFetcher.loadImage(userJson.getString("profile_image_url"), userImage);
						}
						else if(!userJson.isNull("user_facebook_id") && !userJson.getString("user_facebook_id").equals("") && !userJson.getString("user_facebook_id").equals("0"))
						{
							SquareImage userImage = (SquareImage) findViewById(R.id.profile_profileImageView);

							ImageCache.ImageCacheParams cacheParams = new ImageCache.ImageCacheParams(ProfileActivity.this, IMAGE_CACHE_DIR);
							 
							cacheParams.setMemCacheSizePercent(0.25f);

						    mProfileImageFetcher = new ImageFetcher(ProfileActivity.this, userImage.getWidth());
						    mProfileImageFetcher.setLoadingImage(R.drawable.loading);
						    mProfileImageFetcher.addImageCache(cacheParams);
						    // Width and height are both the view's width, requesting a square
						    // picture for the SquareImage; redirect=true makes the URL lead
						    // straight to the image data.
						    mProfileImageFetcher.loadImage("https://graph.facebook.com/" + userJson.getString("user_facebook_id") + "/picture?width=" + userImage.getWidth() + "&height=" + userImage.getWidth() + "&redirect=true", userImage);
						}
						
						int myLevel = userJson.getInt("user_level");
	                    TextView levelLabel = (TextView) findViewById(R.id.profile_levelLabel);
	                    levelLabel.setText(myLevel + "");
	                    
	                    int myLevelEnd = userJson.getInt("my_level_end");
	                    double myLevelPercentage = userJson.getDouble("my_level_percent");
            			RankingProgressBar rankingProgressBar = (RankingProgressBar) findViewById(R.id.profile_rankingProgressBar);
            			// The bar takes my_level_percent from the server as it is; nothing is
            			// computed from the level counts.
            			rankingProgressBar.setValue(myLevelPercentage);
            			
	            		int totalLevelCompletes = userJson.getInt("level_completes");
	            		int totalMoves = userJson.getInt("total_moves");
	            		int totalCoins = userJson.getInt("total_coins");
	            		int totalCreatedLevels = userJson.getInt("created_levels");
	            		int userFriends = userJson.getInt("user_friends");

                    	TextView completedLevelsLabel = (TextView) findViewById(R.id.profile_levelStats_completedLevelsLabel);
                    	completedLevelsLabel.setText(totalLevelCompletes + "");
                    	
                    	TextView levelsLeftLabel = (TextView) findViewById(R.id.profile_levelStats_levelsLeftLabel);
                        // Levels left is my_level_end minus level_completes: 25 and 18 give 7.
                        levelsLeftLabel.setText((myLevelEnd - totalLevelCompletes) + "");
                        
                        final BlurredStats statTotalMoves = (BlurredStats) findViewById(R.id.profile_statTotalMoves);
                        statTotalMoves.setValue(totalMoves + "");
                        
                        final BlurredStats statTotalMovesPerLevel = (BlurredStats) findViewById(R.id.profile_statTotalMovesPerLevel);
                        // Per-level averages are rounded: 47 moves over 10 completed levels is 4.7
                        // and shows 5. With no completions the label shows 0 instead of dividing
                        // by zero.
                        statTotalMovesPerLevel.setValue(totalLevelCompletes > 0 ? Math.round((float) totalMoves / totalLevelCompletes) + "" : "0");
                        
                        final BlurredStats statTotalCoins = (BlurredStats) findViewById(R.id.profile_statTotalCoins);
                        statTotalCoins.setValue(totalCoins + "");
                        
                        final BlurredStats statTotalCoinsPerLevel = (BlurredStats) findViewById(R.id.profile_statTotalCoinsPerLevel);
                        // Same rounding for coins: 125 coins over 10 levels is 12.5, which
                        // Math.round takes up to 13.
                        statTotalCoinsPerLevel.setValue(totalLevelCompletes > 0 ? Math.round((float) totalCoins / totalLevelCompletes) + "" : "0");
                        
                        final BlurredStats statTotalLevels = (BlurredStats) findViewById(R.id.profile_statTotalLevels);
                        statTotalLevels.setValue(totalCreatedLevels + "");
                        
                        final BlurredStats statTotalFriends = (BlurredStats) findViewById(R.id.profile_statTotalFriends);
                        statTotalFriends.setValue(userFriends + "");
                        
                        (new Thread(new Runnable() {
                            @Override
                            public void run() {
	        					// A separate thread waits two seconds so the unlock button fades
	        					// in after the statistics are on screen; the button itself is
	        					// touched only through runOnUiThread.
	        					try {Thread.sleep(2000);} catch (InterruptedException e) {}
	            				
	            				ProfileActivity.this.runOnUiThread(new Runnable() { 
								    @Override
								    public void run() {
								    	showUnlockButton();
								    }	
	                            });
                            }
                        })).start();
					}
				} catch (Exception e) {
					// Showing the statistics tab again fetches again.
					statisticsLoaded = false;
					Toast.makeText(ProfileActivity.this, R.string.SETTING_SAVE_FAILED_UNKNOWN, Toast.LENGTH_LONG).show();
				}
			}
		});
		
		fetchTask.execute(postURL);
	}

	/**
	 * Chooses the menu for a long-pressed list: the own-levels menu only when this is the own
	 * profile and the view is the created-levels list, and the menu for other users' levels in
	 * every other case, completed levels included.
	 */
	@Override
	public void onCreateContextMenu(ContextMenu menu, View view, ContextMenu.ContextMenuInfo menuInfo) {
	  int menuRes = R.menu.menu_others_level;
	  
	  ListView myLevels = (ListView) findViewById(R.id.profile_myLevelsListView);
	  
	  if(userId == 0) {
		  if (view == myLevels) {
			menuRes = R.menu.menu_my_levels; 
		  }
	  }
	  
	  super.onCreateContextMenu(menu, view, menuInfo);
	  MenuInflater inflater = getMenuInflater();
	  inflater.inflate(menuRes, menu);
	}

	/**
	 * Dispatches the menu action with the row position; the helpers read currentPage to decide
	 * which list that position indexes. Unknown items go to the superclass, whose answer is
	 * returned.
	 */
	@Override
	public boolean onContextItemSelected(MenuItem item) {
		boolean result = true;
		
	    AdapterView.AdapterContextMenuInfo info = (AdapterView.AdapterContextMenuInfo) item.getMenuInfo();

	    switch(item.getItemId()){
	    case R.id.delete_level:
	    	deleteLevel(info.position);
	    	break;
	    case R.id.edit_level:
	    	editLevel(info.position);
	    	break;
	    case R.id.boost_level:
	    	boostLevel(info.position);
	    	break;
	    case R.id.audience_level:
	    	audienceLevel(info.position);
	    	break;
	    case R.id.report_level:
	    	reportLevel(info.position);
	    	break;
	    default:
	        result = super.onContextItemSelected(item);
	        break;
	    }
		
		return result;
	}
	
	/**
	 * Asks for confirmation first; only Yes calls doDeleteLevel, and because the dialog is not
	 * cancelable it closes only through one of its two buttons.
	 */
	private void deleteLevel(final int position) {
		AlertDialog.Builder builder = new AlertDialog.Builder(this);

		builder.setTitle(R.string.DELETE_LEVEL_TITLE)
				.setMessage(R.string.DELETE_LEVEL_TEXT).setCancelable(false)
				.setPositiveButton(getResources().getText(R.string.COMMON_YES),
						new DialogInterface.OnClickListener() {
							public void onClick(DialogInterface dialog, int id) {
								doDeleteLevel(position);
							}
						})
				.setNegativeButton(getResources().getText(R.string.COMMON_NO),
						new DialogInterface.OnClickListener() {
							public void onClick(DialogInterface dialog, int id) {
								
							}
						});

		AlertDialog alert = builder.create();

		alert.show();
	}
	
	/**
	 * Deletes only from the created-levels tab; on any other tab it returns without sending a
	 * request. On a success reply the list is cleared and reloaded from offset 0.
	 */
	private void doDeleteLevel(final int position) {
		CreatedLevel cl = null;
		
		if(currentPage == 1) {
			cl = createdLevels.get(position);
		}
		else {
			return;
		}
		
		PostURL postURL = new PostURL();

		postURL.Url = "https://" + ZallavioDB.getHostName() + "/delete-level.php";
		postURL.Params = new ArrayList<NameValuePair>();
		postURL.Params.add(new BasicNameValuePair("i", ZallavioInstallation.getCurrentInstallation().getInstallationId()));
		postURL.Params.add(new BasicNameValuePair("l", cl.LevelId + ""));
	
		HttpPostTask fetchTask = new HttpPostTask(new AsyncTaskCompleteListener<String>() {
			@Override
			public void onTaskComplete(String result, String callingURL) {
				try {
					JSONObject resultJson = new JSONObject(result);
					
					// A reply with success false leaves the list as it is.
					if(resultJson.getBoolean("success")) {
						createdLevels.clear();
						getMyLevelsData();
					}
				}
				catch(Exception ex) {
					Log.e("Words for Friends", ex.toString());
					// Cleared only when the reply fails; after a success the reload started
					// above owns the flag.
					loadingCreatedLevels = false;
				}
			}
		});
		
		fetchTask.execute(postURL);
	}
	
	/**
	 * Opens the level editor for the row's level id, and only while the created-levels tab is
	 * showing.
	 */
	private void editLevel(final int position) {
		if(currentPage == 1) {
			CreatedLevel cl = createdLevels.get(position);
			
			Intent editLevelIntent = new Intent(this, AddLevelActivity.class);
			editLevelIntent.putExtra("level_id", cl.LevelId);
			startActivity(editLevelIntent);
		}
	}
	
	/**
	 * Opens the boost purchase screen for the row's level, from the created-levels tab only.
	 */
	private void boostLevel(final int position) {
		if(currentPage == 1) {
			CreatedLevel cl = createdLevels.get(position);
			
			Intent boostLevelIntent = new Intent(this, PurchaseEgoBoostActivity.class);
			boostLevelIntent.putExtra("level_id", cl.LevelId);
			startActivity(boostLevelIntent);
		}
	}
	
	/**
	 * Opens the audience purchase screen for the row's level, from the created-levels tab only.
	 */
	private void audienceLevel(final int position) {
		if(currentPage == 1) {
			CreatedLevel cl = createdLevels.get(position);
			
			Intent audienceLevelIntent = new Intent(this, PurchaseLevelAudienceActivity.class);
			audienceLevelIntent.putExtra("level_id", cl.LevelId);
			startActivity(audienceLevelIntent);
		}
	}
	
	/**
	 * Reports a level from either level tab, reading the id from the list that matches
	 * currentPage; -1 marks that no id was found, and then no screen opens.
	 */
	private void reportLevel(final int position) {
		long levelId = -1;
		
		if(currentPage == 1) {
			CreatedLevel cl = createdLevels.get(position);
			levelId = cl.LevelId;
		}
		else if(currentPage == 2) {
			CompletedLevel cl = completedLevels.get(position);
			levelId = cl.LevelId;
		}
		else {
			return;
		}
		
		if(levelId != -1) {
			Intent reportLevelIntent = new Intent(this, ReportLevelActivity.class);
			reportLevelIntent.putExtra("level_id", levelId);
			startActivity(reportLevelIntent);
		}
	}
	
	/**
	 * Requests the next page of the shown user's created levels, starting at the current list
	 * size, and appends the parsed rows. The list is redrawn and the pull-to-refresh indicator
	 * stopped on success and on failure, and loadingCreatedLevels is cleared in the finally block
	 * either way.
	 */
	private void getMyLevelsData()
	{
		loadingCreatedLevels = true;
    	
    	if(createdLevels == null) {
            createdLevels = new ArrayList<CreatedLevel>();
    	}
    	
		PostURL postURL = new PostURL();

		postURL.Url = "https://" + ZallavioDB.getHostName() + "/get-my-levels.php";
		postURL.Params = new ArrayList<NameValuePair>();
		postURL.Params.add(new BasicNameValuePair("i", ZallavioInstallation.getCurrentInstallation().getInstallationId()));
		postURL.Params.add(new BasicNameValuePair("u", userId + ""));
		// The offset counts every row already held, banners included: with 20 rows the request
		// starts at offset 20.
		postURL.Params.add(new BasicNameValuePair("o", createdLevels.size() + ""));
	
		HttpPostTask fetchTask = new HttpPostTask(new AsyncTaskCompleteListener<String>() {
			@Override
			public void onTaskComplete(String result, String callingURL) {
				try {
					JSONArray levelsJson = new JSONArray(result);
					
					// Fewer than ten entries marks the last page: a reply of 7 after offset 20
					// sets the flag and the scroll listener stops loading. A reply of exactly ten
					// keeps paging, even if the next page turns out empty.
					createdLevelsEndReached = levelsJson.length() < 10;
					
            		for(int i=0;i<levelsJson.length();i++) {
            			JSONObject levelJson = levelsJson.getJSONObject(i);
            			
            			// Banner entries become placeholder rows with only IsBanner set, kept in
            			// order among the levels the adapter receives.
            			if((levelJson.has("banner") && levelJson.getBoolean("banner"))) {
            				CreatedLevel cl = new CreatedLevel();
            				cl.IsBanner = true;
            				
            				createdLevels.add(cl);
            			}
            			else {
	            			CreatedLevel cl = new CreatedLevel();
	            			cl.LevelId = levelJson.getLong("level_id");
	            			cl.UserId = levelJson.getLong("user_id");
	            			
	            			// user_facebook_id and profile_image_url are optional. The other
	            			// fields are required, and a missing one throws, ending the loop with
	            			// the rows parsed so far left in the list.
	            			if(!levelJson.isNull("user_facebook_id")) {
	            				cl.UserFacebookId = levelJson.getString("user_facebook_id");
	            			}
	            			
	                    	if(levelJson.has("profile_image_url") && !levelJson.isNull("profile_image_url")) {
		            			cl.ProfileImageUrl = levelJson.getString("profile_image_url");
	            	    	}
	            			
	            			cl.Username = levelJson.getString("username");
	            			cl.UserLevel = levelJson.getInt("user_level");
	            			cl.ImageUrl = levelJson.getString("image_url");
	            			cl.CreatedAtTime = levelJson.getLong("level_created");
	                    	cl.LevelCompletes = levelJson.getInt("level_completes");
	                    	cl.AvgMoves = levelJson.getInt("avg_moves");
	                    	cl.AvgCoins = levelJson.getInt("avg_coins");
	                    	cl.AvgRate = levelJson.getDouble("avg_rate");
	                    	
	                    	// Tags arrive as plain strings and are wrapped in Tag objects.
	                    	JSONArray tagsJson = levelJson.getJSONArray("tags");
	                    	
	                    	ArrayList<Tag> tags = new ArrayList<Tag>();
	                    	
	                    	for(int j=0;j<tagsJson.length();j++) {
	                    		String tag = tagsJson.getString(j);
	                    		
	                    		Tag t = new Tag();
	                    		t.Name = tag;
	                    		tags.add(t);
	                    	}
	                    	
	                    	cl.Tags = tags;
	                    	
							createdLevels.add(cl);
            			}
    				}
                	
                	// The adapter and the refresh layout are updated on the UI thread.
                	ProfileActivity.this.runOnUiThread(new Runnable() { 
	    	              @Override
	    	              public void run() {
	    	            	  refreshCreatedLevelsListView();
	  		        		  PullToRefreshLayout mCreatedPullToRefreshLayout = (PullToRefreshLayout) findViewById(R.id.profile_pullToRefreshCreated);
	  		        		  mCreatedPullToRefreshLayout.setRefreshComplete();
	    	              }
                	});
				}
				catch(Exception ex) {
					Log.e("Words for Friends", ex.toString());
					// On failure the list still redraws with any rows that were added, and the
					// refresh indicator is stopped so it does not keep spinning.
					refreshCreatedLevelsListView();
					((PullToRefreshLayout) findViewById(R.id.profile_pullToRefreshCreated)).setRefreshComplete();
				}
				finally {
					loadingCreatedLevels = false;
				}
			}
		});
		
		fetchTask.execute(postURL);
	}
	
	/**
	 * The first call creates the adapter over the shared createdLevels list and installs the
	 * scroll and click handling. Later calls only notify the adapter, because the new rows are
	 * already in the list it wraps.
	 */
	private void refreshCreatedLevelsListView() {
		ListView createdLevelsListView = (ListView) findViewById(R.id.profile_myLevelsListView);
    	
		if(createdLevelsAdapter == null) {
			createdLevelsAdapter = new CreatedLevelsAdapter(this, R.layout.created_level_view, createdLevels);
			createdLevelsListView.setAdapter(createdLevelsAdapter);
			
			createdLevelsListView.setOnScrollListener(new AbsListView.OnScrollListener() {

				@Override
				public void onScrollStateChanged(AbsListView view, int scrollState) {
					// Loads more once the last visible row is within two of the end: with 10 rows,
					// a scroll state change while index 8 is visible starts the next page, unless
					// the last page was reached or a load is pending.
					if (view.getLastVisiblePosition() >= (createdLevelsAdapter.getCount() - 2)) {
		    			  if(!createdLevelsEndReached && !loadingCreatedLevels) {
		    				  
		    				loadingCreatedLevels = true;
		    				  
		    				getMyLevelsData();
		    			  }
		    		  }
				}

				@Override
				public void onScroll(final AbsListView view, int firstVisibleItem, int visibleItemCount, int totalItemCount) {
				}});
			
			createdLevelsListView.setOnItemClickListener(new AdapterView.OnItemClickListener(){

				@Override
				public void onItemClick(AdapterView<?> parent, final View v, final int position, long id) {
					try {
						final CreatedLevel cl = createdLevels.get(position);

						final WordsInAPic wiap = (WordsInAPic)getApplicationContext();
						
						// startLevel decides whether the level may be played. If it returns false
						// a lock dialog is shown, and a purchase through it calls startLevel with
						// true and then opens the game.
						if(wiap.startLevel(cl.LevelId)) {
							Intent gameIntent = new Intent(ProfileActivity.this, GameActivity.class);
							gameIntent.putExtra("level_id", cl.LevelId);
							ProfileActivity.this.startActivityForResult(gameIntent, 1001);
						}
						else {
							// The dialog is also stored in locked so handlePurchaseResponse can
							// route its billing result.
							LevelLockedControl control = locked = new LevelLockedControl(ProfileActivity.this, (RelativeLayout) findViewById(R.id.rootLayout));
							control.setEventListener(new LevelLockedControl.LevelLockedControlEventListener() {
								@Override
								public void levelPurchased() {
									wiap.startLevel(cl.LevelId, true);
								
									Intent gameIntent = new Intent(ProfileActivity.this, GameActivity.class);
									gameIntent.putExtra("level_id", cl.LevelId);
									ProfileActivity.this.startActivityForResult(gameIntent, 1001);
								}
							});
							
							control.showDialog();
						}
					} catch (Exception e) {
						// A failure, such as a position outside the list, is reported as a short
						// toast with the exception message.
						Toast.makeText(getBaseContext(), e.getMessage(), Toast.LENGTH_SHORT).show();
					}
				}});
		}
	
		// Posted through runOnUiThread so the adapter is notified on the UI thread whatever thread
		// called this method.
		runOnUiThread(new Runnable() {
            @Override
            public void run() {
		    	createdLevelsAdapter.notifyDataSetChanged();
            }
		});
		
		// Makes long-pressing a row call onCreateContextMenu; this runs on every refresh, not only
		// when the adapter is created.
		registerForContextMenu(createdLevelsListView);
	}
	
	/**
	 * Same paging scheme as getMyLevelsData, for levels the shown user completed, and it also
	 * reads that user's moves and coins for each level. A failure here also shows a toast.
	 */
	private void getCompletedLevelsData()
	{
		loadingCompletedLevels = true;
    	
    	if(completedLevels == null) {
            completedLevels = new ArrayList<CompletedLevel>();
    	}
    	
		PostURL postURL = new PostURL();

		postURL.Url = "https://" + ZallavioDB.getHostName() + "/get-completed-levels.php";
		postURL.Params = new ArrayList<NameValuePair>();
		postURL.Params.add(new BasicNameValuePair("i", ZallavioInstallation.getCurrentInstallation().getInstallationId()));
		postURL.Params.add(new BasicNameValuePair("u", userId + ""));
		postURL.Params.add(new BasicNameValuePair("o", completedLevels.size() + ""));
		
		HttpPostTask fetchTask = new HttpPostTask(new AsyncTaskCompleteListener<String>() {
			@Override
			public void onTaskComplete(String result, String callingURL) {
				try {
					JSONArray levelsJson = new JSONArray(result);
					
					// Same end-of-list rule as for created levels: fewer than ten entries means no
					// further pages.
					completedLevelsEndReached = levelsJson.length() >= 10 ? false : true;
	
            		for(int i=0;i<levelsJson.length();i++) {
            			JSONObject levelJson = levelsJson.getJSONObject(i);
            			
            			if((levelJson.has("banner") && levelJson.getBoolean("banner"))) {
            				CompletedLevel cl = new CompletedLevel();
            				cl.IsBanner = true;
            				
            				completedLevels.add(cl);
            				
            				// Banner rows skip the field parsing below.
            				continue;
            			}
            			
            			CompletedLevel cl = new CompletedLevel();
            			cl.LevelId = levelJson.getLong("level_id");
            			cl.UserId = levelJson.getLong("user_id");
                    	
                    	if(!levelJson.isNull("user_facebook_id")) {
	            			cl.UserFacebookId = levelJson.getString("user_facebook_id");
                    	}
            			
                    	if(levelJson.has("profile_image_url") && !levelJson.isNull("profile_image_url")) {
	            			cl.ProfileImageUrl = levelJson.getString("profile_image_url");
                    	}
            			
            			cl.Username = levelJson.getString("username");
            			cl.UserLevel = levelJson.getInt("user_level");
            			cl.ImageUrl = levelJson.getString("image_url");
            			cl.CreatedAtTime = levelJson.getLong("level_created");
                    	cl.LevelCompletes = levelJson.getInt("level_completes");
                    	cl.AvgMoves = levelJson.getInt("avg_moves");
                    	cl.AvgCoins = levelJson.getInt("avg_coins");
                    	cl.AvgRate = levelJson.getDouble("avg_rate");
                    	// The moves and coins recorded for this user's own completion, stored next
                    	// to the level-wide averages above.
                    	cl.CompleteMoves = levelJson.getInt("completed_level_moves");
                    	cl.CompleteCoins = levelJson.getInt("completed_level_coins");
                    	
            			completedLevels.add(cl);
    				}
                	
                	ProfileActivity.this.runOnUiThread(new Runnable() { 
	    	              @Override
	    	              public void run() {
	    	            	  refreshCompletedLevelsListView();
	  		        		  PullToRefreshLayout mCompletedPullToRefreshLayout = (PullToRefreshLayout) findViewById(R.id.profile_pullToRefreshCompleted);
	  		        		  mCompletedPullToRefreshLayout.setRefreshComplete();
	    	              }
                	});
				}
				catch(Exception ex) {
					refreshCompletedLevelsListView();
					((PullToRefreshLayout) findViewById(R.id.profile_pullToRefreshCompleted)).setRefreshComplete();
					Toast.makeText(ProfileActivity.this, R.string.SETTING_SAVE_FAILED_UNKNOWN, Toast.LENGTH_LONG).show();
				}
				finally {
					loadingCompletedLevels = false;
				}
			}
		});
		
		fetchTask.execute(postURL);
	}
	
	/**
	 * Counterpart of refreshCreatedLevelsListView for the completed list, with the same first-call
	 * setup and later notify-only behaviour.
	 */
	private void refreshCompletedLevelsListView() {
		ListView completedLevelsListView = (ListView) findViewById(R.id.profile_completedLevelsListView);
    	
		if(completedLevelsAdapter == null) {
			completedLevelsAdapter = new CompletedLevelsAdapter(this, R.layout.completed_level_view, completedLevels);
			completedLevelsListView.setAdapter(completedLevelsAdapter);
			
			completedLevelsListView.setOnScrollListener(new AbsListView.OnScrollListener() {

				@Override
				public void onScrollStateChanged(AbsListView view, int scrollState) {
					// Same trigger as the created list: within two rows of the end, last page not
					// reached, no load pending.
					if (view.getLastVisiblePosition() >= (completedLevelsAdapter.getCount() - 2)) {
		    			  if(!completedLevelsEndReached && !loadingCompletedLevels) {
		    				  Log.e("Words for Friends", "Should load more");

		    				  loadingCompletedLevels = true;
		    				  
		    				  getCompletedLevelsData();
		    			  }
		    		  }
				}

				@Override
				public void onScroll(final AbsListView view, int firstVisibleItem, int visibleItemCount, int totalItemCount) {
				}});
			
			completedLevelsListView.setOnItemClickListener(new AdapterView.OnItemClickListener(){

				@Override
				public void onItemClick(AdapterView<?> parent, final View v, final int position, long id) {
					try {
						final CompletedLevel cl = completedLevels.get(position);

						final WordsInAPic wiap = (WordsInAPic)getApplicationContext();
						
						// Unlike the created list, a completed level opens the game whatever
						// startLevel returns, with no lock dialog.
						wiap.startLevel(cl.LevelId);
						
						Intent gameIntent = new Intent(ProfileActivity.this, GameActivity.class);
						gameIntent.putExtra("level_id", cl.LevelId);
						ProfileActivity.this.startActivityForResult(gameIntent, 1001);
					} catch (Exception e) {
						Toast.makeText(getBaseContext(), e.getMessage(), Toast.LENGTH_SHORT).show();
					}
				}});
		}
	
		runOnUiThread(new Runnable() {
            @Override
            public void run() {
		    	completedLevelsAdapter.notifyDataSetChanged();
            }
		});
		
		registerForContextMenu(completedLevelsListView);
	}
	
	/**
	 * Starts the analytics session and records a view of the profile screen each time the activity
	 * becomes visible.
	 */
	@Override
	public void onStart() {
		super.onStart();
		
		EasyTracker.getInstance().activityStart(this);
		EasyTracker.getTracker().sendView("Profile");
	}
	
	@Override
	public void onStop() {
		super.onStop();
		
		// Ends the analytics session started in onStart.
		EasyTracker.getInstance().activityStop(this);
	}
	
	/**
	 * Reports app activation to Facebook, refreshes the coin count, then redraws the current tab;
	 * a tab whose loaded flag was cleared by onActivityResult fetches again here.
	 */
	@Override
	public void onResume() {
	    super.onResume();
	    
	    // Facebook
	    AppEventsLogger.activateApp(this, getResources().getString(R.string.facebook_app_id));
        
    	// Coins
    	updateCoins();
	
	    // The first run shows tab 0 as onCreate did; later runs keep the tab the user left on.
	    if(!initiated) {
	    	initiated = true;
	    	loadTab(0);
	    }
	    else {
	    	loadTab(currentPage);
	    }
	}
	
	/**
	 * Opens a new coin store dialog over the root layout each time; the field keeps the latest one
	 * so its billing results can be routed.
	 */
	private void showStore() {
		store = new StoreControl(this, (RelativeLayout) findViewById(R.id.rootLayout));
		store.setEventListener(this);
		store.showDialog();
	}
	
	@Override
	public void coinsPurchased() {
		// Rereads the coins a second later, without holding the UI thread meanwhile.
		new Handler().postDelayed(new Runnable() {

			@Override
			public void run() {
				updateCoins();
			}}, 1000);
	}

	/**
	 * A cancelled coin purchase leaves nothing to update.
	 */
	@Override
	public void coinPurchaseCancelled() {
		
	}
	
	/**
	 * Billing results are consumed first. Any other result is passed to the superclass and the
	 * Facebook session, then all three loaded flags are cleared so that onResume, which follows an
	 * activity result, reloads the visible tab.
	 */
	@Override
	public void onActivityResult(int requestCode, int resultCode, Intent data) {
		if (!handlePurchaseResponse(requestCode, resultCode, data)) { // For IAB
			super.onActivityResult(requestCode, resultCode, data);

			if(Session.getActiveSession() != null) {
				Session.getActiveSession().onActivityResult(this, requestCode, resultCode, data);
			}

			statisticsLoaded = false;
			myLevelsLoaded = false;
			completedLevelsLoaded = false;
		}
	}
	
	/**
	 * Returns true when one of the billing helpers accepts the result. The store's helper is asked
	 * last and its answer returned as it is; with no store helper the result is treated as not for
	 * billing.
	 */
	@Override
	public boolean handlePurchaseResponse(int requestCode, int resultCode, Intent data) {
		// The statistics purchase and the lock dialog have helpers of their own.
		if((mHelper != null && mHelper.handleActivityResult(requestCode, resultCode, data))
				|| (locked != null && locked.mHelper != null && locked.mHelper.handleActivityResult(requestCode, resultCode, data))) {
			return true;
		}
		if(this.store != null && this.store.mHelper != null) {
			return this.store.mHelper.handleActivityResult(requestCode, resultCode, data);
		}
		else {
			return false;
		}
	}
	
	/**
	 * Shows the application's coin balance in the custom action bar; any exception is ignored and
	 * the previous text stays.
	 */
	private void updateCoins() {
		try {
			WordsInAPic wordsInAPic = (WordsInAPic) getApplicationContext();

			TextView tv = (TextView) getSupportActionBar().getCustomView().findViewById(R.id.actionBar_coinsText);
			tv.setText("" + wordsInAPic.getCoins());
		}
		catch(Exception ex) {
			
		}
	}
}
