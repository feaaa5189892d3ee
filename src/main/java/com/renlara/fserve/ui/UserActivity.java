/*
 * Edits or creates one FTP user account stored by FServeUserManager under the app's data
 * directory. onCreate binds the fields and, when the launching intent carries a username, fills
 * them from the stored user by probing its authorities with authorization requests. Saving first
 * checks that the home directory exists, then runs the annotation validator, whose callback either
 * rebuilds a BaseUser from the fields and saves it or marks the failing fields. A new user is
 * saved only when no users exist yet; otherwise only an existing name can be saved.
 */
package com.renlara.fserve.ui;

import android.app.Activity;
import android.os.Bundle;
import android.support.v7.app.AppCompatActivity;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.widget.CheckBox;
import android.widget.EditText;
import android.widget.Toast;

import com.renlara.fserve.FServeConstants;
import com.renlara.fserve.FServeUserManager;
import com.renlara.fserve.R;
import com.mobsandgeeks.saripaar.ValidationError;
import com.mobsandgeeks.saripaar.Validator;
import com.mobsandgeeks.saripaar.annotation.Min;
import com.mobsandgeeks.saripaar.annotation.NotEmpty;

import java.io.File;
import java.util.ArrayList;
import java.util.List;

import org.apache.commons.lang3.StringUtils;
import org.apache.ftpserver.ftplet.Authority;
import org.apache.ftpserver.usermanager.impl.BaseUser;
import org.apache.ftpserver.usermanager.impl.ConcurrentLoginPermission;
import org.apache.ftpserver.usermanager.impl.ConcurrentLoginRequest;
import org.apache.ftpserver.usermanager.impl.TransferRatePermission;
import org.apache.ftpserver.usermanager.impl.TransferRateRequest;
import org.apache.ftpserver.usermanager.impl.WritePermission;
import org.apache.ftpserver.usermanager.impl.WriteRequest;

public class UserActivity extends AppCompatActivity implements Validator.ValidationListener, FServeConstants {
    @NotEmpty
    private EditText usernameEdt;
    @NotEmpty
    private EditText passwordEdt;
    @NotEmpty
    private EditText homeEdt;
    /**
     * The three fields below take limits of zero or more; the two rate fields are in units of 1024
     * bytes, converted when loading and saving.
     */
    @Min(value = 0)
    private EditText maxIdleTimeEdt;
    @Min(value = 0)
    private EditText maxUploadRateEdt;
    @Min(value = 0)
    private EditText maxDownloadRateEdt;
    /**
     * Both login limits must be at least 2, each with its own error message.
     */
    @Min(value = 2, messageResId = R.string.error_max_concurrent_logins)
    private EditText maxConcurrentLoginsEdt;
    @Min(value = 2, messageResId = R.string.error_max_logins_per_ip)
    private EditText maxLoginsPerIpEdt;
    private CheckBox readonlyAccessChk;

