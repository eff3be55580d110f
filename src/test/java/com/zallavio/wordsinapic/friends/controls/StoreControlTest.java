package com.zallavio.wordsinapic.friends.controls;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;
import android.os.Looper;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.zallavio.wordsinapic.friends.application.WordsInAPic;
import com.zallavio.wordsinapic.friends.qiiwidb.ZallavioInstallation;
import com.zallavio.wordsinapic.friends.qiiwidb.ZallavioUser;
import com.zallavio.wordsinapic.util.PaidBilling;

import java.util.concurrent.Callable;

import org.junit.After;
import org.junit.Before;
import org.junit.BeforeClass;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

import standin.GameServer;

@RunWith(RobolectricTestRunner.class)
public class StoreControlTest {
    private Activity activity;
    private RelativeLayout root;
    private WordsInAPic wiap;
    private final int[] purchased = {0};
    private final int[] cancelled = {0};
    private static GameServer server;
    private String device;

    @BeforeClass
    public static void startServer() {
        server = GameServer.start();
    }

    @Before
    public void openStore() throws Exception {
        activity = Robolectric.buildActivity(Activity.class).setup().get();
        root = new RelativeLayout(activity);
        activity.setContentView(root);
        wiap = (WordsInAPic) activity.getApplicationContext();
        // The app's start-up signs this installation in and takes the server's coins; wait for that first.
        device = ZallavioInstallation.getCurrentInstallation().getInstallationId();
        await(() -> server.userByInstallation(device) != null && ZallavioUser.getCurrentUser() != null
                && ZallavioUser.getCurrentUser().getUserId() == server.userByInstallation(device).id);
        StoreControl store = new StoreControl(activity, root);
        store.setEventListener(new StoreControl.StoreControlEventListener() {
            public void coinsPurchased() { purchased[0]++; }
            public void coinPurchaseCancelled() { cancelled[0]++; }
            public boolean handlePurchaseResponse(int requestCode, int resultCode, Intent data) { return false; }
        });
        store.showDialog();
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
        assertEquals(1, cancelled[0]);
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
        assertEquals(1, purchased[0]);
        await(() -> server.userByInstallation(device).coins == serverCoins + 250);
        await(() -> server.purchases().contains(new GameServer.Purchase(device, server.userByInstallation(device).id, "wiapfriends_coins250")));
    }

    /** Sharing sends a share intent and adds the full 25 coins once; a second share right away adds nothing. */
    @Test
    public void freeShareAddsTheRampedCoinsOnceThenLess() {
        int coins = wiap.getCoins();
        click("Share the game");
        assertEquals(Intent.ACTION_SEND, ((Intent) shadowOf(activity).getNextStartedActivity().getParcelableExtra(Intent.EXTRA_INTENT)).getAction());
        assertEquals(coins + 25, wiap.getCoins());
        click("Share the game");
        assertEquals(coins + 25, wiap.getCoins());
    }

    private static void await(Callable<Boolean> condition) throws Exception {
        for (int i = 0; i < 200 && !condition.call(); i++) {
            shadowOf(Looper.getMainLooper()).idle();
            Thread.sleep(50);
        }
        assertTrue(condition.call());
    }

    private void click(String label) {
        button(root, label).performClick();
        shadowOf(Looper.getMainLooper()).idle();
    }

    static Button button(View v, String label) {
        if (v instanceof Button && ((Button) v).getText().toString().startsWith(label)) return (Button) v;
        if (v instanceof ViewGroup) {
            for (int i = 0; i < ((ViewGroup) v).getChildCount(); i++) {
                Button b = button(((ViewGroup) v).getChildAt(i), label);
                if (b != null) return b;
            }
        }
        return null;
    }
}
