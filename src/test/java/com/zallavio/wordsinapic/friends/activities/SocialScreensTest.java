package com.zallavio.wordsinapic.friends.activities;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.os.AsyncTask;
import android.os.Looper;
import android.os.SystemClock;
import android.view.ContextMenu;
import android.view.MotionEvent;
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
import com.zallavio.wordsinapic.friends.models.FacebookUser;
import com.zallavio.wordsinapic.friends.models.MessageListItem;
import com.zallavio.wordsinapic.friends.qiiwidb.ZallavioInstallation;
import com.zallavio.wordsinapic.util.PaidBilling;

import java.awt.image.BufferedImage;
import java.io.ByteArrayOutputStream;
import java.io.InputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.net.URLEncoder;
import java.util.concurrent.Callable;
import java.util.concurrent.atomic.AtomicInteger;

import javax.imageio.ImageIO;

import org.json.JSONObject;
import org.junit.After;
import org.junit.BeforeClass;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.fakes.RoboMenuItem;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowPausedAsyncTask;

import standin.GameServer;

/** Profile, settings, friends, messages and conversation, against the stand-in game server. */
@RunWith(RobolectricTestRunner.class)
public class SocialScreensTest {
    private static GameServer server;
    private final WordsInAPic app = (WordsInAPic) RuntimeEnvironment.getApplication();

    @BeforeClass
    public static void startServer() {
        server = GameServer.start();
    }

    @After
    public void unpaid() {
        PaidBilling.set(false);
    }

    /** A finds B by name and asks; B declines C's request, accepts A's, opens A's profile and writes; A answers; both see both. */
    @Test
    public void friendsFindEachOtherAcceptAndChat() throws Exception {
        String a = me(), b = "chat-b", c = "chat-c";
        GameServer.User userA = user(a), userB = user(b);
        post("add-friend.php", "i", c, "u", "" + userB.id);

        AddFriendActivity search = build(AddFriendActivity.class, null);
        EditText query = (EditText) search.findViewById(R.id.addFriends_editTextSearch);
        query.setText(userB.username);
        query.onEditorAction(EditorInfo.IME_ACTION_SEARCH);
        ListView found = (ListView) search.findViewById(R.id.addFriends_searchListView);
        View rowB = row(found, () -> userB.username.equals(text(row(found, 0), R.id.searchFriend_username)) ? 0 : -1);
        rowB.findViewById(R.id.searchFriend_addButtonIcon).performClick();
        await(() -> ShadowAlertDialog.getLatestAlertDialog() != null);
        assertEquals(app.getString(R.string.FRIENDS_REQUEST_SENT), shadowOf(ShadowAlertDialog.getLatestAlertDialog()).getMessage().toString());

        as(b);
        MessageListActivity messages = build(MessageListActivity.class, null);
        ListView list = (ListView) messages.findViewById(R.id.messagesList_listView);
        await(() -> list.getCount() == 2);
        for (int i = 0; i < 2; i++) {
            boolean fromA = ((MessageListItem) list.getItemAtPosition(i)).UserId == userA.id;
            row(list, i).findViewById(fromA ? R.id.friendRequestItem_acceptButton : R.id.friendRequestItem_declineButton).performClick();
        }
        await(() -> list.getCount() == 0 && server.messagesOf(userB.id).isEmpty());

        FriendsActivity friends = build(FriendsActivity.class, null);
        ListView friendList = (ListView) friends.findViewById(R.id.friends_listView);
        await(() -> friendList.getCount() == 1);
        assertEquals(userA.username, text(row(friendList, 0), R.id.friendItem_username));
        friendList.performItemClick(row(friendList, 0), 0, 0);
        ProfileActivity profileA = build(ProfileActivity.class, shadowOf(friends).getNextStartedActivity());
        await(() -> userA.username.equals(text(profileA.getWindow().getDecorView(), R.id.profile_settingsUsernameLabel)));
        assertEquals(app.getString(R.string.PROFILE_STATISTICS_SEND_MESSAGE), text(profileA.getWindow().getDecorView(), R.id.profile_messagesButtonLabel));
        profileA.findViewById(R.id.profile_messagesButton).performClick();
        send(build(ConversationActivity.class, shadowOf(profileA).getNextStartedActivity()), "Hi A", 1);

        as(a);
        messages = build(MessageListActivity.class, null);
        ListView listA = (ListView) messages.findViewById(R.id.messagesList_listView);
        await(() -> listA.getCount() == 1);
        assertEquals("1", text(row(listA, 0), R.id.chatItem_unreadCount));
        listA.performItemClick(row(listA, 0), 0, 0);
        ConversationActivity chatA = build(ConversationActivity.class, shadowOf(messages).getNextStartedActivity());
        send(chatA, "Hi B", 2);

        as(b);
        ConversationActivity chatB = build(ConversationActivity.class, new Intent().putExtra("user_id", userA.id));
        ListView seen = (ListView) chatB.findViewById(R.id.conversation_listView);
        await(() -> seen.getCount() == 2);
        assertEquals("Hi B", text(row(seen, 1), R.id.conversationItem_messageTextView));
    }

