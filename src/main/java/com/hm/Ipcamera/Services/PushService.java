/*
 * Runs a sticky background service that keeps a UDP link to a push server named in an asset file,
 * sends heartbeats when idle, and turns pushed alarm messages into either an in-app broadcast or a
 * stored row plus a notification count. onCreate sets up state, reads the server address, installs
 * a main-thread Handler, posts the first notification, and only then starts the worker thread that
 * owns the channel and selector. The worker hands each datagram to processCMD, which reads the
 * token, sequence and JSON body at fixed offsets and fills m_msg_slice through parseJson. Every
 * notification change goes through m_handler so it runs on the main thread, while a registered
 * receiver lowers the count and tracks screen state.
 */
package com.hm.Ipcamera.Services;

import android.app.ActivityManager;
import android.app.Notification;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.app.Service;
import android.content.BroadcastReceiver;
import android.content.ContentResolver;
import android.content.ContentValues;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.res.AssetManager;
import android.database.Cursor;
import android.net.Uri;
import android.os.Bundle;
import android.os.Handler;
import android.os.IBinder;
import android.os.Message;
import android.util.Log;

import com.hm.Ipcamera.Activity.NotificationDetailsActivity;
import com.hm.Ipcamera.Comm.Comm;
import com.hm.Ipcamera.Database.PushMsgProvider;
import com.hm.Ipcamera.R;
import com.hm.Ipcamera.Receivers.PlayActivityReceiver;

import java.io.IOException;
import java.io.InputStream;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.nio.ByteBuffer;
import java.nio.channels.DatagramChannel;
import java.nio.channels.SelectionKey;
import java.nio.channels.Selector;
import java.nio.charset.Charset;
import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.Iterator;
import java.util.List;
import java.util.Locale;
import java.util.Properties;
import java.util.Set;

import org.json.JSONException;
import org.json.JSONObject;
import org.json.JSONTokener;

public class PushService extends Service {
    /**
     * Handler message codes; for EVENT_SHOW_NOTIFI arg1 carries a string resource id and arg2 a
     * count to add.
     */
    private static final int EVENT_SHOW_NOTIFI = 1;
    private static final int EVENT_UPDATE_NOTIFI = 2;
    private static final int EVENT_CLOSE_NOTIFI = 3;
    private static final String tag = "PushService";
    private static final String AUTHORITY = "ipcamera.pushmsg.feed";
    public static final String ACTION_UPDATE_NOTIFI = "com.hm.ipcamera.UPDATE_NOTIFI";


    private NotificationManager m_notifiManager;
    private Notification		 m_notifi;
    private PendingIntent       m_pendingIntent;
    /**
     * Zero serves both as the notification id and as the PendingIntent request code.
     */
    private int					 m_notifiID;
    private Handler				 m_handler;
    /**
     * Read by the worker loop and the reconnect loop; onDestroy clears it so both stop.
     */
    private boolean				 m_isRun;
    private String				 m_address;
    private short				 m_port;
    private Thread				 m_worker;
    private DatagramChannel 	 m_channel;
    private Uri					 m_uri;
    private Selector			 m_selector;
    private String				 m_token;
    /**
     * Select timeout in milliseconds; a heartbeat reply sets it to 0, and Selector.select(0)
     * blocks until a datagram or a wakeup arrives instead of timing out.
     */
    private int                  m_timeout;
    /**
     * Starts at -1 so the first pushed sequence always counts as new.
     */
    private int                  m_last_seq;
    private ServiceReceiver      m_receiver;
    /**
     * Holds alert, sn and channel in that order, overwritten by each successful parseJson.
     */
    private String[]			 m_msg_slice;

    /**
     * Written by the receiver on the main thread and read by the worker thread.
     */
    private boolean               isScreenOn;

    @Override
    public IBinder onBind(Intent intent) {
        Log.e(tag, " onBind...");
        // Returning null means the service can only be started, not bound.
        return null;
    }

