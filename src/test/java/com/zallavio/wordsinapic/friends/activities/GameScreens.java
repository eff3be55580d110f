package com.zallavio.wordsinapic.friends.activities;

import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.os.AsyncTask;
import android.os.Looper;
import android.os.SystemClock;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AbsListView;
import android.widget.Button;
import android.widget.ListView;
import android.widget.TextView;

import com.zallavio.wordsinapic.friends.R;
import com.zallavio.wordsinapic.friends.drag.LetterTarget;
import com.zallavio.wordsinapic.friends.qiiwidb.ZallavioDB;
import com.zallavio.wordsinapic.friends.qiiwidb.ZallavioInstallation;
import com.zallavio.wordsinapic.friends.qiiwidb.ZallavioUser;

import java.awt.image.BufferedImage;
import java.io.ByteArrayOutputStream;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.nio.charset.StandardCharsets;
import java.time.Duration;
import java.util.ArrayList;
import java.util.HashSet;
import java.util.List;
import java.util.Set;
import java.util.concurrent.atomic.AtomicInteger;
import java.util.function.BooleanSupplier;

import javax.imageio.ImageIO;

import org.json.JSONObject;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowPausedAsyncTask;

import standin.GameServer;

/** What the game tests and the start command do on the game screen, as a user would. */
public final class GameScreens {
    private GameScreens() {
    }

