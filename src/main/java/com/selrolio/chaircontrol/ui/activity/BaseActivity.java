package com.selrolio.chaircontrol.ui.activity;

import android.support.v7.app.AppCompatActivity;

/**
 * Base of the screens that set a Toolbar as their action bar; their theme has no action bar of its
 * own.
 */
public abstract class BaseActivity extends AppCompatActivity {
}
