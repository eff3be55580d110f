// Stand-in for the Facebook SDK 3.x class com.facebook.widget.FacebookDialog: no Facebook app or network.
// present() completes the share at once (it only logs the action) and returns the call for UiLifecycleHelper.
package com.facebook.widget;

import android.app.Activity;
import android.os.Bundle;
import android.util.Log;

import com.facebook.model.OpenGraphAction;

public class FacebookDialog {
    public interface Callback {
        void onError(PendingCall pendingCall, Exception error, Bundle data);

        void onComplete(PendingCall pendingCall, Bundle data);
    }

    public static class PendingCall {
    }

    public static class OpenGraphActionDialogBuilder {
        private final OpenGraphAction action;

        public OpenGraphActionDialogBuilder(Activity activity, OpenGraphAction action, String previewPropertyName) {
            this.action = action;
        }

        public OpenGraphActionDialogBuilder setApplicationName(String applicationName) {
            return this;
        }

        public FacebookDialog build() {
            return new FacebookDialog(action);
        }
    }

    private final OpenGraphAction action;

    private FacebookDialog(OpenGraphAction action) {
        this.action = action;
    }

    public PendingCall present() {
        Log.i("FacebookDialog", "shared " + action.getInnerJSONObject());
        return new PendingCall();
    }
}
