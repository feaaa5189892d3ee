/*
 * Main screen that starts and stops FtpService, mirrors its state and shows its log. The toggle
 * button starts or stops the service. The service's local broadcasts on NAME_FTP_SERVER then set
 * the button, the status text and the server address. Log lines from FServeLogFactory arrive
 * through logHandler and are appended to the log view when screen logging is on. onCreate
 * registers the handler, the receiver and the preference listener, and onDestroy unregisters each
 * of them. Keep-screen-on follows the keep-awake preference.
 */
package com.renlara.fserve.ui;

import android.Manifest;
import android.app.Activity;
import android.app.ActivityManager;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.SharedPreferences;
import android.content.pm.PackageManager;
import android.graphics.Typeface;
import android.net.Uri;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.os.Vibrator;
import android.preference.PreferenceManager;
import android.support.design.widget.FloatingActionButton;
import android.support.design.widget.Snackbar;
import android.support.v4.app.ActivityCompat;
import android.support.v4.content.LocalBroadcastManager;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.view.WindowManager;
import android.widget.EditText;
import android.widget.TextView;
import android.widget.ToggleButton;

import com.renlara.fserve.ConnectionUtils;
import com.renlara.fserve.FServeConstants;
import com.renlara.fserve.FServeLogFactory;
import com.renlara.fserve.FtpService;
import com.renlara.fserve.NamedHandler;
import com.renlara.fserve.R;

