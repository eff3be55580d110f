// Stand-in for the Facebook SDK 3.x class com.facebook.Session: no Facebook app or network. A session
// opens at once as the signed-in user of graph.json, every permission asked for is granted, and the
// status callbacks run on the UI thread.
package com.facebook;

import android.app.Activity;
import android.content.Intent;
import android.os.Handler;
import android.os.Looper;

import java.util.ArrayList;
import java.util.HashSet;
import java.util.List;
import java.util.Set;

public class Session {
    public interface StatusCallback {
        void call(Session session, SessionState state, Exception exception);
    }

    public static class NewPermissionsRequest {
        final List<String> permissions;
        StatusCallback callback;

        public NewPermissionsRequest(Activity activity, List<String> permissions) {
            this.permissions = permissions;
        }

        public NewPermissionsRequest setCallback(StatusCallback callback) {
            this.callback = callback;
            return this;
        }
    }

    private static Session activeSession;
    private final List<StatusCallback> callbacks = new ArrayList<StatusCallback>();
    private final Set<String> permissions = new HashSet<String>();
    private volatile SessionState state = SessionState.CREATED;

    public static Session getActiveSession() {
        return activeSession;
    }

    public static Session openActiveSession(Activity activity, boolean allowLoginUI, StatusCallback callback) {
        activeSession = new Session();
        activeSession.change(callback, SessionState.OPENED, null);
        return activeSession;
    }

    public boolean isOpened() {
        return state == SessionState.OPENED || state == SessionState.OPENED_TOKEN_UPDATED;
    }

    public boolean isPermissionGranted(String permission) {
        return permissions.contains(permission);
    }

    public void requestNewReadPermissions(NewPermissionsRequest request) {
        change(request.callback, SessionState.OPENED_TOKEN_UPDATED, request.permissions);
    }

    public void requestNewPublishPermissions(NewPermissionsRequest request) {
        change(request.callback, SessionState.OPENED_TOKEN_UPDATED, request.permissions);
    }

    public void removeCallback(StatusCallback callback) {
        callbacks.remove(callback);
    }

    /** No login activity is ever started, so there is no result to take. */
    public boolean onActivityResult(Activity activity, int requestCode, int resultCode, Intent data) {
        return false;
    }

    /** Registers the callback, then on the UI thread applies the new state and tells every callback. */
    private void change(StatusCallback callback, final SessionState newState, final List<String> granted) {
        if (callback != null) {
            callbacks.add(callback);
        }
        new Handler(Looper.getMainLooper()).post(new Runnable() {
            @Override
            public void run() {
                state = newState;
                if (granted != null) {
                    permissions.addAll(granted);
                }
                for (StatusCallback c : new ArrayList<StatusCallback>(callbacks)) {
                    c.call(Session.this, newState, null);
                }
            }
        });
    }
}
