/*
 * Holds a time of day as a millisecond timestamp in mValue and edits it in a dialog with a 24-hour
 * TimePicker filled from that value. On OK, the picked hour and minute go onto a fixed calendar
 * day, are stored in mValue and persisted as a long under the key if the change listener agrees,
 * and then the owning SettingActivity refreshes its summaries. The start value comes from storage
 * or from the XML default parsed as a long.
 */
package com.hm.Ipcamera;

import android.content.Context;
import android.content.SharedPreferences;
import android.content.res.TypedArray;
import android.preference.DialogPreference;
import android.util.AttributeSet;
import android.util.Log;
import android.view.View;
import android.widget.TimePicker;

import java.util.Date;

public class StartTimePreference extends DialogPreference{
	
	private static final String tag = "TimePreference";
	
	TimePicker mPicker=null;
	/**
	 * This starting value is replaced once onSetInitialValue runs.
	 */
	public long mValue=new Date(113, 1, 1, 0, 0, 0).getTime();
	
	public SettingActivity sa;
	
	public StartTimePreference(Context ctxt, AttributeSet attrs) {
		super(ctxt, attrs);		
		setDialogLayoutResource(R.layout.time_preference);
		Log.d(tag, "TimePreference create");
	}

	@Override 
	protected void onBindDialogView(View v) {
		super.onBindDialogView(v);
		mPicker = (TimePicker) v.findViewById(R.id.id_time_setting);

		if (mPicker != null) {
			mPicker.setIs24HourView(true);
			Date date=new Date(mValue);

			mPicker.setCurrentHour(date.getHours());
			mPicker.setCurrentMinute(date.getMinutes());
		}
		Log.d(tag, "onBindDialogView");
	}

	@Override
	protected void onDialogClosed(boolean positiveResult) {
		super.onDialogClosed(positiveResult);

		if (positiveResult) {
			mPicker.clearFocus();

			// A fixed day keeps stored values differing only by hour and minute.
			Date date = new Date(113, 1 ,1, mPicker.getCurrentHour(), mPicker.getCurrentMinute(), 0);
			long newValue=date.getTime();
			// mValue changes before the listener is asked, so the summary shows the new time even
			// if the listener rejects it.
			mValue = newValue;

			if (callChangeListener(newValue)) {
				SharedPreferences.Editor editor = getEditor();

				editor.putLong(getKey(), newValue);
				editor.commit();
			}
			sa.notifyTimeSummary();
		}
		Log.d(tag, "onDialogClosed");
	}

	@Override
	protected Object onGetDefaultValue(TypedArray a, int index) {
		// The XML default must be a numeric string, since parseLong throws on anything else.
		mValue=Long.parseLong(a.getString(index));
		
		Log.d(tag, "onGetDefaultValue");
		return(mValue);
	}

	@Override protected void onSetInitialValue(boolean restoreValue, Object defaultValue) {
		long temp;
		if(restoreValue)
		{
			temp = getPersistedLong(1000000);
		}else{
			temp = Long.parseLong(defaultValue.toString());
		}
		setDefaultValue(temp);
		mValue = temp;
		
		Log.d(tag, "onSetInitialValue");
	}
	
}
