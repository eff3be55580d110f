/*
 * Handles incoming push messages and registration changes. A message's "message" extra holds JSON
 * with "title", "message" and an "args" array. Title and message are each first looked up as
 * string resource names, falling back to the raw text, and the message is then formatted with the
 * arguments. The result is posted as a notification that opens SplashActivity. Registration ids
 * are saved to, or removed from, the current installation when one exists.
 */
package com.zallavio.wordsinapic.friends.gcm;

import android.app.Notification;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.content.Context;
import android.content.Intent;
import android.os.Bundle;

import com.google.android.gcm.GCMBaseIntentService;
import com.zallavio.wordsinapic.friends.R;
import com.zallavio.wordsinapic.friends.activities.SplashActivity;
import com.zallavio.wordsinapic.friends.application.WordsInAPic;
import com.zallavio.wordsinapic.friends.qiiwidb.ZallavioInstallation;

import org.json.JSONArray;
import org.json.JSONObject;

public class GCMIntentService extends GCMBaseIntentService {

	public GCMIntentService () {
		super ("YOUR_GCM_SENDER_ID");	
	}

	@Override
	protected void onError(Context context, String errorId) {
	
	}

	@Override
	protected void onMessage(Context context, Intent intent) {
		try{
			WordsInAPic app = (WordsInAPic) getApplicationContext();
			Bundle extras = intent.getExtras();
			if (!extras.containsKey("message"))
				return;		
			
			String messageStr = extras.getString("message");
			JSONObject message;
				message = new JSONObject(messageStr);
			
			JSONArray args = message.getJSONArray("args");
			String title = null;
			int resourceInt = -1;
		

			// getIdentifier returns 0 when no string of that name exists. Only the title is
			// lowercased before lookup, so a title of "NewTurn" looks up "newturn".
			resourceInt = getResources().getIdentifier(
					message.getString("title").toLowerCase(), "string", getPackageName());
			if(resourceInt != 0)
				title = getResources().getString( resourceInt );
			else
				title = message.getString("title");
	
			String textMessage = null;
			resourceInt = getResources().getIdentifier(
					message.getString("message"), "string", getPackageName());
			if(resourceInt != 0)
				textMessage = getResources().getString( resourceInt );
			else
				textMessage = message.getString("message");
			
			// Each argument becomes a string, so the format must use %s. For example, "%s sent %s"
			// with args ["A", 3] gives "A sent 3". With zero or more than four args, the text is
			// left unformatted.
			if(args.length() == 4)
				textMessage = String.format(textMessage, args.get(0)+"", args.get(1)+"", args.get(2)+"", args.get(3)+"");
			else if(args.length() == 3)
				textMessage = String.format(textMessage, args.get(0)+"", args.get(1)+"", args.get(2)+"");
			else if(args.length() == 2)
				textMessage = String.format(textMessage, args.get(0)+"", args.get(1)+"" );
			else if(args.length() == 1)
				textMessage = String.format(textMessage, args.get(0)+"" );
			
	
			// The notification is quiet exactly when game sounds are turned off.
			createNotification (title, textMessage, !app.getGameSounds(this));
		} catch(Exception ex){}
	}

	@Override
	protected void onRegistered(Context context, String regId) {
		if(ZallavioInstallation.getCurrentInstallation() != null)
			ZallavioInstallation.getCurrentInstallation().saveGCMId(regId);
	}
	
	@Override
	protected void onUnregistered(Context context, String regId) {
		if(ZallavioInstallation.getCurrentInstallation() != null)
			ZallavioInstallation.getCurrentInstallation().removeGCMId(regId);
	}
	
	
	/// Actual notification
	 
	private void createNotification(String title, String message, boolean quiet) {
		
		Intent notificationIntent = new Intent(getApplicationContext(), SplashActivity.class);
		
		int icon = R.drawable.ic_launcher;
		CharSequence tickerText = message;
		long when = System.currentTimeMillis();

		Notification notification = new Notification(icon, tickerText, when);
		if (!quiet)
			notification.defaults |= Notification.DEFAULT_SOUND;
		// Lights are always requested. Auto-cancel removes the notification once it is tapped.
		notification.defaults |= Notification.DEFAULT_LIGHTS;

		notification.flags |= Notification.FLAG_AUTO_CANCEL;

		Context context = getApplicationContext();
		CharSequence contentTitle = title;
		CharSequence contentText = message;
		PendingIntent contentIntent = PendingIntent.getActivity(context, 0, notificationIntent, 0);

		notification.setLatestEventInfo(context, contentTitle, contentText, contentIntent);

		String ns = Context.NOTIFICATION_SERVICE;
		NotificationManager mNotificationManager = (NotificationManager) getSystemService(ns);

		// The id is a random value from 0 to 10000, so each message normally posts its own
		// notification rather than replacing an earlier one.
		mNotificationManager.notify((int) Math.round (Math.random() * 10000), notification);
	}

}
