/*
 * Shows the level picker screen. It has four tabs: the player's active levels as swipeable cards,
 * and paged lists of popular levels, friends' levels and search results. Each tab's data is
 * fetched by HTTP POST from the host that ZallavioDB.getHostName returns, and the JSON replies are
 * parsed into models. The tab buttons call loadTab, which swaps the visible container and then
 * either starts a fetch or redraws the list; onResume reopens the tab last shown, and after
 * onCreate that is the popular tab. Each fetch callback appends parsed entries to its tab's list,
 * sets an end flag when fewer than ten came back, and redraws through the matching refresh method.
 * Tapping a level asks the application to start it and opens the game screen, or shows a locked
 * dialog whose purchase starts it. Purchase results from the store and lock dialogs come back
 * through onActivityResult.
 */
package com.zallavio.wordsinapic.friends.activities;

import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.os.Handler;
import android.view.ContextMenu;
import android.view.Display;
import android.view.KeyEvent;
import android.view.MenuInflater;
import android.view.MenuItem;
import android.view.View;
import android.view.View.OnClickListener;
import android.view.WindowManager;
import android.view.inputmethod.EditorInfo;
import android.view.inputmethod.InputMethodManager;
import android.widget.AbsListView;
import android.widget.AbsListView.OnScrollListener;
import android.widget.AdapterView;
import android.widget.AdapterView.OnItemClickListener;
import android.widget.Button;
import android.widget.EditText;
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
import com.loopj.android.image.ImageFetcher;
import com.zallavio.wordsinapic.friends.R;
import com.zallavio.wordsinapic.friends.adapters.FriendLevelsAdapter;
import com.zallavio.wordsinapic.friends.adapters.PopularLevelsAdapter;
import com.zallavio.wordsinapic.friends.application.WordsInAPic;
import com.zallavio.wordsinapic.friends.controls.ActiveLevelView;
import com.zallavio.wordsinapic.friends.controls.CustomHorizontalScrollView;
import com.zallavio.wordsinapic.friends.controls.CustomHorizontalScrollView.CustomHorizontalScrollViewEventListener;
import com.zallavio.wordsinapic.friends.controls.LevelLockedControl;
import com.zallavio.wordsinapic.friends.controls.StoreControl;
import com.zallavio.wordsinapic.friends.dataaccess.AsyncTaskCompleteListener;
import com.zallavio.wordsinapic.friends.dataaccess.HttpPostTask;
import com.zallavio.wordsinapic.friends.dataaccess.PostURL;
import com.zallavio.wordsinapic.friends.models.ActiveLevel;
import com.zallavio.wordsinapic.friends.models.FriendLevel;
import com.zallavio.wordsinapic.friends.models.PopularLevel;
import com.zallavio.wordsinapic.friends.models.Tag;
import com.zallavio.wordsinapic.friends.qiiwidb.ZallavioDB;
import com.zallavio.wordsinapic.friends.qiiwidb.ZallavioInstallation;

import java.util.ArrayList;
import java.util.HashMap;

import org.apache.http.message.BasicNameValuePair;
import org.json.JSONArray;
import org.json.JSONObject;

import uk.co.senab.actionbarpulltorefresh.extras.actionbarsherlock.PullToRefreshLayout;
import uk.co.senab.actionbarpulltorefresh.library.ActionBarPullToRefresh;
import uk.co.senab.actionbarpulltorefresh.library.listeners.OnRefreshListener;

/**
 * Implements the store listener so a StoreControl opened from the coin button can report purchases
 * and cancellations, and so activity results can be routed to its helper.
 */
public class SelectLevelActivity extends SherlockActivity implements StoreControl.StoreControlEventListener
{
	/**
	 * Results of the last search. The list is null until the first search, then cleared in place
	 * at the start of every new search.
	 */
	private ArrayList<PopularLevel> searchLevels;
	/**
	 * Friend levels fetched so far, banner placeholders included, in server order. Row positions
	 * in the friends list view index this list directly. It is created on the first fetch and
	 * cleared in place by pull-to-refresh.
	 */
	private ArrayList<FriendLevel> friendLevels;
	/**
	 * Popular levels fetched so far, banners included, in server order. Context-menu and click
	 * positions index this list, and pull-to-refresh clears it in place.
	 */
	private ArrayList<PopularLevel> popularLevels;
	/**
	 * Index of the tab on show: 0 active, 1 popular, 2 friends, 3 search. It is set to 1 in
	 * onCreate, so onResume opens the popular tab first. reportLevel reads it to decide which list
	 * a row position belongs to.
	 */
	private int currentPage;
	/**
	 * Set on the first visit to the friends tab, so later visits only redraw. After that, further
	 * fetches come only from pull-to-refresh or scrolling near the end.
	 */
	private boolean friendLevelsLoaded;
	/**
	 * True once a friends reply held fewer than ten entries. While true, the scroll listener asks
	 * for no more pages.
	 */
	private boolean friendLevelsEndReached;
	/**
	 * Popular counterpart of friendLevelsLoaded: set on the first visit so later visits only
	 * redraw.
	 */
	private boolean popularLevelsLoaded;
	/**
	 * Popular counterpart of friendLevelsEndReached, read by the popular list's scroll listener.
	 */
	private boolean popularLevelsEndReached;
	/**
	 * Set from the size of each search reply in the same way as the other end flags.
	 */
	private boolean searchLevelsEndReached;
	
	/**
	 * Level ids, as decimal strings, of the cards already added to the active scroller.
	 * renderActiveLevel skips any id found here, so repeated fetches do not add duplicate cards.
	 * getActiveLevels removes the ids of cards it drops, so a level that becomes active again gets
	 * a fresh card.
	 */
	ArrayList<String> renderedIds = new ArrayList<String>();
	/**
	 * Created together with the profile fetcher when the first card is rendered, and shared by
	 * every card after that.
	 */
	private ImageFetcher mActiveLevelImageFetcher;
	private ImageFetcher mActiveProfileImageFetcher;
	/**
	 * Horizontal row holding one ActiveLevelView per active level. It is created with the scroller
	 * on the first visit to the active tab that finds at least one active level.
	 */
	private LinearLayout horizontalScrollViewContainer;
	/**
	 * Pages through the active cards one screen at a time. Its listener reports the page it
	 * settles on, and that page decides which bullet is highlighted.
	 */
	private CustomHorizontalScrollView horizontalScrollView;
	private HashMap<String, ActiveLevelView> activeLevelViews;
	private FriendLevelsAdapter friendLevelsAdapter;
	private PopularLevelsAdapter popularLevelsAdapter;
	private PopularLevelsAdapter searchLevelsAdapter;
	/**
	 * The store dialog opened most recently. It is kept so handlePurchaseResponse can pass
	 * activity results to its helper.
	 */
	private StoreControl store;
	/**
	 * The locked-level dialog opened most recently from any of the three lists, kept for the same
	 * reason as store.
	 */
	private LevelLockedControl locked;
	/**
	 * Marks a popular fetch in flight. It is set before the request, cleared in the callback's
	 * finally block, and checked by the scroll listener so paging does not stack requests.
	 */
	private boolean loadingPopularLevels;
	private boolean loadingFriendLevels;
	private boolean loadingSearchLevels;
	/**
	 * Guards only the active-levels request. Visiting the active tab again while a request is
	 * pending prunes cards but does not post a second request.
	 */
	private boolean loadingActiveLevels;
	/**
	 * Level id of the active card whose context menu is open, or -1 when the menu came from a list
	 * row or no menu is open.
	 */
	long currentLevelId = -1;
	
