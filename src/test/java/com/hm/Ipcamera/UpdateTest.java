/*
 * Runs the update flow against a local HTTP server. Each test writes a platform data file whose
 * version is above the app's and whose download address points at that server, then starts the app
 * and answers the update dialog. The server sends the first kilobyte at once and, when the request
 * has a query, holds back the rest until releaseRest opens, so a test can cancel midway.
 * fileAddress changes the file name in the data file, and Platform.reset makes the platform read
 * the new file on its next use.
 */
package com.hm.Ipcamera;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.app.ProgressDialog;
import android.content.DialogInterface;
import android.os.Environment;

import com.sun.net.httpserver.HttpServer;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowEnvironment;
import org.robolectric.shadows.ShadowToast;

import java.io.File;
import java.io.OutputStream;
import java.net.InetSocketAddress;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.concurrent.CountDownLatch;

import stub.Host;
import stub.Platform;

/** The update: a platform with a newer version, whose download comes from an HTTP server here. */
public class UpdateTest extends AppTest {
    HttpServer server;
    /**
     * Opened by the cancel test, or by stopServer so that a waiting handler can end.
     */
    final CountDownLatch releaseRest = new CountDownLatch(1);
    /**
     * The 64 KiB body served as the new version; it is not a valid package, so the app refuses to
     * install it.
     */
    final byte[] apk = new byte[64 * 1024];

    @Before
    public void newerVersionOnAServerHere() throws Exception {
        // Port 0 lets the system pick a free port, which is read back below to build the download
        // address.
        server = HttpServer.create(new InetSocketAddress("127.0.0.1", 0), 0);
        server.createContext("/ipcamera.apk", exchange -> {
            // The full length is announced first, so the client can measure progress against 64
            // KiB.
            exchange.sendResponseHeaders(200, apk.length);
            try (OutputStream out = exchange.getResponseBody()) {
                out.write(apk, 0, 1024);
                out.flush();
                // Only a request with a query, such as "?slow", waits here between the first
                // kilobyte and the rest.
                if (exchange.getRequestURI().getQuery() != null) releaseRest.await();
                out.write(apk, 1024, apk.length - 1024);
            } catch (InterruptedException | java.io.IOException e) {
                // the client went away
            }
        });
        server.start();
        // Copies the stub's data file with the version raised from 1.0.3 to 1.0.4 and the download
        // address moved to this server's port.
        String data = new String(Files.readAllBytes(new File("stubs/platform.json").toPath()), StandardCharsets.UTF_8)
                .replace("\"number\": \"1.0.3\"", "\"number\": \"1.0.4\"")
                .replace("http://127.0.0.1:8080/", "http://127.0.0.1:" + server.getAddress().getPort() + "/");
        Path file = Files.createTempFile("platform", ".json");
        Files.write(file, data.getBytes(StandardCharsets.UTF_8));
        System.setProperty("ipcamera.platform", file.toString());
        // Drops any platform already built, so the next call reads the file named by the property.
        Platform.reset();
    }

    @After
    public void stopServer() {
        System.clearProperty("ipcamera.platform");
        // Lets a handler that is still waiting finish before the server stops.
        releaseRest.countDown();
        server.stop(0);
    }

    AlertDialog updateDialog() {
        Host.start();
        // The update dialog appears only after the start-up version check, so the test waits for
        // it.
        waitFor(() -> ShadowAlertDialog.getLatestAlertDialog() != null);
        return ShadowAlertDialog.getLatestAlertDialog();
    }

    static File download() {
        // The path where the app writes the download.
        return new File(Environment.getExternalStorageDirectory(), "ipcLog/ipcamera_down.apk");
    }

    void waitForToast() {
        waitFor(() -> ShadowToast.getTextOfLatestToast() != null);
    }

    @Test
    public void aNewerVersionIsDownloadedAndAnUnsignedFileRefused() {
        AlertDialog dialog = updateDialog();
        assertTrue(shadowOf(dialog).getMessage().toString().contains("提高了视频的流畅度"));
        dialog.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        Host.idle();
        assertTrue(ShadowDialog.getLatestDialog() instanceof ProgressDialog);
        waitForToast();
        // The whole body arrives (progress reaches 100), the file fails the install check, and it
        // is deleted.
        assertEquals("安装失败，文件无效！", ShadowToast.getTextOfLatestToast());
        assertEquals(100, ((ProgressDialog) ShadowDialog.getLatestDialog()).getProgress());
        assertFalse(download().exists());
    }

    /** The platform names this file on the server here as the new version's. */
    static void fileAddress(String name) throws Exception {
        Path file = new File(System.getProperty("ipcamera.platform")).toPath();
        // Rewrites the file name in the copied data file: "ipcamera.apk?slow" keeps the path but
        // adds a query, while "missing.apk" names a path the server does not have.
        String data = new String(Files.readAllBytes(file), StandardCharsets.UTF_8).replace("ipcamera.apk", name);
        Files.write(file, data.getBytes(StandardCharsets.UTF_8));
        Platform.reset();
    }

    @Test
    public void cancelStopsTheDownload() throws Exception {
        fileAddress("ipcamera.apk?slow");
        AlertDialog dialog = updateDialog();
        dialog.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        Host.idle();
        ProgressDialog progress = (ProgressDialog) ShadowDialog.getLatestDialog();
        // Progress above 0 means the first kilobyte has arrived and the server is now holding back
        // the rest.
        waitFor(() -> progress.getProgress() > 0);
        // The neutral button is the progress dialog's cancel.
        progress.getButton(DialogInterface.BUTTON_NEUTRAL).performClick();
        Host.idle();
        // The rest is released only after the cancel, so the test can check that the download does
        // not complete.
        releaseRest.countDown();
        Host.idle();
        Host.idle();
        assertFalse(progress.isShowing());
        assertNull(ShadowToast.getTextOfLatestToast());
        // The saved file stays shorter than the full body.
        assertTrue(download().length() < apk.length);

    }

    @Test
    public void aServerErrorEndsTheDownloadWithAMessage() throws Exception {
        // No context matches /missing.apk, so HttpServer answers 404 and the app shows its
        // download error.
        fileAddress("missing.apk");
        updateDialog().getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        Host.idle();
        ProgressDialog progress = (ProgressDialog) ShadowDialog.getLatestDialog();
        waitForToast();
        assertEquals("下载更新出错！", ShadowToast.getTextOfLatestToast());
        assertFalse(progress.isShowing());
    }

    @Test
    public void nextTimeClosesTheDialog() {
        AlertDialog dialog = updateDialog();
        dialog.getButton(DialogInterface.BUTTON_NEGATIVE).performClick();
        Host.idle();
        assertFalse(dialog.isShowing());
        assertFalse(download().exists());
    }

    @Test
    public void withoutAnSdCardTheDownloadFails() {
        AlertDialog dialog = updateDialog();
        // The card is removed after the dialog shows but before the download starts.
        ShadowEnvironment.setExternalStorageState(Environment.MEDIA_REMOVED);
        dialog.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        Host.idle();
        waitForToast();
        assertEquals("下载失败，请检查sd卡！", ShadowToast.getTextOfLatestToast());
    }

    @Test
    public void noNewerVersionNoDialog() {
        // Without the property the platform reads stubs/platform.json, whose version is not above
        // the app's, so no dialog opens.
        System.clearProperty("ipcamera.platform");
        Platform.reset();
        Host.start();
        Host.idle();
        assertNull(ShadowAlertDialog.getLatestAlertDialog());
    }
}
