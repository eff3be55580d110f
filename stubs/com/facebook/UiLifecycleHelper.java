// Stand-in for the Facebook SDK 3.x class com.facebook.UiLifecycleHelper: keeps the last share dialog call and
// reports it complete with the next activity result.
package com.facebook;

import android.app.Activity;
import android.content.Intent;
import android.os.Bundle;

import com.facebook.widget.FacebookDialog;

public class UiLifecycleHelper {
    private FacebookDialog.PendingCall pendingCall;

    public UiLifecycleHelper(Activity activity, Session.StatusCallback callback) {
    }

    public void onCreate(Bundle savedInstanceState) {
    }

    public void trackPendingDialogCall(FacebookDialog.PendingCall pendingCall) {
        this.pendingCall = pendingCall;
    }

    public void onActivityResult(int requestCode, int resultCode, Intent data, FacebookDialog.Callback callback) {
        if (pendingCall != null && callback != null) {
            callback.onComplete(pendingCall, new Bundle());
        }
        pendingCall = null;
    }
}
