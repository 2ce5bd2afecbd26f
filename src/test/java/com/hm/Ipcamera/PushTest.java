/*
 * Checks PushService and the screens around it: the broadcasts that arm and cancel its repeating
 * alarm, its notification and heartbeats, how pushed alarms are stored in PushMsgProvider, and
 * where a clicked alarm leads. A PushServer on a local port opens before each test. startService
 * builds the service, which connects to it; server.alarm and server.send push packets, and
 * server.acks collects the sequence numbers the service acknowledges. After each test the service
 * loop is stopped and the server closed.
 */
package com.hm.Ipcamera;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.AlarmManager;
import android.app.AlertDialog;
import android.app.Notification;
import android.app.NotificationManager;
import android.content.ContentValues;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.database.Cursor;
import android.widget.ListView;

import com.hm.Ipcamera.Activity.NotificationDetailsActivity;
import com.hm.Ipcamera.Database.PushMsgProvider;
import com.hm.Ipcamera.Services.PushService;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowAlarmManager;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowToast;
import org.robolectric.util.ReflectionHelpers;

import java.nio.channels.Selector;

import stub.Host;
import stub.PushServer;

public class PushTest extends AppTest {
    PushServer server;
    PushService service;
    Context app = RuntimeEnvironment.getApplication();

    @Before
    public void startPushServer() throws Exception {
        server = new PushServer("127.0.0.1", 9066);
    }

    @After
    public void stop() {
        if (service != null) {
            // m_isRun is cleared before the selector is woken, so the loop leaving select sees
            // false and ends.
            ReflectionHelpers.setField(service, "m_isRun", false);
            ((Selector) ReflectionHelpers.getField(service, "m_selector")).wakeup();
        }
        server.close();
    }

    PushService startService() {
        service = Robolectric.buildService(PushService.class).create().get();
        Host.idle();
        return service;
    }

    String token() throws Exception {
        // Up to ten seconds are allowed for the service to connect; the server's first client
        // entry is the token it sent.
        assertTrue(server.awaitClient(10000));
        return server.clients().get(0);
    }

    Notification notification() {
        Host.idle();
        // The running notice and the unread-alarm notice share notification id 0.
        return shadowOf((NotificationManager) app.getSystemService(Context.NOTIFICATION_SERVICE)).getNotification(0);
    }

    int stored() {
        try (Cursor c = app.getContentResolver().query(PushMsgProvider.PUSH_MESSAGE_URI, null, null, null, null)) {
            return c.getCount();
        }
    }

    void store(String message, String sn, String channel) {
        ContentValues v = new ContentValues();
        v.put("message", message);
        v.put("sn", sn);
        v.put("channel", channel);
        // Rows stored by the test carry a fixed time in the same form the service writes.
        v.put("time", "2026-12-16 08:00:00");
        app.getContentResolver().insert(PushMsgProvider.PUSH_MESSAGE_URI, v);
    }

    void awaitAcks(int n) {
        // After the count is reached, idling lets main-thread work from those packets finish, and
        // the exact count shows no extra acks came.
        waitFor(() -> server.acks.size() >= n);
        Host.idle();
        assertEquals(n, server.acks.size());
    }

    ShadowAlarmManager alarms() {
        return shadowOf((AlarmManager) app.getSystemService(Context.ALARM_SERVICE));
    }

    @Test
    public void pushOnArmsTheRepeatingAlarmWhoseTickStartsTheService() {
        // open_ps arms a repeating 30000 ms alarm whose firing starts PushService; close_ps
        // cancels it and stops the service.
        app.sendBroadcast(new Intent("com.hm.ipcamera.open_ps"));
        Host.idle();
        ShadowAlarmManager.ScheduledAlarm alarm = alarms().peekNextScheduledAlarm();
        assertEquals(30000, alarm.getIntervalMs());
        alarms().fireAlarm(alarm);
        Host.idle();
        assertEquals(PushService.class.getName(), shadowOf(RuntimeEnvironment.getApplication())
                .getNextStartedService().getComponent().getClassName());

        app.sendBroadcast(new Intent("com.hm.ipcamera.close_ps"));
        Host.idle();
        assertNull(alarms().peekNextScheduledAlarm());
        assertEquals(PushService.class.getName(), shadowOf(RuntimeEnvironment.getApplication())
                .getNextStoppedService().getComponent().getClassName());

        // At boot the alarm is armed only when push_setting is true in the default preferences
        // file.
        app.sendBroadcast(new Intent(Intent.ACTION_BOOT_COMPLETED));
        Host.idle();
        assertNull(alarms().peekNextScheduledAlarm());
        app.getSharedPreferences("com.hm.Ipcamera_preferences", 0).edit().putBoolean("push_setting", true).commit();
        app.sendBroadcast(new Intent(Intent.ACTION_BOOT_COMPLETED));
        Host.idle();
        assertEquals(30000, alarms().peekNextScheduledAlarm().getIntervalMs());
    }

