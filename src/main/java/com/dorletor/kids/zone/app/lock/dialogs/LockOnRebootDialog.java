/*
 * Asks whether the lock should come back after a reboot and writes the answer to App.settings. A
 * checkbox, pre-set from the stored don't-show flag, lets the user suppress the prompt. Both
 * buttons save the checkbox state first; OK then stores relock as true, while Cancel stores it as
 * false and shows a toast.
 */
package com.dorletor.kids.zone.app.lock.dialogs;

import android.app.Dialog;
import android.content.DialogInterface;
import android.os.Bundle;
import android.support.v4.app.DialogFragment;
import android.support.v7.app.AlertDialog;
import android.widget.CheckBox;
import android.widget.LinearLayout;
import android.widget.Toast;

import com.dorletor.kids.zone.app.lock.App;
import com.dorletor.kids.zone.app.lock.R;

public class LockOnRebootDialog extends DialogFragment {
	@Override
	public Dialog onCreateDialog(Bundle savedInstanceState) {

		LinearLayout l = new LinearLayout(getActivity());
		l.setOrientation(LinearLayout.VERTICAL);
		// Left padding only (32 px), which indents the checkbox from the dialog edge without
		// adding space above or below.
		l.setPadding(32, 0, 0, 0);
		final CheckBox dontShowAgain = new CheckBox(getActivity());
		dontShowAgain.setText(R.string.hint_dont_show_again);
		// Starts from the stored value, so reopening the dialog shows the user's last choice.
		dontShowAgain.setChecked(App.settings.isDontShowRelockDialog());
		dontShowAgain.setPadding(16, 0, 0, 0);
		l.addView(dontShowAgain);

		AlertDialog.Builder builder = new AlertDialog.Builder(getActivity()).setTitle(getString(R.string.dialog_title_lock_on_reboot)).setMessage(getString(R.string.dialog_lock_on_reboot))
				.setPositiveButton(getString(R.string.button_ok), new DialogInterface.OnClickListener() {
					public void onClick(DialogInterface dialog, int whichButton) {
						App.settings.setDontShowRelockDialog(dontShowAgain.isChecked());
						App.settings.setRelockOnReboot(true);
						dismiss();
					}
				}).setNegativeButton(getString(R.string.button_cancel), new DialogInterface.OnClickListener() {
					public void onClick(DialogInterface dialog, int whichButton) {
						// Saved on the Cancel path too, so declining relock can still silence the
						// prompt.
						App.settings.setDontShowRelockDialog(dontShowAgain.isChecked());
						App.settings.setRelockOnReboot(false);
						Toast.makeText(getActivity(), getString(R.string.toast_lock_on_reboot_not_enabled), Toast.LENGTH_LONG).show();
						dismiss();
					}
				});
		builder.setView(l);

		return builder.create();
	}
}
