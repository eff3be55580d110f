package com.zallavio.wordsinapic.friends.mediationadapters;

import static com.zallavio.wordsinapic.friends.activities.GameScreens.waitFor;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.AlertDialog;
import android.os.Looper;
import android.view.View;
import android.view.ViewGroup;
import android.webkit.WebView;
import android.widget.TextView;

import com.MadsAdView.MadsAdView;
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

import java.io.IOException;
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
            try {
                waitFor(() -> events.contains(event));
            } catch (AssertionError e) {
                throw new AssertionError(events + " has no " + event);
            }
        }
    }

    /** An interstitial custom event, its server parameter, whether it asks the player first, and the ad view of its overlay (none: it closes by itself). */
    record Interstitial(String name, String parameter, boolean asksFirst, Class<? extends View> overlay) {
    }

    /** The banner custom events, by the class names AdMob is given. */
    static final String[] BANNERS = {"com.tapfortap.AdMobBanner", "TapForTapBannerMediationAdapter", "MadsBannerAdapter"};

    /** The interstitial custom events; the web view one shows the page that pageServer serves. */
    static Interstitial[] interstitials(HttpServer pages) {
        return new Interstitial[] {
                new Interstitial("com.tapfortap.AdMobInterstitial", "key", false, null),
                new Interstitial("TapForTapMediationAdapter", "key", false, null),
                new Interstitial("AdcolonyInterstitialMediationAdapter", null, false, null),
                new Interstitial("ChartboostMediationAdapter", null, false, null),
                new Interstitial("VungleMediationAdapter", null, false, null),
                new Interstitial("VungleIncentivizedAdapter", null, true, null),
                new Interstitial("SupersonicMediationAdapter", "key", false, null),
                new Interstitial("MadsInterstitialAdapter", "zone,extra", false, MadsAdView.class),
                new Interstitial("WebViewMediationAdapter", "http://127.0.0.1:" + pages.getAddress().getPort() + "/ad", false, WebView.class)};
    }

    /** A local web server (any free port) with the ad page at /ad. */
    static HttpServer pageServer() throws IOException {
        HttpServer pages = HttpServer.create(new InetSocketAddress("127.0.0.1", 0), 0);
        pages.createContext("/ad", exchange -> {
            exchange.sendResponseHeaders(200, PAGE.length());
            exchange.getResponseBody().write(PAGE.getBytes());
            exchange.close();
        });
        pages.start();
        return pages;
    }

    /** AdMob creates each custom event by its class name, requests an ad on the game screen, shows it and closes it. */
    @Test
    public void everyCustomEventIsRequestedShownAndClosed() throws Exception {
        GameServer.start();
        HttpServer pages = pageServer();
        GameActivity activity = Robolectric.buildActivity(GameActivity.class).setup().get();
        WordsInAPic app = (WordsInAPic) activity.getApplication();
        ViewGroup root = (ViewGroup) activity.findViewById(R.id.rootLayout);
        int coins = app.getCoins();
        // AdColony has its video a moment after it starts (before that it answers not ready: anInterstitialNotReadyReportsFailure).
        AdColonyManager.sharedAdColonyManager(activity);
        shadowOf(Looper.getMainLooper()).idle();
        for (Interstitial ad : interstitials(pages)) {
            CustomEventInterstitial event = (CustomEventInterstitial) create(ad.name());
            Heard heard = new Heard();
            event.requestInterstitialAd(heard, activity, ad.name(), ad.parameter(), new MediationAdRequest(), null);
            // The rewarded video asks the player first (a moment later); they say yes.
            if (ad.asksFirst()) waitFor(() -> ShadowAlertDialog.getLatestAlertDialog() != null && ShadowAlertDialog.getLatestAlertDialog().isShowing());
            AlertDialog ask = ShadowAlertDialog.getLatestAlertDialog();
            assertEquals(ad.name(), ad.asksFirst(), ask != null && ask.isShowing());
            if (ad.asksFirst()) ask.getButton(AlertDialog.BUTTON_POSITIVE).performClick();
            heard.await("received");
            event.showInterstitial();
            shadowOf(Looper.getMainLooper()).idle();
            // An overlay stays until the player taps its close button.
            if (ad.overlay() != null) {
                ViewGroup overlay = (ViewGroup) root.getChildAt(root.getChildCount() - 1);
                assertTrue(ad.name(), ad.overlay().isInstance(overlay.getChildAt(0)));
                if (ad.overlay() == WebView.class) assertEquals(PAGE, shadowOf((WebView) overlay.getChildAt(0)).getLastLoadData().data);
                assertFalse(heard.events.contains("dismissed"));
                overlay.getChildAt(overlay.getChildCount() - 1).performClick();
            }
            heard.await("dismissed");
            assertFalse(ad.name(), heard.events.contains("failed"));
            event.destroy();
        }
        for (String name : BANNERS) {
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

    /** An interstitial not ready yet reports a failure to its listener; once its network has a video, it is received. An ad page that can't be had is a failure too. */
    @Test
    public void anInterstitialNotReadyReportsFailure() throws Exception {
        Activity activity = Robolectric.buildActivity(Activity.class).setup().get();
        AdColonyManager.sharedAdColonyManager = null;
        Heard heard = new Heard();
        CustomEventInterstitial event = new AdcolonyInterstitialMediationAdapter();
        event.requestInterstitialAd(heard, activity, null, null, new MediationAdRequest(), null);
        assertEquals(List.of("failed"), heard.events);

        shadowOf(Looper.getMainLooper()).idle();
        event.requestInterstitialAd(heard, activity, null, null, new MediationAdRequest(), null);
        assertEquals(List.of("failed", "received"), heard.events);

        HttpServer pages = pageServer();
        for (String page : new String[] {"/missing", "/ad"}) {
            Heard web = new Heard();
            new WebViewMediationAdapter().requestInterstitialAd(web, activity, null, "http://127.0.0.1:" + pages.getAddress().getPort() + page, new MediationAdRequest(), null);
            waitFor(() -> !web.events.isEmpty());
            assertEquals(page, List.of(page.equals("/ad") ? "received" : "failed"), web.events);
        }
        pages.stop(0);
    }

    /** The Mads interstitial loads without showing: its overlay comes, and the action bar goes, only when AdMob shows it. */
    @Test
    public void aMadsInterstitialShowsOnlyWhenAsked() throws Exception {
        GameServer.start();
        GameActivity activity = Robolectric.buildActivity(GameActivity.class).setup().get();
        ViewGroup root = (ViewGroup) activity.findViewById(R.id.rootLayout);
        Heard heard = new Heard();
        CustomEventInterstitial event = new MadsInterstitialAdapter();
        event.requestInterstitialAd(heard, activity, null, "zone,extra", new MediationAdRequest(), null);
        heard.await("received");
        shadowOf(Looper.getMainLooper()).idle();
        assertTrue(activity.getSupportActionBar().isShowing());
        assertFalse(madsOverlay(root));

        event.showInterstitial();
        shadowOf(Looper.getMainLooper()).idle();
        assertFalse(activity.getSupportActionBar().isShowing());
        assertTrue(madsOverlay(root));
    }

    /** Whether a Mads ad overlay lies on the root layout. */
    private static boolean madsOverlay(ViewGroup root) {
        for (int i = 0; i < root.getChildCount(); i++) {
            View child = root.getChildAt(i);
            if (child instanceof ViewGroup && ((ViewGroup) child).getChildCount() > 0 && ((ViewGroup) child).getChildAt(0) instanceof MadsAdView) return true;
        }
        return false;
    }

    /** A Vungle request returns at once, the UI thread not waiting out the adapter's second; the ad (the rewarded one after its question) comes after. */
    @Test
    public void aVungleRequestDoesNotHoldTheUiThread() throws Exception {
        Activity activity = Robolectric.buildActivity(Activity.class).setup().get();
        for (CustomEventInterstitial event : List.of(new VungleMediationAdapter(), new VungleIncentivizedAdapter())) {
            Heard heard = new Heard();
            long start = System.nanoTime();
            event.requestInterstitialAd(heard, activity, null, null, new MediationAdRequest(), null);
            assertTrue(event.getClass().getSimpleName(), System.nanoTime() - start < 1_000_000_000L);
            if (event instanceof VungleIncentivizedAdapter) {
                waitFor(() -> ShadowAlertDialog.getLatestAlertDialog() != null && ShadowAlertDialog.getLatestAlertDialog().isShowing());
                ShadowAlertDialog.getLatestAlertDialog().getButton(AlertDialog.BUTTON_POSITIVE).performClick();
            }
            heard.await("received");
        }
    }

    static Object create(String name) throws Exception {
        String className = name.contains(".") ? name : MediationAdaptersTest.class.getPackage().getName() + "." + name;
        return Class.forName(className).getConstructor().newInstance();
    }
}
