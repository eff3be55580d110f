/*
 * Robolectric tests that drive the level picker's popular, friends, search and active tabs against
 * a GameServer and read the results back from the views. Each test seeds levels with createLevel
 * and friendships with the add-friend and accept-friend posts, then builds SelectLevelActivity,
 * either directly or from the intent the home screen starts. The levelIds and cards helpers turn a
 * list adapter or the active pager into an ordered list of level ids with banner rows left out, so
 * assertions compare plain ids. Loading is asynchronous, so most checks go through waitFor or
 * scrollUntil rather than asserting at once.
 */
package com.zallavio.wordsinapic.friends.activities;

import static com.zallavio.wordsinapic.friends.activities.GameScreens.bannerRows;
import static com.zallavio.wordsinapic.friends.activities.GameScreens.bannersOnScreen;
import static com.zallavio.wordsinapic.friends.activities.GameScreens.createLevel;
import static com.zallavio.wordsinapic.friends.activities.GameScreens.me;
import static com.zallavio.wordsinapic.friends.activities.GameScreens.offline;
import static com.zallavio.wordsinapic.friends.activities.GameScreens.post;
import static com.zallavio.wordsinapic.friends.activities.GameScreens.pull;
import static com.zallavio.wordsinapic.friends.activities.GameScreens.scrollUntil;
import static com.zallavio.wordsinapic.friends.activities.GameScreens.user;
import static com.zallavio.wordsinapic.friends.activities.GameScreens.waitFor;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.Intent;
import android.os.Looper;
import android.view.ViewGroup;
import android.view.inputmethod.EditorInfo;
import android.widget.EditText;
import android.widget.ListView;

import com.zallavio.wordsinapic.friends.R;
import com.zallavio.wordsinapic.friends.application.WordsInAPic;
import com.zallavio.wordsinapic.friends.controls.ActiveLevelView;
import com.zallavio.wordsinapic.friends.models.FriendLevel;
import com.zallavio.wordsinapic.friends.models.PopularLevel;

import java.util.ArrayList;
import java.util.List;

import org.json.JSONArray;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Config;
import org.robolectric.shadows.ShadowDialog;

import standin.GameServer;

@RunWith(RobolectricTestRunner.class)
public class SelectLevelActivityTest {
    /**
     * Installation names for two other players: FRIEND is made the user's friend in some tests,
     * while OTHER never is, so OTHER's levels must stay out of the friends tab.
     */
    private static final String OTHER = "5e1ec7000000000000000000000000000000000a";
    private static final String FRIEND = "5e1ec7000000000000000000000000000000000b";
    /**
     * A field initializer, so JUnit's fresh instance for each test method calls GameServer.start()
     * once per test.
     */
    private final GameServer server = GameServer.start();
    /**
     * Cast so tests can start, reset and count active levels directly, without playing through the
     * UI.
     */
    private final WordsInAPic app = (WordsInAPic) RuntimeEnvironment.getApplication();

    /**
     * Walks the adapter rows in order and keeps each non-banner row's LevelId, so adapter rows
     * [banner, 7, 9] give [7, 9]. Rows must be FriendLevel or PopularLevel; anything else fails
     * the PopularLevel cast. A list with no adapter yet gives an empty list, which the waitFor
     * conditions rely on before the first load.
     */
    private static List<Long> levelIds(ListView list) {
        List<Long> ids = new ArrayList<>();
        for (int i = 0; list.getAdapter() != null && i < list.getAdapter().getCount(); i++) {
            Object item = list.getAdapter().getItem(i);
            if (item instanceof FriendLevel ? ((FriendLevel) item).IsBanner : ((PopularLevel) item).IsBanner) continue;
            ids.add(item instanceof FriendLevel ? ((FriendLevel) item).LevelId : ((PopularLevel) item).LevelId);
        }
        return ids;
    }

    /** The level ids of the active tab's cards, in order. */
    private static List<Long> cards(Activity picker) {
        ViewGroup pager = picker.findViewById(R.id.selectLevel_activeScrollViewContainer);
        List<Long> ids = new ArrayList<>();
        // The cards sit in the first child of the pager's first child; an empty pager gives no
        // container, so the result is an empty list rather than an exception.
        ViewGroup cards = pager.getChildCount() == 0 ? null : (ViewGroup) ((ViewGroup) pager.getChildAt(0)).getChildAt(0);
        for (int i = 0; cards != null && i < cards.getChildCount(); i++) ids.add(((ActiveLevelView) cards.getChildAt(i)).getLevelId());
        return ids;
    }

