/*
 * Shows each stored FTP user as a row with a name link, an enable toggle and a delete button, and
 * opens UserActivity to add or edit users. Rows come from FServeUserManager's name list and are
 * tracked by name in userSet, so reloading after an edit adds only names that have no row yet.
 * Adding a user is offered only while no users exist; otherwise a snackbar offers the pro link.
 * Adds and edits both use request code 1, and only a RESULT_OK return triggers a reload.
 */
package com.renlara.fserve.ui;

import android.app.Activity;
import android.content.Intent;
import android.net.Uri;
import android.os.Bundle;
import android.support.design.widget.Snackbar;
import android.support.v7.app.AppCompatActivity;
import android.support.v7.widget.Toolbar;
import android.view.LayoutInflater;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;
import android.widget.ToggleButton;

import com.renlara.fserve.FServeConstants;
import com.renlara.fserve.FServeUserManager;
import com.renlara.fserve.R;

import java.io.File;
import java.util.HashSet;
import java.util.Set;

import org.apache.ftpserver.usermanager.impl.BaseUser;

public class UserListActivity extends AppCompatActivity implements FServeConstants {
    private Toolbar toolbar;
    private ViewGroup mContainerView;
    private FServeUserManager fServeUserManager;

    /**
     * Names that already have a row; addItem skips these, and deleting a row removes its name so
     * that it can be added again.
     */
    private Set<String> userSet = new HashSet<String>();

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_user_list);

        toolbar = (Toolbar) findViewById(R.id.toolbar);
        setSupportActionBar(toolbar);

        mContainerView = (ViewGroup) findViewById(R.id.container);

        fServeUserManager = new FServeUserManager(new File(getApplicationInfo().dataDir));

        loadUsers();
    }

    private void loadUsers() {

        // Reloaded so that changes saved by UserActivity are seen before the names are read.
        fServeUserManager.reload();

        String[] users = fServeUserManager.getAllUsers();

        for (String u: users) {
            addItem(u);
        }
    }

    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);

        // Existing rows are not rebuilt here; only names without a row are added.
        if (requestCode == 1 && resultCode == Activity.RESULT_OK) {
            loadUsers();
        }
    }

    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        getMenuInflater().inflate(R.menu.menu_user_list, menu);
        return true;
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        int id = item.getItemId();

        boolean consumed = true;

        switch (id) {
            case R.id.addUserMenu:
                // Reloaded before counting, because deletions go through a separate manager
                // instance in the delete handler.
                fServeUserManager.reload();
                String[] users = fServeUserManager.getAllUsers();

                if (users == null || users.length <= 0) {
                    // The placeholder is hidden before the add screen opens.
                    findViewById(android.R.id.empty).setVisibility(View.GONE);
                    Intent i = new Intent(this, UserActivity.class);
                    startActivityForResult(i, 1);
                }
                else {
                    Snackbar.make(toolbar, R.string.msg_pro, Snackbar.LENGTH_LONG).setAction(R.string.msg_pro_buy, new View.OnClickListener(){
                        @Override
                        public void onClick(View v) {
                            // The buy action opens app_pro_url with ACTION_VIEW.
                            Intent browserIntent = new Intent(Intent.ACTION_VIEW, Uri.parse(getString(R.string.app_pro_url)));
                            startActivity(browserIntent);
                        }
                    }).show();
                }
                break;
            default:
                consumed = super.onOptionsItemSelected(item);
                break;
        }

        return consumed;
    }

    private void addItem(final String user) {
        if (userSet.contains(user)) {
            return;
        }

        // The stored user read here only sets the toggle's initial state; the toggle handler reads
        // the user again on each click.
        final BaseUser baseUser = fServeUserManager.getUser(user);

        // Instantiate a new "row" view.
        final ViewGroup newView = (ViewGroup) LayoutInflater.from(this).inflate(
                R.layout.list_user_item, mContainerView, false);

        ((ToggleButton)newView.findViewById(R.id.cancel_button)).setChecked(baseUser.getEnabled());

        // Show the username in the new row.
        TextView usernameTxt = ((TextView) newView.findViewById(android.R.id.text1));
        usernameTxt.setText(user);
        // Tapping the name opens UserActivity with the name under KEY_USERNAME, so it loads as an
        // edit.
        usernameTxt.setOnClickListener(new View.OnClickListener(){
            @Override
            public void onClick(View v) {
                Intent i = new Intent(UserListActivity.this, UserActivity.class);
                i.putExtra(KEY_USERNAME, user);
                startActivityForResult(i, 1);
            }
        });

        newView.findViewById(R.id.delete_button).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                mContainerView.removeView(newView);
                userSet.remove(user);
                // The row is removed before the stored user is deleted.
                new FServeUserManager(new File(getApplicationInfo().dataDir)).deleteUser(user);

                // When the last row goes, the empty placeholder is shown again.
                if (mContainerView.getChildCount() == 0) {
                    findViewById(android.R.id.empty).setVisibility(View.VISIBLE);
                }

                Snackbar.make(toolbar, R.string.success_user_deleted, Snackbar.LENGTH_SHORT).show();
            }
        });

        newView.findViewById(R.id.cancel_button).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                // Flips the enabled flag on the user as last loaded, so that an edit made since the
                // row was made is kept, saves it, then syncs the toggle with the saved value.
                BaseUser baseUser = fServeUserManager.getUser(user);
                baseUser.setEnabled(!baseUser.getEnabled());
                fServeUserManager.saveUser(baseUser);
                ((ToggleButton)view).setChecked(baseUser.getEnabled());
                // The text is "User enabled" or "User disabled", built by joining "en" or "dis" to
                // "abled".
                Snackbar.make(toolbar, "User " + (baseUser.getEnabled()?"en":"dis") + "abled", Snackbar.LENGTH_SHORT).show();
            }
        });

        // Add the new row at the top of the list, in place of the empty placeholder.
        mContainerView.addView(newView, 0);
        findViewById(android.R.id.empty).setVisibility(View.GONE);

        // Recorded only after the row is added, so the early return blocks a second row for the
        // same name.
        userSet.add(user);
    }
}
