/*
 * Checks MainActivity as the user meets it and how it works with the service and settings. Opened
 * from the launcher it shows the stopped state, asks for external storage write, and its menu
 * opens the users, about and settings screens and the store page. Preferences changed in
 * SettingsActivity are expected to reach a main screen that is already open, here the keep-awake
 * window flag. Server log lines reach only the live screen, once each; a recreated screen starts
 * from FServeLogFactory's buffer, and the clear button empties both.
 */
package com.renlara.fserve;

import static com.renlara.fserve.AppHelper.app;
import static com.renlara.fserve.AppHelper.idle;
import static com.renlara.fserve.AppHelper.login;
import static com.renlara.fserve.AppHelper.prefs;
import static com.renlara.fserve.AppHelper.startRequested;
import static com.renlara.fserve.AppHelper.storeUser;
import static com.renlara.fserve.AppHelper.text;
import static com.renlara.fserve.AppHelper.usePort;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.content.Intent;
import android.preference.Preference;
import android.view.WindowManager;
import android.widget.ListView;
import android.widget.ToggleButton;

import com.renlara.fserve.ui.AboutActivity;
import com.renlara.fserve.ui.MainActivity;
import com.renlara.fserve.ui.SettingsActivity;
import com.renlara.fserve.ui.UserListActivity;

import java.util.Arrays;

import org.apache.commons.net.ftp.FTPClient;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.android.controller.ServiceController;
import org.robolectric.shadows.ShadowActivity;

@RunWith(RobolectricTestRunner.class)
public class MainActivityTest {

  @Test public void launcherOpensStoppedScreenAndMenuOpensEachScreen() {
    // The manifest's launcher intent must name MainActivity, and building from that intent mirrors
    // a tap on the icon.
    Intent launch = app().getPackageManager().getLaunchIntentForPackage(app().getPackageName());
    assertEquals(MainActivity.class.getName(), launch.getComponent().getClassName());
    MainActivity activity = Robolectric.buildActivity(MainActivity.class, launch).setup().get();
    ShadowActivity screen = shadowOf(activity);

    assertEquals(app().getString(R.string.activity_main_stop_server),
        text(activity, R.id.serverMsgTxt));
    assertEquals("", text(activity, R.id.serverIpTxt));
    assertFalse(activity.<ToggleButton>findViewById(R.id.startServerBtn).isChecked());
    // Write access is asked for because the log file lies on external storage.
    assertTrue(Arrays.asList(screen.getLastRequestedPermission().requestedPermissions)
        .contains(Manifest.permission.WRITE_EXTERNAL_STORAGE));

    screen.clickMenuItem(R.id.users);
    // The users and about screens are set up for real, so an error in their setup fails the test;
    // settings is checked only by the class the intent names.
    Robolectric.buildActivity(UserListActivity.class, screen.getNextStartedActivity()).setup();
    screen.clickMenuItem(R.id.about);
    Robolectric.buildActivity(AboutActivity.class, screen.getNextStartedActivity()).setup();
    screen.clickMenuItem(R.id.settings);
    assertEquals(SettingsActivity.class.getName(),
        screen.getNextStartedActivity().getComponent().getClassName());
    // The full version is offered through a VIEW intent on app_pro_url.
    screen.clickMenuItem(R.id.gopro);
    Intent store = screen.getNextStartedActivity();
    assertEquals(Intent.ACTION_VIEW, store.getAction());
    assertEquals(app().getString(R.string.app_pro_url), store.getDataString());
  }

