package com.brarano.finmonitor.activity;

import android.os.Bundle;
import android.widget.FrameLayout;

import com.brarano.finmonitor.R;
import com.brarano.finmonitor.activity.base.BaseActivity;
import com.brarano.finmonitor.core.utils.EntityId;

import unnamed.OperationAddEditFragment;

/**
 * Opens the operation editor for a new operation, of the type (TYPE_ARGS) and with the presets its intent carries.
 */
public class AddOperationActivity extends BaseActivity {

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // The container gets the fixed id R.id.container, so the fragment manager can restore the
        // editor into it after recreation.
        FrameLayout container = new FrameLayout(this);
        container.setId(R.id.container);
        setContentView(container);

        // A recreated activity gets its editor back from the fragment manager; only a new one creates it.
        if (getSupportFragmentManager().findFragmentById(R.id.container) == null) {
            // The editor reads its presets (SELECTED_SUM, SELECTED_RATE, SELECTED_COMMENT, SELECTED_SMS_ID,
            // SELECTED_CONFIRM, SELECTED_ACCOUNT, SELECTED_CATEGORY, SELECTED_DEST_ACCOUNT) from the intent's extras.
            Bundle presets = getIntent().getExtras();
            if (presets != null) {
                // The presets hold EntityId parcelables. Without the app's class loader,
                // unparcelling the extras can fail with a BadParcelableException.
                presets.setClassLoader(EntityId.class.getClassLoader());
            }
            // When the extra is absent, the type is 0.
            int type = getIntent().getIntExtra("TYPE_ARGS", 0);
            OperationAddEditFragment fragment = OperationAddEditFragment.newInstance(-1, null, type, false, false,
                    false, presets);
            // No back stack: when the editor leaves (saved or closed), the activity finishes.
            getSupportFragmentManager().beginTransaction().add(R.id.container, fragment).commit();
        }
    }
}
