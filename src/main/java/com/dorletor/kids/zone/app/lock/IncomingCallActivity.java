/*
 * Shows a full-screen PIN pad that must be passed to lift the device lock. Digit buttons build up
 * a code in enteredPin, which is mirrored into pinField. The unlock button checks the field's text
 * with App.verifyPin. A correct PIN clears the locked flag, stops LockingService, shows two toasts
 * and closes the screen. A wrong PIN empties both the field and the buffer. Back presses and the
 * search key are swallowed so the screen cannot be dismissed without a PIN.
 */
package com.dorletor.kids.zone.app.lock;

import android.content.Intent;
import android.os.Bundle;
import android.support.v7.app.AppCompatActivity;
import android.view.KeyEvent;
import android.view.View;
import android.view.WindowManager;
import android.widget.Button;
import android.widget.EditText;
import android.widget.Toast;


import com.dorletor.kids.zone.app.lock.services.LockingService;

@SuppressWarnings({"all"})
public class IncomingCallActivity extends AppCompatActivity {
    // Displays the digits, and is also what the unlock button reads, so whatever text it holds at
    // click time is what gets verified.
    private EditText pinField;

    // Running digit buffer. It is set to "" in onCreate before any pad button can fire, because
    // appendDigit dereferences it.
    private String enteredPin;


    /**
     * Appends the digit tapped on the pin pad to the entered code
     *
     * @param digit The value of the button tapped
     */
    private void appendDigit(String digit) {
        // With "12" held and "3" tapped the buffer becomes "123". With an empty buffer it becomes
        // just the tapped digit, which gives the same result.
        enteredPin = enteredPin.length() > 0 ? enteredPin + digit : digit;
        pinField.setText(enteredPin);
    }

    private void unlockDevice() {
        // Clears the lock flag in the shared settings and stops the locking service, so the lock
        // ends on both counts.
        App.settings.setDeviceLocked(false);
        stopService(new Intent(IncomingCallActivity.this, LockingService.class));

        Toast.makeText(IncomingCallActivity.this, getString(R.string.toast_device_unlocked),
                Toast.LENGTH_SHORT).show();

        Toast.makeText(IncomingCallActivity.this, getString(R.string.toast_lock_reminder),
                Toast.LENGTH_LONG).show();
    }

    // Swallowing Back keeps the PIN screen up until a correct PIN is entered.
    @Override
    public void onBackPressed() {
        // Do nothing
    }

    @Override
    public boolean onKeyDown(int keyCode, KeyEvent event) {
        // Returning true marks the search key as consumed so no default search action runs. Every
        // other key goes to the superclass.
        if (keyCode == KeyEvent.KEYCODE_SEARCH) {
            // Consume the search button
            return true;
        }
        return super.onKeyDown(keyCode, event);
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        getWindow().setFlags(WindowManager.LayoutParams.FLAG_FULLSCREEN,
                WindowManager.LayoutParams.FLAG_FULLSCREEN);

        setContentView(R.layout.activity_incoming_call);

        pinField = (EditText) findViewById(R.id.edittext_pin);

        Button button = (Button) findViewById(R.id.button_call_unlock);

        button.setText(R.string.button_unlock);
        button.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                String enteredPin = pinField.getText().toString();

                int pinResult = App.verifyPin(IncomingCallActivity.this, enteredPin);

                // Any positive result counts as a correct PIN. Zero or below resets both the field
                // and the buffer so the next attempt starts empty.
                if (pinResult > 0) {
                    unlockDevice();
                    finish();
                } else {
                    pinField.setText("");
                    // Qualified with the outer class because the local enteredPin shadows the
                    // field. Clearing only the EditText would let the next tap append to the
                    // rejected code.
                    IncomingCallActivity.this.enteredPin = "";
                }
            }
        });


        enteredPin = "";

        View.OnClickListener buttonListener = new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                // All ten digit buttons share this listener. An id that is not in the switch does
                // nothing.
                switch (view.getId()) {
                    case R.id.button1:
                        appendDigit(getString(R.string.pin_pad_1));
                        break;
                    case R.id.button2:
                        appendDigit(getString(R.string.pin_pad_2));
                        break;
                    case R.id.button3:
                        appendDigit(getString(R.string.pin_pad_3));
                        break;
                    case R.id.button4:
                        appendDigit(getString(R.string.pin_pad_4));
                        break;
                    case R.id.button5:
                        appendDigit(getString(R.string.pin_pad_5));
                        break;
                    case R.id.button6:
                        appendDigit(getString(R.string.pin_pad_6));
                        break;
                    case R.id.button7:
                        appendDigit(getString(R.string.pin_pad_7));
                        break;
                    case R.id.button8:
                        appendDigit(getString(R.string.pin_pad_8));
                        break;
                    case R.id.button9:
                        appendDigit(getString(R.string.pin_pad_9));
                        break;
                    case R.id.button0:
                        appendDigit(getString(R.string.pin_pad_0));
                        break;
                }
            }
        };

        Button button1 = (Button) findViewById(R.id.button1);
        button1.setOnClickListener(buttonListener);

        Button button2 = (Button) findViewById(R.id.button2);
        button2.setOnClickListener(buttonListener);

        Button button3 = (Button) findViewById(R.id.button3);
        button3.setOnClickListener(buttonListener);

        Button button4 = (Button) findViewById(R.id.button4);
        button4.setOnClickListener(buttonListener);

        Button button5 = (Button) findViewById(R.id.button5);
        button5.setOnClickListener(buttonListener);

        Button button6 = (Button) findViewById(R.id.button6);
        button6.setOnClickListener(buttonListener);

        Button button7 = (Button) findViewById(R.id.button7);
        button7.setOnClickListener(buttonListener);

        Button button8 = (Button) findViewById(R.id.button8);
        button8.setOnClickListener(buttonListener);

        Button button9 = (Button) findViewById(R.id.button9);
        button9.setOnClickListener(buttonListener);

        Button button0 = (Button) findViewById(R.id.button0);
        button0.setOnClickListener(buttonListener);
    }
}
