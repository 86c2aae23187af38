/*
 * Asks for a new profile name in one text field and reports the result over the default EventBus
 * instead of a return value. A name of two or more characters is toasted and posted as a
 * StringEvent carrying the raw text. Cancelling by button, back press or an outside touch posts an
 * InventoryRefreshEvent instead, so listeners hear from the dialog on either path.
 */
package com.dorletor.kids.zone.app.lock.dialogs;

import android.app.Dialog;
import android.content.DialogInterface;
import android.os.Bundle;
import android.support.v4.app.DialogFragment;
import android.support.v7.app.AlertDialog;
import android.text.InputType;
import android.widget.EditText;
import android.widget.LinearLayout;
import android.widget.Toast;

import org.greenrobot.eventbus.EventBus;

import com.dorletor.kids.zone.app.lock.R;
import com.dorletor.kids.zone.app.lock.events.InventoryRefreshEvent;
import com.dorletor.kids.zone.app.lock.events.StringEvent;

public class CreateProfileDialog extends DialogFragment {

	@Override
	public Dialog onCreateDialog(Bundle savedInstanceState) {
		// The layout is built in code, and setPadding takes pixels, so this is 32 px on each side
		// whatever the screen density.
		LinearLayout l = new LinearLayout(getActivity());
		l.setOrientation(LinearLayout.VERTICAL);
		l.setPadding(32, 32, 32, 32);
		final EditText input = new EditText(getActivity());
		// Plain text with the word-capitalising flag, so the soft keyboard starts each word in
		// upper case.
		input.setInputType(InputType.TYPE_CLASS_TEXT | InputType.TYPE_TEXT_FLAG_CAP_WORDS);
		l.addView(input);
		AlertDialog.Builder builder = new AlertDialog.Builder(getActivity())
				.setTitle(getActivity().getString(R.string.dialog_title_create_profile))
				.setMessage(getActivity().getString(R.string.dialog_msg_new_profile)).setPositiveButton(getActivity().getString(R.string.button_ok), new DialogInterface.OnClickListener() {
					@Override
					public void onClick(DialogInterface dialog, int whichButton) {
						String newProfile = input.getText().toString();
						// Length is counted on the untrimmed text: "Al" (2) passes, "A" (1) fails,
						// and two spaces would also pass.
						if (newProfile.length() > 1) {
							Toast.makeText(getActivity(), getString(R.string.toast_profile_created), Toast.LENGTH_SHORT).show();
							EventBus.getDefault().post(new StringEvent(newProfile));
							dismiss();
						}
						else {
							Toast.makeText(getActivity(), getString(R.string.toast_error_req_profile_name), Toast.LENGTH_LONG).show();
						}
					}
				}).setNegativeButton(getActivity().getString(R.string.button_cancel), new DialogInterface.OnClickListener() {
					@Override
					public void onClick(DialogInterface dialog, int which) {
						Toast.makeText(getActivity(), getActivity().getString(R.string.toast_profile_cancelled), Toast.LENGTH_LONG).show();
						EventBus.getDefault().post(new InventoryRefreshEvent());
						dismiss();
					}
				});
		builder.setView(l);

		return builder.create();
	}

	@Override
	public void onCancel(DialogInterface dialog) {
		// Back-press and outside-touch cancels skip the button listeners, so this repeats the
		// refresh post that the Cancel button makes.
		EventBus.getDefault().post(new InventoryRefreshEvent());
	}
}