    /** A level sent to the user by another player is played from the messages. */
    @Test
    public void levelPuffIsPlayedFromTheMessages() throws Exception {
        user(me());
        long level = level("puff-maker");
        post("save-level-puff-android.php", "i", "puff-maker", "l", "" + level, "g", "1", "c", "1000");

        MessageListActivity messages = build(MessageListActivity.class, null);
        ListView list = (ListView) messages.findViewById(R.id.messagesList_listView);
        await(() -> list.getCount() == 1);
        row(list, 0).findViewById(R.id.levelPuffItem_acceptButton).performClick();
        Intent game = shadowOf(messages).getNextStartedActivity();
        assertEquals(GameActivity.class.getName(), game.getComponent().getClassName());
        assertEquals(level, game.getLongExtra("level_id", 0));
        await(() -> list.getCount() == 0);
    }

    /** The own profile lists the user's levels (refreshed by pulling) and completions with moves and coins; deleting asks first. */
    @Test
    public void ownProfileListsLevelsAndCompletionsAndDeletesAfterConfirming() throws Exception {
        String me = me();
        long first = level(me), played = level("profile-maker");
        post("complete-level.php", "i", me, "l", "" + played, "moves", "12", "coins", "30");

        ProfileActivity profile = build(ProfileActivity.class, null);
        profile.findViewById(R.id.profile_tabBar_completedLevelsButton).performClick();
        ListView completed = (ListView) profile.findViewById(R.id.profile_completedLevelsListView);
        await(() -> completed.getCount() == 1);
        View done = row(completed, 0);
        assertEquals("12", text(done.findViewById(R.id.completedLevel_movesStatsBar), R.id.completedLevelStatisticsBar_textView));
        assertEquals("30", text(done.findViewById(R.id.completedLevel_coinStatsBar), R.id.completedLevelStatisticsBar_textView));

        profile.findViewById(R.id.profile_tabBar_myLevelsButton).performClick();
        ListView mine = (ListView) profile.findViewById(R.id.profile_myLevelsListView);
        await(() -> mine.getCount() == 1);
        long second = level(me);
        pull(profile.findViewById(R.id.profile_pullToRefreshCreated));
        await(() -> mine.getCount() == 2);

        deleteFirstRow(profile, mine);
        AlertDialog ask = ShadowAlertDialog.getLatestAlertDialog();
        assertEquals(app.getString(R.string.DELETE_LEVEL_TEXT), shadowOf(ask).getMessage().toString());
        ask.getButton(DialogInterface.BUTTON_NEGATIVE).performClick();
        shadowOf(Looper.getMainLooper()).idle();
        assertFalse(server.level(second).deleted);
        deleteFirstRow(profile, mine);
        ShadowAlertDialog.getLatestAlertDialog().getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        await(() -> server.level(second).deleted && mine.getCount() == 1);
        assertFalse(server.level(first).deleted);
    }

