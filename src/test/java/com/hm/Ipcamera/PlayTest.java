/*
 * Checks CPlayActivity, reached through login and list clicks: video reaching the renderer, menu
 * toggling, per-user permissions, edge taps and zoom, listening, talking, snapshots, arming,
 * stream quality, back handling, a lost connection and an outgoing call. gate opens 大门 under 总部
 * for the given user, and button looks up menu buttons in the static popMenu. icon compares
 * drawables by the resource id they were created from. The tests assert on values that
 * Platform.get() exposes after the app's calls, such as frames, pan, tilt, zoom, listening,
 * talking and highStream.
 */
package com.hm.Ipcamera;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.os.Environment;
import android.os.Looper;
import android.os.SystemClock;
import android.view.KeyEvent;
import android.view.MotionEvent;
import android.view.View;
import android.widget.ImageButton;

import org.junit.Test;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowAudioRecord;
import org.robolectric.shadows.ShadowEnvironment;
import org.robolectric.shadows.ShadowToast;

import java.io.File;
import java.lang.reflect.Proxy;
import java.nio.ByteBuffer;
import java.time.Duration;
import java.util.ArrayList;
import java.util.List;

import javax.microedition.khronos.opengles.GL10;

import stub.Host;
import stub.Platform;

public class PlayTest extends AppTest {
    static CPlayActivity play(String user, String password, String... rows) {
        return (CPlayActivity) open(user, password, rows);
    }

    static CPlayActivity gate(String user, String password) {
        return play(user, password, "总部", "大门");
    }

    static void tap(View v, float x, float y) {
        // Only ACTION_DOWN is sent, at the given point; the view must act on the down alone.
        v.onTouchEvent(MotionEvent.obtain(0, 0, MotionEvent.ACTION_DOWN, x, y, 0));
        Host.idle();
    }

    static ImageButton button(CPlayActivity play, int id) {
        // popMenu is static, so the play argument goes unused and the buttons are found even while
        // the menu is hidden.
        return (ImageButton) CPlayActivity.popMenu.getContentView().findViewById(id);
    }

    static int icon(ImageButton b) {
        return shadowOf(b.getDrawable()).getCreatedFromResId();
    }

    static void longPress(View talk) {
        talk.performLongClick();
        Host.idle();
    }

    static void release(View talk) {
        // The release goes through dispatchTouchEvent so a touch listener on the talk button sees
        // the ACTION_UP; its position is irrelevant.
        talk.dispatchTouchEvent(MotionEvent.obtain(0, 0, MotionEvent.ACTION_UP, 0, 0, 0));
        Host.idle();
    }

    String toast() {
        return ShadowToast.getTextOfLatestToast();
    }

    @Test
    public void liveVideoFlowsAndTheRendererDrawsTheNewestFrame() {
        CPlayActivity play = gate("admin", "admin123");
        assertTrue(MyAppReceiver.isPlayActivity);
        assertEquals("HM0000001", MyApp.curDeviceSn);
        // Advancing the main looper by four seconds lets the screen hide tip_layout.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(4));
        assertEquals(View.GONE, play.findViewById(R.id.tip_layout).getVisibility());
        // More than two frames must arrive before the renderer is driven, so a newer frame can
        // follow the first upload.
        waitFor(() -> Platform.get().frames > 2);

        final List<byte[]> uploads = new ArrayList<>();
        // The proxy GL10 copies the pixel buffer passed to glTexSubImage2D, its argument 8, and
        // returns null for every call. Copying through duplicate leaves the buffer's position for
        // the renderer untouched.
        GL10 gl = (GL10) Proxy.newProxyInstance(GL10.class.getClassLoader(), new Class<?>[] {GL10.class},
                (proxy, method, args) -> {
                    if (method.getName().equals("glTexSubImage2D")) {
                        ByteBuffer b = (ByteBuffer) args[8];
                        byte[] copy = new byte[b.remaining()];
                        b.duplicate().get(copy);
                        uploads.add(copy);
                    }
                    return null;
                });
        PlayView view = (PlayView) play.findViewById(R.id.ViewForPlay);
        view.mRenderer.onSurfaceCreated(gl, null);
        // One draw uploads exactly one texture.
        view.mRenderer.onDrawFrame(gl);
        assertEquals(1, uploads.size());
        byte[] expected = new byte[uploads.get(0).length];
        assertEquals(0, Platform.get().getVideo(expected));
        // The renderer draws again until a second upload appears; its bytes must differ from the
        // first, showing it takes the newest frame rather than redrawing the old one.
        waitFor(() -> { view.mRenderer.onDrawFrame(gl); return uploads.size() == 2; });
        assertFalse(java.util.Arrays.equals(uploads.get(0), uploads.get(1)));
    }

