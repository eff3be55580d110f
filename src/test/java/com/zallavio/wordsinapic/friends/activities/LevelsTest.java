/*
 * Drives the level screens end to end against the test game server: making a level from a camera
 * or gallery picture, editing it, activating it for a friend, buying a boost or an audience, and
 * reporting a level. Each test starts signed in, acts through real screens built by Robolectric,
 * and then checks what the server recorded: levels, reports and messages. The helpers chain
 * together: pictureFrom opens the add-level screen and hands it a picture, save types three words
 * and presses save, and newLevel combines the two and returns the activation intent the screen
 * starts. Paid billing is set back to unpaid after each test.
 */
package com.zallavio.wordsinapic.friends.activities;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static com.zallavio.wordsinapic.friends.activities.GameScreens.actAs;
import static com.zallavio.wordsinapic.friends.activities.GameScreens.me;
import static com.zallavio.wordsinapic.friends.activities.GameScreens.post;
import static com.zallavio.wordsinapic.friends.activities.GameScreens.postsDuring;
import static com.zallavio.wordsinapic.friends.activities.GameScreens.signedIn;
import static com.zallavio.wordsinapic.friends.activities.GameScreens.user;
import static com.zallavio.wordsinapic.friends.activities.GameScreens.waitFor;
import static com.zallavio.wordsinapic.friends.activities.GameScreens.word;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.drawable.BitmapDrawable;
import android.net.Uri;
import android.provider.MediaStore;
import android.view.ViewGroup;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.TextView;

import com.zallavio.wordsinapic.friends.R;
import com.zallavio.wordsinapic.friends.drag.LetterTarget;
import com.zallavio.wordsinapic.friends.qiiwidb.ZallavioDB;
import com.zallavio.wordsinapic.friends.qiiwidb.ZallavioUser;
import com.zallavio.wordsinapic.util.PaidBilling;

import java.io.File;
import java.io.FileOutputStream;
import java.lang.reflect.Field;
import java.util.List;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowToast;

import standin.GameServer;

@RunWith(RobolectricTestRunner.class)
public class LevelsTest {
    /**
     * The server whose recorded levels, reports and messages the assertions read.
     */
    private final GameServer server = GameServer.start();
    /**
     * This device's installation id, filled in before each test.
     */
    private String device;
    /**
     * The server's user id for this installation, which every level made here should carry as its
     * owner.
     */
    private long me;

    /**
     * Waits for the app's own start-up sign-in, so the screens below act for a known user and the
     * id is in place for assertions such as ownerId.
     */
    @Before
    public void signIn() throws Exception {
        device = me();
        me = signedIn().id;
    }

    /**
     * Tests that buy something turn paid billing on; resetting it here keeps the next test unpaid.
     */
    @After
    public void unpaid() {
        PaidBilling.set(false);
    }

    /** From the home screen, a camera picture and three words make a level that one chosen friend then plays. */
    @Test
    public void levelMadeActivatedForAFriendWhoCanPlayIt() throws Exception {
        // A second installation id, different from this device's, standing for the friend.
        String friendDevice = "f0f0f0f0f0f0f0f0f0f0f0f0f0f0f0f0f0f0f0f0";
        // user() posts user-login for that device, which creates its server user.
        long friend = user(friendDevice).id;
        // The friendship is recorded from both sides, so the activation screen below lists exactly
        // this one friend.
        post("add-friend", "i", friendDevice, "u", me);
        post("add-friend", "i", device, "u", friend);

        Intent activate = newLevel("BEACH", "SUN", "WAVE");
        // newLevel returns the intent the add-level screen started, which carries the new level's
        // id.
        long levelId = activate.getLongExtra("level_id", 0);
        GameServer.Level level = server.level(levelId);
        assertEquals(me, level.ownerId);
        assertEquals(List.of("BEACH", "SUN", "WAVE"), List.of(level.word1, level.word2, level.word3));

        Activity screen = Robolectric.buildActivity(ActivateLevelActivity.class, activate).setup().get();
        ViewGroup friends = screen.findViewById(R.id.activateLevel_friendsContainer);
        // The friends list fills in asynchronously, so the test waits for the single friend row
        // before clicking inside it.
        waitFor(() -> friends.getChildCount() == 1);
        // Switches the activation to private; the friend picked next is the only one allowed, as
        // the assertions on onlyFriends and friends check.
        screen.findViewById(R.id.activateLevel_private_titleContainer).performClick();
        friends.getChildAt(0).findViewById(R.id.selectFriendItem_selectImage).performClick();
        screen.findViewById(R.id.activateLevel_saveButton).performClick();
        // The screen finishes only after the activation has been handled, so the level's state can
        // be read right after.
        waitFor(screen::isFinishing);
        assertTrue(level.active && level.onlyFriends);
        assertEquals(List.of(friend), level.friends);

        // The friend's device opens it on the play screen.
        actAs(friendDevice);
        // actAs has swapped the stored installation, so this game screen loads the level as the
        // friend's device.
        Activity game = Robolectric.buildActivity(GameActivity.class, level(GameActivity.class, levelId)).setup().get();
        // Word 2 is WAVE, so four slots in that row show the level has been laid out.
        waitFor(() -> word(game, 2).size() == 4);
        StringBuilder first = new StringBuilder();
        // Each slot holds its answer letter, so joining the slots of word 0 rebuilds the first
        // word.
        for (LetterTarget slot : word(game, 0)) {
            first.append(slot.letter);
        }
        assertEquals("BEACH", first.toString());
    }

