/*
 * Tests the app's support code apart from its screens: the crash handler, which logs a report and
 * passes the exception on; the connectivity receiver, which updates the Wi-Fi state in the app and
 * the platform; the user table behind DBHelper; and WriteLog's append and overwrite modes.
 */
package com.hm.Ipcamera;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;

import android.content.ContentValues;
import android.content.Intent;
import android.database.Cursor;
import android.net.ConnectivityManager;

import com.hm.Ipcamera.Database.DBDefine;
import com.hm.Ipcamera.Database.DBHelper;

import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowToast;
import org.robolectric.util.ReflectionHelpers;

import java.io.File;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.concurrent.atomic.AtomicReference;

import stub.Host;
import stub.Platform;

public class SupportTest extends AppTest {
    @Rule
    public TemporaryFolder tmp = new TemporaryFolder();

    @Test
    public void anUncaughtExceptionIsReportedToTheLogFileThenPassedOn() throws Exception {
        MyApp app = (MyApp) RuntimeEnvironment.getApplication();
        // The crash report goes to a file named after today's date under /sdcard/ipcLog; the
        // folder is created first so the file can be written.
        File report = new File("/sdcard/ipcLog/", new SimpleDateFormat("yyyy-MM-dd").format(new Date()) + "Log");
        new File("/sdcard/ipcLog/").mkdirs();
        AtomicReference<Throwable> passedOn = new AtomicReference<>();
        // Installed before Init so the crash handler takes it as the earlier handler; it records
        // whatever is passed on to it.
        Thread.setDefaultUncaughtExceptionHandler((t, e) -> passedOn.set(e));
        // Clearing the singleton field makes getInstance build a new handler, so Init sees the
        // handler set just above rather than one left by an earlier test.
        ReflectionHelpers.setStaticField(MyCrashHandler.class, "myCrashErr", null);
        MyCrashHandler.getInstance().Init(app);
        // The file may already hold reports from earlier runs the same day; only bytes after this
        // length are checked.
        long before = report.length();

        RuntimeException crash = new IllegalStateException("camera thread broke");
        Thread thread = new Thread(() -> {
            throw crash;
        });
        thread.start();
        thread.join();
        // The toast is posted from the crashing thread, so the test waits for it.
        waitFor(() -> ShadowToast.getTextOfLatestToast() != null);

        assertSame(crash, passedOn.get());
        assertEquals(app.getString(R.string.STR_PROGRAM_EXCEPTION), ShadowToast.getTextOfLatestToast());
        byte[] all = Files.readAllBytes(report.toPath());
        String text = new String(all, (int) before, all.length - (int) before, StandardCharsets.UTF_8);
        assertTrue(text.contains(app.getString(R.string.app_version)));
        assertTrue(text.contains("IllegalStateException: camera thread broke"));
        // Each report starts with a time stamp to the millisecond and a line break, followed by
        // the details.
        assertTrue(text.matches("(?s)\\d{4}-\\d\\d-\\d\\d \\d\\d:\\d\\d:\\d\\d:\\d{3}\n.*"));
    }

    @Test
    public void aConnectivityChangeTellsTheLibraryTheNewState() {
        MyApp app = (MyApp) RuntimeEnvironment.getApplication();
        // On a mobile network both places record state 2, and a play screen then opens on the low
        // stream.
        setNetwork(ConnectivityManager.TYPE_MOBILE);
        app.sendBroadcast(new Intent(ConnectivityManager.CONNECTIVITY_ACTION));
        Host.idle();
        assertEquals(2, app.getWifiState());
        assertEquals(2, Platform.get().wifiState);
        assertFalse(PlayTest.gate("admin", "admin123").isHighStream);

        // Back on Wi-Fi, both places record state 1.
        setNetwork(ConnectivityManager.TYPE_WIFI);
        app.sendBroadcast(new Intent(ConnectivityManager.CONNECTIVITY_ACTION));
        Host.idle();
        assertEquals(1, app.getWifiState());
        assertEquals(1, Platform.get().wifiState);
    }

    /**
     * Builds one user row; the password is derived from the name, and the saved value sets the
     * row's place in queryAllBySaveTimeDESC.
     */
    static ContentValues user(String name, long saved) {
        ContentValues v = new ContentValues();
        v.put(DBDefine.Field.USERNAME, name);
        v.put(DBDefine.Field.PASSWORD, "pw-" + name);
        v.put(DBDefine.Field.SAVETIME, saved);
        return v;
    }

    @Test
    public void dbHelperKeepsUsersByName() {
        DBHelper db = DBHelper.getInstance(RuntimeEnvironment.getApplication());
        db.open(false);
        String table = DBDefine.Table.USERINFO_TABLE_NAME;
        db.insert(table, user("alice", 10));
        // Save times 10, 30 and 20 give the newest-first order bob, carol, alice.
        db.insert(table, user("bob", 30));
        db.insert(table, user("carol", 20));

        ContentValues change = new ContentValues();
        change.put(DBDefine.Field.PASSWORD, "new");
        // One row matches the name, so one row is updated; deleteByName below likewise reports 1.
        assertEquals(1, db.updateByName(table, change, "bob"));
        try (Cursor c = db.queryByName(table, "bob")) {
            assertTrue(c.moveToFirst());
            assertEquals("new", c.getString(c.getColumnIndex(DBDefine.Field.PASSWORD)));
        }
        try (Cursor c = db.queryAllBySaveTimeDESC(table)) {
            StringBuilder order = new StringBuilder();
            while (c.moveToNext()) order.append(c.getString(c.getColumnIndex(DBDefine.Field.USERNAME))).append(' ');
            assertEquals("bob carol alice ", order.toString());
        }
        assertEquals(1, db.deleteByName(table, "alice"));
        try (Cursor c = db.queryByName(table, "alice")) {
            assertEquals(0, c.getCount());
        }
        db.close();
        // After close, the query returns null rather than a cursor.
        assertEquals(null, db.queryAllBySaveTimeDESC(table));
    }

    @Test
    public void writeLogAppendsOrOverwrites() throws Exception {
        File dir = tmp.getRoot();
        WriteLog log = new WriteLog();
        // The last argument of open chooses append (true) or overwrite (false).
        log.open(dir.getPath(), "ipc.txt", false);
        log.write("first ");
        log.close();
        log.open(dir.getPath(), "ipc.txt", true);
        log.write("second");
        log.close();
        // Overwrite wrote "first ", then append added "second".
        assertEquals("first second", new String(Files.readAllBytes(new File(dir, "ipc.txt").toPath()), StandardCharsets.UTF_8));
        log.open(dir.getPath(), "ipc.txt", false);
        log.write("third");
        log.close();
        assertEquals("third", new String(Files.readAllBytes(new File(dir, "ipc.txt").toPath()), StandardCharsets.UTF_8));
        // The second open replaces the first and names a folder that does not exist, so " lost"
        // never reaches ipc.txt, which still reads "third".
        log.open(dir.getPath(), "ipc.txt", true);
        log.open(new File(dir, "missing").getPath(), "ipc.txt", true);
        log.write(" lost");
        log.close();
        assertEquals("third", new String(Files.readAllBytes(new File(dir, "ipc.txt").toPath()), StandardCharsets.UTF_8));
    }
}