  @Test public void settingsKeepPreferencesAndKeepAwakeHoldsTheScreenOn() {
    MainActivity main = Robolectric.setupActivity(MainActivity.class);
    // Both screens are open at once: settings writes the default shared preferences, and the main
    // screen is expected to react while open, without being resumed.
    SettingsActivity settings = Robolectric.setupActivity(SettingsActivity.class);
    for (String key : new String[] {"pref_gen_port", "pref_gen_keepawake", "pref_notify",
        "pref_notify_vibrate", "pref_log_screen", "pref_log_file", "pref_log_level",
        "pref_log_size", "pref_conn_anonymous", "pref_conn_anonymous_max",
        "pref_conn_connections_max"}) {
      assertNotNull(key, settings.findPreference(key));
    }
    Preference keepAwake = settings.findPreference("pref_gen_keepawake");
    ListView list = settings.getListView();
    // The keep-awake row's adapter position is found by identity rather than assumed, since the
    // list's order comes from the preference resource.
    int position = 0;
    while (list.getAdapter().getItem(position) != keepAwake) {
      position++;
    }

    // Clicking the row takes the same path as a user tap, turning the preference on here and off
    // again below.
    shadowOf(list).performItemClick(position);
    assertTrue(prefs().getBoolean("pref_gen_keepawake", false));
    assertTrue((main.getWindow().getAttributes().flags
        & WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON) != 0);

    shadowOf(list).performItemClick(position);
    assertFalse(prefs().getBoolean("pref_gen_keepawake", true));
    assertEquals(0, main.getWindow().getAttributes().flags
        & WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON);
  }

  @Test public void serverLinesShowOnTheScreenOnceAndClear() throws Exception {
    // Receivers of earlier tests are dropped before this screen registers, and the port preference
    // is set before the service starts.
    AppHelper.forgetEarlierReceivers();
    int port = usePort();
    storeUser("ana", "secret", true);
    // The controller keeps hold of the activity so recreate can replace it as a configuration
    // change would.
    ActivityController<MainActivity> screen = Robolectric.buildActivity(MainActivity.class).setup();
    MainActivity first = screen.get();
    first.findViewById(R.id.startServerBtn).performClick();
    ServiceController<FtpService> service = startRequested(first);
    try {
      FTPClient client = login(port, "ana", "secret");
      idle();
      // Log lines reach the screen through handler messages, so the looper is idled before the
      // text is read.
      assertTrue(text(first, R.id.serverLogTxt).contains("Login success - ana"));

      // A screen recreated, as on rotation, shows the buffer, and only it gets the new lines, once
      // each; the old one hears nothing more.
      MainActivity second = screen.recreate().get();
      // The recreated screen starts with exactly the joined buffer.
      assertEquals(FServeLogFactory.getBuffer(), text(second, R.id.serverLogTxt));
      client.sendCommand("HELP");
      idle();
      String log = text(second, R.id.serverLogTxt);
      // The first index equals the last only when the HELP line appears once; a second handler
      // delivering the same line would show it twice.
      assertEquals(log, log.indexOf("RECEIVED: HELP"), log.lastIndexOf("RECEIVED: HELP"));
      assertTrue(log, log.contains("RECEIVED: HELP"));
      assertFalse(text(first, R.id.serverLogTxt).contains("RECEIVED: HELP"));

      second.findViewById(R.id.clearLogsFab).performClick();
      assertEquals("", text(second, R.id.serverLogTxt));
      assertEquals("", FServeLogFactory.getBuffer());

      // With pref_log_screen off, new lines are expected not to reach the screen.
      prefs().edit().putBoolean("pref_log_screen", false).putBoolean("pref_gen_keepawake", true)
          .commit();
      client.noop();
      idle();
      assertEquals("", text(second, R.id.serverLogTxt));
      // Turning keep-awake on leaves the replaced first screen's window flag unset.
      assertEquals(0, first.getWindow().getAttributes().flags
          & WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON);
      client.disconnect();
    } finally {
      // Destroying the service in finally frees the port and server even when an assert fails.
      service.destroy();
    }
    idle();
    // The replaced first screen no longer hears from the service, so its toggle keeps the on state
    // it had.
    assertTrue(first.<ToggleButton>findViewById(R.id.startServerBtn).isChecked());
  }
}
