/*
 * Lists stored alarm push messages from PushMsgProvider and lets the user dismiss all of them or
 * act on one. onCreate queries the provider, binds the cursor's time and message columns to rows
 * through a SimpleCursorAdapter, and registers a ContentObserver on the same URI; onDestroy
 * releases both. Each action is confirmed through showAlartDialog, deletes rows, and broadcasts
 * PushService.ACTION_UPDATE_NOTIFI with a "row" extra of 0 after clearing all or 1 after a single
 * message. Picking a message also puts its message, sn and channel into MyApp.mPushBundle, sets
 * auto-login and reopens the screen named by MyApp.curActivity before finishing.
 */
package com.hm.Ipcamera.Activity;

import android.app.AlertDialog;
import android.app.ListActivity;
import android.content.DialogInterface;
import android.content.Intent;
import android.database.ContentObserver;
import android.database.Cursor;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.util.Log;
import android.view.View;
import android.widget.Button;
import android.widget.ListView;
import android.widget.SimpleCursorAdapter;

import com.hm.Ipcamera.CActivityMain;
import com.hm.Ipcamera.CChnActivity;
import com.hm.Ipcamera.CListActivity;
import com.hm.Ipcamera.CPlayActivity;
import com.hm.Ipcamera.Comm.IDialogCallBack;
import com.hm.Ipcamera.Database.PushMsgProvider;
import com.hm.Ipcamera.MyApp;
import com.hm.Ipcamera.R;
import com.hm.Ipcamera.Services.PushService;

/**
 * 报警消息详细界面
 *
 */
public class NotificationDetailsActivity extends ListActivity implements View.OnClickListener{

	private static final String tag = "NotificationDetailsActivity";
	/**
	 * Message code matched in the handler's switch.
	 */
	private static final int EVENT_LOAD_DATA_COMPLETE = 1;
	
	private Button m_btnIgnoreAll;
	private Handler m_handler;
	private SimpleCursorAdapter m_adapter;
	/**
	 * Owned by this activity and closed in onDestroy.
	 */
	private Cursor m_cursor;
	private MyContentObserver m_observer;
	
	
	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		Log.d(tag, "<---- ENTER " + tag + " ENTER ---->" + this.getTaskId());
		setContentView(R.layout.notification_details_activity);
		
