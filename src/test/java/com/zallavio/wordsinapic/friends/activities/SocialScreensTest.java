/*
 * Robolectric tests for the profile, settings, friends, messages and conversation screens, all
 * sharing one GameServer started once for the class. Tests seed server state with post and
 * createLevel, switch the acting user with actAs, and build each screen with build(), which sets
 * it up and idles the main looper. Rows are read by having the adapter inflate a fresh view for a
 * position, not by reading the list's on-screen children. postsDuring counts the requests an
 * action makes, and heldDuring returns the loads started during an action as runnables that answer
 * runs later, which lets tests check what a screen shows while replies are still pending.
 */
package com.zallavio.wordsinapic.friends.activities;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static com.zallavio.wordsinapic.friends.activities.GameScreens.actAs;
import static com.zallavio.wordsinapic.friends.activities.GameScreens.bannerRows;
import static com.zallavio.wordsinapic.friends.activities.GameScreens.answer;
import static com.zallavio.wordsinapic.friends.activities.GameScreens.bannersOnScreen;
import static com.zallavio.wordsinapic.friends.activities.GameScreens.createLevel;
import static com.zallavio.wordsinapic.friends.activities.GameScreens.heldDuring;
import static com.zallavio.wordsinapic.friends.activities.GameScreens.me;
import static com.zallavio.wordsinapic.friends.activities.GameScreens.post;
import static com.zallavio.wordsinapic.friends.activities.GameScreens.postsDuring;
import static com.zallavio.wordsinapic.friends.activities.GameScreens.pull;
import static com.zallavio.wordsinapic.friends.activities.GameScreens.scrollUntil;
import static com.zallavio.wordsinapic.friends.activities.GameScreens.user;
import static com.zallavio.wordsinapic.friends.activities.GameScreens.waitFor;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.os.Looper;
import android.view.ContextMenu;
import android.view.View;
import android.view.inputmethod.EditorInfo;
import android.widget.AdapterView;
import android.widget.CheckBox;
import android.widget.EditText;
import android.widget.ListView;
import android.widget.TextView;

import com.zallavio.wordsinapic.friends.R;
import com.zallavio.wordsinapic.friends.application.WordsInAPic;
import com.zallavio.wordsinapic.friends.controls.BlurredStats;
import com.zallavio.wordsinapic.friends.models.CompletedLevel;
import com.zallavio.wordsinapic.friends.models.CreatedLevel;
import com.zallavio.wordsinapic.friends.models.FacebookUser;
import com.zallavio.wordsinapic.friends.models.MessageListItem;
import com.zallavio.wordsinapic.friends.models.SearchFriend;
import com.zallavio.wordsinapic.util.PaidBilling;

import java.util.ArrayList;
import java.util.List;

import org.junit.After;
import org.junit.BeforeClass;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.annotation.Config;
import org.robolectric.fakes.RoboMenuItem;
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.shadows.ShadowAlertDialog;

import standin.GameServer;

/** Profile, settings, friends, messages and conversation, against the stand-in game server. */
@RunWith(RobolectricTestRunner.class)
public class SocialScreensTest {
    /**
     * Static and started once in startServer, so users, levels and messages made by one test
     * remain on the server for later tests; each test seeds with its own installation names.
     */
    private static GameServer server;
    private final WordsInAPic app = (WordsInAPic) RuntimeEnvironment.getApplication();

    @BeforeClass
    public static void startServer() {
        server = GameServer.start();
    }

    /**
     * PaidBilling.set is static and one test sets it to true, so it is reset after every test to
     * keep the next one unpaid.
     */
    @After
    public void unpaid() {
        PaidBilling.set(false);
    }

