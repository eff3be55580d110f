package com.zallavio.wordsinapic.friends.controls;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static com.zallavio.wordsinapic.friends.activities.GameScreens.me;
import static com.zallavio.wordsinapic.friends.activities.GameScreens.signedIn;
import static com.zallavio.wordsinapic.friends.activities.GameScreens.waitFor;
import static com.zallavio.wordsinapic.friends.activities.GameScreens.withText;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.os.Looper;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.zallavio.wordsinapic.friends.R;
import com.zallavio.wordsinapic.friends.activities.GameActivity;
import com.zallavio.wordsinapic.friends.application.WordsInAPic;
import com.zallavio.wordsinapic.util.PaidBilling;

import org.junit.After;
import org.junit.Before;
import org.junit.BeforeClass;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import standin.GameServer;

/** The store, opened from the coins button of the game's home screen. */
@RunWith(RobolectricTestRunner.class)
public class StoreControlTest {
    private GameActivity activity;
    private RelativeLayout root;
    private WordsInAPic wiap;
    private static GameServer server;
    private String device;

    @BeforeClass
    public static void startServer() {
        server = GameServer.start();
    }

    @Before
    public void openStore() throws Exception {
        wiap = (WordsInAPic) RuntimeEnvironment.getApplication();
        // The app's start-up signs this installation in and takes the server's coins; wait for that first.
        device = me();
        signedIn();
        activity = Robolectric.buildActivity(GameActivity.class).setup().get();
        root = (RelativeLayout) activity.findViewById(R.id.rootLayout);
        activity.getSupportActionBar().getCustomView().findViewById(R.id.actionBar_coinsButton).performClick();
        shadowOf(Looper.getMainLooper()).idle();
    }

    @After
    public void unpaid() {
        PaidBilling.set(false);
    }

    /** Unpaid (the stand-in's answer): choosing a pack leaves the coins alone and the store shows the refusal. */
    @Test
    public void unpaidPackLeavesCoinsAndTheStoreSaysSo() {
        int coins = wiap.getCoins();
        click("100 coins");
        assertEquals(coins, wiap.getCoins());
        assertFalse(wiap.hasPurchased());
        assertTrue(((TextView) root.findViewById(1002)).getText().toString().startsWith("The store did not complete the purchase"));
    }

    /** Paid (switched on by the test): the pack's coins are added here and on the server, and the purchase is remembered and logged. */
    @Test
    public void paidPackAddsCoinsHereAndOnTheServer() throws Exception {
        PaidBilling.set(true);
        int coins = wiap.getCoins();
        final int serverCoins = server.userByInstallation(device).coins;
        click("250 coins");
        assertEquals(coins + 250, wiap.getCoins());
        assertTrue(wiap.hasPurchased());
        shadowOf(Looper.getMainLooper()).idleFor(java.time.Duration.ofSeconds(1)); // the bar rereads the coins a second later
        assertEquals("" + (coins + 250), ((TextView) activity.getSupportActionBar().getCustomView().findViewById(R.id.actionBar_coinsText)).getText());
        waitFor(() -> server.userByInstallation(device).coins == serverCoins + 250);
        waitFor(() -> server.purchases().contains(new GameServer.Purchase(device, server.userByInstallation(device).id, "wiapfriends_coins250")));
    }

    /** Sharing sends a share intent and adds the full 25 coins. */
    @Test
    public void freeShareSendsTheGameAndAddsCoins() {
        int coins = wiap.getCoins();
        click("Share the game with a friend");
        assertEquals(Intent.ACTION_SEND, ((Intent) shadowOf(activity).getNextStartedActivity().getParcelableExtra(Intent.EXTRA_INTENT)).getAction());
        assertEquals(coins + 25, wiap.getCoins());
    }

    private void click(String label) {
        withText(root, label).performClick();
        shadowOf(Looper.getMainLooper()).idle();
    }
}
