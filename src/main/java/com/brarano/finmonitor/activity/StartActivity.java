package com.brarano.finmonitor.activity;

import android.app.Activity;
import android.content.Intent;
import android.os.Bundle;

/**
 * The launcher: opens NEXT_ACTIVITY_CLASS, or MainActivity, with the extras it was started with.
 */
public class StartActivity extends Activity {

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        openNext();
    }

    private void openNext() {
        String next = getIntent().getStringExtra("NEXT_ACTIVITY_CLASS");
        Intent intent = new Intent().setClassName(this, next != null ? next : MainActivity.class.getName());
        Bundle extras = getIntent().getExtras();
        if (extras != null) {
            intent.putExtras(extras);
        }
        startActivity(intent);
        finish();
    }
}