    @Test
    public void theServiceShowsItsNotificationAndSendsHeartbeatsWithTheToken() throws Exception {
        startService();
        assertEquals(app.getString(R.string.STR_PUSH_ISRUNNING), notification().tickerText);
        // The heartbeat carries the configured token, and the first heartbeat's value is 1.
        assertEquals(MyApp.appData.config.token, token());
        assertEquals(1, (int) server.heartbeats.get(0));
    }

    @Test
    public void anAlarmWhileNotPlayingIsStoredAndCounted() throws Exception {
        // One stored row before start gives the unread notice; the pushed alarm adds a second, so
        // the number and text both count 2.
        store("旧报警", "HM0000006", "1");
        startService();
        assertEquals(app.getString(R.string.STR_PUSH_UNREAD_MESSAGE), notification().tickerText);
        token();
        server.alarm("HM0000001", "1", "大门有人闯入");
        awaitAcks(1);
        assertEquals(2, stored());
        try (Cursor c = app.getContentResolver().query(PushMsgProvider.PUSH_MESSAGE_URI, null, "sn='HM0000001'", null, null)) {
            assertTrue(c.moveToFirst());
            assertEquals("大门有人闯入", c.getString(c.getColumnIndex("message")));
            assertEquals("1", c.getString(c.getColumnIndex("channel")));
            // The service stamps the time as four-digit year, month, day, hour, minute and second.
            assertTrue(c.getString(c.getColumnIndex("time")).matches("\\d{4}-\\d\\d-\\d\\d \\d\\d:\\d\\d:\\d\\d"));
        }
        assertEquals(2, notification().number);
        assertEquals("共 2 条报警消息", notification().extras.getCharSequence(Notification.EXTRA_TEXT).toString());
    }

    @Test
    public void theServiceStoresEachSequenceOnceForItsOwnTokenAndWithinThePacket() throws Exception {
        startService();
        String token = token();
        byte[] json = PushServer.json("HM0000001", "1", "a");
        // Sequence 7 sent twice is acked twice but stored once. Sequence 8 under another token
        // gets no ack, since the third ack is 9. Sequence 9 declares a length one byte longer than
        // its JSON and is acked but not stored.
        server.send(PushServer.packet(7, token, json, json.length));
        server.send(PushServer.packet(7, token, json, json.length));
        awaitAcks(2);
        assertEquals(1, stored());
        server.send(PushServer.packet(8, "0123456789abcdef0123456789abcdef", json, json.length));
        server.send(PushServer.packet(9, token, json, json.length + 1));
        awaitAcks(3);
        assertEquals(9, (int) server.acks.get(2));
        assertEquals(1, stored());
    }

    NotificationDetailsActivity alarmList() {
        // The notification's content intent opens the alarm list.
        Intent open = shadowOf(notification().contentIntent).getSavedIntent();
        return (NotificationDetailsActivity) Host.build(open);
    }

    static void confirm() {
        AlertDialog dialog = ShadowAlertDialog.getLatestAlertDialog();
        dialog.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        Host.idle();
    }

    @Test
    public void theNotificationOpensTheAlarmListAndIgnoreAllEmptiesIt() {
        store("大门有人闯入", "HM0000001", "1");
        store("货架有人闯入", "HM0000005", "1");
        startService();
        NotificationDetailsActivity list = alarmList();
        ListView rows = list.getListView();
        assertEquals(2, rows.getCount());
        Cursor row = (Cursor) rows.getItemAtPosition(1);
        assertEquals("货架有人闯入", row.getString(row.getColumnIndex("message")));
        // Ignore all, once confirmed, deletes every row and sets the notification number to 0.
        list.findViewById(R.id.btn_ignore_all).performClick();
        confirm();
        assertEquals(0, stored());
        assertEquals(0, notification().number);
    }

