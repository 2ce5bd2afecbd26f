/*
 * Stand-in for the native library "ipcamera" and the video platform behind it, which can't be had
 * here. The shadows beside this file route the app's native methods to it. It answers every call
 * from the data file (stubs/platform.json, or the file named by -Dipcamera.platform) and from the
 * calls it has had, and calls back into the app through CMessageManager as the library would.
 */
package stub;

import com.hm.Ipcamera.CMessageManager;
import com.hm.Ipcamera.CUpdateInfo;
import com.hm.Ipcamera.Data.AppData;
import com.hm.Ipcamera.Data.TreeBean;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

import android.os.Handler;
import android.os.Looper;

import java.io.IOException;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Paths;
import java.util.ArrayDeque;
import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.CountDownLatch;
import java.util.concurrent.TimeUnit;

public final class Platform {
    public static final int LOGIN = 0, LIST = 1, CHANNEL = 2, PLAY = 3;

    private static Platform instance;

    public static synchronized Platform get() {
        if (instance == null) {
            instance = new Platform(System.getProperty("ipcamera.platform", "stubs/platform.json"));
        }
        return instance;
    }

    /** Forgets the session, so the next call starts a new platform from the data file. */
    public static synchronized void reset() {
        if (instance != null) instance.stopStream();
        instance = null;
    }

    private final JSONObject data;
    private final List<JSONObject> groups = new ArrayList<>();
    private final List<JSONObject> devices = new ArrayList<>();

    String appVersion = "";
    public int wifiState;
    JSONObject account;
    public int screen = LOGIN;
    private final ArrayDeque<Integer> path = new ArrayDeque<>();
    private List<JSONObject> entries = new ArrayList<>();
    JSONObject device;
    int channel;
    private boolean fromChannels;

    // the device that plays: its camera, stream, sound and talk
    public int pan, tilt, zoom, frames;
    public boolean highStream, listening, talking;
    public long samplesHeard, samplesTalked;
    private final java.util.Set<String> armed = new java.util.HashSet<>();
    private volatile Thread stream;
    private byte[] newest;
    private boolean fetched = true;

    private Platform(String file) {
        try {
            data = new JSONObject(new String(Files.readAllBytes(Paths.get(file)), StandardCharsets.UTF_8));
            JSONArray g = data.getJSONArray("groups");
            for (int i = 0; i < g.length(); i++) groups.add(g.getJSONObject(i));
            JSONArray d = data.getJSONArray("devices");
            for (int i = 0; i < d.length(); i++) devices.add(d.getJSONObject(i));
        } catch (IOException | JSONException e) {
            throw new IllegalStateException("platform data " + file, e);
        }
    }

    private static CMessageManager app() {
        return CMessageManager.GetInstance();
    }

    /**
     * Called on the library's own thread, waits until the app's main thread has handled what was
     * sent to it, as the time a real platform takes to answer lets it.
     */
    private static void settle() {
        if (Looper.myLooper() == Looper.getMainLooper()) return;
        CountDownLatch handled = new CountDownLatch(1);
        new Handler(Looper.getMainLooper()).post(handled::countDown);
        try {
            handled.await(5, TimeUnit.SECONDS);
        } catch (InterruptedException e) {
            Thread.currentThread().interrupt();
        }
    }

    // ---- start-up ----

    public synchronized void setVersion(String version) {
        appVersion = version;
    }

    /** 6 with the newest version's notes and address when it is above the app's, else 0. */
    public synchronized int checkUpdate(CUpdateInfo info) {
        JSONObject v = data.optJSONObject("version");
        if (v == null || compareVersions(v.optString("number"), appVersion) <= 0) {
            return 0;
        }
        info.m_ReleaseNotes = v.optString("notes");
        info.m_FileAddr = v.optString("url");
        return 6;
    }

    static int compareVersions(String a, String b) {
        String[] x = a.split("\\."), y = b.split("\\.");
        for (int i = 0; i < Math.max(x.length, y.length); i++) {
            int p = i < x.length ? Integer.parseInt(x[i].trim()) : 0;
            int q = i < y.length ? Integer.parseInt(y[i].trim()) : 0;
            if (p != q) return Integer.compare(p, q);
        }
        return 0;
    }

    // ---- login, lists and navigation ----

