package com.brarano.finmonitor.activity;

import android.app.Activity;
import android.content.Intent;
import android.os.Bundle;

import com.brarano.finmonitor.activity.pincode.CheckPinCodeActivity;
import com.haibison.android.lockpattern.LockPatternActivity;

import unnamed.PasscodePrefs;

/**
 * The launcher and passcode gate: asks for the passcode when one is set, then opens NEXT_ACTIVITY_CLASS,
 * or MainActivity, with the extras it was started with; a push card's notification then opens the card's page.
 */
public class StartActivity extends Activity {
    private static final int REQUEST_UNLOCK = 1;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // A recreated gate already has its unlock request pending, and the result comes to
        // onActivityResult. Starting it again would stack a second lock screen.
        if (savedInstanceState != null) {
            return;
        }
        if (PasscodePrefs.isEnterLocked()) {
            // Lock type "1" compares a dot pattern. Any other value asks for the PIN.
            Intent check = "1".equals(PasscodePrefs.getPasscodeLockType())
                    ? LockPatternActivity.newIntentToComparePattern(this, PasscodePrefs.getDotPattern())
                    : new Intent(this, CheckPinCodeActivity.class);
            startActivityForResult(check, REQUEST_UNLOCK);
        } else {
            openNext();
        }
    }

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        // Any other outcome, including back on the lock screen, closes the gate without opening
        // the app.
        if (requestCode == REQUEST_UNLOCK && resultCode == RESULT_OK) {
            openNext();
        } else {
            finish();
        }
    }

    private void openNext() {
        String next = getIntent().getStringExtra("NEXT_ACTIVITY_CLASS");
        // The class is resolved within this app's package.
        Intent intent = new Intent().setClassName(this, next != null ? next : MainActivity.class.getName());
        Bundle extras = getIntent().getExtras();
        if (extras != null) {
            // All extras are passed on, START_MENU_ITEM_ID among them, so the widget's page
            // request reaches MainActivity.
            intent.putExtras(extras);
        }
        startActivity(intent);
        Intent page = getIntent().getParcelableExtra("notification_push_payload_intent");
        if (page != null) {
            startActivity(page); // a push card's page, over the app
        }
        // Finished, so back from the app never returns to the gate.
        finish();
    }
}
