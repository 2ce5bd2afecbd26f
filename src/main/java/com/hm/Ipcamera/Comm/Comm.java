/*
 * Keeps one 32-character device token in step between the "device_token" SharedPreferences and an
 * ipcLog/device-token file on external storage. When neither copy is valid, it builds a new token
 * from DeviceUuidFactory. The class also finds the writable external storage root, formats a date
 * that may be null, and sorts the current connection into a numeric code.
 */
package com.hm.Ipcamera.Comm;

import android.content.Context;
import android.content.SharedPreferences;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.os.Environment;

import com.hm.Ipcamera.DeviceUuidFactory;

import java.io.BufferedReader;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStreamReader;
import java.text.SimpleDateFormat;
import java.util.Date;

public class Comm
{
	
	 /**
	  * 读取或生成32位设备token,并同步到SharedPreferences和SD卡文件
	  * @param context
	  * @return token
	  * @throws IOException
	  */
	public static String getToken(Context context) throws IOException
	{
		// shared and file are 1 when SharedPreferences or the SD card file holds a 32-char token,
		// else 0.
		int shared=0;
		int file=0;
		SharedPreferences settings;
		SharedPreferences.Editor editor;
		settings=context.getSharedPreferences("device_token", 0);
		String token=settings.getString("token", null);
		if(token==null)
		{
			shared=0;
		}
		else
		{
			if(32==token.length())
			{
				shared=1;
			}
			else
			{
				shared=0;
			}
		}
		File deviceToken=null;
		String path=GetSDPath();
		
		
		if(path==null)
		{
			file=0;
		}
		else
		{
			String filePath=path+"/ipcLog/";
			filePath+="device-token";
			File file_root=new File(path+"/ipcLog/");
			deviceToken=new File(filePath);
			// If the ipcLog folder is missing, it is created together with an empty device-token
			// file, and that run counts the file as invalid.
			if(file_root.exists()==false)
			{
				file_root.mkdir();
				if(deviceToken.exists()==false)
				deviceToken.createNewFile();
				file=0;
			}
			else
			{
				if(deviceToken.exists()==true)
				{
					FileInputStream fin=new FileInputStream(deviceToken);
					InputStreamReader inputReader=new InputStreamReader(fin,"UTF-8");
					BufferedReader reader=new BufferedReader(inputReader);
					// Only the first line is read, and it counts only when it is exactly 32
					// characters long. The writes below add no newline, so readLine returns the
					// whole token.
					String temp=reader.readLine();
					reader.close();
					if(temp==null)
					{
						file=0;
					}
					else
					{
						if(temp.length()!=32)
						{
							file=0;
						}
						else
						{
							file=1;
							// When both copies are valid, the file value replaces the preferences
							// value and is returned, and neither copy is rewritten.
							token=temp;
						}
					}
				}
				else
				{
					file=0;
				}
			}
		}
		editor=context.getSharedPreferences("device_token", 0).edit();
		// Neither copy valid means generate and write both. Only preferences valid means copy to
		// the file. Only the file valid means copy to preferences. Both valid means no write.
		if(file==0 && shared==0)
		{
			DeviceUuidFactory uuid=new DeviceUuidFactory(context);
			// A UUID string has 36 characters in the form 8-4-4-4-12. Removing the 4 hyphens
			// leaves the 32 characters the checks above expect.
			token=uuid.getDeviceUuid().toString().replaceAll("-", "");
			editor.putString("token", token);
			editor.commit();
			if(path!=null && deviceToken!=null)
			{
				FileOutputStream fileOut;
				fileOut=new FileOutputStream(deviceToken);
				fileOut.write(token.getBytes());
				fileOut.close();
			}
		}
		else if(file==0 && shared!=0)
		{
			if(path!=null && deviceToken!=null)
			{
				FileOutputStream fileOut;
				fileOut=new FileOutputStream(deviceToken);
				fileOut.write(token.getBytes());
				fileOut.close();
			}
		}
		else if(file!=0 && shared==0)
		{
			editor.putString("token", token);
			editor.commit();
		}
		return token;
	}

	/**
	 * GetSDPath
	 * @return dir
	 */
	public static String GetSDPath() {
		// 判断sd卡是否存在
		// Returns null when the card is not mounted or not writable. getToken then skips the file
		// copy.
		boolean sdCardExist = Environment.MEDIA_MOUNTED
				.equals(Environment.getExternalStorageState());
		// The path is returned only when the card is mounted and its root can be written.
		// Otherwise the result is null.
		if (sdCardExist) {
			if (Environment.getExternalStorageDirectory().canWrite()) {
				return Environment.getExternalStorageDirectory().getPath();
			}
			return null;
		} else
			return null;
	}

	public static String getFormatDate(SimpleDateFormat format, Date date) 
	{
		Date nowDate;
		// A null date formats the current time instead.
		if (date == null)
			nowDate = new Date();
		else
			nowDate = date;

		return format.format(nowDate);
	}

	 /**
	  * 
	  * @param context 检查网络连接情况
	  * @return 0为Wifi连接 1为3g连接 2为同时连接 3为没有连接
	  */
	 public static int CheckNetWork(Context context)
	 {
		ConnectivityManager con=(ConnectivityManager)context.getSystemService(Context.CONNECTIVITY_SERVICE);
		NetworkInfo wifiNet=con.getNetworkInfo(ConnectivityManager.TYPE_WIFI);
		NetworkInfo mobileNet=con.getNetworkInfo(ConnectivityManager.TYPE_MOBILE);
		boolean isWifi=false;
		boolean isMobile=false;
		// A null NetworkInfo, which happens when the device lacks that network type, counts as not
		// connected.
		if(wifiNet!=null)
		{
			 if(wifiNet.isConnected())
			 {
				 isWifi=true;
			 }
		}
		if(mobileNet!=null)
		{
			if(mobileNet.isConnected())
			{
				isMobile=true;
			}
		}
		if(isWifi && isMobile)
		{
			return 2;
		}
		else if(isWifi && !isMobile)
		{
			return 0;
		}
		else if(!isWifi && isMobile)
		{
			return 1;
		}
		else
		{
			return 3;
		}
	 }
}
