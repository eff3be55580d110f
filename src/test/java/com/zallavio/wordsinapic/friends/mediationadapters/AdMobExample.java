package com.zallavio.wordsinapic.friends.mediationadapters;

import static com.zallavio.wordsinapic.friends.activities.GameScreens.waitFor;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.os.Looper;
import android.view.ViewGroup;

import com.google.ads.AdSize;
import com.google.ads.mediation.MediationAdRequest;
import com.google.ads.mediation.customevent.CustomEventBanner;
import com.google.ads.mediation.customevent.CustomEventInterstitial;
import com.sun.net.httpserver.HttpServer;
import com.zallavio.wordsinapic.friends.R;
import com.zallavio.wordsinapic.friends.activities.GameActivity;
import com.zallavio.wordsinapic.friends.application.WordsInAPic;
import com.zallavio.wordsinapic.friends.mediationadapters.MediationAdaptersTest.Heard;
import com.zallavio.wordsinapic.friends.mediationadapters.MediationAdaptersTest.Interstitial;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowAlertDialog;

import standin.GameServer;

/**
 * AdMob's part, as an example (not part of the test suite), as StartProgram does the host's part for
 * the app: AdMob's mediation loads the custom events by class name. This creates each one so, requests
 * an ad on the game screen (GameActivity, with rootLayout), shows it, closes it, and prints what each
 * one reported, with the coins after it. Run: mvn -B test -Dtest=AdMobExample
 */
@RunWith(RobolectricTestRunner.class)
public class AdMobExample {

    @Test
    public void run() throws Exception {
        GameServer.start();
        HttpServer pages = MediationAdaptersTest.pageServer();
        GameActivity activity = Robolectric.buildActivity(GameActivity.class).setup().get();
        WordsInAPic app = (WordsInAPic) activity.getApplication();
        ViewGroup root = (ViewGroup) activity.findViewById(R.id.rootLayout);
        System.out.println("coins at start: " + app.getCoins());
        // AdColony has a video a moment after it starts; till then it answers failed.
        AdColonyManager.sharedAdColonyManager(activity);
        shadowOf(Looper.getMainLooper()).idle();

        for (Interstitial ad : MediationAdaptersTest.interstitials(pages)) {
            CustomEventInterstitial event = (CustomEventInterstitial) MediationAdaptersTest.create(ad.name());
            Heard heard = new Heard();
            event.requestInterstitialAd(heard, activity, ad.name(), ad.parameter(), new MediationAdRequest(), null);
            // A rewarded video asks the player first (a moment later); the player says yes.
            if (ad.asksFirst()) waitFor(() -> ShadowAlertDialog.getLatestAlertDialog() != null && ShadowAlertDialog.getLatestAlertDialog().isShowing());
            AlertDialog ask = ShadowAlertDialog.getLatestAlertDialog();
            if (ask != null && ask.isShowing()) ask.getButton(AlertDialog.BUTTON_POSITIVE).performClick();
            if (heard(heard, "received")) {
                event.showInterstitial();
                shadowOf(Looper.getMainLooper()).idle();
                // An overlay stays until the player taps its close button, its last view.
                if (ad.overlay() != null) {
                    ViewGroup overlay = (ViewGroup) root.getChildAt(root.getChildCount() - 1);
                    overlay.getChildAt(overlay.getChildCount() - 1).performClick();
                }
                heard(heard, "dismissed");
            }
            event.destroy();
            System.out.println(ad.name() + ": " + String.join(", ", heard.events) + "; coins " + app.getCoins());
        }
        for (String name : MediationAdaptersTest.BANNERS) {
            CustomEventBanner banner = (CustomEventBanner) MediationAdaptersTest.create(name);
            Heard heard = new Heard();
            banner.requestBannerAd(heard, activity, name, "key", new AdSize(320, 50), new MediationAdRequest(), null);
            if (heard(heard, "received")) {
                root.addView(heard.view);
                root.removeView(heard.view);
            }
            banner.destroy();
            System.out.println(name + ": " + String.join(", ", heard.events) + "; coins " + app.getCoins());
        }
        pages.stop(0);
    }

    /** Whether the event reached AdMob within 10 s. */
    private static boolean heard(Heard heard, String event) throws InterruptedException {
        try {
            heard.await(event);
            return true;
        } catch (AssertionError e) {
            return false;
        }
    }
}
