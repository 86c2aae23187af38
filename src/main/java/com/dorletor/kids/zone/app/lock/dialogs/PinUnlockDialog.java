/*
 * Shows a PIN pad and, when App.verifyPin accepts the entry, either lifts the device lock or opens
 * an admin screen. The mode comes from the arguments Bundle set by newInstance and is copied into
 * the feature field each time the dialog is built. Ten keypad buttons share one listener that
 * appends digit strings to the PIN field, and the Unlock button checks that text once. A rejected
 * PIN does nothing beyond closing the dialog.
 */
package com.dorletor.kids.zone.app.lock.dialogs;

import android.app.Dialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.os.Bundle;
import android.support.v4.app.DialogFragment;
import android.support.v7.app.AlertDialog;
import android.support.v7.app.AppCompatActivity;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.Button;
import android.widget.EditText;
import android.widget.Toast;

import com.dorletor.kids.zone.app.lock.App;
import com.dorletor.kids.zone.app.lock.LauncherActivity;
import com.dorletor.kids.zone.app.lock.PreferencesActivity;
import com.dorletor.kids.zone.app.lock.R;

public class PinUnlockDialog extends DialogFragment {
	/**
	 * Mode read from the arguments; it stays 0, the plain unlock, when no arguments were set, for
	 * example when the fragment is created without newInstance.
	 */
	private int feature = 0;

	/**
	 * Factory that carries the requested mode in the arguments Bundle, so it survives the fragment
	 * being recreated. 0 is a plain unlock, 1 opens preferences and 2 opens the time-out dialog.
	 */
	public static PinUnlockDialog newInstance(int adminFeature) {
		PinUnlockDialog f = new PinUnlockDialog();

		// Supply num input as an argument.
		Bundle args = new Bundle();
		args.putInt("adminFeature", adminFeature);
		f.setArguments(args);

		return f;
	}

	@Override
	public Dialog onCreateDialog(Bundle savedInstanceState) {
		// Use the Builder class for convenient dialog construction
		Bundle args = getArguments();
		if (args != null) {
			feature = args.getInt("adminFeature");
		}

		LayoutInflater inflater = getActivity().getLayoutInflater();
		AlertDialog.Builder builder = new AlertDialog.Builder(getActivity());
		View view = inflater.inflate(R.layout.layout_dialog_pin_unlock, null);
		builder.setView(view);
		// Any mode above 0 gets the preferences title, so mode 2 (time-out) shares it with mode 1.
		if (feature > 0) {
			builder.setTitle(getString(R.string.dialog_title_unlock_preferences));
		}
		else {
			builder.setTitle(getString(R.string.dialog_title_unlock));
		}

		// If layout_dialog_pin_unlock has no view with id eddittext_pin, findViewById returns null
		// and the next line throws.
		final EditText pinField = (EditText) view.findViewById(R.id.eddittext_pin);

		// The cursor is hidden because digits arrive through the pad buttons wired below.
		pinField.setCursorVisible(false);

		View.OnClickListener buttonListener = new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				// One listener serves all ten buttons and dispatches on view id; each case appends
				// that key's string resource, and any other id is ignored.
				switch (v.getId()) {
				case R.id.button1:
					App.appendText(pinField, getString(R.string.pin_pad_1));
					break;
				case R.id.button2:
					App.appendText(pinField, getString(R.string.pin_pad_2));
					break;
				case R.id.button3:
					App.appendText(pinField, getString(R.string.pin_pad_3));
					break;
				case R.id.button4:
					App.appendText(pinField, getString(R.string.pin_pad_4));
					break;
				case R.id.button5:
					App.appendText(pinField, getString(R.string.pin_pad_5));
					break;
				case R.id.button6:
					App.appendText(pinField, getString(R.string.pin_pad_6));
					break;
				case R.id.button7:
					App.appendText(pinField, getString(R.string.pin_pad_7));
					break;
				case R.id.button8:
					App.appendText(pinField, getString(R.string.pin_pad_8));
					break;
				case R.id.button9:
					App.appendText(pinField, getString(R.string.pin_pad_9));
					break;
				case R.id.button0:
					App.appendText(pinField, getString(R.string.pin_pad_0));
					break;
				default:
					break;
				}
			}
		};

		((Button) view.findViewById(R.id.button1)).setOnClickListener(buttonListener);
		((Button) view.findViewById(R.id.button2)).setOnClickListener(buttonListener);
		((Button) view.findViewById(R.id.button3)).setOnClickListener(buttonListener);
		((Button) view.findViewById(R.id.button4)).setOnClickListener(buttonListener);
		((Button) view.findViewById(R.id.button5)).setOnClickListener(buttonListener);
		((Button) view.findViewById(R.id.button6)).setOnClickListener(buttonListener);
		((Button) view.findViewById(R.id.button7)).setOnClickListener(buttonListener);
		((Button) view.findViewById(R.id.button8)).setOnClickListener(buttonListener);
		((Button) view.findViewById(R.id.button9)).setOnClickListener(buttonListener);
		((Button) view.findViewById(R.id.button0)).setOnClickListener(buttonListener);

		builder.setPositiveButton(getString(R.string.button_unlock), new DialogInterface.OnClickListener() {
			@Override
			public void onClick(DialogInterface dialog, int which) {
				String unhashedPin = pinField.getText().toString();
				int validity = App.verifyPin((AppCompatActivity) getActivity(), unhashedPin);
				// Any verifyPin result of 1 or more accepts the PIN. Results 2 and 3 also toast
				// and reset the PIN, but only in mode 0; for example, result 2 in mode 1 opens
				// preferences without a reset.
				if (validity > 0) {
					// Mode 0 clears the locked flag and un-pauses the time-out, while modes 1 and
					// 2 leave the lock state untouched.
					if (feature == 0) {
						if (validity == 2) {
							Toast.makeText(getActivity(), getString(R.string.toast_pin_reset_by_backup_pin), Toast.LENGTH_LONG).show();
							App.settings.resetPin();
						}
						else if (validity == 3) {
							Toast.makeText(getActivity(), getString(R.string.toast_pin_reset_by_support), Toast.LENGTH_LONG).show();
							App.settings.resetPin();
						}

						// Temporary Unlock
						App.settings.setDeviceLocked(false);
						App.settings.setTimeOutPaused(false);
					}
					else {
						switch (feature) {
						case 1:
							Intent intent = new Intent(getActivity(), PreferencesActivity.class);
							startActivity(intent);
							break;
						case 2:
							// Casts the host to LauncherActivity, so mode 2 works only when this
							// dialog is shown from that activity.
							DialogHelper.showTimeOutDialog((LauncherActivity) getActivity());
							break;
						default:
							break;
						}
					}
				}
				// Reached for valid and invalid PINs alike, so a wrong entry closes the dialog
				// with no message.
				dismiss();
			}
		});

		return builder.create();
	}
}