    @Test
    public void aTapInTheMiddleTogglesTheMenuAndSoDoesTheMenuKey() {
        CPlayActivity play = gate("admin", "admin123");
        View video = play.findViewById(R.id.ViewForPlay);
        // A tap at the centre toggles the menu and zoom_com together; the edge taps in other tests
        // act on the camera instead.
        tap(video, video.getWidth() / 2f, video.getHeight() / 2f);
        assertTrue(CPlayActivity.popMenu.isShowing());
        assertEquals(View.VISIBLE, play.findViewById(R.id.zoom_com).getVisibility());
        View menu = CPlayActivity.popMenu.getContentView();
        for (int id : new int[] {R.id.duijiang, R.id.yinpin, R.id.zhuatu, R.id.bufang, R.id.gaoqing}) {
            View b = menu.findViewById(id);
            // Each of the five menu buttons must be laid out with a width and lie within the
            // menu's width.
            assertTrue(b.getLeft() >= 0 && b.getRight() <= menu.getWidth() && b.getWidth() > 0);
        }
        tap(video, video.getWidth() / 2f, video.getHeight() / 2f);
        assertFalse(CPlayActivity.popMenu.isShowing());
        assertEquals(View.GONE, play.findViewById(R.id.zoom_com).getVisibility());
        // The menu key opens the menu again.
        play.onKeyDown(KeyEvent.KEYCODE_MENU, new KeyEvent(KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_MENU));
        assertTrue(CPlayActivity.popMenu.isShowing());
    }

    @Test
    public void role0MayDoNothingAndRole1MayOnlyListenAndTalk() {
        // viewer is denied every action: the three menu buttons, a long press on duijiang, zoomin
        // and an edge tap, and pan stays 0.
        CPlayActivity play = gate("viewer", "viewer123");
        String denied = play.getString(R.string.STR_NO_PERMISSION);
        View video = play.findViewById(R.id.ViewForPlay);
        for (int id : new int[] {R.id.yinpin, R.id.zhuatu, R.id.bufang}) {
            // Toasts are reset before each action, so an earlier denial cannot satisfy the next
            // assert.
            ShadowToast.reset();
            button(play, id).performClick();
            Host.idle();
            assertEquals(denied, toast());
        }
        ShadowToast.reset();
        longPress(button(play, R.id.duijiang));
        assertEquals(denied, toast());
        ShadowToast.reset();
        play.findViewById(R.id.zoomin).performClick();
        Host.idle();
        assertEquals(denied, toast());
        ShadowToast.reset();
        tap(video, 1, 1);
        assertEquals(denied, toast());
        assertEquals(0, Platform.get().pan);

        // Back leaves the play screen, and Host.next consumes the list it starts before the second
        // login.
        back(play);
        Host.next();
        play = gate("guest", "guest123");
        ShadowToast.reset();
        button(play, R.id.yinpin).performClick();
        // guest may use yinpin, which turns listening on, but zhuatu and bufang are still denied.
        waitFor(() -> Platform.get().listening);
        for (int id : new int[] {R.id.zhuatu, R.id.bufang}) {
            ShadowToast.reset();
            button(play, id).performClick();
            Host.idle();
            assertEquals(denied, toast());
        }
        video = play.findViewById(R.id.ViewForPlay);
        tap(video, 1, 1);
        // An edge tap by guest leaves pan at 0.
        assertEquals(0, Platform.get().pan);
    }

    @Test
    public void edgeTapsMoveTheCameraAndTheZoomButtonsZoom() {
        CPlayActivity play = gate("admin", "admin123");
        View video = play.findViewById(R.id.ViewForPlay);
        waitFor(() -> Platform.get().frames > 0);
        byte[] before = Platform.get().bitmapData();
        // A tap at the top-left corner sets pan and tilt to -1; a tap at the right edge at mid
        // height leaves pan at 0.
        tap(video, 1, 1);
        assertEquals(-1, Platform.get().pan);
        assertEquals(-1, Platform.get().tilt);
        tap(video, video.getWidth() - 1, video.getHeight() / 2f);
        assertEquals(0, Platform.get().pan);
        // zoomin once and zoomout twice leave zoom at 1.
        play.findViewById(R.id.zoomin).performClick();
        play.findViewById(R.id.zoomout).performClick();
        play.findViewById(R.id.zoomout).performClick();
        assertEquals(1, Platform.get().zoom);
        // A frame arriving after the moves must differ from the bitmap taken before them.
        int frame = Platform.get().frames;
        waitFor(() -> Platform.get().frames > frame);
        assertFalse(java.util.Arrays.equals(before, Platform.get().bitmapData()));
    }

