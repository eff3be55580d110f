package com.zallavio.wordsinapic.friends.activities;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.os.Looper;
import android.widget.EditText;
import android.widget.TextView;

import com.zallavio.wordsinapic.friends.R;

import java.util.function.BooleanSupplier;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import standin.GameServer;

@RunWith(RobolectricTestRunner.class)
public class LevelsTest {
    private final GameServer server = GameServer.start();

    /** Idles the main looper until the condition holds (up to 10 s). */
    private static void until(BooleanSupplier condition) throws InterruptedException {
        for (int i = 0; i < 200 && !condition.getAsBoolean(); i++) {
            shadowOf(Looper.getMainLooper()).idle();
            Thread.sleep(50);
        }
        assertTrue(condition.getAsBoolean());
    }

    private static Intent level(Class<?> screen, long levelId) {
        return new Intent(RuntimeEnvironment.getApplication(), screen).putExtra("level_id", levelId);
    }

    /** The report screen shows the level and its reason reaches the server. */
    @Test
    public void reportReachesTheServer() throws Exception {
        ReportLevelActivity screen = Robolectric.buildActivity(ReportLevelActivity.class, level(ReportLevelActivity.class, 1)).setup().get();
        until(() -> ((TextView) screen.findViewById(R.id.reportLevel_userLevel)).length() > 0);

        ((EditText) screen.findViewById(R.id.reportLevel_reason)).setText("not a coffee cup");
        screen.findViewById(R.id.reportLevel_saveButton).performClick();
        until(() -> server.reports().stream().anyMatch(r -> r.levelId() == 1 && r.message().equals("not a coffee cup")));
    }
}
