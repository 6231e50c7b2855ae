/*
 * Builds an HTTP base address on port 8080 from the device's current Wi-Fi address, turning the
 * packed integer from WifiManager into dotted form.
 */
package com.norrivio.httpwebserver.utils;

import android.content.Context;
import android.net.wifi.WifiInfo;
import android.net.wifi.WifiManager;

public class GetIPAddress {
    private Context mContext;

    public GetIPAddress(Context context) {
        this.mContext = context;
    }

    public String getIpAddress() {
        WifiManager mWifiManager = (WifiManager) this.mContext.getSystemService(Context.WIFI_SERVICE);
        WifiInfo mWifiInfo = mWifiManager.getConnectionInfo();
        System.out.println("IP Address" + intToIP(mWifiInfo.getIpAddress()));
        return "http://" + intToIP(mWifiInfo.getIpAddress()) + ":8080/";
    }

    // The address is stored with the first octet in the lowest byte.
    public String intToIP(int ip) {
        // Masking after each shift drops sign bits from the arithmetic shift; for example,
        // 0x0100A8C0 becomes 192.168.0.1.
        return (ip & 0xFF) + "." + ((ip >> 8) & 0xFF) + "." + ((ip >> 16) & 0xFF) + "." + ((ip >> 24) & 0xFF);
    }
}
