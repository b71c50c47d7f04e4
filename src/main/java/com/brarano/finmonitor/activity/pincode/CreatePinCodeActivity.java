package com.brarano.finmonitor.activity.pincode;

import android.content.Intent;
import android.os.Bundle;
import android.view.KeyEvent;
import android.view.View;
import android.widget.EditText;
import android.widget.TextView;

import com.brarano.finmonitor.R;
import com.brarano.finmonitor.activity.base.BaseActivity;

import unnamed.DimensionUtils;

/**
 * Creates a PIN: it is entered twice and returned (extra PIN_CODE) only when both entries match.
 */
public class CreatePinCodeActivity extends BaseActivity implements View.OnClickListener, TextView.OnEditorActionListener {
    /**
     * At least 4 characters: "1234" is accepted, "123" is refused.
     */
    private static final int MIN_LENGTH = 4;
    private TextView promptView;
    private EditText pinInput;
    private String firstPin;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_pin_code);
        promptView = (TextView) findViewById(R.id.pin_prompt);
        pinInput = (EditText) findViewById(R.id.pin_input);
        pinInput.setOnEditorActionListener(this);
        findViewById(R.id.pin_ok).setOnClickListener(this);
        // The first entry survives recreation, so rotating between the two entries does not
        // restart the creation.
        if (savedInstanceState != null) {
            firstPin = savedInstanceState.getString("FIRST_PIN");
        }
        promptView.setText(firstPin == null ? R.string.pin_enter_new : R.string.pin_repeat);
    }

    @Override
    protected void onSaveInstanceState(Bundle outState) {
        super.onSaveInstanceState(outState);
        outState.putString("FIRST_PIN", firstPin);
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
        // A too-short entry keeps its text and is not counted as either entry.
        if (pin.length() < MIN_LENGTH) {
            pinInput.setError(getString(R.string.pin_too_short, MIN_LENGTH));
            return;
        }
        // Cleared only after the length check passed, so the second entry starts empty.
        pinInput.setText(null);
        if (firstPin == null) {
            firstPin = pin;
            promptView.setText(R.string.pin_repeat);
        } else if (firstPin.equals(pin)) {
            // The PIN is returned only after two matching entries.
            setResult(RESULT_OK, new Intent().putExtra("PIN_CODE", pin));
            finish();
        } else {
            // a mismatch is refused: start again with a new PIN
            firstPin = null;
            promptView.setText(R.string.pin_mismatch);
            DimensionUtils.playShakeAnimation(pinInput);
        }
    }
}
