/*
 * Drives LocateServerActivity under Robolectric, opened through an intent whose KEY_address extra
 * names the server page, and checks browsing, the history buttons, the retry scan and downloads of
 * tapped files. Tests that need a live server first launch MainActivity and tap Start, which
 * shares external storage on port 8080. They keep that activity in main so the @After hook can
 * stop it and free the port.
 */
package com.norrivio.httpwebserver.activity;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Dialog;
import android.app.ProgressDialog;
import android.content.Intent;
import android.os.Environment;
import android.os.Looper;
import android.webkit.WebView;
import android.widget.TextView;

import com.norrivio.httpwebserver.Host;
import com.norrivio.httpwebserver.R;

import java.io.File;
import java.net.InetAddress;
import java.net.ServerSocket;
import java.nio.file.Files;
import java.time.Duration;
import java.util.Random;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.fakes.RoboMenu;
import org.robolectric.fakes.RoboMenuItem;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowToast;

@RunWith(RobolectricTestRunner.class)
public class LocateServerActivityTest {
    private MainActivity main;
    private LocateServerActivity activity;
    private WebView webview;

    @After
    public void stopServer() {
        Host.stopServer(main);
    }

    @Test
    public void browseShowsTheServerAndMovesInItsHistory() throws Exception {
        open("http://127.0.0.1:8080/");
        assertEquals("Server : http://127.0.0.1:8080/", ((TextView) activity.findViewById(R.id.address)).getText().toString());
        assertEquals("http://127.0.0.1:8080/", webview.getUrl());

        // A URL ending in '/' is a folder page: the client returns false and the WebView is then
        // on that page.
        assertFalse(shadowOf(webview).getWebViewClient().shouldOverrideUrlLoading(webview, "http://127.0.0.1:8080/Music/"));
        assertEquals("http://127.0.0.1:8080/Music/", webview.getUrl());
        // Robolectric's WebView keeps no history of its own: the pages visited are given to it.
        shadowOf(webview).pushEntryToHistory("http://127.0.0.1:8080/");
        shadowOf(webview).pushEntryToHistory("http://127.0.0.1:8080/Music/");
        activity.findViewById(R.id.btn_back).performClick();
        assertEquals("http://127.0.0.1:8080/", webview.getUrl());
        activity.findViewById(R.id.btn_frwd).performClick();
        assertEquals("http://127.0.0.1:8080/Music/", webview.getUrl());

        assertTrue(activity.onCreateOptionsMenu(new RoboMenu(activity)));
        assertTrue(activity.onOptionsItemSelected(new RoboMenuItem(android.R.id.home)));
        assertTrue(activity.isFinishing());
    }

    @Test
    public void retryRescansAndLoadsTheServerFoundOrSaysNoneIs() throws Exception {
        startServer();
        open("http://127.0.0.1:8080/gone/");

        activity.findViewById(R.id.btn_retry).performClick();
        Dialog dialog = ShadowDialog.getLatestDialog();
        assertTrue(dialog.isShowing());
        // Advances the main looper's clock by three seconds, running delayed main-thread work due
        // by then, before polling for the dialog to close.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(3));
        Host.waitFor(() -> !dialog.isShowing());
        // Any last octet is accepted because the server listens on all interfaces, so any probed
        // 127.0.0.x address that reaches it may be the one reported.
        assertTrue(webview.getUrl(), webview.getUrl().matches("http://127\\.0\\.0\\.\\d+:8080/"));
        // Lets all 255 probes of this scan report before Stop is tapped and the second scan
        // starts.
        Host.waitForScan(activity);

        // Stops the server, so only the silent socket below answers on port 8080.
        main.findViewById(R.id.btn_start).performClick();
        // A host that takes the connection and never answers must not keep the dialog up.
        try (ServerSocket silent = new ServerSocket(8080, 1, InetAddress.getByName("127.0.0.9"))) {
            activity.findViewById(R.id.btn_retry).performClick();
            shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(3));
            Host.waitFor(() -> "Server not found".equals(ShadowToast.getTextOfLatestToast()));
        }
        // The dialog closes on a failed scan as well as on a found server.
        assertFalse(dialog.isShowing());
    }

    @Test
    public void tappedFileDownloadsWithAProgressDialog() throws Exception {
        byte[] bytes = new byte[5000];
        // A fixed seed gives the same 5000 bytes on every run, and the file goes in the external
        // storage root, which is the folder the server shares.
        new Random(1).nextBytes(bytes);
        Files.write(new File(Environment.getExternalStorageDirectory(), "My File.txt").toPath(), bytes);
        startServer();
        open("http://127.0.0.1:8080/");

        // A file URL returns true: the activity takes the load over and downloads the file instead
        // of showing it.
        assertTrue(shadowOf(webview).getWebViewClient().shouldOverrideUrlLoading(webview, "http://127.0.0.1:8080/My%20File.txt"));
        ProgressDialog dialog = (ProgressDialog) ShadowDialog.getLatestDialog();
        // The message carries the decoded name, with %20 turned back into a space.
        assertEquals("downloading My File.txt", shadowOf(dialog).getMessage());
        Host.waitFor(() -> !dialog.isShowing());
        // The copy in Download must match the source byte for byte.
        assertArrayEquals(bytes, Files.readAllBytes(download("My File.txt").toPath()));
    }

    @Test
    public void missingFileLeavesNothingInDownload() throws Exception {
        startServer();
        open("http://127.0.0.1:8080/");

        // The server has no such file, so no copy of it may stay in Download, even though the
        // dialog still closes.
        assertTrue(shadowOf(webview).getWebViewClient().shouldOverrideUrlLoading(webview, "http://127.0.0.1:8080/missing.txt"));
        Dialog dialog = ShadowDialog.getLatestDialog();
        Host.waitFor(() -> !dialog.isShowing());
        assertFalse(download("missing.txt").exists());
    }

    private void startServer() throws Exception {
        main = Host.launch(MainActivity.class, null, "127.0.0.1");
        main.findViewById(R.id.btn_start).performClick();
    }

    private void open(String url) throws Exception {
        Intent intent = new Intent(RuntimeEnvironment.getApplication(), LocateServerActivity.class).putExtra("KEY_address", url);
        activity = Host.launch(LocateServerActivity.class, intent, "127.0.0.1");
        webview = activity.findViewById(R.id.webview);
    }

    private static File download(String name) {
        // The folder a finished download is written to.
        return new File(Environment.getExternalStoragePublicDirectory(Environment.DIRECTORY_DOWNLOADS), name);
    }
}