    /** A finds B by name and asks; B declines C's request, accepts A's, opens A's profile and writes; A answers; both see both. */
    @Test
    public void friendsFindEachOtherAcceptAndChat() throws Exception {
        // a is the device's own user; b and c are other installations.
        String a = me(), b = "chat-b", c = "chat-c";
        GameServer.User userA = user(a), userB = user(b);
        // C asks B first, so B later holds two requests: C's and the one A sends next.
        post("add-friend", "i", c, "u", userB.id);

        AddFriendActivity search = build(AddFriendActivity.class, null);
        EditText query = (EditText) search.findViewById(R.id.addFriends_editTextSearch);
        query.setText(userB.username);
        query.onEditorAction(EditorInfo.IME_ACTION_SEARCH);
        ListView found = (ListView) search.findViewById(R.id.addFriends_searchListView);
        waitFor(() -> found.getCount() > 0);
        // Scans the results for B's row, since the search by username can return other users too.
        int at = 0;
        while (((SearchFriend) found.getItemAtPosition(at)).UserId != userB.id) at++;
        // The add button is clicked on a view freshly inflated by the adapter for that position.
        row(found, at).findViewById(R.id.searchFriend_addButtonIcon).performClick();
        waitFor(() -> ShadowAlertDialog.getLatestAlertDialog() != null);
        assertEquals(app.getString(R.string.FRIENDS_REQUEST_SENT), shadowOf(ShadowAlertDialog.getLatestAlertDialog()).getMessage().toString());

        // From here on the screens act as B.
        actAs(b);
        MessageListActivity messages = build(MessageListActivity.class, null);
        ListView list = (ListView) messages.findViewById(R.id.messagesList_listView);
        waitFor(() -> list.getCount() == 2);
        // Of B's two requests, A's is accepted and C's is declined.
        for (int i = 0; i < 2; i++) {
            boolean fromA = ((MessageListItem) list.getItemAtPosition(i)).UserId == userA.id;
            row(list, i).findViewById(fromA ? R.id.friendRequestItem_acceptButton : R.id.friendRequestItem_declineButton).performClick();
        }
        // Both requests must leave the list and the server.
        waitFor(() -> list.getCount() == 0 && server.messagesOf(userB.id).isEmpty());

        FriendsActivity friends = build(FriendsActivity.class, null);
        ListView friendList = (ListView) friends.findViewById(R.id.friends_listView);
        // Only A is a friend, because C's request was declined.
        waitFor(() -> friendList.getCount() == 1);
        assertEquals(userA.username, text(row(friendList, 0), R.id.friendItem_username));
        friendList.performItemClick(row(friendList, 0), 0, 0);
        ProfileActivity profileA = build(ProfileActivity.class, shadowOf(friends).getNextStartedActivity());
        waitFor(() -> userA.username.equals(text(profileA.getWindow().getDecorView(), R.id.profile_settingsUsernameLabel)));
        // The profile of a friend offers to send a message.
        assertEquals(app.getString(R.string.PROFILE_STATISTICS_SEND_MESSAGE), text(profileA.getWindow().getDecorView(), R.id.profile_messagesButtonLabel));
        profileA.findViewById(R.id.profile_messagesButton).performClick();
        // The chat with A is empty, so B's first message makes a count of 1.
        send(build(ConversationActivity.class, shadowOf(profileA).getNextStartedActivity()), "Hi A", 1);

        actAs(a);
        messages = build(MessageListActivity.class, null);
        ListView listA = (ListView) messages.findViewById(R.id.messagesList_listView);
        waitFor(() -> listA.getCount() == 1);
        // As A, the single chat shows one unread message from B.
        assertEquals("1", text(row(listA, 0), R.id.chatItem_unreadCount));
        listA.performItemClick(row(listA, 0), 0, 0);
        ConversationActivity chatA = build(ConversationActivity.class, shadowOf(messages).getNextStartedActivity());
        // A's reply is the second message in the conversation.
        send(chatA, "Hi B", 2);

        actAs(b);
        // B opens the chat directly by A's id and must see both messages, with A's reply second.
        ConversationActivity chatB = build(ConversationActivity.class, new Intent().putExtra("user_id", userA.id));
        ListView seen = (ListView) chatB.findViewById(R.id.conversation_listView);
        waitFor(() -> seen.getCount() == 2);
        assertEquals("Hi B", text(row(seen, 1), R.id.conversationItem_messageTextView));
    }

    /** A level sent to the user by another player is played from the messages. */
    @Test
    public void levelPuffIsPlayedFromTheMessages() throws Exception {
        user(me());
        long level = createLevel("puff-maker", "SUN", "SEA", "SAND");
        // The puff maker sends the level to the user.
        post("save-level-puff-android", "i", "puff-maker", "l", level, "g", 1, "c", 1000);

        MessageListActivity messages = build(MessageListActivity.class, null);
        ListView list = (ListView) messages.findViewById(R.id.messagesList_listView);
        waitFor(() -> list.getCount() == 1);
        row(list, 0).findViewById(R.id.levelPuffItem_acceptButton).performClick();
        Intent game = shadowOf(messages).getNextStartedActivity();
        assertEquals(GameActivity.class.getName(), game.getComponent().getClassName());
        // Accepting starts the game on the sent level; the default of 0 makes a missing extra
        // fail.
        assertEquals(level, game.getLongExtra("level_id", 0));
        // The accepted puff then leaves the messages.
        waitFor(() -> list.getCount() == 0);
    }

