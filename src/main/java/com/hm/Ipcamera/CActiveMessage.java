/*
 * Base activity that turns progress and navigation messages, mostly sent from the bundled native
 * "ipcamera" library, into UI work: progress dialogs, status text, device lists, screen changes
 * and an in-app update flow. PreActivity must run before anything posts to the handlers, because
 * it creates all three handlers and registers this activity with CMessageManager. myHandler drives
 * one progress dialog and the switch to the next screen, list_hander builds a list of groups and
 * devices, and update_handler runs the update steps: offer, download, signature check and install.
 * Slow work (native token save, group selection, APK download) runs on plain threads that report
 * back only by posting to these handlers.
 */
package com.hm.Ipcamera;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.ProgressDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.content.pm.Signature;
import android.net.Uri;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.util.Log;
import android.view.KeyEvent;
import android.view.View;
import android.widget.AdapterView;
import android.widget.Button;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.SimpleAdapter;
import android.widget.Toast;

import com.hm.Ipcamera.Comm.Comm;
import com.hm.Ipcamera.Data.AppData;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.net.HttpURLConnection;
import java.net.MalformedURLException;
import java.net.URL;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Date;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

public class CActiveMessage extends Activity{
	private static final String tag = "CActiveMessage";
	
	LinearLayout list_layout;
	ListView list_view;
	List<Map<String, Object>> list;
	PlayView pv;
	
	/**
	 * Set to false by PreActivity and to true when the user presses Cancel in the progress dialog;
	 * this file only writes it.
	 */
	public boolean canceled;
	/**
	 * Created in PreActivity; posts to it before that call would hit a null field.
	 */
	public Handler myHandler;
	public Handler list_hander;
	public Handler update_handler;
	
	private ProgressDialog mpDialog;
	private ProgressDialog update_dialog;
	/**
	 * Volatile because the UI thread clears it from the download Cancel button while the download
	 * thread checks it after every chunk.
	 */
	private volatile boolean isUpdating;
	/**
	 * Percent written by the download thread just before each message 3; the UI thread reads it
	 * when it handles that message, so the bar can lag by one chunk.
	 */
	private int update_progress = 0;
	
	/**
	 * Implemented in the "ipcamera" native library loaded below; the progress dialog and back key
	 * use OnCancel to abort the current native operation.
	 */
	public native void OnCancel();
	public native void OnJNIDlgInitOK();
	public native void ConnectDeviceByID(int did, int channel);
	public native int  SaveDeviceToken(AppData.SettingConfig setting);
	public native void CloseSpeex();
	public native void GotoGroup(int index);
	public native void StartVedeo(String devsn);
	
	static{
		// Runs once when the class is first loaded, so every native method above is bound before
		// any instance calls it.
		System.loadLibrary("ipcamera");
	}

	public void OnDlgInitOK(){
		OnJNIDlgInitOK();
	}
	
	/**
	 * Builds the suffix added to status text: 0 gives an empty string, so a clean step shows only
	 * its label, and 7 gives " [Err:7]".
	 */
	public String MakeErrMsg(int err){
		if (err == 0){
			return "";
		}
		String errStr = " [Err:" + err +"]";
		return errStr;
	}
	
	/**
	 * Reloads push settings and devices, has the config derive its SN and key, then passes it to
	 * native SaveDeviceToken on a background thread so the UI thread never waits on it. When
	 * showMsg is set, the native return code reaches myHandler as message 30.
	 */
	public void saveDeviceToken(final boolean showMsg){
		Log.d(tag, "saveDeviceToken...");
		readSettingConfig(MyApp.appData.config);
		MyApp.appData.config.makeSN();
		MyApp.appData.config.makeKey();
		new Thread(){
			public void run() {
				// The config object is shared through MyApp.appData, so the changes made by makeSN
				// and makeKey just above are what the native side receives.
				int ret = SaveDeviceToken(MyApp.appData.config);
				if (showMsg){
					Message message = new Message();  
	                message.what = 30;
	                message.arg1 = ret;
	                myHandler.sendMessage(message); 
				}
			}
		}.start();
	}
	