    @Override
    public void onCreate() {
        super.onCreate();
        Log.d(tag, "push service onCreate...");
        initialization();
        getPushServerInfoFromAssets();
        registerHandler();

        ContentResolver cr = getContentResolver();
        // Counts stored message rows: with none the ticker says the service is running, otherwise
        // it reports unread messages, and the row count seeds the notification number.
        Cursor cu = cr.query(PushMsgProvider.PUSH_MESSAGE_URI, new String[] { "_id" }, null, null, null);
        Message msg = new Message();
        msg.what = EVENT_SHOW_NOTIFI;
        if (cu != null) {
            if (cu.getCount() == 0) {
                msg.arg1 = R.string.STR_PUSH_ISRUNNING;
            } else {
                msg.arg1 = R.string.STR_PUSH_UNREAD_MESSAGE;
            }
            msg.arg2 = cu.getCount();
            cu.close();
        }
        m_handler.sendMessage(msg);

        // Started last because the worker uses the token, handler and server address set up above.
        m_worker = new Thread(null, new ServiceWorker(), "BackgroundSercie");
        m_worker.start();
    }

    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {
        super.onStartCommand(intent, flags, startId);
        Log.d(tag, "push service onStartCommand...");
        // Makes a pending select return early; a return of 0 sends a heartbeat at once, which also
        // ends the indefinite wait that follows a heartbeat reply.
        if (m_selector != null)
            m_selector.wakeup();
        // Asks the system to recreate the service after it is killed.
        return START_STICKY;
    }

    @Override
    public void onDestroy() {
        super.onDestroy();
        Log.e(tag, "push service onDestroy...");
        m_isRun = false;
        unregisterReceiver(m_receiver);
        removeNotification(m_notifiID);
        // Ends the whole process, including the worker thread.
        System.exit(0);
    }

    private void initialization() {
        isScreenOn = true;
        m_isRun  = true;
        m_timeout = 5000;
        m_last_seq = -1;
        m_notifiID = 0x00;
        m_msg_slice = new String[3];
        m_notifi = new Notification();
        m_notifi.icon = R.drawable.notifi_icon;
        m_notifi.when = System.currentTimeMillis();
        m_notifi.flags = Notification.FLAG_ONGOING_EVENT;
        m_notifiManager = (NotificationManager)getSystemService(NOTIFICATION_SERVICE);
        m_uri = Uri.parse("content://" + AUTHORITY + "/push_notification_table");
        Intent i = new Intent();
        i.setClass(this, NotificationDetailsActivity.class);
        // Tapping the notification opens NotificationDetailsActivity; FLAG_UPDATE_CURRENT reuses
        // the same PendingIntent for request code 0.
        m_pendingIntent = PendingIntent.getActivity(this, m_notifiID, i, PendingIntent.FLAG_UPDATE_CURRENT);

        try {
            m_token = Comm.getToken(this);
        } catch (IOException e) {
            e.printStackTrace();
        }

        m_receiver = new ServiceReceiver();
        IntentFilter filter = new IntentFilter();
        filter.addAction(ACTION_UPDATE_NOTIFI);
        filter.addAction(Intent.ACTION_SCREEN_OFF);
        filter.addAction(Intent.ACTION_SCREEN_ON);
        // Registered here and unregistered in onDestroy.
        registerReceiver(m_receiver, filter);
    }

    /**
     * Loads push_server_addr and push_server_port as properties from the asset push_server.ini.
     */
    private void getPushServerInfoFromAssets() {
        AssetManager assetManager = getAssets();
        Properties p = new Properties();
        InputStream ins;
        try {
            ins = assetManager.open("push_server.ini");
            p.load(ins);
            ins.close();
        } catch (IOException e) {
            e.printStackTrace();
        }
        m_address = String.valueOf(p.get("push_server_addr"));
        // The port is parsed as a short, so a value above 32767 throws NumberFormatException.
        m_port = Short.parseShort(String.valueOf(p.get("push_server_port")));
        Log.d(tag, "get push server info from assets [" + m_address + ":" + m_port + "]");
    }

