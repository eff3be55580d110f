package com.zallavio.wordsinapic.friends.dataaccess;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static com.zallavio.wordsinapic.friends.activities.GameScreens.post;
import static com.zallavio.wordsinapic.friends.activities.GameScreens.waitFor;

import android.graphics.BitmapFactory;

import com.zallavio.wordsinapic.friends.application.WordsInAPic;
import com.zallavio.wordsinapic.friends.qiiwidb.ZallavioInstallation;
import com.zallavio.wordsinapic.friends.qiiwidb.ZallavioUser;

import java.io.File;

import org.junit.BeforeClass;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import standin.GameServer;

/** The app's own start-up and level download reach the stand-in game server through their real URLs. */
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

    @Test
    public void levelDownloaderSavesAnOfficialLevelsPicture() throws Exception {
        WordsInAPic app = (WordsInAPic) RuntimeEnvironment.getApplication();
        final boolean[] done = new boolean[2];
        new LevelDownloader(app, new LevelDownloader.LevelDownloaderCompleteListener() {
            @Override
            public void levelDownloaded() {
                done[0] = true;
            }

            @Override
            public void levelDownloadCompleted() {
                done[1] = true;
            }
        }, 1);
        waitFor(() -> done[1]);
        assertTrue(done[0]);
        File picture = new File(app.getCacheDir(), "level_1.jpg");
        assertNotNull(BitmapFactory.decodeFile(picture.getPath()));
    }
}