    /** Unpaid, the statistics are covered; bought (in this test) they show, and stay shown after a restart. */
    @Test
    public void statisticsHiddenUntilBought() throws Exception {
        user(me());
        ProfileActivity profile = build(ProfileActivity.class, null);
        BlurredStats moves = (BlurredStats) profile.findViewById(R.id.profile_statTotalMoves);
        View unlock = profile.findViewById(R.id.profile_unlockStatisticsButton);
        await(() -> moves.getChildCount() == 3 && unlock.getVisibility() == View.VISIBLE && unlock.isEnabled());

        PaidBilling.set(true);
        unlock.performClick();
        shadowOf(Looper.getMainLooper()).idleFor(java.time.Duration.ofSeconds(2));
        assertTrue(app.isPurchased("wiapfriends_statistics"));
        await(() -> moves.getChildCount() == 2);

        ProfileActivity again = build(ProfileActivity.class, null);
        BlurredStats shown = (BlurredStats) again.findViewById(R.id.profile_statTotalMoves);
        // The unlock button shows 2 s after the values arrive, after the 1 s a cover would take.
        await(() -> again.findViewById(R.id.profile_unlockStatisticsButton).getVisibility() == View.VISIBLE);
        assertEquals(2, shown.getChildCount());
    }

    /** Settings turn the game sounds off, invite a Facebook friend (marked invited) and switch the language. */
    @Test
    public void settingsSoundsInviteAndLanguage() throws Exception {
        SettingsActivity settings = build(SettingsActivity.class, null);
        CheckBox sounds = (CheckBox) settings.findViewById(R.id.settings_soundsCheckBox);
        assertTrue(sounds.isChecked());
        sounds.performClick();
        assertFalse(app.getGameSounds(settings));

        settings.findViewById(R.id.settings_inviteFacebookButton).performClick();
        ListView facebook = (ListView) settings.findViewById(R.id.settings_facebookListView);
        await(() -> facebook.getCount() == 2);
        FacebookUser friend = (FacebookUser) facebook.getItemAtPosition(0);
        assertFalse(app.hasInvited(friend.UserId));
        View invite = row(facebook, 0);
        invite.findViewById(R.id.facebookUser_inviteText).performClick();
        shadowOf(Looper.getMainLooper()).idle();
        assertTrue(app.hasInvited(friend.UserId));
        assertEquals(View.GONE, invite.findViewById(R.id.facebookUser_inviteContainer).getVisibility());

        ListView languages = (ListView) settings.findViewById(R.id.settings_languageListView);
        languages.performItemClick(null, 1, 1);
        Intent home = shadowOf(settings).getNextStartedActivity();
        assertEquals(GameActivity.class.getName(), home.getComponent().getClassName());
        assertTrue((home.getFlags() & Intent.FLAG_ACTIVITY_CLEAR_TASK) != 0);
        assertEquals("en-rGB", build(SettingsActivity.class, null).getString(R.string.LANGUAGE_CODE));
    }

    // ---- helpers --------------------------------------------------------------------------------

    /** Sends an empty message (nothing is posted), then text; waits until the chat shows count messages. */
    private static void send(ConversationActivity chat, String message, int count) throws Exception {
        EditText box = (EditText) chat.findViewById(R.id.conversation_editTextMessage);
        ListView list = (ListView) chat.findViewById(R.id.conversation_listView);
        await(() -> list.getCount() == count - 1);
        AtomicInteger posts = new AtomicInteger();
        ShadowPausedAsyncTask.overrideExecutor(r -> {
            posts.incrementAndGet();
            AsyncTask.THREAD_POOL_EXECUTOR.execute(r);
        });
        box.onEditorAction(EditorInfo.IME_ACTION_SEND);
        assertEquals(0, posts.get());
        box.setText(message);
        box.onEditorAction(EditorInfo.IME_ACTION_SEND);
        assertEquals(1, posts.get());
        ShadowPausedAsyncTask.overrideExecutor(null);
        await(() -> list.getCount() == count && message.equals(text(row(list, count - 1), R.id.conversationItem_messageTextView)));
    }

    private static void deleteFirstRow(Activity profile, ListView list) {
        final View row = row(list, 0);
        profile.onContextItemSelected(new RoboMenuItem(R.id.delete_level) {
            @Override
            public ContextMenu.ContextMenuInfo getMenuInfo() {
                return new AdapterView.AdapterContextMenuInfo(row, 0, 0);
            }
        });
        shadowOf(Looper.getMainLooper()).idle();
    }