    /**
     * Throws away any old channel and selector, opens a non-blocking DatagramChannel connected to
     * the server and registers it for reads; on IOException it waits 5 seconds and tries again for
     * as long as m_isRun holds.
     */
    private void connectToServer() {
        boolean isConnected = false;
        do {
            try {
                Log.d(tag, "connect to push server");
                if (m_channel != null) {
                    m_channel.close();
                }
                if (m_selector != null) {
                    m_selector.close();
                }
                m_channel = DatagramChannel.open();
                m_channel.configureBlocking(false);
                InetAddress host = InetAddress.getByName(m_address);
                String ip = host.getHostAddress();
                InetSocketAddress isa = new InetSocketAddress(ip, m_port);
                // Connecting a datagram channel fixes its peer, so plain read and write can be
                // used with no address.
                m_channel.connect(isa);
                System.setProperty("java.net.preferIPv6Addresses", "false");
                m_selector = Selector.open();
                m_channel.register(m_selector, SelectionKey.OP_READ);
                isConnected = true;
            } catch (IOException e) {
                e.printStackTrace();
                try {
                    Thread.sleep(5000);
                } catch (InterruptedException e1) {
                    e1.printStackTrace();
                }
            }
        } while (isConnected == false && m_isRun);
    }

    /**
     * Worker loop: a select that finds data processes it, and a select that finds none sends a
     * heartbeat.
     */
    class ServiceWorker implements Runnable {

        @Override
        public void run() {
            int seq = 0;
            int actions = 0;
            connectToServer();
            // Both buffers are reused every round; DatagramChannel drops the part of a datagram
            // beyond 512 bytes.
            ByteBuffer recvbuffer = ByteBuffer.allocate(512);
            ByteBuffer sendbuffer = ByteBuffer.allocate(128);
            while (m_isRun) {
                try {
                    actions = m_selector.select(m_timeout);
                    Log.e(tag, "select events: " + actions);
                    if (actions > 0) {
                        Set<SelectionKey> keySet = m_selector.selectedKeys();
                        Iterator<SelectionKey> it = keySet.iterator();
                        while (it.hasNext()) {
                            SelectionKey key = it.next();
                            // Removing the key is required, or it would stay in the selected set
                            // and be handled again.
                            it.remove();
                            if (key.isReadable()) {
                                recvbuffer.clear();
                                DatagramChannel channel = (DatagramChannel) key.channel();
                                channel.read(recvbuffer);
                                processCMD(recvbuffer, sendbuffer);
                            }
                        }
                    } else if (actions == 0) {
                        // Each heartbeat gets the next sequence number and restores the 5000 ms
                        // timeout.
                        seq++;
                        m_timeout = 5000;
                        // heartbeat command
                        makeHeadCMD(sendbuffer, 42, seq);
                        m_channel.write(sendbuffer);
                        Log.d(tag, "send a heartbeat... " + m_channel.isConnected());
                    }
                } catch (Exception e) {
                    Log.e(tag, "work thread exception");
                    e.printStackTrace();
                    if (m_isRun) {
                        connectToServer();
                    }
                }
            }
        }
    }

