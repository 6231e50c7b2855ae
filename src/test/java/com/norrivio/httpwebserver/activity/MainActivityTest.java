/*
 * Checks MainActivity under Robolectric: what it shows for the Wi-Fi state on launch, how
 * btn_start toggles a server sharing external storage on port 8080 between Start and Stop, how
 * starting fails, and how Locate scans the subnet and opens LocateServerActivity on the server it
 * finds. Most tests launch through Host with the Wi-Fi shadow on at 127.0.0.1. Two build the
 * controller themselves, either to switch Wi-Fi off before onCreate or to drive the lifecycle to
 * destroy. The @After hook taps Stop if the server still runs, so each test finds port 8080 free,
 * and get fetches a page over real HTTP.
 */
package com.norrivio.httpwebserver.activity;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertThrows;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.Dialog;
import android.app.ProgressDialog;
import android.content.Context;
import android.content.Intent;
import android.net.wifi.WifiManager;
import android.os.Environment;
import android.os.Looper;
import android.view.View;
import android.widget.TextView;

import com.norrivio.httpwebserver.Host;
import com.norrivio.httpwebserver.R;

import java.io.File;
import java.net.ConnectException;
import java.net.HttpURLConnection;
import java.net.InetAddress;
import java.net.ServerSocket;
import java.net.Socket;
import java.net.URL;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.time.Duration;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowToast;

@RunWith(RobolectricTestRunner.class)
public class MainActivityTest {
    private MainActivity activity;

    @After
    public void stopServer() {
        Host.stopServer(activity);
    }

    @Test
    public void launchShowsTheWifiAndWhereTheServerWillBe() throws Exception {
        activity = Host.launch(MainActivity.class, null, "127.0.0.1");

        assertEquals("Wifi Connected", text(R.id.txt_status11));
        assertEquals("\"LoopbackWifi\"", text(R.id.txt_wifissid));
        assertEquals(View.VISIBLE, activity.findViewById(R.id.card_viewwifi1).getVisibility());
        // The server URL is built from the Wi-Fi address and the default port shown in the port
        // field.
        assertEquals("http://127.0.0.1:8080/", text(R.id.txt_url));
        assertEquals(Environment.getExternalStorageDirectory().getAbsolutePath(), text(R.id.path));
        assertEquals("8080", text(R.id.edt_select_port));
        // Launch asks for write access to external storage, which is the folder the server shares.
        assertArrayEquals(new String[] {Manifest.permission.WRITE_EXTERNAL_STORAGE},
                shadowOf(activity).getLastRequestedPermission().requestedPermissions);
    }

    @Test
    public void launchWithoutWifiAsksForItAndRetryPicksItUp() throws Exception {
        ActivityController<MainActivity> controller = Robolectric.buildActivity(MainActivity.class);
        // Wi-Fi is switched on first so that a connection info is set, then turned off before
        // setup runs onCreate, which gives a launch with Wi-Fi disabled.
        Host.switchWifiOn(controller.get(), "127.0.0.1");
        wifi(controller.get()).setWifiEnabled(false);
        activity = controller.setup().get();

        assertEquals("Wifi Not Connected", text(R.id.txt_status11));
        assertEquals(View.GONE, activity.findViewById(R.id.card_viewwifi1).getVisibility());
        assertEquals("Please turn on your wifi", ShadowToast.getTextOfLatestToast());

        wifi(activity).setWifiEnabled(true);
        // Retry reads the Wi-Fi state again without relaunching the screen.
        activity.findViewById(R.id.btn_retry).performClick();
        assertEquals("Wifi Connected", text(R.id.txt_status11));
        assertEquals(View.VISIBLE, activity.findViewById(R.id.card_viewwifi1).getVisibility());
    }

    @Test
    public void startSharesExternalStorageAndStopEndsIt() throws Exception {
        File root = Environment.getExternalStorageDirectory();
        // The folder and file are made before launch, so they are in the shared root when the
        // listing is fetched.
        new File(root, "Music").mkdirs();
        Files.write(new File(root, "notes.txt").toPath(), "shared bytes".getBytes(StandardCharsets.UTF_8));
        ActivityController<MainActivity> controller = Robolectric.buildActivity(MainActivity.class);
        Host.switchWifiOn(controller.get(), "127.0.0.1");
        activity = controller.setup().get();

        activity.findViewById(R.id.btn_start).performClick();
        assertEquals("Stop", text(R.id.btn_start));
        assertEquals("Web Server Started", ShadowToast.getTextOfLatestToast());
        assertEquals(View.VISIBLE, activity.findViewById(R.id.progressbar).getVisibility());
        String page = get("http://127.0.0.1:8080/");
        // Folder links end in '/' and file links do not.
        assertTrue(page, page.contains("href=\"/Music/\""));
        assertTrue(page, page.contains("href=\"/notes.txt\""));
        assertEquals("shared bytes", get("http://127.0.0.1:8080/notes.txt"));

        activity.findViewById(R.id.btn_start).performClick();
        assertEquals("Start", text(R.id.btn_start));
        assertEquals("Web Server Stoped", ShadowToast.getTextOfLatestToast());
        // Nothing listens on the port after Stop, so a connect is refused.
        assertThrows(ConnectException.class, () -> new Socket("127.0.0.1", 8080).close());

        // Leaving the screen while it serves frees the port for the next start.
        activity.findViewById(R.id.btn_start).performClick();
        // The controller is kept so the lifecycle can be driven to destroy while the server runs.
        controller.pause().stop().destroy();
        assertThrows(ConnectException.class, () -> new Socket("127.0.0.1", 8080).close());
    }

