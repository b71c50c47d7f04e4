package com.brarano.finmonitor.activity.base;

import android.os.Bundle;
import android.support.v7.app.AppCompatActivity;

import unnamed.AppPreferences;
import unnamed.AppSettings;

/**
 * Base of the app's activities: applies the chosen theme.
 */
public class BaseActivity extends AppCompatActivity {

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        AppSettings.applyTheme(this, AppPreferences.isDarkThemeEnabled(this));
        super.onCreate(savedInstanceState);
    }
}