    /**
     * Layout: bytes 0–3 head, 4–7 sequence, 8–39 token, 40–41 body length, then the JSON body;
     * received is the datagram size once flip sets the limit.
     */
    private void processCMD(ByteBuffer buffer, ByteBuffer sendbuffer) throws IOException {
        buffer.flip();
        int received = buffer.limit();
        int head = buffer.getInt();
        // 32810 (0x802a): heartbeat reply, 58 (0x3a): pushed message
        if ((head & 0xFFFF) == 32810) {
            m_timeout = 0;
            Log.d(tag, "recv a heartbeat reply");
        } else if ((head & 0xFFFF) == 58) {
            int seq = 0;
            int len = 0;
            String msg = "";
            buffer.limit(8);
            buffer.position(4);
            // Setting limit and position and then slicing reads that field without moving the main
            // buffer's position.
            seq = buffer.slice().getInt();
            Log.e(tag, "recv seq: " + seq);
            buffer.limit(40);
            buffer.position(8);
            // The 32 token bytes are decoded as a whole, so only a token whose encoding is exactly
            // those bytes can match.
            msg = Charset.defaultCharset().decode(buffer.slice()).toString();
            // Messages carrying another token get no acknowledgement and no processing.
            if (m_token.equals(msg)) {
                // acknowledge the pushed message
                makeHeadCMD(sendbuffer, 0x803a | head, seq);
                m_channel.write(sendbuffer);
                // Only the previous sequence is compared, so a repeat of the last message is
                // acknowledged but not shown twice.
                if (seq != m_last_seq) {
                    m_last_seq = seq;
                    buffer.limit(42);
                    buffer.position(40);
                    // getShort is signed, so a length field above 32767 reads as negative and is
                    // rejected below.
                    len = buffer.slice().getShort();
                    // Example: a 142-byte datagram with length 100 gives a body in bytes 42–141,
                    // while a length of 200 needs 242 bytes and is refused.
                    if (len < 0 || 42 + len > received) {
                        Log.e(tag, "invalid message length: " + len);
                        return;
                    }
                    buffer.limit(42 + len);
                    buffer.position(42);
                    msg = Charset.defaultCharset().decode(buffer.slice()).toString();
                    // On a parse failure the message is dropped, though it is already acknowledged
                    // and recorded in m_last_seq.
                    if (!parseJson(msg)) {
                        return;
                    }
                    // With CPlayActivity in front and the screen on, the alarm is only broadcast
                    // to that screen and not stored; otherwise it is inserted with a timestamp and
                    // the notification count rises by one through the handler, since this code
                    // runs on the worker thread.
                    if (isPlaying() && isScreenOn) {
                        Log.e(tag, "is playing...");
                        Intent alarm = new Intent();
                        Bundle b = new Bundle();
                        b.putString("message", m_msg_slice[0]);
                        b.putString("sn", m_msg_slice[1]);
                        b.putString("channel",m_msg_slice[2]);
                        alarm.putExtras(b);
                        alarm.setAction(PlayActivityReceiver.ACTION_SHOW_ALARM_DIALOG);
                        sendBroadcast(alarm);
                    } else {
                        Log.e(tag, "is not playing...");
                        ContentValues values = new ContentValues();
                        values.put("message", m_msg_slice[0]);
                        values.put("sn", m_msg_slice[1]);
                        values.put("channel", m_msg_slice[2]);
                        values.put("time", getFormatDate("yyyy-MM-dd HH:mm:ss"));
                        getContentResolver().insert(m_uri, values);
                        Message message = new Message();
                        message.what = EVENT_SHOW_NOTIFI;
                        message.arg1 = R.string.STR_PUSH_NEW_MESSAGE;
                        message.arg2 = 1;
                        m_handler.sendMessage(message);
                    }
                    Log.d(tag, m_msg_slice[0]);
                }
            }
        }
    }

    /**
     * Writes an 8-byte header (command, sequence) followed by the token bytes, then flips so write
     * sends exactly those bytes; a 32-byte token gives a 40-byte datagram.
     */
    private void makeHeadCMD(ByteBuffer buffer, int cmd, int seq) {
        buffer.clear();
        buffer.putInt(cmd);
        buffer.putInt(seq);
        buffer.put(m_token.getBytes());
        buffer.flip();
    }

    /**
     * Adds number to the running count, clamps it at 0, and reposts under the same id so it
     * replaces the earlier notification, with default sound, vibration and lights.
     */
    private void showNotification(int msg, int number) {
        m_notifi.tickerText = getString(msg);
        m_notifi.number += number;
        m_notifi.defaults = Notification.DEFAULT_ALL;
        if (m_notifi.number < 0) {
            m_notifi.number = 0;
        }
        m_notifi.setLatestEventInfo(PushService.this, getString(R.string.STR_PUSH_ISRUNNING),
                makeContentText(m_notifi.number), m_pendingIntent);
        m_notifiManager.notify(m_notifiID, m_notifi);
    }

