/*
 * Checks the user screens against what FServeUserManager stores in users.properties and against a
 * live FTP login. UserListActivity lists users with an enable toggle and a delete button, and
 * UserActivity adds or edits one through its form, returning a result that makes the list reload.
 * The free limit of one user is checked both at the list's add menu and at the form's save. Rates
 * are entered in KB/s and are expected to be stored as bytes per second, with an upload rate of 0
 * storing no upload limit. Invalid input keeps the form open and stores nothing.
 */
package com.renlara.fserve;

import static com.renlara.fserve.AppHelper.app;
import static com.renlara.fserve.AppHelper.login;
import static com.renlara.fserve.AppHelper.snackbarText;
import static com.renlara.fserve.AppHelper.storeUser;
import static com.renlara.fserve.AppHelper.text;
import static com.renlara.fserve.AppHelper.usePort;
import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.CheckBox;
import android.widget.EditText;
import android.widget.ToggleButton;

import com.renlara.fserve.ui.UserActivity;
import com.renlara.fserve.ui.UserListActivity;

import java.io.File;
import java.io.FileReader;
import java.io.Reader;
import java.util.Properties;

import org.apache.ftpserver.usermanager.SaltedPasswordEncryptor;
import org.apache.ftpserver.usermanager.impl.BaseUser;
import org.apache.ftpserver.usermanager.impl.ConcurrentLoginRequest;
import org.apache.ftpserver.usermanager.impl.TransferRateRequest;
import org.apache.ftpserver.usermanager.impl.WriteRequest;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ServiceController;
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.shadows.ShadowToast;

@RunWith(RobolectricTestRunner.class)
public class UserActivitiesTest {
  /**
   * A new FServeUserManager over the data folder is made on each call, so asserts read what the
   * screens just stored.
   */
  private final String dataDir = app().getApplicationInfo().dataDir;
  private final String home = app().getFilesDir().getPath();

  private FServeUserManager users() {
    return new FServeUserManager(new File(dataDir));
  }

  /**
   * The raw stored password is read from the file rather than through the user manager; a match by
   * SaltedPasswordEncryptor shows it was stored in salted form, not as typed.
   */
  private String storedPassword(String name) throws Exception {
    Properties stored = new Properties();
    try (Reader reader = new FileReader(new File(dataDir, FServeConstants.USER_FILE))) {
      stored.load(reader);
    }
    // Keys follow Apache FtpServer's properties user file, one entry per user and attribute.
    return stored.getProperty("ftpserver.user." + name + ".userpassword");
  }

  /** Starts the FTP server on a free port, as the toggle does, and tries a login. */
  private static int loginReply(String name, String password) throws Exception {
    // usePort writes the port preference before the service starts and reads it; destroy in
    // finally frees it for the next call.
    int port = usePort();
    ServiceController<FtpService> service =
        Robolectric.buildService(FtpService.class).create().startCommand(0, 1);
    try {
      // 230 means logged in and 530 refused.
      return login(port, name, password).getReplyCode();
    } finally {
      service.destroy();
    }
  }

  /**
   * values follow ids in order: name, password, home, idle seconds, upload KB/s, download KB/s,
   * concurrent logins, logins per address; fewer values than ids would throw.
   */
  private static void fill(Activity form, String... values) {
    int[] ids = {R.id.usernameEdt, R.id.passwordEdt, R.id.homeEdt, R.id.maxIdleTimeEdt,
        R.id.maxUploadRateEdt, R.id.maxDownloadEdt, R.id.maxConcurrentLoginsEdt,
        R.id.maxLoginsPerIpEdt};
    for (int i = 0; i < ids.length; i++) {
      ((EditText) form.findViewById(ids[i])).setText(values[i]);
    }
  }

  private static ViewGroup rows(UserListActivity list) {
    return list.findViewById(R.id.container);
  }

