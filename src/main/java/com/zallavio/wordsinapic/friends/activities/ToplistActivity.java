/*
 * Shows two paged leaderboards, a global one and a friends one, each in its own container that the
 * two tab buttons swap between. Each tab asks the server for ten rows at a time by HTTP POST,
 * sending as offset the number of non-banner rows it already holds. The JSON array reply is parsed
 * into ToplistItem rows and appended to that tab's list, then the tab's adapter is notified.
 * Scrolling near the bottom asks for the next page unless a short page has marked the end or a
 * fetch is under way. Tapping a row opens ProfileActivity for that user. The fetch callbacks and
 * the scroll listeners share the per-tab list and flags, and the two tabs run through parallel,
 * near-identical methods.
 */
package com.zallavio.wordsinapic.friends.activities;

import android.content.Intent;
import android.os.Bundle;
import android.view.View;
import android.widget.AbsListView;
import android.widget.AdapterView;
import android.widget.Button;
import android.widget.ListView;
import android.widget.RelativeLayout;
import android.widget.Toast;

import com.actionbarsherlock.app.ActionBar;
import com.actionbarsherlock.app.SherlockActivity;
import com.facebook.AppEventsLogger;
import com.facebook.Session;
import com.google.analytics.tracking.android.EasyTracker;
import com.zallavio.wordsinapic.friends.R;
import com.zallavio.wordsinapic.friends.adapters.ToplistAdapter;
import com.zallavio.wordsinapic.friends.dataaccess.AsyncTaskCompleteListener;
import com.zallavio.wordsinapic.friends.dataaccess.HttpPostTask;
import com.zallavio.wordsinapic.friends.dataaccess.PostURL;
import com.zallavio.wordsinapic.friends.models.ToplistItem;
import com.zallavio.wordsinapic.friends.qiiwidb.ZallavioDB;
import com.zallavio.wordsinapic.friends.qiiwidb.ZallavioInstallation;

import java.util.ArrayList;

import org.apache.http.message.BasicNameValuePair;
import org.json.JSONArray;
import org.json.JSONObject;

public class ToplistActivity extends SherlockActivity {

	/**
	 * Tab shown or last requested: 0 is the global list, 1 the friends list; onResume hands it
	 * back to loadTab.
	 */
	private int currentPage;

	/**
	 * Per-tab state: loaded means a fetch has started and not failed, loading blocks overlapping
	 * page requests, and endReached stops paging once a short page has arrived.
	 */
	private boolean allLoaded;
	/**
	 * Created on the first fetch and only appended to afterwards; it holds user rows and banner
	 * rows in server order, and row clicks index it by list position.
	 */
	private ArrayList<ToplistItem> allToplist;
	/**
	 * Stays null until the first refresh, and that null check is what keeps the scroll and click
	 * listeners from being attached more than once.
	 */
	private ToplistAdapter allToplistAdapter;
	private boolean loadingAll;
	private boolean allEndReached;

