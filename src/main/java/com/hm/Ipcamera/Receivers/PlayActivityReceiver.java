/*
 * On the show-alarm-dialog broadcast, sets MyApp.isAutoLogin and forwards the broadcast's extras
 * to CPlayActivity.hander as a message with what 29.
 */
package com.hm.Ipcamera.Receivers;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.os.Message;
import android.util.Log;

import com.hm.Ipcamera.CPlayActivity;
import com.hm.Ipcamera.MyApp;

public class PlayActivityReceiver extends BroadcastReceiver
{
	public static final String ACTION_SHOW_ALARM_DIALOG="com.hm.ipcamera.SHOW_ALARM_DIALOG";
	@Override
	public void onReceive(Context context, Intent intent) {
		if(intent.getAction().equals(ACTION_SHOW_ALARM_DIALOG))
		{
			MyApp.isAutoLogin=true;
			Message msg=new Message();
			msg.what=29;
			msg.obj=intent.getExtras();
			// Sent through the static field, so it depends on that field being non-null when the
			// broadcast arrives.
			CPlayActivity.hander.sendMessage(msg);
			Log.e("tag", "-----------------===");
		}
	}

}