    /** Pulls the list down with no connection (it empties), then pulls again until it shows levels. */
    private static void pullOfflineThenAgain(Activity picker, int layout, ListView list) throws InterruptedException {
        // The first pull runs without a connection, and the assertion right after it expects the
        // list to be emptied by the time offline returns.
        offline(() -> pull(picker.findViewById(layout)));
        assertTrue(levelIds(list).isEmpty());
        // Each time the condition still finds the list empty, it pulls again, so this only
        // finishes if a later pull actually reloads.
        waitFor(() -> {
            if (!levelIds(list).isEmpty()) return true;
            pull(picker.findViewById(layout));
            return false;
        });
    }

    private static void search(Activity picker, String text) {
        EditText box = picker.findViewById(R.id.selectLevel_editTextSearch);
        // Sets the query and then fires the keyboard's search action, which is what starts the
        // search.
        box.setText(text);
        box.onEditorAction(EditorInfo.IME_ACTION_SEARCH);
    }

    /** From the home screen: other players' levels show under popular, a friend's under friends, and search finds one by a word. */
    @Test
    public void popularFriendsAndSearchListOtherPlayersLevels() throws Exception {
        // OTHER's level is the one that must never show under friends; FRIEND's level must show in
        // both tabs.
        long others = createLevel(OTHER, "QUOKKA", "WOMBAT", "EMU");
        long friends = createLevel(FRIEND, "PARROT", "PERCH", "SEED");
        // FRIEND asks the user for friendship and the user accepts, so FRIEND's levels belong in
        // the friends tab.
        post("add-friend", "i", FRIEND, "u", user(me()).id);
        post("accept-friend", "i", me(), "u", server.userByInstallation(FRIEND).id);

        GameActivity home = Robolectric.buildActivity(GameActivity.class).setup().get();
        // Opens the picker through the home screen's levels menu item, then builds it from the
        // intent that home started, so the menu path is tested too.
        shadowOf(home).clickMenuItem(R.id.game_menu_levels);
        Activity picker = Robolectric.buildActivity(SelectLevelActivity.class, shadowOf(home).getNextStartedActivity()).setup().get();
        ListView popular = picker.findViewById(R.id.selectLevel_popularListView);
        // Popular shows both players' levels, friend or not.
        scrollUntil(popular, () -> levelIds(popular).containsAll(List.of(others, friends)));

        picker.findViewById(R.id.selectLevel_friendsButton).performClick();
        ListView friendList = picker.findViewById(R.id.selectLevel_friendsListView);
        waitFor(() -> levelIds(friendList).contains(friends));
        assertFalse(levelIds(friendList).contains(others));
        // One page of friend levels carries exactly one banner row.
        assertEquals(1, bannerRows(friendList));

        picker.findViewById(R.id.selectLevel_searchButton).performClick();
        ListView found = picker.findViewById(R.id.selectLevel_searchListView);
        // An empty query must still install an adapter, but one with no rows at all, not even a
        // banner.
        search(picker, "");
        waitFor(() -> found.getAdapter() != null);
        assertEquals(0, found.getAdapter().getCount());
        // The lower-case query matches the level with the word WOMBAT, so matching ignores case.
        search(picker, "wombat");
        waitFor(() -> levelIds(found).contains(others));
        assertFalse(levelIds(found).contains(friends));
        assertEquals(1, bannerRows(found));
    }

    /** On a tablet (1280dp tall) the friends' levels' two pages show both their banner rows at once, each its own view. */
    @Test
    @Config(qualifiers = "w800dp-h1280dp")
    public void friendLevelsShowTwoBannersAtOnce() throws Exception {
        // A third installation name, local to this test, so its twelve levels are the only friend
        // levels.
        String friend = "5e1ec7000000000000000000000000000000000c";
        for (int i = 0; i < 12; i++) createLevel(friend, "PAGE" + i, "NEXT", "LOAD");
        post("add-friend", "i", friend, "u", user(me()).id);
        post("accept-friend", "i", me(), "u", server.userByInstallation(friend).id);

        Activity picker = Robolectric.buildActivity(SelectLevelActivity.class).setup().get();
        picker.findViewById(R.id.selectLevel_friendsButton).performClick();
        ListView friendList = picker.findViewById(R.id.selectLevel_friendsListView);
        // 14 rows are the 12 levels plus one banner row for each of the two pages.
        scrollUntil(friendList, () -> friendList.getCount() == 14);
        // Selecting the last row scrolls to the end, where the tall screen fits both banner rows
        // at the same time.
        friendList.setSelection(friendList.getCount() - 1);
        waitFor(() -> bannersOnScreen(friendList) == 2);
    }