    /** A declined level puff leaves the messages and is not accepted on the server. */
    @Test
    public void levelPuffDeclinedFromTheMessages() throws Exception {
        GameServer.User me = user(me());
        post("save-level-puff-android", "i", "decline-maker", "l", createLevel("decline-maker", "SUN", "SEA", "SAND"), "g", 1, "c", 1000);

        ListView list = (ListView) build(MessageListActivity.class, null).findViewById(R.id.messagesList_listView);
        waitFor(() -> list.getCount() == 1);
        row(list, 0).findViewById(R.id.levelPuffItem_declineButton).performClick();
        waitFor(() -> list.getCount() == 0);
        // The server must hold no accepted puff for the user after the decline.
        assertEquals(List.of(), server.acceptedPuffs(me.id));
    }

    /** Back on the friends, messages and chat screens (two reloads), the shown rows stay until the replies arrive and then show once. */
    @Test
    public void listsReloadedOnReturnShowEachRowOnce() throws Exception {
        GameServer.User me = user(me()), other = user("reload-other");
        // A friendship and one chat message, so each of the three screens has exactly one row to
        // reload.
        post("add-friend", "i", me(), "u", other.id);
        post("send-chat-message", "i", "reload-other", "u", me.id, "m", "Hello");

        reloadTwice(Robolectric.buildActivity(FriendsActivity.class), R.id.friends_listView);
        reloadTwice(Robolectric.buildActivity(MessageListActivity.class), R.id.messagesList_listView);
        reloadTwice(Robolectric.buildActivity(ConversationActivity.class, new Intent().putExtra("user_id", other.id)), R.id.conversation_listView);
    }

    /** The chat box focused before the conversation has arrived: the chat scrolls and then shows it. */
    @Test
    public void chatFocusedBeforeTheConversationArrives() throws Exception {
        GameServer.User me = user(me()), other = user("early-chat");
        post("send-chat-message", "i", "early-chat", "u", me.id, "m", "Hello");
        ActivityController<ConversationActivity> chat = Robolectric.buildActivity(ConversationActivity.class, new Intent().putExtra("user_id", other.id));
        // The conversation load is held while the chat box takes focus, so focus comes before any
        // data.
        List<Runnable> load = heldDuring(() -> chat.setup().get().findViewById(R.id.conversation_editTextMessage).requestFocus());
        Thread.sleep(600); // the wait for the keyboard
        shadowOf(Looper.getMainLooper()).idle();
        // Only now does the held load get its reply.
        answer(load);
        // The single message shows once the reply arrives.
        assertEquals(1, ((ListView) chat.get().findViewById(R.id.conversation_listView)).getCount());
    }

    /** The own profile (from the home screen) lists the user's levels (refreshed by pulling) and completions with moves and coins; deleting asks first. */
    @Test
    public void ownProfileListsLevelsAndCompletionsAndDeletesAfterConfirming() throws Exception {
        String me = me();
        // The user makes one level and completes another player's level with 12 moves and 30
        // coins.
        long first = createLevel(me, "SUN", "SEA", "SAND"), played = createLevel("profile-maker", "SUN", "SEA", "SAND");
        post("complete-level", "i", me, "l", played, "moves", 12, "coins", 30);

        GameActivity home = build(GameActivity.class, null);
        // Opens the own profile through the home screen's menu, then builds it from the intent
        // home started.
        shadowOf(home).clickMenuItem(R.id.game_menu_profile);
        ProfileActivity profile = build(ProfileActivity.class, shadowOf(home).getNextStartedActivity());
        profile.findViewById(R.id.profile_tabBar_completedLevelsButton).performClick();
        ListView completed = (ListView) profile.findViewById(R.id.profile_completedLevelsListView);
        // Two rows: the one completion plus its page's banner.
        waitFor(() -> completed.getCount() == 2);
        assertEquals(1, bannerRows(completed));
        View done = row(completed, 0);
        // The moves and coin bars show the numbers posted with the completion.
        assertEquals("12", text(done.findViewById(R.id.completedLevel_movesStatsBar), R.id.completedLevelStatisticsBar_textView));
        assertEquals("30", text(done.findViewById(R.id.completedLevel_coinStatsBar), R.id.completedLevelStatisticsBar_textView));

        profile.findViewById(R.id.profile_tabBar_myLevelsButton).performClick();
        ListView mine = (ListView) profile.findViewById(R.id.profile_myLevelsListView);
        // Two rows: the user's one level plus a banner.
        waitFor(() -> mine.getCount() == 2);
        // Created after the list has loaded, so only the pull can bring it in; the list then holds
        // two levels and a banner.
        long second = createLevel(me, "SUN", "SEA", "SAND");
        pull(profile.findViewById(R.id.profile_pullToRefreshCreated));
        waitFor(() -> mine.getCount() == 3);

        // The first row is the newest level, second, because the list runs newest first.
        deleteFirstRow(profile, mine);
        AlertDialog ask = ShadowAlertDialog.getLatestAlertDialog();
        assertEquals(app.getString(R.string.DELETE_LEVEL_TEXT), shadowOf(ask).getMessage().toString());
        // Cancelling the confirmation must send nothing to the server.
        assertEquals(0, postsDuring(() -> ask.getButton(DialogInterface.BUTTON_NEGATIVE).performClick()));
        deleteFirstRow(profile, mine);
        ShadowAlertDialog.getLatestAlertDialog().getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        // Confirming deletes second only, leaving first and the banner.
        waitFor(() -> server.level(second).deleted && mine.getCount() == 2);
        assertFalse(server.level(first).deleted);
    }

