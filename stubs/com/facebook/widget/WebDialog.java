// Stand-in for the Facebook SDK 3.x class com.facebook.widget.WebDialog, as its requests (invite) dialog:
// no web page is shown. show() sends the request at once, as if the user confirmed it, and reports the
// new request id and its recipient ("to" parameter) to the listener on the UI thread.
package com.facebook.widget;

import android.content.Context;
import android.os.Bundle;
import android.os.Handler;
import android.os.Looper;

import com.facebook.FacebookException;
import com.facebook.Session;

public class WebDialog {
    public interface OnCompleteListener {
        void onComplete(Bundle values, FacebookException error);
    }

    public static class RequestsDialogBuilder {
        private final Bundle parameters;
        private OnCompleteListener listener;

        public RequestsDialogBuilder(Context context, Session session, Bundle parameters) {
            this.parameters = parameters;
        }

        public RequestsDialogBuilder setOnCompleteListener(OnCompleteListener listener) {
            this.listener = listener;
            return this;
        }

        public WebDialog build() {
            return new WebDialog(parameters, listener);
        }
    }

    private static int requests;
    private final Bundle parameters;
    private final OnCompleteListener listener;

    private WebDialog(Bundle parameters, OnCompleteListener listener) {
        this.parameters = parameters;
        this.listener = listener;
    }

    public void show() {
        final Bundle values = new Bundle();
        values.putString("request", "standin-request-" + (++requests));
        values.putString("to[0]", parameters.getString("to"));
        new Handler(Looper.getMainLooper()).post(new Runnable() {
            @Override
            public void run() {
                if (listener != null) {
                    listener.onComplete(values, null);
                }
            }
        });
    }
}
