/*
 * Stand-in for the native library "ipcamera" and the video platform behind it, which can't be had
 * here. The shadows beside this file route the app's native methods to it. It answers every call
 * from the data file (stubs/platform.json, or the file named by -Dipcamera.platform) and from the
 * calls it has had, and calls back into the app through CMessageManager as the library would.
 */
package stub;

import com.hm.Ipcamera.CMessageManager;
import com.hm.Ipcamera.CUpdateInfo;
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
        screen = PLAY;
        mm.setViewToPlay();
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
}
