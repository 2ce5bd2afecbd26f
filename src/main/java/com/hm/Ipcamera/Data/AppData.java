/*
 * Holds the app's WiFi state and the push-notification settings. SettingConfig builds two strings
 * from its fields: the comma-separated serials of the chosen devices in MyApp.devices, and a key
 * made by joining several fields.
 */
package com.hm.Ipcamera.Data;

import android.util.Log;

import com.hm.Ipcamera.MyApp;

public class AppData {
	public int WifiState;
	public SettingConfig config=new SettingConfig();
	public class SettingConfig
	{
		public boolean isOpen;
		public boolean isRecvAll;
		public String startTime;
		public String endTime;
		public long startTimeValue;
		public long endTimeValue;
		public int choiceCount=0;
		public String token;
		public String userName;
		public String sn="";
		public String timestamp="201211261423";
		public String key;
		
		public void clear()
		{
			choiceCount=0;
			sn="";
			key="";
		}
		
		public void makeSN()
		{
			if(isRecvAll==true)
			{
				sn="";
			}
			else
			{
				// Serials are appended to the current sn, so clear() must run before the next
				// build or old serials stay in.
				for(int i=0;i<MyApp.device_number;i++)
				{
					if(MyApp.devices[i].isChoice)
					{
						sn+=MyApp.devices[i].mSn+",";
					}
				}
				if(!sn.equals(""))
				{
					// Drops the trailing comma, so "A,B," becomes "A,B".
					sn=sn.substring(0, sn.length()-1);
				}
			}
			Log.d(tag,"makeSN:"+sn);
		}
		
		
		// user_name+token+is_open+is_for_all+timestamp+salt
		public void makeKey()
		{
			// Each boolean becomes "1" or "0". For example, userName "u", token "t", isOpen true
			// and isRecvAll false give "ut10", then the timestamp, then "PUSH_KEY_SALT".
			key=userName+token;
			
			key+=isOpen==true?"1":"0";
			key+=isRecvAll==true?"1":"0";
			key+=timestamp;
			key+="PUSH_KEY_SALT";
			Log.d(tag,"makeKey");
		}
	}
	
	private static final String tag="AppData";
	
	
	
}
