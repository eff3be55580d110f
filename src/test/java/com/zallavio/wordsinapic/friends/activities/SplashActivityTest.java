/*
 * Checks the launch path under Robolectric. The splash screen is built and the main looper's clock
 * is moved forward two seconds. The test then expects the splash to be finishing and to have
 * started GameActivity with FLAG_ACTIVITY_CLEAR_TOP and no level_id extra. That same intent then
 * builds the home screen, which must show its no-level text. A second case marks the ad-free
 * product as purchased before the splash is built, so the splash must finish inside setup without
 * any time passing.
 */
package com.zallavio.wordsinapic.friends.activities;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.os.Looper;
import android.view.View;

import com.zallavio.wordsinapic.friends.R;
import com.zallavio.wordsinapic.friends.application.WordsInAPic;

import java.time.Duration;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

@RunWith(RobolectricTestRunner.class)
public class SplashActivityTest {

    /** The launcher shows the splash, then opens the home screen, which with no level in progress asks to pick one. */
    @Test
    public void splashLeadsToHome() {
        // setup() runs the activity through create, start and resume. The logo is visible and the
        // splash is not yet finishing.
        SplashActivity splash = Robolectric.buildActivity(SplashActivity.class).setup().get();
        assertTrue(splash.findViewById(R.id.splash_logo).isShown());
        assertFalse(splash.isFinishing());

        // Delayed posts run only when the looper clock moves forward. The asserts below need the
        // splash's delay to be at most two seconds.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(2));
        assertTrue(splash.isFinishing());
        // getNextStartedActivity removes the recorded intent, so a second call would return the
        // next intent or null.
        Intent home = shadowOf(splash).getNextStartedActivity();
        assertEquals(GameActivity.class.getName(), home.getComponent().getClassName());
        // The mask tests only the CLEAR_TOP bit, so other flags may be set too.
        assertTrue((home.getFlags() & Intent.FLAG_ACTIVITY_CLEAR_TOP) != 0);
        assertFalse(home.hasExtra("level_id"));

        // The home screen gets exactly the intent the splash sent. With no level_id it shows the
        // no-level text and keeps the drag layer hidden.
        GameActivity game = Robolectric.buildActivity(GameActivity.class, home).setup().get();
        assertEquals(View.VISIBLE, game.findViewById(R.id.game_noLevelText).getVisibility());
        assertFalse(game.findViewById(R.id.game_dragLayer).isShown());
    }

    /** An ad-free install skips the splash and goes straight to the home screen. */
    @Test
    public void adFreeInstallSkipsSplash() {
        ((WordsInAPic) RuntimeEnvironment.getApplication()).setPurchased("wordsinapic_adfree");
        SplashActivity splash = Robolectric.buildActivity(SplashActivity.class).setup().get();
        // The looper is never idled here, so finishing must happen during setup itself.
        assertTrue(splash.isFinishing());
        assertEquals(GameActivity.class.getName(), shadowOf(splash).getNextStartedActivity().getComponent().getClassName());
    }
}