  @Test public void addsTheFirstUserAndKeepsTheFreeLimit() throws Exception {
    UserListActivity list = Robolectric.setupActivity(UserListActivity.class);
    ShadowActivity shadowList = shadowOf(list);
    // The empty view shows while no user is stored.
    assertEquals(View.VISIBLE, list.findViewById(android.R.id.empty).getVisibility());

    shadowList.clickMenuItem(R.id.addUserMenu);
    ShadowActivity.IntentForResult request = shadowList.getNextStartedActivityForResult();
    UserActivity form = Robolectric.buildActivity(UserActivity.class, request.intent).setup().get();
    // Upload 10 and download 20 KB/s are expected to be stored as 10240 and 20480 bytes per
    // second, with 3 concurrent logins and 2 per address.
    fill(form, "ana", "secret", home, "60", "10", "20", "3", "2");
    shadowOf(form).clickMenuItem(R.id.saveUserMenu);
    assertTrue(form.isFinishing());
    // Hands the form's result code back to the list as Android would when the form finishes, so
    // the list reloads its rows.
    shadowList.receiveResult(request.intent, shadowOf(form).getResultCode(), null);

    assertEquals(1, rows(list).getChildCount());
    assertEquals("ana", text(list, android.R.id.text1));
    // cancel_button is the row's enable toggle, and a new user starts enabled.
    assertTrue(list.<ToggleButton>findViewById(R.id.cancel_button).isChecked());
    assertEquals(View.GONE, list.findViewById(android.R.id.empty).getVisibility());
    BaseUser user = users().getUser("ana");
    assertTrue(new SaltedPasswordEncryptor().matches("secret", storedPassword("ana")));
    assertTrue(user.authorize(new WriteRequest()) != null);
    // authorize returns the request filled with the user's limits, or null when no permission of
    // the user grants it.
    TransferRateRequest rates = (TransferRateRequest) user.authorize(new TransferRateRequest());
    assertEquals(10240, rates.getMaxUploadRate());
    assertEquals(20480, rates.getMaxDownloadRate());
    ConcurrentLoginRequest logins =
        (ConcurrentLoginRequest) user.authorize(new ConcurrentLoginRequest(0, 0));
    assertEquals(3, logins.getMaxConcurrentLogins());
    assertEquals(2, logins.getMaxConcurrentLoginsPerIP());
    assertEquals(60, user.getMaxIdleTime());
    assertEquals(230, loginReply("ana", "secret"));

    // A second user: the list offers the full version, the form refuses a new name.
    shadowList.clickMenuItem(R.id.addUserMenu);
    // With one user stored, the add menu starts no form and shows the msg_pro snackbar, whose
    // action opens the store page.
    assertNull(shadowList.getNextStartedActivityForResult());
    assertEquals(app().getString(R.string.msg_pro), snackbarText(list));
    list.findViewById(android.support.design.R.id.snackbar_action).performClick();
    Intent store = shadowList.getNextStartedActivity();
    assertEquals(Intent.ACTION_VIEW, store.getAction());
    assertEquals(app().getString(R.string.app_pro_url), store.getDataString());

    // A form opened without the list still checks the limit on save: a toast, the form stays open,
    // and only ana stays stored.
    UserActivity second = Robolectric.setupActivity(UserActivity.class);
    fill(second, "bob", "secret", home, "60", "0", "0", "2", "2");
    shadowOf(second).clickMenuItem(R.id.saveUserMenu);
    assertEquals(app().getString(R.string.msg_pro), ShadowToast.getTextOfLatestToast());
    assertFalse(second.isFinishing());
    assertArrayEquals(new String[] {"ana"}, users().getAllUsers());
  }