    private Validator validator;
    private FServeUserManager userManager;

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_user);

        // Null or blank when the screen is opened to add a user, which leaves the form empty in
        // loadUser.
        String username = getIntent().getStringExtra(KEY_USERNAME);

        validator = new Validator(this);
        validator.setValidationListener(this);

        userManager = new FServeUserManager(new File(getApplicationInfo().dataDir));

        usernameEdt = (EditText) findViewById(R.id.usernameEdt);
        passwordEdt = (EditText) findViewById(R.id.passwordEdt);
        homeEdt = (EditText) findViewById(R.id.homeEdt);
        maxIdleTimeEdt = (EditText) findViewById(R.id.maxIdleTimeEdt);
        maxUploadRateEdt = (EditText) findViewById(R.id.maxUploadRateEdt);
        maxDownloadRateEdt = (EditText) findViewById(R.id.maxDownloadEdt);
        maxConcurrentLoginsEdt = (EditText) findViewById(R.id.maxConcurrentLoginsEdt);
        maxLoginsPerIpEdt = (EditText) findViewById(R.id.maxLoginsPerIpEdt);
        readonlyAccessChk = (CheckBox) findViewById(R.id.readonlyAccessChk);

        loadUser(username);

    }

    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        // Inflate the menu; this adds items to the action bar if it is present.
        getMenuInflater().inflate(R.menu.menu_user, menu);
        return true;
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        int id = item.getItemId();

        boolean isHandled = true;

        switch (id) {
            case R.id.saveUserMenu:
                // The validator only checks that the home field is not empty, so existence on the
                // device is checked here first; a missing directory stops the save and reports the
                // item as unhandled.
                File homeDirFile = new File(homeEdt.getText().toString());
                if (!homeDirFile.exists()) {
                    Toast.makeText(this, R.string.error_home_dir, Toast.LENGTH_LONG).show();
                    isHandled = false;
                }
                else {
                    // The outcome arrives through onValidationSucceeded or onValidationFailed,
                    // which do the saving or the error display.
                    validator.validate();
                }
                break;
            default:
                isHandled = super.onOptionsItemSelected(item);
                break;
        }

        return isHandled;
    }

    /**
     * Leaves the form untouched for a blank name or a name with no stored user. The password field
     * is never filled, so the NotEmpty rule makes it be entered again on every edit.
     */
    private void loadUser(String username) {
        if (!StringUtils.isBlank(username)) {
            BaseUser baseUser = userManager.getUser(username);

            if (baseUser != null) {
                usernameEdt.setText(baseUser.getName());
                homeEdt.setText(baseUser.getHomeDirectory());

                // authorize returns null when no authority grants the request, so a null result
                // means the user has no write permission and is shown as read-only.
                WriteRequest writeRequest = (WriteRequest) baseUser.authorize(new WriteRequest());
                readonlyAccessChk.setChecked(writeRequest == null);

                maxIdleTimeEdt.setText("" + baseUser.getMaxIdleTime());

                // The 0, 0 values are placeholders; a granting ConcurrentLoginPermission returns
                // the request carrying the user's limits, which are then read back into the
                // fields.
                ConcurrentLoginRequest concurrentLoginRequest = (ConcurrentLoginRequest) baseUser.authorize(new ConcurrentLoginRequest(0, 0));
                if (concurrentLoginRequest != null) {
                    maxConcurrentLoginsEdt.setText("" + concurrentLoginRequest.getMaxConcurrentLogins());
                    maxLoginsPerIpEdt.setText("" + concurrentLoginRequest.getMaxConcurrentLoginsPerIP());
                }

                TransferRateRequest transferRateRequest = (TransferRateRequest) baseUser.authorize(new TransferRateRequest());
                if (transferRateRequest != null) {
                    // Stored rates are divided by 1024 with integer division, so 51200 shows as 50
                    // and 1500 shows as 1.
                    maxUploadRateEdt.setText("" + transferRateRequest.getMaxUploadRate()/1024);
                    maxDownloadRateEdt.setText("" + transferRateRequest.getMaxDownloadRate()/1024);
                }
            }
        }
    }

    @Override
    public void onValidationSucceeded() {
        // Reloaded first so that users added or deleted on the list screen are counted by the
        // check below.
        userManager.reload();

        // A save goes ahead when no users exist (the first user) or the name already belongs to a
        // stored user (an edit); a new name while others exist shows the msg_pro message instead.
        if (userManager.getAllUsers() == null || userManager.getAllUsers().length == 0 || userManager.getUser(usernameEdt.getText().toString()) != null) {
            BaseUser baseUser = new BaseUser();
            baseUser.setName(usernameEdt.getText().toString());
            // An edit keeps the enabled flag that the user list's toggle sets.
            BaseUser storedUser = userManager.getUser(baseUser.getName());
            baseUser.setEnabled(storedUser == null || storedUser.getEnabled());
            baseUser.setPassword(passwordEdt.getText().toString());
            baseUser.setHomeDirectory(homeEdt.getText().toString());

            List<Authority> authorities = new ArrayList<Authority>();

            // A read-only user gets no WritePermission, which is exactly what loadUser's
            // WriteRequest probe detects.
            if (!readonlyAccessChk.isChecked()) {
                authorities.add(new WritePermission());
            }

            // Blank rate fields count as 0; otherwise the entered value is multiplied by 1024, so
            // 50 is stored as 51200.
            int maxUploadRate = Integer.parseInt(StringUtils.defaultIfBlank(maxUploadRateEdt.getText().toString(), "0")) * 1024;
            int maxDownloadRate = Integer.parseInt(StringUtils.defaultIfBlank(maxDownloadRateEdt.getText().toString(), "0")) * 1024;
            // These three have no blank default and rely on the fields having passed validation.
            int maxConcurrentLogins = Integer.parseInt(maxConcurrentLoginsEdt.getText().toString());
            int maxLoginsPerIp = Integer.parseInt(maxLoginsPerIpEdt.getText().toString());
            int maxIdleTime = Integer.parseInt(maxIdleTimeEdt.getText().toString());

            baseUser.setMaxIdleTime(maxIdleTime);

            // A transfer-rate limit is stored when either rate is positive; a rate of 0 leaves that
            // direction unlimited.
            if (maxUploadRate > 0 || maxDownloadRate > 0) {
                // The constructor takes the download rate first, then the upload rate.
                authorities.add(new TransferRatePermission(maxDownloadRate, maxUploadRate));
            }

            // Always added, so every saved user carries login limits for loadUser to read back.
            authorities.add(new ConcurrentLoginPermission(maxConcurrentLogins, maxLoginsPerIp));

            // The user object is new, so the saved authorities come only from the form.
            baseUser.setAuthorities(authorities);

            userManager.saveUser(baseUser);
            // RESULT_OK tells the list screen to reload its rows.
            setResult(Activity.RESULT_OK);
            finish();
        }
        else {
            Toast.makeText(this, R.string.msg_pro, Toast.LENGTH_LONG).show();
        }
    }

    @Override
    public void onValidationFailed(List<ValidationError> errors) {
        for (ValidationError error : errors) {
            View view = error.getView();
            String message = error.getCollatedErrorMessage(this);

            // Errors on an EditText show inline on that field; any other view gets a toast.
            if (view instanceof EditText) {
                ((EditText) view).setError(message);
            }
            else {
                Toast.makeText(this, message, Toast.LENGTH_LONG).show();
            }
        }
    }
}
