/*
 * Schedules and cancels one-shot local notifications through the alarm service and checks whether
 * the app may post notifications. LocalNotification packs id, title and text into a broadcast
 * aimed at AlarmReceiver and sets a wakeup alarm iSec seconds from now, using the id as request
 * code so each id has its own pending broadcast. CancelNotification later finds those broadcasts
 * by request code. Both store the passed activity in the field that GetMainActivity returns, on
 * the single instance GetInstance lazily creates on first call.
 */
package com.alterix.plugins;

import android.app.Activity;
import android.app.AlarmManager;
import android.app.AppOpsManager;
import android.app.PendingIntent;
import android.content.Context;
import android.content.Intent;
import android.content.pm.ApplicationInfo;
import android.util.Log;

import java.lang.reflect.Field;
import java.lang.reflect.Method;
import java.util.Calendar;

public class LocalPush {
	//@@ 싱글톤적용
	private static LocalPush s_instance;

	public static LocalPush GetInstance() {
		if(s_instance == null)
			s_instance = new LocalPush();
		return s_instance;
	}
	/** Local Push 사용  */
	public void LocalNotification(Activity mainActivity,int iSec, String strTitle, String StrContent, int iId) {
		Log.i("Unity", "AlarmStart : "+strTitle+","+iSec+","+iId);
		final Intent intent =  new Intent(mainActivity, AlarmReceiver.class);
		intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
		intent.putExtra("id", iId);
		intent.putExtra("title", strTitle);
		intent.putExtra("text", StrContent);
		// FLAG_CANCEL_CURRENT drops any earlier pending broadcast with the same id, so the old
		// alarm can no longer fire and the new extras take effect.
		final PendingIntent sender = PendingIntent.getBroadcast(mainActivity, iId, intent, PendingIntent.FLAG_CANCEL_CURRENT);
	 
		final Calendar cal = Calendar.getInstance();
		final long SECS = 1000;
		// Wall-clock trigger time, e.g. iSec 60 at current time T gives T + 60000 ms.
		long imsec = cal.getTimeInMillis() + SECS*iSec;
		
		//AlarmManager 를생성한다.
		AlarmManager am = (AlarmManager)mainActivity.getSystemService(Context.ALARM_SERVICE);
		Log.i("Unity", "am.set : "+imsec);
		// RTC_WAKEUP wakes the device at that time so the broadcast is delivered even while it
		// sleeps.
		am.set(AlarmManager.RTC_WAKEUP, imsec, sender);
		m_mainActivity = mainActivity;
	}


	/** 등록된 LocalNotification 취소  */
	public void CancelNotification(Activity mainActivity){
		Log.i("Unity", "CancelNotification : "+mainActivity.getTitle());
		// Pending intents match by component, not extras, so this bare intent finds the broadcast
		// scheduled for any id.
		Intent intent = new Intent(mainActivity, AlarmReceiver.class);
		// Only request codes 0 to 99 are scanned; ids with no pending broadcast are skipped, and
		// ids of 100 and above stay scheduled.
		for(int i=0; i<100; i++) {
			// FLAG_NO_CREATE returns null instead of creating a pending intent when nothing is
			// pending for request code i.
			PendingIntent sender = PendingIntent.getBroadcast(mainActivity, i, intent, PendingIntent.FLAG_NO_CREATE); 
			if(sender == null) {
				continue;
			}
			
			//AlarmManager 를생성한다.
			AlarmManager am = (AlarmManager)mainActivity.getSystemService(Context.ALARM_SERVICE);
			// Fetches the same pending broadcast again to hand to the alarm service, whose cancel
			// matches it by equality.
			PendingIntent s = PendingIntent.getBroadcast(mainActivity, i, intent, PendingIntent.FLAG_UPDATE_CURRENT);
			if( s != null) {
				am.cancel(s);
				// Cancelling the pending intent itself also removes it, so a later FLAG_NO_CREATE
				// lookup for this id returns null.
				sender.cancel();
				Log.i("Unity", "sender.cancel()");
			}
		}

		m_mainActivity = mainActivity;
	}

	/** Notification Enabled 확인  */

	private String CHECK_OP_NO_THROW = "checkOpNoThrow";
    private String OP_POST_NOTIFICATION = "OP_POST_NOTIFICATION";

	/**
	 * Reads the post-notification op code and the checkOpNoThrow method by reflection, then asks
	 * whether this app's uid and package are allowed.
	 */
	public boolean IsNotificationEnabled(Context context) {
	    try {
	        AppOpsManager mAppOps = (AppOpsManager) context.getSystemService(Context.APP_OPS_SERVICE);
	        ApplicationInfo appInfo = context.getApplicationInfo();
	        String pkg = context.getApplicationContext().getPackageName();
	        int uid = appInfo.uid;

	        Class appOpsClass = AppOpsManager.class;

	        Method checkOpNoThrowMethod = appOpsClass.getMethod(CHECK_OP_NO_THROW, Integer.TYPE, Integer.TYPE, String.class);
	        Field opPostNotificationValue = appOpsClass.getDeclaredField(OP_POST_NOTIFICATION);

	        // The field is static, so the argument to getInt is ignored.
	        int value = opPostNotificationValue.getInt(Integer.class);
	        // Only MODE_ALLOWED counts as enabled, and every other mode returns false.
	        return((int)checkOpNoThrowMethod.invoke(mAppOps,value, uid, pkg) == AppOpsManager.MODE_ALLOWED);

	    } catch (Exception e) {
	        // If the reflective lookup or call fails, notifications are treated as enabled.
	        return true;
	    }
	}
	
	public Activity GetMainActivity() {
		return m_mainActivity;
	}
	
	/**
	 * Last activity passed to LocalNotification or CancelNotification, and null until one of them
	 * runs.
	 */
	private Activity m_mainActivity = null;	
	
}
