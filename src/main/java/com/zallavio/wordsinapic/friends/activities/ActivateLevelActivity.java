/*
 * Lets the creator of a level choose who can see it and then activates it on the server. onCreate
 * reads the level id, visibility and preselected friends from the intent extras, wires the tab
 * headers and the share and purchase links, and starts two HTTP fetches: loadLevel fills the level
 * summary and loadFriends builds a tappable friend list. levelIsPublic, set by changeTab, and
 * userIds, edited by the friend toggles, are the shared state that activateLevel sends.
 * activateLevel runs from both the save button and the back key, and the screen closes only after
 * the server replies without an error key.
 */
package com.zallavio.wordsinapic.friends.activities;

import android.app.AlertDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.graphics.Color;
import android.graphics.Typeface;
import android.net.Uri;
import android.os.Bundle;
import android.text.format.DateFormat;
import android.util.Log;
import android.view.View;
import android.view.View.OnClickListener;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;
import android.widget.TextView;
import android.widget.Toast;

import com.actionbarsherlock.app.ActionBar;
import com.actionbarsherlock.app.SherlockActivity;
import com.facebook.Session;
import com.facebook.SessionState;
import com.facebook.UiLifecycleHelper;
import com.facebook.model.GraphObject;
import com.facebook.model.OpenGraphAction;
import com.facebook.widget.FacebookDialog;
import com.loopj.android.image.ImageCache;
import com.loopj.android.image.ImageFetcher;
import com.zallavio.wordsinapic.friends.R;
import com.zallavio.wordsinapic.friends.application.WordsInAPic;
import com.zallavio.wordsinapic.friends.controls.ImageViewLeftRounded;
import com.zallavio.wordsinapic.friends.controls.SlideController;
import com.zallavio.wordsinapic.friends.controls.SquareImage;
import com.zallavio.wordsinapic.friends.controls.TagView;
import com.zallavio.wordsinapic.friends.dataaccess.AsyncTaskCompleteListener;
import com.zallavio.wordsinapic.friends.dataaccess.HttpPostTask;
import com.zallavio.wordsinapic.friends.dataaccess.PostURL;
import com.zallavio.wordsinapic.friends.models.Tag;
import com.zallavio.wordsinapic.friends.qiiwidb.ZallavioDB;
import com.zallavio.wordsinapic.friends.qiiwidb.ZallavioInstallation;

import java.util.ArrayList;
import java.util.Date;

