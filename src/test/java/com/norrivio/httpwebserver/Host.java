package com.norrivio.httpwebserver;

import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.net.wifi.WifiInfo;
import android.net.wifi.WifiManager;
import android.os.Looper;
import android.widget.TextView;

import java.lang.reflect.Field;
import java.net.InetAddress;
import java.net.UnknownHostException;
import java.util.function.BooleanSupplier;

import org.robolectric.Robolectric;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowWifiInfo;

/** Robolectric stands in for the phone: these switch its Wi-Fi shadow and run its main looper. */
public final class Host {

    private Host() {
    }

    /** Starts the activity as the launcher would, with the Wi-Fi stand-in on at the address. */
    public static <T extends Activity> T launch(Class<T> type, Intent intent, String address) throws UnknownHostException {
        ActivityController<T> controller = Robolectric.buildActivity(type, intent);
        switchWifiOn(controller.get(), address);
        return controller.setup().get();
    }

    /** Switches the Wi-Fi stand-in of the context on, connected to "LoopbackWifi" at a loopback address. */
    public static void switchWifiOn(Context context, String address) throws UnknownHostException {
        InetAddress inet = InetAddress.getByName(address);
        if (!inet.isLoopbackAddress()) {
            throw new IllegalArgumentException("Only a loopback address is allowed here: " + address);
        }
        WifiInfo info = ShadowWifiInfo.newInstance();
        shadowOf(info).setInetAddress(inet);
        shadowOf(info).setSSID("LoopbackWifi");
        WifiManager wifi = (WifiManager) context.getSystemService(Context.WIFI_SERVICE);
        shadowOf(wifi).setConnectionInfo(info);
        wifi.setWifiEnabled(true);
    }

    /** Taps Stop on the main screen when its server runs, so that port 8080 is free for the next test. */
    public static void stopServer(Activity main) {
        if (main != null && ((TextView) main.findViewById(R.id.btn_start)).getText().equals("Stop")) {
            main.findViewById(R.id.btn_start).performClick();
        }
    }

    /** Runs the main looper until done holds; fails after a minute. */
    public static void waitFor(BooleanSupplier done) throws InterruptedException {
        long end = System.currentTimeMillis() + 60_000;
        shadowOf(Looper.getMainLooper()).idle();
        while (!done.getAsBoolean()) {
            assertTrue("timed out", System.currentTimeMillis() < end);
            Thread.sleep(20);
            shadowOf(Looper.getMainLooper()).idle();
        }
    }

    /** Waits until all 255 probes of the activity's last scan have reported. */
    public static void waitForScan(Activity activity) throws Exception {
        Field count = activity.getClass().getDeclaredField("mCount");
        count.setAccessible(true);
        waitFor(() -> {
            try {
                return count.getInt(activity) == 255;
            } catch (IllegalAccessException e) {
                throw new AssertionError(e);
            }
        });
    }
}
