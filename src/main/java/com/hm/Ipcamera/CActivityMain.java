package com.hm.Ipcamera;

import android.app.ActivityManager;
import android.app.AlertDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.res.AssetManager;
import android.os.Bundle;
import android.util.Log;
import android.view.KeyEvent;
import android.view.Menu;
import android.view.View;
import android.widget.Button;
import android.widget.CheckBox;
import android.widget.EditText;
import android.widget.ImageButton;
import android.widget.PopupWindow;
import android.widget.Toast;

import com.hm.Ipcamera.Receivers.PSBroadcastReceiver;

import java.io.IOException;
import java.io.InputStream;
import java.util.List;

public class CActivityMain extends CActiveMessage {

	private static final String tag = "CActivityMain";

	private EditText et_username = null;
	private EditText et_password = null;
	private String str_username = null;
	private String str_password = null;
	boolean bSave = false;
	private Button botton_login = null;
	private Button botton_exit = null;
	private CheckBox cb_save = null;

	// 定义PopupWindow 和下来箭头.
	private ImageButton mDropDown = null;
	private PopupWindow popViewForUsers;
	private String[][] mUsers = null;// 保存用户名和密码.

	private static int createCount = 0;

	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);

		Log.d(tag, "CActivityMain onCreate: " + getTaskId());

		createCount++;

		PreActivity();

		if (1 == createCount)
			mainInit();

		MyApp.curActivity = "CActivityMain";

		setContentView(R.layout.main);

		SharedPreferences saveLogin = getSharedPreferences(
				getString(R.string.app_name), MODE_PRIVATE);
		str_username = saveLogin.getString("user_name", "");
		str_password = saveLogin.getString("pass_word", "");
		bSave = saveLogin.getBoolean("bSave", false);

		et_username = (EditText) findViewById(R.id.EditText_UserName);
		et_password = (EditText) findViewById(R.id.EditText_PassWord);
		cb_save = (CheckBox) findViewById(R.id.bSave);

		if (bSave) {
			et_username.setText(str_username);
			et_password.setText(str_password);
			cb_save.setChecked(bSave);
		}
		autoLogin();

		botton_login = (Button) findViewById(R.id.Button_Login);
		// 点击登录进行登录验证

		botton_exit = (Button) findViewById(R.id.Button_exit);

		botton_login.setOnClickListener(new View.OnClickListener() {
			public void onClick(View v) {
				String strName = et_username.getText().toString();
				String strPwd = et_password.getText().toString();
				if (strName.equals("") || strPwd.equals("")) {
					Toast.makeText(getApplicationContext(),
							getString(R.string.STR_LOGIN_INPUT),
							Toast.LENGTH_SHORT).show();
					return;
				}
				MyApp.isNeedUpdatePushSet = true;
				MyApp.appData.config.userName = strName;

				String appName = CActivityMain.this
						.getString(R.string.app_name);
				SharedPreferences sharedPreferences = getSharedPreferences(
						appName, Context.MODE_PRIVATE);

				// 保存数据
				sharedPreferences.edit()
						.putString("user_name", et_username.getText().toString())
						.putString("pass_word", cb_save.isChecked() ? et_password.getText().toString() : "")
						.putBoolean("bSave", cb_save.isChecked()).commit();

				new Thread() {
					@Override
					public void run() {
						login(et_username.getText().toString(), et_password
								.getText().toString());
					}
				}.start();
			}
		});

		botton_exit.setOnClickListener(new View.OnClickListener() {
			public void onClick(View v) {
				ShowExitAlertDialog();
			}
		});
	}

	@Override
	public void onNewIntent(Intent intent) {
		super.onNewIntent(intent);
		Log.d(tag, "CActivityMain::onNewIntent");
		autoLogin();
	}

	public void mainInit() {
		SetVersion(getString(R.string.app_version).substring(8));
		InitJni();

		SharedPreferences prefs = getSharedPreferences(
				"com.hm.Ipcamera_preferences", Context.MODE_PRIVATE);
		boolean isStart = false;
		if (null != prefs) {
			isStart = prefs.getBoolean("push_setting", false);
		}

		if (isStart && !getServiceStatus(this, "com.hm.Ipcamera.Services.PushService")) {
			Log.w(tag, "");
			Intent i = new Intent();
			i.setAction(PSBroadcastReceiver.ACTION_OPEN_PUSHSERVICE);
			sendBroadcast(i);
		}
		CheckSpeexEncodeCapacity();
		if (!MyApp.isAutoLogin) {
			new Thread() {
				@Override
				public void run() {
					CUpdateInfo pUpdateData = new CUpdateInfo();
					// 6: an update is available
					if (6 == CheckUpdate(pUpdateData)) {
						Log.e("update", "have update!");
						CMessageManager.GetInstance().setUpdateMessage(
								pUpdateData);
					} else {
						Log.e("update", "have not update!");
					}
				}
			}.start();
		}
		boolean isconnectnet = ((MyApp) getApplication()).CheckNetWork();

		if (!isconnectnet) {
			ShowAlarm();
		}
	}

	private void ShowExitAlertDialog() {
		new AlertDialog.Builder(CActivityMain.this)
				.setTitle(getString(R.string.STR_TIPS))
				.setCancelable(false)
				.setMessage(getString(R.string.STR_EXIT_ALERT))
				.setPositiveButton(getString(R.string.STR_YES),
						new DialogInterface.OnClickListener() {
							@Override
							public void onClick(DialogInterface dialog,
									int which) {
								CloseSpeex();
								System.exit(0);
							}
						})
				.setNegativeButton(R.string.STR_NO,
						new DialogInterface.OnClickListener() {

							@Override
							public void onClick(DialogInterface dialog,
									int which) {
								dialog.cancel();
							}
						}).create().show();
	}

	public void ShowAlarm() {
		AlertDialog.Builder builder = new AlertDialog.Builder(this);
		builder.setMessage(R.string.net_tip)
				.setCancelable(false)
				.setPositiveButton(R.string.net_tip_yes,
						new DialogInterface.OnClickListener() {
							public void onClick(DialogInterface dialog, int id) {

								Intent intent = new Intent(
										android.provider.Settings.ACTION_WIRELESS_SETTINGS);
								startActivity(intent);

							}
						})
				.setNegativeButton(R.string.net_tip_no,
						new DialogInterface.OnClickListener() {
							public void onClick(DialogInterface dialog, int id) {
								dialog.cancel();
							}
						});
		AlertDialog alert = builder.create();
		alert.show();
	}

	@Override
	public boolean onKeyDown(int keyCode, KeyEvent event) {
		boolean bRes = true;
		switch (keyCode) {
		case KeyEvent.KEYCODE_BACK:
			ShowExitAlertDialog();
			break;
		default:
			bRes = super.onKeyDown(keyCode, event);
		}
		return bRes;
	}

	@Override
	public boolean onCreateOptionsMenu(Menu menu) {
		return false;
	}

	public void autoLogin() {
		if (!MyApp.isAutoLogin) {
			return;
		}
		if (str_username.equals("") || str_password.equals("")) {
			Toast.makeText(getApplicationContext(),
					getString(R.string.STR_LOGIN_INPUT), Toast.LENGTH_SHORT)
					.show();
			MyApp.isAutoLogin = false;
		} else {
			MyApp.appData.config.userName = str_username;
			new Thread() {
				@Override
				public void run() {
					login(str_username, str_password);
				}
			}.start();
		}
	}

	public int CheckSpeexEncodeCapacity() {
		AssetManager assets = getAssets();
		InputStream in = null;
		try {
			in = assets.open("audio_test.pcm");
		} catch (IOException e) {
			e.printStackTrace();
		}

		byte[] buf = new byte[1600];
		try {
			in.read(buf);
		} catch (IOException e) {
			e.printStackTrace();
		}

		try {
			in.close();
		} catch (IOException e) {
			e.printStackTrace();
		}

		OnCheckSpeexEncodeCapacity(buf, buf.length);
		return 0;
	}

	private boolean getServiceStatus(Context ctx, String serviceName) {
		boolean bFound = false;
		ActivityManager am = (ActivityManager) ctx
				.getSystemService(Context.ACTIVITY_SERVICE);

		List<ActivityManager.RunningServiceInfo> services = am.getRunningServices(100);
		Log.d(tag, "running service num : " + services.size());
		for (int i = 0; i < services.size(); i++) {
			if (serviceName
					.equals(services.get(i).service.getClassName())) {
				bFound = true;
				break;
			}
		}
		return bFound;
	}

	public native void InitJni();

	public native void login(String user, String pwd);

	public native void SetVersion(String version);

	public native void SetLoginDlgOK();

	public native int CheckUpdate(CUpdateInfo pUpdateData);

	public native void OnCheckSpeexEncodeCapacity(byte[] encode_data,
			int data_len);

	static {
		System.loadLibrary("ipcamera");
	}

}
