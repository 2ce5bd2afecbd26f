/*
 * Acts as one shared bridge that turns calls into Android Messages for the UI. Progress, view and
 * list calls go to the handlers of the CActiveMessage given to SetActive, and play-screen events
 * go to the static handler in CPlayActivity. It also plays 16-bit mono 8000 Hz PCM through one
 * lazily created AudioTrack. Microphone audio is read on a background thread and each 160-byte
 * chunk goes to the native SetAudio. SetActive must run before any method that reads m_active, and
 * StartRecord before StopRecord, because they share the static recorder, buffer and running flag.
 */
package com.hm.Ipcamera;

import android.media.AudioFormat;
import android.media.AudioManager;
import android.media.AudioRecord;
import android.media.AudioTrack;
import android.media.MediaRecorder;
import android.os.Message;
import android.util.Log;

/**
 * 消息管理器
 */
public class CMessageManager {
    static {
        System.loadLibrary("ipcamera"); //加载库文件！
    }

    private static CMessageManager m_instance = null;   //消息管理器指针
    /**
     * Static, so one registered receiver serves the whole process; every method that dereferences
     * it throws NullPointerException until SetActive has been called.
     */
    private static CActiveMessage m_active;             //活动管理器

    public static CMessageManager GetInstance() {
        if (m_instance == null) {
            m_instance = new CMessageManager();
        }
        return m_instance;
    }

    private CMessageManager() {
    }

    private static AudioTrack audioTrack;      //声音输出
    /**
     * 声音输出
     */
    public void PlayAudio(byte[] buf) {
        Log.e("======_________audio:" + buf.length, "======_________audio:" + buf.length);
        // The track is built and started only on the first call and then kept; later calls just
        // stream the bytes into it.
        if (audioTrack == null) {
            // Same format as CAudioPlay: 8000 Hz, mono, 16-bit PCM, streamed.
            audioTrack = new AudioTrack(AudioManager.STREAM_MUSIC, 8000,
                    AudioFormat.CHANNEL_CONFIGURATION_MONO, AudioFormat.ENCODING_PCM_16BIT,
                    AudioTrack.getMinBufferSize(8000, AudioFormat.CHANNEL_CONFIGURATION_MONO,
                            AudioFormat.ENCODING_PCM_16BIT), AudioTrack.MODE_STREAM);
            audioTrack.play();
        }
        audioTrack.write(buf, 0, buf.length);
    }


    //声音输入处理
    protected static AudioRecord m_in_rec;
    protected static int m_in_buf_size;
    protected static byte[] m_in_bytes;
    /**
     * Volatile so the recording thread sees StopRecord clearing it without any locking.
     */
    protected static volatile boolean m_keep_running;
    //声音输入开始
    public void StartRecord() {
        m_in_buf_size = AudioRecord.getMinBufferSize(8000,
                AudioFormat.CHANNEL_CONFIGURATION_MONO, AudioFormat.ENCODING_PCM_16BIT);
        m_in_rec = new AudioRecord(MediaRecorder.AudioSource.MIC, 8000,
                AudioFormat.CHANNEL_CONFIGURATION_MONO, AudioFormat.ENCODING_PCM_16BIT,
                m_in_buf_size);

        // 160 bytes is 80 16-bit samples, which at 8000 samples per second is 10 ms of audio per
        // read.
        m_in_bytes = new byte[160];
        m_keep_running = true;
        Log.e("~~~~", "=====StartRecord in!");

        Thread recordingThread = new Thread() {
            public void run() {

                Log.e("~~~~", "=====StartRecord thread run!");
                m_in_rec.startRecording();
                while (m_keep_running) {
                    // The same array is reused for every read, so SetAudio's data stays valid only
                    // until the next read overwrites it; reads returning 0 or a negative error
                    // code are skipped.
                    if (m_in_rec.read(m_in_bytes, 0, 160) > 0) {
                        // Rechecked after the blocking read so that a chunk read after StopRecord
                        // cleared the flag is not passed on.
                        if (m_keep_running) {
                            SetAudio(m_in_bytes);
                        }
                    }
                }
            }
        };
        recordingThread.start();
    }

    //声音输入停止
    public void StopRecord() throws InterruptedException {

        // Recording is stopped before the flag is cleared. The one-second sleep gives the reader
        // thread time to see the flag and leave its loop before the recorder is released.
        m_in_rec.stop();
        m_keep_running = false;
        try {
            Thread.sleep(1000);
        } catch (Exception e) {
            Log.d("sleep exceptions...\n", "");
        }
        m_in_rec.release();
    }

    public native char[] GetBmp();       //显示设置

    public native void SetAudio(byte[] buf);  //声音设置

    /**
     * 设置Message
     *
     * @param active 本地message活动管理器
     */
    public void SetActive(CActiveMessage active) {
        m_active = active;
    }

    /**
     * 进度条操作
     *
     * @param text  进度条提示符
     * @param begin 进度条状态
     */
    public void setProcessMessage(int text, boolean begin) {
        // Queues begin (what 0), then title (3) only when begin is true, then text (4) and show
        // (1) on the same handler, which handles them in that order; the text message carries the
        // given id in arg2 and 0 in arg1.
        setProcessBegin(begin);
        if (begin == true) {
            setProcessTitle();
        }
        setProcessText(text, 0);
        setProcessShow();
    }

    public void setProcessShow() {
        Message m = new Message();
        m.what = 1;
        m_active.myHandler.sendMessage(m);
    }