	/**
	 * Builds the action bar with a back button and a coin counter. It wires the four tab buttons
	 * to loadTab indices 0 to 3, the keyboard's search key to searchLevels, and pull-to-refresh to
	 * the popular and friends lists. No data is fetched here; the first fetch comes from onResume
	 * calling loadTab.
	 */
	@Override
    protected void onCreate(Bundle savedInstanceState)
    {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.select_level);
		
		getSupportActionBar().setBackgroundDrawable(getResources().getDrawable(R.drawable.action_bar_bg));
		getSupportActionBar().setDisplayShowTitleEnabled(false);
		getSupportActionBar().setDisplayShowCustomEnabled(true);
        
		getSupportActionBar().setIcon(android.R.color.transparent);
		
        ActionBar.LayoutParams layout = new ActionBar.LayoutParams(ActionBar.LayoutParams.MATCH_PARENT, ActionBar.LayoutParams.MATCH_PARENT);
        // Inflated without a parent because setCustomView attaches it below with full-width,
        // full-height action bar params.
        View view = getLayoutInflater().inflate(R.layout.action_bar_layout_back, null);

        getSupportActionBar().setCustomView(view, layout);
        
        Button actionBarButton = (Button) view.findViewById(R.id.actionBar_iconButton);
		actionBarButton.setOnClickListener(new OnClickListener()
        {
             public void onClick(View v)
             {
                 SelectLevelActivity.this.finish();
                 // Called right after finish so the closing screen slides out with these
                 // animations instead of the default transition.
                 overridePendingTransition(R.anim.anim_left_to_right_in, R.anim.anim_left_to_right_out);
             }
         });
		
		LinearLayout coinLayout = (LinearLayout) view.findViewById(R.id.actionBar_coinsButton);
		coinLayout.setOnClickListener(new OnClickListener()
        {
             public void onClick(View v)
             {
            	 SelectLevelActivity.this.showStore();
             }
        });
		
		RelativeLayout activeButton = (RelativeLayout) findViewById(R.id.selectLevel_activeButton);
		Button popularButton = (Button) findViewById(R.id.selectLevel_popularButton);
		RelativeLayout friendsButton = (RelativeLayout) findViewById(R.id.selectLevel_friendsButton);
		RelativeLayout searchButton = (RelativeLayout) findViewById(R.id.selectLevel_searchButton);
		
		activeButton.setOnClickListener(new OnClickListener()
        {
             public void onClick(View v)
             {
            	 SelectLevelActivity.this.loadTab(0);
             }
        });
		
		popularButton.setOnClickListener(new OnClickListener()
        {
             public void onClick(View v)
             {
            	 SelectLevelActivity.this.loadTab(1);
             }
        });
		
		friendsButton.setOnClickListener(new OnClickListener()
        {
             public void onClick(View v)
             {
            	 SelectLevelActivity.this.loadTab(2);
             }
        });
		
		searchButton.setOnClickListener(new OnClickListener()
        {
             public void onClick(View v)
             {
            	 SelectLevelActivity.this.loadTab(3);
             }
        });
		
		EditText editTextSearch = (EditText) findViewById(R.id.selectLevel_editTextSearch);
		// Only the IME search action starts a search and reports the event as handled. Any other
		// action returns false and is left to the default handling.
		editTextSearch.setOnEditorActionListener(new TextView.OnEditorActionListener()
		{
		        @Override
		        public boolean onEditorAction(TextView v, int actionId, KeyEvent event)
		        {
		                boolean result = false;
		                switch (actionId)
		                {
		                    case EditorInfo.IME_ACTION_SEARCH:
		                    	SelectLevelActivity.this.searchLevels();
		                            result = true;
		                            break;
		                    default:
		                            break;
		                }
		                return result;
		        }
		});
		
		PullToRefreshLayout mPopularPullToRefreshLayout = (PullToRefreshLayout) findViewById(R.id.selectLevel_pullToRefreshPopular);
		// Pulling the popular list clears it first, so getCurrentPopularLevelCount returns 0 and
		// the fetch asks for offset 0 again. The list is cleared in place, so the field keeps the
		// same object that was handed to the adapter.
		ActionBarPullToRefresh.from(this)
        .theseChildrenArePullable(new int[] { R.id.selectLevel_popularListView })
        .listener(new OnRefreshListener() {
            @Override
            public void onRefreshStarted(View view) {
            	if (SelectLevelActivity.this.popularLevels != null)
            	{
            		SelectLevelActivity.this.popularLevels.clear();
            	}
            	SelectLevelActivity.this.getPopularLevelsData();
            }
        })
        .setup(mPopularPullToRefreshLayout);
		
		PullToRefreshLayout mFriendsPullToRefreshLayout = (PullToRefreshLayout) findViewById(R.id.selectLevel_pullToRefreshFriends);
		// Same pull-to-refresh setup for the friends list: the list is cleared in place, so the
		// next request starts again from offset 0.
		ActionBarPullToRefresh.from(this)
        .theseChildrenArePullable(new int[] { R.id.selectLevel_friendsListView })
        .listener(new OnRefreshListener() {
            @Override
            public void onRefreshStarted(View view) {
            	if (SelectLevelActivity.this.friendLevels != null)
            	{
            		SelectLevelActivity.this.friendLevels.clear();
            	}
            	SelectLevelActivity.this.getFriendLevelsData();
            }
        })
        .setup(mFriendsPullToRefreshLayout);
		