		// Must run before the listener is set, or m_btnIgnoreAll is still null.
		initialization();
		Log.d(tag, "   [initialization finish]");
		m_btnIgnoreAll.setOnClickListener(this);
		// The handler is made first because the observer is built with it and reports on its
		// thread.
		registerHandler();
		m_observer = new MyContentObserver(m_handler);
		// Passing true also reports changes to URIs below PUSH_MESSAGE_URI.
		getContentResolver().registerContentObserver(PushMsgProvider.PUSH_MESSAGE_URI, true, m_observer);
		Log.d(tag, "   [create and register ContentObserver finish:"+ m_observer +"]");
		m_cursor = getDataFromDatabase();
		// The query can return null; then no adapter is set and the list stays empty.
		if(m_cursor != null){
			m_adapter = new SimpleCursorAdapter(this, R.layout.notification_details_list_row, m_cursor, 
					new String[] { "time", "message" }, new int[] { R.id.id_tv_time, R.id.id_tv_msg });
			setListAdapter(m_adapter);
		}
		Log.d(tag, "   [get data from database finish:"+ m_cursor +"]");
	}
	
	@Override
	public void onDestroy(){
		super.onDestroy();
		
		// Pairs with the registration in onCreate so the observer stops receiving changes once the
		// activity is gone.
		getContentResolver().unregisterContentObserver(m_observer);
		m_observer = null;
		Log.d(tag, "   [unregister ContentObserver finish]");
		if(m_cursor != null){
			m_cursor.close();
			m_cursor = null;
		}
		Log.d(tag, "   [close cursor finish]");
		Log.d(tag, "<---- LEAVE " + tag + " LEAVE ---->");
	}
	
	/**
	 * 当选择"全部忽略"按钮时删除数据库中所有数据
	 */
	@Override
	public void onClick(View v) {
		
		if(v.getId() == R.id.btn_ignore_all){
			// The OK callback runs only after the dialog has been dismissed.
			showAlartDialog("\u63d0\u793a", "\u662f\u5426\u5ffd\u7565\u6240\u6709\u62a5\u8b66\u6d88\u606f\uff1f", new IDialogCallBack() {
				
				@Override
				public void onClickOK() {
					// A null selection deletes every row under the URI.
					getContentResolver().delete(PushMsgProvider.PUSH_MESSAGE_URI, null, null);
					Intent intent = new Intent();
					intent.putExtra("row", 0);
					intent.setAction(PushService.ACTION_UPDATE_NOTIFI);
					sendBroadcast(intent);
				}
				
				@Override
				public void onClickCancel() {

				}
			});
		}
	}
	
	/**
	 * 点击某条列表项，确认后删除该消息并跳转到实时视频
	 * 
	 */
	@Override
	public void onListItemClick(ListView l, View v, int position, long id) {
		// For a cursor adapter the item is its cursor moved to this row; it is captured so the OK
		// callback can read the row's columns later.
		final Cursor cursor = (Cursor) l.getItemAtPosition(position);
		
		showAlartDialog("\u63d0\u793a", "\u662f\u5426\u67e5\u770b\u5b9e\u65f6\u89c6\u9891\uff1f", new IDialogCallBack() {
			
			@Override
			public void onClickOK() {
				// The selection names the row's _id, so only this message is deleted.
				String selection = "_id=" + cursor.getString(cursor.getColumnIndex("_id"));
				getContentResolver().delete(PushMsgProvider.PUSH_MESSAGE_URI, selection, null);
				Intent intent = new Intent();
				intent.putExtra("row", 1);
				intent.setAction(PushService.ACTION_UPDATE_NOTIFI);
				sendBroadcast(intent);
				Bundle data = new Bundle();
				data.putString("PushContent", cursor.getString(cursor.getColumnIndex("message")));
				data.putString("PushSn", cursor.getString(cursor.getColumnIndex("sn")));
				data.putString("PushChannel", cursor.getString(cursor.getColumnIndex("channel")));
				MyApp.mPushBundle = data;
				MyApp.isAutoLogin = true;
				
				Log.e(tag, "curActivity = " + MyApp.curActivity);
				
				Intent i = null;
				
				// curActivity is matched by simple class name; any other value falls back to
				// CActivityMain.
				if(MyApp.curActivity.equals("CActivityMain")){
					i = new Intent(NotificationDetailsActivity.this, CActivityMain.class);
				}else if(MyApp.curActivity.equals("CListActivity")){
					i = new Intent(NotificationDetailsActivity.this, CListActivity.class);
				}else if(MyApp.curActivity.equals("CChnActivity")){
					i = new Intent(NotificationDetailsActivity.this, CChnActivity.class);
				}else if(MyApp.curActivity.equals("CPlayActivity")){
					i = new Intent(NotificationDetailsActivity.this, CPlayActivity.class);
				}
				else{
					i = new Intent(NotificationDetailsActivity.this, CActivityMain.class);
				}
				
				// NEW_TASK allows a start outside the usual task, and CLEAR_TOP with SINGLE_TOP
				// brings an existing instance of the target to the front, removing activities
				// above it, instead of making a new one.
				i.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
				i.addFlags(Intent.FLAG_ACTIVITY_SINGLE_TOP);
				i.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
				startActivity(i);
				
				// Finishing keeps this screen from staying behind the reopened one.
				NotificationDetailsActivity.this.finish();
			}
			
			@Override
			public void onClickCancel() {

			}
		});
	}
	
	/**
	 * 定义ContentObserver观察者内部类
	 *
	 */
	private class MyContentObserver extends ContentObserver{

		/**
		 * The handler decides the thread on which onChange runs.
		 */
		public MyContentObserver(Handler handler) {
			super(handler);
		}

		@Override
		public void onChange(boolean selfChange) {
			super.onChange(selfChange);
		}
	}
	
	private void initialization(){
		m_btnIgnoreAll = (Button) findViewById(R.id.btn_ignore_all);
	}
	
	private Cursor getDataFromDatabase(){
		return getContentResolver().query(PushMsgProvider.PUSH_MESSAGE_URI, null, null, null, null);
	}
	
	private void registerHandler(){
		// Created in onCreate, so it binds to the main thread's looper.
		m_handler = new Handler(){
			@Override
			public void handleMessage(Message msg) {
				switch(msg.what){
				case EVENT_LOAD_DATA_COMPLETE:
					
					break;
				}
			}
		};
	}
	
	/**
	 * Only the positive button calls back; the negative button has a null listener, so cancel just
	 * closes the dialog and onClickCancel is not called from here.
	 */
	private void showAlartDialog(String title, String message, final IDialogCallBack callback){
		AlertDialog.Builder builder = new AlertDialog.Builder(this);
		builder.setTitle(title);
		builder.setPositiveButton("\u786e\u5b9a", new DialogInterface.OnClickListener() {
			
			@Override
			public void onClick(DialogInterface dialog, int which) {
				dialog.dismiss();
				callback.onClickOK();
			}
		});
		builder.setNegativeButton("\u53d6\u6d88", null);
		builder.setMessage(message);
		builder.show();
	}
}
