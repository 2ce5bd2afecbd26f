package com.hm.Ipcamera;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.DialogInterface;

import org.junit.Test;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowToast;

import stub.Host;
import stub.Platform;

public class StartTest extends AppTest {
    @Test
    public void emptyNameOrPasswordAsksForBothAndCallsNothing() {
        // With an empty password the app shows only the input prompt: no progress dialog opens and
        // the platform stays on its login screen.
        Activity main = login("admin", "");
        Host.idle();
        assertEquals(main.getString(R.string.STR_LOGIN_INPUT), ShadowToast.getTextOfLatestToast());
        assertNull(ShadowDialog.getLatestDialog());
        assertEquals(Platform.LOGIN, Platform.get().screen);
    }

    @Test
    public void exitAsksFirstAndNoKeepsTheAppOpen() {
        Activity main = Host.start();
        main.findViewById(R.id.Button_exit).performClick();
        AlertDialog dialog = ShadowAlertDialog.getLatestAlertDialog();
        assertEquals(main.getString(R.string.STR_EXIT_ALERT), shadowOf(dialog).getMessage().toString());
        // The negative button closes the question and leaves the activity running.
        dialog.getButton(DialogInterface.BUTTON_NEGATIVE).performClick();
        Host.idle();
        assertFalse(dialog.isShowing());
        assertFalse(main.isFinishing());

        // The back key asks the same question as the exit button.
        back(main);
        assertEquals(main.getString(R.string.STR_EXIT_ALERT),
                shadowOf(ShadowAlertDialog.getLatestAlertDialog()).getMessage().toString());
    }

    @Test
    public void withoutNetworkTheStartOffersTheNetworkSettings() {
        // With the network type set to -1, start-up shows the network tip and the platform records
        // state 2.
        setNetwork(-1);
        Activity main = Host.start();
        assertEquals(main.getString(R.string.net_tip),
                shadowOf(ShadowAlertDialog.getLatestAlertDialog()).getMessage().toString());
        assertEquals(2, Platform.get().wifiState);
    }

    @Test
    public void onWifiTheAppAndTheLibraryRecordState1() {
        Activity main = Host.start();
        assertNull(ShadowAlertDialog.getLatestAlertDialog());
        // The default network here is Wi-Fi, so no dialog opens and both places record state 1.
        assertEquals(1, ((MyApp) main.getApplication()).getWifiState());
        assertEquals(1, Platform.get().wifiState);
    }
}
