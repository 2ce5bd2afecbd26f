/*
 * Installs itself as the process-wide handler for uncaught exceptions. On a crash it shows a toast
 * and appends a report to a per-day file under /sdcard/ipcLog/. Init must be called once: it saves
 * the previous default handler, installs this one, creates the log folder and deletes the file
 * from exactly seven days earlier. A report holds the crash time, the app version string, the
 * Build fields and the stack trace.
 */
package com.hm.Ipcamera;

import android.content.Context;
import android.os.Build;
import android.os.Looper;
import android.util.Log;
import android.widget.Toast;

import java.io.BufferedWriter;
import java.io.File;
import java.io.FileWriter;
import java.io.IOException;
import java.io.PrintWriter;
import java.io.StringWriter;
import java.lang.reflect.Field;
import java.text.SimpleDateFormat;
import java.util.Calendar;
import java.util.Date;

public class MyCrashHandler implements Thread.UncaughtExceptionHandler {
    public final String TAG = "CrashHandler";

    /** 系统默认的UncaughtException处理类 */
    private Thread.UncaughtExceptionHandler mDefaultHandler;
    /** CrashHandler实例 */
    private static MyCrashHandler myCrashErr;
    /** 程序的Context对象 */
    private Context context;

    private static Boolean MYLOG_WRITE_TO_FILE = true;// 是否将错误信息写入日志文件

    private SimpleDateFormat fileFormatter = new SimpleDateFormat("yyyy-MM-dd");

    private SimpleDateFormat crashFormatter = new SimpleDateFormat("yyyy-MM-dd HH:mm:ss:SSS");
    private String MYLOGFILEName = "Log";
    private String MYLOG_PATH_SDCARD_DIR = "/sdcard/ipcLog/";
    private int SDCARD_LOG_FILE_SAVE_DAYS = 7;

    /** 保证只有一个CrashHandler实例 */
    private MyCrashHandler() {

    }

    /**
     * 获取CrashHandler实例 ,单例模式
     */
    public static MyCrashHandler getInstance() {
        if (myCrashErr == null) {
            myCrashErr = new MyCrashHandler();
            return myCrashErr;
        } else {
            return myCrashErr;
        }
    }

    /**
     * 该方法只可调用一次
     */
    public void Init(Context context) {
        this.context = context;
        // 获取系统默认的UncaughtException处理器
        mDefaultHandler = Thread.getDefaultUncaughtExceptionHandler();
        // 设置该CrashHandler为程序的默认处理器
        Thread.setDefaultUncaughtExceptionHandler(this);

        createPath();
        delFile();
    }

    /**
     * 当UncaughtException发生时会转入该重写的方法来处理
     */
    @Override
    public void uncaughtException(Thread thread, Throwable ex) {
        // handleException returns false for every input, so whenever a previous handler was saved
        // the crash goes on to it; the pause-and-kill branch runs only when there was none.
        if (!handleException(ex) && mDefaultHandler != null) {
            // 交给系统默认的异常处理器来处理
            mDefaultHandler.uncaughtException(thread, ex);
        } else {
            try {
                // The three-second pause leaves the toast thread time to show its message before
                // the process is killed.
                Thread.sleep(3000);
            } catch (InterruptedException e) {
                Log.e(TAG, "error : ", e);
            }
            android.os.Process.killProcess(android.os.Process.myPid());
            System.exit(1);
        }
    }

    /**
     * 自定义错误处理,显示提示并保存错误信息.
     *
     * @return 始终返回false
     */
    private boolean handleException(Throwable ex) {
        if (ex == null) {
            return false;
        }
        // 使用Toast来显示异常信息
        new Thread() {
            @Override
            public void run() {
                // A toast needs a thread with a Looper, so this thread prepares one and then loops
                // to keep the toast alive.
                Looper.prepare();
                Toast.makeText(context, context.getString(R.string.STR_PROGRAM_EXCEPTION), Toast.LENGTH_LONG).show();
                Looper.loop();
            }
        }.start();
        // 保存错误报告到sdcard卡中
        if(MYLOG_WRITE_TO_FILE) {
            saveErrInfoToFile(ex);
        }
        return false;
    }

    private String getErrorInfo(Throwable ex) {
        StringWriter writer = new StringWriter();
        PrintWriter pw = new PrintWriter(writer);
        ex.printStackTrace(pw);
        pw.close();
        return writer.toString();
    }

    /**
     * 获取设备信息
     */
    private String getMobileInfo() {
        StringBuffer sb = new StringBuffer();
        try {
            // 通过反射获取系统的硬件信息

            Field[] fields = Build.class.getDeclaredFields();
            // Build's fields are static, so get(null) reads them; an exception from any field ends
            // the loop, keeping what was appended so far.
            for (Field field : fields) {
                field.setAccessible(true);
                sb.append(field.getName() + "=" + field.get(null).toString());
                sb.append("\n");
            }
        } catch (Exception e) {
            e.printStackTrace();
        }
        return sb.toString();
    }

    /**
     * 获取当前版本名字
     */
    private  String getVersionInfo(){
        return context.getString(R.string.app_version);
    }

    private void createPath() {

        File dirFile = new File(MYLOG_PATH_SDCARD_DIR);
        if (!dirFile.exists()) {
            dirFile.mkdir();
        }
    }

    private void saveErrInfoToFile(Throwable ex) {
        Date dt = new Date();
        String date = fileFormatter.format(dt);
        String time = crashFormatter.format(dt);
        // All crashes on one day share a file named by the date pattern followed by Log, as in
        // yyyy-MM-ddLog, opened in append mode.
        File dirFile = new File(MYLOG_PATH_SDCARD_DIR, date + MYLOGFILEName);
        /**
         * 拼接错误信息
         * 时间
         * 软件版本信息
         * 手机硬件信息
         * 错误内容
         */
        StringBuilder sb = new StringBuilder();
        sb.append(time).append("\n");

        sb.append(getVersionInfo()).append("\n");

        sb.append(getMobileInfo());

        sb.append(getErrorInfo(ex));

        try {
            FileWriter fw = new FileWriter(dirFile, true);
            try {
                BufferedWriter bw = new BufferedWriter(fw);
                bw.write(sb.toString());
                bw.newLine();

                // Closing the BufferedWriter flushes it; the finally block also closes the
                // FileWriter when writing fails.
                bw.close();
            } finally {
                fw.close();
            }
        } catch (IOException e) {
            e.printStackTrace();
        }
    }

    /**
     * 删除日志文件
     */
    public void delFile() {
        // Only the file named for the day exactly seven days back is deleted; files older than
        // that are left in place.
        String needDelFile = fileFormatter.format(getDateBefore());
        File file = new File(MYLOG_PATH_SDCARD_DIR, needDelFile + MYLOGFILEName);
        if (file.exists()) {
            file.delete();
        }
    }

    /**
     * 得到SDCARD_LOG_FILE_SAVE_DAYS天数前的日期
     */
    private Date getDateBefore() {
        Date d = new Date();
        Calendar now = Calendar.getInstance();
        now.setTime(d);
        // Calendar is lenient by default, so a day below 1 rolls back into the previous month: day
        // 3 minus 7 gives -4, which becomes day 26 of a 30-day previous month.
        now.set(Calendar.DATE, now.get(Calendar.DATE) - SDCARD_LOG_FILE_SAVE_DAYS);
        return now.getTime();
    }

}
