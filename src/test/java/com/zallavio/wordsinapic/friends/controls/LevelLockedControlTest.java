/*
 * Shows LevelLockedControl's dialog inside a RelativeLayout set as a plain activity's content,
 * with PaidBilling switched to paid. It taps the increase button and moves the main looper two
 * seconds forward. The test then expects levelPurchased to have been reported once, the root to be
 * empty again, and the application to record the purchase. PaidBilling is set back to unpaid after
 * each test.
 */
package com.zallavio.wordsinapic.friends.controls;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.os.Looper;
import android.widget.RelativeLayout;

import com.zallavio.wordsinapic.friends.R;
import com.zallavio.wordsinapic.friends.application.WordsInAPic;
import com.zallavio.wordsinapic.util.PaidBilling;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

import java.time.Duration;

@RunWith(RobolectricTestRunner.class)
public class LevelLockedControlTest {
    @After
    public void unpaid() {
        // PaidBilling is set through a static call, so it is reset here; otherwise later tests
        // would see paid billing.
        PaidBilling.set(false);
    }

    /** Buying the 20-level slot reports levelPurchased once, closes the dialog and keeps the purchase. */
    @Test
    public void onePurchaseIsReportedOnceAndKept() {
        PaidBilling.set(true);
        Activity activity = Robolectric.buildActivity(Activity.class).setup().get();
        RelativeLayout root = new RelativeLayout(activity);
        activity.setContentView(root);
        // An array lets the anonymous listener increment the count.
        final int[] reported = {0};
        LevelLockedControl control = new LevelLockedControl(activity, root);
        control.setEventListener(new LevelLockedControl.LevelLockedControlEventListener() {
            public void levelPurchased() { reported[0]++; }
        });
        control.showDialog();
        // Runs the posted work that puts the dialog into the root.
        shadowOf(Looper.getMainLooper()).idle();

        root.findViewById(R.id.unlockLevel_increaseButton).performClick();
        // Two seconds is enough for the delayed work after the purchase; the count of 1 shows that
        // it reports only once.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(2));

        assertEquals(1, reported[0]);
        // No children left means the dialog's view was removed from the root.
        assertEquals(0, root.getChildCount());
        assertTrue(((WordsInAPic) activity.getApplicationContext()).isPurchased("wiapfriends_givememore"));
    }
}
