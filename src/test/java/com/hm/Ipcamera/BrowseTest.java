/*
 * Checks login and tree browsing as seen from the list screens: what the top level shows, that
 * saved credentials refill the login fields, the wrong-password message, group navigation and
 * back, and how the tree loads into MyApp. Further tests cover opening a device with channels and
 * clicking online and offline devices. Each test logs in through AppTest.login and reads rows
 * through rows and list.
 */
package com.hm.Ipcamera;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.ProgressDialog;
import android.content.DialogInterface;
import android.widget.EditText;

import org.junit.Test;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowToast;

import java.util.Arrays;
import java.util.Map;

import stub.Host;

public class BrowseTest extends AppTest {
    @Test
    public void loginShowsProgressThenTheTopLevelAndKeepsTheSavedName() {
        login("admin", "admin123", true);
        Activity list = Host.next();
        // The login progress dialog is still the latest dialog when the list screen has started.
        assertTrue(ShadowDialog.getLatestDialog() instanceof ProgressDialog);
        assertTrue(list instanceof CListActivity);
        assertEquals(Arrays.asList("总部|4 台设备|null", "仓库|1 台设备|null", "停车场|HM0000006|在线"), rows(list));
        // Groups get the folder image and devices the device image.
        assertEquals(R.drawable.folder, ((Map<?, ?>) list(list).getItemAtPosition(0)).get("img"));
        assertEquals(R.drawable.device, ((Map<?, ?>) list(list).getItemAtPosition(2)).get("img"));

        // A second start of the login screen finds both fields filled in, because the first login
        // checked save.
        Activity again = Host.start();
        assertEquals("admin", ((EditText) again.findViewById(R.id.EditText_UserName)).getText().toString());
        assertEquals("admin123", ((EditText) again.findViewById(R.id.EditText_PassWord)).getText().toString());
    }

    @Test
    public void wrongPasswordSaysSoAndCancelStaysOnTheLoginScreen() {
        Activity main = login("admin", "wrong");
        // Idling lets the login answer arrive; the same ProgressDialog then shows the error, and
        // its neutral button dismisses it.
        Host.idle();
        ProgressDialog dialog = (ProgressDialog) ShadowDialog.getLatestDialog();
        assertEquals(main.getString(R.string.STR_USERORPASS_ERROR), shadowOf(dialog).getMessage().toString());
        dialog.getButton(DialogInterface.BUTTON_NEUTRAL).performClick();
        Host.idle();
        // getNextStartedActivity consumes the intent, so null here means the cancel started no
        // screen.
        assertNull(shadowOf(RuntimeEnvironment.getApplication()).getNextStartedActivity());

        ((EditText) main.findViewById(R.id.EditText_PassWord)).setText("admin123");
        main.findViewById(R.id.Button_Login).performClick();
        // The retry on the same screen with the right password reaches the list.
        assertTrue(Host.next() instanceof CListActivity);
    }

    @Test
    public void groupsOpenAndBackGoesUpThenLogsOut() {
        login("admin", "admin123");
        Activity list = Host.next();
        click(list, "总部");
        // Opening a group replaces the rows in the same activity, and back shows the parent level
        // again.
        assertEquals(Arrays.asList("一楼|2 台设备|null", "大门|HM0000001|在线", "后门|null|离线"), rows(list));
        back(list);
        assertEquals("总部|4 台设备|null", rows(list).get(0));
        // Back at the top level returns to CActivityMain and clears the loaded tree and device
        // count.
        back(list);
        assertTrue(Host.next() instanceof CActivityMain);
        assertNull(MyApp.groups);
        assertEquals(0, MyApp.device_number);
    }

    @Test
    public void theWholeTreeIsLoadedAfterLogin() {
        login("guest", "guest123");
        Host.next();
        assertEquals(3, MyApp.groups.length);
        assertEquals(6, MyApp.devices.length);
        // m_devices_pid gives each device's parent group id in the order of MyApp.devices; the
        // last device has parent 0.
        assertArrayEquals(new int[] {1, 1, 2, 2, 3, 0}, MyApp.m_devices_pid);
        assertEquals("一楼", MyApp.groups[1].mName);
        assertEquals(1, MyApp.groups[1].mParentId);
        assertTrue(MyApp.groups[1].isGroup);
        assertEquals(2, MyApp.groups[1].mDeviceSize);
        assertEquals(103, MyApp.devices[2].mId);
        assertEquals("HM0000003", MyApp.devices[2].mSn);
    }

    @Test
    public void aDeviceWithChannelsOpensTheChannelScreenAndBackReturns() {
        login("admin", "admin123");
        Activity list = Host.next();
        click(list, "总部");
        click(list, "一楼");
        click(list, "大厅");
        Activity channels = Host.next();
        // 大厅 has channels, so its click starts CChnActivity instead of the play screen.
        assertTrue(channels instanceof CChnActivity);
        Host.idle();
        assertEquals(4, list(channels).getCount());
        // Channel rows are named after the device plus a channel number and share the device's
        // serial.
        assertEquals("大厅 通道2|HM0000003|在线", rows(channels).get(1));
        back(channels);
        Activity back = Host.next();
        assertTrue(back instanceof CListActivity);
        Host.idle();
        // Going back starts a new CListActivity showing the group that holds 大厅, with 大厅 first and
        // a null status.
        assertEquals("大厅|HM0000003|null", rows(back).get(0));
    }

    @Test
    public void anOnlineDeviceConnectsAndAnOfflineOneSaysSo() {
        login("admin", "admin123");
        Activity list = Host.next();
        click(list, "总部");
        click(list, "后门");
        // An offline device only toasts R.string.tip and starts nothing.
        assertEquals(list.getString(R.string.tip), ShadowToast.getTextOfLatestToast());
        assertNull(shadowOf(RuntimeEnvironment.getApplication()).getNextStartedActivity());

        click(list, "大门");
        // An online device shows STR_GETVIDEO_OK, starts CPlayActivity and sets its static
        // deviceName.
        assertEquals(list.getString(R.string.STR_GETVIDEO_OK),
                shadowOf((ProgressDialog) ShadowDialog.getLatestDialog()).getMessage().toString());
        assertEquals(CPlayActivity.class.getName(),
                shadowOf(RuntimeEnvironment.getApplication()).getNextStartedActivity().getComponent().getClassName());
        assertEquals("大门", CPlayActivity.deviceName);
    }
}