		// The popular tab is the starting tab; onResume passes this value to loadTab.
		currentPage = 1;
	}
	
	/**
	 * Starts analytics tracking for this screen and records a view under the name "Select level";
	 * onStop ends the tracking.
	 */
	@Override
	public void onStart()
	{
		super.onStart();
		EasyTracker.getInstance().activityStart(this);
		EasyTracker.getTracker().sendView("Select level");
	}

	@Override
	public void onStop()
	{
		super.onStop();
		EasyTracker.getInstance().activityStop(this);
	}
	
	/**
	 * Runs on every return to the screen, including after a game screen closes. It updates the
	 * active-level badge, reloads the tab last shown, resyncs the bullets with the scroller's
	 * page, and rereads the coin count.
	 */
	@Override
	public void onResume()
	{
		super.onResume();
		
		AppEventsLogger.activateApp(this, getResources().getString(R.string.facebook_app_id));
		
		WordsInAPic wordsInAPic = (WordsInAPic)getApplicationContext(); 
		long [] activeLevels = wordsInAPic.getActiveLevels();

		((TextView) findViewById(R.id.selectLevel_activeCount)).setText("" + activeLevels.length);
		// A count of zero hides the badge instead of showing "0".
		if (activeLevels.length == 0)
		{
			findViewById(R.id.selectLevel_activeCount).setVisibility(View.GONE);
		}
		else
		{
			findViewById(R.id.selectLevel_activeCount).setVisibility(View.VISIBLE);
		}
		// On tab 0 this refetches active level info and prunes cards. On tabs 1 and 2 it only
		// redraws once their first fetch has happened. On tab 3 it redraws the last results.
		this.loadTab(currentPage);
		// The scroller exists only after the active tab has been opened with at least one active
		// level.
		if (horizontalScrollView != null)
		{
			this.refreshBullets(horizontalScrollView.getActiveItem());
		}
		
		this.updateCoins();
	}
	
	/**
	 * Marks the bullet at index page active and every other bullet inactive. A page outside 0 to
	 * childCount-1 leaves all of them inactive. Example: with three bullets, page 1 gives
	 * inactive, active, inactive.
	 */
	private void refreshBullets(int page)
	{
		LinearLayout bulletsContainer = (LinearLayout) findViewById(R.id.selectLevel_activeBulletsContainer);
		for (int i = 0; i < bulletsContainer.getChildCount(); i++)
		{
			LinearLayout bullet = (LinearLayout)bulletsContainer.getChildAt(i);
			if (i == page)
			{
				bullet.setBackgroundDrawable(getResources().getDrawable((R.drawable.bullet_active)));
			}
			else
			{
				bullet.setBackgroundDrawable(getResources().getDrawable((R.drawable.bullet_inactive)));
			}
		}		
	}
	
	/**
	 * Creates a new store dialog on the root layout on every call. It is stored in store and this
	 * activity is registered as its listener, so coin purchases and activity results come back
	 * here.
	 */
	private void showStore()
    {
    	this.store = new StoreControl(this, (RelativeLayout)findViewById(R.id.rootLayout));
    	this.store.setEventListener(this);
    	this.store.showDialog();
    }
	
	/**
	 * Called by the store once coins have been bought.
	 */
	@Override
	public void coinsPurchased()
	{
		// Rereads the coin count shown in the action bar one second later, without holding the UI
		// thread meanwhile.
		new Handler().postDelayed(new Runnable() 
		{
		     public void run()
		     {		    	 
		    		SelectLevelActivity.this.updateCoins();
		     }
		}, 1000);
	}
	
	/**
	 * A cancelled purchase leaves the coin count as it was, so nothing is redrawn.
	 */
	@Override
	public void coinPurchaseCancelled()
	{
		
	}
	
	@Override
	public void onActivityResult(int requestCode, int resultCode, Intent data)
	{
		// handlePurchaseResponse runs first. A result that a purchase helper consumes is not
		// passed to the base class or to the session as well.
		if (!this.handlePurchaseResponse(requestCode,  resultCode,  data))
		{
			super.onActivityResult(requestCode, resultCode, data);
			if (Session.getActiveSession() != null)
			{
	    		Session.getActiveSession().onActivityResult(this, requestCode, resultCode, data);
			}
		}
	}
	
	/**
	 * The check short-circuits: the lock dialog's helper is asked only when the store's helper is
	 * absent or did not consume the result.
	 */
	@Override
	public boolean handlePurchaseResponse(int requestCode, int resultCode, Intent data)
	{
		// True only when a store or a lock dialog has been opened and its helper consumed this result. Otherwise
		// the result goes on to the default handling and the Facebook session.
		return (this.store != null && this.store.mHelper != null && this.store.mHelper.handleActivityResult(requestCode, resultCode, data))
			|| (locked != null && locked.mHelper != null && locked.mHelper.handleActivityResult(requestCode, resultCode, data));
	}
	
	/**
	 * Writes the application's coin total into the coin text of the action bar's custom view. Any
	 * exception is swallowed, and the old text stays on screen.
	 */
	private void updateCoins()
	{
		try
		{
			WordsInAPic wordsInAPic = (WordsInAPic)getApplicationContext(); 
			View mActionBarCustomView = getSupportActionBar().getCustomView();
			TextView tv = (TextView) mActionBarCustomView.findViewById(R.id.actionBar_coinsText);
			tv.setText("" + wordsInAPic.getCoins());
		}
		catch (Exception e)
		{
			
		}
	}
	
	/**
	 * Every context menu inflates the same menu resource. When the menu opens on an active card,
	 * the card's level id is remembered, because a card is not a list row and gives no adapter
	 * position. For any other view the id is reset to -1.
	 */
	@Override
    public void onCreateContextMenu(ContextMenu menu, View v,
                                    ContextMenu.ContextMenuInfo menuInfo) {
        super.onCreateContextMenu(menu, v, menuInfo);
        MenuInflater inflater = getMenuInflater();
        inflater.inflate(R.menu.menu_others_level, menu);

        // This is an exact class comparison, so only a view whose class is ActiveLevelView itself
        // counts as a card.
        if (v.getClass() == ActiveLevelView.class)
        {
        	ActiveLevelView alv = (ActiveLevelView)v;
        	this.currentLevelId = alv.getLevelId();
        }
        else
        {
            this.currentLevelId = -1;
        }
    }
	
	/**
	 * When a card's id was remembered, that level is reported whatever item was chosen, and the id
	 * is then reset to -1. For list rows only the report item acts: the level is looked up by row
	 * position in the list of the tab on show.
	 */
	@Override
    public boolean onContextItemSelected(MenuItem item)
	{
        // The menu info is used only in the list-row branch, where it carries the position of the
        // long-pressed row.
        AdapterView.AdapterContextMenuInfo info = (AdapterView.AdapterContextMenuInfo) item
                .getMenuInfo();
        
        if (this.currentLevelId != -1)
        {
        	this.reportLevelId(this.currentLevelId);
        	this.currentLevelId = -1;
        }
        else
        {
	        switch (item.getItemId())
			 {
				 case R.id.report_level:
				 	reportLevel(info.position);
	                return true;
	
				 default:
				        break;
			 }
        }

        // Returning false leaves unhandled items to other handlers.
        return false;
    }
	
	/**
	 * Maps a row position to a level id using currentPage: 1 popular, 2 friends, 3 search. On tab
	 * 0, or any other value, levelId stays -1 and nothing is reported. Positions count banner rows
	 * too, because banners are stored as entries in the same lists.
	 */
	private void reportLevel(int position)
	{
		long levelId = -1;
		if (this.currentPage == 1)
		{
			PopularLevel pl = this.popularLevels.get(position);
			levelId = pl.LevelId;
		}
		else if (this.currentPage == 2)
		{
			FriendLevel fl = this.friendLevels.get(position);
			levelId = fl.LevelId;
		}
		else if (this.currentPage == 3)
		{
			PopularLevel sl = this.searchLevels.get(position);
			levelId = sl.LevelId;
		}
		
		if (levelId != -1)
		{
			this.reportLevelId(levelId);
		}
	}
	
	/**
	 * Opens the report screen, passing the level id under the extra "level_id".
	 */
	private void reportLevelId(long levelId)
	{
		Intent reportLevelIntent =
		 		new Intent(SelectLevelActivity.this,
		 					ReportLevelActivity.class);
		reportLevelIntent.putExtra("level_id", levelId);
        startActivity(reportLevelIntent);
	}
	
	/**
	 * Switches to the given tab: 0 active, 1 popular, 2 friends, 3 search. It hides the keyboard,
	 * marks the chosen button active and the others inactive, shows only the matching container,
	 * and then loads or redraws its content. An index outside 0 to 3 hides the keyboard and
	 * updates currentPage, but leaves the buttons and containers unchanged.
	 */
	private void loadTab(int index)
	{
		// getCurrentFocus returns null when no view has focus. The exception that follows is
		// caught, so switching tabs goes ahead whether or not the keyboard could be hidden.
		try
		{
			InputMethodManager inputManager = (InputMethodManager)
			         this.getSystemService(Context.INPUT_METHOD_SERVICE); 

			inputManager.hideSoftInputFromWindow(this.getCurrentFocus().getWindowToken(), 
			         InputMethodManager.HIDE_NOT_ALWAYS);
		}
		catch (Exception e)
		{
			
		}
		// Stored before the switch, so reportLevel and the next onResume see the new tab.
		currentPage = index;
		RelativeLayout activeButton = (RelativeLayout) findViewById(R.id.selectLevel_activeButton);
		Button popularButton = (Button) findViewById(R.id.selectLevel_popularButton);
		RelativeLayout friendsButton = (RelativeLayout) findViewById(R.id.selectLevel_friendsButton);
		RelativeLayout searchButton = (RelativeLayout) findViewById(R.id.selectLevel_searchButton);
		
		RelativeLayout activeContainer = (RelativeLayout) findViewById(R.id.selectLevel_activeContainer);
		RelativeLayout popularContainer = (RelativeLayout) findViewById(R.id.selectLevel_popularContainer);
		RelativeLayout friendsContainer = (RelativeLayout) findViewById(R.id.selectLevel_friendsContainer);
		RelativeLayout searchContainer = (RelativeLayout) findViewById(R.id.selectLevel_searchContainer);
		switch(index)
		{
			case 0:
				activeButton.setBackgroundResource(R.drawable.tab_bar_active);
				popularButton.setBackgroundResource(R.drawable.tab_bar_inactive);
				friendsButton.setBackgroundResource(R.drawable.tab_bar_inactive);
				searchButton.setBackgroundResource(R.drawable.tab_bar_inactive);
				popularContainer.setVisibility(View.GONE);
				friendsContainer.setVisibility(View.GONE);
				searchContainer.setVisibility(View.GONE);
				activeContainer.setVisibility(View.VISIBLE);
				// Active levels are refetched on every visit, not only on the first as with tabs 1
				// and 2.
				getActiveLevels();
				break;
			case 1:
				activeButton.setBackgroundResource(R.drawable.tab_bar_inactive);
				popularButton.setBackgroundResource(R.drawable.tab_bar_active);
				friendsButton.setBackgroundResource(R.drawable.tab_bar_inactive);
				searchButton.setBackgroundResource(R.drawable.tab_bar_inactive);
				activeContainer.setVisibility(View.GONE);
				friendsContainer.setVisibility(View.GONE);
				searchContainer.setVisibility(View.GONE);
				popularContainer.setVisibility(View.VISIBLE);
				// The first visit fetches page one. The flag is set before the fetch, so a second
				// tap while the request is out does not start another.
				if (!popularLevelsLoaded)
				{
					popularLevelsLoaded = true;
					getPopularLevelsData();
				}
				else
				{
					// Later visits only redraw the list already held.
					this.runOnUiThread(new Runnable() 
					{
					     public void run() 
					     {
					    	 refreshPopularLevelsListView();
					     }
					});
				}
				break;
			case 2:
				activeButton.setBackgroundResource(R.drawable.tab_bar_inactive);
				popularButton.setBackgroundResource(R.drawable.tab_bar_inactive);
				friendsButton.setBackgroundResource(R.drawable.tab_bar_active);
				searchButton.setBackgroundResource(R.drawable.tab_bar_inactive);
				activeContainer.setVisibility(View.GONE);
				popularContainer.setVisibility(View.GONE);
				searchContainer.setVisibility(View.GONE);
				friendsContainer.setVisibility(View.VISIBLE);
				if (!friendLevelsLoaded)
				{
					friendLevelsLoaded = true;
					getFriendLevelsData();
				}
				else
				{
					this.runOnUiThread(new Runnable() 
					{
					     public void run() 
					     {
					    	 refreshFriendLevelsListView();
					     }
					});
				}
				break;
			case 3:
				activeButton.setBackgroundResource(R.drawable.tab_bar_inactive);
				popularButton.setBackgroundResource(R.drawable.tab_bar_inactive);
				friendsButton.setBackgroundResource(R.drawable.tab_bar_inactive);
				searchButton.setBackgroundResource(R.drawable.tab_bar_active);
				activeContainer.setVisibility(View.GONE);
				popularContainer.setVisibility(View.GONE);
				friendsContainer.setVisibility(View.GONE);
				searchContainer.setVisibility(View.VISIBLE);
				// The search tab never fetches by itself. It redraws the last results, and before
				// the first search it shows nothing.
				this.runOnUiThread(new Runnable() 
				{
				     public void run() 
				     {
				    	 refreshSearchLevelsListView();
				     }
				});
				break;
		}
	}
	
	/**
	 * Joins the numbers with sSep between them and nothing at the ends. Example: {5, 12, 40} with
	 * "," gives "5,12,40"; an empty array gives an empty string.
	 */
	public static String strJoin(long[] aArr, String sSep)
	{
	    StringBuilder sbStr = new StringBuilder();
	    int il = aArr.length;
	    for (int i = 0; i < il; i++)
	    {
	        if (i > 0)
	            sbStr.append(sSep);
	        sbStr.append(aArr[i]);
	    }
	    return sbStr.toString();
	}
	
	/**
	 * Calls the server with the active levels so that it can be fetched.
	 */
	private void getActiveLevels()
	{
		// Brings the active tab in line with the application's active level ids in three steps.
		// First it rebuilds the bullets when their count changed. Then it drops cards whose level
		// is no longer active. Finally it posts the ids and adds a card for each returned level
		// not yet shown.
		WordsInAPic wiap = (WordsInAPic)getApplicationContext();
		long[] activeLevels = wiap.getActiveLevels();
		
		LinearLayout bulletsContainer = (LinearLayout) findViewById(R.id.selectLevel_activeBulletsContainer);
		// With no active levels, all cards and bullets are removed, and the cards' ids with them so
		// a level that becomes active again gets a new card.
		if (activeLevels.length == 0)
		{
			if (horizontalScrollViewContainer != null)
			{
				horizontalScrollViewContainer.removeAllViews();
			}
			this.renderedIds.clear();
			bulletsContainer.removeAllViews();
		}
		else
		{
			// Bullets are rebuilt only when the count differs. A different set of ids of the same
			// size keeps the existing bullets.
			if (bulletsContainer.getChildCount() != activeLevels.length)
			{
				bulletsContainer.removeAllViews();
				for (int i = 0; i < activeLevels.length; i++)
				{
					LinearLayout bullet = new LinearLayout(this);
					// Each new bullet starts active; the refreshBullets call after the loop
					// highlights only the current page.
					bullet.setBackgroundDrawable(getResources().getDrawable(R.drawable.bullet_active));
					bulletsContainer.addView(bullet);
					// Sizes are in dp scaled by screen density. With a density of 2.0, each bullet
					// is 20 by 20 pixels with 4-pixel margins on every side.
					final float scale = getResources().getDisplayMetrics().density;
					LinearLayout.LayoutParams lp = new LinearLayout.LayoutParams((int)(10*scale), (int)(10*scale));
					lp.setMargins((int)(2*scale), (int)(2*scale), (int)(2*scale), (int)(2*scale));
					bullet.setLayoutParams(lp);
				}
				
				// Before the scroller exists, page 0 is highlighted.
				this.refreshBullets(this.horizontalScrollView != null ? this.horizontalScrollView.getActiveItem() : 0);
			}
			
			RelativeLayout scrollViewContainer = (RelativeLayout) findViewById(R.id.selectLevel_activeScrollViewContainer);
			
			// The scroller and its row are built only once, with the active level count and
			// container width of that moment. setMaxItem below keeps the count current on later
			// visits.
			if (horizontalScrollView == null)
			{
				horizontalScrollView = new CustomHorizontalScrollView(this, activeLevels.length, scrollViewContainer.getWidth());
				horizontalScrollView.setHorizontalScrollBarEnabled(false);
				horizontalScrollViewContainer = new LinearLayout(this);
				horizontalScrollViewContainer.setOrientation(LinearLayout.HORIZONTAL);
				horizontalScrollView.addView(horizontalScrollViewContainer);
				horizontalScrollView.setEventListener(new CustomHorizontalScrollViewEventListener()
				{
					 public void scrolledTo(int page)
					 {
						 SelectLevelActivity.this.refreshBullets(page);
					 }
				});
				scrollViewContainer.addView(horizontalScrollView);
			}
			
			horizontalScrollView.setMaxItem(activeLevels.length); 
			
			// Each existing card is checked against the current ids by a linear scan. Cards whose
			// level is gone are removed together with their id in renderedIds.
			for (int i = 0; i < horizontalScrollViewContainer.getChildCount(); i++)
			{
				ActiveLevelView alv = (ActiveLevelView)horizontalScrollViewContainer.getChildAt(i);
				boolean isActive = false;
				long levelId = alv.getLevelId();
				for (int j = 0; j < activeLevels.length; j++)
				{
					if (activeLevels[j] == levelId)
					{
						isActive = true;
						break;
					}
				}
				
				if (!isActive)
				{
					this.renderedIds.remove("" + levelId);
					horizontalScrollViewContainer.removeView(alv);
					// The next card has moved into index i, so it is checked next.
					i--;
				}
				else
				{
					// Cards that are still active redraw their images on each visit.
					alv.renderImages();
				}
			}

			// One request at a time: while a reply is pending, this visit only prunes cards.
			if (!this.loadingActiveLevels)
			{
			
				this.loadingActiveLevels = true;
				PostURL url = new PostURL();
				// Posts the comma-joined ids under "l" and the installation id under "i".
				url.Url = "https://" + ZallavioDB.getHostName() + "/get-active-levels-info.php";
				url.Params = new ArrayList<>();
				url.Params.add(new BasicNameValuePair("l", strJoin(activeLevels, ",")));
				url.Params.add(new BasicNameValuePair("i", ZallavioInstallation.getCurrentInstallation().getInstallationId()));
				
				HttpPostTask fetchTask = new HttpPostTask(new AsyncTaskCompleteListener<String>() {
					public void onTaskComplete(String result, String urlString)
					{
							try
							{
								// The reply is an array with one object per level, and objects
								// that carry an "error" key get no card. The required fields use
								// get calls that throw when a field is missing; parsing then
								// stops, and the cards already added stay on screen.
								JSONArray activeLevelsJson = new JSONArray(result);
								for (int i = 0; i < activeLevelsJson.length(); i++)
								{
									JSONObject levelJson = activeLevelsJson.getJSONObject(i);
									if (!levelJson.has("error"))
									{
										ActiveLevel activeLevel = new ActiveLevel();
										activeLevel.LevelId = levelJson.getLong("level_id");
										activeLevel.UserId = levelJson.getLong("user_id");
										// isNull is also true when the key is absent, so
										// user_facebook_id is optional. profile_image_url is
										// checked for presence as well before it is read.
										if (!levelJson.isNull("user_facebook_id"))
										{
											activeLevel.UserFacebookId = levelJson.getString("user_facebook_id");
										}
										if (levelJson.has("profile_image_url") && !levelJson.isNull("profile_image_url"))
										{
											activeLevel.ProfileImageUrl = levelJson.getString("profile_image_url");
										}
										activeLevel.Username = levelJson.getString("username");
										activeLevel.UserLevel = levelJson.getInt("user_level");
										activeLevel.UserFriends = levelJson.getInt("user_friends");
										activeLevel.UserCreatedLevels = levelJson.getInt("user_levels");
										activeLevel.ImageUrl = levelJson.getString("image_url");
										activeLevel.CreatedAtTime = levelJson.getLong("level_created");
										activeLevel.LevelCompletes = levelJson.getInt("level_completes");
										activeLevel.AvgMoves = levelJson.getInt("avg_moves");
										activeLevel.AvgCoins = levelJson.getInt("avg_coins");
										activeLevel.AvgRate = levelJson.getDouble("avg_rate");
										SelectLevelActivity.this.renderActiveLevel(activeLevel);
									}
								}
							}
							catch (Exception e)
							{
							} finally
							{
								// Cleared whether parsing succeeded or not, so the next visit can
								// post again.
								SelectLevelActivity.this.loadingActiveLevels = false;
							}
					}
				});
				fetchTask.execute(new PostURL[] {url});
			}
		}
	}
	
	/**
	 * Adds a card as wide as the screen for a level, unless a card with its id is already shown.
	 * Each card gets the context menu, the two shared image fetchers and a click handler. The
	 * click starts the level and opens the game screen with request code 1001.
	 */
	private void renderActiveLevel(ActiveLevel activeLevel)
	{
		// Both fetchers are made on the first card, the first passed 1024 and the second 150.
		// Checking only the first covers both because they are always assigned together.
		if (this.mActiveLevelImageFetcher == null)
		{
			this.mActiveLevelImageFetcher = ((WordsInAPic) getApplicationContext()).getImageFetcher(1024);
			this.mActiveProfileImageFetcher = ((WordsInAPic) getApplicationContext()).getImageFetcher(150);
		}
		
		if (activeLevelViews == null)
		{
			activeLevelViews = new HashMap<String, ActiveLevelView>();
		}
		
		WindowManager wm = (WindowManager)getSystemService(Context.WINDOW_SERVICE);
		Display display = wm.getDefaultDisplay();
		// The screen width is read on every call and used both as the scroller's item width and as
		// the card's width, so one card fills one page.
		int screenWidth = display.getWidth();
		
		
		this.horizontalScrollView.setItemWidth(screenWidth);
		
		long thisLevelId = activeLevel.LevelId;
		
		// The id is compared and stored as a string, and it is recorded before the card is built.
		if (!this.renderedIds.contains("" + thisLevelId))
		{
			this.renderedIds.add("" + thisLevelId);

			final ActiveLevelView alv = new ActiveLevelView(this, activeLevel);
			this.registerForContextMenu(alv);
			alv.setLevelImageFetcher(SelectLevelActivity.this.mActiveLevelImageFetcher);
			alv.setProfileImageFetcher(SelectLevelActivity.this.mActiveProfileImageFetcher);
			alv.setActivity(this);
			// Adding the card first gives it LinearLayout params from this row, which the cast
			// below needs before the width can be set.
			SelectLevelActivity.this.horizontalScrollViewContainer.addView(
					alv);
			
			LinearLayout.LayoutParams lp = (LinearLayout.LayoutParams)alv.getLayoutParams();
			lp.width = screenWidth;
			alv.setLayoutParams(lp);
			
			alv.setOnClickListener(new OnClickListener()
	        {
	             public void onClick(View v)
	             {
	            	 long levelId = ((ActiveLevelView)v).getLevelId();
	            	 WordsInAPic wiap = (WordsInAPic)getApplicationContext();
	            	 // A card click opens the game directly, without the locked dialog that list
	            	 // rows can show.
	            	 wiap.startLevel(levelId);
	            	 Intent gameIntent =
				 		new Intent(SelectLevelActivity.this,
				 					GameActivity.class);
	            	 gameIntent.putExtra("level_id", levelId);
	                 startActivityForResult(gameIntent, 1001);
	             }
           });
			
			
			alv.setLevelId(thisLevelId);
			alv.renderActiveLevel();
		}
		
	}
	
	/**
	 * Counts the entries that are not banners. This count is the offset sent as "o" for the next
	 * page. Example: 21 entries, one of them a banner, give 20.
	 */
	private int getCurrentFriendLevelCount()
	{
		int i = 0;
		if (friendLevels != null)
		{
			for (FriendLevel fl : this.friendLevels)
			{
				if (!fl.IsBanner) 
				{
					i++;
				}
			}
		}
		
		return i;
	}
	
	/**
	 * Fetches the next page of up to ten friend levels, starting at the non-banner count. It
	 * appends them to friendLevels, redraws the list and ends any pull-to-refresh animation.
	 */
	private void getFriendLevelsData()
	{
		// Set here as well as by the scroll listener, so fetches started by the tab or by a pull
		// also block paging.
		this.loadingFriendLevels = true;
		// Created on the first call, so that refreshFriendLevelsListView hands this list to the
		// adapter it builds.
		if (friendLevels == null)
		{
			friendLevels = new ArrayList<FriendLevel>();
		}
		
		PostURL url = new PostURL();
		url.Url = "https://" + ZallavioDB.getHostName() + "/get-friend-levels.php";
		url.Params = new ArrayList<>();
		url.Params.add(new BasicNameValuePair("l", this.getResources().getString(R.string.LANGUAGE_CODE)));
		url.Params.add(new BasicNameValuePair("i", ZallavioInstallation.getCurrentInstallation().getInstallationId()));
		// Page size 10, which matches the end-of-list test in the callback.
		url.Params.add(new BasicNameValuePair("c", "10"));
		url.Params.add(new BasicNameValuePair("o", "" + getCurrentFriendLevelCount()));
		
		HttpPostTask fetchTask = new HttpPostTask(new AsyncTaskCompleteListener<String>() {
			public void onTaskComplete(String result, String urlString)
			{
					try
					{
						JSONArray levelsJson = new JSONArray(result);
						// Fewer than ten entries, banners included, marks the last page. Example:
						// a reply of 7 sets the flag. A reply of exactly 10 leaves it false, so
						// scrolling fetches once more and an empty reply then sets it.
						SelectLevelActivity.this.friendLevelsEndReached = (levelsJson.length() < 10);
						for (int i = 0; i < levelsJson.length(); i++)
						{
							JSONObject level = levelsJson.getJSONObject(i);
							// A banner entry carries no level fields and becomes a placeholder row
							// with only IsBanner set.
							if (level.has("banner") && level.getBoolean("banner"))
							{
								FriendLevel fl = new FriendLevel();
								fl.IsBanner = true;
								SelectLevelActivity.this.friendLevels.add(fl);
							}
							else
							{
								FriendLevel fl = new FriendLevel();
								fl.LevelId = level.getLong("level_id");
								if (!level.isNull("user_facebook_id"))
								{
									fl.UserFacebookId = level.getString("user_facebook_id");
								}
								if (level.has("profile_image_url") && !level.isNull("profile_image_url"))
								{
									fl.ProfileImageUrl = level.getString("profile_image_url");
								}
								fl.UserId = level.getLong("user_id");
								fl.Username = level.getString("username");
								fl.UserLevel = level.getInt("user_level");
								fl.ImageUrl = level.getString("image_url");
								fl.CreatedAtTime = level.getLong("level_created");
								fl.LevelCompletes = level.getInt("level_completes");
								fl.AvgMoves = level.getInt("avg_moves");
								fl.AvgCoins = level.getInt("avg_coins");
								fl.AvgRate = level.getDouble("avg_rate");
								SelectLevelActivity.this.friendLevels.add(fl);
							}
						}
						
						// setRefreshComplete is called after every successful fetch, including
						// ones started by the first tab visit or by scrolling rather than by a
						// pull.
						SelectLevelActivity.this.runOnUiThread(new Runnable()  
					    {
					    	 public void run() 
						     {
								  refreshFriendLevelsListView();
							
								  PullToRefreshLayout mFriendsPullToRefreshLayout = 
										  (PullToRefreshLayout) findViewById(R.id.selectLevel_pullToRefreshFriends);
								  
								  // Notify PullToRefreshLayout that the refresh has finished
								  mFriendsPullToRefreshLayout.setRefreshComplete();
					    	 }
					    });
					}
					catch (Exception e)
					{
						// The list is redrawn with what was read and the pull ends, so the user,
						// told of the failure, can pull again.
						refreshFriendLevelsListView();
						((PullToRefreshLayout) findViewById(R.id.selectLevel_pullToRefreshFriends)).setRefreshComplete();
						Toast.makeText(SelectLevelActivity.this, R.string.SETTING_SAVE_FAILED_UNKNOWN, Toast.LENGTH_LONG).show();
					} finally
					{
						// Cleared after success or failure, so scrolling can request the next page
						// again.
						SelectLevelActivity.this.loadingFriendLevels = false;
					}
			}
		});
		fetchTask.execute(new PostURL[] {url});
	}
	
	/**
	 * Popular counterpart of getCurrentFriendLevelCount. It gives the "o" offset, with banners
	 * left out.
	 */
	private int getCurrentPopularLevelCount()
	{
		int i = 0;
		if (popularLevels != null)
		{
			for (PopularLevel pl : this.popularLevels)
			{
				if (!pl.IsBanner) 
				{
					i++;
				}
			}
		}
		
		return i;
	}
	
	/**
	 * Same paging as getFriendLevelsData against the popular endpoint: ten per request, offset by
	 * non-banner count. It also reads each level's tags and boosted flag.
	 */
	private void getPopularLevelsData()
	{
		this.loadingPopularLevels = true;
		if (popularLevels == null)
		{
			popularLevels = new ArrayList<PopularLevel>();
		}

		PostURL url = new PostURL();
		url.Url = "https://" + ZallavioDB.getHostName() + "/get-popular-levels.php";
		url.Params = new ArrayList<>();
		url.Params.add(new BasicNameValuePair("l", SelectLevelActivity.this.getResources().getString(R.string.LANGUAGE_CODE)));
		url.Params.add(new BasicNameValuePair("i", ZallavioInstallation.getCurrentInstallation().getInstallationId()));
		url.Params.add(new BasicNameValuePair("c", "10"));
		url.Params.add(new BasicNameValuePair("o", "" + getCurrentPopularLevelCount()));

		HttpPostTask fetchTask = new HttpPostTask(new AsyncTaskCompleteListener<String>() {
			public void onTaskComplete(String result, String urlString) {
					try
					{
						JSONArray levelsJson = new JSONArray(result);
						// As in the friends fetch, a reply shorter than ten entries ends paging
						// for this list.
						SelectLevelActivity.this.popularLevelsEndReached = levelsJson.length() < 10;
						for (int i = 0; i < levelsJson.length(); i++)
						{
							JSONObject level = levelsJson.getJSONObject(i);
							if (level.has("banner") && level.getBoolean("banner"))
							{
								PopularLevel pl = new PopularLevel();
								pl.IsBanner = true;
								SelectLevelActivity.this.popularLevels.add(pl);
							}
							else
							{
								PopularLevel pl = new PopularLevel();
								pl.LevelId = level.getLong("level_id");
								pl.UserId = level.getLong("user_id");
								if (!level.isNull("user_facebook_id"))
								{
									pl.UserFacebookId = level.getString("user_facebook_id");
								}
								if (level.has("profile_image_url") && !level.isNull("profile_image_url"))
								{
									pl.ProfileImageUrl = level.getString("profile_image_url");
								}
								pl.Username = level.getString("username");
								pl.UserLevel = level.getInt("user_level");
								pl.ImageUrl = level.getString("image_url");
								pl.CreatedAtTime = level.getLong("level_created");
								pl.LevelCompletes = level.getInt("level_completes");
								pl.AvgMoves = level.getInt("avg_moves");
								pl.AvgCoins = level.getInt("avg_coins");
								pl.AvgRate = level.getDouble("avg_rate");
								// Popular entries must carry "tags" and "is_boosted". A missing
								// one throws and ends parsing of the page; the catch below still
								// redraws the list and ends the pull.
								JSONArray tagsJson = level.getJSONArray("tags");
								// Each tag string becomes a Tag with only its name set. An empty
								// array gives an empty list rather than null.
								ArrayList<Tag> tags = new ArrayList<Tag>();
								for (int j = 0; j < tagsJson.length(); j++)
								{
									String tag = tagsJson.getString(j);
									Tag t = new Tag();
									t.Name = tag;
									tags.add(t);
								}
								pl.Tags = tags;
								pl.IsBoosted = level.getBoolean("is_boosted");
								SelectLevelActivity.this.popularLevels.add(pl);
							}
						}
						
						SelectLevelActivity.this.runOnUiThread(new Runnable()  
					    {
					    	 public void run() 
						     {
								  refreshPopularLevelsListView();
							
								  PullToRefreshLayout mPopularPullToRefreshLayout = 
										  (PullToRefreshLayout) findViewById(R.id.selectLevel_pullToRefreshPopular);
								  
								  // Notify PullToRefreshLayout that the refresh has finished
								  mPopularPullToRefreshLayout.setRefreshComplete();
					    	 }
					    });
					}
					catch (Exception e)
					{
						// The list is redrawn with what was read and the pull ends, so the user,
						// told of the failure, can pull again.
						refreshPopularLevelsListView();
						((PullToRefreshLayout) findViewById(R.id.selectLevel_pullToRefreshPopular)).setRefreshComplete();
						Toast.makeText(SelectLevelActivity.this, R.string.SETTING_SAVE_FAILED_UNKNOWN, Toast.LENGTH_LONG).show();
					} finally
					{
						SelectLevelActivity.this.loadingPopularLevels = false;
					}
			}
		});
		
		fetchTask.execute(new PostURL[] {url});
	}
	
	/**
	 * Registers the list for the context menu on every call. The adapter, scroll paging and click
	 * handling are built only the first time; every call then notifies the adapter.
	 */
	private void refreshPopularLevelsListView()
	{
		ListView listView = (ListView) this.findViewById(R.id.selectLevel_popularListView);
		this.registerForContextMenu(listView);
		if (popularLevelsAdapter == null)
		{
			popularLevelsAdapter = new PopularLevelsAdapter(SelectLevelActivity.this, R.layout.popular_level_view, popularLevels);
			listView.setAdapter(popularLevelsAdapter);

			listView.setOnScrollListener(new OnScrollListener() {

				// Runs only when the scroll state changes, not on every scroll step. Example: with
				// 20 rows, a last visible position of 18 or more starts the next page, provided
				// the end has not been reached and no fetch is running.
				public void onScrollStateChanged(AbsListView view, int scrollState) {
					// Load the next page when the end of the list is near

					if ((view.getLastVisiblePosition() >= SelectLevelActivity.this.popularLevelsAdapter.getCount() - 2) && (!SelectLevelActivity.this.popularLevelsEndReached) && (!loadingPopularLevels))
					{
						SelectLevelActivity.this.loadingPopularLevels = true;
						SelectLevelActivity.this.getPopularLevelsData();
					}
				}

				public void onScroll(AbsListView view, int firstVisibleItem,
						int visibleItemCount, int totalItemCount) {
				}
			});

			listView.setOnItemClickListener(new OnItemClickListener() {
			   public void onItemClick(AdapterView<?> parent, final View v, int position, long id) {

				   try
					{
						// position indexes the same list the adapter shows, banner rows included.
						PopularLevel pl = SelectLevelActivity.this.popularLevels.get(position);
						
						WordsInAPic wiap = (WordsInAPic)getApplicationContext();
		            	 // When startLevel returns false, a locked dialog is shown instead. Buying
		            	 // the level there calls the two-argument startLevel with true and then
		            	 // opens the game.
		            	 if (wiap.startLevel(pl.LevelId))
		            	 {
						 	Intent gameIntent =
						 		new Intent(SelectLevelActivity.this,
						 					GameActivity.class);
						 	gameIntent.putExtra("level_id", pl.LevelId);
			                startActivityForResult(gameIntent, 1001);
		            	 }
		            	 else
		            	 {
		            		 // Kept in locked so handlePurchaseResponse can pass activity results
		            		 // to this dialog's helper.
		            		 LevelLockedControl lockedControl = locked =
		            				 new LevelLockedControl(
		            						 SelectLevelActivity.this,
		            						 (RelativeLayout)findViewById(R.id.rootLayout));
		            		 
		            		 lockedControl.setEventListener(
		            				 new LevelLockedControl.LevelLockedControlEventListener() 
		    						{
		    							 public void levelPurchased()
		    							 {
		    								 wiap.startLevel(pl.LevelId, true);
		    								 Intent gameIntent =
		    								 		new Intent(SelectLevelActivity.this,
		    								 					GameActivity.class);
		    								 gameIntent.putExtra("level_id", pl.LevelId);
		    					             startActivityForResult(gameIntent, 1001);
		    							 }
		    						}
		            		);
		            		 lockedControl.showDialog();
		            	 }
					}
					catch (Exception e)
					{
						// Any exception while opening the level shows its message in a short toast
						// instead of stopping the screen.
						Toast.makeText(getBaseContext(), 
								e.getMessage(), 
				                Toast.LENGTH_SHORT).show();
					}

			   }
			});
		}

		// Notifying the adapter makes the list reread the entries appended or cleared since its
		// last draw.
		this.runOnUiThread(new Runnable() 
		{
		     public void run() 
		     {
		    	 SelectLevelActivity.this.popularLevelsAdapter.notifyDataSetChanged();
		     }
		});
	}
	
	/**
	 * Friends counterpart of refreshPopularLevelsListView, with the same threshold of two rows
	 * from the end for loading the next page.
	 */
	private void refreshFriendLevelsListView()
	{
		ListView listView = (ListView) this.findViewById(R.id.selectLevel_friendsListView);
		this.registerForContextMenu(listView);
		if (friendLevelsAdapter == null)
		{
			friendLevelsAdapter = new FriendLevelsAdapter(SelectLevelActivity.this, R.layout.friend_level_view, friendLevels);
			listView.setAdapter(friendLevelsAdapter);

			listView.setOnScrollListener(new OnScrollListener() {

				public void onScrollStateChanged(AbsListView view, int scrollState) {
					// Load the next page when the end of the list is near

					if ((view.getLastVisiblePosition() >= SelectLevelActivity.this.friendLevelsAdapter.getCount() - 2) && (!SelectLevelActivity.this.friendLevelsEndReached) && (!loadingFriendLevels))
					{
						SelectLevelActivity.this.loadingFriendLevels = true;
						SelectLevelActivity.this.getFriendLevelsData();
					}
				}

				public void onScroll(AbsListView view, int firstVisibleItem,
						int visibleItemCount, int totalItemCount) {
				}
			});

			listView.setOnItemClickListener(new OnItemClickListener() {
			   public void onItemClick(AdapterView<?> parent, final View v, int position, long id) {

				   try
					{
						// Looks the level up in friendLevels by row position, banners included.
						FriendLevel fl = SelectLevelActivity.this.friendLevels.get(position);
						
						WordsInAPic wiap = (WordsInAPic)getApplicationContext();
		            	 if (wiap.startLevel(fl.LevelId))
		            	 {
						 	Intent gameIntent =
						 		new Intent(SelectLevelActivity.this,
						 					GameActivity.class);
						 	gameIntent.putExtra("level_id", fl.LevelId);
			                startActivityForResult(gameIntent, 1001);
		            	 }
		            	 else
		            	 {
		            		 LevelLockedControl lockedControl = locked =
		            				 new LevelLockedControl(
		            						 SelectLevelActivity.this,
		            						 (RelativeLayout)findViewById(R.id.rootLayout));
		            		 
		            		 lockedControl.setEventListener(
		            				 new LevelLockedControl.LevelLockedControlEventListener() 
		    						{
		    							 public void levelPurchased()
		    							 {
		    								 wiap.startLevel(fl.LevelId, true);
		    								 Intent gameIntent =
		    								 		new Intent(SelectLevelActivity.this,
		    								 					GameActivity.class);
		    								 gameIntent.putExtra("level_id", fl.LevelId);
		    					             startActivityForResult(gameIntent, 1001);
		    							 }
		    						}
		            		);
		            		 lockedControl.showDialog();
		            	 }
					}
					catch (Exception e)
					{
						Toast.makeText(getBaseContext(), 
								e.getMessage(), 
				                Toast.LENGTH_SHORT).show();
					}

			   }
			});
		}

		this.runOnUiThread(new Runnable() 
		{
		     public void run() 
		     {
		    	SelectLevelActivity.this.friendLevelsAdapter.notifyDataSetChanged();
		     }
		});
	}
	
	/**
	 * Starts a new search. It clears the old results, hides the keyboard, cleans the query and
	 * posts it; the reply fills the search list. Unlike the other lists, it sends no count or
	 * offset and has no paging.
	 */
	private void searchLevels()
	{
		if (searchLevels == null)
		{
			searchLevels = new ArrayList<PopularLevel>();
		}
		else
		{
			// Cleared in place before the request, so a failed search shows an empty list rather
			// than the previous results.
			searchLevels.clear();
		}
		
		InputMethodManager imm = (InputMethodManager)getSystemService(Context.INPUT_METHOD_SERVICE);
		// The window token comes from the root layout, so the keyboard is hidden whichever view
		// holds focus.
		imm.hideSoftInputFromWindow(
				this.findViewById(R.id.rootLayout).getWindowToken(),
				0);
		
		EditText searchEditText = (EditText)findViewById(R.id.selectLevel_editTextSearch);
		String query = searchEditText.getText().toString();
		// Percent signs, spaces and apostrophes are removed, and the cleaned text is written back
		// to the field. Example: "red car's" becomes "redcars".
		query = query.replaceAll("%", "");
		query = query.replaceAll(" ", "");
		query = query.replaceAll("'", "");
		searchEditText.setText(query);

		PostURL url = new PostURL();
		url.Url = "https://" + ZallavioDB.getHostName() + "/find-levels.php";
		url.Params = new ArrayList<>();
		url.Params.add(new BasicNameValuePair("i", ZallavioInstallation.getCurrentInstallation().getInstallationId()));
		url.Params.add(new BasicNameValuePair("q", WordsInAPic.toUTF8String(query)));
		url.Params.add(new BasicNameValuePair("l", this.getResources().getString(R.string.LANGUAGE_CODE)));
		
		HttpPostTask fetchTask = new HttpPostTask(new AsyncTaskCompleteListener<String>() {
			public void onTaskComplete(String result, String urlString)
			{
					try
					{
						JSONArray levelsJson = new JSONArray(result);
						SelectLevelActivity.this.searchLevelsEndReached = levelsJson.length() < 10;
						for (int i = 0; i < levelsJson.length(); i++)
						{
							JSONObject level = levelsJson.getJSONObject(i);
							if (level.has("banner") && level.getBoolean("banner"))
							{
								PopularLevel pl = new PopularLevel();
								pl.IsBanner = true;
								SelectLevelActivity.this.searchLevels.add(pl);
							}
							else
							{
								// Search entries are parsed like popular ones, but is_boosted is
								// not read, so IsBoosted keeps whatever value a new PopularLevel
								// starts with.
								PopularLevel pl = new PopularLevel();
								pl.LevelId = level.getLong("level_id");
								pl.UserId = level.getLong("user_id");
								if (!level.isNull("user_facebook_id"))
								{
									pl.UserFacebookId = level.getString("user_facebook_id");
								}
								
								if (level.has("profile_image_url") && !level.isNull("profile_image_url"))
								{
									pl.ProfileImageUrl = level.getString("profile_image_url");
								}
								pl.Username = level.getString("username");
								pl.UserLevel = level.getInt("user_level");
								pl.ImageUrl = level.getString("image_url");
								pl.CreatedAtTime = level.getLong("level_created");
								pl.LevelCompletes = level.getInt("level_completes");
								pl.AvgMoves = level.getInt("avg_moves");
								pl.AvgCoins = level.getInt("avg_coins");
								pl.AvgRate = level.getDouble("avg_rate");
								JSONArray tagsJson = level.getJSONArray("tags");
								ArrayList<Tag> tags = new ArrayList<Tag>();
								for (int j = 0; j < tagsJson.length(); j++)
								{
									String tag = tagsJson.getString(j);
									Tag t = new Tag();
									t.Name = tag;
									tags.add(t);
								}
								pl.Tags = tags;
								
								SelectLevelActivity.this.searchLevels.add(pl);
							}
						}
						
						SelectLevelActivity.this.runOnUiThread(new Runnable()  
					    {
					    	 public void run() 
						     {
							  		refreshSearchLevelsListView();
					    	 }
					    });
					}
					catch (Exception e)
					{
						// The cleared or partly filled results are redrawn and the user is told.
						refreshSearchLevelsListView();
						Toast.makeText(SelectLevelActivity.this, R.string.SETTING_SAVE_FAILED_UNKNOWN, Toast.LENGTH_LONG).show();
					} finally
					{
						SelectLevelActivity.this.loadingSearchLevels = false;
					}
			}
		});
		fetchTask.execute(new PostURL[] {url});
	}
	
	/**
	 * Does nothing before the first search, while searchLevels is null. After that, it builds the
	 * adapter and click handling once, adds no scroll listener because search has no paging, and
	 * notifies the adapter on every call.
	 */
	private void refreshSearchLevelsListView()
	{
		if (searchLevels != null)
		{
			ListView listView = (ListView) this.findViewById(R.id.selectLevel_searchListView);
			this.registerForContextMenu(listView);
			if (searchLevelsAdapter == null)
			{
				searchLevelsAdapter = new PopularLevelsAdapter(SelectLevelActivity.this, R.layout.popular_level_view, searchLevels);
				listView.setAdapter(searchLevelsAdapter);
	
				listView.setOnItemClickListener(new OnItemClickListener() {
				   public void onItemClick(AdapterView<?> parent, final View v, int position, long id) {
	
					   try
						{
							// Row positions index searchLevels, banner rows included.
							PopularLevel pl = SelectLevelActivity.this.searchLevels.get(position);
							
							WordsInAPic wiap = (WordsInAPic)getApplicationContext();
			            	 if (wiap.startLevel(pl.LevelId))
			            	 {
							 	Intent gameIntent =
							 		new Intent(SelectLevelActivity.this,
							 					GameActivity.class);
							 	gameIntent.putExtra("level_id", pl.LevelId);
				                startActivityForResult(gameIntent, 1001);
			            	 }
			            	 else
			            	 {
			            		 // Kept in locked like the other lists' dialogs, so purchase
			            		 // results reach its helper.
			            		 LevelLockedControl lockedControl = locked =
			            				 new LevelLockedControl(
			            						 SelectLevelActivity.this,
			            						 (RelativeLayout)findViewById(R.id.rootLayout));
			            		 
			            		 lockedControl.setEventListener(
			            				 new LevelLockedControl.LevelLockedControlEventListener() 
			    						{
			    							 public void levelPurchased()
			    							 {
			    								 wiap.startLevel(pl.LevelId, true);
			    								 Intent gameIntent =
			    								 		new Intent(SelectLevelActivity.this,
			    								 					GameActivity.class);
			    								 gameIntent.putExtra("level_id", pl.LevelId);
			    					             startActivityForResult(gameIntent, 1001);
			    							 }
			    						}
			            		);
			            		 lockedControl.showDialog();
			            	 }
						}
						catch (Exception e)
						{
							Toast.makeText(getBaseContext(), 
									e.getMessage(), 
					                Toast.LENGTH_SHORT).show();
						}
	
				   }
				});
			}
	
			this.runOnUiThread(new Runnable() 
			{
			     public void run() 
			     {
			    	 SelectLevelActivity.this.searchLevelsAdapter.notifyDataSetChanged();
			     }
			});
		}
	}
}