    /** The profile's level list pages on (its offset is its size, banner rows included): each level shows once, newest first. */
    @Test
    public void myLevelsPageOnOnceEach() throws Exception {
        List<Long> made = new ArrayList<>();
        // Inserting each new id at the front makes made newest first, the order the list must
        // show.
        for (int i = 0; i < 12; i++) made.add(0, createLevel(me(), "PAGE" + i, "NEXT", "LOAD"));
        ProfileActivity profile = build(ProfileActivity.class, null);
        profile.findViewById(R.id.profile_tabBar_myLevelsButton).performClick();
        ListView mine = (ListView) profile.findViewById(R.id.profile_myLevelsListView);
        // The first page: ten levels plus a banner row.
        waitFor(() -> mine.getCount() == 11);
        scrollUntil(mine, () -> mine.getCount() > 11);
        List<Long> shown = new ArrayList<>();
        for (int i = 0; i < mine.getCount(); i++) {
            CreatedLevel level = (CreatedLevel) mine.getItemAtPosition(i);
            if (!level.IsBanner) shown.add(level.LevelId);
        }
        // Every level shows exactly once, in order, so the second page's offset counted the banner
        // row.
        assertEquals(made, shown);
        assertEquals(2, bannerRows(mine));
    }

    /** On a screen tall enough (1600dp) the completed levels' two pages show both their banner rows at once, each its own view. */
    @Test
    @Config(qualifiers = "w800dp-h1600dp")
    public void completedLevelsShowTwoBannersAtOnce() throws Exception {
        String me = me();
        user(me);
        // Eleven completions fill two pages: 11 rows plus 2 banners make the 13 waited for below.
        for (int i = 0; i < 11; i++) post("complete-level", "i", me, "l", createLevel("banner-maker", "SUN", "SEA", "SAND"), "moves", 10, "coins", 10);
        ProfileActivity profile = build(ProfileActivity.class, null);
        profile.findViewById(R.id.profile_tabBar_completedLevelsButton).performClick();
        ListView completed = (ListView) profile.findViewById(R.id.profile_completedLevelsListView);
        scrollUntil(completed, () -> completed.getCount() == 13);
        completed.setSelection(completed.getCount() - 1);
        waitFor(() -> bannersOnScreen(completed) == 2);
    }

