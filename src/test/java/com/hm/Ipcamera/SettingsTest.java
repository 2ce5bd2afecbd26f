package com.hm.Ipcamera;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.preference.CheckBoxPreference;
import android.preference.DialogPreference;
import android.preference.Preference;
import android.view.View;
import android.widget.ListView;
import android.widget.TimePicker;

import com.hm.Ipcamera.Activity.DevicesTreeActivity;
import com.hm.Ipcamera.Data.AppData;
import com.hm.Ipcamera.Data.TreeBean;

import org.junit.Test;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.fakes.RoboMenuItem;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowToast;
import org.robolectric.util.ReflectionHelpers;
import org.robolectric.util.ReflectionHelpers.ClassParameter;

import java.util.List;

import stub.Host;
import stub.Platform;

public class SettingsTest extends AppTest {
    /**
     * The device list the settings were opened from, kept so a test can go back to it with
     * leave().
     */
    Activity list;

    SettingActivity settings() {
        // open() logs in through the start screen; the settings item of the list's menu then
        // starts SettingActivity, which Host.next builds and returns.
        list = open("admin", "admin123");
        shadowOf(list).clickMenuItem(R.id.menu_settings);
        return (SettingActivity) Host.next();
    }

    static Preference pref(SettingActivity s, int key) {
        return s.findPreference(s.getString(key));
    }

    static void click(SettingActivity s, int key) {
        // performClick(PreferenceScreen) is not public, so it is called by reflection; idling
        // afterwards runs what the click posted, such as a dialog or a started activity.
        ReflectionHelpers.callInstanceMethod(Preference.class, pref(s, key), "performClick",
                ClassParameter.from(android.preference.PreferenceScreen.class, s.getPreferenceScreen()));
        Host.idle();
    }

    static void leave(Activity child, Activity parent) {
        // Back finishes the child, but Robolectric does not pass its result to the parent on its
        // own, so returnResult delivers it and then idles.
        back(child);
        Host.returnResult(parent, child);
    }

    @Test
    public void theListMenuOpensTheSettings() {
        SettingActivity s = settings();
        // A fresh menu checks that the list's onCreateOptionsMenu itself adds the settings item,
        // apart from the click made above.
        android.view.Menu menu = new org.robolectric.fakes.RoboMenu(list);
        assertTrue(list.onCreateOptionsMenu(menu));
        assertNotNull(menu.findItem(R.id.menu_settings));
        // Defaults: push is off and receive-all is on, so the device row's summary shows the
        // whole-set text ("全部", all) rather than a count.
        assertFalse(((CheckBoxPreference) pref(s, R.string.push_setting_item_key)).isChecked());
        assertTrue(((CheckBoxPreference) pref(s, R.string.device_setting_recv_all_item_key)).isChecked());
        assertEquals("全部", pref(s, R.string.device_setting_item_key).getSummary().toString());
        // Time summaries use %tR, hour and minute in the default time zone, of the stored start
        // and end times.
        assertEquals(String.format("%tR", 1359676800000L), pref(s, R.string.time_setting_start_item_key).getSummary());
        assertEquals(String.format("%tR", 1359763140000L), pref(s, R.string.time_setting_end_item_key).getSummary());
        assertNotNull(pref(s, R.string.about_setting_item_key));
    }

    @Test
    public void pushOnAndOffAreBroadcast() {
        SettingActivity s = settings();
        click(s, R.string.push_setting_item_key);
        click(s, R.string.push_setting_item_key);
        // Only the last two broadcasts are read, so anything broadcast before these clicks does
        // not count.
        List<Intent> sent = shadowOf(RuntimeEnvironment.getApplication()).getBroadcastIntents();
        assertEquals("com.hm.ipcamera.open_ps", sent.get(sent.size() - 2).getAction());
        assertEquals("com.hm.ipcamera.close_ps", sent.get(sent.size() - 1).getAction());
    }

    @Test
    public void receiveAllOffShowsTheChoiceCount() {
        SettingActivity s = settings();
        click(s, R.string.device_setting_recv_all_item_key);
        // With receive-all off, the summary becomes chosen/total; nothing is chosen yet and the
        // tree holds 6 devices, giving 0/6.
        assertEquals("0/6", pref(s, R.string.device_setting_item_key).getSummary().toString());
    }

    @Test
    public void theDeviceScreenFlipsChoicesAndSettingsStoreThem() {
        SettingActivity s = settings();
        click(s, R.string.device_setting_item_key);
        DevicesTreeActivity tree = (DevicesTreeActivity) Host.next();
        ListView devices = (ListView) tree.findViewById(R.id.id_tree_list);
        assertEquals(6, devices.getCount());
        // The row view is built by the adapter and passed to performItemClick as the clicked view,
        // so its check-mark view (id 100) can be read after the click.
        View row = devices.getAdapter().getView(1, null, devices);
        devices.performItemClick(row, 1, 1);
        assertEquals(View.VISIBLE, row.findViewById(100).getVisibility());
        assertEquals(1, MyApp.appData.config.choiceCount);
        // Counts trace as follows: one click gives 1, choose-all gives 6, clicking row 1 again
        // gives 5, and inverse leaves only row 1 chosen, so 1.
        tree.onOptionsItemSelected(new RoboMenuItem(R.id.item_choice_all));
        assertEquals(6, MyApp.appData.config.choiceCount);
        devices.performItemClick(row, 1, 1);
        tree.onOptionsItemSelected(new RoboMenuItem(R.id.item_inverse));
        assertEquals(1, MyApp.appData.config.choiceCount);
        assertTrue(((TreeBean) devices.getItemAtPosition(1)).isChoice);
        assertFalse(((TreeBean) devices.getItemAtPosition(0)).isChoice);

        // Leaving the tree stores the choice: the summary reads 1/6, and the device_setting
        // preferences hold exactly one entry, key "102", for the chosen row.
        leave(tree, s);
        assertEquals("1/6", pref(s, R.string.device_setting_item_key).getSummary().toString());
        assertEquals(102, s.getSharedPreferences("device_setting", 0).getInt("102", 0));
        assertEquals(1, s.getSharedPreferences("device_setting", 0).getAll().size());
    }