	/**
	 * Fills config from two preference files: the default preferences for the push switch,
	 * receive-all flag and time window, and "device_setting" for the devices chosen for push. As a
	 * side effect it marks matching MyApp.devices entries as chosen.
	 */
	public void readSettingConfig(AppData.SettingConfig config){
		// read push setting
		MyApp.appData.config.clear();
		SharedPreferences share = getSharedPreferences(getPackageName()+"_preferences", MODE_PRIVATE);
    	config.isOpen = share.getBoolean("push_setting", false);
    	config.isRecvAll = share.getBoolean("receive_all", true);
    	// Defaults to fixed epoch milliseconds built with the old Date constructor (year counted
    	// from 1900, month from 0) when the user never picked a window; start is 00:00 and end is
    	// 23:59 of the same day.
    	config.startTimeValue = share.getLong("start_time", new Date(113,1,1,0,0,0).getTime()); 
    	config.endTimeValue = share.getLong("end_time", new Date(113,1,1,23,59,0).getTime()); 
    	
    	// The long values are also stored as "yyyy-MM-dd'T'HH:mm:ss" text so both forms stay in
    	// the config.
    	config.startTime = Comm.getFormatDate(new SimpleDateFormat("yyyy-MM-dd'T'HH:mm:ss"), new Date(config.startTimeValue));
    	config.endTime = Comm.getFormatDate(new SimpleDateFormat("yyyy-MM-dd'T'HH:mm:ss"), new Date(config.endTimeValue));
    	
    	// read push device
    	share = getSharedPreferences("device_setting", MODE_PRIVATE);
    	Map<String, ?> map = share.getAll();
    	if(map.size()==0){
    	}else{
    		// A device is chosen when its mId, as a decimal string, is a key in "device_setting";
    		// the stored value is never read, only whether the key exists.
    		for(int i=0;i<MyApp.device_number;i++){
        		if(map.get(Integer.toString(MyApp.devices[i].mId))!=null){
        			MyApp.devices[i].isChoice = true;
        			config.choiceCount++;
        		}
        	}
    	}
	}
	
	/**
	 * Streams the APK at address to ipcLog/ipcamera_down.apk on the SD card, posting to
	 * update_handler: 2 when there is no SD card, 3 after each chunk, 4 when the byte count
	 * matches the reported length, 5 for a short download or any URL/IO error. If the user
	 * cancels, isUpdating is false and nothing is posted at all.
	 */
	private void downloadApk(final String address){
		new Thread(){
			public void run() {
				
				String sdcard = Comm.GetSDPath();
				// Without external storage there is nowhere to save the APK, so it fails early
				// with message 2 before opening any connection.
				if (sdcard == null){
					update_handler.sendEmptyMessage(2);
					return;
				}
				int count = 0;
				try{
					URL url = new URL(address);
					HttpURLConnection conn = (HttpURLConnection)url.openConnection();
					conn.connect();
					Log.d(tag,"HttpURLConnection ok!");
					
					// The Content-Length header, used both as the progress denominator and as the
					// completeness check at the end.
					int fileLength = conn.getContentLength();
					InputStream is = conn.getInputStream();
					
					String dirPath = sdcard + "/ipcLog/";
					File dir = new File(dirPath);
					if (!dir.exists()){
						dir.mkdir();
					}
					String apkPath = dirPath + "ipcamera_down.apk";
					File apkFile = new File(apkPath);
					FileOutputStream fos = new FileOutputStream(apkFile);
					
					int ch;
					byte[] buf = new byte[1024];
					
					while((ch = is.read(buf)) > 0){
						count += ch;
						// Float division keeps the percent from truncating to 0; with a length of
						// 2048, the first 1024-byte chunk gives 1024/2048*100 = 50.
						update_progress = (int)((float)count/fileLength*100);
						update_handler.sendEmptyMessage(3);
						fos.write(buf,  0,  ch);
						// Checked after the write, so cancelling stops within one 1024-byte chunk
						// and leaves a partial file on disk.
						if (!isUpdating){
							break;
						}
					}
					fos.close();
					is.close();
					conn.disconnect();
					
					// Success needs both that no one cancelled and that every promised byte came
					// in; a stream that ends early becomes message 5.
					if (isUpdating && count == fileLength){
						update_handler.sendEmptyMessage(4);
					}else if(isUpdating){
						update_handler.sendEmptyMessage(5);
					}
				}catch(MalformedURLException e){
					e.printStackTrace();
					update_handler.sendEmptyMessage(5);
				}catch(IOException e){
					e.printStackTrace();
					update_handler.sendEmptyMessage(5);
				}
			} 
		}.start();
	}
	
