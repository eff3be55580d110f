package com.zallavio.wordsinapic.friends.activities;

import static com.zallavio.wordsinapic.friends.activities.GameScreens.createLevel;
import static com.zallavio.wordsinapic.friends.activities.GameScreens.drag;
import static com.zallavio.wordsinapic.friends.activities.GameScreens.pool;
import static com.zallavio.wordsinapic.friends.activities.GameScreens.poolLetter;
import static com.zallavio.wordsinapic.friends.activities.GameScreens.waitFor;
import static com.zallavio.wordsinapic.friends.activities.GameScreens.withText;
import static com.zallavio.wordsinapic.friends.activities.GameScreens.word;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.os.Looper;
import android.view.View;
import android.widget.Button;
import android.widget.TextView;

import com.zallavio.wordsinapic.friends.R;
import com.zallavio.wordsinapic.friends.application.WordsInAPic;
import com.zallavio.wordsinapic.friends.drag.LetterTarget;
import com.zallavio.wordsinapic.friends.qiiwidb.ZallavioInstallation;

import java.time.Duration;
import java.util.ArrayList;
import java.util.List;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;

import standin.GameServer;

@RunWith(RobolectricTestRunner.class)
public class GameActivityTest {
    /** The server's seeded level: COFFEE BEAN CUP. */
    private static final long SEEDED_LEVEL = 1;
    private final WordsInAPic app = (WordsInAPic) RuntimeEnvironment.getApplication();
    private GameServer server;

    @Before
    public void startServer() {
        server = GameServer.start();
    }

    /** Opens the play screen as the level picker does, once its board is there. */
    private ActivityController<GameActivity> open(long levelId) throws Exception {
        app.startLevel(levelId);
        Intent intent = new Intent(app, GameActivity.class).putExtra("level_id", levelId);
        ActivityController<GameActivity> game = Robolectric.buildActivity(GameActivity.class, intent).setup();
        waitFor(() -> !word(game.get(), 2).isEmpty());
        return game;
    }

    private void fill(GameActivity game, LetterTarget slot, char letter) {
        drag(game, poolLetter(game, letter), slot);
    }

    /**
     * A level made by another player is played to the end: letters dragged into its words (typed in
     * mixed case), one revealed for coins; the server then holds the completion and the level has
     * left the active list.
     */
    @Test
    public void levelIsPlayedToCompletion() throws Exception {
        long levelId = createLevel("0123456789abcdef0123456789abcdef01234567", "Sun", "sea", "SAND");
        GameActivity game = open(levelId).get();
        int coins = app.getCoins();
        int drags = 0;
        for (int w = 0; w < 2; w++) {
            for (LetterTarget slot : word(game, w)) {
                fill(game, slot, slot.letter);
                drags++;
            }
            for (LetterTarget slot : word(game, w)) assertTrue(slot.isLocked());
        }

        int shown = shownLetters(game);
        game.findViewById(R.id.game_revealButton).performClick();
        withText(game.findViewById(R.id.rootLayout), game.getString(R.string.GAME_HELP_REVEAL_CHOOSE_WORD3)).performClick();
        assertEquals(coins - 10, app.getCoins());
        assertTrue(word(game, 2).get(0).isLocked());
        assertEquals(shown - 1, shownLetters(game));

        for (LetterTarget slot : word(game, 2)) {
            if (!slot.isLocked()) {
                fill(game, slot, slot.letter);
                drags++;
            }
        }

        String installation = ZallavioInstallation.getCurrentInstallation().getInstallationId();
        waitFor(() -> !server.completionsOf(levelId).isEmpty());
        GameServer.Completion completion = server.completionsOf(levelId).get(0);
        assertEquals(server.userByInstallation(installation).id, completion.userId);
        assertEquals(drags, completion.moves);
        assertEquals(10, completion.coins);
        assertTrue(app.isLevelCompleted(levelId));
        assertEquals(0, app.getActiveLevels().length);
        assertNotNull(withText(game.findViewById(R.id.rootLayout), game.getString(R.string.GAME_COMPLETE_TITLE)));
    }

    private static int shownLetters(GameActivity game) {
        int n = 0;
        for (Button b : pool(game)) if (b.getVisibility() == View.VISIBLE) n++;
        return n;
    }

    /** A full word with wrong letters stays open (nothing locked), and its letters can be dragged back out. */
    @Test
    public void wrongWordStaysOpen() throws Exception {
        GameActivity game = open(SEEDED_LEVEL).get();
        List<LetterTarget> cup = word(game, 2);
        fill(game, cup.get(0), 'U');
        fill(game, cup.get(1), 'C');
        fill(game, cup.get(2), 'P');
        for (LetterTarget slot : cup) assertTrue(slot.isSet() && !slot.isLocked());
        assertEquals(3, app.getLevelMoves(SEEDED_LEVEL));

        // Dropped off the board, a letter goes back to the pool.
        drag(game, cup.get(0), game.findViewById(R.id.game_imageView));
        assertFalse(cup.get(0).isSet());
        assertEquals(View.VISIBLE, poolLetter(game, 'U').getVisibility());
    }