    /** Started levels are cards in the active tab, one bullet each; a tap plays one, a long press reports it. */
    @Test
    public void activeTabShowsStartedLevelsAsCards() throws Exception {
        long first = createLevel(OTHER, "KOALA", "GUM", "TREE");
        long second = createLevel(OTHER, "DINGO", "DOG", "WILD");
        // Both levels are marked started in the app, which is what puts them on the active tab.
        app.startLevel(first);
        app.startLevel(second);

        Activity picker = Robolectric.buildActivity(SelectLevelActivity.class).setup().get();
        picker.findViewById(R.id.selectLevel_activeButton).performClick();
        ViewGroup pager = picker.findViewById(R.id.selectLevel_activeScrollViewContainer);
        // Waits for a single page holding both cards.
        waitFor(() -> pager.getChildCount() == 1 && ((ViewGroup) ((ViewGroup) pager.getChildAt(0)).getChildAt(0)).getChildCount() == 2);
        ViewGroup cards = (ViewGroup) ((ViewGroup) pager.getChildAt(0)).getChildAt(0);
        // One bullet per card: two started levels, two bullets.
        assertEquals(2, ((ViewGroup) picker.findViewById(R.id.selectLevel_activeBulletsContainer)).getChildCount());
        ActiveLevelView card = (ActiveLevelView) cards.getChildAt(0);

        // Cards keep the order in which the levels were started.
        assertEquals(first, card.getLevelId());

        card.performClick();
        Activity game = Robolectric.buildActivity(GameActivity.class, shadowOf(picker).getNextStartedActivity()).setup().get();
        // The game shows word 0 of the tapped level, whose length is five letters for KOALA, so
        // the card opened its own level.
        waitFor(() -> GameScreens.word(game, 0).size() == "KOALA".length());

        card.performLongClick();
        ListView menu = ((AlertDialog) ShadowDialog.getLatestDialog()).getListView();
        // The first item of the long-press menu is the report entry.
        menu.performItemClick(menu.getChildAt(0), 0, 0);
        Intent report = shadowOf(picker).getNextStartedActivity();
        assertEquals(ReportLevelActivity.class.getName(), report.getComponent().getClassName());
        // The default of 0 makes a missing level_id extra fail.
        assertEquals(first, report.getLongExtra("level_id", 0));
    }

    /** With five levels in progress, a new sixth one opens the locked dialog, which unpaid billing leaves locked. */
    @Test
    public void sixthNewLevelOpensTheLockedDialog() throws Exception {
        long level = createLevel(OTHER, "POSSUM", "NIGHT", "TAIL");
        // Starts ids 1000001 to 1000005, which are only started in the app and never created with
        // createLevel, just to fill five active slots.
        for (long id = 1; id <= 5; id++) {
            app.startLevel(1000000 + id);
        }
        Activity picker = Robolectric.buildActivity(SelectLevelActivity.class).setup().get();
        ListView popular = picker.findViewById(R.id.selectLevel_popularListView);
        scrollUntil(popular, () -> levelIds(popular).contains(level));

        int row = levelIds(popular).indexOf(level);
        popular.performItemClick(popular.getAdapter().getView(row, null, popular), row, row);
        // Idling the main looper lets the click's work run so the locked dialog shows.
        shadowOf(Looper.getMainLooper()).idle();
        assertNotNull(picker.findViewById(R.id.unlockLevel_title));
        // With billing not paid, the increase button unlocks nothing.
        picker.findViewById(R.id.unlockLevel_increaseButton).performClick();
        shadowOf(Looper.getMainLooper()).idle();
        // No game starts and the five active levels stay five.
        assertNull(shadowOf(picker).getNextStartedActivity());
        assertEquals(5, app.getActiveLevels().length);
    }