	/**
	 * Runs on the UI thread after message 4; it checks that the file exists and is signed like
	 * this app, opens the system package installer on it, then ends the process.
	 */
	private void installApk(){
		String sdcard = Comm.GetSDPath();
		if (sdcard == null){
			Toast.makeText(CActiveMessage.this, "安装失败，请检查sd卡！", Toast.LENGTH_LONG).show();
			return;
		}
		
		File apkFile = new File(sdcard+"/ipcLog/ipcamera_down.apk");
		if(!apkFile.exists()){
			Toast.makeText(CActiveMessage.this, "安装失败，文件不存在！", Toast.LENGTH_LONG).show();
			return;
		}
		// A file whose signatures don't match this app is deleted so it can't be offered again,
		// and the user is told the file is invalid.
		if(!isSignedAsThisApp(apkFile)){
			apkFile.delete();
			Toast.makeText(CActiveMessage.this, "安装失败，文件无效！", Toast.LENGTH_LONG).show();
			return;
		}
		Intent intent = new Intent();
		intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
		//执行动作
		intent.setAction(Intent.ACTION_VIEW);
		//执行的数据类型 
		intent.setDataAndType(Uri.parse("file://"+apkFile.toString()),"application/vnd.android.package-archive");	    			
		CActiveMessage.this.startActivity(intent);
		// Kills the whole process right after starting the installer, so no code placed after this
		// call runs.
		System.exit(0);
	}
	
	/**
	 * Returns true only when the archive parses, has the same package name as this app, and its
	 * signature set equals the app's own set.
	 */
	private boolean isSignedAsThisApp(File apk){
		try{
			PackageManager pm = getPackageManager();
			PackageInfo own = pm.getPackageInfo(getPackageName(), PackageManager.GET_SIGNATURES);
			PackageInfo archive = pm.getPackageArchiveInfo(apk.getAbsolutePath(), PackageManager.GET_SIGNATURES);
			// Any missing piece of package data counts as not matching instead of throwing further
			// down.
			if (archive == null || archive.signatures == null || archive.signatures.length == 0
					|| own.signatures == null || !getPackageName().equals(archive.packageName)){
				return false;
			}
			List<Signature> ownList = Arrays.asList(own.signatures);
			List<Signature> archiveList = Arrays.asList(archive.signatures);
			// containsAll both ways compares the two signature sets as sets, so order doesn't
			// matter; an archive carrying one extra or one missing signature fails.
			return ownList.containsAll(archiveList) && archiveList.containsAll(ownList);
		}catch(PackageManager.NameNotFoundException e){
			e.printStackTrace();
			return false;
		}
	}
	
	public void onCreate(Bundle savedInstanceState) {
		Log.d(tag, "onCreate");
		super.onCreate(savedInstanceState);
	}
	
	public void onResume() {
		Log.d(tag, "onResume");
		super.onResume();
	}
	
	protected void onPause() {
		super.onPause();
		Log.d(tag, "onPause AlarmInformationReceiver unregister");
    }

	/**
	 * Static so native code can call it without an instance; it runs logcat once to copy the DEBUG
	 * and AndroidRuntime lines from the current log buffer into a timestamped file under ipcLog on
	 * the SD card.
	 */
	public static void onNativeCrashed() {
		Log.e("crashed", "crashed here (native trace should follow after the Java trace)");
		String sdpath = Comm.GetSDPath();
		if (sdpath == null) return;
		SimpleDateFormat format = new SimpleDateFormat("yyyyMMdd-HHmmss");
		String name = Comm.getFormatDate(format, new Date());
		String filename = sdpath + "/ipcLog/ipc.crashlog-"+name+".txt";
		// -d dumps the buffer and exits and -f writes to the file; the time part of the name, such
		// as 20240101-120000 in the yyyyMMdd-HHmmss format, keeps each crash in its own file.
		String log = "logcat -d -f " + filename + " -s DEBUG AndroidRuntime";
		Log.d("tag", log);

		File dir = new File(sdpath + "/ipcLog/");
		if (!dir.exists()) {
			dir.mkdir();
		}
		try {
			Runtime.getRuntime().exec(log);
		} catch (IOException e) {		
			e.printStackTrace();
		}
	}
	
