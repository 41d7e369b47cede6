/*
 * Finds the device's local IP address as text, preferring the Wi-Fi connection's address and
 * otherwise taking the first non-loopback, non-link-local address found on any interface.
 */
package com.zenrimex.avatar;

import android.content.Context;
import android.net.wifi.WifiInfo;
import android.net.wifi.WifiManager;
import android.text.format.Formatter;

import java.net.InetAddress;
import java.net.NetworkInterface;
import java.net.SocketException;
import java.util.Enumeration;

public class ZpandNet {
    public static String getLocalIP() {
        // Reads the context set by ZpandTimer.init, so init must run first.
        WifiManager wifiManager =
                (WifiManager) ZpandTimer.sContext.getSystemService(Context.WIFI_SERVICE);
        WifiInfo wifiInfo = wifiManager.getConnectionInfo();
        if (wifiInfo != null) {
            int ip = wifiInfo.getIpAddress();
            // Zero means Wi-Fi has no address, as when disconnected.
            if (ip != 0) {
                return Formatter.formatIpAddress(ip);
            }
        }
        try {
            Enumeration<NetworkInterface> en = NetworkInterface.getNetworkInterfaces();
            while (en.hasMoreElements()) {
                NetworkInterface nif = en.nextElement();
                Enumeration<InetAddress> inet = nif.getInetAddresses();
                while (inet.hasMoreElements()) {
                    InetAddress ip = inet.nextElement();
                    // Interface order decides which address is picked, and it may be an IPv6
                    // address.
                    if (!ip.isLoopbackAddress() && !ip.isLinkLocalAddress()) {
                        return ip.getHostAddress();
                    }
                }
            }
        } catch (SocketException e) {
            e.printStackTrace();
        }
        // Empty when no address qualifies or listing the interfaces failed.
        return "";
    }
}
