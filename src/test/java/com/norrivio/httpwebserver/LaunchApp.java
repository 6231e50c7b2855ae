package com.norrivio.httpwebserver;

import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import com.norrivio.httpwebserver.activity.MainActivity;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

/**
 * Starts the app on Robolectric, the host here, as the launcher would, and prints what the main
 * screen shows. Wi-Fi is on at -Dwifi.address (default 127.0.0.1, loopback only).
 * Run: mvn -q test -Dtest=LaunchApp -Dmaven.test.redirectTestOutputToFile=false
 */
@RunWith(RobolectricTestRunner.class)
public class LaunchApp {

    @Test
    public void start() throws Exception {
        MainActivity activity = Host.launch(MainActivity.class, null, System.getProperty("wifi.address", "127.0.0.1"));
        print(activity.getWindow().getDecorView());
    }

    private static void print(View view) {
        if (view.getVisibility() != View.VISIBLE) {
            return;
        }
        if (view instanceof TextView) {
            System.out.println(((TextView) view).getText());
        }
        if (view instanceof ViewGroup) {
            ViewGroup group = (ViewGroup) view;
            for (int i = 0; i < group.getChildCount(); i++) {
                print(group.getChildAt(i));
            }
        }
    }
}