    /** A gallery picture with a word of 11 letters is refused before anything is sent. */
    @Test
    public void elevenLetterWordIsRefused() throws Exception {
        // The gallery path: the picture comes back as a file Uri, not as a bitmap extra.
        AddLevelActivity screen = pictureFrom(R.id.game_menu_createGallery);
        assertTrue(((ImageView) screen.findViewById(R.id.addLevel_imageView)).getDrawable() instanceof BitmapDrawable);
        // The first word has 11 letters, one more than the limit named in the toast.
        save(screen, "ABCDEFGHIJK", "SUN", "WAVE");
        // The save button comes back enabled once the refusal has been handled; the toast is
        // checked only after that.
        waitFor(() -> screen.findViewById(R.id.addLevel_saveButton).isEnabled());
        assertEquals("All words must be less than 10 chars.", ShadowToast.getTextOfLatestToast());
        // No level was recorded for this user, so nothing reached the server.
        assertTrue(server.levelsOf(me).isEmpty());
    }

    /** A save pressed before the sign-in has finished makes nothing and can be pressed again once it has. */
    @Test
    public void saveBeforeSignInCanBePressedAgain() throws Exception {
        AddLevelActivity screen = pictureFrom(R.id.game_menu_createCamera);
        // The static currentUser is cleared by reflection, so the app sees no finished sign-in
        // while the save runs.
        Field current = ZallavioUser.class.getDeclaredField("currentUser");
        current.setAccessible(true);
        Object user = current.get(null);
        current.set(null, null);
        try {
            save(screen, "BEACH", "SUN", "WAVE");
            waitFor(() -> screen.findViewById(R.id.addLevel_saveButton).isEnabled());
        } finally {
            // Restored in finally so the retry below, and later tests, act for the signed-in user
            // even if the wait fails.
            current.set(null, user);
        }
        screen.findViewById(R.id.addLevel_saveButton).performClick();
        // An activity start, which is the activation screen, shows that the second press made the
        // level.
        waitFor(() -> shadowOf(screen).peekNextStartedActivity() != null);
        // Exactly one level: the press without a user created nothing.
        assertEquals(1, server.levelsOf(me).size());
    }

    /** A save the server answers with an error status shows the failure and can be pressed again. */
    @Test
    public void saveAnsweredWithAnErrorStatusCanBePressedAgain() throws Exception {
        AddLevelActivity screen = pictureFrom(R.id.game_menu_createCamera);
        // refusedOnce makes the first save fail and checks the error toast; the real host is back
        // in place for the retry.
        refusedOnce(screen, "BEACH", "SUN", "WAVE");
        screen.findViewById(R.id.addLevel_saveButton).performClick();
        waitFor(() -> shadowOf(screen).peekNextStartedActivity() != null);
        assertEquals(1, server.levelsOf(me).size());
    }

    /** An edit the server answers with an error status shows the failure and stays open to be saved again. */
    @Test
    public void editAnsweredWithAnErrorStatusCanBeSavedAgain() throws Exception {
        long levelId = newLevel("BEACH", "SUN", "WAVE").getLongExtra("level_id", 0);
        Intent edit = new Intent(RuntimeEnvironment.getApplication(), AddLevelActivity.class).putExtra("level_id", levelId);
        AddLevelActivity screen = Robolectric.buildActivity(AddLevelActivity.class, edit).setup().get();
        // Waits until the level's words have loaded into the fields before the new words are
        // typed.
        waitFor(() -> ((TextView) screen.findViewById(R.id.addLevel_word2)).length() > 0);
        refusedOnce(screen, "BEACH", "SAND", "WAVE");
        screen.findViewById(R.id.addLevel_saveButton).performClick();
        // The retry reaches the server and changes word 2 of the same level.
        waitFor(() -> "SAND".equals(server.level(levelId).word2));
    }

