/*
 * Drives FtpService from MainActivity's toggle and checks it with a real FTP client on a free
 * loopback port. Starting shows the Wi-Fi address, posts an ongoing notification, vibrates and
 * serves the stored user's home; stopping frees the port and resets the screen. Each test gets a
 * fresh port and main screen in open, and close destroys any service the test left running so its
 * port is not held into the next test. The refusals cover no stored user, a port already taken,
 * and a user without write permission.
 */
package com.renlara.fserve;

import static com.renlara.fserve.AppHelper.app;
import static com.renlara.fserve.AppHelper.login;
import static com.renlara.fserve.AppHelper.prefs;
import static com.renlara.fserve.AppHelper.snackbarText;
import static com.renlara.fserve.AppHelper.startRequested;
import static com.renlara.fserve.AppHelper.storeUser;
import static com.renlara.fserve.AppHelper.text;
import static com.renlara.fserve.AppHelper.usePort;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Notification;
import android.app.NotificationManager;
import android.content.Context;
import android.net.wifi.WifiInfo;
import android.net.wifi.WifiManager;
import android.os.Vibrator;
import android.widget.ToggleButton;

import com.renlara.fserve.ui.MainActivity;

import java.io.ByteArrayInputStream;
import java.io.File;
import java.io.IOException;
import java.net.InetAddress;
import java.net.ServerSocket;
import java.net.Socket;

import org.apache.commons.net.ftp.FTPClient;
import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ServiceController;
import org.robolectric.shadows.ShadowVibrator;
import org.robolectric.shadows.ShadowWifiInfo;

@RunWith(RobolectricTestRunner.class)
public class FtpServiceTest {
  private MainActivity activity;
  private ToggleButton toggle;
  private ServiceController<FtpService> service;
  private int port;

  /**
   * The port preference is written before the screen and service read it, and the receiver
   * registry is reset before this screen is built, so the reset cannot drop a receiver this screen
   * registers.
   */
  @Before public void open() throws Exception {
    port = usePort();
    AppHelper.forgetEarlierReceivers();
    activity = Robolectric.setupActivity(MainActivity.class);
    toggle = activity.findViewById(R.id.startServerBtn);
  }

  /**
   * A test that stops the service itself sets this field to null first, so the service is not
   * destroyed twice.
   */
  @After public void close() {
    if (service != null) {
      service.destroy();
    }
  }

  /**
   * The click only asks Android to start the service; startRequested plays Android's part and lets
   * the service's broadcasts reach the screen.
   */
  private void toggleOn() {
    toggle.performClick();
    service = startRequested(activity);
  }

  private NotificationManager notifications() {
    return (NotificationManager) app().getSystemService(Context.NOTIFICATION_SERVICE);
  }

  private static ShadowVibrator vibrator() {
    return shadowOf((Vibrator) app().getSystemService(Context.VIBRATOR_SERVICE));
  }

  /**
   * Any accepted connection means something holds the port; a refused connect throws and reads as
   * not listening.
   */
  private static boolean listening(int port) {
    try (Socket socket = new Socket("127.0.0.1", port)) {
      return true;
    } catch (IOException e) {
      return false;
    }
  }

  @Test public void startServesUsersFiles() throws Exception {
    File home = storeUser("ana", "secret", true);
    WifiInfo wifi = ShadowWifiInfo.newInstance();
    shadowOf(wifi).setInetAddress(InetAddress.getByName("192.168.1.20"));
    shadowOf((WifiManager) app().getSystemService(Context.WIFI_SERVICE)).setConnectionInfo(wifi);

    toggleOn();

    assertEquals(app().getString(R.string.activity_main_start_server), text(activity, R.id.serverMsgTxt));
    assertEquals("FTP://192.168.1.20:" + port, text(activity, R.id.serverIpTxt));
    assertTrue(toggle.isChecked());
    // Notification id 1 is where the service's notification is expected; the ongoing flag keeps it
    // from being swiped away while the server runs.
    Notification notification = shadowOf(notifications()).getNotification(1);
    assertEquals(R.drawable.fserve, notification.getSmallIcon().getResId());
    assertTrue((notification.flags & Notification.FLAG_ONGOING_EVENT) != 0);
    assertEquals(100, vibrator().getMilliseconds());

    FTPClient client = login(port, "ana", "secret");
    assertEquals(230, client.getReplyCode());
    client.syst();
    // Both replies are expected to contain the app's own string resources, not the FTP server
    // library's default texts.
    assertTrue(client.getReplyString(), client.getReplyString().contains(app().getString(R.string.SYST_215)));
    client.stat();
    assertTrue(client.getReplyString(), client.getReplyString().contains(app().getString(R.string.STAT_211)));
    assertTrue(client.storeFile("up.txt", new ByteArrayInputStream("hello".getBytes())));
    // storeUser made an empty home, so the upload is the only name listed.
    assertEquals("up.txt", client.listNames()[0]);
    assertTrue(new File(home, "up.txt").isFile());
    client.disconnect();
  }

  @Test public void toggleOffStopsServer() {
    storeUser("ana", "secret", true);
    toggleOn();
    assertTrue(listening(port));

    // The second click asks Android to stop the service; destroy plays Android's part and idle
    // delivers the resulting broadcast to the screen.
    toggle.performClick();
    assertEquals(FtpService.class.getName(),
        shadowOf(activity).getNextStoppedService().getComponent().getClassName());
    service.destroy();
    service = null;
    AppHelper.idle();

    assertFalse(listening(port));
    assertEquals(app().getString(R.string.activity_main_stop_server), text(activity, R.id.serverMsgTxt));
    assertEquals("", text(activity, R.id.serverIpTxt));
    assertFalse(toggle.isChecked());
    // The notification is expected to go with the server.
    assertNull(shadowOf(notifications()).getNotification(1));
  }

  @Test public void quietStartPostsNoNotificationNorVibrates() {
    storeUser("ana", "secret", true);
    // With both preferences off the server still starts, but nothing is posted and the vibrator
    // shadow records no duration.
    prefs().edit().putBoolean("pref_notify", false).putBoolean("pref_notify_vibrate", false).commit();
    toggleOn();

    assertTrue(toggle.isChecked());
    assertEquals(0, shadowOf(notifications()).size());
    assertEquals(0, vibrator().getMilliseconds());
  }

  @Test public void refusals() throws Exception {
    // No user stored: no server, the error in a snackbar, the toggle back off.
    toggleOn();
    // snackbarText idles the main looper first, so the service's error broadcast has reached the
    // screen before the text is read.
    assertEquals(app().getString(R.string.error_users), snackbarText(activity));
    assertFalse(toggle.isChecked());
    assertFalse(listening(port));

    // The port is taken by another program.
    storeUser("ro", "secret", false);
    // Holding the port here makes the server's bind fail, and the error text is expected to name
    // the port.
    try (ServerSocket taken = new ServerSocket(port)) {
      toggleOn();
      assertFalse(toggle.isChecked());
      String error = snackbarText(activity);
      assertTrue(error, error != null && error.contains("" + port));
    }

    // A user without write permission may list but not upload.
    toggleOn();
    // The socket closed at the end of the try block, so this third start binds the same port; ro
    // was stored without WritePermission.
    FTPClient client = login(port, "ro", "secret");
    assertEquals(230, client.getReplyCode());
    assertFalse(client.storeFile("up.txt", new ByteArrayInputStream("hello".getBytes())));
    // 550 is FTP's refusal of the file action, while the login itself succeeded with 230.
    assertEquals(550, client.getReplyCode());
    client.disconnect();
  }
}
