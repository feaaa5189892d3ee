package com.renlara.fserve;

import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.os.Looper;
import android.preference.PreferenceManager;
import android.support.v4.content.LocalBroadcastManager;
import android.widget.TextView;

import java.io.File;
import java.io.IOException;
import java.lang.reflect.Field;
import java.net.ServerSocket;
import java.util.ArrayList;
import java.util.List;

import org.apache.commons.net.ftp.FTPClient;
import org.apache.ftpserver.ftplet.Authority;
import org.apache.ftpserver.usermanager.impl.BaseUser;
import org.apache.ftpserver.usermanager.impl.ConcurrentLoginPermission;
import org.apache.ftpserver.usermanager.impl.TransferRatePermission;
import org.apache.ftpserver.usermanager.impl.WritePermission;
import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ServiceController;

/**
 * What the tests share: the host's part of starting and stopping FtpService, a stored user, a free
 * port, and reading the snackbar.
 */
final class AppHelper {

  static Context app() {
    return RuntimeEnvironment.getApplication();
  }

  /**
   * LocalBroadcastManager is a process-wide singleton, and the sandbox lives on between tests:
   * without this, main screens of earlier tests would still get the service's broadcasts.
   */
  static void forgetEarlierReceivers() throws ReflectiveOperationException {
    Field instance = LocalBroadcastManager.class.getDeclaredField("mInstance");
    instance.setAccessible(true);
    instance.set(null, null);
  }

  static SharedPreferences prefs() {
    return PreferenceManager.getDefaultSharedPreferences(app());
  }

  /** Points pref_gen_port at a port that is free now, and returns it. */
  static int usePort() throws IOException {
    try (ServerSocket socket = new ServerSocket(0)) {
      prefs().edit().putString("pref_gen_port", "" + socket.getLocalPort()).commit();
      return socket.getLocalPort();
    }
  }

  /**
   * Stores a user in users.properties through the app's own user manager: 2 logins, 2 per address,
   * 20 KB/s down, 10 KB/s up, 60 s idle.
   */
  static File storeUser(String name, String password, boolean write) {
    File home = new File(app().getFilesDir(), name);
    home.mkdirs();
    BaseUser user = new BaseUser();
    user.setName(name);
    user.setPassword(password);
    user.setHomeDirectory(home.getPath());
    List<Authority> authorities = new ArrayList<Authority>();
    if (write) {
      authorities.add(new WritePermission());
    }
    authorities.add(new ConcurrentLoginPermission(2, 2));
    authorities.add(new TransferRatePermission(20480, 10240));
    user.setAuthorities(authorities);
    user.setMaxIdleTime(60);
    new FServeUserManager(new File(app().getApplicationInfo().dataDir)).saveUser(user);
    return home;
  }

  /**
   * Android's part after the app called startService: creates the service and runs its
   * onStartCommand, then delivers what it broadcast.
   */
  static ServiceController<FtpService> startRequested(Activity activity) {
    Intent intent = shadowOf(activity).getNextStartedService();
    ServiceController<FtpService> service =
        Robolectric.buildService(FtpService.class, intent).create().startCommand(0, 1);
    idle();
    return service;
  }

  static void idle() {
    shadowOf(Looper.getMainLooper()).idle();
  }

  static FTPClient login(int port, String name, String password) throws IOException {
    FTPClient client = new FTPClient();
    client.connect("127.0.0.1", port);
    client.enterLocalPassiveMode();
    client.login(name, password);
    return client;
  }

  static String text(Activity activity, int id) {
    return ((TextView) activity.findViewById(id)).getText().toString();
  }

  static String snackbarText(Activity activity) {
    idle();
    TextView text = activity.findViewById(android.support.design.R.id.snackbar_text);
    return text == null ? null : text.getText().toString();
  }
}
