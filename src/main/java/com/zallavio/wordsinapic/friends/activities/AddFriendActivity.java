/*
 * Shows a screen for finding other players and sending them friend requests. It has two tabs: a
 * name search, and a list of the user's Facebook friends who are known to the server. The search
 * tab posts the typed query to the server and turns the JSON reply into SearchFriend rows in
 * searchFriends. The Facebook tab opens a read session through the application object, gets friend
 * ids from the Graph API, then posts those ids to the server to fill facebookFriends. Row adapters
 * call back into addSearchFriend or addFacebookFriend, which post an add-friend request and show a
 * dialog with the result, while the action bar shows the coin balance and opens the store.
 */
package com.zallavio.wordsinapic.friends.activities;

import android.app.AlertDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.os.Bundle;
import android.os.Handler;
import android.util.Log;
import android.view.KeyEvent;
import android.view.View;
import android.view.View.OnClickListener;
import android.view.inputmethod.EditorInfo;
import android.view.inputmethod.InputMethodManager;
import android.widget.AdapterView;
import android.widget.AdapterView.OnItemClickListener;
import android.widget.Button;
import android.widget.EditText;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.RelativeLayout;
import android.widget.TextView;
import android.widget.TextView.OnEditorActionListener;

import com.actionbarsherlock.app.ActionBar.LayoutParams;
import com.actionbarsherlock.app.SherlockActivity;
import com.facebook.AppEventsLogger;
import com.facebook.Request;
import com.facebook.Response;
import com.facebook.Session;
import com.facebook.model.GraphObject;
import com.google.analytics.tracking.android.EasyTracker;
import com.zallavio.wordsinapic.friends.R;
import com.zallavio.wordsinapic.friends.adapters.FacebookFriendsAdapter;
import com.zallavio.wordsinapic.friends.adapters.FacebookFriendsAdapter.AddFacebookFriendListener;
import com.zallavio.wordsinapic.friends.adapters.SearchFriendsAdapter;
import com.zallavio.wordsinapic.friends.adapters.SearchFriendsAdapter.AddSearchFriendListener;
import com.zallavio.wordsinapic.friends.application.WordsInAPic;
import com.zallavio.wordsinapic.friends.application.WordsInAPic.FacebookLoginCompletedListener;
import com.zallavio.wordsinapic.friends.controls.StoreControl;
import com.zallavio.wordsinapic.friends.controls.StoreControl.StoreControlEventListener;
import com.zallavio.wordsinapic.friends.dataaccess.AsyncTaskCompleteListener;
import com.zallavio.wordsinapic.friends.dataaccess.HttpPostTask;
import com.zallavio.wordsinapic.friends.dataaccess.PostURL;
import com.zallavio.wordsinapic.friends.models.SearchFriend;
import com.zallavio.wordsinapic.friends.qiiwidb.ZallavioDB;
import com.zallavio.wordsinapic.friends.qiiwidb.ZallavioInstallation;

import java.util.ArrayList;

import org.apache.http.NameValuePair;
import org.apache.http.message.BasicNameValuePair;
import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * Implements the store listener so the coin count can refresh after a purchase, and the two
 * adapter listeners so a row's add button ends up in doAddFriend.
 */
public class AddFriendActivity extends SherlockActivity implements StoreControlEventListener, AddSearchFriendListener, AddFacebookFriendListener {

	/**
	 * Replaced each time the store is opened; kept so handlePurchaseResponse can hand billing
	 * results to its helper.
	 */
	private StoreControl store;
	private SearchFriendsAdapter searchFriendsAdapter;
	private FacebookFriendsAdapter facebookFriendsAdapter;
	/**
	 * Created on the first search and then reused, because the search adapter is built on this
	 * same list instance.
	 */
	private ArrayList<SearchFriend> searchFriends;
	/**
	 * Stays null until the first Facebook lookup starts; after that getFacebookUsers returns at
	 * once, so the server is asked for Facebook matches at most once per activity instance.
	 */
	private ArrayList<SearchFriend> facebookFriends;
    /**
     * Filled from the Graph API reply and sent to the server as a JSON array; it is replaced only
     * when a reply carries a data array.
     */
    private ArrayList<String> facebookUserIds;
    /**
     * Holds 0 for the search tab and 1 for the Facebook tab, so onResume can reopen the tab the
     * user left.
     */
    private int currentPage;
    /**
     * Set by the first onResume; later resumes restore currentPage instead of forcing the search
     * tab.
     */
    private boolean initiated;
    
	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		
		setContentView(R.layout.add_friend_view);
		