    /**
     * Scrolling to the end of the popular list fetches the next page from the offset reached: the
     * banner row of each page shifts nothing, and the levels show once each, in the server's order.
     */
    @Test
    public void scrollingToTheEndLoadsTheNextPage() throws Exception {
        // Eleven levels make a full first page of ten and a second page of one.
        for (int i = 0; i < 11; i++) {
            createLevel(OTHER, "PAGE" + i, "NEXT", "LOAD");
        }
        Activity picker = Robolectric.buildActivity(SelectLevelActivity.class).setup().get();
        ListView popular = picker.findViewById(R.id.selectLevel_popularListView);
        // The first page holds ten levels.
        waitFor(() -> levelIds(popular).size() == 10);
        scrollUntil(popular, () -> levelIds(popular).size() > 10);
        // One banner row per loaded page, two in all.
        assertEquals(2, bannerRows(popular));
        // Asks the server for the same rows directly, passing the number of levels shown as c, and
        // keeps only rows without a banner key. The shown list must match it exactly in content
        // and order, so a duplicate or a page requested from an offset shifted by banner rows
        // would fail.
        JSONArray rows = new JSONArray(post("get-popular-levels", "i", me(), "l", app.getString(R.string.LANGUAGE_CODE), "c", levelIds(popular).size()));
        List<Long> expected = new ArrayList<>();
        for (int i = 0; i < rows.length(); i++) {
            if (!rows.getJSONObject(i).has("banner")) expected.add(rows.getJSONObject(i).getLong("level_id"));
        }
        assertEquals(expected, levelIds(popular));
    }

    /** Two neighbouring cards whose levels were finished both leave the active tab when it shows again. */
    @Test
    public void activeTabDropsNeighbouringFinishedLevels() throws Exception {
        long first = createLevel(OTHER, "EMU", "RUN", "FAST"), second = createLevel(OTHER, "BAT", "NIGHT", "FLY"), third = createLevel(OTHER, "OWL", "TREE", "HOOT");
        app.startLevel(first);
        app.startLevel(second);
        app.startLevel(third);
        Activity picker = Robolectric.buildActivity(SelectLevelActivity.class).setup().get();
        picker.findViewById(R.id.selectLevel_activeButton).performClick();
        // Waits until all three started levels are cards.
        waitFor(() -> cards(picker).size() == 3);

        // The first two cards are neighbours at positions 0 and 1, and both are finished before
        // the tab shows again.
        app.resetLevel(first);
        app.resetLevel(second);
        picker.findViewById(R.id.selectLevel_activeButton).performClick();
        // Asserted right after the click with no wait, so the tab drops the finished cards
        // synchronously and only the third remains.
        assertEquals(List.of(third), cards(picker));
    }

    /** A level finished when it was the only active one, then started again, gets its card back. */
    @Test
    public void activeTabShowsARestartedLevelAgain() throws Exception {
        long level = createLevel(OTHER, "CROW", "BLACK", "CAW");
        app.startLevel(level);
        Activity picker = Robolectric.buildActivity(SelectLevelActivity.class).setup().get();
        picker.findViewById(R.id.selectLevel_activeButton).performClick();
        waitFor(() -> cards(picker).equals(List.of(level)));

        app.resetLevel(level);
        picker.findViewById(R.id.selectLevel_activeButton).performClick();
        // With its only level finished, the tab shows no cards.
        assertEquals(List.of(), cards(picker));
        app.startLevel(level);
        picker.findViewById(R.id.selectLevel_activeButton).performClick();
        // Started again, the same level gets its card back.
        waitFor(() -> cards(picker).equals(List.of(level)));
    }

    /** A pull that fails for want of a connection ends, so the next pull reloads the popular levels. */
    @Test
    public void popularListReloadsOnThePullAfterAFailedOne() throws Exception {
        createLevel(OTHER, "WALLABY", "HOP", "JUMP");
        Activity picker = Robolectric.buildActivity(SelectLevelActivity.class).setup().get();
        ListView popular = picker.findViewById(R.id.selectLevel_popularListView);
        // The first load must have succeeded before the offline pull.
        waitFor(() -> !levelIds(popular).isEmpty());
        pullOfflineThenAgain(picker, R.id.selectLevel_pullToRefreshPopular, popular);
    }

    /** The same for the friends' levels. */
    @Test
    public void friendsListReloadsOnThePullAfterAFailedOne() throws Exception {
        // This needs the friendship below, or the friends tab would not show the level.
        long level = createLevel(FRIEND, "PELICAN", "BEAK", "FISH");
        post("add-friend", "i", FRIEND, "u", user(me()).id);
        post("accept-friend", "i", me(), "u", server.userByInstallation(FRIEND).id);
        Activity picker = Robolectric.buildActivity(SelectLevelActivity.class).setup().get();
        picker.findViewById(R.id.selectLevel_friendsButton).performClick();
        ListView friends = picker.findViewById(R.id.selectLevel_friendsListView);
        waitFor(() -> levelIds(friends).contains(level));
        pullOfflineThenAgain(picker, R.id.selectLevel_pullToRefreshFriends, friends);
    }
}
