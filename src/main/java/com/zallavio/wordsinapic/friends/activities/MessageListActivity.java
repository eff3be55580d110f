/*
 * Shows the player's message list of conversations, friend requests and level puffs, loaded from
 * the server's get-messages.php and shown in a ListView. Each onResume calls getMessagesData,
 * whose callback rebuilds the shared messageListItems list and hands off to refreshListView, which
 * builds the adapter once and then asks it to redraw. The adapter calls back into acceptFriend,
 * declineFriend, acceptPuff and declinePuff, which each post to the server and then refetch the
 * list. Accepting a puff for a level that startLevel rejects goes through a LevelLockedControl,
 * which onActivityResult must pass results to first.
 */
package com.zallavio.wordsinapic.friends.activities;

import android.content.Intent;
import android.os.Bundle;
import android.view.View;
import android.widget.AdapterView;
import android.widget.Button;
import android.widget.ListView;
import android.widget.RelativeLayout;
import android.widget.TextView;
import android.widget.Toast;

import com.actionbarsherlock.app.ActionBar;
import com.actionbarsherlock.app.SherlockActivity;
import com.facebook.AppEventsLogger;
import com.facebook.Session;
import com.google.analytics.tracking.android.EasyTracker;
import com.zallavio.wordsinapic.friends.R;
import com.zallavio.wordsinapic.friends.adapters.MessagesListAdapter;
import com.zallavio.wordsinapic.friends.application.WordsInAPic;
import com.zallavio.wordsinapic.friends.controls.LevelLockedControl;
import com.zallavio.wordsinapic.friends.dataaccess.AsyncTaskCompleteListener;
import com.zallavio.wordsinapic.friends.dataaccess.HttpPostTask;
import com.zallavio.wordsinapic.friends.dataaccess.PostURL;
import com.zallavio.wordsinapic.friends.models.MessageListChatItem;
import com.zallavio.wordsinapic.friends.models.MessageListFriendRequestItem;
import com.zallavio.wordsinapic.friends.models.MessageListItem;
import com.zallavio.wordsinapic.friends.models.MessageListLevelPuffItem;
import com.zallavio.wordsinapic.friends.qiiwidb.ZallavioDB;
import com.zallavio.wordsinapic.friends.qiiwidb.ZallavioInstallation;

import java.util.ArrayList;

import org.apache.http.NameValuePair;
import org.apache.http.message.BasicNameValuePair;
import org.json.JSONArray;
import org.json.JSONObject;

