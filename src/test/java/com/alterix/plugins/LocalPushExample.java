/*
 * Drives LocalPush under Robolectric the way a game script would. It checks whether notifications
 * are allowed and schedules two notifications with ids 0 and 1. It then reads back the alarms
 * those calls left in the shadow AlarmManager, fires the earliest one and lists what the
 * NotificationManager holds. Finally it cancels and counts the alarms still scheduled.
 */
package com.alterix.plugins;

import static org.robolectric.Shadows.shadowOf;

import android.app.*;
import android.content.Context;
import android.content.Intent;
import com.alterix.bowlingking.UnityPlayerActivity;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowAlarmManager;
import org.robolectric.shadows.ShadowAlarmManager.ScheduledAlarm;

/** Plays Unity's part: the game's script calls LocalPush, Android fires the alarm. Prints each step; asserts nothing. */
@RunWith(RobolectricTestRunner.class)
public class LocalPushExample {
	@Test
	public void run() {
		Activity game = Robolectric.buildActivity(UnityPlayerActivity.class).setup().get();
		LocalPush push = LocalPush.GetInstance();
		System.out.println("notifications allowed: " + push.IsNotificationEnabled(game));

		// The delay is in seconds, so 30 here makes this the next alarm fired below, ahead of the
		// 3600-second one.
		push.LocalNotification(game, 30, "Daily bonus", "Your free spin is ready", 0);
		push.LocalNotification(game, 3600, "Tournament", "The cup starts in an hour", 1);
		ShadowAlarmManager alarms = shadowOf((AlarmManager) game.getSystemService(Context.ALARM_SERVICE));
		for (ScheduledAlarm alarm : alarms.getScheduledAlarms()) {
			// The PendingIntent shadow keeps the broadcast Intent it wraps, which carries the id
			// and title extras; -1 would show an id was missing.
			Intent intent = shadowOf(alarm.operation).getSavedIntent();
			System.out.println("alarm scheduled: id " + intent.getIntExtra("id", -1) + ", due " + new java.util.Date(alarm.triggerAtTime) + ", title " + intent.getStringExtra("title"));
		}

		alarms.fireAlarm(alarms.peekNextScheduledAlarm());
		// The fired broadcast is only delivered once the main looper runs, so no notification
		// exists before this idle.
		shadowOf(game.getMainLooper()).idle();
		NotificationManager manager = (NotificationManager) game.getSystemService(Context.NOTIFICATION_SERVICE);
		for (android.service.notification.StatusBarNotification posted : manager.getActiveNotifications()) {
			System.out.println("notification posted: id " + posted.getId() + ", title " + shadowOf(posted.getNotification()).getContentTitle()
					+ ", text " + shadowOf(posted.getNotification()).getContentText());
		}

		push.CancelNotification(game);
		System.out.println("alarms left after cancel: " + alarms.getScheduledAlarms().size());
	}
}
