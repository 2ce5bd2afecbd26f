/*
 * Common Activity base that logs each resume under the "BaseActivity" tag and otherwise passes
 * lifecycle calls to the platform.
 */
package com.hm.Ipcamera.Activity;

import android.app.Activity;
import android.os.Bundle;
import android.util.Log;

public class BaseActivity extends Activity{
	private static final String tag = "BaseActivity";
	
	public void onCreate(Bundle sis){
		super.onCreate(sis);
	}
	
	public void onResume(){
		Log.d(tag, "onResume");
		super.onResume();
	}
	
	protected void onPause(){
		super.onPause();
	}
}
