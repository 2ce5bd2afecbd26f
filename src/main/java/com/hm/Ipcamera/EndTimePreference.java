/*
 * Provides a settings entry whose dialog shows a 24-hour TimePicker and stores the chosen time of
 * day as a long in shared preferences under the preference key. Saved values use the same fixed
 * year, month and day as the default, so only hour and minute differ between them. After a
 * confirmed choice it asks the SettingActivity in sa to refresh its summary, so sa must be set
 * before the dialog can close with a positive result.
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

public class EndTimePreference extends DialogPreference {
    TimePicker mPicker = null;
    public long mValue = new Date(113, 1, 1, 23, 59, 0).getTime();//默认时间23:59
    private static final String tag = "TimePreference";
    public SettingActivity sa;

    public EndTimePreference(Context context, AttributeSet attrs) {

        super(context, attrs);
        setDialogLayoutResource(R.layout.time_preference);
        Log.d(tag, "TimePreference create");
    }

    @Override
    protected void onBindDialogView(View view)
    {
        super.onBindDialogView(view);
        mPicker = (TimePicker)view.findViewById(R.id.id_time_setting);

        if(mPicker != null)
        {
            mPicker.setIs24HourView(true);
            Date dt = new Date(mValue);
            mPicker.setCurrentHour(dt.getHours());
            mPicker.setCurrentMinute(dt.getMinutes());
        }
        Log.d(tag, "onBindDialogView");
    }

    @Override
    protected void onDialogClosed(boolean positiveResult) {
        super.onDialogClosed(positiveResult);
        if (positiveResult) {
            mPicker.clearFocus();
            // Seconds are fixed at 0; the value is saved only if the change listener accepts it,
            // but mValue and the summary are updated either way.
            long time = new Date(113, 1, 1, mPicker.getCurrentHour(), mPicker.getCurrentMinute(),0).getTime();
            mValue = time;

            if (callChangeListener(time)) {
                SharedPreferences.Editor editor = getEditor();
                editor.putLong(getKey(), time);
                editor.commit();

            }
            sa.notifyTimeSummary();
        }
        Log.d(tag, "onDialogClosed");
    }

    @Override
    protected Object onGetDefaultValue(TypedArray a, int index) {
        mValue = Long.parseLong( a.getString(index) );
        Log.d(tag, "onGetDefaultValue");
        return (mValue);
    }

    @Override
    protected void onSetInitialValue(boolean restore, Object defaultValue) {
        // When restoring with nothing saved, the fallback is 1000000. When not restoring, a
        // default value must be given, since a null one fails on toString.
        long def =  restore ? getPersistedLong(1000000L) :  Long.parseLong( defaultValue.toString());
        setDefaultValue(def);
        mValue = def;
        Log.d(tag, "onSetInitialValue");
    }

}