    /** Without coins for a reveal, the store opens instead and nothing is revealed or charged. */
    @Test
    public void revealWithoutCoinsOpensStore() throws Exception {
        GameActivity game = open(SEEDED_LEVEL).get();
        app.setCoins(5);
        game.findViewById(R.id.game_revealButton).performClick();
        View root = game.findViewById(R.id.rootLayout);
        assertNotNull(withText(root, game.getString(R.string.STORE_TITLE)));
        assertNull(withText(root, game.getString(R.string.GAME_HELP_REVEAL_CHOOSE_WORD_TITLE)));
        assertEquals(5, app.getCoins());
    }

    /** Reveal, then Close: the overlay goes and the board and coins stay as they were. */
    @Test
    public void revealClosedChangesNothing() throws Exception {
        GameActivity game = open(SEEDED_LEVEL).get();
        int coins = app.getCoins();
        List<String> before = board(game);
        game.findViewById(R.id.game_revealButton).performClick();
        View root = game.findViewById(R.id.rootLayout);
        withText(root, game.getString(R.string.STORE_CLOSE)).performClick();
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(1));
        assertNull(withText(root, game.getString(R.string.GAME_HELP_REVEAL_CHOOSE_WORD_TITLE)));
        assertEquals(before, board(game));
        assertEquals(coins, app.getCoins());
    }

    /** A word of the reveal dialog tapped twice before the dialog has faded out: one letter revealed, paid once. */
    @Test
    public void revealTappedTwiceRevealsOnce() throws Exception {
        GameActivity game = open(SEEDED_LEVEL).get();
        int coins = app.getCoins();
        int shown = shownLetters(game);
        game.findViewById(R.id.game_revealButton).performClick();
        View word3 = withText(game.findViewById(R.id.rootLayout), game.getString(R.string.GAME_HELP_REVEAL_CHOOSE_WORD3));
        word3.performClick();
        word3.performClick();
        assertEquals(coins - 10, app.getCoins());
        assertEquals(shown - 1, shownLetters(game));
    }

    /** Slots flashing their letter as a hint, then filled or revealed, still show that letter when the flash ends. */
    @Test
    public void flashEndKeepsPlacedAndRevealedLetters() throws Exception {
        GameActivity game = open(SEEDED_LEVEL).get();
        LetterTarget placed = word(game, 2).get(0), revealed = word(game, 1).get(0);
        placed.flash();
        revealed.flash();
        fill(game, placed, 'U');
        game.findViewById(R.id.game_revealButton).performClick();
        withText(game.findViewById(R.id.rootLayout), game.getString(R.string.GAME_HELP_REVEAL_CHOOSE_WORD2)).performClick();
        Thread.sleep(1500);
        shadowOf(Looper.getMainLooper()).idle();
        assertEquals("U", ((TextView) placed.getChildAt(0)).getText().toString());
        assertEquals("B", ((TextView) revealed.getChildAt(0)).getText().toString());
    }

    /** A level opened again shows the board as it was left: the same pool, placed and revealed letters. */
    @Test
    public void savedBoardComesBack() throws Exception {
        ActivityController<GameActivity> first = open(SEEDED_LEVEL);
        GameActivity game = first.get();
        fill(game, word(game, 0).get(0), 'N');
        game.findViewById(R.id.game_revealButton).performClick();
        withText(game.findViewById(R.id.rootLayout), game.getString(R.string.GAME_HELP_REVEAL_CHOOSE_WORD2)).performClick();
        List<String> before = board(game);
        first.pause().stop().destroy();

        GameActivity again = open(SEEDED_LEVEL).get();
        assertEquals(before, board(again));
        assertEquals("N", word(again, 0).get(0).currentLetter.getText().toString());
        assertTrue(word(again, 1).get(0).isLocked());
    }

    /** A sponsored level's offer comes before the completion overlay and is recorded as seen; yes opens the sponsor's page. */
    @Test
    public void sponsorOfferComesBeforeCompletion() throws Exception {
        GameActivity game = open(SEEDED_LEVEL).get();
        for (int w = 0; w < 3; w++) for (LetterTarget slot : word(game, w)) fill(game, slot, slot.letter);
        View root = game.findViewById(R.id.rootLayout);
        assertNull(withText(root, game.getString(R.string.GAME_COMPLETE_TITLE)));
        withText(root, "Show me").performClick();
        assertEquals("https://sponsor.example/coffee", shadowOf(game).getNextStartedActivity().getDataString());
        assertNotNull(withText(root, game.getString(R.string.GAME_COMPLETE_TITLE)));
        assertTrue(app.hasSeenSponsoredImage(9001));
    }

    /** Pool letters with their visibility, then each slot's letter and lock. */
    private static List<String> board(GameActivity game) {
        List<String> board = new ArrayList<>();
        for (Button b : pool(game)) board.add(b.getText() + ":" + b.getVisibility());
        for (int w = 0; w < 3; w++) {
            for (LetterTarget slot : word(game, w)) board.add((slot.isSet() ? slot.currentLetter.getText() : "-") + ":" + slot.isLocked());
        }
        return board;
    }
}
