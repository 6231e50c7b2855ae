// Stand-in for the StartApp ad SDK: it shows no ad. Only the members the app calls are here.
package com.startapp.android.publish;

import android.app.Activity;
import android.content.Context;
import android.os.Bundle;

public class StartAppAd {
    // Built in activities' field initialisers, before they have a context: it only keeps it.
    private final Context context;

    public StartAppAd(Context context) {
        this.context = context;
    }

    public void loadAd() {
    }

    public void showAd() {
    }

    public static void showSplash(Activity activity, Bundle savedInstanceState) {
    }

    public static void onBackPressed(Activity activity) {
    }
}
