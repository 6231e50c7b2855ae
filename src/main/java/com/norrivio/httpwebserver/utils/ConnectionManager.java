/*
 * Only keeps the context it is given and has no other behaviour.
 */
package com.norrivio.httpwebserver.utils;

import android.content.Context;

public class ConnectionManager {
    private Context mContext;

    public ConnectionManager(Context context) {
        this.mContext = context;
    }
}