	/**
	 * Only acts when auto-login is on after a push: it finds the device whose serial matches the
	 * pushed "PushSn" and connects to it by id on the pushed channel.
	 */
	public void connectDeviceByID() {
		if(MyApp.isAutoLogin) {
			int index = -1;
			for(int i=0; i<MyApp.device_number; i++){
				// The loop never breaks, so if several devices share a serial the last one wins;
				// index holds the device's mId, not its array position.
				if(MyApp.devices[i].mSn.equals(MyApp.mPushBundle.getString("PushSn"))){
					index = MyApp.devices[i].mId;
				}
			}
			if(index == -1) {
				Toast.makeText(this, R.string.not_found_sn, Toast.LENGTH_LONG).show();
				MyApp.isAutoLogin = false;
			} else {
				// The channel comes as text in the bundle and is parsed as a decimal int before it
				// is passed to the native side.
				int ch = Integer.parseInt(MyApp.mPushBundle.getString("PushChannel"));
                ConnectDeviceByID(index, ch);
			}
		}
	}
	
	/**
	 * Must run before any native callback or thread posts to this activity, since it creates the
	 * three handlers and registers this activity with CMessageManager as the target for network
	 * results.
	 */
	public void PreActivity() {
		canceled = false;
		
		//注册网络查询回调句柄
		CMessageManager.GetInstance().SetActive(this);
		
		//升级相关的回调
		update_handler = new Handler(){
			@Override
			public void handleMessage(Message msg){
				// Update steps in the order they happen: 1 offers the update, 3 moves the bar, and
				// exactly one of 2, 4 or 5 ends a download that wasn't cancelled.
				switch(msg.what){
				case 3:
					if (update_dialog != null && update_dialog.isShowing()){
						update_dialog.setProgress(update_progress);
					}
					break;
				case 2:
					if (update_dialog != null && update_dialog.isShowing()){
						update_dialog.dismiss();
					}
					Toast.makeText(CActiveMessage.this, "下载失败，请检查sd卡！", Toast.LENGTH_LONG).show();
					break;
				case 4:
					Log.d(tag,"update over!");
					if (update_dialog != null && update_dialog.isShowing()){
						update_dialog.dismiss();
					}
					// The download dialog is dismissed before installApk, because installApk ends
					// the process right after launching the installer.
					installApk();
					break;
				case 5:
					if (update_dialog != null && update_dialog.isShowing()){
						update_dialog.dismiss();
					}
					Toast.makeText(CActiveMessage.this, "下载更新出错！", Toast.LENGTH_LONG).show();
					break;
				case 1:{
					AlertDialog.Builder dialog = new AlertDialog.Builder(CActiveMessage.this);
					// The sender must attach a CUpdateInfo as msg.obj; its release notes fill the
					// dialog and its file address feeds downloadApk.
					final CUpdateInfo info = (CUpdateInfo)msg.obj;
					dialog.setMessage(info.m_ReleaseNotes)
					.setTitle(getString(R.string.update_title))
					.setCancelable(false)
					.setPositiveButton(getString(R.string.download), new DialogInterface.OnClickListener(){
						public void onClick(DialogInterface dialog, int id) {
							dialog.dismiss();
							// Set before the download thread starts, so that thread's first check
							// already sees true.
							isUpdating = true;
							update_dialog = new ProgressDialog(CActiveMessage.this);
							update_dialog.setTitle("正在下载");
							update_dialog.setMessage("请稍后...");
							update_dialog.setProgressStyle(ProgressDialog.STYLE_HORIZONTAL);
							update_dialog.setCancelable(false);
							
							update_dialog.setButton(DialogInterface.BUTTON_NEUTRAL, getString(R.string.cancel), new DialogInterface.OnClickListener() {
								public void onClick(DialogInterface dialog, int whichButton) {
									Log.e(tag, "update download cancel!");
									// Only clears the flag; the download thread notices it after
									// its current chunk and stops without posting a result.
									isUpdating = false;
									dialog.dismiss();
								}
							});
							update_dialog.show();
							//开启一个线程下载文件
							downloadApk(info.m_FileAddr);
						} 
					}).setNegativeButton(getString(R.string.next_time), new DialogInterface.OnClickListener(){
						public void onClick(DialogInterface dialog,
								int which) {   
							dialog.dismiss();
						}
					}); 
					// Showing a dialog on a finishing activity would fail for lack of a valid
					// window, so the offer is dropped in that case.
					if (!CActiveMessage.this.isFinishing()) {
						dialog.create().show();
					}
					break; }
				default:
				break;
				}
			}
		};
		
		// Progress dialog protocol: 0 must come first because it is what creates mpDialog, and
		// cases 2 to 7 use mpDialog without a null check.
		myHandler = new Handler() {
			public void handleMessage(Message msg) {
				switch (msg.what) {
				case 0: {
					mpDialog = new ProgressDialog(CActiveMessage.this);
					// arg1 picks the dialog style: 1 gives a 0-100 horizontal bar with a Cancel
					// button, 0 a spinner without one, and any other value leaves the default
					// style.
					if (msg.arg1 == 1) {
						mpDialog.setProgressStyle(ProgressDialog.STYLE_HORIZONTAL);
						mpDialog.setMax(100);
						mpDialog.setProgress(0);
						mpDialog.setSecondaryProgress(50);
						mpDialog.setTitle("see1000");
						mpDialog.setIcon(R.drawable.icon);
						mpDialog.setButton(DialogInterface.BUTTON_NEUTRAL,getString(R.string.cancel),
								new DialogInterface.OnClickListener() {
									public void onClick(DialogInterface dialog,int whichButton) {
										Log.e("start", "click");
										canceled = true;
										// Cancel disables its own button so a second tap can't
										// call OnCancel again, and it re-enables the device list
										// that was disabled when an item was tapped.
										Button cancelButton = mpDialog.getButton(DialogInterface.BUTTON_NEUTRAL);
										cancelButton.setEnabled(false);
										if(list_view!=null){
											list_view.setEnabled(true);
										}
										MyApp.isAutoLogin = false;
										dialog.cancel();
										// Auto-login is cleared first so the aborted push
										// connection isn't retried; then the native side is told
										// to stop.
										OnCancel();
										Log.e("end", "click");
									}
					
								});
					}else if (msg.arg1 == 0) {
						mpDialog.setProgressStyle(ProgressDialog.STYLE_SPINNER);
					}
					mpDialog.setMessage("");
					mpDialog.setIndeterminate(false);
					mpDialog.setCancelable(false);
				}
					break;
				case 1:
					if (mpDialog != null){
						if(!isFinishing())
						{
							Log.e("tag", "MSG_PROCESS_SHOW");
							mpDialog.show();
						}
					}
					break;
				case 2:
					// Assumes message 0 already created mpDialog.
					mpDialog.cancel();
					break;
				case 3:
					mpDialog.setTitle(R.string.app_name);
					break;
				case 4:
				{
					// arg2 picks the status label and arg1 holds the error code; for example arg2
					// 103 with arg1 5 shows the connect-error text plus " [Err:5]". An arg2 value
					// with no case leaves the message unchanged.
					switch (msg.arg2) {
					case 100:
					{
						String errString = getString(R.string.STR_COMPLETE);
						mpDialog.setMessage(errString + MakeErrMsg(msg.arg1));
					} 
					break;
					case 101: {
						String errString = getString(R.string.STR_CONNECT_ING);
						mpDialog.setMessage(errString + MakeErrMsg(msg.arg1));
					}
					break;
					case 102: {
						String errString = getString(R.string.STR_CONNECT_OK);
						mpDialog.setMessage(errString + MakeErrMsg(msg.arg1));
					}
					break;
					case 103: {
						String errString = getString(R.string.STR_CONNCET_ERROR);
						mpDialog.setMessage(errString + MakeErrMsg(msg.arg1));
					}
					break;
					case 104: {
						String errString = getString(R.string.STR_LOGIN_ING);
						mpDialog.setMessage(errString + MakeErrMsg(msg.arg1));
					}
					break;
					case 105: {
						String errString = getString(R.string.STR_LOGIN_OK);
						mpDialog.setMessage(errString + MakeErrMsg(msg.arg1));
					}
					break;
					case 106: {
						String errString = getString(R.string.STR_LOGIN_ERROR);
						mpDialog.setMessage(errString + MakeErrMsg(msg.arg1));
					}
					break;
					case 107: {
						String errString = getString(R.string.STR_GETGROUP_ING);
						mpDialog.setMessage(errString + MakeErrMsg(msg.arg1));
					}
					break;
					case 108: {
						String errString = getString(R.string.STR_GETGROUP_OK);
						mpDialog.setMessage(errString + MakeErrMsg(msg.arg1));
					}
					break;
					case 109: {
						String errString = getString(R.string.STR_GETGROUP_ERROR);
						mpDialog.setMessage(errString + MakeErrMsg(msg.arg1));		
					}
					break;
					case 110: {
						String errString = getString(R.string.STR_GETDEVICE_ING);
						mpDialog.setMessage(errString + MakeErrMsg(msg.arg1));
					}
					break;
					case 111: {
						String errString = getString(R.string.STR_GETDEVICE_OK);
						mpDialog.setMessage(errString + MakeErrMsg(msg.arg1));
					}
					break;
					case 112: {
						String errString = getString(R.string.STR_GETDEVICE_ERROR);
						mpDialog.setMessage(errString + MakeErrMsg(msg.arg1));
					}
					break;
					case 113: {
						String errString = getString(R.string.STR_GETUSERINFO_ING);
						mpDialog.setMessage(errString + MakeErrMsg(msg.arg1));
					}
					break;
					case 114: {
						String errString = getString(R.string.STR_GETUSERINFO_OK);
						mpDialog.setMessage(errString + MakeErrMsg(msg.arg1));
					}
					break;
					case 115: {
						String errString = getString(R.string.STR_GETUSERINFO_ERROR);
						mpDialog.setMessage(errString + MakeErrMsg(msg.arg1));
					}
					break;
					case 116: {
						String errString = getString(R.string.STR_GETCONNECTINFO_ING);
						mpDialog.setMessage(errString + MakeErrMsg(msg.arg1));
					}
					break;
					case 117: {
						String errString = getString(R.string.STR_GETCONNECTINFO_OK);
						mpDialog.setMessage(errString + MakeErrMsg(msg.arg1));
					}
					break;
					case 118: {
						String errString = getString(R.string.STR_GETCONNECTINFO_ERROR);
						mpDialog.setMessage(errString + MakeErrMsg(msg.arg1));
					}
					break;
					case 119: {
						String errString = getString(R.string.STR_DEVICE_CONNECT_ING);
						mpDialog.setMessage(errString + MakeErrMsg(msg.arg1));
					}
					break;
					case 120: {
						String errString = getString(R.string.STR_DEVICE_CONNECT_OK);
						mpDialog.setMessage(errString + MakeErrMsg(msg.arg1));
					}
					break;
					case 121: {
						String errString = getString(R.string.STR_DEVICE_CONNECT_ERROR);
						mpDialog.setMessage(errString + MakeErrMsg(msg.arg1));
					}
					break;
					case 122: {
						String errString = getString(R.string.STR_CERTIFICATION_ING);
						mpDialog.setMessage(errString + MakeErrMsg(msg.arg1));
					}
					break;
					case 123: {
						String errString = getString(R.string.STR_CERTIFICATION_OK);
						mpDialog.setMessage(errString + MakeErrMsg(msg.arg1));
					}
					break;
					case 124: {
						String errString = getString(R.string.STR_CERTIFICATION_ERROR);
						mpDialog.setMessage(errString + MakeErrMsg(msg.arg1));
					}
					break;
					case 125: {
						String errString = getString(R.string.STR_GETDEVICE_INFO_ING);
						mpDialog.setMessage(errString + MakeErrMsg(msg.arg1));
					}
					break;
					case 126: {
						String errString = getString(R.string.STR_GETDEVICE_INFO_OK);
						mpDialog.setMessage(errString + MakeErrMsg(msg.arg1));
					}
					break;
					case 127: {
						String errString = getString(R.string.STR_GETDEVICE_INFO_ERROR);
						mpDialog.setMessage(errString + MakeErrMsg(msg.arg1));
					}
					break;
					case 128: {
						String errString = getString(R.string.STR_GETVIDEO_ING);
						mpDialog.setMessage(errString + MakeErrMsg(msg.arg1));
					}
					break;
					case 129: {
						String errString = getString(R.string.STR_GETVIDEO_OK);
						mpDialog.setMessage(errString + MakeErrMsg(msg.arg1));
					}
					break;
					case 130: {
						String errString = getString(R.string.STR_GETVIDEO_ERROR);
						mpDialog.setMessage(errString + MakeErrMsg(msg.arg1));
					}
					break;
					case 131: {
						String errString = getString(R.string.STR_CHANNEL);
						mpDialog.setMessage(errString + MakeErrMsg(msg.arg1));
					}
					break;
					case 132: {
						String errString = getString(R.string.STR_GETTRAFFIC_ING);
						mpDialog.setMessage(errString + MakeErrMsg(msg.arg1));
					}
					break;
					case 133: {
						String errString = getString(R.string.STR_GETTRAFFIC_OK);
						mpDialog.setMessage(errString + MakeErrMsg(msg.arg1));
					}
					break;
					case 134: {
						String errString = getString(R.string.STR_GETTRAFFIC_ERROR);
						mpDialog.setMessage(errString + MakeErrMsg(msg.arg1));
					}
					break;
					case 136: {
						String errString = getString(R.string.STR_ARMOR_ERROR);
						mpDialog.setMessage(errString + MakeErrMsg(msg.arg1));
					}
					break;
					case 137: {
						String errString = getString(R.string.STR_DISARMOR_ERROR);
						mpDialog.setMessage(errString + MakeErrMsg(msg.arg1));
					}
					break;
					case 138: {
						String errString = getString(R.string.STR_ARMOR_ING);
						mpDialog.setMessage(errString + MakeErrMsg(msg.arg1));
					}
					break;
					case 139: {
						String errString = getString(R.string.STR_ARMOR_OK);
						mpDialog.setMessage(errString + MakeErrMsg(msg.arg1));
					}
					break;
					case 140: {
						String errString = getString(R.string.STR_DISARMOR_ING);
						mpDialog.setMessage(errString + MakeErrMsg(msg.arg1));
					}
					break;
					case 141: {
						String errString = getString(R.string.STR_DISARMOR_OK);
						mpDialog.setMessage(errString + MakeErrMsg(msg.arg1));
					}
					break;
					case 148: {
						String errString = getString(R.string.STR_CER_FAIL);
						mpDialog.setMessage(errString + MakeErrMsg(msg.arg1));
					}
					break;
					case 147: {
						String errString = getString(R.string.STR_CONECT_OUTTIME);
						mpDialog.setMessage(errString + MakeErrMsg(msg.arg1));						
					}
					break;
					case 149:
					{
						String errString = getString(R.string.STR_GETARM_FAIL);
						mpDialog.setMessage(errString + MakeErrMsg(msg.arg1));							
					}
					break;
					case 150:
					{
						String errString = getString(R.string.STR_GETONLINE_FAIL);
						mpDialog.setMessage(errString + MakeErrMsg(msg.arg1));							
					}
					break;
					case 162: {
						String errString = getString(R.string.STR_AGAIN_CONNECT);
						mpDialog.setMessage(errString + MakeErrMsg(msg.arg1));	
						
					}
					break;
					case 163: {
						String errString = getString(R.string.STR_USERORPASS_ERROR);
						mpDialog.setMessage(errString + MakeErrMsg(msg.arg1));	
					}
					break;
					case 164: {
						String errString = getString(R.string.STR_GET_DEVICE_TRANSFER_CONFIG_ING);
						mpDialog.setMessage(errString + MakeErrMsg(msg.arg1));	
					}
					break;
					case 165: {
						String errString = getString(R.string.STR_GET_DEVICE_TRANSFER_CONFIG_OK);
						mpDialog.setMessage(errString + MakeErrMsg(msg.arg1));	
					}
					break;
					case 166: {
						String errString = getString(R.string.STR_GET_DEVICE_TRANSFER_CONFIG_FAIL);
						mpDialog.setMessage(errString + MakeErrMsg(msg.arg1));	
					}
					break;
					}
				}
				break;
				case 5:
					mpDialog.setIcon(msg.arg1);
					break;

				case 6:
					mpDialog.setProgressStyle(msg.arg1);
					break;

				case 7:
					mpDialog.setProgress(msg.arg1);
					break;
				case 8:
					Intent intent;
					// arg1 chooses the next screen: 0 main (and clears MyApp caches), 1 list, 2
					// channel, 3 play; any other value starts nothing.
					switch(msg.arg1){
						case 1:
							intent = new Intent(CActiveMessage.this,CListActivity.class);
							startActivity(intent);
							break;
						case 3:
							intent = new Intent(CActiveMessage.this,CPlayActivity.class);
							startActivity(intent);
							break;
						case 0:
							intent = new Intent(CActiveMessage.this,CActivityMain.class);
							startActivity(intent);
							MyApp.clear(); //清空缓存
							break;
						case 2: 
							Log.e("chn", "chn goto channel");
							intent = new Intent(CActiveMessage.this,CChnActivity.class);
							startActivity(intent);					
					}
					// This activity finishes after every message 8, even when arg1 matched no
					// screen.
					finish();
					break;
				case 11:
					// pv is never assigned in this class, so only a subclass that sets it can send
					// message 11.
					pv.Flash();
					break;	
				case 30:
					String str = null;
					// SaveDeviceToken returns 0 for success; any other code shows the save-failed
					// toast.
					if(msg.arg1 == 0)
						str = "保存设置成功！";
					else
						str = "保存设置失败！";
					
					Toast.makeText(getApplicationContext(),  str, Toast.LENGTH_LONG).show();
					break;
				}
			}
		};
		
		// Device list protocol, in order: 8 resets the list and creates a new ListView, each 9
		// adds one row, and 10 binds the adapter and adds the view to the layout.
		list_hander = new Handler(){
			@Override
			public void handleMessage(Message msg) {
				switch(msg.what){
					case 8:
						list_layout = (LinearLayout)findViewById(R.id.LinearLayout_For_List);
						list_view = new ListView(CActiveMessage.this);
						// The old ListView is removed here, but the new one only appears when
						// message 10 adds it.
						list_layout.removeAllViewsInLayout();
						list = new ArrayList<Map<String, Object>>();
						break;
					case 9:{
						CListMessageDef message = (CListMessageDef)msg.obj;
						
						Map<String, Object> ListViewMap = new HashMap<String, Object>();
						ListViewMap.put("title", message.m_title);//设置名称
						ListViewMap.put("info", message.m_text);
						// m_type picks the icon: 0 folder, 1 DVS, 2 device; only devices get a
						// status label, where 0 is unknown, 1 online and any other value offline.
						if(2 == message.m_type)
						{
							ListViewMap.put("img", R.drawable.device);//设置图标
							if(message.IsOnline == 0)
							{
								ListViewMap.put("status", getString(R.string.unknown));
							}
							else if(message.IsOnline == 1)
							{
								ListViewMap.put("status", getString(R.string.online));
							}
							else
							{
								ListViewMap.put("status", getString(R.string.offline));
							}
						}
						if(0 == message.m_type)
						{
							ListViewMap.put("img", R.drawable.folder);//设置图标
						}
						if(1 == message.m_type)
						{
							ListViewMap.put("img", R.drawable.dvs);//设置图标
						}							
						// A type outside 0 to 2 still adds a row, just without an icon.
						list.add(ListViewMap);
					}
					break;
				    case 10:
						// The four keys map in order onto the four view ids in R.layout.list; a
						// missing "status" key leaves that view empty.
						SimpleAdapter listItemAdapter = new SimpleAdapter(CActiveMessage.this, list, R.layout.list,
								new String[]{"title", "info", "img", "status"},
								new int[]{R.id.title, R.id.info, R.id.ImageView_list, R.id.status}
						);
						list_view.setAdapter(listItemAdapter);
						list_view.setOnItemClickListener(new AdapterView.OnItemClickListener(){
							public void onItemClick(AdapterView<?> parent, View view,
									final int position, long id) {
								
								// Disabled right away so a second tap can't start another
								// GotoGroup while the first runs; the dialog Cancel or the tip
								// branch below turns it back on.
								list_view.setEnabled(false);
								Map<String, Object> temp = (Map<String, Object>)parent.getItemAtPosition(position);
								
								String str = temp.get("title").toString();
						    	String info = (String)temp.get("info");
						    	
						    	CPlayActivity.deviceName = str;
						    	
						    	// The icon resource id put in the row by message 9 doubles as the
						    	// row's type, so it is compared with R.drawable.device below.
						    	int icon_id = Integer.parseInt(temp.get("img").toString());
						    	
						    	// A device row with no info text can't be opened, so it shows a
						    	// tip and turns the list back on instead of calling native code.
						    	if(icon_id == R.drawable.device && info == null){
						    		list_view.setEnabled(true);
						    		Toast.makeText(getApplicationContext(), R.string.tip, Toast.LENGTH_SHORT).show();
						    		return;
						    	}

						    	 // GotoGroup gets the row position, the same order the rows were
						    	 // added by message 9, and runs off the UI thread because the
						    	 // native call can block.
						    	 new Thread(){
						    		 public void run(){
						    			 GotoGroup(position);
						    		 }
						    	 }.start();
								}
						}
						);
						list_layout.addView(list_view);
						break;
					}
				}

		};
	}
	
	public boolean onKeyDown(int keyCode, KeyEvent event) 
	{
		  // Back is consumed and sent to native OnCancel instead of the default back handling, so
		  // this activity stays open until native code posts message 8.
		  if (keyCode == KeyEvent.KEYCODE_BACK) 
		  {   
				OnCancel();
				return true;   
		  }
		  return super.onKeyDown(keyCode, event);
	}
}