  @Test public void editsAUser() throws Exception {
    storeUser("ana", "secret", true);
    UserListActivity list = Robolectric.setupActivity(UserListActivity.class);
    ToggleButton enabled = list.findViewById(R.id.cancel_button);
    // ana is disabled before the edit, and the save below is expected to keep that state.
    enabled.performClick();
    list.findViewById(android.R.id.text1).performClick();
    Intent edit = shadowOf(list).getNextStartedActivityForResult().intent;
    UserActivity form = Robolectric.buildActivity(UserActivity.class, edit).setup().get();

    assertEquals("ana", text(form, R.id.usernameEdt));
    // storeUser made the home as a folder named after the user inside the files folder.
    assertEquals(new File(home, "ana").getPath(), text(form, R.id.homeEdt));
    // Read-only is unchecked because the stored user has WritePermission; the rates show in KB/s,
    // 10240 as 10 and 20480 as 20.
    assertFalse(form.<CheckBox>findViewById(R.id.readonlyAccessChk).isChecked());
    assertEquals("60", text(form, R.id.maxIdleTimeEdt));
    assertEquals("10", text(form, R.id.maxUploadRateEdt));
    assertEquals("20", text(form, R.id.maxDownloadEdt));
    assertEquals("2", text(form, R.id.maxConcurrentLoginsEdt));
    assertEquals("2", text(form, R.id.maxLoginsPerIpEdt));

    form.<EditText>findViewById(R.id.passwordEdt).setText("changed");
    form.<CheckBox>findViewById(R.id.readonlyAccessChk).setChecked(true);
    form.<EditText>findViewById(R.id.maxUploadRateEdt).setText("0");
    shadowOf(form).clickMenuItem(R.id.saveUserMenu);

    assertTrue(form.isFinishing());
    assertArrayEquals(new String[] {"ana"}, users().getAllUsers());
    assertTrue(new SaltedPasswordEncryptor().matches("changed", storedPassword("ana")));
    BaseUser user = users().getUser("ana");
    // Checking read-only removes WritePermission, so a write request is refused with null.
    assertNull(user.authorize(new WriteRequest()));
    assertFalse(user.getEnabled());
    // An upload rate of 0 leaves uploads free and keeps the download limit.
    TransferRateRequest rates = (TransferRateRequest) user.authorize(new TransferRateRequest());
    assertEquals(0, rates.getMaxUploadRate());
    assertEquals(20480, rates.getMaxDownloadRate());

    // Back on the list, enabling the row keeps the edited settings.
    shadowOf(list).receiveResult(edit, shadowOf(form).getResultCode(), null);
    // Enabling from the list is expected to change only the enabled state, keeping the read-only
    // access the edit stored.
    enabled.performClick();
    user = users().getUser("ana");
    assertTrue(user.getEnabled());
    assertNull(user.authorize(new WriteRequest()));
  }

  @Test public void formChecksRefuseToSave() {
    UserActivity form = Robolectric.setupActivity(UserActivity.class);
    // Empty name and password get field errors, and 1 concurrent login and 1 per address are each
    // refused with their own message.
    fill(form, "", "", home, "60", "0", "0", "1", "1");
    shadowOf(form).clickMenuItem(R.id.saveUserMenu);
    assertTrue(form.<EditText>findViewById(R.id.usernameEdt).getError() != null);
    assertTrue(form.<EditText>findViewById(R.id.passwordEdt).getError() != null);
    assertEquals(app().getString(R.string.error_max_concurrent_logins),
        form.<EditText>findViewById(R.id.maxConcurrentLoginsEdt).getError().toString());
    assertEquals(app().getString(R.string.error_max_logins_per_ip),
        form.<EditText>findViewById(R.id.maxLoginsPerIpEdt).getError().toString());

    // All fields valid but the home folder does not exist: the form refuses by toast and nothing
    // is stored.
    fill(form, "ana", "secret", new File(home, "missing").getPath(), "60", "0", "0", "2", "2");
    shadowOf(form).clickMenuItem(R.id.saveUserMenu);
    assertEquals(app().getString(R.string.error_home_dir), ShadowToast.getTextOfLatestToast());
    assertFalse(form.isFinishing());
    assertEquals(0, users().getAllUsers().length);
  }

  @Test public void togglesAndDeletesAUser() throws Exception {
    storeUser("ana", "secret", true);
    UserListActivity list = Robolectric.setupActivity(UserListActivity.class);
    ToggleButton enabled = list.findViewById(R.id.cancel_button);
    assertTrue(enabled.isChecked());

    // Disabling is stored at once, so a fresh server refuses the login with 530.
    enabled.performClick();
    assertFalse(enabled.isChecked());
    assertFalse(users().getUser("ana").getEnabled());
    assertEquals(530, loginReply("ana", "secret"));

    // Deleting removes the row and the stored user at once, reports by snackbar, and brings back
    // the empty view.
    list.findViewById(R.id.delete_button).performClick();
    assertEquals(0, rows(list).getChildCount());
    assertEquals(0, users().getAllUsers().length);
    assertEquals(app().getString(R.string.success_user_deleted), snackbarText(list));
    assertEquals(View.VISIBLE, list.findViewById(android.R.id.empty).getVisibility());

    // The same name added again gets its row back.
    storeUser("ana", "secret", true);
    // An OK result makes the list reload from the store, so the name stored again gets its row
    // back.
    list.onActivityResult(1, Activity.RESULT_OK, null);
    assertEquals(1, rows(list).getChildCount());
  }
}