    @Test
    public void startFailsOnATakenPortAndWithoutWifi() throws Exception {
        activity = Host.launch(MainActivity.class, null, "127.0.0.1");

        // Binding 8080 on all interfaces takes the port, so the start fails, and the socket closes
        // at the end of the block.
        try (ServerSocket taken = new ServerSocket(8080)) {
            activity.findViewById(R.id.btn_start).performClick();
            assertEquals(" Not Started", ShadowToast.getTextOfLatestToast());
            assertEquals("Start", text(R.id.btn_start));
            // The progress bar stays hidden when the server never started.
            assertEquals(View.GONE, activity.findViewById(R.id.progressbar).getVisibility());
        }

        wifi(activity).setWifiEnabled(false);
        activity.findViewById(R.id.btn_start).performClick();
        assertEquals(" Please turn on your wifi", ShadowToast.getTextOfLatestToast());
        assertEquals("Start", text(R.id.btn_start));
        // The refused connect shows that no server started and that the socket holding the port is
        // closed.
        assertThrows(ConnectException.class, () -> new Socket("127.0.0.1", 8080).close());
    }

    @Test
    public void locateFindsTheServerOnTheSubnetAndOpensIt() throws Exception {
        activity = Host.launch(MainActivity.class, null, "127.0.0.1");
        activity.findViewById(R.id.btn_start).performClick();

        // Drops any activities started earlier, so the next one seen is the one Locate opens.
        shadowOf(activity).clearNextStartedActivities();
        activity.findViewById(R.id.btn_locate).performClick();
        Dialog dialog = ShadowDialog.getLatestDialog();
        assertTrue(dialog.isShowing());
        assertEquals("Finding server...", shadowOf((ProgressDialog) dialog).getMessage());
        // Advances the main looper's clock by three seconds, running delayed main-thread work due
        // by then, before polling for the started activity.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(3));
        Host.waitFor(() -> shadowOf(activity).peekNextStartedActivity() != null);

        Intent intent = shadowOf(activity).getNextStartedActivity();
        assertEquals(LocateServerActivity.class.getName(), intent.getComponent().getClassName());
        assertTrue(intent.getStringExtra("KEY_address"),
                intent.getStringExtra("KEY_address").matches("http://127\\.0\\.0\\.\\d+:8080/"));
        assertFalse(dialog.isShowing());
        // Lets all 255 probes report before the @After hook stops the server.
        Host.waitForScan(activity);
    }

    @Test
    public void locateWithoutAServerOrWifiFindsNothing() throws Exception {
        // No server is started here, so only the silent socket takes connections on port 8080.
        activity = Host.launch(MainActivity.class, null, "127.0.0.1");

        shadowOf(activity).clearNextStartedActivities();
        Dialog dialog;
        // A host that takes the connection and never answers must not hold the scan up.
        try (ServerSocket silent = new ServerSocket(8080, 1, InetAddress.getByName("127.0.0.9"))) {
            activity.findViewById(R.id.btn_locate).performClick();
            dialog = ShadowDialog.getLatestDialog();
            shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(3));
            Host.waitFor(() -> "Server not found".equals(ShadowToast.getTextOfLatestToast()));
        }
        assertFalse(dialog.isShowing());
        // Nothing is opened when no server answers.
        assertNull(shadowOf(activity).getNextStartedActivity());

        wifi(activity).setWifiEnabled(false);
        activity.findViewById(R.id.btn_locate).performClick();
        // With Wi-Fi off the toast comes at once, with no looper idling, and the earlier dialog
        // stays closed.
        assertEquals(" Please turn on your wifi", ShadowToast.getTextOfLatestToast());
        assertFalse(dialog.isShowing());
    }

    private String text(int id) {
        return ((TextView) activity.findViewById(id)).getText().toString();
    }

    private static WifiManager wifi(Context context) {
        return (WifiManager) context.getSystemService(Context.WIFI_SERVICE);
    }

    /**
     * Fails the test unless the status is 200, then reads the body as UTF-8, and closes the
     * connection either way.
     */
    static String get(String url) throws Exception {
        HttpURLConnection connection = (HttpURLConnection) new URL(url).openConnection();
        try {
            assertEquals(200, connection.getResponseCode());
            return new String(connection.getInputStream().readAllBytes(), StandardCharsets.UTF_8);
        } finally {
            connection.disconnect();
        }
    }
}
