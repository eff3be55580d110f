package com.zallavio.wordsinapic.friends.application;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

@RunWith(RobolectricTestRunner.class)
public class WordsInAPicRulesTest {
    private final WordsInAPic app = (WordsInAPic) RuntimeEnvironment.getApplication();

    /** At most 5 levels in progress: a sixth is refused unless forced; an active one may always go on. */
    @Test
    public void startLevelCapsActiveLevelsAtFive() {
        for (long id = 1; id <= 5; id++) {
            assertTrue(app.startLevel(id));
        }
        assertFalse(app.startLevel(6));
        assertTrue(app.startLevel(3));
        assertTrue(app.startLevel(6, true));
        assertEquals(6, app.getActiveLevels().length);

        app.setPurchased("wiapfriends_givememore");
        assertTrue(app.startLevel(7));
    }

    /** The free share reward grows from 0 just after a share to 25 a day later. */
    @Test
    public void freeStoreShareCoinsRampOverADay() {
        assertEquals(25, app.getFreeStoreShareCoins("like"));
        app.setFreeStoreShared("like");
        assertEquals(0, app.getFreeStoreShareCoins("like"));

        long halfADayAgo = System.currentTimeMillis() / 1000 - 12 * 60 * 60;
        app.getSharedPreferences("WordsForFriendsSettingsFile", 0).edit().putLong("like_FreeStoreShare", halfADayAgo).commit();
        assertEquals(13, app.getFreeStoreShareCoins("like"));
    }
}
