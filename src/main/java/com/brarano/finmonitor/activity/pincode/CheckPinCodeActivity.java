package com.brarano.finmonitor.activity.pincode;

import android.os.Bundle;
import android.text.TextUtils;
import android.view.KeyEvent;
import android.view.View;
import android.widget.EditText;
import android.widget.TextView;

import com.brarano.finmonitor.R;
import com.brarano.finmonitor.activity.base.BaseActivity;

import unnamed.DimensionUtils;
import unnamed.FingerprintCallback;
import unnamed.FingerprintManagerHelper;
import unnamed.PasscodePrefs;

/**
 * Checks the PIN (extra CHECK_PIN_CODE, else the saved one): RESULT_OK when the entered PIN matches, or when the
 * owner's fingerprint is recognized with fingerprint unlock on; back cancels.
 */
public class CheckPinCodeActivity extends BaseActivity implements View.OnClickListener, TextView.OnEditorActionListener,
        FingerprintCallback {
    private TextView promptView;
    private EditText pinInput;
    private View fingerprintView;
    private String expectedPin;
    private final FingerprintManagerHelper.Session fingerprintSession = FingerprintManagerHelper.newSession();

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_pin_code);
        // A CHECK_PIN_CODE extra takes precedence over the saved PIN, so a caller can check a PIN
        // that is not saved.
        expectedPin = getIntent().getStringExtra("CHECK_PIN_CODE");
        if (expectedPin == null) {
            expectedPin = PasscodePrefs.getPincode();
        }
        promptView = (TextView) findViewById(R.id.pin_prompt);
        promptView.setText(R.string.pin_enter);
        pinInput = (EditText) findViewById(R.id.pin_input);
        pinInput.setOnEditorActionListener(this);
        fingerprintView = findViewById(R.id.pin_fingerprint);
        findViewById(R.id.pin_ok).setOnClickListener(this);
    }

    @Override
    protected void onStart() {
        super.onStart();
        // The sensor is listened to only between onStart and onStop, and only with fingerprint
        // unlock on.
        if (PasscodePrefs.isFingerprint()) {
            fingerprintSession.start(this, "FinancialMonitor", this);
        }
    }

    @Override
    protected void onStop() {
        fingerprintSession.stop(this);
        super.onStop();
    }

    @Override
    public void onClick(View v) {
        submit();
    }

    @Override
    public boolean onEditorAction(TextView v, int actionId, KeyEvent event) {
        submit();
        return true;
    }

    private void submit() {
        final String pin = pinInput.getText().toString();
        // Cleared after every try, right or wrong.
        pinInput.setText(null);
        // An empty or missing expected PIN never matches, so then only a fingerprint can unlock.
        if (!TextUtils.isEmpty(expectedPin) && expectedPin.equals(pin)) {
            setResult(RESULT_OK);
            finish();
        } else {
            promptView.setText(R.string.pin_wrong);
            DimensionUtils.playShakeAnimation(pinInput);
        }
    }

    @Override
    public void onFingerprintStopped() {
        fingerprintView.setVisibility(View.GONE);
    }

    @Override
    public void onFingerprintChecked() {
        // The fingerprint icon shows only when fingerprints are enrolled.
        fingerprintView.setVisibility(fingerprintSession.hasEnrolledFingerprints() ? View.VISIBLE : View.GONE);
    }

    @Override
    public void onAuthenticated(boolean isFirstTime) {
        setResult(RESULT_OK);
        finish();
    }

    @Override
    public void onRequestFailed(int errorCode, Exception e) {
        // A sensor error hides the icon; PIN entry still works.
        fingerprintView.setVisibility(View.GONE);
    }
}