public class MainActivity extends BaseAdActivity
    implements SharedPreferences.OnSharedPreferenceChangeListener, FServeConstants {

  private static final int REQUEST_EXTERNAL_STORAGE = 1;

  /**
   * Both permissions are requested together, although only the write permission is checked.
   */
  private static String[] PERMISSIONS_STORAGE = {
      Manifest.permission.READ_EXTERNAL_STORAGE, Manifest.permission.WRITE_EXTERNAL_STORAGE
  };
  private FloatingActionButton clearLogsFab;
  private ToggleButton startServerBtn;
  private TextView serverMsgTxt;
  private TextView serverIpTxt;
  private EditText serverLogTxt;
  private Vibrator vibrator;

  /**
   * Registered with FServeLogFactory in onCreate. It reads the text under the "MSG" key and
   * appends it only while the screen-log preference is on, which it is by default.
   */
  private final Handler logHandler = new NamedHandler(NAME_LOG_HANDLER) {
    @Override public void handleMessage(Message msg) {
      SharedPreferences prefs = PreferenceManager.getDefaultSharedPreferences(MainActivity.this);
      String m = msg.getData().getString("MSG");
      if (m != null && prefs.getBoolean(PREF_LOG_SCREEN, true)) {
        serverLogTxt.append(m);
      }
    }
  };
  private BroadcastReceiver mMessageReceiver = new BroadcastReceiver() {
    @Override public void onReceive(Context context, Intent intent) {
      // A broadcast without a code is handled as SERVER_STARTED.
      int code = intent.getIntExtra(STATE_CODE, SERVER_STARTED);
      String msg = intent.getStringExtra(STATE_MSG);

      switch (code) {
        case SERVER_STARTED:
          SharedPreferences prefs = PreferenceManager.getDefaultSharedPreferences(MainActivity.this);
          startServerMessages();
          // The vibration lasts 100 ms and is on by default.
          if(prefs.getBoolean(PREF_NOTIFY_VIBRATE, DEFAULT_PREF_NOTIFY_VIBRATE)){
            vibrator.vibrate(100);
          }
          break;
        case SERVER_STOPPED:
          stopServerMessages();
          break;
        // An error resets the screen to the stopped state and shows the broadcast's message in a
        // long Snackbar anchored to the toggle button.
        case SERVER_ERROR:
          stopServerMessages();
          Snackbar
              .make(startServerBtn, msg, Snackbar.LENGTH_LONG)
              .show();
          break;
      }
    }
  };

  @Override public void onCreate(Bundle savedInstanceState) {
    setContentView(R.layout.activity_main);
    super.onCreate(savedInstanceState);

    vibrator = (Vibrator) getSystemService(Context.VIBRATOR_SERVICE);

    serverMsgTxt = (TextView) findViewById(R.id.serverMsgTxt);
    serverIpTxt = (TextView) findViewById(R.id.serverIpTxt);
    serverLogTxt = (EditText) findViewById(R.id.serverLogTxt);

    Typeface typeface = Typeface.createFromAsset(getAssets(), "fonts/carbon_bl.ttf");
    serverMsgTxt.setTypeface(typeface);
    serverIpTxt.setTypeface(typeface);

    startServerBtn = ((ToggleButton) findViewById(R.id.startServerBtn));
    clearLogsFab = ((FloatingActionButton) findViewById(R.id.clearLogsFab));

    startServerBtn.setOnClickListener(new View.OnClickListener() {
      @Override public void onClick(View v) {
        // Storage permissions are checked again on every tap, before the service is started or
        // stopped.
        verifyStoragePermissions(MainActivity.this);
        // By the time onClick runs the toggle has already flipped, so checked means the user asked
        // to start.
        if (startServerBtn.isChecked()) {
          startServer();
        } else {
          stopServer();
        }
      }
    });

    clearLogsFab.setOnClickListener(new View.OnClickListener() {
      @Override public void onClick(View view) {
        clearLogs();
      }
    });

    FServeLogFactory.addLogHandler(logHandler);

    // Restores the log lines buffered so far, so a recreated screen shows earlier output.
    serverLogTxt.setText(FServeLogFactory.getBuffer());

    // The initial state comes from the running-services list, because broadcasts sent before the
    // receiver is registered are never seen.
    if (isServiceRunning(FtpService.class)) {
      startServerMessages();
    } else {
      stopServerMessages();
    }

    final SharedPreferences prefs = PreferenceManager.getDefaultSharedPreferences(this);

    prefs.registerOnSharedPreferenceChangeListener(this);
    // Applied once here, and again by onSharedPreferenceChanged whenever any preference changes.
    updateScreenWakeLock(prefs);

    verifyStoragePermissions(this);

    LocalBroadcastManager.getInstance(this).registerReceiver(mMessageReceiver,
        new IntentFilter(FServeConstants.NAME_FTP_SERVER));
  }

  /**
   * Releases what onCreate registered, so that a screen destroyed or recreated gets no callbacks.
   */
  @Override protected void onDestroy() {
    LocalBroadcastManager.getInstance(this).unregisterReceiver(mMessageReceiver);
    PreferenceManager.getDefaultSharedPreferences(this)
        .unregisterOnSharedPreferenceChangeListener(this);
    FServeLogFactory.removeLogHandler(logHandler);
    super.onDestroy();
  }

  private void updateScreenWakeLock(SharedPreferences prefs) {
    if (prefs.getBoolean(PREF_GEN_KEEPAWAKE, false)) {
      getWindow().addFlags(WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON);
    } else {
      getWindow().clearFlags(WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON);
    }
  }

  /**
   * If the write permission is missing, both read and write are requested together under request
   * code 1.
   */
  public static void verifyStoragePermissions(Activity activity) {
    // Check if we have write permission
    int permission =
        ActivityCompat.checkSelfPermission(activity, Manifest.permission.WRITE_EXTERNAL_STORAGE);

    if (permission != PackageManager.PERMISSION_GRANTED) {
      // We don't have permission so prompt the user
      ActivityCompat.requestPermissions(activity, PERMISSIONS_STORAGE, REQUEST_EXTERNAL_STORAGE);
    }
  }

  @Override public boolean onCreateOptionsMenu(Menu menu) {
    getMenuInflater().inflate(R.menu.menu_main, menu);
    return true;
  }

  /**
   * Returns true for every item, including ids not handled here.
   */
  @Override public boolean onOptionsItemSelected(MenuItem item) {
    switch (item.getItemId()) {
      case R.id.users:
        Intent userListIntent = new Intent(this, UserListActivity.class);
        startActivity(userListIntent);
        break;
      case R.id.settings:
        Intent settingsIntent = new Intent(this, SettingsActivity.class);
        startActivity(settingsIntent);
        break;
      case R.id.gopro:
        Intent i = new Intent(Intent.ACTION_VIEW);
        i.setData(Uri.parse(getString(R.string.app_pro_url)));
        startActivity(i);
        break;
      case R.id.about:
        Intent aboutIntent = new Intent(this, AboutActivity.class);
        startActivity(aboutIntent);
        break;
    }
    return true;
  }

  /**
   * Clears the logs, and stops a running service first so that the old server is shut down and a
   * fresh one is built from the current preferences.
   */
  private void startServer() {
    clearLogs();
    if (isServiceRunning(FtpService.class)) {
      stopServer();
    }
    startService(new Intent(this, FtpService.class));
  }

  private void stopServer() {
    stopService(new Intent(this, FtpService.class));
  }

  private void startServerMessages() {
    startServerBtn.setChecked(true);
    SharedPreferences prefs = PreferenceManager.getDefaultSharedPreferences(this);
    serverMsgTxt.setText(R.string.activity_main_start_server);
    serverIpTxt
        .setText("FTP" + (prefs.getBoolean(PREF_SSL, false) ? "S" : "") + "://" + ConnectionUtils
            .getIp(this) + ":" + prefs.getString(PREF_GEN_PORT, DEFAULT_PREF_GEN_PORT));
  }

  private void stopServerMessages() {
    startServerBtn.setChecked(false);
    serverMsgTxt.setText(R.string.activity_main_stop_server);
    serverIpTxt.setText("");
  }

  private void clearLogs() {
    FServeLogFactory.clearBuffer();
    serverLogTxt.setText("");
  }

  /**
   * Compares class names against every running service the ActivityManager reports, with no limit
   * on the count.
   */
  private boolean isServiceRunning(Class<?> serviceClass) {
    ActivityManager manager = (ActivityManager) getSystemService(Context.ACTIVITY_SERVICE);
    for (ActivityManager.RunningServiceInfo service : manager
        .getRunningServices(Integer.MAX_VALUE)) {
      if (serviceClass.getName().equals(service.service.getClassName())) {
        return true;
      }
    }
    return false;
  }

  @Override
  public void onSharedPreferenceChanged(SharedPreferences sharedPreferences, String key) {
    updateScreenWakeLock(sharedPreferences);
  }
}
