/*
 * Shows a preference screen loaded from an XML resource and reacts to its items. Toggling push
 * broadcasts an open or close action for the push service receiver, toggling receive-all swaps the
 * device item's summary, and clicking the device item opens the device tree for a result. Both
 * time preferences get this activity as a back-reference so they can refresh their "HH:MM"
 * summaries after their dialog closes. When the device tree returns RESULT_OK, the chosen device
 * ids are rewritten into the private "device_setting" store.
 */
package com.hm.Ipcamera;

import android.app.AlertDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.SharedPreferences;
import android.os.Bundle;
import android.preference.CheckBoxPreference;
import android.preference.Preference;
import android.preference.PreferenceActivity;
import android.util.Log;
import android.view.KeyEvent;

import com.hm.Ipcamera.Activity.DevicesTreeActivity;
import com.hm.Ipcamera.Receivers.PSBroadcastReceiver;

public class SettingActivity extends PreferenceActivity implements Preference.OnPreferenceChangeListener,Preference.OnPreferenceClickListener
{
    private static final String tag = "SettingActivity";
    
    private CheckBoxPreference push_setting;
    private CheckBoxPreference recv_all_device_setting;
    private Preference device_setting;
    private Preference about_setting;
    private StartTimePreference startTimePre;
    private EndTimePreference endTimePre;
    @Override
    public void onCreate(Bundle savedInstanceState)
    {
        super.onCreate(savedInstanceState);
        addPreferencesFromResource(R.xml.preferencesii);

        // Each lookup is cast to a concrete type and then given a listener, so the XML must
        // declare every one of these keys with a matching preference class, or onCreate throws.
        push_setting = (CheckBoxPreference)findPreference(getString(R.string.push_setting_item_key));
        recv_all_device_setting = (CheckBoxPreference)findPreference(getString(R.string.device_setting_recv_all_item_key));
        device_setting = findPreference(getString(R.string.device_setting_item_key));
        about_setting = findPreference(getString(R.string.about_setting_item_key));
        startTimePre = (StartTimePreference) findPreference(getString(R.string.time_setting_start_item_key));
        endTimePre = (EndTimePreference) findPreference(getString(R.string.time_setting_end_item_key));
        push_setting.setOnPreferenceChangeListener(this);
        recv_all_device_setting.setOnPreferenceChangeListener(this);
        device_setting.setOnPreferenceClickListener(this);
        about_setting.setOnPreferenceClickListener(this);
        startTimePre.setOnPreferenceChangeListener(this);
        endTimePre.setOnPreferenceChangeListener(this);
        // The initial summary follows the shared config rather than the checkbox's stored value.
        if(MyApp.appData.config.isRecvAll)
        {
            recv_all_device_setting.setSelectable(true);
            recv_all_device_setting.setChecked(true);
            device_setting.setSummary(R.string.recv_all_device);
        }else{
            // Shows chosen devices over all devices, e.g. choiceCount 3 and device_number 10 give
            // "3/10".
            device_setting.setSummary(MyApp.appData.config.choiceCount+"/"+MyApp.device_number);
        }
        // %tR formats the millisecond value as 24-hour hour and minute, e.g. a value at half past
        // seven shows "07:30".
        startTimePre.setSummary(String.format("%tR", startTimePre.mValue));
        endTimePre.setSummary(String.format("%tR", endTimePre.mValue));
        // Without this link the time preferences could not call notifyTimeSummary after a positive
        // close.
        startTimePre.sa = this;
        endTimePre.sa = this;
    }
    /**
     * Rebuilds both summaries from the current mValue fields, so the call must come after the
     * preference has stored its new value.
     */
    public void notifyTimeSummary(){
        startTimePre.setSummary(String.format("%tR", startTimePre.mValue));
        endTimePre.setSummary(String.format("%tR", endTimePre.mValue));
        
    }
    /**
     * Returns false for the device and about items, which are handled here, and true for any other
     * item.
     */
    public boolean onPreferenceClick(Preference preference)
    {
        Log.d(tag, "onPreferenceClick & key:"+preference.getKey());
        boolean result = false;
        if(preference == device_setting)
        {
            Intent intent = new Intent(this,DevicesTreeActivity.class);
            startActivityForResult(intent,0);  
        }else if(preference == about_setting){
            AlertDialog.Builder builder=new AlertDialog.Builder(this);  
            builder.setIcon(R.drawable.icon);
            builder.setTitle(R.string.about_setting_item);  
            builder.setMessage(R.string.app_version);  
            builder.setPositiveButton(R.string.STR_OK, new  DialogInterface.OnClickListener() {  
            public void onClick(DialogInterface dialog, int whichButton){  
               dialog.cancel();
                }  
            });   
            builder.create().show();  
        }else{
            result = true;
        }
        
        return result;
    }
    /**
     * Every change returns true, so each new value is accepted, including those passed through
     * callChangeListener by the time preferences.
     */
    public boolean onPreferenceChange(Preference preference, Object newValue)
    {
        Log.d(tag, "onPreferenceChange & key:"+preference.getKey());
        if(preference == push_setting)
        {
            if((Boolean)newValue == true)
            {
                Intent intent = new Intent();
                intent.setAction(PSBroadcastReceiver.ACTION_OPEN_PUSHSERVICE);
                sendBroadcast(intent);
            }else{
                Intent intent = new Intent();
                intent.setAction(PSBroadcastReceiver.ACTION_CLOSE_PUSHSERVICE);
                sendBroadcast(intent);
            }
        }
        else if(preference == recv_all_device_setting)
        {
            // The unchecked summary uses choiceCount as it stands; only a RESULT_OK return from
            // the device tree refreshes the stored selection.
            if((Boolean)newValue)
            {
                device_setting.setSummary(R.string.recv_all_device);
            }else{
                device_setting.setSummary(MyApp.appData.config.choiceCount+"/"+MyApp.device_number);
            }
        }
        return true;
    }
    
    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data)
    {
        Log.d(tag, "onActivityResult");
        // Only resultCode is checked; requestCode is ignored since the device tree is the one
        // request this screen starts.
        switch(resultCode)
        {
            // Only RESULT_OK stores the selection; any other result leaves it untouched.
            case RESULT_OK:
                device_setting.setSummary(MyApp.appData.config.choiceCount+"/"+MyApp.device_number);
                SharedPreferences.Editor editor = getSharedPreferences("device_setting", MODE_PRIVATE).edit();
                // Clearing first drops ids of devices that were deselected; each chosen device is
                // then stored under its id as text with the id as the value.
                editor.clear();
                for(int i = 0; i < MyApp.device_number; i++)
                {
                    if(MyApp.devices[i].isChoice)
                    {
                        editor.putInt(Integer.toString(MyApp.devices[i].mId), MyApp.devices[i].mId);
                    }
                }
                editor.commit();
                break;
            default:
                break;
        }
    }
    @Override
    public boolean onKeyDown(int keyCode, KeyEvent event)
    {
        boolean result;
        // Back always finishes with RESULT_OK and an empty intent; other keys keep the default
        // handling.
        if (keyCode == KeyEvent.KEYCODE_BACK) {  
            Intent data = new Intent();
            setResult(RESULT_OK,data);
            finish();  
            result = true;
          }else{
              result = super.onKeyDown(keyCode, event);
          }
        return result;
    }
    
    @Override
    public void onResume()
    {
        Log.d(tag, "onResume");
        super.onResume();
    }
    @Override
    protected void onPause()
    {
        super.onPause();
    }
}