    /** Runs the main looper (and the clock) until the condition holds, for up to 10 s. */
    public static void waitFor(BooleanSupplier condition) throws InterruptedException {
        for (int i = 0; i < 200 && !condition.getAsBoolean(); i++) {
            shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(50));
            Thread.sleep(50);
        }
        assertTrue(condition.getAsBoolean());
    }

    /** The letter slots of word 0, 1 or 2. */
    public static List<LetterTarget> word(Activity a, int w) {
        ViewGroup row = (ViewGroup) ((ViewGroup) a.findViewById(R.id.game_wordsContainer)).getChildAt(w);
        List<LetterTarget> slots = new ArrayList<>();
        for (int i = 0; row != null && i < row.getChildCount(); i++) slots.add((LetterTarget) row.getChildAt(i));
        return slots;
    }

    public static List<Button> pool(Activity a) {
        ViewGroup rows = a.findViewById(R.id.game_poolContainer);
        List<Button> buttons = new ArrayList<>();
        for (int r = 0; r < rows.getChildCount(); r++) {
            ViewGroup row = (ViewGroup) rows.getChildAt(r);
            for (int i = 0; i < row.getChildCount(); i++) buttons.add((Button) row.getChildAt(i));
        }
        return buttons;
    }

    /** A letter of the pool (still shown there) with that text. */
    public static Button poolLetter(Activity a, char letter) {
        for (Button b : pool(a)) if (b.getVisibility() == View.VISIBLE && b.getText().charAt(0) == letter) return b;
        throw new AssertionError("no " + letter + " in the pool");
    }

    /** Drags with the finger from the middle of one view to the middle of the other. */
    public static void drag(Activity a, View from, View to) {
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(50)); // laid out
        int[] f = middle(from), t = middle(to);
        View decor = a.getWindow().getDecorView();
        long now = SystemClock.uptimeMillis();
        decor.dispatchTouchEvent(MotionEvent.obtain(now, now, MotionEvent.ACTION_DOWN, f[0], f[1], 0));
        decor.dispatchTouchEvent(MotionEvent.obtain(now, now + 20, MotionEvent.ACTION_MOVE, (f[0] + t[0]) / 2, (f[1] + t[1]) / 2, 0));
        decor.dispatchTouchEvent(MotionEvent.obtain(now, now + 40, MotionEvent.ACTION_MOVE, t[0], t[1], 0));
        decor.dispatchTouchEvent(MotionEvent.obtain(now, now + 60, MotionEvent.ACTION_UP, t[0], t[1], 0));
    }

    private static int[] middle(View v) {
        int[] loc = new int[2];
        v.getLocationInWindow(loc);
        return new int[] {loc[0] + v.getWidth() / 2, loc[1] + v.getHeight() / 2};
    }

    /** The shown view under root whose text (or its first line) is exactly this, or null. */
    public static TextView withText(View root, String text) {
        if (root instanceof TextView && root.isShown() && text.equals(((TextView) root).getText().toString().split("\n")[0])) return (TextView) root;
        if (root instanceof ViewGroup) {
            for (int i = 0; i < ((ViewGroup) root).getChildCount(); i++) {
                TextView found = withText(((ViewGroup) root).getChildAt(i), text);
                if (found != null) return found;
            }
        }
        return null;
    }

    /** Scrolls a paged list to its end, loading page after page, until the condition holds (up to 10 s). */
    public static void scrollUntil(ListView list, BooleanSupplier condition) throws InterruptedException {
        waitFor(() -> {
            if (condition.getAsBoolean()) return true;
            if (list.getCount() > 0) {
                shadowOf(list).getOnScrollListener().onScrollStateChanged(list, AbsListView.OnScrollListener.SCROLL_STATE_IDLE);
                list.setSelection(list.getCount() - 1);
            }
            return false;
        });
    }

    /** Drags down from the top of a pull-to-refresh layout's list. */
    public static void pull(View layout) {
        long t = SystemClock.uptimeMillis();
        layout.dispatchTouchEvent(MotionEvent.obtain(t, t, MotionEvent.ACTION_DOWN, 10, 10, 0));
        layout.dispatchTouchEvent(MotionEvent.obtain(t, t + 100, MotionEvent.ACTION_MOVE, 10, 400, 0));
        layout.dispatchTouchEvent(MotionEvent.obtain(t, t + 200, MotionEvent.ACTION_UP, 10, 400, 0));
    }

    /** Runs the action with no connection: the requests it starts fail (the server's name is unknown). */
    public static void offline(Runnable action) {
        ZallavioDB.initialize(RuntimeEnvironment.getApplication(), "offline.example");
        try {
            action.run();
        } finally {
            ZallavioDB.initialize(RuntimeEnvironment.getApplication(), GameServer.BACKEND_HOST);
        }
    }

    /** How many of the list's rows show a banner ad, as its adapter draws them. */
    public static int bannerRows(ListView list) {
        int n = 0;
        for (int i = 0; list.getAdapter() != null && i < list.getAdapter().getCount(); i++) {
            if (list.getAdapter().getView(i, null, list).findViewById(R.id.adView) != null) n++;
        }
        return n;
    }

    /** How many different views show a banner ad among the list's rows on screen (its children). */
    public static int bannersOnScreen(ListView list) {
        Set<View> banners = new HashSet<>();
        for (int i = 0; i < list.getChildCount(); i++) {
            if (list.getChildAt(i).findViewById(R.id.adView) != null) banners.add(list.getChildAt(i));
        }
        return banners.size();
    }

    /** How many requests (AsyncTasks) the app starts during the action and the main looper's work it leads to. */
    public static int postsDuring(Runnable action) {
        AtomicInteger posts = new AtomicInteger();
        ShadowPausedAsyncTask.overrideExecutor(r -> {
            posts.incrementAndGet();
            AsyncTask.THREAD_POOL_EXECUTOR.execute(r);
        });
        try {
            action.run();
            shadowOf(Looper.getMainLooper()).idle();
        } finally {
            ShadowPausedAsyncTask.overrideExecutor(null);
        }
        return posts.get();
    }

    /** Runs the action with the requests (AsyncTasks) it starts held back; {@link #answer} lets them go. */
    public static List<Runnable> heldDuring(Runnable action) {
        List<Runnable> held = new ArrayList<>();
        ShadowPausedAsyncTask.overrideExecutor(held::add);
        try {
            action.run();
        } finally {
            ShadowPausedAsyncTask.overrideExecutor(null);
        }
        return held;
    }

    /** Sends the held requests one after the other, then runs the main looper so the app handles their replies. */
    public static void answer(List<Runnable> held) {
        held.forEach(Runnable::run);
        shadowOf(Looper.getMainLooper()).idle();
    }

    /** This app's installation (the device the screens act for). */
    public static String me() {
        return ZallavioInstallation.getCurrentInstallation().getInstallationId();
    }

    /** Waits for the app's start-up sign-in of this installation; returns the server's user for it. */
    public static GameServer.User signedIn() throws InterruptedException {
        GameServer server = GameServer.start();
        String device = me();
        waitFor(() -> server.userByInstallation(device) != null && ZallavioUser.getCurrentUser() != null
                && ZallavioUser.getCurrentUser().getUserId() == server.userByInstallation(device).id);
        return server.userByInstallation(device);
    }

    /** Makes the app act for another device's installation, as after a sign-in there. */
    public static void actAs(String device) throws Exception {
        RuntimeEnvironment.getApplication().getSharedPreferences("ZallavioDBCurrentInstallationFileName", 0).edit()
                .putString("currentInstallation_1.0.0", new JSONObject().put("installationId", device).toString()).commit();
        ZallavioInstallation.initialize();
    }

    /** The stand-in server's user for a device (made by its first request). */
    public static GameServer.User user(String device) throws Exception {
        GameServer server = GameServer.start();
        post("user-login", "i", device);
        return server.userByInstallation(device);
    }

    /** Makes a level on the stand-in server as another player (add-level with a picture, then activate-level). */
    public static long createLevel(String installationId, String word1, String word2, String word3) throws Exception {
        ByteArrayOutputStream png = new ByteArrayOutputStream();
        BufferedImage picture = new BufferedImage(320, 240, BufferedImage.TYPE_INT_RGB);
        for (int x = 0; x < 320; x++) for (int y = 0; y < 240; y++) picture.setRGB(x, y, y < 160 ? 0x87CEEB : 0xF4D03F);
        ImageIO.write(picture, "png", png);
        long levelId = new JSONObject(post("add-level", "i", installationId, "language_code", "en", "tags", "[]",
                "word1", word1, "word2", word2, "word3", word3, "image", png.toByteArray())).getLong("level_id");
        post("activate-level", "i", installationId, "l", levelId, "f", 0, "u", "");
        return levelId;
    }

    /** Another device's request to the stand-in server: name/value pairs as form fields, a byte[] value as the picture. */
    public static String post(String endpoint, Object... pairs) throws Exception {
        ByteArrayOutputStream body = new ByteArrayOutputStream();
        for (int i = 0; i < pairs.length; i += 2) {
            boolean file = pairs[i + 1] instanceof byte[];
            body.write(("--part\r\nContent-Disposition: form-data; name=\"" + pairs[i] + (file ? "\"; filename=\"image.png" : "") + "\"\r\n\r\n").getBytes(StandardCharsets.UTF_8));
            body.write(file ? (byte[]) pairs[i + 1] : String.valueOf(pairs[i + 1]).getBytes(StandardCharsets.UTF_8));
            body.write("\r\n".getBytes(StandardCharsets.UTF_8));
        }
        body.write("--part--\r\n".getBytes(StandardCharsets.UTF_8));
        HttpURLConnection c = (HttpURLConnection) new URL("https://" + GameServer.BACKEND_HOST + "/" + endpoint + ".php").openConnection();
        c.setRequestMethod("POST");
        c.setDoOutput(true);
        c.setRequestProperty("Content-Type", "multipart/form-data; boundary=part");
        try (OutputStream out = c.getOutputStream()) {
            body.writeTo(out);
        }
        try (InputStream in = c.getInputStream()) {
            return new String(in.readAllBytes(), StandardCharsets.UTF_8);
        }
    }
}
