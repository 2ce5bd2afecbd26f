/*
 * Holds process-wide state in static fields, such as the group and device tables, counts and app
 * data, and prepares it when the application starts. onCreate runs appInit first and then installs
 * the crash handler. clear resets the tables and config and relies on appInit having created
 * rootGroups and appData. CheckNetWork reads the current connection, records it through the
 * synchronized wifiState accessors and passes the same value to the native SaveWifiState. logWrite
 * can start logcat writing to external storage.
 */
package com.hm.Ipcamera;

import android.app.Application;
import android.content.Context;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.os.Bundle;
import android.util.Log;

import com.hm.Ipcamera.Comm.Comm;
import com.hm.Ipcamera.Data.AppData;
import com.hm.Ipcamera.Data.TreeBean;

import java.io.File;
import java.io.IOException;
import java.text.SimpleDateFormat;
import java.util.ArrayList;

public class MyApp extends Application {
    private static final String tag = "MyApp";

    private static final String JTAG = "JTAG";

    public static AppData appData;

    public static boolean getted = false;
    public static int group_number = 0;//分组数量
    public static int device_number = 0;//设备数量
    public static TreeBean[] groups = null;//分组列表
    public static TreeBean[] devices = null;//设备列表
    public static int[] m_devices_pid = null;
    public static ArrayList<TreeBean> rootGroups = null;




    public static String curActivity = "";
    public static String curDeviceSn = "";//当前播放时设备序号

    public static Bundle mPushBundle = null;//推送消息内容
    public static boolean isAutoLogin = false;
    static
    {
        System.loadLibrary("ipcamera");
    }
    public static boolean isNeedUpdatePushSet = false;
    public MyApp()
    {
        MYLOG_DIR="/ipcLog/";
        LOG_FILTER=" -s DEBUG AndroidRuntime";
    }
    private final String MYLOG_DIR;
    private final String LOG_FILTER;
    private int wifiState;
    public synchronized void setWifiState(int state)
    {
        Log.d(JTAG, "setWifiState==>" + state);
        wifiState = state;
    }

    public synchronized int getWifiState()
    {
        return wifiState;
    }

    public void appInit()
    {
        appData = new AppData();
        wifiState = 2;//默认采用3g下的平台连接
        rootGroups = new ArrayList<TreeBean>();
        try {
            // A failure to read the token is only printed, and config.token keeps whatever value
            // it had.
            appData.config.token = Comm.getToken(this);
        } catch (IOException e) {
            e.printStackTrace();
        }
    }

    public static void clear()
    {
        getted = false;
        groups = null;
        devices = null;
        m_devices_pid = null;
        rootGroups.clear();
        group_number = 0;
        device_number = 0;
        appData.config.clear();
    }

    public boolean CheckNetWork()
    {
        ConnectivityManager cm = (ConnectivityManager) this.getSystemService(Context.CONNECTIVITY_SERVICE);

        NetworkInfo networkINFO = cm.getNetworkInfo(ConnectivityManager.TYPE_WIFI);
        NetworkInfo mobNetInfo = cm.getNetworkInfo(ConnectivityManager.TYPE_MOBILE);

        // Wi-Fi wins when both are connected. With no connection the state still becomes 2, the
        // same as mobile, and only this case returns false.
        if (networkINFO!=null&&networkINFO.isConnected())
        {
            setWifiState(1);
            SaveWifiState(1);
            return true;
        }
        else if(mobNetInfo!=null&&mobNetInfo.isConnected())
        {
            setWifiState(2);
            SaveWifiState(2);
            return true;
        }
        else
        {
            Log.d(JTAG, "Network is not connected");
            setWifiState(2);
            SaveWifiState(2);
        }
        return false;
    }

    public void logWrite(boolean isWrite){
        if(isWrite) {
                String rootPath = Comm.GetSDPath();
                if(rootPath!=null){
                    // With an SD root of R the log goes to R/ipcLog/ipc.log-<stamp>.txt, the stamp
                    // following the pattern yyyyMMdd-HHmmss; logcat's -s filter limits output to
                    // the DEBUG and AndroidRuntime tags.
                    String logLocation = rootPath  + MYLOG_DIR + "ipc.log"+ "-" + Comm.getFormatDate(new SimpleDateFormat("yyyyMMdd-HHmmss"), null)+".txt";

                    String command = "logcat -f " + logLocation + LOG_FILTER;
                    File file = new File(rootPath+ MYLOG_DIR);
                    if (!file.exists()) {
                        // mkdir creates only the last level, so the SD root itself must already
                        // exist.
                        file.mkdir();
                    }
                    try{
                        // The buffer is cleared first so the file starts with entries from this
                        // point on; neither started process is waited on.
                        Runtime.getRuntime().exec("logcat -c");
                    } catch(IOException e){
                        e.printStackTrace();
                    }

                    try{
                        Runtime.getRuntime().exec(command);
                    } catch(IOException e){
                        e.printStackTrace();
                    }
                }
        }
    }

    @Override
    public void onCreate() {
        super.onCreate();
        appInit();
        MyCrashHandler crashHandler = MyCrashHandler.getInstance();
        // 注册crashHandler
        crashHandler.Init(getApplicationContext());

        // Passing false makes logWrite do nothing, so no log file is written.
        logWrite(false);//Logcat保存到SD卡功能（关闭）
    }

    public native void SaveWifiState(int state);
}