    Activity clickAlarm(int position) {
        NotificationDetailsActivity list = alarmList();
        // A clicked row asks for confirmation before the next screen starts.
        list.getListView().performItemClick(null, position, position);
        confirm();
        return Host.next();
    }

    static void loginAndLogOut(boolean save) {
        // Logging in and straight out leaves the login screen, with the password saved or not.
        login("admin", "admin123", save);
        back(Host.next());
        Host.next();
    }

    @Test
    public void anAlarmFromTheLoginScreenLogsInAndOpensItsCamera() {
        loginAndLogOut(true);
        store("货架有人闯入", "HM0000005", "1");
        store("大门有人闯入", "HM0000001", "1");
        startService();
        // Rows keep insertion order, so position 1 is the alarm for 大门. With a saved password, the
        // app logs in, passes through the list and plays HM0000001, deleting only that row.
        Activity main = clickAlarm(1);
        assertTrue(main instanceof CActivityMain);
        assertTrue(Host.next() instanceof CListActivity);
        assertTrue(Host.next() instanceof CPlayActivity);
        assertEquals("HM0000001", MyApp.curDeviceSn);
        assertEquals(1, stored());
        assertEquals(1, notification().number);
    }

    @Test
    public void withoutASavedPasswordAnAlarmFromTheLoginScreenAsksForIt() {
        loginAndLogOut(false);
        // Without save the stored password is empty, so the alarm stops at the login screen with
        // STR_LOGIN_INPUT and auto login stays off.
        assertEquals("", app.getSharedPreferences(app.getString(R.string.app_name), 0).getString("pass_word", null));
        store("大门有人闯入", "HM0000001", "1");
        startService();
        assertTrue(clickAlarm(0) instanceof CActivityMain);
        Host.idle();
        assertEquals(app.getString(R.string.STR_LOGIN_INPUT), ShadowToast.getTextOfLatestToast());
        assertFalse(MyApp.isAutoLogin);
    }

    @Test
    public void anAlarmFromTheChannelScreenOpensItsCameraDirectly() {
        open("admin", "admin123", "总部", "一楼", "大厅");
        store("大厅通道3报警", "HM0000003", "3");
        startService();
        // From the channel screen the alarm opens its camera with no login or list step.
        assertTrue(clickAlarm(0) instanceof CChnActivity);
        assertTrue(Host.next() instanceof CPlayActivity);
        assertEquals("HM0000003", MyApp.curDeviceSn);
    }

    @Test
    public void anAlarmOfAnotherAccountsCameraIsNotFound() {
        open("admin", "admin123");
        // A serial outside this account's tree toasts not_found_sn and stays on the list.
        store("别处报警", "XX9999999", "1");
        startService();
        assertTrue(clickAlarm(0) instanceof CListActivity);
        Host.idle();
        assertEquals(app.getString(R.string.not_found_sn), ShadowToast.getTextOfLatestToast());
        assertFalse(MyApp.isAutoLogin);
    }

    @Test
    public void anAlarmWhilePlayingShowsTheDialogWhoseViewOpensThatCamera() throws Exception {
        PlayTest.gate("admin", "admin123");
        startService();
        token();
        server.alarm("HM0000001", "1", "大门有人闯入");
        awaitAcks(1);
        // An alarm for the camera being played shows its message with no negative button shown,
        // and positive just dismisses it.
        AlertDialog same = ShadowAlertDialog.getLatestAlertDialog();
        assertEquals("大门有人闯入", shadowOf(same).getMessage().toString());
        assertFalse(same.getButton(DialogInterface.BUTTON_NEGATIVE).isShown());
        same.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        Host.idle();
        assertFalse(same.isShowing());

        server.alarm("HM0000005", "1", "货架有人闯入");
        awaitAcks(2);
        AlertDialog other = ShadowAlertDialog.getLatestAlertDialog();
        assertEquals("货架有人闯入", shadowOf(other).getMessage().toString());
        // For another camera, the negative button leads through the list to play that camera. No
        // alarm received while playing is stored.
        other.getButton(DialogInterface.BUTTON_NEGATIVE).performClick();
        Host.idle();
        assertTrue(Host.next() instanceof CListActivity);
        assertTrue(Host.next() instanceof CPlayActivity);
        assertEquals("HM0000005", MyApp.curDeviceSn);
        assertEquals(0, stored());
    }
}
