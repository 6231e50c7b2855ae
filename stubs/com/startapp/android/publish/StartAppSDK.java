// Stand-in for the StartApp ad SDK: it starts nothing. Only the member the app calls is here.
package com.startapp.android.publish;

import android.content.Context;

public class StartAppSDK {

    public static void init(Context context, String appId, boolean returnAds) {
    }
}