    /** Drags down from the top of a pull-to-refresh layout's list. */
    private static void pull(View layout) {
        long t = SystemClock.uptimeMillis();
        layout.dispatchTouchEvent(MotionEvent.obtain(t, t, MotionEvent.ACTION_DOWN, 10, 10, 0));
        layout.dispatchTouchEvent(MotionEvent.obtain(t, t + 100, MotionEvent.ACTION_MOVE, 10, 400, 0));
        layout.dispatchTouchEvent(MotionEvent.obtain(t, t + 200, MotionEvent.ACTION_UP, 10, 400, 0));
    }

    private static <T extends Activity> T build(Class<T> type, Intent intent) {
        T activity = Robolectric.buildActivity(type, intent).setup().get();
        shadowOf(Looper.getMainLooper()).idle();
        return activity;
    }

    private static View row(ListView list, int position) {
        return list.getAdapter().getView(position, null, list);
    }

    /** The row a (retried) finder names, once it names one. */
    private static View row(ListView list, Callable<Integer> finder) throws Exception {
        await(() -> list.getCount() > 0 && finder.call() >= 0);
        return row(list, finder.call());
    }

    private static String text(View parent, int id) {
        return ((TextView) parent.findViewById(id)).getText().toString();
    }

    private static void await(Callable<Boolean> condition) throws Exception {
        for (int i = 0; i < 200 && !condition.call(); i++) {
            shadowOf(Looper.getMainLooper()).idle();
            Thread.sleep(50);
        }
        assertTrue(condition.call());
    }

    /** This app's installation (the user the screens act for). */
    private static String me() {
        return ZallavioInstallation.getCurrentInstallation().getInstallationId();
    }

    /** Makes the app act for another device's installation, as after a sign-in there. */
    private void as(String device) throws Exception {
        app.getSharedPreferences("ZallavioDBCurrentInstallationFileName", 0).edit()
                .putString("currentInstallation_1.0.0", new JSONObject().put("installationId", device).toString()).commit();
        ZallavioInstallation.initialize();
        await(() -> me().equals(device));
    }

    /** The server's user for a device (made by its first request). */
    private static GameServer.User user(String device) throws Exception {
        post("get-user-profile.php", "i", device, "u", "0");
        return server.userByInstallation(device);
    }

    /** A level a device made and activated for everybody. */
    private static long level(String device) throws Exception {
        String b = "standinboundary";
        ByteArrayOutputStream body = new ByteArrayOutputStream();
        for (String[] f : new String[][] {{"i", device}, {"word1", "SUN"}, {"word2", "SEA"}, {"word3", "SAND"}}) {
            body.write(("--" + b + "\r\nContent-Disposition: form-data; name=\"" + f[0] + "\"\r\n\r\n" + f[1] + "\r\n").getBytes("UTF-8"));
        }
        body.write(("--" + b + "\r\nContent-Disposition: form-data; name=\"image\"; filename=\"image.jpg\"\r\n\r\n").getBytes("UTF-8"));
        ImageIO.write(new BufferedImage(8, 8, BufferedImage.TYPE_INT_RGB), "jpg", body);
        body.write(("\r\n--" + b + "--\r\n").getBytes("UTF-8"));
        long id = new JSONObject(send("add-level.php", "multipart/form-data; boundary=" + b, body.toByteArray())).getLong("level_id");
        post("activate-level.php", "i", device, "l", "" + id, "f", "0");
        return id;
    }

    private static String post(String path, String... pairs) throws Exception {
        StringBuilder form = new StringBuilder();
        for (int i = 0; i < pairs.length; i += 2) {
            form.append(i > 0 ? "&" : "").append(pairs[i]).append('=').append(URLEncoder.encode(pairs[i + 1], "UTF-8"));
        }
        return send(path, "application/x-www-form-urlencoded", form.toString().getBytes("UTF-8"));
    }

    private static String send(String path, String type, byte[] body) throws Exception {
        HttpURLConnection c = (HttpURLConnection) new URL("https://" + GameServer.BACKEND_HOST + "/" + path).openConnection();
        c.setDoOutput(true);
        c.setRequestProperty("Content-Type", type);
        c.getOutputStream().write(body);
        try (InputStream in = c.getInputStream()) {
            return new String(in.readAllBytes(), "UTF-8");
        }
    }
}