	private boolean friendsLoaded;
	private ArrayList<ToplistItem> friendsToplist;
	private ToplistAdapter friendsToplistAdapter;
	private boolean loadingFriends;
	private boolean friendsEndReached;

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.toplist_view);

		// Replaces the standard action bar content with a custom view whose only control is a back
		// button.
		getSupportActionBar().setBackgroundDrawable(getResources().getDrawable(R.drawable.action_bar_bg));
		getSupportActionBar().setDisplayShowTitleEnabled(false);
		getSupportActionBar().setDisplayShowCustomEnabled(true);
		getSupportActionBar().setIcon(android.R.color.transparent);
		ActionBar.LayoutParams layout = new ActionBar.LayoutParams(ActionBar.LayoutParams.MATCH_PARENT, ActionBar.LayoutParams.MATCH_PARENT);
		View view = getLayoutInflater().inflate(R.layout.action_bar_only_back, null);
		getSupportActionBar().setCustomView(view, layout);

		Button iconButton = (Button) view.findViewById(R.id.actionBar_iconButton);
		iconButton.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				// finish comes first, then overridePendingTransition supplies the left-to-right
				// slide used for leaving this screen.
				ToplistActivity.this.finish();
				ToplistActivity.this.overridePendingTransition(R.anim.anim_left_to_right_in, R.anim.anim_left_to_right_out);
			}
		});

		Button allButton = (Button) findViewById(R.id.toplist_allButton);
		Button friendsButton = (Button) findViewById(R.id.toplist_friendsButton);

		allButton.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				loadTab(0);
			}
		});

		friendsButton.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				loadTab(1);
			}
		});

		// Starts on the global tab; nothing is fetched until onResume calls loadTab.
		currentPage = 0;
	}

	@Override
	public void onStart() {
	    super.onStart();
	    // Analytics session start, paired with activityStop in onStop.
	    EasyTracker.getInstance().activityStart(this);
	    EasyTracker.getTracker().sendView("Toplist");
	}

	@Override
	public void onStop() {
	    super.onStop();
	    EasyTracker.getInstance().activityStop(this);
	}
	
	@Override
	public void onResume() {
		super.onResume();

		AppEventsLogger.activateApp(this, getResources().getString(R.string.facebook_app_id));

		// Reapplies the tab's visibility each time. Only the first visit to a tab, or the first after
		// a failed fetch, starts a fetch.
		loadTab(currentPage);
	}

	@Override
	public void onActivityResult(int requestCode, int resultCode, Intent data) {
		super.onActivityResult(requestCode, resultCode, data);
		// Passes results of activities started by the Facebook SDK on to the active session, if
		// one exists.
		if (Session.getActiveSession() != null) {
			Session.getActiveSession().onActivityResult(this, requestCode, resultCode, data);
		}
	}

	/**
	 * Switches the visible tab and loads its data once (again after a failed fetch). Any tabId
	 * other than 0 or 1 only records currentPage.
	 */
	private void loadTab(int tabId) {
		currentPage = tabId;

		Button allButton = (Button) findViewById(R.id.toplist_allButton);
		Button friendsButton = (Button) findViewById(R.id.toplist_friendsButton);

		RelativeLayout allContainer = (RelativeLayout) findViewById(R.id.toplist_allContainer);
		RelativeLayout friendsContainer = (RelativeLayout) findViewById(R.id.toplist_friendsContainer);

		switch (tabId) {
			case 0:
				allButton.setBackgroundResource(R.drawable.tab_bar_active);
				friendsButton.setBackgroundResource(R.drawable.tab_bar_inactive);

				friendsContainer.setVisibility(View.GONE);
				allContainer.setVisibility(View.VISIBLE);
				
				// The flag is set before the request goes out, so a second tap or an onResume
				// during the first fetch does not start a duplicate request.
				if(!allLoaded) {
					// Create view items and load data:
					allLoaded = true;
					getAllToplistData();
				}
				break;
			case 1:
				friendsButton.setBackgroundResource(R.drawable.tab_bar_active);
				allButton.setBackgroundResource(R.drawable.tab_bar_inactive);

				allContainer.setVisibility(View.GONE);
				friendsContainer.setVisibility(View.VISIBLE);

				if (!friendsLoaded) {
					// Create view items and load data:
					friendsLoaded = true;
					getFriendToplistData();
				}
				break;
		}
	}

	/**
	 * Counts only non-banner rows, and that count is the offset sent to the server. Example: ten
	 * users plus one banner gives eleven entries but an offset of 10, so banners do not shift
	 * paging.
	 */
	private int getCurrentFriendToplistCount() {
		int i = 0;

		if(friendsToplist != null) {
			for(ToplistItem ti:friendsToplist) {
				if(!ti.IsBanner) {
					i++;
				}
			}
		}

		return i;
	}

	private void getFriendToplistData() {
		// Set here as well as by the scroll listener, so the onResume and tab-tap path is also
		// blocked from overlapping fetches; the finally block clears it.
		loadingFriends = true;

		if (friendsToplist == null) {
			friendsToplist = new ArrayList<ToplistItem>();
		}

		PostURL url = new PostURL();
		url.Url = "https://" + ZallavioDB.getHostName() + "/get-friend-toplist.php";
		url.Params = new ArrayList<>();
		url.Params.add(new BasicNameValuePair("l", getResources().getString(R.string.LANGUAGE_CODE)));
		url.Params.add(new BasicNameValuePair("i", ZallavioInstallation.getCurrentInstallation().getInstallationId()));
		// Page size; the callback compares the reply length against the same 10 to decide whether
		// more pages exist.
		url.Params.add(new BasicNameValuePair("c", "10"));
		url.Params.add(new BasicNameValuePair("o", "" + getCurrentFriendToplistCount()));

		HttpPostTask fetchTask = new HttpPostTask(new AsyncTaskCompleteListener<String>() {
			@Override
			public void onTaskComplete(String result, String url) {
				try {
					JSONArray friendsToplistJson = new JSONArray(result);

					// A reply shorter than ten entries ends paging. Example: 7 entries sets the
					// flag and later scrolls fetch nothing. Banner entries count toward the length
					// too, so 9 users plus 1 banner still reads as a full page.
					friendsEndReached = friendsToplistJson.length() < 10;

					JSONObject toplistItem;

					for (int i = 0; i < friendsToplistJson.length(); i++) {
						toplistItem = friendsToplistJson.getJSONObject(i);

						// A banner row carries no user data; it becomes an empty item flagged
						// IsBanner, which the count methods skip.
						if (toplistItem.has("banner") && toplistItem.getBoolean("banner") == true) {
							ToplistItem ti = new ToplistItem();
							ti.IsBanner = true;
							friendsToplist.add(ti);
						} else {
							// id, position, level and username must be present. A missing one
							// throws, the rest of the page is dropped, and rows appended before it
							// stay in the list.
							long userId = toplistItem.getLong("id");
							int position = toplistItem.getInt("position");
							int level = toplistItem.getInt("level");

							String username = toplistItem.getString("username");
							String location = "";
							// An absent or JSON-null location is shown as the localized
							// unknown-location text rather than left empty.
							if (toplistItem.has("location") && !toplistItem.isNull("location")) {
								location = toplistItem.getString("location");
							} else {
								location = getString(R.string.FRIENDS_UNKNOWN_LOCATION);
							}

							ToplistItem ti = new ToplistItem(userId, position, username, level, location);

							// isNull is also true when the key is absent, so FacebookId stays
							// unset in both cases.
							if (!toplistItem.isNull("facebook_id")) {
								ti.FacebookId = toplistItem.getString("facebook_id");
							}

							friendsToplist.add(ti);
						}
					}

					// The list view and adapter must be touched on the UI thread, since the
					// callback's thread is not fixed here.
					runOnUiThread(new Runnable() {
						public void run() {
							refreshFriendsListView();
						}
					});
				} catch (Exception e) {
					// What was read is shown, the user is told, and showing the tab again fetches
					// again.
					refreshFriendsListView();
					Toast.makeText(ToplistActivity.this, R.string.SETTING_SAVE_FAILED_UNKNOWN, Toast.LENGTH_LONG).show();
					friendsLoaded = false;
				} finally {
					// Cleared on success and failure alike; after a failure friendsEndReached
					// keeps its previous value, so scrolling can retry.
					loadingFriends = false;
				}
			}
		});
		fetchTask.execute(url);
	}

	private void refreshFriendsListView() {
		ListView listView = (ListView) findViewById(R.id.toplist_friendsListView);

		// The first refresh builds the adapter over friendsToplist and wires the listeners; later
		// refreshes only notify.
		if (friendsToplistAdapter == null) {
			friendsToplistAdapter = new ToplistAdapter(this, R.layout.toplist_item, friendsToplist);
			listView.setAdapter(friendsToplistAdapter);

			listView.setOnScrollListener(new AbsListView.OnScrollListener() {
				@Override
				public void onScrollStateChanged(AbsListView view, int scrollState) {
					// Checked only when the scroll state changes. Example: with 10 rows, a last
					// visible index of 8 meets 8 >= 10 - 2 and loads the next page.
					if (view.getLastVisiblePosition() >= friendsToplistAdapter.getCount() - 2 && !friendsEndReached && !loadingFriends) {
						// Set before the call so another state change before the request starts
						// cannot queue a second fetch.
						loadingFriends = true;
						getFriendToplistData();
					}
				}

				@Override
				public void onScroll(AbsListView view, int firstVisibleItem, int visibleItemCount, int totalItemCount) {
				}
			});

			listView.setOnItemClickListener(new AdapterView.OnItemClickListener() {
				@Override
				public void onItemClick(AdapterView<?> parent, View v, int position, long id) {
					try {
						// The clicked position indexes friendsToplist directly, banner rows
						// included; any exception is shown as a short toast instead of crashing.
						ToplistItem ti = friendsToplist.get(position);

						Intent profileIntent = new Intent(ToplistActivity.this, ProfileActivity.class);
						profileIntent.putExtra("user_id", ti.UserId);
						startActivity(profileIntent);
					} catch (Exception e) {
						Toast.makeText(getBaseContext(), e.getMessage(), Toast.LENGTH_SHORT).show();
					}
				}
			});
		}

		// Notifies through runOnUiThread, because the failure path in the fetch callback calls
		// this method directly.
		runOnUiThread(new Runnable() {
			public void run() {
				friendsToplistAdapter.notifyDataSetChanged();
			}
		});
	}

	/**
	 * Same banner-skipping count as the friends tab, used as the global list's offset.
	 */
	private int getCurrentAllToplistCount() {
		int i = 0;

		if(allToplist != null) {
			for(ToplistItem ti:allToplist) {
				if(!ti.IsBanner) {
					i++;
				}
			}
		}

		return i;
	}

	/**
	 * Mirrors getFriendToplistData against the global endpoint; loadingAll and allEndReached play
	 * the same roles as their friends counterparts.
	 */
	private void getAllToplistData() {
		loadingAll = true;

		if (allToplist == null) {
			allToplist = new ArrayList<ToplistItem>();
		}

		PostURL url = new PostURL();
		url.Url = "https://" + ZallavioDB.getHostName() + "/get-toplist.php";
		url.Params = new ArrayList<>();
		url.Params.add(new BasicNameValuePair("l", getResources().getString(R.string.LANGUAGE_CODE)));
		url.Params.add(new BasicNameValuePair("i", ZallavioInstallation.getCurrentInstallation().getInstallationId()));
		url.Params.add(new BasicNameValuePair("c", "10"));
		url.Params.add(new BasicNameValuePair("o", "" + getCurrentAllToplistCount()));

		HttpPostTask fetchTask = new HttpPostTask(new AsyncTaskCompleteListener<String>() {
			@Override
			public void onTaskComplete(String result, String url) {
				try {
					JSONArray allToplistJson = new JSONArray(result);

					// Same rule as the friends tab: fewer than ten entries, banners included,
					// stops further page requests.
					allEndReached = allToplistJson.length() < 10;

					JSONObject toplistItem;

					for (int i = 0; i < allToplistJson.length(); i++) {
						toplistItem = allToplistJson.getJSONObject(i);

						// Banner rows become empty flagged items that are not counted toward the
						// offset.
						if (toplistItem.has("banner") && toplistItem.getBoolean("banner") == true) {
							ToplistItem ti = new ToplistItem();
							ti.IsBanner = true;
							allToplist.add(ti);
						} else {
							// A missing required field aborts the rest of this page through the
							// catch below, keeping rows already appended.
							long userId = toplistItem.getLong("id");
							int position = toplistItem.getInt("position");
							int level = toplistItem.getInt("level");

							String username = toplistItem.getString("username");
							String location = "";
							if (toplistItem.has("location") && !toplistItem.isNull("location")) {
								location = toplistItem.getString("location");
							} else {
								location = getString(R.string.FRIENDS_UNKNOWN_LOCATION);
							}

							ToplistItem ti = new ToplistItem(userId, position, username, level, location);

							// Absent and JSON-null facebook_id are both skipped.
							if (!toplistItem.isNull("facebook_id")) {
								ti.FacebookId = toplistItem.getString("facebook_id");
							}

							allToplist.add(ti);
						}
					}

					runOnUiThread(new Runnable() {
						public void run() {
							refreshAllListView();
						}
					});
				} catch (Exception e) {
					// As for the friends tab: shown so far, told, fetched again on the next show.
					refreshAllListView();
					Toast.makeText(ToplistActivity.this, R.string.SETTING_SAVE_FAILED_UNKNOWN, Toast.LENGTH_LONG).show();
					allLoaded = false;
				} finally {
					// Always released so the scroll listener can ask for a page again.
					loadingAll = false;
				}
			}
		});
		fetchTask.execute(url);
	}

	private void refreshAllListView() {
		ListView listView = (ListView) findViewById(R.id.toplist_allListView);
		
		// The listeners are attached once, together with the adapter, and both close over the same
		// allToplist.
		if (allToplistAdapter == null) {
			allToplistAdapter = new ToplistAdapter(this, R.layout.toplist_item, allToplist);
			listView.setAdapter(allToplistAdapter);

			listView.setOnScrollListener(new AbsListView.OnScrollListener() {
				@Override
				public void onScrollStateChanged(AbsListView view, int scrollState) {
					// Example: 20 rows loaded and last visible index 18 meets 18 >= 18, so page
					// three is requested if the end was not reached and nothing is loading.
					if (view.getLastVisiblePosition() >= allToplistAdapter.getCount() - 2 && !allEndReached && !loadingAll) {
						loadingAll = true;
						getAllToplistData();
					}
				}

				@Override
				public void onScroll(AbsListView view, int firstVisibleItem, int visibleItemCount, int totalItemCount) {
				}
			});

			listView.setOnItemClickListener(new AdapterView.OnItemClickListener() {
				@Override
				public void onItemClick(AdapterView<?> parent, View v, int position, long id) {
					try {
						// The position includes banner rows, matching the list the adapter was
						// built on.
						ToplistItem ti = allToplist.get(position);

						Intent profileIntent = new Intent(ToplistActivity.this, ProfileActivity.class);
						profileIntent.putExtra("user_id", ti.UserId);
						startActivity(profileIntent);
					} catch (Exception e) {
						Toast.makeText(getBaseContext(), e.getMessage(), Toast.LENGTH_SHORT).show();
					}
				}
			});
		}

		runOnUiThread(new Runnable() {
			public void run() {
				// Runs on the UI thread so the catch path in the fetch callback can call this
				// refresh directly.
				allToplistAdapter.notifyDataSetChanged();
			}
		});
	}
}
