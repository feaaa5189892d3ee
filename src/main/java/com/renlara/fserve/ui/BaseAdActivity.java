package com.renlara.fserve.ui;

import android.support.v7.app.AppCompatActivity;

/**
 * Stand-in for the base activity that showed ads: the ad service is not part of this build, so it
 * shows no ad and loads nothing. Subclasses set their layout before calling its onCreate.
 */
public class BaseAdActivity extends AppCompatActivity {
}
