/*
 * Runs the app's launch path on a Robolectric screen of 360x640 dp at xhdpi with native graphics,
 * so views draw real pixels. The splash activity is built first. After two seconds of main-looper
 * time, its next started intent builds the home screen. That screen's own request for GameActivity
 * then builds the level screen. At each step, screenshot idles the looper and renders the window's
 * decor view to a PNG before moving on.
 */
package com.zallavio.wordsinapic.friends.start;

import static com.zallavio.wordsinapic.friends.activities.GameScreens.drag;
import static com.zallavio.wordsinapic.friends.activities.GameScreens.poolLetter;
import static com.zallavio.wordsinapic.friends.activities.GameScreens.waitFor;
import static com.zallavio.wordsinapic.friends.activities.GameScreens.word;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.drawable.Drawable;
import android.os.Looper;
import android.view.View;
import android.widget.ImageView;

import com.zallavio.wordsinapic.friends.R;
import com.zallavio.wordsinapic.friends.activities.GameActivity;
import com.zallavio.wordsinapic.friends.activities.SplashActivity;
import com.zallavio.wordsinapic.friends.application.WordsInAPic;
import com.zallavio.wordsinapic.friends.drag.LetterTarget;

import java.io.File;
import java.io.FileOutputStream;
import java.io.OutputStream;
import java.time.Duration;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Config;
import org.robolectric.annotation.GraphicsMode;

import standin.GameServer;

/**
 * The program's start command (not part of the test suite): with the stand-in server up it launches
 * the launcher activity, follows it to the home screen and into a level, and saves a screenshot of
 * each screen under target/screens/. Run: mvn -B test -Dtest=StartProgram
 */
@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
@Config(qualifiers = "w360dp-h640dp-xhdpi")
public class StartProgram {
    /**
     * Relative path, resolved against the process's working directory.
     */
    private static final File SCREENS = new File("target/screens");

    @Test
    public void start() throws Exception {
        GameServer.start();
        // mkdirs returns false without throwing when the folder already exists, so repeated runs
        // still work.
        SCREENS.mkdirs();

        SplashActivity splash = Robolectric.buildActivity(SplashActivity.class).setup().get();
        screenshot(splash, "1-splash.png");

        // Advances the paused main looper by two seconds of fake time so the splash's delayed
        // start of the next screen runs. getNextStartedActivity gives null if nothing was started
        // in that time.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(2));
        Intent home = shadowOf(splash).getNextStartedActivity();
        GameActivity homeScreen = Robolectric.buildActivity(GameActivity.class, home).setup().get();
        screenshot(homeScreen, "2-home.png");

        // Into a level, as the level picker opens one: the server's seeded level (COFFEE BEAN CUP).
        WordsInAPic app = (WordsInAPic) RuntimeEnvironment.getApplication();
        // Robolectric records started activities but does not launch them, so the level picker's
        // start is replayed here. The level is started on the application, and the intent with
        // level_id 1 is recorded by the home screen's shadow and used to build the game screen.
        app.startLevel(1);
        Intent play = new Intent(homeScreen, GameActivity.class).putExtra("level_id", 1L);
        homeScreen.startActivityForResult(play, 1001);
        GameActivity game = Robolectric.buildActivity(GameActivity.class, shadowOf(homeScreen).getNextStartedActivity()).setup().get();
        ImageView picture = (ImageView) game.findViewById(R.id.game_imageView);
        // Kept so the wait below can tell, by identity, when the level's picture has replaced the
        // loading drawable.
        Drawable loading = picture.getDrawable();
        // Polls until the third word (index 2) has its slots and the picture has changed.
        waitFor(() -> !word(game, 2).isEmpty() && picture.getDrawable() != loading);
        screenshot(game, "3-level.png");

        // Fills word 2 by dragging, for each slot, a pool letter equal to that slot's letter, then
        // drops an E into the first slot of word 0.
        for (LetterTarget slot : word(game, 2)) drag(game, poolLetter(game, slot.letter), slot);
        drag(game, poolLetter(game, 'E'), word(game, 0).get(0));
        screenshot(game, "4-playing.png");
    }

    private static void screenshot(Activity activity, String name) throws Exception {
        // One second of looper time lets pending layout and posted work finish before drawing.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(1));
        View decor = activity.getWindow().getDecorView();
        // The bitmap takes the decor's laid-out size in pixels. At xhdpi (2x) a full 360x640 dp
        // window gives 720x1280.
        Bitmap bitmap = Bitmap.createBitmap(decor.getWidth(), decor.getHeight(), Bitmap.Config.ARGB_8888);
        decor.draw(new Canvas(bitmap));
        File file = new File(SCREENS, name);
        try (OutputStream out = new FileOutputStream(file)) {
            // PNG is lossless, so the quality argument 100 is ignored.
            bitmap.compress(Bitmap.CompressFormat.PNG, 100, out);
        }
        System.out.println("screen: " + file.getAbsolutePath());
    }
}