    /** Editing sends the new words for the same level and goes on to its activation. */
    @Test
    public void editingKeepsTheLevelId() throws Exception {
        long levelId = newLevel("BEACH", "SUN", "WAVE").getLongExtra("level_id", 0);
        Intent edit = new Intent(RuntimeEnvironment.getApplication(), AddLevelActivity.class).putExtra("level_id", levelId);
        AddLevelActivity screen = Robolectric.buildActivity(AddLevelActivity.class, edit).setup().get();
        waitFor(() -> ((TextView) screen.findViewById(R.id.addLevel_word2)).length() > 0);

        save(screen, "BEACH", "SAND", "WAVE");
        waitFor(() -> shadowOf(screen).peekNextStartedActivity() != null);
        // The activation screen is opened for the same id, so editing did not make a new level.
        assertEquals(levelId, shadowOf(screen).getNextStartedActivity().getLongExtra("level_id", 0));
        assertEquals("SAND", server.level(levelId).word2);
        // Only one level exists after the edit, which confirms that no copy was created.
        assertEquals(1, server.levelsOf(me).size());
    }

    /** Private with no friend chosen is refused: an alert, nothing sent, and the level stays as it was. */
    @Test
    public void privateActivationWithoutFriendsIsRefused() throws Exception {
        Intent activate = newLevel("BEACH", "SUN", "WAVE");
        Activity screen = Robolectric.buildActivity(ActivateLevelActivity.class, activate).setup().get();
        // The level text filled in shows that the screen has loaded the level before private mode
        // is chosen.
        waitFor(() -> ((TextView) screen.findViewById(R.id.activateLevel_userLevel)).length() > 0);
        screen.findViewById(R.id.activateLevel_private_titleContainer).performClick();
        // postsDuring counts the AsyncTasks started by the click and the work that follows it;
        // zero means no request was sent.
        assertEquals(0, postsDuring(() -> screen.findViewById(R.id.activateLevel_saveButton).performClick()));
        assertEquals(screen.getString(R.string.ADD_LEVEL_FRIENDS_NONE_SELECTED_TITLE), shadowOf(ShadowAlertDialog.getLatestAlertDialog()).getTitle());
        assertFalse(screen.isFinishing());
        // The level was never switched to friends-only, so it keeps its earlier public state.
        assertFalse(server.level(activate.getLongExtra("level_id", 0)).onlyFriends);
    }

    /** The ego boost stays unbought unpaid; bought (test-only paid billing) it reaches the server. */
    @Test
    public void egoBoostOnlyWhenPaid() throws Exception {
        long levelId = newLevel("BEACH", "SUN", "WAVE").getLongExtra("level_id", 0);
        Activity screen = Robolectric.buildActivity(PurchaseEgoBoostActivity.class, level(PurchaseEgoBoostActivity.class, levelId)).setup().get();
        // Both the enabled button and the level text must be present, so the press acts on a
        // loaded screen.
        waitFor(() -> screen.findViewById(R.id.purchaseEgoBoost_saveButton).isEnabled()
                && ((TextView) screen.findViewById(R.id.purchaseEgoBoost_userLevel)).length() > 0);
        // Unpaid, the press starts no request at all.
        assertEquals(0, postsDuring(() -> screen.findViewById(R.id.purchaseEgoBoost_saveButton).performClick()));
        assertFalse(server.level(levelId).boosted);

        // With paid billing on, the same press now goes through to the server.
        PaidBilling.set(true);
        screen.findViewById(R.id.purchaseEgoBoost_saveButton).performClick();
        waitFor(() -> server.level(levelId).boosted);
    }

    /** A bought audience sends the level to other players' messages. */
    @Test
    public void boughtAudienceReachesOtherPlayersMessages() throws Exception {
        // A second user must exist, or the audience would have nobody to reach.
        long other = user("a0a0a0a0a0a0a0a0a0a0a0a0a0a0a0a0a0a0a0a0").id;
        long levelId = newLevel("BEACH", "SUN", "WAVE").getLongExtra("level_id", 0);
        PaidBilling.set(true);
        Activity screen = Robolectric.buildActivity(PurchaseLevelAudienceActivity.class, level(PurchaseLevelAudienceActivity.class, levelId)).setup().get();
        waitFor(() -> screen.findViewById(R.id.purchaseAudience_saveButton).isEnabled());
        screen.findViewById(R.id.purchaseAudience_saveButton).performClick();
        // Passes once that user has a LEVEL_PUFF message naming this level's id.
        waitFor(() -> server.messagesOf(other).stream().anyMatch(m -> "LEVEL_PUFF".equals(m.get("type")) && m.get("level_id").equals(levelId)));
    }