    public synchronized void login(String user, String password) {
        CMessageManager mm = app();
        mm.setProcessMessage(104, true);
        JSONArray accounts = data.optJSONArray("accounts");
        account = null;
        for (int i = 0; accounts != null && i < accounts.length(); i++) {
            JSONObject a = accounts.optJSONObject(i);
            if (a.optString("name").equals(user) && a.optString("password").equals(password)) {
                account = a;
            }
        }
        if (account == null) {
            mm.setProcessText(163, 0);
            return;
        }
        mm.setProcessText(105, 0);
        mm.setProcessText(107, 0);
        mm.setProcessText(108, 0);
        mm.setProcessText(110, 0);
        int[] parents = new int[devices.size()];
        for (int i = 0; i < parents.length; i++) parents[i] = devices.get(i).optInt("parent");
        mm.setNum(groups.size(), devices.size(), parents);
        mm.setProcessText(111, 0);
        path.clear();
        screen = LIST;
        mm.setProcessEnd();
        settle();
        mm.setViewToList();
    }

    public int role() {
        return account == null ? 0 : account.optInt("role");
    }

    /** Fills the arrays that the list screen sized from setNum, in the data file's order. */
    public synchronized void getGroupAndDevice(TreeBean[] g, TreeBean[] d) {
        for (int i = 0; g != null && i < g.length && i < groups.size(); i++) {
            JSONObject o = groups.get(i);
            g[i].mId = o.optInt("id");
            g[i].mParentId = o.optInt("parent");
            g[i].mName = o.optString("name");
            g[i].isGroup = true;
            g[i].mLevel = level(g[i].mParentId);
            for (JSONObject dev : devices) {
                if (dev.optInt("parent") == g[i].mId) g[i].mDeviceSize++;
            }
        }
        for (int i = 0; d != null && i < d.length && i < devices.size(); i++) {
            JSONObject o = devices.get(i);
            d[i].mId = o.optInt("id");
            d[i].mParentId = o.optInt("parent");
            d[i].mName = o.optString("name");
            d[i].mSn = o.optString("sn");
            d[i].mLevel = level(d[i].mParentId);
        }
    }

    private int level(int parent) {
        for (JSONObject o : groups) {
            if (o.optInt("id") == parent) return 1 + level(o.optInt("parent"));
        }
        return 0;
    }

    /** Each screen calls this once it is built: the list screens get their entries. */
    public synchronized void dialogInitOk() {
        if (screen == LIST) {
            showLevel();
        } else if (screen == CHANNEL) {
            showChannels();
        } else if (screen == PLAY) {
            startStream();
        }
    }

    private void showLevel() {
        int parent = path.isEmpty() ? 0 : path.peek();
        entries = new ArrayList<>();
        for (JSONObject o : groups) if (o.optInt("parent") == parent) entries.add(o);
        for (JSONObject o : devices) if (o.optInt("parent") == parent) entries.add(o);
        CMessageManager mm = app();
        mm.clearList();
        for (int i = 0; i < entries.size(); i++) {
            JSONObject o = entries.get(i);
            if (!o.has("sn")) {
                mm.addListItem(0, o.optString("name"), countDevices(o.optInt("id")) + " 台设备", i);
            } else if (o.optInt("channels", 1) > 1) {
                mm.addListItem(1, o.optString("name"), o.optString("sn"), i);
            } else if (o.optBoolean("online")) {
                mm.addListItem(2, o.optString("name"), o.optString("sn"), i);
            } else {
                mm.addListItem(2, o.optString("name"), null, 1200 + i);
            }
        }
        mm.showList();
    }

    private int countDevices(int group) {
        int n = 0;
        for (JSONObject o : devices) if (o.optInt("parent") == group) n++;
        for (JSONObject o : groups) if (o.optInt("parent") == group) n += countDevices(o.optInt("id"));
        return n;
    }

    private void showChannels() {
        CMessageManager mm = app();
        mm.clearList();
        for (int i = 1; i <= device.optInt("channels", 1); i++) {
            mm.addListItem(2, device.optString("name") + " 通道" + i, device.optString("sn"), i);
        }
        mm.showList();
    }

