package com.hm.Ipcamera;

import android.content.Intent;
import android.os.Bundle;
import android.util.Log;

public class CChnActivity extends CActiveMessage {
	private static final String tag = "CChnActivity";

	@Override
	public void onCreate(Bundle savedInstanceState) {
		Log.v("android", "play Activity create!!");
		super.onCreate(savedInstanceState);

		PreActivity();

		this.setContentView(R.layout.channel);
		OnDlgInitOK();

		MyApp.curActivity = "CChnActivity";

		connectDeviceByID();

	}

	@Override
	public void onNewIntent(Intent intent) {
		super.onNewIntent(intent);
		Log.d(tag, "CChnActivity::onNewIntent");
		connectDeviceByID();
	}

	static {
		System.loadLibrary("ipcamera");
	}

}