    /** The report screen shows the level, its reason reaches the server and the screen confirms it. */
    @Test
    public void reportReachesTheServer() throws Exception {
        // Reports level 1, which this test does not create itself.
        Activity screen = Robolectric.buildActivity(ReportLevelActivity.class, level(ReportLevelActivity.class, 1)).setup().get();
        waitFor(() -> ((TextView) screen.findViewById(R.id.reportLevel_userLevel)).length() > 0);

        ((EditText) screen.findViewById(R.id.reportLevel_reason)).setText("not a coffee cup");
        screen.findViewById(R.id.reportLevel_saveButton).performClick();
        // A Report equal to this user, level 1 and the typed reason must be among the server's
        // recorded reports.
        waitFor(() -> server.reports().contains(new GameServer.Report(me, 1, "not a coffee cup")));
        // The reply's confirmation, so that it arrives within this test
        waitFor(() -> ShadowAlertDialog.getLatestAlertDialog() != null
                && screen.getString(R.string.REPORT_LEVEL_COMPLETED_TITLE).equals(shadowOf(ShadowAlertDialog.getLatestAlertDialog()).getTitle().toString()));
    }

    /** The add-level screen opened from the home screen's entry, with the picture delivered as Android does. */
    private AddLevelActivity pictureFrom(int homeEntry) throws Exception {
        // The home screen is built with no extras; its menu entry starts the add-level screen.
        GameActivity home = Robolectric.buildActivity(GameActivity.class).setup().get();
        shadowOf(home).clickMenuItem(homeEntry);
        // The add-level screen gets the exact intent the home screen started.
        AddLevelActivity screen = Robolectric.buildActivity(AddLevelActivity.class, shadowOf(home).getNextStartedActivity()).setup().get();
        // On setup the add-level screen starts a picker by itself; that intent decides which
        // result shape to send back.
        Intent picker = shadowOf(screen).getNextStartedActivity();
        Bitmap photo = Bitmap.createBitmap(160, 120, Bitmap.Config.ARGB_8888);
        if (homeEntry == R.id.game_menu_createCamera) {
            assertEquals(MediaStore.ACTION_IMAGE_CAPTURE, picker.getAction());
            // A camera result carries the bitmap in the data extra.
            shadowOf(screen).receiveResult(picker, Activity.RESULT_OK, new Intent().putExtra("data", photo));
        } else {
            assertEquals(Intent.ACTION_GET_CONTENT, picker.getAction());
            // A gallery result points to a file, so the bitmap is written out as a JPEG at quality
            // 90 to a temporary file.
            File file = File.createTempFile("picked", ".jpg");
            try (FileOutputStream out = new FileOutputStream(file)) {
                photo.compress(Bitmap.CompressFormat.JPEG, 90, out);
            }
            shadowOf(screen).receiveResult(picker, Activity.RESULT_OK, new Intent().setData(Uri.fromFile(file)));
        }
        return screen;
    }

    /** Saves while the server answers every request with an error status (its 404 page); the failure shows and the screen stays. */
    private static void refusedOnce(AddLevelActivity screen, String... words) throws Exception {
        // Points the app's client at a path under the host so its requests fail with an error
        // status; the finally block puts the real host back.
        ZallavioDB.initialize(RuntimeEnvironment.getApplication(), GameServer.BACKEND_HOST + "/images");
        try {
            save(screen, words);
            waitFor(() -> screen.findViewById(R.id.addLevel_saveButton).isEnabled());
        } finally {
            ZallavioDB.initialize(RuntimeEnvironment.getApplication(), GameServer.BACKEND_HOST);
        }
        // The generic save-failed text is shown, and the screen stays open for a retry.
        assertEquals(screen.getString(R.string.SETTING_SAVE_FAILED_UNKNOWN), ShadowToast.getTextOfLatestToast());
        assertFalse(screen.isFinishing());
    }

    /**
     * Expects at least three words (extra ones are ignored); it presses save and returns without
     * waiting for any reply.
     */
    private static void save(AddLevelActivity screen, String... words) {
        ((EditText) screen.findViewById(R.id.addLevel_word1)).setText(words[0]);
        ((EditText) screen.findViewById(R.id.addLevel_word2)).setText(words[1]);
        ((EditText) screen.findViewById(R.id.addLevel_word3)).setText(words[2]);
        screen.findViewById(R.id.addLevel_saveButton).performClick();
    }

    /** Makes a level through the add-level screen; returns the intent it opens the activation screen with. */
    private Intent newLevel(String... words) throws Exception {
        AddLevelActivity screen = pictureFrom(R.id.game_menu_createCamera);
        save(screen, words);
        // Peeking leaves the started intent in the queue, so it can then be taken and returned.
        waitFor(() -> shadowOf(screen).peekNextStartedActivity() != null);
        return shadowOf(screen).getNextStartedActivity();
    }

    /**
     * Builds an intent for any level screen, with the level id under the key the screens read.
     */
    private static Intent level(Class<?> screen, long levelId) {
        return new Intent(RuntimeEnvironment.getApplication(), screen).putExtra("level_id", levelId);
    }
}
