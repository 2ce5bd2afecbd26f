/*
 * Builds the device list rows in code instead of from a layout. The constructor copies references
 * to the first MyApp.device_number entries of MyApp.devices, so the row count is fixed then, while
 * flag changes on those objects show on the next getView. Each row is a horizontal LinearLayout of
 * device icon, name and check icon, and its ViewHolder is kept in the view's tag so recycled rows
 * reuse their children.
 */
package com.hm.Ipcamera.Adapter;

import android.content.Context;
import android.util.TypedValue;
import android.view.Gravity;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.hm.Ipcamera.Data.TreeBean;
import com.hm.Ipcamera.MyApp;
import com.hm.Ipcamera.R;

import java.util.ArrayList;

public class DevicesTreeAdapter extends BaseAdapter{

	private Context  context;
	private ArrayList<TreeBean> deviceList;
	/**
	 * Shared by every name TextView; weight 1.0 makes the name take the spare width, pushing the
	 * check icon to the row's end.
	 */
	private LinearLayout.LayoutParams lp;
	
	public DevicesTreeAdapter(Context context){
		this.context = context;
		lp = new LinearLayout.LayoutParams(android.view.ViewGroup.LayoutParams.WRAP_CONTENT,
				android.view.ViewGroup.LayoutParams.WRAP_CONTENT, 1.0f);
		deviceList = new ArrayList<TreeBean>();
		for(int i=0; i<MyApp.device_number; i++){
			deviceList.add(MyApp.devices[i]);
		}
	}
	
	@Override
	public int getCount() {
		return deviceList.size();
	}

	@Override
	public Object getItem(int pos) {
		return deviceList.get(pos);
	}

	@Override
	public long getItemId(int pos) {
		// Position doubles as the id, so ids are not stable across list changes.
		return pos;
	}

	@Override
	public View getView(int pos, View convertView, ViewGroup parent) {
		TreeBean item = deviceList.get(pos);
		ViewHolder holder;
		
		// A row is built only when no recycled view is given; padding values are in pixels.
		if(convertView == null){
			convertView = new LinearLayout(context);
			((LinearLayout)convertView).setGravity(Gravity.CENTER_VERTICAL);
			convertView.setPadding(0, 5, 10, 5);
			holder = new ViewHolder();
			addHolder(convertView, holder);
			convertView.setTag(holder);
		}else{
			holder = (ViewHolder)convertView.getTag();
		}
		
		holder.name.setText(item.mName);
		// Visibility is set both ways because a recycled row keeps its previous state.
		if(item.isChoice){
			holder.checkIcon.setVisibility(View.VISIBLE);
		}else{
			holder.checkIcon.setVisibility(View.GONE);
		}
		
		return convertView;
	}

	/**
	 * Add order fixes the left-to-right order of icon, name and check icon.
	 */
	private void addHolder(View view, ViewHolder holder){
		((ViewGroup)view).addView(holder.icon);
		((ViewGroup)view).addView(holder.name);
		((ViewGroup)view).addView(holder.checkIcon);
	}
	
	class ViewHolder{
		ImageView icon;
		TextView name;
		ImageView checkIcon;
		
		public ViewHolder(){
			icon = new ImageView(context);
			name = new TextView(context);
			checkIcon = new ImageView(context);
			
			name.setLayoutParams(lp);
			name.setTextSize(TypedValue.COMPLEX_UNIT_DIP, 16);
			
			icon.setBackgroundResource(R.drawable.device);
			checkIcon.setBackgroundResource(R.drawable.choice);
			// The fixed id DevicesTreeActivity passes to findViewById to reach this icon.
			checkIcon.setId(100);
		}
	}
}