    /** Pulled to refresh, the completed list's first row shows a newer level and draws its moves bar for that level (above average: red). */
    @Test
    public void refreshedCompletedRowRedrawsItsBar() throws Exception {
        String me = me();
        user(me);
        post("complete-level", "i", me, "l", createLevel("bar-maker", "SUN", "SEA", "SAND"), "moves", 10, "coins", 10);
        ProfileActivity profile = build(ProfileActivity.class, null);
        profile.findViewById(R.id.profile_tabBar_completedLevelsButton).performClick();
        ListView completed = (ListView) profile.findViewById(R.id.profile_completedLevelsListView);
        // Two children on screen: the one completion and its banner.
        waitFor(() -> completed.getChildCount() == 2);
        // Kept as a reference to the red part of the first on-screen row's bar, so the later check
        // sees whether that same view is redrawn.
        View red = completed.getChildAt(0).findViewById(R.id.completedLevel_movesStatsBar).findViewById(R.id.statistics_bar_red);
        // With one completion of 10 moves, the user is not above average, so no red shows.
        waitFor(() -> red.getVisibility() == View.GONE);

        Thread.sleep(1000); // the server orders completions by the second
        long newer = createLevel("bar-maker", "SUN", "SEA", "SAND");
        // Another player takes 10 moves and the user 30 on the newer level, an average of 20, so
        // the user's 30 is above average.
        post("complete-level", "i", "bar-player", "l", newer, "moves", 10, "coins", 10);
        post("complete-level", "i", me, "l", newer, "moves", 30, "coins", 10);
        pull(profile.findViewById(R.id.profile_pullToRefreshCompleted));
        waitFor(() -> completed.getCount() == 3 && ((CompletedLevel) completed.getItemAtPosition(0)).LevelId == newer);
        // The same view now shows the newer level and must draw the red part for it.
        waitFor(() -> red.getVisibility() == View.VISIBLE);
    }

    /**
     * Unpaid, the statistics are covered; bought (in this test) they show, and stay shown after a
     * restart. Per-level averages are rounded, not cut: 65 moves and 70 coins over 6 levels.
     */
    @Test
    public void statisticsHiddenUntilBought() throws Exception {
        String me = me();
        user(me);
        for (int i = 0; i < 6; i++) {
            // Five completions of 10 moves and 10 coins plus one of 15 and 20 make 65 moves and 70
            // coins over 6 levels.
            post("complete-level", "i", me, "l", createLevel("stats-maker", "SUN", "SEA", "SAND"), "moves", i < 5 ? 10 : 15, "coins", i < 5 ? 10 : 20);
        }
        ProfileActivity profile = build(ProfileActivity.class, null);
        BlurredStats moves = (BlurredStats) profile.findViewById(R.id.profile_statTotalMoves);
        View unlock = profile.findViewById(R.id.profile_unlockStatisticsButton);
        // Covered statistics hold three children, and the unlock button must be shown and enabled.
        waitFor(() -> moves.getChildCount() == 3 && unlock.getVisibility() == View.VISIBLE && unlock.isEnabled());
        // 65 / 6 is about 10.83, rounded to 11; cutting it would give 10.
        assertEquals("11", text(profile.findViewById(R.id.profile_statTotalMovesPerLevel), R.id.blurredStatsView_valueLabel));
        // 70 / 6 is about 11.67, rounded to 12; cutting it would give 11.
        assertEquals("12", text(profile.findViewById(R.id.profile_statTotalCoinsPerLevel), R.id.blurredStatsView_valueLabel));

        PaidBilling.set(true);
        unlock.performClick();
        // Two seconds of main-looper time let the purchase flow finish.
        shadowOf(Looper.getMainLooper()).idleFor(java.time.Duration.ofSeconds(2));
        assertTrue(app.isPurchased("wiapfriends_statistics"));
        // Uncovered, the view drops to two children.
        waitFor(() -> moves.getChildCount() == 2);

        ProfileActivity again = build(ProfileActivity.class, null);
        BlurredStats shown = (BlurredStats) again.findViewById(R.id.profile_statTotalMoves);
        // The unlock button shows 2 s after the values arrive, after the 1 s a cover would take.
        waitFor(() -> again.findViewById(R.id.profile_unlockStatisticsButton).getVisibility() == View.VISIBLE);
        // A freshly built profile stays uncovered because the purchase is remembered.
        assertEquals(2, shown.getChildCount());
    }

