/*
 * Checks LocalPush against Robolectric's shadow system services. Scheduled alarms are read back
 * from ShadowAlarmManager, the notification app-op is switched through the AppOpsManager shadow,
 * and posted notifications are read from ShadowNotificationManager. JUnit builds a new instance
 * for each test, so every test gets its own activity and alarm shadow from the field initializers.
 */
package com.alterix.plugins;

import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

import android.app.*;
import android.content.Context;
import android.content.Intent;
import com.alterix.bowlingking.UnityPlayerActivity;
import java.util.Calendar;
import java.util.List;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowAlarmManager;
import org.robolectric.shadows.ShadowAlarmManager.ScheduledAlarm;
import org.robolectric.shadows.ShadowNotificationManager;

@RunWith(RobolectricTestRunner.class)
public class LocalPushTest {
	private final Activity activity = Robolectric.buildActivity(UnityPlayerActivity.class).setup().get();
	private final ShadowAlarmManager alarms = shadowOf((AlarmManager) activity.getSystemService(Context.ALARM_SERVICE));
	private final LocalPush push = LocalPush.GetInstance();

	/**
	 * Returns the first scheduled alarm whose wrapped Intent has the given id extra, or null when
	 * none matches.
	 */
	private Intent alarmIntent(int id) {
		for (ScheduledAlarm alarm : alarms.getScheduledAlarms()) {
			Intent intent = shadowOf(alarm.operation).getSavedIntent();
			if (intent.getIntExtra("id", -1) == id) return intent;
		}
		return null;
	}

	@Test
	public void schedulesOneAlarmPerIdAndReplacesARepeatedId() {
		// Reading the clock before and after both calls bounds the trigger time without knowing
		// when LocalPush read it: id 0 with 60 seconds must fall between before+60000 and
		// after+60000 ms.
		long before = Calendar.getInstance().getTimeInMillis();
		push.LocalNotification(activity, 60, "Bowl", "Come back", 0);
		push.LocalNotification(activity, 5, "Strike", "Free ball", 1);
		long after = Calendar.getInstance().getTimeInMillis();

		List<ScheduledAlarm> scheduled = alarms.getScheduledAlarms();
		assertEquals(2, scheduled.size());
		for (ScheduledAlarm alarm : scheduled) {
			assertEquals(AlarmManager.RTC_WAKEUP, alarm.type);
			assertTrue(shadowOf(alarm.operation).isBroadcastIntent());
			// The delay is recovered from the id, so the check holds whatever order the alarms are
			// listed in.
			long sec = shadowOf(alarm.operation).getSavedIntent().getIntExtra("id", -1) == 0 ? 60 : 5;
			assertTrue(alarm.triggerAtTime >= before + sec * 1000 && alarm.triggerAtTime <= after + sec * 1000);
		}
		Intent first = alarmIntent(0);
		assertEquals(AlarmReceiver.class.getName(), first.getComponent().getClassName());
		assertEquals("Bowl", first.getStringExtra("title"));
		assertEquals("Come back", first.getStringExtra("text"));

		// Reusing id 0 must replace its alarm rather than add one: the count stays 2 and the title
		// becomes the new one.
		push.LocalNotification(activity, 10, "Spare", "Again", 0);
		assertEquals(2, alarms.getScheduledAlarms().size());
		assertEquals("Spare", alarmIntent(0).getStringExtra("title"));
	}

	@Test
	public void cancelLeavesNoAlarm() {
		push.LocalNotification(activity, 60, "Bowl", "Come back", 0);
		push.LocalNotification(activity, 90, "Strike", "Free ball", 1);
		// Id 5 leaves a gap after 0 and 1, so cancelling must reach ids that are not consecutive.
		push.LocalNotification(activity, 120, "Spare", "After a gap", 5);
		push.CancelNotification(activity);
		assertTrue(alarms.getScheduledAlarms().isEmpty());
	}

	@Test
	public void notificationsAreEnabledUntilTheAppOpIsIgnored() {
		assertTrue(push.IsNotificationEnabled(activity));
		// Setting this app's uid and package to MODE_IGNORED for posting notifications must turn
		// the earlier true result into false.
		shadowOf((AppOpsManager) activity.getSystemService(Context.APP_OPS_SERVICE)).setMode(
				AppOpsManager.OP_POST_NOTIFICATION, activity.getApplicationInfo().uid, activity.getPackageName(), AppOpsManager.MODE_IGNORED);
		assertFalse(push.IsNotificationEnabled(activity));
	}

	@Test
	public void anAlarmGoingOffPostsTheNotificationThatOpensTheGame() {
		ShadowNotificationManager notices = shadowOf((NotificationManager) activity.getSystemService(Context.NOTIFICATION_SERVICE));

		push.LocalNotification(activity, 30, "Bowl", "Come back", 7);
		// Firing only queues the broadcast; the looper idle delivers it to AlarmReceiver, which
		// posts under the alarm's id 7.
		alarms.fireAlarm(alarms.peekNextScheduledAlarm());
		shadowOf(activity.getMainLooper()).idle();

		Notification notification = notices.getNotification(7);
		assertEquals("Bowl", shadowOf(notification).getContentTitle().toString());
		assertEquals("Come back", shadowOf(notification).getContentText().toString());
		// A 0 id would mean the drawable is missing, so it is rejected before being compared with
		// the icon.
		int icon = activity.getResources().getIdentifier("app_icon", "drawable", "com.alterix.bowlingking");
		assertNotEquals(0, icon);
		assertEquals(icon, notification.icon);
		// Masking allows other flags to be set too, while the defaults must be exactly sound plus
		// vibrate.
		assertEquals(Notification.FLAG_AUTO_CANCEL, notification.flags & Notification.FLAG_AUTO_CANCEL);
		assertEquals(Notification.DEFAULT_SOUND | Notification.DEFAULT_VIBRATE, notification.defaults);
		Intent tap = shadowOf(notification.contentIntent).getSavedIntent();
		assertTrue(shadowOf(notification.contentIntent).isActivityIntent());
		assertEquals(UnityPlayerActivity.class.getName(), tap.getComponent().getClassName());

		// A broadcast sent straight to AlarmReceiver without an id extra is expected to post under
		// id 0.
		activity.sendBroadcast(new Intent(activity, AlarmReceiver.class).putExtra("title", "No id"));
		shadowOf(activity.getMainLooper()).idle();
		assertEquals("No id", shadowOf(notices.getNotification(0)).getContentTitle().toString());
	}
}