public class MessageListActivity 
	extends 	SherlockActivity
	implements 	MessagesListAdapter.MessagesListFriendRequestListener,
				MessagesListAdapter.MessagesListLevelPuffListener {
	
	/**
	 * Created lazily on the first refreshListView and reused afterwards, so the click listener is
	 * attached only once.
	 */
	private MessagesListAdapter 	messagesListAdapter;
	/**
	 * Shared by the adapter, the click listener and the response parser, so it must only be
	 * mutated in place.
	 */
	private ArrayList<MessageListItem>	messageListItems;
	/**
	 * Set only when acceptPuff shows the locked-level dialog; onActivityResult checks it for null
	 * because most visits never set it.
	 */
	private LevelLockedControl locked;

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		
		// The layout must contain messagesList_listView, used by refreshListView, and a
		// RelativeLayout with id rootLayout, which acceptPuff casts to when it builds the
		// locked-level dialog.
		setContentView(R.layout.messages);
		
		// Setup action bar
		getSupportActionBar().setBackgroundDrawable(getResources().getDrawable(R.drawable.action_bar_bg));
		getSupportActionBar().setDisplayShowTitleEnabled(false);
		getSupportActionBar().setDisplayShowCustomEnabled(true);
		// A transparent drawable replaces the default icon, so only the custom view below shows
		// content.
		getSupportActionBar().setIcon(android.R.color.transparent);
		ActionBar.LayoutParams layout = new ActionBar.LayoutParams(ActionBar.LayoutParams.MATCH_PARENT,
				ActionBar.LayoutParams.MATCH_PARENT);
		// Inflated with a null parent; the MATCH_PARENT params above are supplied when it is set
		// as the custom view.
		View view = getLayoutInflater().inflate(R.layout.action_bar_with_friends_button, null);
		getSupportActionBar().setCustomView(view, layout);
		Button iconButton = (Button) view.findViewById(R.id.actionBar_iconButton);
		iconButton.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				// The back button closes this screen, and the left-to-right animation mirrors the
				// right-to-left one used when opening friends or a conversation.
				finish();
				overridePendingTransition(R.anim.anim_left_to_right_in, R.anim.anim_left_to_right_out);
			}
		});
		TextView friendsTextView = (TextView) view.findViewById(R.id.actionBar_friendsText);
		friendsTextView.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				showFriends();
			}
		});
	}
	
	@Override
	public void onStart() {
		super.onStart();
		// Paired with activityStop in onStop; the screen is reported to analytics under the name
		// Messages on every start.
		EasyTracker.getInstance().activityStart( this );
	    EasyTracker.getTracker().sendView("Messages");
	}
	
	@Override
	public void onStop() {
		super.onStop();
		EasyTracker.getInstance().activityStop( this );
	}
	
	@Override
	public void onResume() {
		super.onResume();
		
		AppEventsLogger.activateApp(this, getResources().getString(R.string.facebook_app_id));
		
		// The list is refetched on every resume, so changes made in a conversation or a game show
		// up when the user returns.
		getMessagesData();
	}
	
	private void showFriends() {
		Intent mainIntent = new Intent(MessageListActivity.this, FriendsActivity.class);
		MessageListActivity.this.startActivity(mainIntent);
		MessageListActivity.this.overridePendingTransition(R.anim.anim_right_to_left_in, R.anim.anim_right_to_left_out);
	}
	
	@Override
	public void onActivityResult(int requestCode, int resultCode, Intent data) {
		// When the locked-level control's mHelper handles the result, the method returns before
		// super and the Facebook session see it.
		if (locked != null && locked.mHelper != null && locked.mHelper.handleActivityResult(requestCode, resultCode, data)) return;
		super.onActivityResult(requestCode, resultCode, data);

		// Forwards the result to the active Facebook session, if any, so a login or dialog started
		// through it can complete.
		if (Session.getActiveSession() != null)
			Session.getActiveSession().onActivityResult(this, requestCode, resultCode, data);
	}
	
	/************************************************************************
	 * 
	 * private void getMessagesData()
	 * 
	 * Gets the list of messages
	 * 
	 ************************************************************************/
	
	private void getMessagesData() {
		
		// The adapter is built around this same list object, so it is cleared in place instead of
		// replaced; a new list would leave the adapter showing stale rows. It is cleared when the
		// reply arrives, just before refreshListView notifies the adapter.
		if (messageListItems == null)
			messageListItems = new ArrayList<MessageListItem>();
		
		PostURL getMessagesPostUrl = new PostURL();
		// The request only identifies the device by installation id under the key i; the server
		// chooses which messages to return.
		getMessagesPostUrl.Url = "https://" + ZallavioDB.getHostName() + "/get-messages.php";
		getMessagesPostUrl.Params = new ArrayList<NameValuePair>();
		getMessagesPostUrl.Params.add(new BasicNameValuePair("i", ZallavioInstallation.getCurrentInstallation().getInstallationId()));
        
		HttpPostTask getMessagesTask = new HttpPostTask(new AsyncTaskCompleteListener<String>() {
			public void onTaskComplete(String result, String url) {
				// Clearing happens here rather than before the request, so the old rows stay
				// visible until a reply arrives.
				messageListItems.clear();
				try {
					// If the whole reply fails to parse, the outer catch leaves the list empty and
					// the finally block still refreshes, so the screen shows no rows.
					JSONArray jsonMessages = new JSONArray(result);

					for (int i = 0; i < jsonMessages.length(); i++) {
						try {
							JSONObject messageJson = jsonMessages.getJSONObject(i);
							// An unrecognised type leaves mli null, so the field access below
							// throws and the inner catch skips just that entry.
							MessageListItem mli = null;
							
							String messageType = messageJson.getString("type");
							// Conversation
							if (messageType.equals("CONVERSATION")) {
								mli = new MessageListChatItem();
								mli.MessageListType = mli.MessageListType.CONVERSATION;
								if (!messageJson.isNull("user_location"))
									((MessageListChatItem) mli).UserLocation = messageJson.getString("user_location");
								((MessageListChatItem) mli).UnreadCount = messageJson.optInt("unread_count");
							}
							// Friendship
							else if (messageType.equals("FRIEND_REQUEST")) {
								mli = new MessageListFriendRequestItem();
								mli.MessageListType = mli.MessageListType.FRIEND_REQUEST;
							}
							// Level puff
							else if (messageType.equals("LEVEL_PUFF")) {
								mli = new MessageListLevelPuffItem();
								mli.MessageListType = mli.MessageListType.LEVEL_PUFF;
								((MessageListLevelPuffItem) mli).LevelPuffId = messageJson.getLong("level_puff_id");
								((MessageListLevelPuffItem) mli).LevelId = messageJson.getLong("level_id");
								((MessageListLevelPuffItem) mli).ImageUrl = messageJson.getString("image_url");
							}
								
							// These fields are read for every type; a missing user_id, username,
							// user_level or created field makes getLong or getInt throw, and the
							// entry is dropped.
							mli.UserId = messageJson.getLong("user_id");
							mli.Username = messageJson.getString("username");
							// isNull is true both for an absent key and for a JSON null, so
							// FacebookId keeps its default in either case.
							if (!messageJson.isNull("facebook_id"))
								mli.FacebookId = messageJson.getString("facebook_id");
							if (messageJson.has("profile_image_url") && !messageJson.isNull("profile_image_url"))
								mli.ProfileImageUrl = messageJson.getString("profile_image_url");
							mli.UserLevel = messageJson.getInt("user_level");
							mli.CreatedAtTime = messageJson.getLong("created");
							
							messageListItems.add(mli);
						}
						catch (Exception e) {}
					}
				}
				catch (Exception e) {}
				finally {
					refreshListView();
				}
			}
		});		
		// The listener above runs with the response body once the POST finishes.
		getMessagesTask.execute(getMessagesPostUrl);
	}
	
	private void refreshListView() {
		final ListView messagesListView = (ListView) findViewById(R.id.messagesList_listView);
		
		if (messagesListAdapter == null) {

			// The adapter keeps a reference to messageListItems, which is why getMessagesData
			// clears that list instead of replacing it.
			messagesListAdapter = new MessagesListAdapter(this, R.layout.message_list_chat_item, messageListItems);
			messagesListView.setAdapter(messagesListAdapter);

			messagesListView.setOnItemClickListener(new AdapterView.OnItemClickListener() {
				public void onItemClick(AdapterView<?> parent, View view, int position, long id) {

					try {
						// Any exception while opening a row, such as a bad position or cast, is
						// caught below and shown as a short toast with its message.
						MessageListItem mli = messageListItems.get(position);
	
						Intent intent = null;
						// Chat
						if (mli instanceof MessageListChatItem) {
							// Only chat rows open a screen; friend-request and level-puff rows
							// leave intent null, and their actions come through the adapter's
							// listener callbacks instead.
							intent = new Intent(view.getContext(), ConversationActivity.class);
							intent.putExtra("user_id", ((MessageListChatItem) messagesListView.getItemAtPosition(position)).UserId);
						}
						// Friend request
						else if (mli instanceof MessageListFriendRequestItem) {
							
						}
						// Level puff
						else if (mli instanceof MessageListLevelPuffItem) {
							
						}
	
						if (intent != null) {
							startActivity(intent);
							overridePendingTransition(R.anim.anim_right_to_left_in, R.anim.anim_right_to_left_out);
						}
	
					} catch (Exception e) {
						Toast.makeText(getBaseContext(), e.getMessage(), Toast.LENGTH_SHORT).show();
					}
				}
			});
		}
		
		// Runs on every refresh, including the first, before the adapter is told to redraw.
		messagesListAdapter.clearCells();
		
		// runOnUiThread runs the notification at once on the UI thread and posts it there
		// otherwise, so this works from whichever thread delivers the completion callback.
		runOnUiThread(new Runnable() {
			public void run() {
				messagesListAdapter.notifyDataSetChanged();
			}
		});
	}
	
	/************************************************************************
	 * 
	 * acceptFriend
	 * 
	 * Accepts a friend request
	 * 
	 ************************************************************************/
	
	public void acceptFriend(long userId) {
		PostURL acceptUrl = new PostURL();
		acceptUrl.Url = "https://" + ZallavioDB.getHostName() + "/accept-friend.php";
		acceptUrl.Params = new ArrayList<NameValuePair>();
		acceptUrl.Params.add(new BasicNameValuePair("i", ZallavioInstallation.getCurrentInstallation().getInstallationId()));
		// The id is sent as decimal text, for example 42 becomes "42", under key u.
		acceptUrl.Params.add(new BasicNameValuePair("u", "" + userId));
        
		HttpPostTask acceptTask = new HttpPostTask(new AsyncTaskCompleteListener<String>() {
			public void onTaskComplete(String result, String url) {
				// The reply body is ignored; whether the server accepted or not, the list is
				// refetched to show the server's current state.
				getMessagesData();
			}
		});		
		acceptTask.execute(acceptUrl);
	}
	
	/************************************************************************
	 * 
	 * declineFriend
	 * 
	 * Declines a friend request
	 * 
	 ************************************************************************/
	
	public void declineFriend(long userId) {
		PostURL declineUrl = new PostURL();
		declineUrl.Url = "https://" + ZallavioDB.getHostName() + "/decline-friend.php";
		declineUrl.Params = new ArrayList<NameValuePair>();
		declineUrl.Params.add(new BasicNameValuePair("i", ZallavioInstallation.getCurrentInstallation().getInstallationId()));
		declineUrl.Params.add(new BasicNameValuePair("u", "" + userId));
        
		HttpPostTask declineTask = new HttpPostTask(new AsyncTaskCompleteListener<String>() {
			public void onTaskComplete(String result, String url) {
				// As with accepting, the outcome is read only through the refetched list.
				getMessagesData();
			}
		});		
		declineTask.execute(declineUrl);
	}
	
	/************************************************************************
	 * 
	 * acceptPuff
	 * 
	 * Accepts a level puff
	 * 
	 ************************************************************************/
	
	public void acceptPuff(final long levelPuffId, final long levelId) {

		final WordsInAPic wiap = ((WordsInAPic) getApplicationContext());
		
		// When startLevel returns true the puff is accepted and the game opens at once; otherwise
		// acceptance waits until the locked-level dialog reports a purchase.
		if (wiap.startLevel(levelId)) {

			PostURL acceptUrl = new PostURL();
			acceptUrl.Url = "https://" + ZallavioDB.getHostName() + "/accept-level-puff.php";
			acceptUrl.Params = new ArrayList<NameValuePair>();
			acceptUrl.Params.add(new BasicNameValuePair("i", ZallavioInstallation.getCurrentInstallation().getInstallationId()));
			// Puff calls send the level puff id under key l, not the level id; the level id is
			// only used locally to start the game.
			acceptUrl.Params.add(new BasicNameValuePair("l", "" + levelPuffId));

			HttpPostTask acceptTask = new HttpPostTask(new AsyncTaskCompleteListener<String>() {
				public void onTaskComplete(String result, String url) {
					getMessagesData();
				}
			});		
			// The accept request and the game launch run concurrently; the refetch from this
			// callback may finish while GameActivity is in front, and onResume refetches again on
			// return.
			acceptTask.execute(acceptUrl);

			Intent gameIntent = new Intent(MessageListActivity.this, GameActivity.class);
			gameIntent.putExtra("level_id", levelId);
			// Request code 1001 is not checked in onActivityResult; that method only offers
			// results to the locked control and the Facebook session.
			startActivityForResult(gameIntent, 1001);
		}
		else {
			// Kept in the locked field so that purchase results arriving through onActivityResult
			// can reach its mHelper.
			final LevelLockedControl ll = locked = new LevelLockedControl(this, 
					(RelativeLayout) findViewById(R.id.rootLayout));
			ll.setEventListener(new LevelLockedControl.LevelLockedControlEventListener() {				
				@Override
				public void levelPurchased() {
					PostURL acceptUrl = new PostURL();
					acceptUrl.Url = "https://" + ZallavioDB.getHostName() + "/accept-level-puff.php";
					acceptUrl.Params = new ArrayList<NameValuePair>();
					acceptUrl.Params.add(new BasicNameValuePair("i", ZallavioInstallation.getCurrentInstallation().getInstallationId()));
					acceptUrl.Params.add(new BasicNameValuePair("l", "" + levelPuffId));

					HttpPostTask acceptTask = new HttpPostTask(new AsyncTaskCompleteListener<String>() {
						public void onTaskComplete(String result, String url) {
							getMessagesData();
						}
					});		
					acceptTask.execute(acceptUrl);
					
					// After a purchase the level is started with the two-argument startLevel and
					// true, instead of the one-argument check used in the first branch.
					wiap.startLevel(levelId, true);
					
					Intent gameIntent = new Intent(MessageListActivity.this, GameActivity.class);
					gameIntent.putExtra("level_id", levelId);
					startActivityForResult(gameIntent, 1001);
				}
			});
			// Nothing is posted to the server until levelPurchased fires; closing the dialog
			// without buying leaves the puff unanswered in the list.
			ll.showDialog();
		}
	}
	
	/************************************************************************
	 * 
	 * declinePuff
	 * 
	 * Declines a level puff
	 * 
	 ************************************************************************/
	
	public void declinePuff(long levelPuffId) {
		PostURL declineUrl = new PostURL();
		declineUrl.Url = "https://" + ZallavioDB.getHostName() + "/decline-level-puff.php";
		declineUrl.Params = new ArrayList<NameValuePair>();
		declineUrl.Params.add(new BasicNameValuePair("i", ZallavioInstallation.getCurrentInstallation().getInstallationId()));
		// Declining needs only the puff id; unlike acceptPuff, no level is started and no game
		// screen opens.
		declineUrl.Params.add(new BasicNameValuePair("l", "" + levelPuffId));
        
		HttpPostTask declineTask = new HttpPostTask(new AsyncTaskCompleteListener<String>() {
			public void onTaskComplete(String result, String url) {
				getMessagesData();
			}
		});		
		declineTask.execute(declineUrl);
	}
}