		// Set up action bar
		getSupportActionBar().setBackgroundDrawable(getResources().getDrawable(R.drawable.action_bar_bg));
		getSupportActionBar().setDisplayShowTitleEnabled(false);
		getSupportActionBar().setDisplayShowCustomEnabled(true);
		getSupportActionBar().setIcon(android.R.color.transparent);
		LayoutParams layout = new LayoutParams(LayoutParams.MATCH_PARENT, LayoutParams.MATCH_PARENT);
		View view = getLayoutInflater().inflate(R.layout.action_bar_layout_back, null);
		getSupportActionBar().setCustomView(view, layout);
		
		// Set up button to navigate back
		Button backButton = (Button)view.findViewById(R.id.actionBar_iconButton);
		backButton.setOnClickListener(new OnClickListener() {
			@Override
			public void onClick(View v) {
				finish();
				overridePendingTransition(R.anim.anim_right_to_left_in, R.anim.anim_right_to_left_out);
			}
		});
		
		// Set up button to show store
		LinearLayout coinsButton = (LinearLayout)view.findViewById(R.id.actionBar_coinsButton);
		coinsButton.setOnClickListener(new OnClickListener() {
			@Override
			public void onClick(View v) {
				showStore();			
			}
		});
		
		// Only the keyboard's search action runs a query; other actions return false so the
		// default handling still happens.
		EditText searchEditText = (EditText)findViewById(R.id.addFriends_editTextSearch);
		searchEditText.setOnEditorActionListener(new OnEditorActionListener() {
            @Override
            public boolean onEditorAction(TextView v, int actionId, KeyEvent event) {
                boolean handled = false;
                if (actionId == EditorInfo.IME_ACTION_SEARCH) {
                    searchUsers();
                    handled = true;
                }
                return handled;
            }
        });
		
		Button tabSearchButton = (Button)findViewById(R.id.addFriends_searchButton);
		Button tabFacebookButton = (Button)findViewById(R.id.addFriends_facebookButton);
		
		tabSearchButton.setOnClickListener(new OnClickListener() {
			@Override
			public void onClick(View v) {
				loadTab(0);					
			}
		});
		
		tabFacebookButton.setOnClickListener(new OnClickListener() {
			@Override
			public void onClick(View v) {
				loadTab(1);
			}
		});
		
