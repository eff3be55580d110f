package com.zallavio.wordsinapic.friends.dataaccess;

import static com.zallavio.wordsinapic.friends.activities.GameScreens.post;
import static com.zallavio.wordsinapic.friends.activities.GameScreens.waitFor;

import com.zallavio.wordsinapic.friends.activities.SplashActivity;
import com.zallavio.wordsinapic.friends.application.WordsInAPic;
import com.zallavio.wordsinapic.friends.qiiwidb.ZallavioInstallation;
import com.zallavio.wordsinapic.friends.qiiwidb.ZallavioUser;

import java.io.File;
import java.io.IOException;

import javax.imageio.ImageIO;

import org.junit.BeforeClass;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import standin.GameServer;

/** The app's own start-up and its level sync reach the stand-in game server through their real URLs. */
@RunWith(RobolectricTestRunner.class)
public class GameServerReachTest {
    private static GameServer server;

    @BeforeClass
    public static void startServer() {
        server = GameServer.start();
    }

    @Test
    public void startUpRegistersTheInstallationAndTakesTheServersCoins() throws Exception {
        final WordsInAPic app = (WordsInAPic) RuntimeEnvironment.getApplication();
        final String id = ZallavioInstallation.getCurrentInstallation().getInstallationId();
        waitFor(() -> server.userByInstallation(id) != null && ZallavioUser.getCurrentUser() != null);

        post("increase-coins", "device_id", id, "amount", 55);
        app.onCreate();
        waitFor(() -> app.getCoins() == 255);
    }

    /** The start syncs the player's official level quietly: its picture (official.2's colour in server.properties) lands in the cache. */
    @Test
    public void startSavesThePlayersOfficialLevelPicture() throws Exception {
        WordsInAPic app = (WordsInAPic) RuntimeEnvironment.getApplication();
        app.nextLevel();
        File picture = new File(app.getCacheDir(), "level_2.jpg");
        Robolectric.buildActivity(SplashActivity.class).setup();
        waitFor(() -> colourOf(picture) == 0xFF9FC5E8);
    }

    /** The picture's colour, or 0 while it is not (wholly) there. */
    private static int colourOf(File picture) {
        try {
            return ImageIO.read(picture).getRGB(0, 0);
        } catch (IOException | RuntimeException e) {
            return 0;
        }
    }
}
