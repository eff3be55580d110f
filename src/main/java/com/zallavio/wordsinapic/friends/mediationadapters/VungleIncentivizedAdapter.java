/*
 * Offers a rewarded Vungle video through the mediation custom-interstitial interface, and asks the
 * player first. Unless the player has purchased, requestInterstitialAd waits a second on a worker
 * thread, checks for a video and shows a yes/no dialog on the UI thread, and reports the answer as
 * a loaded ad or a failure. showInterstitial plays the video and registers this object for Vungle
 * events, which it forwards to the mediation listener; the end event also credits coins.
 */
package com.zallavio.wordsinapic.friends.mediationadapters;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.DialogInterface;

import com.google.ads.mediation.MediationAdRequest;
import com.google.ads.mediation.customevent.CustomEventInterstitial;
import com.google.ads.mediation.customevent.CustomEventInterstitialListener;
import com.zallavio.wordsinapic.friends.R;
import com.zallavio.wordsinapic.friends.activities.GameActivity;
import com.zallavio.wordsinapic.friends.application.WordsInAPic;
import com.vungle.sdk.VunglePub;

public class VungleIncentivizedAdapter implements CustomEventInterstitial, VunglePub.EventListener
{
	private CustomEventInterstitialListener interstitialListener;
	private WordsInAPic wordsInAPic;
	private boolean watchedFull;
	private Activity activity;

	@Override
	public void requestInterstitialAd(CustomEventInterstitialListener listener, Activity activity, String label, String serverParameter, MediationAdRequest mediationAdRequest, Object extra)
	{
		this.interstitialListener = listener;
		this.activity = activity;
		// The cast needs the application object to be WordsInAPic; any other Application throws
		// ClassCastException here.
		wordsInAPic = (WordsInAPic)activity.getApplicationContext();
		
		if (wordsInAPic.hasPurchased())
		{
			interstitialListener.onFailedToReceiveAd();
		}
		else
		{
			new Thread(new Runnable()
			{
				public void run()
				{		
					try
					{
						// The one-second pause runs off the UI thread; an interrupt ends the
						// thread without calling the listener.
						Thread.sleep(1000);
						
						if (VunglePub.isVideoAvailable())
						{
							final AlertDialog.Builder builder = new AlertDialog.Builder(activity);
							builder
									.setMessage(activity.getResources().getString(R.string.WATCH_VIDEO_AD_TEXT))
									.setTitle(activity.getResources().getString(R.string.WATCH_VIDEO_AD_TITLE))
									.setCancelable(false)
									.setPositiveButton(activity.getResources().getText(R.string.WATCH_VIDEO_AD_YES), new DialogInterface.OnClickListener()
									{
										@Override
										public void onClick(DialogInterface dialog, int id)
										{
											// "Yes" reports the ad as loaded; the video itself
											// plays only when showInterstitial is called.
											interstitialListener.onReceivedAd();
										}
									})
									.setNegativeButton(activity.getResources().getText(R.string.WATCH_VIDEO_AD_NO), new DialogInterface.OnClickListener()
									{
										@Override
										public void onClick(DialogInterface dialog, int id)
										{
											interstitialListener.onFailedToReceiveAd();							
										}
									});
							// The dialog is made and shown on the UI thread.
							activity.runOnUiThread(new Runnable()
							{
								public void run()
								{
									AlertDialog alert = builder.create();
									alert.show();	
								}
							});
						}
						else
						{
							interstitialListener.onFailedToReceiveAd();
						}
					}
					catch (InterruptedException e) { }
				}
			}).start();
		}
	}

	@Override
	public void destroy()
	{
		VunglePub.onPause();
	}

	@Override
	public void showInterstitial()
	{
		// If the video has gone since the request, nothing plays and the listener gets no
		// callback.
		if (VunglePub.isVideoAvailable())
		{
			VunglePub.setSoundEnabled(wordsInAPic.getGameSounds(wordsInAPic));
			
			VunglePub.setEventListener(this);
			VunglePub.displayIncentivizedAdvert(false);
		}
	}

	@Override
	public void onVungleAdEnd()
	{
		// Credits 25 coins whenever the ad ends, whatever watchedFull holds.
		wordsInAPic.increaseCoins(25);
		// This is an exact class match, so a subclass of GameActivity is not refreshed.
		if (activity.getClass() == GameActivity.class)
		{
			((GameActivity)activity).updateCoins();
		}
		interstitialListener.onDismissScreen();	
	}

	@Override
	public void onVungleAdStart()
	{
		interstitialListener.onPresentScreen();	
	}

	@Override
	public void onVungleView(double watched, double length)
	{
		// For example, 25 of 30 seconds gives 0.83 and sets the flag; exactly 0.8 does not.
		if (watched / length > 0.8)
		{
			watchedFull = true;
		}
	}
}