		// onResume also calls loadTab(0) on the first resume, which repeats this same visibility
		// setup.
		loadTab(0);
	}
	
	/**
	 * Records the index, then swaps tab backgrounds and container visibility; an index other than
	 * 0 or 1 only changes currentPage.
	 */
	private void loadTab(int index) {
		
		currentPage = index;
		
		Button tabSearchButton = (Button)findViewById(R.id.addFriends_searchButton);
		Button tabFacebookButton = (Button)findViewById(R.id.addFriends_facebookButton);
		RelativeLayout searchContainer = (RelativeLayout)findViewById(R.id.addFriends_searchContainer);
		RelativeLayout facebookContainer = (RelativeLayout)findViewById(R.id.addFriends_facebookContainer);
		
		switch(index) {
		case 0:
			// Load search tab
			tabSearchButton.setBackgroundResource(R.drawable.tab_bar_active);
			tabFacebookButton.setBackgroundResource(R.drawable.tab_bar_inactive);
			facebookContainer.setVisibility(View.GONE);
			searchContainer.setVisibility(View.VISIBLE);
			break;
		case 1:
			// Load facebook tab
			tabSearchButton.setBackgroundResource(R.drawable.tab_bar_inactive);
			tabFacebookButton.setBackgroundResource(R.drawable.tab_bar_active);				
			searchContainer.setVisibility(View.GONE);
			facebookContainer.setVisibility(View.VISIBLE);
			// This runs on every switch to the Facebook tab and on every resume while it is shown;
			// the server lookup behind it is still limited to one call by the guard in
			// getFacebookUsers.
			openFbSession();								
			break;		
		}
	}
	
	/**
	 * Login is handled by the application object; if it reports failure nothing else runs, and the
	 * Facebook list is not loaded.
	 */
	private void openFbSession() {
		WordsInAPic app = (WordsInAPic)getApplicationContext();
		app.startReadSession(this, new FacebookLoginCompletedListener() {
			@Override
			public void loginCompleted(boolean success) {
				if (success) {
					getFacebookUserIds();
				}
			}
		});
	}
	
	/**
	 * Takes the search text, posts it with the installation id, and rebuilds searchFriends from
	 * the JSON reply.
	 */
	private void searchUsers() {
		
		// The list is cleared in place rather than replaced, because the adapter is built on this
		// same list instance the first time results arrive. It is cleared when the reply arrives,
		// just before refreshSearchListView notifies the adapter.
		if (searchFriends == null) {
			searchFriends = new ArrayList<SearchFriend>();
		}
		
		// Hide keyboard
		InputMethodManager imm = (InputMethodManager)getSystemService(Context.INPUT_METHOD_SERVICE);
		imm.hideSoftInputFromWindow(((RelativeLayout)findViewById(R.id.rootLayout)).getWindowToken(), 0);
		
		EditText searchEditText = (EditText)findViewById(R.id.addFriends_editTextSearch);
		String message = searchEditText.getText().toString();
		
		PostURL url = new PostURL();
		url.Url = "https://" + ZallavioDB.getHostName() + "/find-users.php";
		url.Params = new ArrayList<NameValuePair>();
		url.Params.add(new BasicNameValuePair("i", ZallavioInstallation.getCurrentInstallation().getInstallationId()));
		url.Params.add(new BasicNameValuePair("q", WordsInAPic.toUTF8String(message)));

		HttpPostTask fetchTask = new HttpPostTask(new AsyncTaskCompleteListener<String>() {
			
			@Override
			public void onTaskComplete(String result, String url) {
				searchFriends.clear();
				// If the whole reply is not a JSON array the outer catch leaves the list empty; a
				// bad element is dropped by the inner catch without losing the others. For
				// example, three objects where the second lacks "username" give a two-row list.
				try {
					JSONArray friendsJson = new JSONArray(result);
					
					for (int i = 0; i < friendsJson.length(); i++) {
						try {
							JSONObject friendJson = friendsJson.getJSONObject(i);
							
							SearchFriend f = new SearchFriend();
							f.UserId = friendJson.getLong("user_id");
							f.Username = friendJson.getString("username");
							// facebook_id and user_location may be JSON null and then stay unset;
							// a missing user_id, username, user_level or is_friend makes getLong,
							// getString or getInt throw, so that row is skipped.
							if (!friendJson.isNull("facebook_id")) {
								f.FacebookId = friendJson.getString("facebook_id");
							}
							f.UserLevel = friendJson.getInt("user_level");
							if (!friendJson.isNull("user_location")) {
								f.UserLocation = friendJson.getString("user_location");
							}
							// Only the exact value 1 marks an existing friend; 0 or any other
							// number counts as not a friend.
							f.IsFriend = (friendJson.getInt("is_friend") == 1);
							
							searchFriends.add(f);
						
						} catch (Exception ex) {}
					}
					
				} catch (Exception ex) {
				} finally {				
					// Running in finally means the view refreshes even after a parse failure, so a
					// failed search shows the just-cleared empty list rather than old results.
					refreshSearchListView();
				}
			}
		});
		fetchTask.execute(url);
	}
	
	/**
	 * Asks the Graph API for the signed-in user's friends, with name and id fields, using the
	 * active session.
	 */
	private void getFacebookUserIds() {
		
		// Get list of friend IDs from facebook
        Bundle params = new Bundle();
        params.putString("fields", "name,id");
        Request friendsRequest = new Request(
                Session.getActiveSession(), 
                "/me/friends", 
                params, 
                null, 
                new Request.Callback() {
                    public void onCompleted(Response response) {
                        GraphObject friends = response.getGraphObject();
                        // If there is no graph object or no data array, facebookUserIds keeps
                        // whatever value it had before.
                        if (friends != null) {
                            try {
                                if (friends.getInnerJSONObject() != null) {
                                    JSONArray friendsArr = friends.getInnerJSONObject().getJSONArray("data");
                                    if (friendsArr != null) {
                                    	// A new list for each reply with data; entries whose id
                                    	// cannot be read are skipped by the inner catch.
                                    	facebookUserIds = new ArrayList<String>();
										for (int i = 0; i < friendsArr.length(); i++) {
											try {
												JSONObject u = friendsArr.getJSONObject(i);
												facebookUserIds.add(u.getString("id")); 
											} catch (JSONException ex) {
												// Skip
											}
										}                                    	
                                    }
                                }
                            } catch (JSONException ex) {
                                // A JSON error on the outer object is only logged under the tag
                                // WFF with the whole response.
                                Log.e("WFF", response.toString());
                            }
                        }
                    	
                        // Called whether or not the friends request succeeded, so the server step
                        // always follows the Graph step.
                        getFacebookUsers();
                    }});
        // executeBatchAsync sends the request in the background and calls onCompleted when it
        // finishes.
        Request.executeBatchAsync(friendsRequest);
	}
	
	/**
	 * The list is created before the request is sent, so the null check works as a once-only
	 * guard: a second call, even while the first is still pending, returns right away.
	 */
	private void getFacebookUsers() {
		
		if (facebookFriends == null) {
			facebookFriends = new ArrayList<SearchFriend>();
		} else {
			return;
		}
		
		
		// Hide keyboard
		InputMethodManager imm = (InputMethodManager)getSystemService(Context.INPUT_METHOD_SERVICE);
		imm.hideSoftInputFromWindow(((RelativeLayout)findViewById(R.id.rootLayout)).getWindowToken(), 0);
		
		PostURL url = new PostURL();
		url.Url = "https://" + ZallavioDB.getHostName() + "/get-facebook-friends.php";
		url.Params = new ArrayList<NameValuePair>();
		url.Params.add(new BasicNameValuePair("i", ZallavioInstallation.getCurrentInstallation().getInstallationId()));
		// The ids go out as one JSON string; for example ids 11 and 22 become ["11","22"].
		url.Params.add(new BasicNameValuePair("friends", new JSONArray(facebookUserIds).toString()));

		HttpPostTask fetchTask = new HttpPostTask(new AsyncTaskCompleteListener<String>() {
			
			@Override
			public void onTaskComplete(String result, String url) {
				// Uses the same row parsing and skipping rules as the search reply, but appends
				// without clearing; the once-only guard above means the list is still empty here.
				try {
					JSONArray friendsJson = new JSONArray(result);
					
					for (int i = 0; i < friendsJson.length(); i++) {
						try {
							JSONObject friendJson = friendsJson.getJSONObject(i);
							
							SearchFriend f = new SearchFriend();
							f.UserId = friendJson.getLong("user_id");
							f.Username = friendJson.getString("username");
							if (!friendJson.isNull("facebook_id")) {
								f.FacebookId = friendJson.getString("facebook_id");
							}
							f.UserLevel = friendJson.getInt("user_level");
							if (!friendJson.isNull("user_location")) {
								f.UserLocation = friendJson.getString("user_location");
							}
							f.IsFriend = (friendJson.getInt("is_friend") == 1);
							
							facebookFriends.add(f);
						
						} catch (Exception ex) {}
					}
					
				} catch (Exception ex) {
				} finally {				
					// As with search, the list view refreshes in finally, so an unreadable reply
					// still shows the (empty) Facebook list.
					refreshFacebookListView();
				}
			}
		});
		fetchTask.execute(url);
	}
	
	/**
	 * The first call builds the adapter on searchFriends and sets the row click handler; later
	 * calls only refresh the existing adapter.
	 */
	private void refreshSearchListView() {
		ListView listView = (ListView)findViewById(R.id.addFriends_searchListView);
		if (searchFriendsAdapter == null) {
			searchFriendsAdapter = new SearchFriendsAdapter(this, R.layout.search_friend_item, searchFriends);
			listView.setAdapter(searchFriendsAdapter);
			
			listView.setOnItemClickListener(new OnItemClickListener() {
				@Override
				public void onItemClick(AdapterView<?> parent, View v, int position, long id) {
					
					try {
						// position indexes searchFriends directly, which matches the rows because
						// the adapter wraps this same list; an index out of range is swallowed by
						// the catch.
						SearchFriend f = searchFriends.get(position);
						
						Intent intent = new Intent(v.getContext(), ProfileActivity.class);		
						intent.putExtra("user_id", f.UserId);
						startActivity(intent);
						overridePendingTransition(R.anim.anim_right_to_left_in, R.anim.anim_right_to_left_out);						
					} catch (Exception ex) {}					
				}
			});
		}
		
		// clearCells comes first, then notifyDataSetChanged is posted to the UI thread with
		// runOnUiThread, so this method can be called from the network callback.
		searchFriendsAdapter.clearCells();
		runOnUiThread(new Runnable() {
			@Override
			public void run() {
				searchFriendsAdapter.notifyDataSetChanged();
			}
		});
	}

	/**
	 * Does the same as refreshSearchListView, but for the Facebook list view and facebookFriends.
	 */
	private void refreshFacebookListView() {
		ListView listView = (ListView)findViewById(R.id.addFriends_facebookListView);
		if (facebookFriendsAdapter == null) {
			facebookFriendsAdapter = new FacebookFriendsAdapter(this, R.layout.search_friend_item, facebookFriends);
			listView.setAdapter(facebookFriendsAdapter);
			
			listView.setOnItemClickListener(new OnItemClickListener() {
				@Override
				public void onItemClick(AdapterView<?> parent, View v, int position, long id) {
					
					try {
						SearchFriend f = facebookFriends.get(position);
						
						Intent intent = new Intent(v.getContext(), ProfileActivity.class);		
						intent.putExtra("user_id", f.UserId);
						startActivity(intent);
						overridePendingTransition(R.anim.anim_right_to_left_in, R.anim.anim_right_to_left_out);						
					} catch (Exception ex) {}					
				}
			});
		}
		
		facebookFriendsAdapter.clearCells();
		runOnUiThread(new Runnable() {
			@Override
			public void run() {
				facebookFriendsAdapter.notifyDataSetChanged();
			}
		});
	}

	@Override
	public void onStart() {
	   super.onStart();
	   // Analytics tracking starts here and is paired with activityStop in onStop; each start also
	   // records an "Add friends" screen view.
	   EasyTracker.getInstance().activityStart(this);
	   EasyTracker.getTracker().sendView("Add friends");	   
	}
	
	@Override
	public void onStop() {
	   super.onStop();
	   EasyTracker.getInstance().activityStop(this);
	}
	
	@Override
	public void onResume() {
		super.onResume();
		// Reports app activation to Facebook app events using the configured app id.
		AppEventsLogger.activateApp(this, getResources().getString(R.string.facebook_app_id));
		updateCoins();
		// On the first resume the search tab is forced; after that the last tab is restored, which
		// on the Facebook tab opens the session again.
		if (!initiated) {
			initiated = true;
			loadTab(0);
		} else {
			loadTab(currentPage);
		}
	}
	
	/**
	 * Each call builds a new StoreControl attached to the root layout; the listener is set before
	 * the dialog is shown so purchase callbacks reach this activity.
	 */
	private void showStore() {
		store = new StoreControl(this, (RelativeLayout)findViewById(R.id.rootLayout));
		store.setEventListener(this);
		store.showDialog();
	}
	
	@Override
	public void coinsPurchased() {
		// Reads the coin count one second later, on the UI thread, without blocking it meanwhile.
		new Handler().postDelayed(new Runnable() {
			@Override
			public void run() {
				updateCoins();				
			}
		}, 1000);
	}
	
	@Override
	public void coinPurchaseCancelled() {}
	
	@Override
	public void onActivityResult(int requestCode, int resultCode, Intent data) {
		// Billing results go to the store's helper first; only results it does not consume go on
		// to the superclass and to the active Facebook session, so a login result can still
		// finish.
		if (!handlePurchaseResponse(requestCode, resultCode, data)) {
	        super.onActivityResult(requestCode, resultCode, data);
			if (Session.getActiveSession() != null) {
				Session.getActiveSession().onActivityResult(this, requestCode, resultCode, data);
			}
        }
    }
    
    @Override
    public boolean handlePurchaseResponse(int requestCode, int resultCode, Intent data) {
    	// Returns false when the store was never opened or has no helper, so every result then
    	// falls through to the normal handling.
    	if (store != null && store.mHelper != null) {
    		return store.mHelper.handleActivityResult(requestCode, resultCode, data);
    	} else {
    		return false;
    	}
    }
	
	/**
	 * Reads the balance from the application object into the action bar text; any exception is
	 * ignored and the old text stays.
	 */
	private void updateCoins() {
		try {
			WordsInAPic app = (WordsInAPic)getApplicationContext();
			TextView tv = (TextView)getSupportActionBar().getCustomView().findViewById(R.id.actionBar_coinsText);
			tv.setText("" + app.getCoins());
		} catch (Exception ex) {}
	}
	
	/**
	 * Posts the installation id and the target user id. A JSON reply without an "error" key counts
	 * as a sent request; a reply with "error", or one that is not a JSON object, shows the same
	 * failure dialog.
	 */
	private void doAddFriend(long friendId) {
		PostURL url = new PostURL();
		url.Url = "https://" + ZallavioDB.getHostName() + "/add-friend.php";
		url.Params = new ArrayList<NameValuePair>();
		url.Params.add(new BasicNameValuePair("i", ZallavioInstallation.getCurrentInstallation().getInstallationId()));
		// The id is sent as its decimal text; for example 42 becomes "42".
		url.Params.add(new BasicNameValuePair("u", "" + friendId));

		HttpPostTask fetchTask = new HttpPostTask(new AsyncTaskCompleteListener<String>() {
			
			@Override
			public void onTaskComplete(String result, String url) {
				
				try {
					JSONObject res = new JSONObject(result);
					AlertDialog.Builder builder;
					AlertDialog alert;
					if (!res.has("error")) {
						builder = new AlertDialog.Builder(AddFriendActivity.this);
						builder.setTitle(R.string.FRIENDS_ADD_BUTTON)
							   .setMessage(R.string.FRIENDS_REQUEST_SENT)
							   .setCancelable(false)
							   .setPositiveButton(AddFriendActivity.this.getResources().getText(R.string.COMMON_OK), new DialogInterface.OnClickListener() {
							       public void onClick(DialogInterface dialog, int id) { }
							   });
						
						alert = builder.create();
						alert.show();
					} else {
						builder = new AlertDialog.Builder(AddFriendActivity.this);
						builder.setTitle(R.string.FRIENDS_ADD_BUTTON)
							   .setMessage(R.string.SETTING_SAVE_FAILED_UNKNOWN)
							   .setCancelable(false)
							   .setPositiveButton(AddFriendActivity.this.getResources().getText(R.string.COMMON_OK), new DialogInterface.OnClickListener() {
							       public void onClick(DialogInterface dialog, int id) { }
							   });
						
						alert = builder.create();
						alert.show();						
					}
				} catch (Exception ex) {
					AlertDialog.Builder builder = new AlertDialog.Builder(AddFriendActivity.this);
					builder.setTitle(R.string.FRIENDS_ADD_BUTTON)
						   .setMessage(R.string.SETTING_SAVE_FAILED_UNKNOWN)
						   .setCancelable(false)
						   .setPositiveButton(AddFriendActivity.this.getResources().getText(R.string.COMMON_OK), new DialogInterface.OnClickListener() {
						       public void onClick(DialogInterface dialog, int id) { }
						   });
					
					AlertDialog alert = builder.create();
					alert.show();					
				}
			}
		});
		fetchTask.execute(url);		
	}

	/**
	 * Search rows and Facebook rows use the same doAddFriend request and dialogs.
	 */
	@Override
	public void addSearchFriend(long friendId) {
		doAddFriend(friendId);
		
	}

	@Override
	public void addFacebookFriend(long friendId) {
		doAddFriend(friendId);
	}
}
