/*
 * Application-wide state for the game: it applies the stored language at startup and on
 * configuration changes, preloads short sound effects, and keeps coins, level progress, active
 * levels, purchases and one-off UI flags in a single SharedPreferences file. Facebook login runs
 * through openReadSession or openPublishSession, which call themselves again from session
 * callbacks until the session is open and missing permissions have been requested once; they then
 * report to the listener and start saveFacebookUser. saveFacebookUser fetches the profile on a
 * worker thread, logs the user into the backend, and replaces the local coin count with the
 * server's. Image fetchers are created lazily, one per pixel size.
 */
package com.zallavio.wordsinapic.friends.application;

import android.app.Activity;
import android.app.Application;
import android.content.Context;
import android.content.SharedPreferences;
import android.content.res.Configuration;
import android.media.MediaPlayer;
import android.os.Bundle;
import android.provider.Settings;

import com.facebook.Request;
import com.facebook.Response;
import com.facebook.Session;
import com.facebook.SessionState;
import com.facebook.model.GraphObject;
import com.loopj.android.image.ImageCache;
import com.loopj.android.image.ImageFetcher;
import com.zallavio.wordsinapic.friends.R;
import com.zallavio.wordsinapic.friends.dataaccess.AsyncTaskCompleteListener;
import com.zallavio.wordsinapic.friends.dataaccess.HttpPostTask;
import com.zallavio.wordsinapic.friends.dataaccess.PostURL;
import com.zallavio.wordsinapic.friends.qiiwidb.ZallavioDB;
import com.zallavio.wordsinapic.friends.qiiwidb.ZallavioInstallation;
import com.zallavio.wordsinapic.friends.qiiwidb.ZallavioUser;
import com.tapstream.sdk.Event;
import com.tapstream.sdk.Tapstream;

import java.io.UnsupportedEncodingException;
import java.security.MessageDigest;
import java.security.NoSuchAlgorithmException;
import java.util.ArrayList;
import java.util.Date;
import java.util.HashMap;
import java.util.List;
import java.util.Locale;