    public synchronized void gotoGroup(int index) {
        if (screen == CHANNEL) {
            connect(device, index + 1, true);
            return;
        }
        if (screen != LIST || index < 0 || index >= entries.size()) return;
        JSONObject o = entries.get(index);
        if (!o.has("sn")) {
            path.push(o.optInt("id"));
            showLevel();
        } else if (o.optInt("channels", 1) > 1) {
            device = o;
            screen = CHANNEL;
            app().setViewToChannal();
        } else if (o.optBoolean("online")) {
            connect(o, 1, false);
        }
    }

    private void connect(JSONObject dev, int ch, boolean fromChannelScreen) {
        CMessageManager mm = app();
        mm.setProcessMessage(119, true);
        mm.setProcessText(120, 0);
        mm.setProcessText(128, 0);
        mm.setProcessText(129, 0);
        mm.setProcessEnd();
        settle();
        device = dev;
        channel = ch;
        fromChannels = fromChannelScreen;
        pan = tilt = zoom = frames = 0;
        highStream = wifiState == 1;
        newest = null;
        screen = PLAY;
        mm.setViewToPlay();
    }

    /** An alarm's camera: connects that device's channel as a click on it would. */
    public synchronized void connectDeviceById(int id, int ch) {
        for (JSONObject o : devices) {
            if (o.optInt("id") == id && (screen == LIST || screen == CHANNEL)) {
                connect(o, ch, screen == CHANNEL);
            }
        }
    }

    /** Back or Cancel: one level up, or out of the screen that is showing. */
    public synchronized void cancel() {
        switch (screen) {
            case LIST:
                if (!path.isEmpty()) {
                    path.pop();
                    showLevel();
                } else {
                    account = null;
                    screen = LOGIN;
                    app().setViewToLogin();
                }
                break;
            case CHANNEL:
                screen = LIST;
                app().setViewToList();
                break;
            case PLAY:
                stopStream();
                if (fromChannels) {
                    screen = CHANNEL;
                    app().setViewToChannal();
                } else {
                    screen = LIST;
                    app().setViewToList();
                }
                break;
            default:
                account = null;
                break;
        }
    }

    // ---- the play screen ----

    public static final int FRAME_WIDTH = 352, FRAME_HEIGHT = 288;

    public String deviceSn() {
        return device == null ? null : device.optString("sn");
    }

    public boolean supports(String ability) {
        return device != null && device.optBoolean(ability);
    }

    private void startStream() {
        stopStream();
        final Thread self = new Thread("stand-in stream") {
            @Override
            public void run() {
                while (stream == this) {
                    synchronized (Platform.this) {
                        if (stream != this) return;
                        frames++;
                        newest = frame();
                        fetched = false;
                        app().showBitmap();
                        if (device.optBoolean("drops") && frames == 25) {
                            app().DistributeMessage(22, 0);
                            return;
                        }
                    }
                    try {
                        Thread.sleep(40);
                    } catch (InterruptedException e) {
                        return;
                    }
                }
            }
        };
        stream = self;
        self.start();
    }

    private void stopStream() {
        Thread t = stream;
        stream = null;
        if (t != null) t.interrupt();
        listening = talking = false;
    }

    /**
     * A frame as the renderer takes it: FRAME_WIDTH x FRAME_HEIGHT RGB565, little-endian. Its
     * colour comes from the device and channel; a square shows where the camera looks (moved by
     * pan and tilt, sized by zoom); the low stream is drawn in 8-pixel blocks; a bar at the bottom
     * grows with the frame count.
     */
    private byte[] frame() {
        int seed = (device.optString("sn") + "/" + channel).hashCode();
        int background = rgb565(seed & 0xff, (seed >> 8) & 0xff, (seed >> 16) & 0xff);
        int size = Math.max(8, 64 + 12 * zoom);
        int cx = FRAME_WIDTH / 2 - 16 * pan, cy = FRAME_HEIGHT / 2 - 16 * tilt;
        int block = highStream ? 1 : 8;
        byte[] f = new byte[FRAME_WIDTH * FRAME_HEIGHT * 2];
        for (int y = 0; y < FRAME_HEIGHT; y++) {
            for (int x = 0; x < FRAME_WIDTH; x++) {
                int bx = x / block * block, by = y / block * block;
                int c = background;
                if (Math.abs(bx - cx) < size / 2 && Math.abs(by - cy) < size / 2) c = 0xffff;
                if (by >= FRAME_HEIGHT - 8 && bx < frames % FRAME_WIDTH) c = 0xf800;
                f[(y * FRAME_WIDTH + x) * 2] = (byte) c;
                f[(y * FRAME_WIDTH + x) * 2 + 1] = (byte) (c >> 8);
            }
        }
        return f;
    }