    @Test
    public void theSoundButtonOpensAndClosesListening() {
        CPlayActivity play = gate("admin", "admin123");
        ImageButton sound = button(play, R.id.yinpin);
        sound.performClick();
        // Listening is proved by a non-null player and at least one sample heard; the second click
        // drops the player, stops listening and restores the icon.
        waitFor(() -> play.player != null && Platform.get().samplesHeard > 0);
        assertEquals(R.drawable.yinpin_on_selector, icon(sound));
        sound.performClick();
        assertNull(play.player);
        assertFalse(Platform.get().listening);
        assertEquals(R.drawable.yinpin_selector, icon(sound));
    }

    @Test
    public void aLongPressTalksInPlaceOfListeningAndReleaseRestoresIt() {
        // Each microphone read sleeps 20 ms and reports the full size, so the recording thread
        // runs at a steady pace without real input.
        ShadowAudioRecord.setSource(new ShadowAudioRecord.AudioRecordSource() {
            @Override
            public int readInShortArray(short[] buffer, int offset, int size, boolean blocking) {
                SystemClock.sleep(20);
                return size;
            }
        });
        CPlayActivity play = gate("admin", "admin123");
        play.showPopMenu();
        ImageButton sound = button(play, R.id.yinpin), talk = button(play, R.id.duijiang);
        sound.performClick();
        // Listening must be open first, so the long press shows talking taking its place.
        waitFor(() -> play.isOpenAudioOK);

        longPress(talk);
        // While talking a recorder exists, listening is off, speakTip shows and duijiang has its
        // on icon.
        waitFor(() -> Platform.get().samplesTalked > 0);
        assertNotNull(play.recorder);
        assertFalse(Platform.get().listening);
        assertEquals(View.VISIBLE, play.popMenu.getContentView().findViewById(R.id.speakTip).getVisibility());
        assertEquals(R.drawable.duijiang_on_selector, icon(talk));

        // Release closes the recorder and talking, and listening then reopens by itself.
        release(talk);
        assertNull(play.recorder);
        assertFalse(Platform.get().talking);
        waitFor(() -> play.isOpenAudioOK && Platform.get().listening);

        ShadowToast.reset();
        // A release with no long press before it only toasts STR_LONG_PRESS_TO_SPEAK.
        release(talk);
        assertEquals(play.getString(R.string.STR_LONG_PRESS_TO_SPEAK), toast());
    }

    @Test
    public void talkOpeningWhenReleasedIsClosedByItsAnswer() {
        CPlayActivity play = gate("admin", "admin123");
        ImageButton talk = button(play, R.id.duijiang);
        // No idle runs between the long press and the release, so the release comes before the
        // open's answer; once that answer arrives, every talk flag must end false.
        talk.performLongClick();
        release(talk);
        assertNull(play.recorder);
        assertFalse(play.isOpenTalkOK);
        assertFalse(play.isTalkOpening);
        assertFalse(Platform.get().talking);
    }

    @Test
    public void theLibrarysSoundPlaysAndEachRecordingReleasesTheMicrophone() throws Exception {
        // CMessageManager is called directly: 320 zero bytes are played, then recording starts and
        // stops twice. Each stopped recorder must be uninitialized, and the second round shows the
        // microphone can be taken again.
        CMessageManager.GetInstance().PlayAudio(new byte[320]);
        for (int i = 0; i < 2; i++) {
            CMessageManager.GetInstance().StartRecord();
            android.media.AudioRecord recorder = CMessageManager.m_in_rec;
            CMessageManager.GetInstance().StopRecord();
            assertEquals(android.media.AudioRecord.STATE_UNINITIALIZED, recorder.getState());
        }
    }

    @Test
    public void aBusyDeviceSaysAnotherUserTalks() {
        // 前台 reports talk as busy, giving STR_OTHER_USE and clearing isTalkOpening.
        CPlayActivity play = play("admin", "admin123", "总部", "一楼", "前台");
        longPress(button(play, R.id.duijiang));
        assertEquals(play.getString(R.string.STR_OTHER_USE), toast());
        assertFalse(play.isTalkOpening);
    }

