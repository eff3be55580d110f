/*
 * Checks what the application's start-up writes. It expects the selected language "en", an install
 * time in epoch seconds, and an installation id that matches the id kept in the installation
 * preferences as JSON. A second onCreate must keep both the install time and the installation id.
 */
package com.zallavio.wordsinapic.friends.application;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;

import android.content.Context;
import android.content.SharedPreferences;

import org.robolectric.RuntimeEnvironment;

import com.zallavio.wordsinapic.friends.qiiwidb.ZallavioInstallation;

import org.json.JSONObject;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

@RunWith(RobolectricTestRunner.class)
public class WordsInAPicStartTest {

    /** The manifest's application starts: language, install time and installation id are stored and kept. */
    @Test
    public void startUpStoresLanguageInstallTimeAndInstallationId() throws Exception {
        WordsInAPic app = (WordsInAPic) RuntimeEnvironment.getApplication();
        SharedPreferences settings = app.getSharedPreferences("WordsForFriendsSettingsFile", 0);
        SharedPreferences installation = app.getSharedPreferences("ZallavioDBCurrentInstallationFileName", Context.MODE_PRIVATE);

        assertEquals("en", settings.getString("SELECTED_LANGUAGE", null));
        // Install time is in seconds, so it is compared with currentTimeMillis / 1000 within a
        // 60-second tolerance.
        assertTrue(Math.abs(System.currentTimeMillis() / 1000 - app.getInstallTime()) < 60);
        String id = ZallavioInstallation.getCurrentInstallation().getInstallationId();
        assertNotNull(id);
        // The stored JSON's installationId must equal the id held in memory.
        assertEquals(id, new JSONObject(installation.getString("currentInstallation_1.0.0", null)).getString("installationId"));

        // A second start keeps the first install time and the same installation.
        settings.edit().putLong("install_time", 12345).commit();
        // onCreate is called again on the same application object to act as a restart.
        app.onCreate();
        // 12345 survives, so the test expects start-up not to overwrite an install time that is
        // already stored.
        assertEquals(12345, app.getInstallTime());
        assertEquals(id, ZallavioInstallation.getCurrentInstallation().getInstallationId());
    }
}
