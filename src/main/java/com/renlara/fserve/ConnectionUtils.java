package com.renlara.fserve;

import android.content.Context;
import android.net.wifi.WifiManager;
import android.text.format.Formatter;

public class ConnectionUtils {

  /**
   * The device's IPv4 address on its Wi-Fi network, as dotted text.
   */
  public static String getIp(Context context) {
    WifiManager wifiManager =
        (WifiManager) context.getApplicationContext().getSystemService(Context.WIFI_SERVICE);
    return Formatter.formatIpAddress(wifiManager.getConnectionInfo().getIpAddress());
  }
}