    /** Settings (from the own profile) turn the game sounds off, invite a Facebook friend (marked invited) and switch the language. */
    @Test
    public void settingsSoundsInviteAndLanguage() throws Exception {
        ProfileActivity profile = build(ProfileActivity.class, null);
        profile.findViewById(R.id.profile_settingsButton).performClick();
        ShadowActivity.IntentForResult opened = shadowOf(profile).getNextStartedActivityForResult();
        // Settings are opened for a result with request code 10000.
        assertEquals(10000, opened.requestCode);
        SettingsActivity settings = build(SettingsActivity.class, opened.intent);
        CheckBox sounds = (CheckBox) settings.findViewById(R.id.settings_soundsCheckBox);
        assertTrue(sounds.isChecked());
        sounds.performClick();
        // Sounds start on, and one click turns them off in the app.
        assertFalse(app.getGameSounds(settings));

        settings.findViewById(R.id.settings_inviteFacebookButton).performClick();
        ListView facebook = (ListView) settings.findViewById(R.id.settings_facebookListView);
        // The settings screen lists two Facebook friends to invite.
        waitFor(() -> facebook.getCount() == 2);
        FacebookUser friend = (FacebookUser) facebook.getItemAtPosition(0);
        assertFalse(app.hasInvited(friend.UserId));
        View invite = row(facebook, 0);
        invite.findViewById(R.id.facebookUser_inviteText).performClick();
        shadowOf(Looper.getMainLooper()).idle();
        assertTrue(app.hasInvited(friend.UserId));
        // The invited row's invite control hides on the same view that was clicked.
        assertEquals(View.GONE, invite.findViewById(R.id.facebookUser_inviteContainer).getVisibility());

        ListView languages = (ListView) settings.findViewById(R.id.settings_languageListView);
        // Picks the second language entry by position, with no row view.
        languages.performItemClick(null, 1, 1);
        Intent home = shadowOf(settings).getNextStartedActivity();
        assertEquals(GameActivity.class.getName(), home.getComponent().getClassName());
        // Changing language returns to the home screen with FLAG_ACTIVITY_CLEAR_TOP set.
        assertTrue((home.getFlags() & Intent.FLAG_ACTIVITY_CLEAR_TOP) != 0);
        // A screen built afterwards resolves its resources in the new language.
        assertEquals("en-rGB", build(SettingsActivity.class, null).getString(R.string.LANGUAGE_CODE));
    }

    // ---- helpers --------------------------------------------------------------------------------

    /** Sends an empty message (nothing is posted), then text; waits until the chat shows count messages. */
    private static void send(ConversationActivity chat, String message, int count) throws Exception {
        EditText box = (EditText) chat.findViewById(R.id.conversation_editTextMessage);
        ListView list = (ListView) chat.findViewById(R.id.conversation_listView);
        // The chat must already hold the count - 1 earlier messages before this one is sent.
        waitFor(() -> list.getCount() == count - 1);
        // Sending with an empty box must post nothing.
        assertEquals(0, postsDuring(() -> box.onEditorAction(EditorInfo.IME_ACTION_SEND)));
        box.setText(message);
        assertEquals(1, postsDuring(() -> box.onEditorAction(EditorInfo.IME_ACTION_SEND)));
        // The new message must be the last row, making count rows in all.
        waitFor(() -> list.getCount() == count && message.equals(text(row(list, count - 1), R.id.conversationItem_messageTextView)));
    }

    /** Opens the screen until its list shows one row, resumes it twice: the row stays shown until the replies arrive, and then shows once. */
    private static void reloadTwice(ActivityController<?> screen, int listId) throws Exception {
        ListView list = (ListView) screen.setup().get().findViewById(listId);
        waitFor(() -> list.getCount() == 1);
        // Two pause and resume cycles start two reloads, which are held unanswered.
        List<Runnable> reloads = heldDuring(() -> screen.pause().resume().pause().resume());
        list.requestLayout();
        shadowOf(Looper.getMainLooper()).idleFor(java.time.Duration.ofMillis(50)); // the next frame lays it out
        // While the replies are pending, the row shown before must not be cleared.
        assertEquals(1, list.getCount());
        answer(reloads);
        // Once both replies arrive, the row must show once, not twice.
        assertEquals(1, list.getCount());
    }

    private static void deleteFirstRow(Activity profile, ListView list) {
        final View row = row(list, 0);
        // onContextItemSelected is called directly with a menu item whose getMenuInfo names
        // position 0 and its row, as a long press on the first row would supply.
        profile.onContextItemSelected(new RoboMenuItem(R.id.delete_level) {
            @Override
            public ContextMenu.ContextMenuInfo getMenuInfo() {
                return new AdapterView.AdapterContextMenuInfo(row, 0, 0);
            }
        });
        // Lets the confirmation dialog show before the caller reads it.
        shadowOf(Looper.getMainLooper()).idle();
    }

    private static <T extends Activity> T build(Class<T> type, Intent intent) {
        T activity = Robolectric.buildActivity(type, intent).setup().get();
        // Runs work posted during setup, such as the first load requests, before the test reads
        // the screen.
        shadowOf(Looper.getMainLooper()).idle();
        return activity;
    }

    private static View row(ListView list, int position) {
        // The adapter inflates a new view for the position, with no view to reuse, so this works
        // whether or not the row is on screen.
        return list.getAdapter().getView(position, null, list);
    }

    private static String text(View parent, int id) {
        return ((TextView) parent.findViewById(id)).getText().toString();
    }
}
