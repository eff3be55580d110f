/*
 * Settings screen where every control writes straight to the application object. The sounds box
 * and the language list show the stored values when created. A language tap also reopens the home
 * screen. The invite button first starts a Facebook read session and, only after a successful
 * login, fetches the friend list into facebookUsers. The list is sorted and shown through
 * FacebookUserAdapter, which calls InviteUser with a row position. That position indexes the same
 * list, so the list must keep the order it was shown in. The invite dialog's outcome is recorded
 * as completed or cancelled.
 */
package com.zallavio.wordsinapic.friends.activities;

import android.content.Intent;
import android.os.Bundle;
import android.view.View;
import android.widget.AdapterView;
import android.widget.ArrayAdapter;
import android.widget.CheckBox;
import android.widget.CompoundButton;
import android.widget.ListView;

import com.actionbarsherlock.app.ActionBar;
import com.actionbarsherlock.app.SherlockActivity;
import com.facebook.FacebookException;
import com.facebook.Request;
import com.facebook.Response;
import com.facebook.Session;
import com.facebook.widget.WebDialog;
import com.google.analytics.tracking.android.EasyTracker;
import com.zallavio.wordsinapic.friends.R;
import com.zallavio.wordsinapic.friends.adapters.FacebookUserAdapter;
import com.zallavio.wordsinapic.friends.application.WordsInAPic;
import com.zallavio.wordsinapic.friends.models.AppLocale;
import com.zallavio.wordsinapic.friends.models.FacebookUser;

import java.util.ArrayList;
import java.util.Collections;

import org.json.JSONArray;
import org.json.JSONObject;

/**
 * Opened from the own profile: game sounds on or off, the language (the screens restart in it),
 * and inviting Facebook friends. It is the screen FacebookUserAdapter asks to invite a friend.
 */
public class SettingsActivity extends SherlockActivity implements IFacebookInviteActivity {

	/**
	 * The entry whose Code equals the LANGUAGE_CODE string resource is shown as selected.
	 */
	private static final AppLocale[] LOCALES = { new AppLocale("English", "en"), new AppLocale("English (UK)", "en-rGB") };

