package com.renlara.fserve.ui;

import android.os.Bundle;
import android.preference.PreferenceActivity;

import com.renlara.fserve.R;

/**
 * Edits the default shared preferences that FtpService and MainActivity read.
 */
public class SettingsActivity extends PreferenceActivity {

  @Override public void onCreate(Bundle savedInstanceState) {
    super.onCreate(savedInstanceState);
    addPreferencesFromResource(R.xml.preferences);
  }
}