    @Test
    public void aSnapshotSavesTheFrameOnTheSdCard() {
        CPlayActivity play = gate("admin", "admin123");
        // A frame must exist before zhuatu. The snapshot is saved in IPCamera on external storage
        // as the device name, twelve digits and .jpg, such as 大门 followed by twelve digits, and
        // must not be empty.
        waitFor(() -> Platform.get().frames > 0);
        button(play, R.id.zhuatu).performClick();
        assertEquals(play.getString(R.string.STR_CAMERA_SUCCESS), toast());
        File[] saved = new File(Environment.getExternalStorageDirectory(), "IPCamera").listFiles();
        assertEquals(1, saved.length);
        assertTrue(saved[0].getName().matches("大门\\d{12}\\.jpg"));
        assertTrue(saved[0].length() > 0);

        // With storage removed, zhuatu only toasts STR_CHECK_SDCARD_TO_CAMERA.
        ShadowEnvironment.setExternalStorageState(Environment.MEDIA_REMOVED);
        button(play, R.id.zhuatu).performClick();
        assertEquals(play.getString(R.string.STR_CHECK_SDCARD_TO_CAMERA), toast());
    }

    @Test
    public void armingTogglesWithItsToastsAndIcon() {
        CPlayActivity play = gate("admin", "admin123");
        ImageButton arm = button(play, R.id.bufang);
        arm.performClick();
        Host.idle();
        assertEquals(play.getString(R.string.STR_ARMOR_OK), toast());
        assertEquals(7, Platform.get().armorStatus());
        // After arming the icon is chefang_selector; after disarming it is bufang_selector.
        assertEquals(R.drawable.chefang_selector, icon(arm));
        arm.performClick();
        Host.idle();
        assertEquals(play.getString(R.string.STR_DISARMOR_OK), toast());
        assertEquals(R.drawable.bufang_selector, icon(arm));

        back(play);
        Host.next();
        // 停车场 does not support arming and toasts STR_NO_SUPPORT_ARMOR.
        play = play("admin", "admin123", "停车场");
        button(play, R.id.bufang).performClick();
        assertEquals(play.getString(R.string.STR_NO_SUPPORT_ARMOR), toast());
    }

    @Test
    public void hdSdTogglesTheStreamFromHdOnWifi() {
        CPlayActivity play = gate("admin", "admin123");
        ImageButton hd = button(play, R.id.gaoqing);
        // On Wi-Fi the stream starts high, with the biaoqing_selector icon; each click flips both
        // the activity's flag and the stream Platform reports.
        assertTrue(play.isHighStream);
        assertEquals(R.drawable.biaoqing_selector, icon(hd));
        hd.performClick();
        Host.idle();
        assertFalse(play.isHighStream);
        assertFalse(Platform.get().highStream);
        assertEquals(R.drawable.gaoqing_selector, icon(hd));
        hd.performClick();
        Host.idle();
        assertTrue(Platform.get().highStream);
    }

    @Test
    public void backClosesTheMenuFirstThenLeavesForTheList() {
        // This play screen is reached through the channel screen, so its back target is
        // CChnActivity.
        CPlayActivity play = play("admin", "admin123", "总部", "一楼", "大厅", "大厅 通道3");
        play.showPopMenu();
        // The first back only closes the menu and starts nothing; the second leaves and clears
        // isPlayActivity.
        back(play);
        assertFalse(CPlayActivity.popMenu.isShowing());
        assertNull(shadowOf(play.getApplication()).peekNextStartedActivity());
        back(play);
        assertTrue(Host.next() instanceof CChnActivity);
        assertFalse(MyAppReceiver.isPlayActivity);
    }

    @Test
    public void aLostConnectionSaysSoAndOkLeaves() {
        // 货架 under 仓库 loses its connection: once the progress dialog is replaced, an alert shows
        // STR_NET_EXCEPTION and its positive button returns to the list.
        CPlayActivity play = play("admin", "admin123", "仓库", "货架");
        waitFor(() -> !(ShadowAlertDialog.getLatestAlertDialog() instanceof android.app.ProgressDialog));
        assertEquals(play.getString(R.string.STR_NET_EXCEPTION),
                shadowOf(ShadowAlertDialog.getLatestAlertDialog()).getMessage().toString());
        ShadowAlertDialog.getLatestAlertDialog().getButton(android.content.DialogInterface.BUTTON_POSITIVE).performClick();
        assertTrue(Host.next() instanceof CListActivity);
    }

    @Test
    public void anOutgoingCallLeavesThePlayScreen() {
        CPlayActivity play = gate("admin", "admin123");
        // The receiver is called directly with an outgoing-call intent, and the play screen leaves
        // for the list.
        new MyAppReceiver().onReceive(play, new Intent("android.intent.action.NEW_OUTGOING_CALL"));
        assertTrue(Host.next() instanceof CListActivity);
    }
}
