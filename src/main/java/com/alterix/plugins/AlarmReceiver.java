/*
 * Receives the broadcast fired by a scheduled alarm and turns its extras into a status-bar
 * notification that opens the game's player activity when tapped. The id extra keys both the
 * notification and its tap intent, so a later alarm with the same id replaces the earlier
 * notification, and the title extra serves as both ticker and title. Any exception is logged and
 * swallowed, so a bad broadcast posts nothing.
 */
package com.alterix.plugins;

import android.app.Notification;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.res.Resources;
import android.util.Log;

import com.alterix.bowlingking.UnityPlayerActivity;

public class AlarmReceiver extends BroadcastReceiver {

	@Override
	public void onReceive(Context context, Intent intent) {
		Log.d("AlarmReceiver", "onReceive");
		Log.i("Unity",  "onReceive");
		try {
			// A missing id extra falls back to 0.
			int noticeID = intent.getIntExtra("id", 0);
			String tickerText 		= intent.getStringExtra("title");
			String contentTitle 	= intent.getStringExtra("title");
			String contentText 		= intent.getStringExtra("text");

			Log.i("Unity",  "noticeId : "+noticeID+"_ticker : "+tickerText+"_title : "+contentTitle+"_message : "+contentText);
			Resources res = context.getResources();
			// Looks the icon up by resource name in the given package; if no drawable named
			// app_icon exists this yields 0.
			int appIconRID = res.getIdentifier("app_icon", "drawable", "com.alterix.bowlingking");

			//명시적 Intent를 사용하여 새로운 활성화를 실행
			//새로운 화면을 실행기 위한 액티비티
			PendingIntent pendingIntent; 
			Notification notification;  
			NotificationManager notificationManager;

			Log.i("AlarmReceiver", contentTitle+":"+contentText);

			notification = new Notification(appIconRID, tickerText, System.currentTimeMillis());
			// The request code noticeID keeps each notification's tap intent distinct, and flags 0
			// reuse a matching pending intent as it is.
			pendingIntent = PendingIntent.getActivity(context, noticeID, new Intent(context, UnityPlayerActivity.class), 0);
			notification.setLatestEventInfo(context, contentTitle, contentText, pendingIntent);
			// Auto-cancel removes the notification once tapped, and sound and vibration use the
			// device defaults.
			notification.flags |= Notification.FLAG_AUTO_CANCEL;
			notification.defaults |= Notification.DEFAULT_SOUND;
			notification.defaults |= Notification.DEFAULT_VIBRATE;
			notificationManager = (NotificationManager)context.getSystemService(Context.NOTIFICATION_SERVICE);
			// Clears whatever is already shown under this id before posting the new notification.
			notificationManager.cancel(noticeID);
			notificationManager.notify(noticeID, notification);

		} catch (Exception e){
			Log.i("AlarmReceiver", e.toString());
		}
	}
}
