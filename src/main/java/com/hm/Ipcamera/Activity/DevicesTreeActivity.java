/*
 * Shows the app's devices as a list where each tap toggles that device's selection flag and the
 * shared choice count in MyApp.appData.config. Rows come from DevicesTreeAdapter, which holds the
 * same TreeBean objects as MyApp.devices, so a flag changed here or from the menu shows in both.
 * The options menu selects all or inverts the selection across the first MyApp.device_number
 * devices, then redraws the list. Back returns RESULT_OK to the caller and closes the screen.
 */
package com.hm.Ipcamera.Activity;

import android.content.Intent;
import android.os.Bundle;
import android.util.Log;
import android.view.KeyEvent;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.widget.AdapterView;
import android.widget.ImageView;
import android.widget.ListView;

import com.hm.Ipcamera.Adapter.DevicesTreeAdapter;
import com.hm.Ipcamera.Data.TreeBean;
import com.hm.Ipcamera.MyApp;
import com.hm.Ipcamera.R;

public class DevicesTreeActivity extends BaseActivity{

	private static final String	tag = "DevicesTreeActivity";
	
	private ListView treeListView;
	private DevicesTreeAdapter adapter;
	
	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.tree_view);
		
		treeListView = (ListView)findViewById(R.id.id_tree_list);
		adapter = new DevicesTreeAdapter(this);
		treeListView.setAdapter(adapter);
		treeListView.setOnItemClickListener(new AdapterView.OnItemClickListener() {
			@Override
			public void onItemClick(AdapterView<?> parent, View v, int pos, long id) {
				TreeBean item = (TreeBean)parent.getItemAtPosition(pos);
				Log.d(tag, "Click name:"+ item.mName +" pos:"+ pos);
				
				// The row's check icon is found by id 100, the id the adapter gives each row's
				// check ImageView, and is changed in place with no adapter refresh. Example:
				// tapping a selected device drops choiceCount from 3 to 2 and hides its icon.
				if(item.isChoice){
					MyApp.appData.config.choiceCount--;
					item.isChoice = false;
					
					ImageView checkIcon = (ImageView)v.findViewById(100); 
					checkIcon.setVisibility(View.GONE);
				}else{
					MyApp.appData.config.choiceCount++;
					item.isChoice = true;
					
					ImageView checkIcon = (ImageView)v.findViewById(100); 
					checkIcon.setVisibility(View.VISIBLE);
				}
			}
		});
	}
	
	/**
	 * 创建选项菜单和按键
	 */
	@Override
	public boolean onCreateOptionsMenu(Menu menu) {
		getMenuInflater().inflate(R.menu.choice_device_menu, menu);
		return true;
	}
	
	public boolean onOptionsItemSelected(MenuItem item){
		boolean result = true;
		
		switch(item.getItemId()){
		case R.id.item_choice_all:
			for(int i=0; i<MyApp.device_number; i++){
				MyApp.devices[i].isChoice = true;
			}
			// The count is assigned rather than incremented, so it equals device_number whatever
			// was selected before.
			MyApp.appData.config.choiceCount = MyApp.device_number;
			adapter.notifyDataSetChanged();
			break;
		case R.id.item_inverse:
			// Each flag is flipped and the count moved by one the same way; with 5 devices and 2
			// selected, three are raised and two lowered, for a net change of +1.
			for(int i=0; i<MyApp.device_number; i++){
				if(MyApp.devices[i].isChoice){
					MyApp.devices[i].isChoice = false;
					MyApp.appData.config.choiceCount--;
				}else{
					MyApp.devices[i].isChoice = true;
					MyApp.appData.config.choiceCount++;
				}
			}
			adapter.notifyDataSetChanged();
			break;
		// Returning false for items not handled here lets the platform process them.
		default:
			result = false;
			break;
		}
		
		return result;
	}
	
	@Override
	public boolean onKeyDown(int keyCode, KeyEvent event) {
		boolean result;
		
		if(keyCode == KeyEvent.KEYCODE_BACK){
			// The empty Intent carries no data; the caller learns only that the screen closed with
			// RESULT_OK.
			setResult(RESULT_OK, new Intent());
			finish();
			result = true;
		}else{
			result = super.onKeyDown(keyCode, event);
		}
		
		return result;
	}
}
