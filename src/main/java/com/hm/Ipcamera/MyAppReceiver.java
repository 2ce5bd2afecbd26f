/*
 * Reacts to broadcasts by telling the play screen about phone calls and by refreshing the stored
 * network type. An outgoing call sends message 28 to CPlayActivity's handler at once. Other
 * broadcasts register a shared call-state listener that sends the same message when the phone
 * rings. Both paths act only while isPlayActivity is true, and connectivity changes call
 * MyApp.CheckNetWork.
 */
package com.hm.Ipcamera;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.net.ConnectivityManager;
import android.os.Message;
import android.telephony.PhoneStateListener;
import android.telephony.TelephonyManager;
import android.util.Log;

public class MyAppReceiver extends BroadcastReceiver {

    private static final String JTAG = "JTAG";

    /**
     * Read by onReceive and by the static listener; neither sends anything while it is false.
     */
    public static boolean isPlayActivity = false;


    @Override
    public void onReceive(Context context, Intent intent) {

        final String action = intent.getAction();
        if(action.equals("android.intent.action.NEW_OUTGOING_CALL")){
            if(isPlayActivity)
            {
                Message m=new Message();
                m.what=28;
                CPlayActivity.hander.sendMessage(m);
            }
        }else{
            // Any other action, including connectivity changes, registers the call-state listener
            // while playing; the listener is shared, so registering again replaces it.
            if(isPlayActivity){
                TelephonyManager tm = (TelephonyManager) context.getSystemService(Context.TELEPHONY_SERVICE);
                tm.listen(listener, PhoneStateListener.LISTEN_CALL_STATE);
            }
        }

        // Checked apart from the branch above, so one connectivity broadcast can both register the
        // listener and refresh the network state.
        if(action.equals(ConnectivityManager.CONNECTIVITY_ACTION))
        {
            Log.d(JTAG, "Network status has changed");
            MyApp app = (MyApp)context.getApplicationContext();
            app.CheckNetWork();
        }
    }

    static PhoneStateListener listener = new PhoneStateListener(){
        @Override
        public void onCallStateChanged(int state, String incomingNumber) {
            super.onCallStateChanged(state, incomingNumber);
            switch(state){
                // Only the ringing state sends message 28, and only while the play screen is
                // active; other call states are ignored.
                case TelephonyManager.CALL_STATE_RINGING:{
                    if(isPlayActivity)
                    {
                        Message m=new Message();
                        m.what=28;
                        CPlayActivity.hander.sendMessage(m);
                    }
                    break;
                }
                default:
                    break;
            }
        }
    };
}
