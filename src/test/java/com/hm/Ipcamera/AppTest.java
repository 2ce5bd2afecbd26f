/*
 * Base for the app's Robolectric tests: before each test it resets static app state and Platform,
 * and sets a Wi-Fi network and mounted storage. It then offers helpers that drive screens as a
 * user would. login starts CActivityMain and clicks Button_Login, open takes the next started
 * screen and clicks list rows in turn, and rows and click read the ListView whose items are maps
 * keyed title, info, status and img. Host.idle runs pending app work between steps, and waitFor
 * keeps calling it for work done on other threads.
 */
package com.hm.Ipcamera;

import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Context;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.os.Environment;
import android.view.KeyEvent;
import android.widget.CheckBox;
import android.widget.EditText;
import android.widget.LinearLayout;
import android.widget.ListView;

import java.util.ArrayList;
import java.util.List;
import java.util.Map;

import org.junit.Before;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowEnvironment;
import org.robolectric.shadows.ShadowNetworkInfo;
import org.robolectric.util.ReflectionHelpers;

import stub.Host;
import stub.Platform;

/** Starts each test from a fresh app process state, as a new start of the app would have it. */
@RunWith(RobolectricTestRunner.class)
public abstract class AppTest {
    @Before
    public void freshProcess() {
        Platform.reset();
        // Static fields keep their values from one test to the next in the same JVM, so the count
        // is set back to zero as a new process would have it.
        ReflectionHelpers.setStaticField(CActivityMain.class, "createCount", 0);
        MyApp.isAutoLogin = false;
        MyApp.isNeedUpdatePushSet = false;
        MyApp.curActivity = "";
        MyApp.curDeviceSn = "";
        MyApp.clear();
        // Wi-Fi is the default network, which the HD stream test in PlayTest relies on.
        setNetwork(ConnectivityManager.TYPE_WIFI);
        ShadowEnvironment.setExternalStorageState(Environment.MEDIA_MOUNTED);
        // a crash on an app thread is printed, where the crash handler of an earlier test's MyApp
        // would end the JVM
        Thread.setDefaultUncaughtExceptionHandler((t, e) -> e.printStackTrace());
    }

    /** Connects this type of network (the other is down), or none with -1. */
    static void setNetwork(int type) {
        ConnectivityManager cm = (ConnectivityManager) RuntimeEnvironment.getApplication()
                .getSystemService(Context.CONNECTIVITY_SERVICE);
        // Both types are set on every call, so the one not asked for is always DISCONNECTED; with
        // -1 neither matches and both are down.
        for (int t : new int[] {ConnectivityManager.TYPE_WIFI, ConnectivityManager.TYPE_MOBILE}) {
            NetworkInfo.State state = t == type ? NetworkInfo.State.CONNECTED : NetworkInfo.State.DISCONNECTED;
            shadowOf(cm).setNetworkInfo(t, ShadowNetworkInfo.newInstance(null, t, 0, true, state));
        }
    }

    /** From the app's start, logs in as a user would and returns the screen that follows. */
    static Activity login(String user, String password) {
        return login(user, password, false);
    }

    /** The same, with the save-password box checked or not. */
    static Activity login(String user, String password, boolean save) {
        Activity main = Host.start();
        ((CheckBox) main.findViewById(R.id.bSave)).setChecked(save);
        ((EditText) main.findViewById(R.id.EditText_UserName)).setText(user);
        ((EditText) main.findViewById(R.id.EditText_PassWord)).setText(password);
        main.findViewById(R.id.Button_Login).performClick();
        return main;
    }

    static ListView list(Activity screen) {
        // The list is the first child of LinearLayout_For_List; on a screen without that layout
        // the casts or lookup fail.
        return (ListView) ((LinearLayout) screen.findViewById(R.id.LinearLayout_For_List)).getChildAt(0);
    }

    /** The rows of a list screen, each as "title|info|status". */
    static List<String> rows(Activity screen) {
        List<String> rows = new ArrayList<>();
        ListView lv = list(screen);
        for (int i = 0; i < lv.getCount(); i++) {
            Map<?, ?> row = (Map<?, ?>) lv.getItemAtPosition(i);
            // A key absent from the row map prints as "null", so a group row reads "总部|4 台设备|null"
            // while a device row ends with its status.
            rows.add(row.get("title") + "|" + row.get("info") + "|" + row.get("status"));
        }
        return rows;
    }

    /** Clicks the row with this title and lets the app work. */
    static void click(Activity screen, String title) {
        ListView lv = list(screen);
        for (int i = 0; i < lv.getCount(); i++) {
            if (title.equals(((Map<?, ?>) lv.getItemAtPosition(i)).get("title"))) {
                // The click passes a null view and uses the position as the id.
                lv.performItemClick(null, i, i);
                Host.idle();
                return;
            }
        }
        // The message lists the rows present, to show what the screen held instead.
        throw new AssertionError("no row " + title + " in " + rows(screen));
    }

    static void back(Activity screen) {
        // The key goes straight to the screen's onKeyDown, then idling lets any screen change or
        // list refresh it causes happen.
        screen.onKeyDown(KeyEvent.KEYCODE_BACK, new KeyEvent(KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_BACK));
        Host.idle();
    }

    /** Logs in from the start, clicks through the list rows named, and returns the screen reached. */
    static Activity open(String user, String password, String... rows) {
        login(user, password);
        // Login leads to the list screen; Host.next takes it.
        Activity screen = Host.next();
        for (String row : rows) {
            Host.idle();
            click(screen, row);
            // peek does not consume the started intent: the helper moves on only when a click
            // started a screen, since a group row refreshes the same list in place.
            if (shadowOf(RuntimeEnvironment.getApplication()).peekNextStartedActivity() != null) {
                screen = Host.next();
            }
        }
        Host.idle();
        return screen;
    }

    /** Lets the app and its threads work until done holds, for five seconds at most. */
    static void waitFor(java.util.function.BooleanSupplier done) {
        // The five-second deadline is wall-clock time; if done is still false when it passes, the
        // final assert fails the test.
        long end = System.currentTimeMillis() + 5000;
        while (!done.getAsBoolean() && System.currentTimeMillis() < end) Host.idle();
        org.junit.Assert.assertTrue(done.getAsBoolean());
    }
}
