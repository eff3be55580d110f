/*
 * Seeds server data through post and createLevel, then opens ToplistActivity from the home
 * screen's menu intent and reads the rows of its two lists. Rows are compared by user id, and
 * banner rows are left out. The first case checks the ranking in the all-players list, the order
 * and banner count in the friends list, and that tapping a row opens ProfileActivity for that
 * user. The second case opens the toplist offline. It expects a toast for each failed tab and rows
 * once the tab is shown again with a connection.
 */
package com.zallavio.wordsinapic.friends.activities;

import static com.zallavio.wordsinapic.friends.activities.GameScreens.bannerRows;
import static com.zallavio.wordsinapic.friends.activities.GameScreens.createLevel;
import static com.zallavio.wordsinapic.friends.activities.GameScreens.me;
import static com.zallavio.wordsinapic.friends.activities.GameScreens.offline;
import static com.zallavio.wordsinapic.friends.activities.GameScreens.post;
import static com.zallavio.wordsinapic.friends.activities.GameScreens.scrollUntil;
import static com.zallavio.wordsinapic.friends.activities.GameScreens.user;
import static com.zallavio.wordsinapic.friends.activities.GameScreens.waitFor;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;
import android.widget.ListView;

import com.zallavio.wordsinapic.friends.R;
import com.zallavio.wordsinapic.friends.models.ToplistItem;

import java.util.ArrayList;
import java.util.List;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowToast;

@RunWith(RobolectricTestRunner.class)
public class ToplistActivityTest {
    /**
     * Fixed installation ids for two more players. user(...).id turns each one into the user id
     * that the list rows carry.
     */
    private static final String BEST = "70b1157000000000000000000000000000000001";
    private static final String FRIEND = "70b1157000000000000000000000000000000002";

    /**
     * Returns the UserId of each non-banner row in adapter order. A null adapter gives an empty
     * list, so the method can be polled before the list has loaded.
     */
    private static List<Long> userIds(ListView list) {
        List<Long> ids = new ArrayList<>();
        for (int i = 0; list.getAdapter() != null && i < list.getAdapter().getCount(); i++) {
            ToplistItem item = (ToplistItem) list.getAdapter().getItem(i);
            if (!item.IsBanner) ids.add(item.UserId);
        }
        return ids;
    }

    /** From the home screen: both toplists rank players by the levels they completed; a row opens that player's profile. */
    @Test
    public void toplistsRankPlayersByCompletedLevels() throws Exception {
        long me = user(me()).id, best = user(BEST).id, friend = user(FRIEND).id;
        // The friend request and its acceptance make FRIEND and this installation friends, so both
        // appear in the friends tab.
        post("add-friend", "i", FRIEND, "u", me);
        post("accept-friend", "i", me(), "u", friend);
        // Three levels are made. BEST completes all three (i = 0, 1, 2) and FRIEND completes only
        // i = 0 and 1, giving 3 against 2. This installation completes none.
        for (int i = 0; i < 3; i++) {
            long level = createLevel(me(), "RANK" + i, "TOP", "LIST");
            post("complete-level", "i", BEST, "l", level, "moves", 9, "coins", 5);
            if (i < 2) {
                post("complete-level", "i", FRIEND, "l", level, "moves", 9, "coins", 5);
            }
        }

        GameActivity home = Robolectric.buildActivity(GameActivity.class).setup().get();
        shadowOf(home).clickMenuItem(R.id.game_menu_toplists);
        // The intent the menu click recorded becomes the launch intent of the toplist.
        Activity toplist = Robolectric.buildActivity(ToplistActivity.class, shadowOf(home).getNextStartedActivity()).setup().get();
        ListView all = toplist.findViewById(R.id.toplist_allListView);
        // The all-players list may not hold both players at first, so it is scrolled until both
        // ids are present.
        scrollUntil(all, () -> userIds(all).containsAll(List.of(best, friend)));
        assertTrue(userIds(all).indexOf(best) < userIds(all).indexOf(friend));

        toplist.findViewById(R.id.toplist_friendsButton).performClick();
        ListView friends = toplist.findViewById(R.id.toplist_friendsListView);
        waitFor(() -> userIds(friends).size() == 2);
        // Exactly two players, in order: FRIEND with 2 completed levels, then this installation
        // with 0.
        assertEquals(List.of(friend, me), userIds(friends));
        // userIds leaves banner rows out, so the one banner is counted separately.
        assertEquals(1, bannerRows(friends));

        // Position 0 is expected to be FRIEND's row, so the banner is not the first row.
        friends.performItemClick(friends.getAdapter().getView(0, null, friends), 0, 0);
        Intent profile = shadowOf(toplist).getNextStartedActivity();
        assertEquals(ProfileActivity.class.getName(), profile.getComponent().getClassName());
        assertEquals(friend, profile.getLongExtra("user_id", 0));
    }

    /** With no connection each tab says something went wrong; showing the tab again loads it. */
    @Test
    public void toplistTabsLoadAgainAfterAFailedLoad() throws Exception {
        post("complete-level", "i", BEST, "l", createLevel(me(), "RETRY", "TOP", "LIST"), "moves", 9, "coins", 5);
        // A one-element array, because a lambda cannot assign to a local variable.
        Activity[] toplist = new Activity[1];
        // Only the activity's setup runs without a connection.
        offline(() -> toplist[0] = Robolectric.buildActivity(ToplistActivity.class).setup().get());
        ListView all = toplist[0].findViewById(R.id.toplist_allListView), friends = toplist[0].findViewById(R.id.toplist_friendsListView);
        waitFor(() -> ShadowToast.shownToastCount() == 1);
        assertEquals(toplist[0].getString(R.string.SETTING_SAVE_FAILED_UNKNOWN), ShadowToast.getTextOfLatestToast());
        // The tab is clicked each time the condition is evaluated, so loading is retried until
        // rows arrive.
        waitFor(() -> {
            toplist[0].findViewById(R.id.toplist_allButton).performClick();
            return !userIds(all).isEmpty();
        });

        // Only the tab switch runs offline, so the second failure brings the toast count to 2.
        offline(() -> toplist[0].findViewById(R.id.toplist_friendsButton).performClick());
        waitFor(() -> ShadowToast.shownToastCount() == 2);
        waitFor(() -> {
            toplist[0].findViewById(R.id.toplist_friendsButton).performClick();
            return !userIds(friends).isEmpty();
        });
    }
}