	/**
	 * Final and refilled in place on each fetch. InviteUser treats adapter positions as indexes
	 * into it.
	 */
	private final ArrayList<FacebookUser> facebookUsers = new ArrayList<FacebookUser>();

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.settings);

		getSupportActionBar().setBackgroundDrawable(getResources().getDrawable(R.drawable.action_bar_bg));
		getSupportActionBar().setDisplayShowTitleEnabled(false);
		getSupportActionBar().setDisplayShowCustomEnabled(true);
		getSupportActionBar().setIcon(android.R.color.transparent);
		View view = getLayoutInflater().inflate(R.layout.action_bar_only_back, null);
		getSupportActionBar().setCustomView(view, new ActionBar.LayoutParams(ActionBar.LayoutParams.MATCH_PARENT, ActionBar.LayoutParams.MATCH_PARENT));
		view.findViewById(R.id.actionBar_iconButton).setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				finish();
				overridePendingTransition(R.anim.anim_left_to_right_in, R.anim.anim_left_to_right_out);
			}
		});

		final WordsInAPic wiap = (WordsInAPic) getApplicationContext();

		CheckBox sounds = (CheckBox) findViewById(R.id.settings_soundsCheckBox);
		// Shows the stored sound setting. Each change is saved at once.
		sounds.setChecked(wiap.getGameSounds(this));
		sounds.setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener() {
			@Override
			public void onCheckedChanged(CompoundButton button, boolean isChecked) {
				wiap.setGameSounds(isChecked);
			}
		});

		ListView languages = (ListView) findViewById(R.id.settings_languageListView);
		languages.setAdapter(new ArrayAdapter<AppLocale>(this, android.R.layout.simple_list_item_single_choice, LOCALES));
		// Checks the entry matching the current language. If none matches, nothing is checked.
		for (int i = 0; i < LOCALES.length; i++) {
			if (LOCALES[i].Code.equals(getString(R.string.LANGUAGE_CODE))) {
				languages.setItemChecked(i, true);
			}
		}
		languages.setOnItemClickListener(new AdapterView.OnItemClickListener() {
			@Override
			public void onItemClick(AdapterView<?> parent, View v, int position, long id) {
				// Stores the chosen locale code before reopening the home screen.
				wiap.setLocale(LOCALES[position].Code);
				// Open screens keep the old strings: start again from the home screen.
				Intent home = new Intent(SettingsActivity.this, GameActivity.class);
				// With CLEAR_TOP, screens above a running home screen in the task are closed.
				home.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
				startActivity(home);
			}
		});

		findViewById(R.id.settings_inviteFacebookButton).setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				// Friends are fetched only after a successful login. A failed login does nothing.
				wiap.startReadSession(SettingsActivity.this, new WordsInAPic.FacebookLoginCompletedListener() {
					@Override
					public void loginCompleted(boolean success) {
						if (success) {
							getFacebookFriends();
						}
					}
				});
			}
		});
	}

	private void getFacebookFriends() {
		Bundle params = new Bundle();
		// Asks the Graph API for each friend's name, id and whether the app is installed.
		params.putString("fields", "name,id,installed");
		Request.executeBatchAsync(new Request(Session.getActiveSession(), "/me/friends", params, null, new Request.Callback() {
			public void onCompleted(Response response) {
				// Cleared first, so repeated fetches do not pile up. A parse failure keeps the
				// friends read so far, and they are still sorted and shown.
				facebookUsers.clear();
				try {
					JSONArray friends = response.getGraphObject().getInnerJSONObject().getJSONArray("data");
					for (int i = 0; i < friends.length(); i++) {
						JSONObject friend = friends.getJSONObject(i);
						FacebookUser user = new FacebookUser(friend.getString("id"), friend.getString("name"));
						user.Installed = friend.optBoolean("installed");
						facebookUsers.add(user);
					}
				} catch (Exception ex) {
				}
				// Uses FacebookUser's natural order. The adapter gets this sorted list, so
				// positions line up.
				Collections.sort(facebookUsers);
				((ListView) findViewById(R.id.settings_facebookListView)).setAdapter(
						new FacebookUserAdapter(SettingsActivity.this, R.layout.facebook_user_item, facebookUsers));
			}
		}));
	}

	@Override
	public void InviteUser(int position) {
		// position comes from the adapter and indexes facebookUsers.
		final FacebookUser user = facebookUsers.get(position);
		final WordsInAPic wiap = (WordsInAPic) getApplicationContext();
		Bundle params = new Bundle();
		params.putString("to", user.UserId);
		params.putString("message", getString(R.string.SETTINGS_INVITE_MESSAGE));
		new WebDialog.RequestsDialogBuilder(this, Session.getActiveSession(), params)
				.setOnCompleteListener(new WebDialog.OnCompleteListener() {
					@Override
					public void onComplete(Bundle values, FacebookException error) {
						// Counts as sent only with no error and a "request" value. The friend is
						// then recorded as invited. Anything else is recorded as cancelled.
						if (error == null && values.getString("request") != null) {
							wiap.setInvited(user.UserId);
							wiap.setFacebookInviteCompleted();
						} else {
							wiap.setFacebookInviteCancelled();
						}
					}
				}).build().show();
	}

	@Override
	public void onStart() {
		super.onStart();
		EasyTracker.getInstance().activityStart(this);
		EasyTracker.getTracker().sendView("Settings");
	}

	@Override
	public void onStop() {
		super.onStop();
		EasyTracker.getInstance().activityStop(this);
	}

	@Override
	public void onActivityResult(int requestCode, int resultCode, Intent data) {
		// Forwards results to an open Facebook session so its login flow can finish.
		super.onActivityResult(requestCode, resultCode, data);
		if (Session.getActiveSession() != null) {
			Session.getActiveSession().onActivityResult(this, requestCode, resultCode, data);
		}
	}
}
