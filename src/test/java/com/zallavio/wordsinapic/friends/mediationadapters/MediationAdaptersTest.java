package com.zallavio.wordsinapic.friends.mediationadapters;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.AlertDialog;
import android.os.Looper;
import android.view.View;
import android.view.ViewGroup;
import android.webkit.WebView;
import android.widget.TextView;

import com.google.ads.AdSize;
import com.google.ads.mediation.MediationAdRequest;
import com.google.ads.mediation.customevent.CustomEventBanner;
import com.google.ads.mediation.customevent.CustomEventBannerListener;
import com.google.ads.mediation.customevent.CustomEventInterstitial;
import com.google.ads.mediation.customevent.CustomEventInterstitialListener;
import com.sun.net.httpserver.HttpServer;
import com.zallavio.wordsinapic.friends.R;
import com.zallavio.wordsinapic.friends.activities.GameActivity;
import com.zallavio.wordsinapic.friends.application.WordsInAPic;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowAlertDialog;

import java.net.InetSocketAddress;
import java.util.List;
import java.util.concurrent.CopyOnWriteArrayList;

import standin.GameServer;

@RunWith(RobolectricTestRunner.class)
public class MediationAdaptersTest {

    private static final String PAGE = "<html><body><a href=\"https://ads.example/\">Play now</a></body></html>";

    /** What AdMob's mediation hears from a custom event. */
    static class Heard implements CustomEventInterstitialListener, CustomEventBannerListener {
        final List<String> events = new CopyOnWriteArrayList<>();
        View view;

        public void onReceivedAd() { events.add("received"); }
        public void onReceivedAd(View view) { this.view = view; events.add("received"); }
        public void onFailedToReceiveAd() { events.add("failed"); }
        public void onPresentScreen() { events.add("presented"); }
        public void onDismissScreen() { events.add("dismissed"); }
        public void onLeaveApplication() { events.add("left"); }
        public void onClick() { events.add("clicked"); }

        void await(String event) throws InterruptedException {
            for (int i = 0; i < 200 && !events.contains(event); i++) {
                shadowOf(Looper.getMainLooper()).idle();
                Thread.sleep(50);
            }
            assertTrue(events + " has no " + event, events.contains(event));
        }
    }

    /** AdMob creates each custom event by its class name, requests an ad on the game screen, shows it and closes it. */
    @Test
    public void everyCustomEventIsRequestedShownAndClosed() throws Exception {
        GameServer.start();
        HttpServer pages = HttpServer.create(new InetSocketAddress("127.0.0.1", 0), 0);
        pages.createContext("/ad", exchange -> {
            exchange.sendResponseHeaders(200, PAGE.length());
            exchange.getResponseBody().write(PAGE.getBytes());
            exchange.close();
        });
        pages.start();
        GameActivity activity = Robolectric.buildActivity(GameActivity.class).setup().get();
        WordsInAPic app = (WordsInAPic) activity.getApplication();
        ViewGroup root = (ViewGroup) activity.findViewById(R.id.rootLayout);
        int coins = app.getCoins();
        String[][] interstitials = {
                {"com.tapfortap.AdMobInterstitial", "key"}, {"TapForTapMediationAdapter", "key"},
                {"AdcolonyInterstitialMediationAdapter", null}, {"ChartboostMediationAdapter", null},
                {"VungleMediationAdapter", null}, {"VungleIncentivizedAdapter", null},
                {"SupersonicMediationAdapter", "key"}, {"MadsInterstitialAdapter", "zone,extra"},
                {"WebViewMediationAdapter", "http://127.0.0.1:" + pages.getAddress().getPort() + "/ad"}};
        for (String[] ad : interstitials) {
            CustomEventInterstitial event = (CustomEventInterstitial) create(ad[0]);
            Heard heard = new Heard();
            event.requestInterstitialAd(heard, activity, ad[0], ad[1], new MediationAdRequest(), null);
            // The rewarded video asks the player first; they say yes.
            if (ShadowAlertDialog.getLatestAlertDialog() != null && ShadowAlertDialog.getLatestAlertDialog().isShowing())
                ShadowAlertDialog.getLatestAlertDialog().getButton(AlertDialog.BUTTON_POSITIVE).performClick();
            // AdMob asks again when an ad was not ready yet (AdColony reports its video a moment after start).
            if (heard.events.contains("failed")) {
                shadowOf(Looper.getMainLooper()).idle();
                event.requestInterstitialAd(heard, activity, ad[0], ad[1], new MediationAdRequest(), null);
            }
            heard.await("received");
            event.showInterstitial();
            shadowOf(Looper.getMainLooper()).idle();
            // The overlay ads (Mads, WebView) stay until the player taps their close button.
            View top = root.getChildAt(root.getChildCount() - 1);
            if (top instanceof ViewGroup && ((ViewGroup) top).getChildAt(0) instanceof WebView)
                assertEquals(PAGE, shadowOf((WebView) ((ViewGroup) top).getChildAt(0)).getLastLoadData().data);
            if (!heard.events.contains("dismissed"))
                ((ViewGroup) top).getChildAt(((ViewGroup) top).getChildCount() - 1).performClick();
            heard.await("dismissed");
            event.destroy();
        }
        for (String name : new String[] {"com.tapfortap.AdMobBanner", "TapForTapBannerMediationAdapter", "MadsBannerAdapter"}) {
            CustomEventBanner banner = (CustomEventBanner) create(name);
            Heard heard = new Heard();
            banner.requestBannerAd(heard, activity, name, "key", new AdSize(320, 50), new MediationAdRequest(), null);
            heard.await("received");
            root.addView(heard.view);
            root.removeView(heard.view);
            banner.destroy();
        }
        pages.stop(0);

        // The rewarded ones paid 25 (Vungle) and 10 (the offer) coins, and the game screen shows them.
        assertEquals(coins + 35, app.getCoins());
        assertEquals(String.valueOf(coins + 35), ((TextView) activity.findViewById(R.id.actionBar_coinsText)).getText().toString());
    }

    /** An interstitial not ready yet reports a failure to its listener; once its network has a video, it is received. */
    @Test
    public void anInterstitialNotReadyReportsFailure() {
        Activity activity = Robolectric.buildActivity(Activity.class).setup().get();
        AdColonyManager.sharedAdColonyManager = null;
        Heard heard = new Heard();
        CustomEventInterstitial event = new AdcolonyInterstitialMediationAdapter();
        event.requestInterstitialAd(heard, activity, null, null, new MediationAdRequest(), null);
        assertEquals(List.of("failed"), heard.events);

        shadowOf(Looper.getMainLooper()).idle();
        event.requestInterstitialAd(heard, activity, null, null, new MediationAdRequest(), null);
        assertEquals(List.of("failed", "received"), heard.events);
    }

    private static Object create(String name) throws Exception {
        String className = name.contains(".") ? name : MediationAdaptersTest.class.getPackage().getName() + "." + name;
        return Class.forName(className).getConstructor().newInstance();
    }
}