    public void setProcessBegin(boolean begin) {
        Message m = new Message();
        m.what = 0;
        if (begin == true) {
            m.arg1 = 1;
        } else {
            m.arg1 = 0;
        }
        m_active.myHandler.sendMessage(m);
    }

    public void setProcessEnd() {
        Message m = new Message();
        m.what = 2;
        m_active.myHandler.sendMessage(m);
    }

    public void setProcessText(int text, int int_text) {
        Message m = new Message();
        m.what = 4;
        m.arg2 = text;
        m.arg1 = int_text;
        m_active.myHandler.sendMessage(m);
    }

    public void setProcessTitle() {
        Message m = new Message();
        m.what = 3;
        m_active.myHandler.sendMessage(m);
    }

    public void setProcessPos(int pos) {
        Message m = new Message();
        m.what = 7;
        m.arg1 = pos;
        m_active.myHandler.sendMessage(m);
    }

    public void setViewToLogin() {
        Message m = new Message();
        m.what = 8;
        m.arg1 = 0;
        m_active.myHandler.sendMessage(m);
    }

    public void setViewToList() {
        Message m = new Message();
        m.what = 8;
        m.arg1 = 1;
        // handleMessage runs the handler's code at once on the calling thread instead of queuing
        // it as setViewToLogin does with sendMessage; the other view switches and showChannelNum
        // do the same.
        m_active.myHandler.handleMessage(m);
    }

    public void setViewToChannal() {
        Message m = new Message();
        m.what = 8;
        m.arg1 = 2;
        m_active.myHandler.handleMessage(m);
    }

    public void setViewToPlay() {
        Message m = new Message();
        m.what = 8;
        m.arg1 = 3;
        m_active.myHandler.handleMessage(m);
    }

    public void setUpdateMessage(CUpdateInfo info) {
        Message m = new Message();
        m.what = 1;
        m.obj = info;
        m_active.update_handler.sendMessage(m);
    }

    public void clearList() {
        Message m = new Message();
        m.what = 8;
        m_active.list_hander.sendMessage(m);
    }

    public void addListItem(int type, String title, String text, int id) {
        Message m = new Message();
        CListMessageDef def = new CListMessageDef();
        // Only type 2 items get an online flag: id 1199 gives IsOnline 1, id 1200 or more gives 2;
        // other types keep CListMessageDef's own value, and the id itself is not stored.
        if (type == 2) {
            if (id < 1200)
                def.IsOnline = 1;
            else
                def.IsOnline = 2;
        }
        def.m_type = type;
        def.m_title = title;
        def.m_text = text;
        m.what = 9;
        m.obj = def;
        m_active.list_hander.sendMessage(m);
    }

    public void showList() {
        Message m = new Message();
        m.what = 10;
        m_active.list_hander.sendMessage(m);
    }

    public void showBitmap() {
        m_active.pv.Flash();
    }

    public void showChannelNum(int num) {
        Message m = new Message();
        m.what = 12;
        m.arg1 = num;
        m_active.myHandler.handleMessage(m);
    }

    public void ShowToastDialog(int code)
    {
        // Only codes 7 and 6 are forwarded, as what 14 and 15; any other code does nothing.
        if (code == 7) {
            Message m = new Message();
            m.what = 14;
            CPlayActivity.hander.sendMessage(m);
        } else if (code == 6) {
            Message m = new Message();
            m.what = 15;
            CPlayActivity.hander.sendMessage(m);
        }
    }

    public void DistributeMessage(int type, int int_value)
    {
        // Each listed type is sent on unchanged as the message's what; only type 22 carries
        // int_value, in arg1, so DistributeMessage(22, 5) sends what 22 with arg1 5, while
        // unlisted types are dropped.
        switch(type)
        {
            case 16:
            {
                Message m=new Message();
                m.what=16;
                CPlayActivity.hander.sendMessage(m);
                break;
            }
            case 17:
            {
                Message m=new Message();
                m.what=17;
                CPlayActivity.hander.sendMessage(m);
                break;
            }
            case 18:
            {
                Message m=new Message();
                m.what=18;
                CPlayActivity.hander.sendMessage(m);
                break;
            }
            case 19:
            {
                Message m=new Message();
                m.what=19;
                CPlayActivity.hander.sendMessage(m);
                break;
            }
            case 26:
            {
                Message m=new Message();
                m.what=26;
                CPlayActivity.hander.sendMessage(m);
                break;
            }

            case 22:
            {
                Message m=new Message();
                m.what=22;
                m.arg1=int_value;
                CPlayActivity.hander.sendMessage(m);
                break;
            }


        }

    }

    /**
     * 进入崩溃处理
     */
    public static void onNativeCrashed() {
        CActiveMessage.onNativeCrashed();
    }


    public void setNum(int group_num, int device_num, int[] p_id) {
        Log.d("JPush", "group count: " + group_num + "  device count: " + device_num);
        MyApp.device_number = device_num;
        MyApp.group_number = group_num;
        // A null p_id leaves the old ids in place. The array is reallocated only when missing or
        // too short, so an old array of 5 refilled from 3 ids keeps its last two entries.
        if (p_id != null) {
            if (MyApp.m_devices_pid == null || MyApp.m_devices_pid.length < p_id.length)
                MyApp.m_devices_pid = new int[p_id.length];
            for (int i = 0; i < p_id.length; i++) {
                MyApp.m_devices_pid[i] = p_id[i];
            }
        }
    }

    public void exit() {
        System.exit(0);
    }
}
