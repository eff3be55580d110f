/*
 * Tells the GCM broadcast receiver which service handles messages; the returned name must match
 * GCMIntentService's fully qualified name.
 */
package com.zallavio.wordsinapic.friends.gcm;

import android.content.Context;

import com.google.android.gcm.GCMBroadcastReceiver;

public class GCMReceiver extends GCMBroadcastReceiver {
	
	@Override
	protected String getGCMIntentServiceClassName(Context context) {
		return "com.zallavio.wordsinapic.friends.gcm.GCMIntentService";
	}
}