    /**
     * A value of -1 (no row extra) changes nothing, 0 resets the count, and a positive value
     * subtracts that many, clamped at 0; defaults are cleared so the update is silent.
     */
    private void updateNotification(int number) {
        if (number >= 0) {
            if (number == 0) {
                m_notifi.number = 0;
            } else if (number > 0) {
                m_notifi.number -= number;
                if (m_notifi.number < 0)
                    m_notifi.number = 0;
            }
            m_notifi.defaults = 0;
            m_notifi.setLatestEventInfo(this, getString(R.string.STR_PUSH_ISRUNNING),
                    makeContentText(m_notifi.number), m_pendingIntent);
            m_notifiManager.notify(m_notifiID, m_notifi);
        }
    }

    private void removeNotification(int id) {
        m_notifiManager.cancel(id);
    }

    private void registerHandler() {
        // Built in onCreate on the main thread, so the no-argument Handler posts to the main
        // looper.
        m_handler = new Handler() {
            @Override
            public void handleMessage(Message msg) {
                if (msg.what == EVENT_SHOW_NOTIFI) {
                    showNotification(msg.arg1, msg.arg2);
                } else if (msg.what == EVENT_CLOSE_NOTIFI) {
                    removeNotification(m_notifiID);
                } else if (msg.what == EVENT_UPDATE_NOTIFI) {
                    updateNotification(msg.arg2);
                }
            }
        };
    }

    /**
     * Expects an object with aps.alert, sn and channel; a missing key throws JSONException and
     * yields false, and earlier slots may already have been overwritten by then.
     */
    private boolean parseJson(String msg) {
        JSONObject jsonObject;
        JSONObject aps;
        JSONTokener jsonParser = new JSONTokener(msg);
        try {
            jsonObject = (JSONObject) jsonParser.nextValue();
            aps = jsonObject.getJSONObject("aps");
            m_msg_slice[0] = aps.getString("alert");
            m_msg_slice[1] = jsonObject.getString("sn");
            m_msg_slice[2] = jsonObject.getString("channel");
            return true;
        } catch (JSONException e) {
            e.printStackTrace();
            return false;
        }
    }

    /**
     * Runs on the main thread, so the update is passed through m_handler like the other
     * notification changes.
     */
    public class ServiceReceiver extends BroadcastReceiver {
        @Override
        public void onReceive(Context context, Intent intent) {
            if (intent.getAction().equals(ACTION_UPDATE_NOTIFI)) {
                Log.e(tag, ACTION_UPDATE_NOTIFI);
                Message message = new Message();
                message.what = EVENT_UPDATE_NOTIFI;
                // A missing row extra gives -1, which updateNotification ignores.
                message.arg2 = intent.getIntExtra("row", -1);
                m_handler.sendMessage(message);
            } else if (intent.getAction().equals(Intent.ACTION_SCREEN_ON)) {
                isScreenOn = true;
            } else if (intent.getAction().equals(Intent.ACTION_SCREEN_OFF)) {
                isScreenOn = false;
            }
        }
    }

    /**
     * Places the count into fixed text for the notification body.
     */
    private String makeContentText(int count) {
        return "共 " + count + " 条报警消息";
    }

    /**
     * Formats the current time with a simplified Chinese locale; used for the time column of
     * stored messages.
     */
    public String getFormatDate(String formatString) {
        SimpleDateFormat sdf = new SimpleDateFormat(formatString, Locale.SIMPLIFIED_CHINESE);
        Date date = new Date(System.currentTimeMillis());
        return sdf.format(date);
    }

    private boolean isPlaying() {
        boolean isPlaying = false;
        ActivityManager am = (ActivityManager) getSystemService(ACTIVITY_SERVICE);
        // get the info from the currently running task
        List<ActivityManager.RunningTaskInfo> taskInfo = am.getRunningTasks(1);
        if (taskInfo.size() > 0) {
            for (int i = 0; i < taskInfo.size(); i++) {
                // The short class name is given relative to the package, hence the leading dot.
                if (taskInfo.get(i).topActivity.getShortClassName().equals(".CPlayActivity")) {
                    isPlaying = true;
                    return isPlaying;
                }
            }
        }

        return isPlaying;
    }
}
