package com.zallavio.wordsinapic.friends.activities;

import android.content.Intent;
import android.os.Bundle;
import android.os.Handler;

import com.actionbarsherlock.app.SherlockActivity;
import com.facebook.AppEventsLogger;
import com.google.analytics.tracking.android.EasyTracker;
import com.google.android.gcm.GCMRegistrar;
import com.zallavio.wordsinapic.friends.R;
import com.zallavio.wordsinapic.friends.application.WordsInAPic;
import com.zallavio.wordsinapic.friends.dataaccess.LevelDownloader;

/**
 * The program's start and the target of push notifications. It quietly syncs the player's official
 * level, then shows the logo for a moment, unless the ad-free version is owned, and then opens the
 * home screen (GameActivity without a level).
 */
public class SplashActivity extends SherlockActivity
{
	private static final int SPLASH_TIME = 2000;

	@Override
	protected void onCreate(Bundle savedInstanceState)
	{
		super.onCreate(savedInstanceState);
		GCMRegistrar.register(this, "YOUR_GCM_SENDER_ID");
		WordsInAPic app = (WordsInAPic) getApplicationContext();
		new LevelDownloader(app, null, app.getLevel(), true);
		if (!app.shouldShowSplash())
		{
			openHome();
			return;
		}
		setContentView(R.layout.splash);
		getSupportActionBar().hide();
		new Handler().postDelayed(new Runnable()
		{
			public void run()
			{
				if (!isFinishing())
				{
					openHome();
				}
			}
		}, SPLASH_TIME);
	}

	@Override
	public void onStart()
	{
		super.onStart();
		EasyTracker.getInstance().activityStart(this);
		EasyTracker.getTracker().sendView("Splash");
	}

	@Override
	public void onStop()
	{
		super.onStop();
		EasyTracker.getInstance().activityStop(this);
	}

	@Override
	public void onResume()
	{
		super.onResume();
		AppEventsLogger.activateApp(this, getResources().getString(R.string.facebook_app_id));
	}

	/** A running home screen is brought back rather than stacked again. */
	private void openHome()
	{
		Intent intent = new Intent(this, GameActivity.class);
		intent.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP | Intent.FLAG_ACTIVITY_SINGLE_TOP);
		startActivity(intent);
		finish();
	}
}
