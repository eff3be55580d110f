package com.zallavio.wordsinapic.friends.gcm;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static com.zallavio.wordsinapic.friends.activities.GameScreens.waitFor;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.app.Notification;
import android.app.NotificationManager;
import android.content.Context;
import android.content.Intent;
import android.os.Looper;

import com.zallavio.wordsinapic.friends.activities.SplashActivity;
import com.zallavio.wordsinapic.friends.application.WordsInAPic;
import com.zallavio.wordsinapic.friends.qiiwidb.ZallavioInstallation;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowNotificationManager;


import standin.GameServer;

@RunWith(RobolectricTestRunner.class)
public class GCMIntentServiceTest {

    private final Application app = RuntimeEnvironment.getApplication();
    private final ShadowNotificationManager notifications =
            shadowOf((NotificationManager) app.getSystemService(Context.NOTIFICATION_SERVICE));

    /** The app registers at start and the token reaches the server; a push shows a notification that opens the app. */
    @Test
    public void startRegistersAndAPushShowsANotification() throws Exception {
        GameServer server = GameServer.start();
        Robolectric.buildActivity(SplashActivity.class).setup();
        deliver();
        String installation = ZallavioInstallation.getCurrentInstallation().getInstallationId();
        waitFor(() -> !server.tokens(installation).isEmpty());

        push("{\"title\":\"New level\",\"message\":\"%s made a level for you\",\"args\":[\"Anna\"]}");
        Notification n = notifications.getAllNotifications().get(0);
        assertEquals("New level", shadowOf(n).getContentTitle());
        assertEquals("Anna made a level for you", shadowOf(n).getContentText());
        assertTrue("game sounds are on, so it rings", (n.defaults & Notification.DEFAULT_SOUND) != 0);
        Intent open = shadowOf(n.contentIntent).getSavedIntent();
        assertEquals(SplashActivity.class.getName(), open.getComponent().getClassName());
    }

    /** A message with an empty title is still shown, with its text; with game sounds off it is silent. */
    @Test
    public void aMessageWithoutTitleStillShows() throws Exception {
        ((WordsInAPic) app).setGameSounds(false);
        push("{\"title\":\"\",\"message\":\"Anna sent you a message\",\"args\":[]}");
        Notification n = notifications.getAllNotifications().get(0);
        assertEquals("Anna sent you a message", shadowOf(n).getContentText());
        assertEquals(0, n.defaults & Notification.DEFAULT_SOUND);
    }

    /** Sends a GCM message to the app as GCM would, and waits for its notification. */
    private void push(String message) throws Exception {
        app.sendBroadcast(new Intent("com.google.android.c2dm.intent.RECEIVE").setPackage(app.getPackageName())
                .putExtra("message", message));
        deliver();
        waitFor(() -> notifications.size() > 0);
    }

    /** Runs the intent service for each intent the GCM receiver started it with. */
    private void deliver() {
        shadowOf(Looper.getMainLooper()).idle();
        Intent intent;
        while ((intent = shadowOf(app).getNextStartedService()) != null)
            Robolectric.buildService(GCMIntentService.class, intent).create().startCommand(0, 1);
    }
}
