package com.brarano.finmonitor.activity;

import com.brarano.finmonitor.activity.base.BaseActivity;

/**
 * Opens the operation editor for a new operation, of the type (TYPE_ARGS) and with the presets its intent carries.
 */
public class AddOperationActivity extends BaseActivity {
}
