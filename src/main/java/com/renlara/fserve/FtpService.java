/*
 * Android service that builds an Apache FtpServer from the user's preferences, runs it, and
 * reports its lifecycle. onStartCommand configures logging, then calls createNewServer, which
 * ensures the users file and the custom message file exist and refuses to build a server when
 * there are no users. On success it starts the server, posts an ongoing notification if enabled,
 * and broadcasts SERVER_STARTED. onDestroy stops a running server, clears the notification and
 * broadcasts SERVER_STOPPED. Every state change goes out through LocalBroadcastManager under the
 * NAME_FTP_SERVER action, and any failure broadcasts SERVER_ERROR with a message and stops the
 * service.
 */
package com.renlara.fserve;

import android.app.Notification;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.app.Service;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.os.IBinder;
import android.preference.PreferenceManager;
import android.support.v4.app.NotificationCompat;
import android.support.v4.content.LocalBroadcastManager;

import com.renlara.fserve.ui.MainActivity;

import java.io.File;
import java.io.FileWriter;
import java.io.IOException;
import java.io.Writer;
import java.util.Properties;

import org.apache.commons.lang3.StringUtils;
import org.apache.ftpserver.ConnectionConfig;
import org.apache.ftpserver.ConnectionConfigFactory;
import org.apache.ftpserver.FtpServer;
import org.apache.ftpserver.FtpServerFactory;
import org.apache.ftpserver.ftplet.UserManager;
import org.apache.ftpserver.listener.ListenerFactory;
import org.apache.ftpserver.message.MessageResource;
import org.apache.ftpserver.message.MessageResourceFactory;
import org.apache.ftpserver.usermanager.PropertiesUserManagerFactory;
import org.apache.ftpserver.usermanager.SaltedPasswordEncryptor;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public class FtpService extends Service implements FServeConstants {

  private static final Logger logger = LoggerFactory.getLogger(FtpService.class);
  /**
   * Null until onStartCommand builds a server, and also null when building failed, which onDestroy
   * checks.
   */
  private FtpServer ftpServer;

  @Override public int onStartCommand(Intent intent, int flags, int startId) {

    final SharedPreferences prefs = PreferenceManager.getDefaultSharedPreferences(this);

    // The level and size preferences are strings parsed as integers, and Integer.parseInt throws
    // NumberFormatException on non-numeric text. The size preference is in kilobytes, so the
    // default "100" gives 102400 bytes.
    FServeLogFactory.initialize(
        FServeLogFactory.LogLevel.fromCode(
            Integer.parseInt(prefs.getString(PREF_LOG_LEVEL, DEFAULT_PREF_LOG_LEVEL))),
        prefs.getBoolean(PREF_LOG_FILE, false), 100,
        Integer.parseInt(prefs.getString(PREF_LOG_SIZE, DEFAULT_PREF_LOG_SIZE)) * 1024);

    ftpServer = createNewServer();

    // A null server means createNewServer has already broadcast SERVER_ERROR, so the else branch
    // only needs to stop the service.
    if (ftpServer != null) {
      try {
        ftpServer.start();

        if (prefs.getBoolean(PREF_NOTIFY, DEFAULT_PREF_NOTIFY)) {
          notification(SERVER_STARTED);
        }
        updateState(SERVER_STARTED);
        logger.info("Server is running.");
      } catch (Throwable e) {
        updateState(SERVER_ERROR, e.getMessage());
        e.printStackTrace();
        this.stopSelf();
      }
    } else {
      this.stopSelf();
    }
    // START_STICKY asks the system to restart the service after it is killed. The restart calls
    // onStartCommand again, which rebuilds the server from the current preferences.
    return START_STICKY;
  }

  @Override public void onDestroy() {
    super.onDestroy();

    // Skips the stop, the notification and the broadcast when no server was built or it is already
    // stopped.
    if (ftpServer != null && !ftpServer.isStopped()) {
      logger.info("Stopping server...");
      ftpServer.stop();

      final SharedPreferences prefs = PreferenceManager.getDefaultSharedPreferences(this);
      if (prefs.getBoolean(PREF_NOTIFY, DEFAULT_PREF_NOTIFY)) {
        notification(SERVER_STOPPED);
      }
      updateState(SERVER_STOPPED);
      logger.info("Server stopped.");
    }
  }

  private FtpServer createNewServer() {
    File userFile = new File(getApplicationInfo().dataDir, USER_FILE);
    if (!userFile.exists()) {
      try {
        userFile.createNewFile();
      } catch (Throwable e) {
        e.printStackTrace();
        updateState(SERVER_ERROR, e.getMessage());
        return null;
      }
    }
    // Must run before the MessageResourceFactory below reads the data directory, so that the
    // custom reply texts are picked up.
    createCustomMessageResource();

    final PropertiesUserManagerFactory userManagerFactory = new PropertiesUserManagerFactory();
    userManagerFactory.setFile(userFile);
    userManagerFactory.setPasswordEncryptor(new SaltedPasswordEncryptor());
    UserManager um = userManagerFactory.createUserManager();

    try {
      // The server is refused when users.properties lists no users, and R.string.error_users is
      // broadcast as the error.
      if (um.getAllUserNames() == null || um.getAllUserNames().length == 0) {
        updateState(SERVER_ERROR, getString(R.string.error_users));
        return null;
      }
    } catch (Throwable t) {
      t.printStackTrace();
      updateState(SERVER_ERROR, t.getMessage());
      return null;
    }

    SharedPreferences prefs = PreferenceManager.getDefaultSharedPreferences(this);

    ConnectionConfigFactory connectionConfigFactory = new ConnectionConfigFactory();
    connectionConfigFactory
        .setAnonymousLoginEnabled(prefs.getBoolean(PREF_CONN_ANONYMOUS, DEFAULT_PREF_SSL));
    connectionConfigFactory
        .setMaxAnonymousLogins(Integer.parseInt(prefs.getString(PREF_CONN_ANONYMOUS_MAX, "3")));
    connectionConfigFactory
        .setMaxLogins(Integer.parseInt(prefs.getString(PREF_CONN_CONNECTIONS_MAX, "3")));
    // Threads are twice the login limit plus one, so the default "3" gives 7.
    connectionConfigFactory.setMaxThreads(
        2 * (Integer.parseInt(prefs.getString(PREF_CONN_CONNECTIONS_MAX, "3"))) + 1);
    // A fixed limit of 3 login failures and a 5000 ms delay apply, whatever the login failure
    // preferences hold.
    connectionConfigFactory.setMaxLoginFailures(3);
    connectionConfigFactory.setLoginFailureDelay(5000);
    ConnectionConfig connectionConfig = connectionConfigFactory.createConnectionConfig();

    ListenerFactory factory = new ListenerFactory();
    // Defaults to port 2221.
    factory.setPort(Integer.parseInt(prefs.getString(PREF_GEN_PORT, DEFAULT_PREF_GEN_PORT)));

    MessageResourceFactory messageResourceFactory = new MessageResourceFactory();
    messageResourceFactory.setCustomMessageDirectory(new File(getApplicationInfo().dataDir));
    MessageResource messageResource = messageResourceFactory.createMessageResource();

    FtpServerFactory serverFactory = new FtpServerFactory();
    // A single listener named "default", bound to the configured port.
    serverFactory.addListener("default", factory.createListener());
    serverFactory.setConnectionConfig(connectionConfig);
    serverFactory.setMessageResource(messageResource);
    serverFactory.setUserManager(um);

    return serverFactory.createServer();
  }

  /**
   * Writes FtpStatus.gen to the data directory, overriding the reply texts for 211 STAT and 215
   * SYST. It writes only when the file is absent, so later changes to those strings do not reach
   * an existing file. An IOException is swallowed, and once the file exists later calls skip the
   * write.
   */
  private void createCustomMessageResource() {

    File file = new File(getApplicationInfo().dataDir + "/FtpStatus.gen");

    if (!file.exists()) {
      try {
        file.createNewFile();
        Properties properties = new Properties();

        properties.put("211.STAT", getString(R.string.STAT_211));
        properties.put("215.SYST", getString(R.string.SYST_215));

        Writer writer = new FileWriter(file);

        properties.store(writer, "Custom Messages");
        writer.close();
      } catch (IOException e) {
      }
    }
  }

  /**
   * The service is only started, never bound, so it returns no binder.
   */
  @Override public IBinder onBind(Intent intent) {
    return null;
  }

  /**
   * Uses notification id 1. On SERVER_STARTED it cancels any earlier notification, then posts an
   * ongoing, non-clearable one that opens MainActivity when tapped. On SERVER_STOPPED it cancels
   * the notification. Any other code, including SERVER_ERROR, does nothing.
   */
  private void notification(int status) {
    NotificationManager mNotificationManager =
        (NotificationManager) getSystemService(Context.NOTIFICATION_SERVICE);
    final int FSERVE_ID = 1;

    switch (status) {
      case SERVER_STARTED:
        NotificationCompat.Builder mBuilder =

            new NotificationCompat.Builder(this).setSmallIcon(R.drawable.fserve)
                .setContentTitle(getString(R.string.app_name))
                .setContentText(
                    getResources().getString(R.string.activity_main_start_server))
                .setWhen(System.currentTimeMillis());
        Notification notification = mBuilder.build();
        notification.flags |= Notification.FLAG_NO_CLEAR;
        notification.flags |= Notification.FLAG_ONGOING_EVENT;

        Intent notificationIntent = new Intent(this, MainActivity.class);
        notificationIntent.setFlags(Intent.FLAG_ACTIVITY_LAUNCHED_FROM_HISTORY);
        PendingIntent contentIntent =
            PendingIntent.getActivity(this, 0, notificationIntent, 0);
        notification.contentIntent = contentIntent;

        mNotificationManager.cancel(FSERVE_ID);
        mNotificationManager.notify(FSERVE_ID, notification);
        break;
      case SERVER_STOPPED:
        mNotificationManager.cancel(FSERVE_ID);
        break;
    }
  }

  public void updateState(int code) {
    updateState(code, null);
  }

  /**
   * STATE_MSG is attached only when msg is not blank, so receivers get null for a null, empty or
   * whitespace-only message.
   */
  public void updateState(int code, String msg) {
    Intent intent = new Intent(FServeConstants.NAME_FTP_SERVER);
    intent.putExtra(FServeConstants.STATE_CODE, code);
    if (!StringUtils.isBlank(msg)) {
      intent.putExtra(FServeConstants.STATE_MSG, msg);
    }
    LocalBroadcastManager.getInstance(FtpService.this).sendBroadcast(intent);
  }
}