    @Test
    public void theTimeDialogOpensOnTheStoredTimeAndOkStoresTheNew() {
        SettingActivity s = settings();
        click(s, R.string.time_setting_end_item_key);
        // The time preference is a DialogPreference; its AlertDialog holds the TimePicker with id
        // id_time_setting.
        AlertDialog dialog = (AlertDialog) ((DialogPreference) pref(s, R.string.time_setting_end_item_key)).getDialog();
        TimePicker picker = (TimePicker) dialog.findViewById(R.id.id_time_setting);
        assertTrue(picker.is24HourView());
        // Date.getHours reads the stored end time in the default time zone, the same zone in which
        // the picker is expected to open.
        assertEquals(new java.util.Date(1359763140000L).getHours(), (int) picker.getCurrentHour());
        picker.setCurrentHour(18);
        picker.setCurrentMinute(30);
        // OK stores the picked time as milliseconds under end_time in the default preferences
        // file; formatting it back with %tR must give 18:30.
        dialog.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        Host.idle();
        assertEquals("18:30", pref(s, R.string.time_setting_end_item_key).getSummary());
        long stored = s.getSharedPreferences("com.hm.Ipcamera_preferences", 0).getLong("end_time", 0);
        assertEquals("18:30", String.format("%tR", stored));
    }

    @Test
    public void aboutShowsTheVersion() {
        SettingActivity s = settings();
        click(s, R.string.about_setting_item_key);
        // The about dialog's message is exactly the app_version string.
        assertEquals(s.getString(R.string.app_version),
                shadowOf(ShadowAlertDialog.getLatestAlertDialog()).getMessage().toString());
    }

    @Test
    public void backFromSettingsSendsTheRegistrationWithAMessage() {
        SettingActivity s = settings();
        // Push on, receive-all off, then rows 0 and 4 chosen, so the saved serial list holds
        // exactly those two devices.
        click(s, R.string.push_setting_item_key);
        click(s, R.string.device_setting_recv_all_item_key);
        click(s, R.string.device_setting_item_key);
        DevicesTreeActivity tree = (DevicesTreeActivity) Host.next();
        ListView devices = (ListView) tree.findViewById(R.id.id_tree_list);
        devices.performItemClick(devices.getAdapter().getView(0, null, devices), 0, 0);
        devices.performItemClick(devices.getAdapter().getView(4, null, devices), 4, 4);
        leave(tree, s);
        // Clears toasts from earlier steps, so the wait below sees only the one shown after the
        // save.
        ShadowToast.reset();
        leave(s, list);
        // The success toast comes after the registration reaches the platform, so the test polls
        // for it instead of reading it at once.
        waitFor(() -> ShadowToast.getTextOfLatestToast() != null);
        assertEquals("保存设置成功！", ShadowToast.getTextOfLatestToast());
        org.json.JSONObject r = Platform.get().registration;
        // Serials are joined with a comma, in tree order.
        assertEquals("HM0000001,HM0000005", r.optString("sn"));
        assertTrue(r.optBoolean("open"));
        assertFalse(r.optBoolean("all"));
        assertEquals(MyApp.appData.config.token, r.optString("token"));
        // The start time is sent as text ending in the hour:minute:second of the default start
        // time.
        assertTrue(r.optString("start").endsWith(String.format("%tT", 1359676800000L)));
        // Two registrations: the silent one after login plus the one sent when leaving the
        // settings.
        assertEquals(2, Platform.get().registrations);
    }

    @Test
    public void theListSendsTheRegistrationOnceSilentlyAfterLogin() {
        // Logging in alone sends one registration with the defaults; receive-all is on, so its
        // serial list is empty and no toast is shown.
        open("admin", "admin123");
        Host.idle();
        assertEquals(1, Platform.get().registrations);
        assertEquals("", Platform.get().registration.optString("sn"));
        assertNull(ShadowToast.getTextOfLatestToast());
        // The flag for a pending push-settings update is false once that registration has gone.
        assertFalse(MyApp.isNeedUpdatePushSet);
    }

    @Test
    public void theSerialListAndKeyFollowTheSettings() {
        // A bare AppData config is used, so no screen or login takes part.
        AppData.SettingConfig c = new AppData().config;
        c.userName = "u";
        c.token = "t";
        c.isOpen = true;
        c.isRecvAll = true;
        // With receive-all on, makeSN gives an empty serial list.
        c.makeSN();
        c.makeKey();
        assertEquals("", c.sn);
        // The key follows the recipe Platform.saveDeviceToken checks: user name, token, "1" for
        // open, "1" for receive-all, the config's timestamp, then the salt text.
        assertEquals("ut11201211261423PUSH_KEY_SALT", c.key);
        // The test sets the static device count and array before makeSN; with receive-all off,
        // only the chosen device, B2, ends up in the list.
        MyApp.device_number = 2;
        MyApp.devices = new TreeBean[] {new TreeBean(), new TreeBean()};
        MyApp.devices[0].mSn = "A1";
        MyApp.devices[1].mSn = "B2";
        MyApp.devices[1].isChoice = true;
        c.isRecvAll = false;
        c.makeSN();
        assertEquals("B2", c.sn);
    }
}
