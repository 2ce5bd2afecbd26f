/*
 * Keeps PushService running through a repeating alarm. Open requests, and a boot when the
 * push_setting preference is on, schedule a 30-second wakeup alarm. That alarm broadcasts
 * ACTION_ALARM back to this receiver, which then starts the service each time. A close request
 * cancels the alarm and then stops the service.
 */
package com.hm.Ipcamera.Receivers;

import android.app.AlarmManager;
import android.app.PendingIntent;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.os.SystemClock;
import android.util.Log;

import com.hm.Ipcamera.Services.PushService;

public class PSBroadcastReceiver extends BroadcastReceiver
{
	public static final String tag="PSBroadcastReceiver";
	public static final String ACTION_ALARM="com.hm.ipcamera.alarm";
	public static final String ACTION_BOOT="android.intent.action.BOOT_COMPLETED";
	public static final String ACTION_OPEN_PUSHSERVICE="com.hm.ipcamera.open_ps";
	public static final String ACTION_CLOSE_PUSHSERVICE="com.hm.ipcamera.close_ps";
	public static final String ACTION_PUSH_SERVICE="com.hm.Ipcamera.Services.PushService";
	/**
	 * Alarm interval in milliseconds, here 30 seconds.
	 */
	public static final int ALIVE_TIME=30*1000;
	private static Intent g_intent=null;
	
	@Override
	public void onReceive(Context context, Intent intent) {
		Log.w(tag,"recv a ps broadcast: "+intent.getAction());
		if(intent.getAction().equals(ACTION_ALARM))
		{
			openService(context);
		}
		else if(intent.getAction().equals(ACTION_BOOT))
		{
			SharedPreferences settings = context.getSharedPreferences("com.hm.Ipcamera_preferences", Context.MODE_PRIVATE);
			// A null preferences object reads as off, so the alarm is not rescheduled after boot.
			boolean isOpenPS=settings!=null?settings.getBoolean("push_setting",false):false;
			if(isOpenPS)
			{
				openAlarm(context);
			}
		}
		else if(intent.getAction().equals(ACTION_OPEN_PUSHSERVICE))
		{
			openAlarm(context);
		}
		else if(intent.getAction().equals(ACTION_CLOSE_PUSHSERVICE))
		{
			closeAlarm(context);
			closeService(context);
		}
	}

	private void openAlarm(Context context)
	{
		Intent i=new Intent(context,PSBroadcastReceiver.class);
		i.setAction(ACTION_ALARM);
		// openAlarm and closeAlarm build the same component, action and request code 0. The
		// PendingIntents therefore match, which lets cancel() find the alarm that was set.
		PendingIntent sender=PendingIntent.getBroadcast(context, 0, i, 0);
		
		// The first time is the current elapsed time, so the first trigger fires at once and then
		// every ALIVE_TIME.
		long firstTime=SystemClock.elapsedRealtime();
		AlarmManager aManager=(AlarmManager)context.getSystemService(Context.ALARM_SERVICE);
		aManager.setRepeating(AlarmManager.ELAPSED_REALTIME_WAKEUP, firstTime,ALIVE_TIME, sender);
	}
	
	private void closeAlarm(Context context)
	{
		Intent i=new Intent(context,PSBroadcastReceiver.class);
		i.setAction(ACTION_ALARM);
		PendingIntent sender=PendingIntent.getBroadcast(context, 0, i, 0);
		AlarmManager am=(AlarmManager)context.getSystemService(Context.ALARM_SERVICE);
		am.cancel(sender);
	}
	
	private void openService(Context context)
	{
		// The static intent is built once and reused. Its action is set again on each call.
		if(g_intent==null)
		{
			g_intent=new Intent(context,PushService.class);
		}
		g_intent.setAction(ACTION_PUSH_SERVICE);
		// If the service is already running, startService delivers another start command to it
		// instead of creating a second instance.
		context.startService(g_intent);
	}
	
	private void closeService(Context context)
	{
		Intent intent=new Intent(context,PushService.class);
		intent.setAction(ACTION_PUSH_SERVICE);
		context.stopService(intent);
	}
}
