/*
 * Asks for a new PIN twice and saves it when PreferencesManager.validatePin accepts the pair.
 * Launch flags in the arguments decide what happens next: opening PreferencesActivity, or moving
 * on to App.ensureUsageAccess for locking. When asked, it also shows a backup-PIN checkbox.
 * Ticking the box opens the enable-backup-PIN dialog, and the box's state is stored only when a
 * valid PIN is confirmed. Cancelling saves nothing and shows a toast when the dialog was opened to
 * lock the device.
 */
package com.dorletor.kids.zone.app.lock.dialogs;

import android.app.Dialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.os.Bundle;
import android.support.v4.app.DialogFragment;
import android.support.v7.app.AlertDialog;
import android.support.v7.widget.AppCompatEditText;
import android.support.v7.widget.AppCompatTextView;
import android.text.Html;
import android.view.View;
import android.view.inputmethod.EditorInfo;
import android.widget.CheckBox;
import android.widget.LinearLayout;
import android.widget.Toast;

import com.dorletor.kids.zone.app.lock.App;
import com.dorletor.kids.zone.app.lock.LauncherActivity;
import com.dorletor.kids.zone.app.lock.PreferencesActivity;
import com.dorletor.kids.zone.app.lock.R;
import com.dorletor.kids.zone.app.lock.settings.PreferencesManager;

public class PinEntryDialog extends DialogFragment {

    /**
     * These flags stay false unless onCreateDialog finds arguments. Bundle.getBoolean also returns
     * false for a missing key.
     */
    private Boolean lockDevice = false;
    private Boolean gotoSettings = false;
    private Boolean toggleBackupPin = false;
    /**
     * Stays null unless toggleBackupPin is set, which the OK handler uses to decide whether to
     * save the backup-PIN setting.
     */
    public CheckBox backupPinCheckBox;

    public static PinEntryDialog newInstance(Boolean lockDevice,
                                             Boolean gotoSettings,
                                             Boolean toggleBackupPin)
    {
        PinEntryDialog dialog = new PinEntryDialog();
        Bundle bundle = new Bundle();
        bundle.putBoolean("lockDevice", lockDevice);
        bundle.putBoolean("gotoSettings", gotoSettings);
        bundle.putBoolean("toggleBackupPin", toggleBackupPin);
        dialog.setArguments(bundle);
        return dialog;
    }

    @Override
    public Dialog onCreateDialog(Bundle savedInstanceState) {
        Bundle bundle = getArguments();
        if (bundle != null) {
            lockDevice = bundle.getBoolean("lockDevice");
            gotoSettings = bundle.getBoolean("gotoSettings");
            toggleBackupPin = bundle.getBoolean("toggleBackupPin");
        }

        LinearLayout linearLayout = new LinearLayout(getActivity());
        // setPadding takes pixels, so this is 32 px on every side whatever the screen density.
        int padding = 32;
        linearLayout.setPadding(padding, padding, padding, padding);
        linearLayout.setOrientation(LinearLayout.VERTICAL);

        final AppCompatEditText pinInput = new AppCompatEditText(getActivity());
        pinInput.setHint(R.string.hint_enter_pin);
        // Number input with the password variation, so the digits are masked as they are typed.
        pinInput.setInputType(EditorInfo.TYPE_CLASS_NUMBER | EditorInfo.TYPE_NUMBER_VARIATION_PASSWORD);

        final AppCompatEditText confirmInput = new AppCompatEditText(getActivity());
        confirmInput.setHint(R.string.hint_validate_pin);
        confirmInput.setInputType(EditorInfo.TYPE_CLASS_NUMBER | EditorInfo.TYPE_NUMBER_VARIATION_PASSWORD);

        linearLayout.addView(pinInput);
        linearLayout.addView(confirmInput);

		if (toggleBackupPin) {
			backupPinCheckBox = new CheckBox(getActivity());
			backupPinCheckBox.setText(getString(R.string.checkbox_enable_backup_pin));
			// Starts ticked when the backup PIN is currently enabled.
			backupPinCheckBox.setChecked(App.settings.isDefaultPin());
            backupPinCheckBox.setPadding(0, 8, 0, 0);
			backupPinCheckBox.setOnClickListener(new View.OnClickListener() {
				@Override
				public void onClick(View v) {
					// Only ticking the box opens the confirmation dialog; unticking does nothing
					// until OK saves the box state. The cast requires the host to be a
					// LauncherActivity.
					if (backupPinCheckBox.isChecked()) {
                        DialogHelper.showEnableBackupPin((LauncherActivity) getActivity());
					}
				}
			});

            AppCompatTextView backupPinExplanation = new AppCompatTextView(getActivity());
            backupPinExplanation.setText(Html.fromHtml(getString(R.string.dialog_msg_disable_backup_pin)));
            backupPinExplanation.setPadding(0, 8, 0, 0);

			linearLayout.addView(backupPinCheckBox);
            linearLayout.addView(backupPinExplanation);
		}

        AlertDialog.Builder alertDialogBuilder = new AlertDialog.Builder(getActivity())
                .setTitle(getString(R.string.dialog_title_set_pin))
                .setMessage(getString(R.string.dialog_msg_pin))
                .setPositiveButton(getString(R.string.button_ok), new DialogInterface.OnClickListener() {
                    public void onClick(DialogInterface dialog, int which) {
                        String entryA = pinInput.getText().toString();
                        String entryB = confirmInput.getText().toString();

                        // 1 means both entries form a valid, matching PIN
                        if (PreferencesManager.validatePin(getActivity(), entryA, entryB) == 1) {
                            App.settings.setPin(entryA);
                            Toast.makeText(getActivity(), getString(R.string.toast_pin_set),
                                    Toast.LENGTH_SHORT).show();
                            // The backup-PIN setting is written only when the checkbox was built,
                            // that is when toggleBackupPin was set.
                            if (backupPinCheckBox != null) {
                                App.settings.setDefaultPin(backupPinCheckBox.isChecked());
                            }
                            // The dialog is dismissed before any follow-up activity is started.
                            dismiss();
                            if (gotoSettings) {
                                Intent intent = new Intent(getActivity(), PreferencesActivity.class);
                                startActivity(intent);
                            }
                            if (lockDevice) {
                                // The lock path casts the host to LauncherActivity, so lockDevice
                                // may only be set when that activity hosts the dialog.
                                App.ensureUsageAccess((LauncherActivity) getActivity());
                            }
                        }
                    }
                })
                .setNegativeButton(getString(R.string.button_cancel), new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialogInterface, int which) {
                        // The toast tells the user that locking was abandoned; when the dialog was
                        // opened for other purposes, cancel just closes it.
                        if (lockDevice) {
                            Toast.makeText(getActivity(), getString(R.string.toast_lock_cancelled),
                                    Toast.LENGTH_SHORT).show();
                        }
                        dismiss();
                    }
                });
        alertDialogBuilder.setView(linearLayout);

        return alertDialogBuilder.create();
    }
}
