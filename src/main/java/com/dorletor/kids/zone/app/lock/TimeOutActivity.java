/*
 * Full-screen PIN pad shown when a chore-mode time-out starts, which the user must pass to leave.
 * Chore-mode state, the loop flag and the interval are read from App.settings in onCreate. Digit
 * buttons fill enteredPin and pinField the same way as the incoming-call screen. A correct PIN
 * turns chore mode off. It then either schedules the next chore-mode start one interval ahead and
 * posts a RefreshEvent, or pauses the time-out. After that it navigates up to LauncherActivity.
 * onResume closes the screen if chore mode was already off when it was created.
 */
package com.dorletor.kids.zone.app.lock;

import android.content.Intent;
import android.os.Bundle;
import android.support.v4.app.NavUtils;
import android.support.v7.app.AppCompatActivity;
import android.view.KeyEvent;
import android.view.View;
import android.view.WindowManager;
import android.widget.Button;
import android.widget.EditText;
import android.widget.TextView;
import android.widget.Toast;

import com.dorletor.kids.zone.app.lock.events.RefreshEvent;

@SuppressWarnings({"all"})
public class TimeOutActivity extends AppCompatActivity {

    private EditText pinField;

    private String enteredPin;
    // Chore-mode interval in minutes, parsed in onCreate and used both for the next start time and
    // for the on-screen message.
    private int timeOutMinutes = 0;
    // Snapshot of whether chore mode was on at creation. It is not re-read later.
    private Boolean stillValid = true;
    private Boolean returnRepeatEnabled = false;


     // Same accumulation as the incoming-call pad: "12" plus "3" gives "123", and an empty buffer
     // takes the digit alone.
     private void appendDigit(String digit) {
         enteredPin = enteredPin.length() > 0 ? enteredPin + digit : digit;
         pinField.setText(enteredPin);
     }

    private void applyTimeOut() {
        App.settings.setChoreModeOn(false);
        // With a 10-minute interval the offset is 10 * 60 * 1000 = 600000 ms added to the current
        // time.
        long timeOutEnd = System.currentTimeMillis() + (timeOutMinutes * 60 * 1000);
        // In loop mode the end time becomes the next chore-mode start and subscribers are told to
        // refresh. Otherwise the time-out is marked paused and the user is told it stopped.
        if (returnRepeatEnabled) {
            App.settings.setChoreModeStart(timeOutEnd);
            org.greenrobot.eventbus.EventBus.getDefault().post(new RefreshEvent());
        } else {
            App.settings.setTimeOutPaused(true);
            Toast.makeText(TimeOutActivity.this, getString(R.string.toast_time_out_stopped),
                    Toast.LENGTH_LONG).show();
        }
    }

    @Override
    public void onBackPressed() {
        // Do nothing
    }

    @Override
    public boolean onKeyDown(int keyCode, KeyEvent event) {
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

        setContentView(R.layout.activity_time_out);

        stillValid = App.settings.isChoreModeOn();
        returnRepeatEnabled = App.settings.isChoreModeLoop();
        // The interval is stored as a string. Values saved through the settings screen are
        // integers from 5 to 180, so the parse succeeds for those.
        timeOutMinutes = Integer.valueOf(App.settings.getChoreModeInterval());

        pinField = (EditText) findViewById(R.id.edittext_pin);
        TextView returnRepeatText = (TextView) findViewById(R.id.textview_enter_pin);

        Button button = (Button) findViewById(R.id.button_time_out_unlock);

        button.setText(R.string.button_unlock);
        button.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                String enteredPin = pinField.getText().toString();

                int pinResult = App.verifyPin(TimeOutActivity.this, enteredPin);

                // A positive verifyPin result ends the time-out before leaving for
                // LauncherActivity. Any other result resets the field and the buffer.
                if (pinResult > 0) {
                    applyTimeOut();
                    Intent homeIntent = new Intent(TimeOutActivity.this, LauncherActivity.class);
                    NavUtils.navigateUpTo(TimeOutActivity.this, homeIntent);
                } else {
                    pinField.setText("");
                    // Qualified because the local variable shadows the field. Both the field and
                    // the buffer must be cleared, or the next tap would extend the rejected code.
                    TimeOutActivity.this.enteredPin = "";
                }
            }
        });

        enteredPin = "";

        View.OnClickListener buttonListener = new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                // Shared by all ten digit buttons. Any other id is ignored.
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

        // The message is only replaced in loop mode. For example, a 10-minute interval fills the
        // format with "10".
        if (returnRepeatEnabled) {
            returnRepeatText.setText(String.format(getString(R.string.activity_msg_time_out_return_repeat),
                    String.valueOf(timeOutMinutes)));
        }
    }

    @Override
    protected void onResume() {
        super.onResume();
        // If chore mode was already off when this screen was created, it closes itself on every
        // resume.
        if (!stillValid) {
            finish();
        }
    }
}
