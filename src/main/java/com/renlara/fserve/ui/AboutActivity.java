/*
 * Shows the about layout, setting the content view before the superclass onCreate runs.
 */
package com.renlara.fserve.ui;

import android.os.Bundle;

import com.renlara.fserve.R;

public class AboutActivity extends BaseAdActivity {

  @Override public void onCreate(Bundle savedInstanceState) {
    setContentView(R.layout.activity_about);
    super.onCreate(savedInstanceState);
  }
}