    private static int rgb565(int r, int g, int b) {
        return ((r >> 3) << 11) | ((g >> 2) << 5) | (b >> 3);
    }

    /** Copies the newest frame once: its length, or 0 when none has come since the last call. */
    public synchronized int getVideo(byte[] buffer) {
        if (newest == null || fetched || buffer.length < newest.length) return 0;
        System.arraycopy(newest, 0, buffer, 0, newest.length);
        fetched = true;
        return newest.length;
    }

    /** The current frame as a PNG file's bytes, or null before the first frame. */
    public synchronized byte[] bitmapData() {
        if (newest == null) return null;
        java.awt.image.BufferedImage img = new java.awt.image.BufferedImage(FRAME_WIDTH, FRAME_HEIGHT,
                java.awt.image.BufferedImage.TYPE_INT_RGB);
        for (int y = 0; y < FRAME_HEIGHT; y++) {
            for (int x = 0; x < FRAME_WIDTH; x++) {
                int i = (y * FRAME_WIDTH + x) * 2;
                int c = (newest[i] & 0xff) | (newest[i + 1] & 0xff) << 8;
                img.setRGB(x, y, ((c >> 11) << 19) | (((c >> 5) & 0x3f) << 10) | ((c & 0x1f) << 3));
            }
        }
        java.io.ByteArrayOutputStream out = new java.io.ByteArrayOutputStream();
        try {
            javax.imageio.ImageIO.write(img, "png", out);
        } catch (IOException e) {
            return null;
        }
        return out.toByteArray();
    }

    public synchronized void move(int dx, int dy) {
        pan += dx;
        tilt += dy;
    }

    public synchronized void zoom(int step) {
        zoom = Math.max(-4, Math.min(4, zoom + step));
    }

    public synchronized int armorStatus() {
        return device != null && armed.contains(deviceSn()) ? 7 : 0;
    }

    public synchronized void arm(boolean on) {
        if (on) armed.add(deviceSn()); else armed.remove(deviceSn());
        app().ShowToastDialog(on ? 7 : 6);
    }

    public synchronized void switchStream(int type) {
        highStream = type == 16;
        app().DistributeMessage(highStream ? 18 : 19, 0);
    }

    public synchronized void startAudio() {
        listening = true;
        app().DistributeMessage(17, 0);
    }

    public synchronized void startTalk() {
        if (device.optBoolean("talking")) {
            app().DistributeMessage(26, 0);
            return;
        }
        talking = true;
        app().DistributeMessage(16, 0);
    }

    public synchronized void stopTalk() {
        talking = false;
    }

    public synchronized void stopAudio() {
        listening = false;
    }

    /** The device's sound: 20 ms of a tone of its own pitch a call, at the pace it comes. */
    public boolean audioData(short[] buffer, int length) {
        try {
            Thread.sleep(20);
        } catch (InterruptedException e) {
            return false;
        }
        synchronized (this) {
            if (!listening) return false;
            double pitch = 300 + device.optInt("id") % 10 * 50;
            for (int i = 0; i < length; i++) {
                buffer[i] = (short) (8000 * Math.sin(2 * Math.PI * pitch * (samplesHeard + i) / 8000));
            }
            samplesHeard += length;
            return true;
        }
    }

    public synchronized void talk(short[] samples, int length) {
        if (talking) samplesTalked += length;
    }

    // ---- push registration ----

    /** The account's push registration as the platform keeps it, and how many it accepted. */
    public JSONObject registration;
    public int registrations;

    /** 0 when kept; 1 when the key is not the one built from the same fields. */
    public synchronized int saveDeviceToken(AppData.SettingConfig s) {
        String key = s.userName + s.token + (s.isOpen ? "1" : "0") + (s.isRecvAll ? "1" : "0")
                + s.timestamp + "PUSH_KEY_SALT";
        if (!key.equals(s.key)) return 1;
        try {
            registration = new JSONObject().put("user", s.userName).put("token", s.token)
                    .put("open", s.isOpen).put("all", s.isRecvAll).put("sn", s.sn)
                    .put("start", s.startTime).put("end", s.endTime);
        } catch (JSONException e) {
            return 1;
        }
        registrations++;
        return 0;
    }
}