import org.apache.http.NameValuePair;
import org.apache.http.message.BasicNameValuePair;
import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class WordsInAPic extends Application{
	
	/**
	 * Stays null until a language is applied from preferences or setLocale; while it is non-null,
	 * onConfigurationChanged forces it back onto every new configuration.
	 */
	private Locale locale = null;
	/**
	 * Created by setupSounds; MediaPlayer.create returns null when a player can't be built, which
	 * is why every play method checks for null.
	 */
	private MediaPlayer mPlayerLevelCompleted;
	private MediaPlayer mPlayerIncorrect;
	private MediaPlayer mPlayerDrop;
	private MediaPlayer mPlayerCorrect;
	private MediaPlayer mPlayerComplete;
	/**
	 * Every preference read and write in this class goes to this one file, opened with mode 0
	 * (private).
	 */
	private static final String PREFS_NAME = "WordsForFriendsSettingsFile";
	
	/**
	 * Encodes the text as UTF-8 and decodes those bytes as ISO-8859-1, so each UTF-8 byte becomes
	 * one char of the same value: "é" (bytes C3 A9) comes back as the two chars "Ã©". Any
	 * exception, including the one thrown for a null argument, yields "".
	 */
	public static String toUTF8String(String str)
	{
		String ret="";
	    try{
	        byte ptext[] = str.getBytes("UTF8"); 
	        byte ptext2[] = str.getBytes();
	        ret = new String(ptext,"ISO-8859-1");
	        return ret;
	    }
	    catch(Exception e)
	    {
	        return ret;
	    }
	}
	
	public interface ZallavioDBSyncCompletedListener {
		public void syncCompleted();
	}
	
	/**
	 * Gets true once the session is open and the permission step is done, and false when the login
	 * or permission request reports an error.
	 */
	public interface FacebookLoginCompletedListener {
		public void loginCompleted(boolean success);
	}
	
	@Override
	public void onConfigurationChanged(Configuration newConfig) {

		super.onConfigurationChanged(newConfig);

		// Without this, a rotation or other system configuration change would switch resources
		// back to the device language.
		if (this.locale != null) {
			newConfig.locale = this.locale;
			Locale.setDefault(this.locale);
			getBaseContext().getResources().updateConfiguration(newConfig,
					getBaseContext().getResources().getDisplayMetrics());
		}
	}
	
	@Override
	public void onCreate(){
		
		super.onCreate();
		
		SharedPreferences settings = getSharedPreferences(PREFS_NAME, 0);
		
		Configuration config = getBaseContext().getResources().getConfiguration();
        // The stored code "en-rGB" is mapped to language "en" with country "GB"; any other code is
        // used as a bare language.
        String lang = settings.getString("SELECTED_LANGUAGE", "");
        // The locale is applied only when a language is stored and differs from the current one.
        // Otherwise the resource LANGUAGE_CODE is written back as the selection, and the locale
        // field stays null, so onConfigurationChanged does nothing.
        if (!"".equals(lang) && !config.locale.getLanguage().equals(lang))
        {
        	// user selected a language
        	if (lang.equals("en-rGB")) {
        		locale = new Locale("en", "GB");
        	} else {
        		locale = new Locale(lang);
        	}
        	Locale.setDefault(locale);
    		config.locale = locale;
    		getBaseContext().getResources().updateConfiguration(config, getBaseContext().getResources().getDisplayMetrics());
        } else {
        	// try using default android language
        	SharedPreferences.Editor editor = settings.edit();
			editor.putString("SELECTED_LANGUAGE", getBaseContext().getResources().getString(R.string.LANGUAGE_CODE));
			editor.commit();
        }
		
        setupSounds();
        
		// -1 means no install time is stored yet, so the first start records it and later starts
		// leave it alone.
		if (getInstallTime() == -1) {
			setInstallTime();
		}
		
		// Backend must be initialized before any ZallavioUser/ZallavioInstallation call, e.g. in
		// saveFacebookUser or logPurchase.
		ZallavioDB.initialize(this, "api.backend.example");
		
		// getImageFetcher reads the map created here, so onCreate must finish before any fetcher
		// is requested.
		initCache();
		
	}
	
	/**
	 * A new list on every call, so callers may change it without affecting later calls.
	 */
	public List<String> facebookReadPermissions() {
		List<String> requiresReadPermissions = new ArrayList<String>();
		requiresReadPermissions.add("email");
		requiresReadPermissions.add("user_games_activity");
		requiresReadPermissions.add("user_friends");
		requiresReadPermissions.add("user_location");
		
		return requiresReadPermissions;
	}
	
	public List<String> facebookPublishPermissions() {
		List<String> requiresPublishPermissions = new ArrayList<String>();
		requiresPublishPermissions.add("publish_actions");
		requiresPublishPermissions.add("publish_stream");
		
		return requiresPublishPermissions;
	}
	
	/**
	 * Limits a login attempt to one permission request: after it is set, openReadSession reports
	 * success even if the user declined some permissions, instead of asking again in a loop.
	 */
	private boolean askedForReadPermissions = false;
	/**
	 * Clears the one-request guard so each new login attempt may ask for missing permissions
	 * again.
	 */
	public void startReadSession(final Activity activity,
			final FacebookLoginCompletedListener listener) {
		askedForReadPermissions = false;
		openReadSession(activity, listener);
	}
	
	/**
	 * Re-entered from its own callbacks. With no open session it opens one and comes back; with an
	 * open session it requests missing permissions once and comes back; after that it saves the
	 * user and reports success.
	 */
	private void openReadSession(final Activity activity, final FacebookLoginCompletedListener listener) {
		
		if (Session.getActiveSession() != null
				&& Session.getActiveSession().isOpened()) {
			
			// make sure the user has permission to see the information we need
			final List<String> requiresReadPermissions = facebookReadPermissions();
			List<String> missingReadPermissions = getMissingPermissions(requiresReadPermissions);
			if (!askedForReadPermissions && missingReadPermissions.size() > 0) {
				// we don't have permission to read this data, we have to request
				// permission
				Session.NewPermissionsRequest npr = new Session.NewPermissionsRequest(
						activity, missingReadPermissions);
				npr.setCallback(new Session.StatusCallback() {

					@Override
					public void call(Session session, SessionState state,
							Exception exception) {
						// Detaches this callback so later state changes of the same session don't
						// re-enter the login flow.
						Session.getActiveSession().removeCallback(this);
						if (exception == null) {
							// permission granted, re-initiate login process
							openReadSession(activity, listener);
						} else {
							listener.loginCompleted(false);
						}
					}
				});

				// Set before the request so that the re-entry from the callback takes the success
				// branch.
				askedForReadPermissions = true;
				Session
					.getActiveSession()
					.requestNewReadPermissions(npr);
			} else {
				// The profile is saved in the background, and the listener is told right away
				// without waiting for that save.
				saveFacebookUser();
				listener.loginCompleted(true);
			}
			

		} else {
			// need to log into facebook
			Session.openActiveSession(activity, true, new Session.StatusCallback() {

				@Override
				public void call(Session session, SessionState state, Exception exception) {
					if (exception == null && session.isOpened()) {
						Session.getActiveSession().removeCallback(this);
						openReadSession(activity, listener);
					} else {
						listener.loginCompleted(false);
					}
				}
			});
		}
	}
	
	/**
	 * Same one-request guard as askedForReadPermissions, but for the publish flow.
	 */
	private boolean askedForPublishPermissions = false;
	public void startPublishSession(final Activity activity, final FacebookLoginCompletedListener listener) {
		askedForPublishPermissions = false;
		openPublishSession(activity, listener);
	}
	/**
	 * Mirrors openReadSession step for step, using the publish permission list and
	 * requestNewPublishPermissions.
	 */
	public void openPublishSession(final Activity activity, final FacebookLoginCompletedListener listener) {
		
		if (Session.getActiveSession() != null
				&& Session.getActiveSession().isOpened()) {
			
			// make sure the user has the publish permissions we need
			final List<String> requiresPublishPermissions = facebookPublishPermissions();
			List<String> missingPublishPermissions = getMissingPermissions(requiresPublishPermissions);
			if (!askedForPublishPermissions && missingPublishPermissions.size() > 0) {
				// we don't have permission to publish, we have to request
				// permission
				Session.NewPermissionsRequest npr = new Session.NewPermissionsRequest(
						activity, missingPublishPermissions);
				npr.setCallback(new Session.StatusCallback() {

					@Override
					public void call(Session session, SessionState state,
							Exception exception) {
						// Detached for the same reason as in the read flow.
						Session.getActiveSession().removeCallback(this);
						if (exception == null) {
							// permission granted, re-initiate login process
							openPublishSession(activity, listener);
						} else {
							listener.loginCompleted(false);
						}
					}
				});

				// Set before the request so the re-entry from the callback ends in success instead
				// of asking again.
				askedForPublishPermissions = true;
				Session
					.getActiveSession()
					.requestNewPublishPermissions(npr);
			} else {
				saveFacebookUser();
				listener.loginCompleted(true);
			}
			

		} else {
			// need to log into facebook
			Session.openActiveSession(activity, true, new Session.StatusCallback() {

				@Override
				public void call(Session session, SessionState state, Exception exception) {
					if (exception == null && session.isOpened()) {
						Session.getActiveSession().removeCallback(this);
						openPublishSession(activity, listener);
					} else {
						listener.loginCompleted(false);
					}
				}
			});
		}
	}
	
	/**
	 * Keyed by the decimal text of the pixel size, for example "100".
	 */
	private HashMap<String, ImageFetcher> imageFetchers;
	private void initCache() {
		imageFetchers = new HashMap<String, ImageFetcher>();
	}
	
	/**
	 * The first call for a size builds a fetcher with its own cache named "cached_images_" plus
	 * the size (size 100 gives "cached_images_100") and a loading placeholder. Later calls with
	 * the same size return that same instance.
	 */
	public ImageFetcher getImageFetcher(int size) {
		
		ImageFetcher imageFetcher;
		
		if (imageFetchers.containsKey(""+size)) {
			imageFetcher = imageFetchers.get(""+size);
		} else {
		
			ImageCache.ImageCacheParams cacheParams = 
				new ImageCache.ImageCacheParams(this, "cached_images_"+size);
	
			cacheParams.setMemCacheSizePercent(0.25f); // Set memory cache to 25% of mem class
			
			// The ImageFetcher takes care of loading images into our ImageView children asynchronously
			imageFetcher = new ImageFetcher(this, size);
			imageFetcher.setLoadingImage(R.drawable.loading);
			imageFetcher.addImageCache(cacheParams);
			
			imageFetchers.put(""+size, imageFetcher);
		}
		
		return imageFetcher;
	}
	
	/**
	 * Seconds since the epoch, or -1 when nothing has been stored yet.
	 */
	public long getInstallTime() {
		SharedPreferences settings = getSharedPreferences(PREFS_NAME, 0);
		long installTime = settings.getLong("install_time", -1);
		return installTime;
	}
	
	public void setInstallTime() {
		SharedPreferences settings = getSharedPreferences(PREFS_NAME, 0);
		SharedPreferences.Editor editor = settings.edit();
		editor.putLong("install_time", new Date().getTime()/1000);
		editor.commit();
	}
	
	/**
	 * Read-modify-write of "level_moves_<id>", starting from 0. Two concurrent callers could both
	 * read the same value.
	 */
	public void incLevelMoves(long levelId) {
		SharedPreferences settings = getSharedPreferences(PREFS_NAME, 0);
		int levelMoves = settings.getInt("level_moves_"+levelId, 0);
		levelMoves++;
		
		SharedPreferences.Editor editor = settings.edit();
		editor.putInt("level_moves_"+levelId, levelMoves);
		editor.commit();
	}
	
	/**
	 * Adds coins to "level_coins_<id>"; a negative amount subtracts.
	 */
	public void incLevelCoins(long levelId, int coins) {
		SharedPreferences settings = getSharedPreferences(PREFS_NAME, 0);
		int levelCoins = settings.getInt("level_coins_"+levelId, 0);
		levelCoins = levelCoins+coins;
		
		SharedPreferences.Editor editor = settings.edit();
		editor.putInt("level_coins_"+levelId, levelCoins);
		editor.commit();
	}
	
	public int getLevelCoins(long levelId) {
		SharedPreferences settings = getSharedPreferences(PREFS_NAME, 0);
		int levelCoins = settings.getInt("level_coins_"+levelId, 0);
		return levelCoins;
	}
	
	public int getLevelMoves(long levelId) {
		SharedPreferences settings = getSharedPreferences(PREFS_NAME, 0);
		int levelMoves = settings.getInt("level_moves_"+levelId, 0);
		return levelMoves;
	}
	
	/**
	 * Elapsed seconds since startLevel recorded the start. With no start time stored, the default
	 * of 0 makes the result the full current epoch seconds.
	 */
	public long getLevelTime(long levelId) {
		SharedPreferences settings = getSharedPreferences(PREFS_NAME, 0);
		long now = new Date().getTime()/1000;
		long timeTaken = now-settings.getLong("level_start_time_"+levelId, 0);
		return timeTaken;
	}
	
	/**
	 * Drops only the saved board state, leaving the coins, moves and start time of the level in
	 * place.
	 */
	public void resetLevelState(long levelId) {
		SharedPreferences settings = getSharedPreferences(PREFS_NAME, 0);
		SharedPreferences.Editor editor = settings.edit();
		editor.remove("level_state_"+levelId);
		editor.commit();
	}
	
	/**
	 * Removes every per-level key and rebuilds the active list for the current language without
	 * this id. Null entries are skipped, and the kept ids are written as strings, which getLong
	 * still parses. If the stored list can't be parsed, it stays as it was, but the key removals
	 * are still committed.
	 */
	public void resetLevel(long levelId) {
		SharedPreferences settings = getSharedPreferences(PREFS_NAME, 0);
		SharedPreferences.Editor editor = settings.edit();
		editor.remove("level_coins_"+levelId);
		editor.remove("level_moves_"+levelId);
		editor.remove("level_start_time_"+levelId);
		editor.remove("level_state_"+levelId);
		
		String activeLevels=settings.getString("active_levels_"+getResources().getString(R.string.LANGUAGE_CODE), "[]");
		
		try {
			JSONArray activeLevelsJson = new JSONArray(activeLevels);
			JSONArray newActiveLevelsJson = new JSONArray();
			int j=0;
			for (int i=0; i<activeLevelsJson.length(); i++) {
				if (!activeLevelsJson.isNull(i)) {
					long thisLevelId = activeLevelsJson.getLong(i);
					if (thisLevelId!=levelId) {
						newActiveLevelsJson.put(j, ""+thisLevelId);
						j++;
					}
				}
			}
			
			editor.putString("active_levels_"+getResources().getString(R.string.LANGUAGE_CODE), newActiveLevelsJson.toString());
			
		} catch (JSONException e) {
			
		}
		
		editor.commit();
	}
	
	/**
	 * With the "givememore" purchase flag, up to 20 levels may be active at once; otherwise 5.
	 */
	private int getMaxActiveLevelCount() {
		return (isPurchased("wiapfriends_givememore")?20:5);
	}
	
	public boolean isLevelCompleted(long levelId) {
		SharedPreferences settings = getSharedPreferences(PREFS_NAME, 0);
		
		boolean completed = settings.getBoolean("LEVEL_COMPLETED_"+levelId, false);
		return completed;
	}
	
	public void setLevelCompleted(long levelId) {
		SharedPreferences settings = getSharedPreferences(PREFS_NAME, 0);
		
		SharedPreferences.Editor editor = settings.edit();
		editor.putBoolean("LEVEL_COMPLETED_"+levelId, true);
		editor.commit();
	}
	
	/**
	 * Without force, so the active-level limit applies.
	 */
	public boolean startLevel(long levelId) {
		return startLevel(levelId, false);
	}
	
	/**
	 * Returns false only when force is off, the limit is already reached and the level isn't
	 * active yet. For example, with 5 active levels and no purchase, a new id gives false, while
	 * one of the 5 gives true. JSON and other errors also return true.
	 */
	public boolean startLevel(long levelId, boolean force) {
		long[] activeLevelIds = getActiveLevels();
		boolean isActive=false;
		for (long activeLevelId : activeLevelIds) {
			if (levelId==activeLevelId) {
				isActive=true;
			}
		}
		if (!force && activeLevelIds.length>=getMaxActiveLevelCount() && !isActive) {
			return false;
		}
		
		SharedPreferences settings = getSharedPreferences(PREFS_NAME, 0);
		
		String activeLevels=settings.getString("active_levels_"+getResources().getString(R.string.LANGUAGE_CODE), "[]");
		
		try {
			
			// The start time is written only the first time, so reopening a level keeps measuring
			// from its first start.
			if (!settings.contains("level_start_time_"+levelId)) {
				SharedPreferences.Editor editor = settings.edit();
				editor.putLong("level_start_time_"+levelId, new Date().getTime()/1000);
				editor.commit();
			}
			
			JSONArray activeLevelsJson = new JSONArray(activeLevels);
			
			boolean contains=false;
			for (int i=0; i<activeLevelsJson.length(); i++) {
				long thisLevelId = activeLevelsJson.getLong(i);
				if (thisLevelId==levelId) {
					contains=true;
					break;
				}
			}
			if (!contains) {
				// Appended only when absent, so starting an active level again doesn't duplicate
				// it.
				activeLevelsJson.put(levelId);
			}
			
			SharedPreferences.Editor editor = settings.edit();
			editor.putString("active_levels_"+getResources().getString(R.string.LANGUAGE_CODE), activeLevelsJson.toString());
			
			editor.commit();
			
			return true;
		} catch (JSONException e) {
			return true;
		} catch (Throwable t) {
			return true;
		}
	}
	
	/**
	 * Returns ids in stored order for the current language. If the stored text isn't a JSON array,
	 * the result is null. If a later element fails to parse, the slots from that point on stay 0.
	 */
	public long[] getActiveLevels() {
		SharedPreferences settings = getSharedPreferences(PREFS_NAME, 0);
		String activeLevelsStr = settings.getString("active_levels_"+getResources().getString(R.string.LANGUAGE_CODE), "[]");
		long[] activeLevels = null;
		try {
			JSONArray activeLevelsJson = new JSONArray(activeLevelsStr);
			activeLevels = new long[activeLevelsJson.length()];
			for (int i=0; i<activeLevelsJson.length(); i++) {
				long thisLevelId = activeLevelsJson.getLong(i);
				activeLevels[i] = thisLevelId;
			}
		} catch (JSONException e) {
			
		}
		return activeLevels;
	}
	
	/**
	 * Stored as an opaque string; getLevelState returns null when none has been saved.
	 */
	public void saveLevelState(long level,String levelState) {
		SharedPreferences settings = getSharedPreferences(PREFS_NAME, 0);
		
		SharedPreferences.Editor editor = settings.edit();
		editor.putString("level_state_"+level, levelState);
		editor.commit();
	}
	
	public String getLevelState(long level) {
		SharedPreferences settings = getSharedPreferences(PREFS_NAME, 0);
		
		String levelState = settings.getString("level_state_"+level, null);
		return levelState;
	}
	
	/**
	 * Appends without checking for duplicates, so inviting the same id twice stores it twice.
	 * hasInvited only needs one match.
	 */
	public void setInvited(String userId) {
		SharedPreferences settings = getSharedPreferences(PREFS_NAME, 0);
		String invitedFriendsStr = settings.getString("invited_friends", "[]");
		try {
			JSONArray invitedFriendsJson = new JSONArray(invitedFriendsStr);
			
			invitedFriendsJson.put(userId);
			
			SharedPreferences.Editor editor = settings.edit();
			editor.putString("invited_friends", invitedFriendsJson.toString());
			editor.commit();
		} catch (JSONException e) {
			
		}
	}

	/**
	 * Linear scan of the stored ids; an unparsable list counts as not invited.
	 */
	public boolean hasInvited(String userId) {
		SharedPreferences settings = getSharedPreferences(PREFS_NAME, 0);
		String invitedFriendsStr = settings.getString("invited_friends", "[]");
		try {
			JSONArray invitedFriendsJson = new JSONArray(invitedFriendsStr);
			
			for (int i=0; i<invitedFriendsJson.length(); i++) {
				String invitedId = invitedFriendsJson.getString(i);
				if (invitedId.equals(userId)) {
					return true;
				}
			}
		} catch (JSONException e) {
			
		}
		return false;
	}
	
	public void setSeenSponsoredImage(long imageId) {
		SharedPreferences settings = getSharedPreferences(PREFS_NAME, 0);
		
		SharedPreferences.Editor editor = settings.edit();
		editor.putBoolean("sponsored_image_" + imageId, true);
		editor.commit();
	}
	
	public boolean hasSeenSponsoredImage(long imageId) {
		SharedPreferences settings = getSharedPreferences(PREFS_NAME, 0);
		
		return settings.getBoolean("sponsored_image_"+imageId, false);
	}
	
	public void setFacebookConnected() {
		SharedPreferences settings = getSharedPreferences(PREFS_NAME, 0);
		
		SharedPreferences.Editor editor = settings.edit();
		editor.putBoolean("facebook_connected", true);
		editor.commit();
	}
	
	/**
	 * Records the share time in seconds under the given key with "_FreeStoreShare" appended, which
	 * getFreeStoreShareCoins reads back.
	 */
	public void setFreeStoreShared(String key) {
		SharedPreferences settings = getSharedPreferences(PREFS_NAME, 0);
		
		SharedPreferences.Editor editor = settings.edit();
		key+="_FreeStoreShare";
		long now = new Date().getTime()/1000;
		editor.putLong(key, now);
		editor.commit();
	}
	
	/**
	 * Coins grow linearly from 0 to 25 over one day since the last share. 12 hours (43200 s) gives
	 * 25 × 0.5 = 12.5, which rounds to 13. Exactly one day or more, or no share ever (lastShare
	 * 0), gives 25.
	 */
	public int getFreeStoreShareCoins(String key) {
		
		SharedPreferences settings = getSharedPreferences(PREFS_NAME, 0);
		
		key+="_FreeStoreShare";
		long now = new Date().getTime()/1000;
		long lastShare = settings.getLong(key, 0);
		float minWait = 60f*60f*24f; // time needed for 25 coins (one day)
		int coins = 25;
		float diffTime = now-lastShare;
		
		coins = Math.round(coins*(diffTime>minWait?1:diffTime/minWait));
		
		return coins;
	}
	
	/**
	 * Fires an asynchronous POST with the installation id ("i") and the SKU ("p") and ignores the
	 * reply. It then sends an analytics event named after the SKU with its "wiapfriends_" prefix
	 * removed, so "wiapfriends_givememore" ends in "-purchase-givememore".
	 */
	public void logPurchase(String skuId) {
		PostURL url = new PostURL();
		url.Url = "https://"+ZallavioDB.getHostName()+"/log-purchase.php";
		url.Params = new ArrayList<NameValuePair>();
		url.Params.add(new BasicNameValuePair("i", ZallavioInstallation.getCurrentInstallation().getInstallationId()));
		url.Params.add(new BasicNameValuePair("p", skuId));
		HttpPostTask fetchTask = new HttpPostTask(new AsyncTaskCompleteListener<String>() {
			
			@Override
			public void onTaskComplete(String result, String url) {
				// do nothing
			}
		});
		fetchTask.execute(url);
		
		Event e = new Event("android-words-in-a-pic-friends-purchase-"+skuId.replace("wiapfriends_", ""), false);
		Tapstream.getInstance().fireEvent(e); 
	}
	
	public boolean hasPurchased() {
		SharedPreferences settings = getSharedPreferences(PREFS_NAME, 0);
		
		// Reads only the "has_purchased_coins" flag; SKU flags written by setPurchased are
		// separate keys.
		return (settings.getBoolean("has_purchased_coins", false));
	}
	
	/**
	 * Runs the Graph "/me" request on a new thread. The callback requires id, third_party_id and
	 * gender, since getString throws when any is missing; email and location are optional. Any
	 * failure is swallowed, and then no backend login happens.
	 */
	public void saveFacebookUser() {
		new Thread(new Runnable() {
			
			@Override
			public void run() {
				Bundle params = new Bundle();
				params.putString("fields", "id,third_party_id,gender,location,email");
				Request meRequest = new Request(
				    Session.getActiveSession(), 
				    "/me", 
				    params, 
				    null, 
				    new Request.Callback() {
				        @Override
				        public void onCompleted(Response response) {
				        	try {
				        		GraphObject meGO = response.getGraphObject();
				        		
				        		JSONObject me = meGO.getInnerJSONObject();
				        		String facebookId = me.getString("id");
				        		String thirdPartyId = me.getString("third_party_id");
				        		String gender = me.getString("gender");
				        		String email = "";
				        		if (me.has("email")) {
				        			email = me.getString("email");
				        		}
				        		
				        		// A missing or null location gives ""; otherwise the location's
				        		// name is passed on after toUTF8String.
				        		String location = (!me.isNull("location") ? me.getJSONObject("location").getString("name")+"" : "");
				        		
				        		
				        		// create account on Zallavio
				        		ZallavioUser.loginInBackground(facebookId, thirdPartyId, email, gender, toUTF8String(location), WordsInAPic.this.getResources().getString(R.string.LANGUAGE_CODE), new ZallavioUser.ZallavioUserResultListener() {
									
									@Override
									public void userFetched(ZallavioUser user) {
										// set coins to trust zallavio
										setCoins(user.coins);
									}
								});
				        		
				        	} catch (Exception e) {
				        		// do nothing
				        	}
				        }
				});
				
				// executeAndWait blocks only this worker thread, keeping the network call off the
				// caller's thread.
				Request.executeAndWait(meRequest);
			}
		}).start();
	}
	
	public boolean isFacebookConnected() {
		SharedPreferences settings = getSharedPreferences(PREFS_NAME, 0);
		
		return (settings.getBoolean("facebook_connected", false));
	}
	
	public void setIntroductionSeen() {
		SharedPreferences settings = getSharedPreferences(PREFS_NAME, 0);
		
		SharedPreferences.Editor editor = settings.edit();
		editor.putBoolean("introduction_seen", true);
		editor.commit();
	}
	
	public boolean isIntroductionSeen() {
		SharedPreferences settings = getSharedPreferences(PREFS_NAME, 0);
		
		return (settings.getBoolean("introduction_seen", false));
	}
	
	public void setFacebookInviteSeen() {
		SharedPreferences settings = getSharedPreferences(PREFS_NAME, 0);
		
		SharedPreferences.Editor editor = settings.edit();
		editor.putBoolean("facebook_invite_seen", true);
		editor.commit();
	}
	
	public void setFacebookInviteCancelled() {
		// Stored in milliseconds, unlike the second-based timestamps elsewhere, and
		// isFacebookInviteSeen compares it in milliseconds.
		long now = new Date().getTime();
		
		SharedPreferences settings = getSharedPreferences(PREFS_NAME, 0);
		
		SharedPreferences.Editor editor = settings.edit();
		editor.putLong("facebook_invite_cancelled", now);
		editor.commit();
	}
	
	public void setFacebookInviteCompleted() {
		SharedPreferences settings = getSharedPreferences(PREFS_NAME, 0);
		
		SharedPreferences.Editor editor = settings.edit();
		// -1 is the "no pending cancellation" value that isFacebookInviteSeen checks.
		editor.putLong("facebook_invite_cancelled", -1);
		editor.commit();
	}
	
	/**
	 * Once the invite was seen and then cancelled more than 48 hours ago, this clears the cancel
	 * time and returns false one time. For example, 49 hours after a cancel it returns false; on
	 * the next call, seen is still true and the cancel time is -1, so it returns true.
	 */
	public boolean isFacebookInviteSeen() {
		SharedPreferences settings = getSharedPreferences(PREFS_NAME, 0);
		
		boolean seen = settings.getBoolean("facebook_invite_seen", false);
		
		if (seen) {
			long cancelledTime = settings.getLong("facebook_invite_cancelled", -1);
			if (cancelledTime!=-1) {
				long now = new Date().getTime();
				// 172,800,000 ms, which still fits in an int.
				long minTime = 1000*60*60*48; // 48 hours
				if (now-cancelledTime>minTime) {
					SharedPreferences.Editor editor = settings.edit();
					editor.putLong("facebook_invite_cancelled", -1);
					editor.commit();
					
					return false;
				}
			}
		}
		
		return seen;
	}
	
	public void setPopupSeen(String identifier) {
		
		SharedPreferences settings = getSharedPreferences(PREFS_NAME, 0);
		
		SharedPreferences.Editor editor = settings.edit();
		editor.putBoolean("popup_seen_"+identifier, true);
		editor.commit();
	}
	
	public boolean isPopupSeen(String identifier) {
		SharedPreferences settings = getSharedPreferences(PREFS_NAME, 0);
		
		return (settings.getBoolean("popup_seen_"+identifier, false));
	}
	
	/**
	 * Persists the code and applies it immediately, using the same "en-rGB" mapping as onCreate.
	 * Setting the locale field also makes later configuration changes keep this language.
	 */
	public void setLocale(String code){

		SharedPreferences settings = getSharedPreferences(PREFS_NAME, 0);
		SharedPreferences.Editor editor = settings.edit();
		editor.putString("SELECTED_LANGUAGE", code);
		editor.commit();	

		Configuration config = getBaseContext().getResources().getConfiguration();

		if (code.equals("en-rGB")) {
			locale = new Locale("en", "GB");
		} else {
			locale = new Locale(code);
		}
		Locale.setDefault(locale);
		config.locale = locale;
		getBaseContext().getResources().updateConfiguration(config,getBaseContext().getResources().getDisplayMetrics());

	}	
	
	
	
	/**
	 * Called once from onCreate; each player is reused for every play of its sound.
	 */
	public void setupSounds(){
		mPlayerLevelCompleted = MediaPlayer.create(this, R.raw.level_completed);
		mPlayerComplete = MediaPlayer.create(this, R.raw.applause);
		mPlayerCorrect = MediaPlayer.create(this, R.raw.correct);
		mPlayerIncorrect = MediaPlayer.create(this, R.raw.incorrect_new);
		mPlayerDrop = MediaPlayer.create(this, R.raw.drop);

	}
	/**
	 * A sound already playing is rewound to the start instead of being started a second time;
	 * otherwise it starts. Nothing plays while game sounds are off.
	 */
	public void playComplete(){
		if (getGameSounds(WordsInAPic.this) && mPlayerComplete != null) {   
			if(mPlayerComplete.isPlaying()){
				mPlayerComplete.seekTo(0);

			}else{
				mPlayerComplete.start();

			}  
		}
	}
	public void playLevelCompleted(){

		if (getGameSounds(WordsInAPic.this) && mPlayerLevelCompleted != null) {   
			if(mPlayerLevelCompleted.isPlaying()){
				mPlayerLevelCompleted.seekTo(0);

			}else{

				mPlayerLevelCompleted.start();

			}
		}
	}
	public void playCorrect(){
		if (getGameSounds(WordsInAPic.this) && mPlayerCorrect != null) {   
			if(mPlayerCorrect.isPlaying()){

				mPlayerCorrect.seekTo(0);

			}else{

				mPlayerCorrect.start();
			}
		}
	}

	public void playIncorrect(){
		if (getGameSounds(WordsInAPic.this) && mPlayerIncorrect != null) {   
			if(mPlayerIncorrect.isPlaying()){

				mPlayerIncorrect.seekTo(0);

			}else{

				mPlayerIncorrect.start();
			}
		}
	}

	public void playDrop(){
		if (getGameSounds(WordsInAPic.this) && mPlayerDrop != null) {   
			if(mPlayerDrop.isPlaying()){

				mPlayerDrop.seekTo(0);

			}else{

				mPlayerDrop.start();
			}
		}
	}
	
	/**
	 * With no open session, the same list that was passed in comes back, treating every permission
	 * as missing. Otherwise a new list holds only the permissions the session hasn't granted.
	 */
	public List<String> getMissingPermissions(List<String> required) {
		
		List<String> missing = required;
		if (Session.getActiveSession() != null
				&& Session.getActiveSession().isOpened()) {
			missing = new ArrayList<String>();
			for (String permission : required) {
				if (!Session.getActiveSession().isPermissionGranted(permission)) {
					missing.add(permission);
				}
			}
		}
		return missing;
	}
	
	/**
	 * The SKU itself is the preference key, so setPurchased("wiapfriends_givememore") is what
	 * raises the active-level limit in getMaxActiveLevelCount.
	 */
	public void setPurchased(String skuId) {
		SharedPreferences settings = getSharedPreferences(PREFS_NAME, 0);
		
		SharedPreferences.Editor editor = settings.edit();
		editor.putBoolean(skuId, true);
		editor.commit();
	}
	
	public boolean isPurchased(String skuId) {
		SharedPreferences settings = getSharedPreferences(PREFS_NAME, 0);
		
		return (settings.getBoolean(skuId , false));
	}
	
	public boolean hasAdFreeVersion() {
		SharedPreferences settings = getSharedPreferences(PREFS_NAME, 0);
		
		return (settings.getBoolean("wordsinapic_adfree" , false));
	}
	
	public boolean shouldShowSplash() {
		return (!hasAdFreeVersion());
	}
	
	/*
	 * Used to evenly increase the coins with the store spending/increase. This number should match the coins on the server.
	 */
	public void increaseCoins(int addCoins) {
		// 200 is the starting balance used whenever no coin count is stored, the same default
		// getCoins uses.
		SharedPreferences settings = getSharedPreferences(PREFS_NAME, 0);
		
		int coins=settings.getInt("coins", 200);
		coins=coins+addCoins;
		SharedPreferences.Editor editor = settings.edit();
		editor.putInt("coins", coins);
		editor.commit();
		
		// The local count changes first; the logged-in backend user, if any, gets the same delta.
		if (ZallavioUser.getCurrentUser()!=null) {
			ZallavioUser currentUser = ZallavioUser.getCurrentUser();
			currentUser.increaseCoins(addCoins);
		}
		
	}
	
	/*
	 * Used to setup the initial coins, when the coins are retrieved from the server.
	 */
	public void setCoins(int coins) {
		// Only the local count changes; nothing is sent to the server.
		SharedPreferences settings = getSharedPreferences(PREFS_NAME, 0);
		SharedPreferences.Editor editor = settings.edit();
		editor.putInt("coins", coins);
		editor.commit();
	}
	
	public int getCoins(){
		SharedPreferences settings = getSharedPreferences(PREFS_NAME, 0);
		
		int coins=settings.getInt("coins", 200);
		return coins;
	
	}

	/**
	 * Level counter for the current language, stored as "<code>_level" and starting at 1.
	 */
	public int getLevel(){
		SharedPreferences settings = getSharedPreferences(PREFS_NAME, 0);
		
		int level=settings.getInt(getResources().getString(R.string.LANGUAGE_CODE)+"_level", 1);
		return level;
	
	}
	
	/**
	 * Same counter for a given code, for example "en" reads "en_level".
	 */
	public int getLevel(String languageCode) {
		SharedPreferences settings = getSharedPreferences(PREFS_NAME, 0);

		int level=settings.getInt(languageCode+"_level", 1);
		return level;
	}
	
	/**
	 * Increments only the counter of the current language.
	 */
	public void nextLevel(){
		SharedPreferences settings = getSharedPreferences(PREFS_NAME, 0);
		int level=settings.getInt(getResources().getString(R.string.LANGUAGE_CODE)+"_level", 1);
		level++;
	
		SharedPreferences.Editor editor = settings.edit();
		editor.putInt(getResources().getString(R.string.LANGUAGE_CODE)+"_level", level);
		editor.commit();
		
	}
	   
    public boolean getGameSounds(Context c) {    
		
		SharedPreferences settings = getSharedPreferences(PREFS_NAME, 0);
		// Sounds are on unless turned off through setGameSounds.
		boolean gameSounds=settings.getBoolean("gameSounds", true);
		return gameSounds;
	 
    } 
    public void setGameSounds(boolean value){
    	
		SharedPreferences settings = getSharedPreferences(PREFS_NAME, 0);
		
		SharedPreferences.Editor editor = settings.edit();
		editor.putBoolean("gameSounds", value);
		editor.commit();	
    }
	
	/**
	 * Generated once and cached. It hashes the Android ID with the current time, the date text and
	 * a random number, then appends a second hash of that result, giving 80 hex chars. If hashing
	 * throws, "-1" is returned and nothing is stored, so the next call tries again.
	 */
	public String getMyDeviceId(Context c){
		
		SharedPreferences settings = getSharedPreferences(PREFS_NAME, 0);
		String myId=settings.getString("myDeviceId", "-1");
		
		if(myId.equals("-1")){
						
			String device_id = Settings.Secure.getString(getContentResolver(), Settings.Secure.ANDROID_ID); 
			Date d=new Date();
			try {
				myId=SHA1(device_id+d.getTime()+d.toString()+(Math.random()*10000));
				myId=myId+SHA1(myId+(Math.random()*10000));
				
				
				SharedPreferences.Editor editor= settings.edit();
				editor.putString("myDeviceId", myId);
				editor.commit();
			} catch (Exception e) {
				
			}
					
		}
		
		return myId;
	}
	/**
	 * Returns 40 lowercase hex chars. ISO-8859-1 gives one byte per char, so text.length() equals
	 * the number of bytes being hashed.
	 */
	public static String SHA1(String text) throws NoSuchAlgorithmException, UnsupportedEncodingException  {
	          MessageDigest md;
	        md = MessageDigest.getInstance("SHA-1");
	         byte[] sha1hash;
	         md.update(text.getBytes("iso-8859-1"), 0, text.length());
	         sha1hash = md.digest();
	        return convertToHex(sha1hash);
	    }

	    /**
	     * Writes the high nibble, then the low nibble, of each byte as '0'–'9' or 'a'–'f'. The
	     * byte -81 (0xAF) becomes "af": the shift and the 0x0F mask drop the sign extension.
	     */
	    private static String convertToHex(byte[] data) { 
	        StringBuffer buf = new StringBuffer();
	        for (int i = 0; i < data.length; i++) { 
	            int halfbyte = (data[i] >>> 4) & 0x0F;
	            int two_halfs = 0;
	            do { 
	                if ((0 <= halfbyte) && (halfbyte <= 9)) 
	                    buf.append((char) ('0' + halfbyte));
	                else 
	                    buf.append((char) ('a' + (halfbyte - 10)));
	                halfbyte = data[i] & 0x0F;
	            } while(++two_halfs < 2);
	        } 
	        return buf.toString();
	    } 

}
