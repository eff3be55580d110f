/*
 * Reports a Vungle video as a mediation interstitial, with no prompt and no reward.
 * requestInterstitialAd waits a second on a worker thread, then reports a loaded ad or a failure
 * depending on whether a video is available. showInterstitial plays the video with the game's
 * sound setting and forwards Vungle start and end events to the listener.
 */
package com.zallavio.wordsinapic.friends.mediationadapters;

import android.app.Activity;

import com.google.ads.mediation.MediationAdRequest;
import com.google.ads.mediation.customevent.CustomEventInterstitial;
import com.google.ads.mediation.customevent.CustomEventInterstitialListener;
import com.zallavio.wordsinapic.friends.application.WordsInAPic;
import com.vungle.sdk.VunglePub;

public class VungleMediationAdapter implements CustomEventInterstitial, VunglePub.EventListener
{
	private CustomEventInterstitialListener interstitialListener;
	private WordsInAPic wordsInAPic;

	@Override
	public void requestInterstitialAd(CustomEventInterstitialListener listener, Activity activity, String label, String serverParameter, MediationAdRequest mediationAdRequest, Object extra)
	{
		this.interstitialListener = listener;
		this.wordsInAPic = (WordsInAPic)activity.getApplicationContext();
		
		new Thread(new Runnable()
		{
			public void run()
			{		
				try
				{
					// An interrupt during the wait ends the thread without any listener call.
					Thread.sleep(1000);
					
					if (VunglePub.isVideoAvailable())
					{
						interstitialListener.onReceivedAd();						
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

	@Override
	public void destroy()
	{
		VunglePub.onPause();
	}

	@Override
	public void showInterstitial()
	{
		// A video that has gone since the request is skipped silently, and the listener gets no
		// callback.
		if (VunglePub.isVideoAvailable())
		{
			VunglePub.setSoundEnabled(wordsInAPic.getGameSounds(wordsInAPic));
			
			VunglePub.setEventListener(this);
			VunglePub.displayAdvert();
		}
	}

	@Override
	public void onVungleAdEnd()
	{
		interstitialListener.onDismissScreen();	
	}

	@Override
	public void onVungleAdStart()
	{
		interstitialListener.onPresentScreen();	
	}

	@Override
	public void onVungleView(double watched, double length) { }

}