import org.apache.http.NameValuePair;
import org.apache.http.message.BasicNameValuePair;
import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class ActivateLevelActivity extends SherlockActivity {
	private static final String IMAGE_CACHE_DIR = "cached_images";
	private ImageFetcher mLevelImageFetcher;
	private ImageFetcher mProfileImageFetcher;
	/**
	 * Id of the level being activated; sent as the "l" parameter and put into the share texts and
	 * purchase intents.
	 */
	private long levelId;
	/**
	 * True while the public tab is chosen; activateLevel sends it inverted as the "f" flag.
	 */
	private boolean levelIsPublic;
	/**
	 * User ids of friends who may see a private level; seeded from the intent, edited by the
	 * friend toggles and joined with commas by activateLevel.
	 */
	public ArrayList<String> userIds;
	/**
	 * Created only when the intent carries a level id; postFacebookCreate and onActivityResult use
	 * it.
	 */
	private UiLifecycleHelper uiHelper;
	/**
	 * Set while an activation request is in flight so repeated taps or back presses send only one
	 * request; it is cleared again only on failure.
	 */
	private boolean activating;
	
	@Override
	protected void onCreate(Bundle savedInstanceState)
	{
		super.onCreate(savedInstanceState);
		
		setContentView(R.layout.activate_level);
		
		// One cache setup is shared by both fetchers, so level and profile images go to the same
		// cached_images directory.
		ImageCache.ImageCacheParams cacheParams = new ImageCache.ImageCacheParams(this, IMAGE_CACHE_DIR);	
        cacheParams.setMemCacheSizePercent(0.25f);
        
        mLevelImageFetcher = new ImageFetcher(this, 300);
        mLevelImageFetcher.setLoadingImage(R.drawable.loading);
        mLevelImageFetcher.addImageCache(cacheParams);
        
        mProfileImageFetcher = new ImageFetcher(this, 200);
        mProfileImageFetcher.setLoadingImage(R.drawable.loading);
        mProfileImageFetcher.addImageCache(cacheParams);
		
		// Public is the default when the intent gives no visibility.
		levelIsPublic = true;
		
		// Get the level data
		Bundle createBundle = getIntent().getExtras();
		// Without a level id nothing can be loaded or activated, so the else branch closes the
		// activity right away.
		if (createBundle.containsKey("level_id")) {
			levelId = createBundle.getLong("level_id");
			
			if (createBundle.containsKey("is_public")) {
				levelIsPublic = createBundle.getBoolean("is_public");
				
				// Starts on the private tab; the public case needs no call because levelIsPublic
				// is already true.
				if (!levelIsPublic) {
					changeTab(1);
				}
			}
			
			if (createBundle.containsKey("selected_friends")) {
				userIds = createBundle.getStringArrayList("selected_friends");
			}
			
			// The session callback does nothing; the helper is kept for tracking share dialogs and
			// their results.
			uiHelper = new UiLifecycleHelper(this, callback);
			uiHelper.onCreate(savedInstanceState);
			
			// The action bar shows only the custom logo layout, with the title hidden and the icon
			// made transparent.
			getSupportActionBar().setBackgroundDrawable(getResources().getDrawable(R.drawable.action_bar_bg));
			getSupportActionBar().setDisplayShowTitleEnabled(false);
			getSupportActionBar().setDisplayShowCustomEnabled(true);
			getSupportActionBar().setIcon(android.R.color.transparent);
			
			ActionBar.LayoutParams layout = new ActionBar.LayoutParams(ActionBar.LayoutParams.MATCH_PARENT, ActionBar.LayoutParams.MATCH_PARENT);
			
			View customNav = getLayoutInflater().inflate(R.layout.action_bar_only_logo, null);
			getSupportActionBar().setCustomView(customNav, layout);
			
			// The same asset font is applied to every title, its shadow copy and each action link.
			Typeface font = Typeface.createFromAsset(getAssets(), "fonts/Kari.ttf");
			((TextView)findViewById(R.id.activateLevel_title)).setTypeface(font);
			((TextView)findViewById(R.id.activateLevel_titleShadow)).setTypeface(font);
			
			((TextView)findViewById(R.id.activateLevel_private_title)).setTypeface(font);
			((TextView)findViewById(R.id.activateLevel_private_titleShadow)).setTypeface(font);
			
			((TextView)findViewById(R.id.activateLevel_public_title)).setTypeface(font);
			((TextView)findViewById(R.id.activateLevel_public_titleShadow)).setTypeface(font);

			((RelativeLayout)findViewById(R.id.activateLevel_public_titleContainer)).setOnClickListener(new OnClickListener() {

				@Override
				public void onClick(View v) {
					changeTab(0);
				}
				
			});
			
			((RelativeLayout)findViewById(R.id.activateLevel_private_titleContainer)).setOnClickListener(new OnClickListener() {

				@Override
				public void onClick(View v) {
					changeTab(1);
				}
				
			});
			
			((TextView)findViewById(R.id.activateLevel_public_shareOnFacebookTitle)).setTypeface(font);
			((TextView)findViewById(R.id.activateLevel_public_shareOnFacebookTitle)).setOnClickListener(new OnClickListener() {

				@Override
				public void onClick(View v) {
					shareOnFacebook();
				}
				
			});
			
			((TextView)findViewById(R.id.activateLevel_public_shareViaSMSTitle)).setTypeface(font);
			((TextView)findViewById(R.id.activateLevel_public_shareViaSMSTitle)).setOnClickListener(new OnClickListener() {

				@Override
				public void onClick(View v) {
					shareViaSMS();
				}
				
			});
			
			((TextView)findViewById(R.id.activateLevel_public_purchaseEgoBoostTitle)).setTypeface(font);
			((TextView)findViewById(R.id.activateLevel_public_purchaseEgoBoostTitle)).setOnClickListener(new OnClickListener() {

				@Override
				public void onClick(View v) {
					purchaseEgoBoost();
				}
				
			});
			
			((TextView)findViewById(R.id.activateLevel_public_purchasePuffTitle)).setTypeface(font);
			((TextView)findViewById(R.id.activateLevel_public_purchasePuffTitle)).setOnClickListener(new OnClickListener() {

				@Override
				public void onClick(View v) {
					purchaseLevelPuff();
				}
				
			});			
			
			((Button)findViewById(R.id.activateLevel_saveButton)).setTypeface(font);
			((Button)findViewById(R.id.activateLevel_saveButton)).setOnClickListener(new OnClickListener() {

				@Override
				public void onClick(View v) {
					activateLevel();
				}
				
			});
			
			// Both fetches start together and fill their parts of the screen independently as
			// their replies arrive.
			loadLevel();
			loadFriends();
		} else {
			finish();
		}
	}
	
	/**
	 * Back does not simply leave: it tries to activate the level, so the screen stays open until
	 * activation succeeds.
	 */
	@Override
	public void onBackPressed() {
		
		activateLevel();
	}
	
	private Session.StatusCallback callback = new Session.StatusCallback() {
		@Override
		public void call(Session session, SessionState state, Exception exception) {

		}
	};
	
	/**
	 * Index 0 selects the public settings and 1 the private ones; any other value changes nothing.
	 * Each case sets levelIsPublic, slides the settings container between the two panels, shows
	 * the matching arrow and colours the chosen title gold while the other turns white.
	 */
	private void changeTab(int index) {
		switch (index) {
			case 0: {
				levelIsPublic = true;
				
				runOnUiThread(new Runnable() {

					@Override
					public void run() {
						// Case 1 passes the same two panel ids in the reverse order, with false as
						// the last argument instead of true.
						SlideController.switchViewHorizontal(findViewById(R.id.activateLevel_settingsContainer),
								R.id.activateLevel_private_container,
								R.id.activateLevel_public_container,
								true);
					}
					
				});
				
				findViewById(R.id.activateLevel_private_arrow).setVisibility(View.GONE);
				findViewById(R.id.activateLevel_public_arrow).setVisibility(View.VISIBLE);
				
				((TextView)findViewById(R.id.activateLevel_private_title)).setTextColor(Color.WHITE);
				((TextView)findViewById(R.id.activateLevel_public_title)).setTextColor(0xFFE6CC3A);
				
				break;
			}
			
			case 1: {
				levelIsPublic = false;
				
				runOnUiThread(new Runnable() {

					@Override
					public void run() {
						SlideController.switchViewHorizontal(findViewById(R.id.activateLevel_settingsContainer),
							R.id.activateLevel_public_container,
							R.id.activateLevel_private_container,
							false);
					}
					
				});
				
				findViewById(R.id.activateLevel_private_arrow).setVisibility(View.VISIBLE);
				findViewById(R.id.activateLevel_public_arrow).setVisibility(View.GONE);

				((TextView)findViewById(R.id.activateLevel_public_title)).setTextColor(Color.WHITE);
				((TextView)findViewById(R.id.activateLevel_private_title)).setTextColor(0xFFE6CC3A);
				
				break;
			}
		}
	}
	
	/**
	 * Both purchase links open a separate activity with the level id as the level_id extra; this
	 * screen stays open beneath it.
	 */
	private void purchaseEgoBoost() {
		Intent egoBoostIntent = new Intent(this, PurchaseEgoBoostActivity.class);
		egoBoostIntent.putExtra("level_id", levelId);
		
		this.startActivity(egoBoostIntent);
	}
	
	private void purchaseLevelPuff() {
		Intent audienceIntent = new Intent(this, PurchaseLevelAudienceActivity.class);
		audienceIntent.putExtra("level_id", levelId);
		
		this.startActivity(audienceIntent);
	}
	
	/**
	 * Opens a messaging app with a prefilled body built from the share text resource with the
	 * level id formatted into it.
	 */
	private void shareViaSMS() {
		try {
			final Intent sms = new Intent(android.content.Intent.ACTION_VIEW);
		    // With no number after sms:, no recipient is filled in.
		    sms.setData(Uri.parse("sms:")); 		    
		    sms.putExtra("sms_body", String.format(getResources().getString(R.string.ADD_LEVEL_SHARE_SMS_TEXT), levelId));
		    startActivity(sms);
			
		} catch (Exception e) {
		    // startActivity throws when no app can handle the sms: intent, so the failure is shown
		    // as a dialog whose OK button only dismisses it.
		    final AlertDialog.Builder alert = new AlertDialog.Builder(this);
		    alert.setTitle("Can't send SMS").setMessage("Your device does not seem to support text messaging.")
		              .setCancelable(false)
		              .setNegativeButton(getResources().getText(R.string.COMMON_OK), new DialogInterface.OnClickListener() {
		                  public void onClick(final DialogInterface dialog,
		                                      final int id) {
		                  }
		              });
		    final AlertDialog alertDialog = alert.create();
		    alertDialog.show();
		}
	}
	
	/**
	 * Logs in with read permissions through the application object first; the share dialog is
	 * built only after login reports success, and a failed login does nothing.
	 */
	private void shareOnFacebook() {
		WordsInAPic application = (WordsInAPic)getApplicationContext();
		application.startReadSession(this, new WordsInAPic.FacebookLoginCompletedListener() {

			@Override
			public void loginCompleted(boolean success) {
				if (success) {
					// runOnUiThread makes sure the dialog is built on the UI thread whatever
					// thread reports the login.
					ActivateLevelActivity.this.runOnUiThread(new Runnable() {

						@Override
						public void run() {
							postFacebookCreate();
						}
						
					});
				}
			}
			
		});
	}
	
	/**
	 * Builds an Open Graph create action whose level property points at the level's object page,
	 * then presents the share dialog.
	 */
	private void postFacebookCreate() {
		final String levelUrl = "https://game.example/fb-objects/level.php?l=" + levelId;
		
		OpenGraphAction action = GraphObject.Factory.create(OpenGraphAction.class);
		action.setType("wordsinapic-friends:create");
		action.setProperty("level", levelUrl);
		
		FacebookDialog shareDialog = new FacebookDialog.OpenGraphActionDialogBuilder(ActivateLevelActivity.this, action, "level")
			.setApplicationName(getResources().getString(R.string.facebook_app_name))
			.build();
		
		// Tracking the pending call lets uiHelper match the dialog's result when it comes back
		// through onActivityResult.
		uiHelper.trackPendingDialogCall(shareDialog.present());
	}

	/**
	 * Results go first to the active Facebook session and then to uiHelper for share dialogs; both
	 * dialog callbacks ignore the outcome.
	 */
	@Override
	public void onActivityResult(int requestCode, int resultCode, Intent data) {
		super.onActivityResult(requestCode, resultCode, data);
		
	    Session session = Session.getActiveSession();
	    
	    // getActiveSession returns null when no session has been set, and forwarding is skipped
	    // then.
	    if (session != null) {
	    	session.onActivityResult(this, requestCode, resultCode, data);
	    }

	    uiHelper.onActivityResult(requestCode, resultCode, data, new FacebookDialog.Callback() {
	    	@Override
	        public void onError(FacebookDialog.PendingCall pendingCall, Exception error, Bundle data) {
	            
	        }

	        @Override
	        public void onComplete(FacebookDialog.PendingCall pendingCall, Bundle data) {
	        }
	    });
	}
	
	/**
	 * Posts the installation id to the accepted-friends endpoint and adds one selectable row per
	 * returned friend to the friends container.
	 */
	private void loadFriends() {
		// Make sure the list of selected friends exists
		if (userIds == null) {
			userIds = new ArrayList<String>();
		}
		
		// Set up the URL
		PostURL url = new PostURL();
		url.Url = "https://" + ZallavioDB.getHostName() + "/get-accepted-friends.php";
		url.Params = new ArrayList<NameValuePair>();
		url.Params.add(new BasicNameValuePair("i", ZallavioInstallation.getCurrentInstallation().getInstallationId()));
		
		// Start the fetch task
		HttpPostTask fetchTask = new HttpPostTask(new AsyncTaskCompleteListener<String>() {

			@Override
			public void onTaskComplete(String result, String sourceUrl) {
				try {
					final LinearLayout friendsContainer = (LinearLayout)findViewById(R.id.activateLevel_friendsContainer);
					
					// The reply must be a JSON array of friend objects; any parse or missing-field
					// error stops the loop, and rows already added stay on screen.
					JSONArray friendsJson = new JSONArray(result);
					
					for (int i = 0; i < friendsJson.length(); i++) {
						final JSONObject currentFriend = friendsJson.getJSONObject(i);
						
						final View friendItem = getLayoutInflater().inflate(R.layout.select_friend, null);
						
						((TextView)friendItem.findViewById(R.id.selectFriendItem_username)).setText(currentFriend.getString("username"));
						((TextView)friendItem.findViewById(R.id.selectFriendItem_userLevel)).setText(currentFriend.getString("user_level"));
						
						// A null location shows the unknown-location text instead.
						if (!currentFriend.isNull("user_location")) {
							((TextView)friendItem.findViewById(R.id.selectFriendItem_userLocationText)).setText(currentFriend.getString("user_location"));
						} else {
							((TextView)friendItem.findViewById(R.id.selectFriendItem_userLocationText)).setText(getResources().getString(R.string.FRIENDS_UNKNOWN_LOCATION));
						}
						
						// Only a usable Facebook id loads a profile picture; null, "0", empty and
						// "(null)" all keep the layout's default image.
						if (!currentFriend.isNull("facebook_id")) {
							if (!"0".equals(currentFriend.getString("facebook_id")) && !"".equals(currentFriend.getString("facebook_id")) && !"(null)".equals(currentFriend.getString("facebook_id"))) {
								final SquareImage image = (SquareImage)friendItem.findViewById(R.id.selectFriendItem_profileImageView);
								mProfileImageFetcher.loadImage("https://graph.facebook.com/"+ currentFriend.getString("facebook_id") +"/picture?width=200&height=200&redirect=true", image);
							}
						}
						
						final ImageView selectImageView = (ImageView)friendItem.findViewById(R.id.selectFriendItem_selectImage);
						// Friends passed in selected_friends start with the selected icon; the
						// others keep the layout default.
						if (userIds.contains(currentFriend.getString("user_id"))) {
							selectImageView.setImageDrawable(getResources().getDrawable(R.drawable.selected_friend));
						}
						
						// The friend's JSON object rides on the view tag, so the click handler
						// below knows whose id to toggle.
						selectImageView.setTag(currentFriend);
						selectImageView.setOnClickListener(new OnClickListener() {

							@Override
							public void onClick(View v) {
								JSONObject userTag = (JSONObject)v.getTag();
								
								try {
									// Toggles membership: a selected id is removed and the icon
									// reset, an unselected one is added. Example: with userIds
									// ["7"], tapping friend 7 gives [] and then tapping friend 9
									// gives ["9"].
									if (userIds.contains(userTag.getString("user_id"))) {
										userIds.remove(userTag.getString("user_id"));
										
										((ImageView)v).setImageDrawable(getResources().getDrawable(R.drawable.select_friend));
									} else {
										userIds.add(userTag.getString("user_id"));
										
										((ImageView)v).setImageDrawable(getResources().getDrawable(R.drawable.selected_friend));
									}
								} catch (JSONException e) {}
							}
							
						});
						
						// Rows are added through runOnUiThread so the container is changed on the
						// UI thread.
						runOnUiThread(new Runnable() {

							@Override
							public void run() {
								friendsContainer.addView(friendItem);
							}
							
						});
					}
					
				} catch (Exception e)  {
					
				}
			}
			
		});
		fetchTask.execute(url);
	}
	
	/**
	 * Posts the installation and level ids and fills the level image, creator picture, stats and
	 * tags from the reply; an error key or parse failure shows the failure toast.
	 */
	private void loadLevel() {
		// Set up the URL
		PostURL url = new PostURL();
		url.Url = "https://" + ZallavioDB.getHostName() + "/get-created-level-info.php";
		url.Params = new ArrayList<NameValuePair>();
		url.Params.add(new BasicNameValuePair("i", ZallavioInstallation.getCurrentInstallation().getInstallationId()));
		url.Params.add(new BasicNameValuePair("l", "" + levelId));
		
		// Start the fetch task
		HttpPostTask fetchTask = new HttpPostTask(new AsyncTaskCompleteListener<String>() {

			@Override
			public void onTaskComplete(String result, String sourceUrl) {
				try {
					final JSONObject createdLevelJson = new JSONObject(result);
					
					// If we are returned an error, let the user know it failed
					if (!createdLevelJson.has("error")) {
						runOnUiThread(new Runnable() {

							@Override
							public void run() {
								// A bad field here ends the fill, leaving the remaining views
								// empty, and shows the failure toast.
								try {
									// Setup the main image for the completed level
									ImageViewLeftRounded image = (ImageViewLeftRounded)findViewById(R.id.activateLevel_image);
									mLevelImageFetcher.loadImage(createdLevelJson.getString("image_url"), image);
									
									// Load the creators profile image from Facebook
									SquareImage profileImageView = (SquareImage)findViewById(R.id.activateLevel_profileImageView);
									// The creator gets the Facebook picture when the id is usable,
									// otherwise the bundled default drawable; null, "0", empty and
									// "(null)" count as unusable.
									if (!createdLevelJson.isNull("user_facebook_id")) {
										if (!"0".equals(createdLevelJson.getString("user_facebook_id")) && !"".equals(createdLevelJson.getString("user_facebook_id")) && !"(null)".equals(createdLevelJson.getString("user_facebook_id"))) {
											mProfileImageFetcher.loadImage("https://graph.facebook.com/"+ createdLevelJson.getString("user_facebook_id") +"/picture?width=200&height=200&redirect=true", profileImageView);
										} else {											
											profileImageView.setImageDrawable(getResources().getDrawable(R.drawable.zallavio));
										}
									} else {
										profileImageView.setImageDrawable(getResources().getDrawable(R.drawable.zallavio));
									}
									
									// Fill in the created levels basic data
									TextView levelCreated = (TextView)findViewById(R.id.activateLevel_levelCreatedLabel);
									TextView avgMoves = (TextView)findViewById(R.id.activateLevel_avgMovesLabel);
									TextView avgCoins = (TextView)findViewById(R.id.activateLevel_avgCoinsLabel);
									TextView plays = (TextView)findViewById(R.id.activateLevel_playsLabel);
									TextView levelRanking = (TextView)findViewById(R.id.activateLevel_rating);
									TextView userLevel = (TextView)findViewById(R.id.activateLevel_userLevel);
									
									// level_created is in seconds while Date takes milliseconds,
									// so 90 becomes 90000 ms before the medium date format is
									// applied.
									levelCreated.setText(DateFormat.getMediumDateFormat(getApplicationContext()).format(new Date(createdLevelJson.getLong("level_created") * 1000)));
									// Numbers are concatenated to an empty string because setText
									// with a bare int would be read as a resource id.
									avgMoves.setText("" + createdLevelJson.getInt("avg_moves"));
									avgCoins.setText("" + createdLevelJson.getInt("avg_coins"));
									plays.setText("" + createdLevelJson.getInt("level_completes"));
									// avg_rate is shown as the server sent it, without parsing.
									levelRanking.setText(createdLevelJson.getString("avg_rate"));
									userLevel.setText("" + createdLevelJson.getInt("user_level"));
									
									JSONArray tagsJson = createdLevelJson.getJSONArray("tags");
									
									// Each tag string becomes a Tag with only Name set, kept in
									// server order.
									ArrayList<Tag> tags = new ArrayList<Tag>();
									for (int i = 0; i < tagsJson.length(); i++) {
										String tag = tagsJson.getString(i);
										
										Tag t = new Tag();
										t.Name = tag;
										
										tags.add(t);
									}
									
									TagView levelTags = (TagView)findViewById(R.id.activateLevel_levelTags);
									levelTags.setTags(tags);
									
								} catch (Exception e) {
									Toast.makeText(ActivateLevelActivity.this, R.string.SETTING_SAVE_FAILED_UNKNOWN, Toast.LENGTH_LONG).show();
								}
							}
							
						});
					} else {
						// Show error
						runOnUiThread(new Runnable() {

							@Override
							public void run() {
								Toast.makeText(ActivateLevelActivity.this, R.string.SETTING_SAVE_FAILED_UNKNOWN, Toast.LENGTH_LONG).show();
							}
							
						});
					}
				} catch (Exception e) {
					// Show error
					runOnUiThread(new Runnable() {

						@Override
						public void run() {
							Toast.makeText(ActivateLevelActivity.this, R.string.SETTING_SAVE_FAILED_UNKNOWN, Toast.LENGTH_LONG).show();
						}
						
					});
				}
			}
			
		});
		fetchTask.execute(url);
	}

	/**
	 * A private level needs at least one chosen friend; otherwise a dialog explains this and
	 * nothing is sent. When the check passes and no request is in flight, the selection is posted
	 * and the activity finishes on success.
	 */
	public void activateLevel() {
		// Relies on loadFriends having created userIds; a public level is sent with however many
		// friends are selected.
		if (userIds.size() == 0 && !levelIsPublic) {
			final AlertDialog.Builder alert = new AlertDialog.Builder(this);
			alert.setTitle(R.string.ADD_LEVEL_FRIENDS_NONE_SELECTED_TITLE).setMessage(R.string.ADD_LEVEL_FRIENDS_NONE_SELECTED_TEXT)
		              .setCancelable(false)
		              .setNegativeButton(getResources().getText(R.string.COMMON_OK), new DialogInterface.OnClickListener() {
		                  public void onClick(final DialogInterface dialog,
		                                      final int id) {
		                  }
		              });
			final AlertDialog alertDialog = alert.create();
		    alertDialog.show();
		} else if (!activating) {
			// The flag is set before the request starts so a second tap or back press while
			// waiting is ignored.
			activating = true;
			
			// Set up the URL
			PostURL url = new PostURL();
			url.Url = "https://" + ZallavioDB.getHostName() + "/activate-level.php";
			
			// Joins the ids with commas and no trailing comma: ["12","34","56"] gives "12,34,56";
			// an empty list sends an empty u parameter.
			String userIdsStr = "";
			if (userIds.size() > 0) {
				// Append user IDs for the request
				int i = 0;
				for (String uID : userIds) {
					userIdsStr += uID;
					
					if (i < userIds.size()-1) {
						userIdsStr += ",";
					}
					
					i++;
				}
			}
			
			url.Params = new ArrayList<NameValuePair>();
			url.Params.add(new BasicNameValuePair("i", ZallavioInstallation.getCurrentInstallation().getInstallationId()));
			url.Params.add(new BasicNameValuePair("l", "" + levelId));
			// The f flag is the inverse of levelIsPublic: "0" for public, "1" for private.
			url.Params.add(new BasicNameValuePair("f", levelIsPublic ? "0" : "1"));
			url.Params.add(new BasicNameValuePair("u", userIdsStr));
			
			// Start the fetch task
			HttpPostTask fetchTask = new HttpPostTask(new AsyncTaskCompleteListener<String>() {

				@Override
				public void onTaskComplete(String result, String sourceUrl) {
					try {
						Log.e("Words for Friends", result);
						
						// A reply without an error key counts as success and closes the screen;
						// activating stays true because the activity is ending.
						final JSONObject activateLevelJson = new JSONObject(result);
						
						// If we are returned an error, let the user know it failed
						if (!activateLevelJson.has("error")) {
							// Close this activity
							runOnUiThread(new Runnable() {

								@Override
								public void run() {
									finish();
								}
								
							});
						} else {
							// Show error
							runOnUiThread(new Runnable() {
	
								@Override
								public void run() {
									Toast.makeText(ActivateLevelActivity.this, R.string.SETTING_SAVE_FAILED_UNKNOWN, Toast.LENGTH_LONG).show();
								}
								
							});
							
							// Clearing the flag on failure lets the user retry with the save
							// button or the back key.
							activating = false;
						}
					} catch (Exception e) {
						// Show error
						runOnUiThread(new Runnable() {

							@Override
							public void run() {
								Toast.makeText(ActivateLevelActivity.this, R.string.SETTING_SAVE_FAILED_UNKNOWN, Toast.LENGTH_LONG).show();
							}
							
						});
						
						// A reply that is not a JSON object is handled like an error reply.
						activating = false;
					}
				}
				
			});
			fetchTask.execute(url);
		}
	}

}
