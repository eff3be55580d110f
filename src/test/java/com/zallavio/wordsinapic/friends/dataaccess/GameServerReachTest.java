package com.zallavio.wordsinapic.friends.dataaccess;

import static com.zallavio.wordsinapic.friends.activities.GameScreens.post;
import static com.zallavio.wordsinapic.friends.activities.GameScreens.waitFor;
import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;

import android.os.AsyncTask;
import android.widget.ImageView;

import com.sun.net.httpserver.HttpServer;
import com.zallavio.wordsinapic.friends.activities.SplashActivity;
import com.zallavio.wordsinapic.friends.application.WordsInAPic;
import com.zallavio.wordsinapic.friends.qiiwidb.ZallavioInstallation;
import com.zallavio.wordsinapic.friends.qiiwidb.ZallavioUser;

import java.awt.image.BufferedImage;
import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.IOException;
import java.net.InetSocketAddress;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.util.LinkedHashMap;
import java.util.Map;
import java.util.Set;
import java.util.concurrent.ConcurrentHashMap;
import java.util.function.Function;

import javax.imageio.ImageIO;

import org.junit.BeforeClass;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import standin.GameServer;

/** The app's own start-up and its level sync reach the stand-in game server through their real URLs; its picture downloads recover from a dropped connection. */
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

    /** Each download task: a picture the network breaks off halfway leaves no cache file, so the next download fetches it whole. */
    @Test
    public void aPictureDownloadBrokenOffIsFetchedWholeNextTime() throws Exception {
        ByteArrayOutputStream png = new ByteArrayOutputStream();
        ImageIO.write(new BufferedImage(64, 64, BufferedImage.TYPE_INT_RGB), "png", png);
        HttpServer pictures = pictureServer(png.toByteArray());
        String at = "http://127.0.0.1:" + pictures.getAddress().getPort();
        ImageView view = new ImageView(RuntimeEnvironment.getApplication());
        Map<String, Function<File, AsyncTask<String, ?, ?>>> tasks = new LinkedHashMap<>();
        tasks.put(at + "/level.png", dir -> new DownloadLevelTask(dir, at + "/level.png", 4));
        tasks.put(at + "/image.png", dir -> new DownloadImageTask(view, dir, 0, 0));
        tasks.put(at + "/callback.png", dir -> new DownloadImageCallbackTask(dir, bitmap -> { }, 0, 0));
        tasks.put(at + "/graph", dir -> new DownloadFacebookImageTask(view, dir, 0, 0));
        for (Map.Entry<String, Function<File, AsyncTask<String, ?, ?>>> task : tasks.entrySet()) {
            File dir = new File(RuntimeEnvironment.getApplication().getCacheDir(), "pictures" + task.getKey().hashCode());
            dir.mkdirs();
            for (int run = 0; run < 2; run++) {
                AsyncTask<String, ?, ?> download = task.getValue().apply(dir);
                download.execute(task.getKey());
                waitFor(() -> download.getStatus() == AsyncTask.Status.FINISHED);
            }
            assertEquals(task.getKey(), 1, dir.listFiles().length);
            assertArrayEquals(task.getKey(), png.toByteArray(), Files.readAllBytes(dir.listFiles()[0].toPath()));
        }
        pictures.stop(0);
    }

    /** A local web server (any free port): the picture at any path, the first download of each path broken off halfway; /graph, Facebook's description of the picture at /facebook.png. */
    private static HttpServer pictureServer(byte[] picture) throws IOException {
        HttpServer pictures = HttpServer.create(new InetSocketAddress("127.0.0.1", 0), 0);
        Set<String> fetched = ConcurrentHashMap.newKeySet();
        pictures.createContext("/", exchange -> {
            boolean first = fetched.add(exchange.getRequestURI().getPath());
            exchange.sendResponseHeaders(200, 0);
            exchange.getResponseBody().write(picture, 0, first ? picture.length / 2 : picture.length);
            exchange.getResponseBody().flush();
            // Thrown from the handler, this closes the connection in the middle of the body.
            if (first) throw new IOException("the network drops");
            exchange.close();
        });
        pictures.createContext("/graph", exchange -> {
            byte[] json = ("{\"data\": {\"is_silhouette\": false, \"url\": \"http://127.0.0.1:" + pictures.getAddress().getPort() + "/facebook.png\"}}").getBytes(StandardCharsets.UTF_8);
            exchange.sendResponseHeaders(200, json.length);
            exchange.getResponseBody().write(json);
            exchange.close();
        });
        pictures.start();
        return pictures;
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
