package com.zallavio.wordsinapic.friends.activities;

import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.os.Looper;
import android.os.SystemClock;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.TextView;

import com.zallavio.wordsinapic.friends.R;
import com.zallavio.wordsinapic.friends.drag.LetterTarget;

import java.awt.image.BufferedImage;
import java.io.ByteArrayOutputStream;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.net.URLEncoder;
import java.nio.charset.StandardCharsets;
import java.time.Duration;
import java.util.ArrayList;
import java.util.List;
import java.util.function.BooleanSupplier;

import javax.imageio.ImageIO;

import org.json.JSONObject;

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

    /** The shown view under root whose text is exactly this, or null. */
    public static TextView withText(View root, String text) {
        if (root instanceof TextView && root.isShown() && text.contentEquals(((TextView) root).getText())) return (TextView) root;
        if (root instanceof ViewGroup) {
            for (int i = 0; i < ((ViewGroup) root).getChildCount(); i++) {
                TextView found = withText(((ViewGroup) root).getChildAt(i), text);
                if (found != null) return found;
            }
        }
        return null;
    }

    /** Makes a level on the stand-in server as another player (add-level with a picture, then activate-level). */
    public static long createLevel(String installationId, String word1, String word2, String word3) throws Exception {
        ByteArrayOutputStream png = new ByteArrayOutputStream();
        BufferedImage picture = new BufferedImage(320, 240, BufferedImage.TYPE_INT_RGB);
        for (int x = 0; x < 320; x++) for (int y = 0; y < 240; y++) picture.setRGB(x, y, y < 160 ? 0x87CEEB : 0xF4D03F);
        ImageIO.write(picture, "png", png);

        String boundary = "----level";
        ByteArrayOutputStream body = new ByteArrayOutputStream();
        String[][] fields = {{"i", installationId}, {"language_code", "en"}, {"tags", "[]"}, {"word1", word1}, {"word2", word2}, {"word3", word3}};
        for (String[] f : fields) {
            body.write(("--" + boundary + "\r\nContent-Disposition: form-data; name=\"" + f[0] + "\"\r\n\r\n" + f[1] + "\r\n").getBytes(StandardCharsets.UTF_8));
        }
        body.write(("--" + boundary + "\r\nContent-Disposition: form-data; name=\"image\"; filename=\"image.png\"\r\n\r\n").getBytes(StandardCharsets.UTF_8));
        body.write(png.toByteArray());
        body.write(("\r\n--" + boundary + "--\r\n").getBytes(StandardCharsets.UTF_8));
        long levelId = new JSONObject(post("add-level", "multipart/form-data; boundary=" + boundary, body.toByteArray())).getLong("level_id");

        String form = "i=" + installationId + "&l=" + levelId + "&f=0&u=" + URLEncoder.encode("", "UTF-8");
        post("activate-level", "application/x-www-form-urlencoded", form.getBytes(StandardCharsets.UTF_8));
        return levelId;
    }

    public static String post(String endpoint, String type, byte[] body) throws Exception {
        HttpURLConnection c = (HttpURLConnection) new URL("https://api.backend.example/" + endpoint + ".php").openConnection();
        c.setRequestMethod("POST");
        c.setDoOutput(true);
        c.setRequestProperty("Content-Type", type);
        try (OutputStream out = c.getOutputStream()) {
            out.write(body);
        }
        try (InputStream in = c.getInputStream()) {
            return new String(in.readAllBytes(), StandardCharsets.UTF_8);
        }
    }
}
