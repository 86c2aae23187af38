/*
 * Offers three actions for the time-out mode, each saved to App.settings and announced with a
 * toast and an EventBus event. Start records the current time as the chore-mode start and posts
 * RefreshEvent. Stop pauses the time-out and posts DismissEvent, and Cancel only closes.
 * PinUnlockDialog opens this dialog in its mode 2.
 */
package com.dorletor.kids.zone.app.lock.dialogs;

import android.app.Dialog;
import android.content.DialogInterface;
import android.os.Bundle;
import android.support.v4.app.DialogFragment;
import android.support.v7.app.AlertDialog;
import android.text.Html;
import android.widget.Toast;

import org.greenrobot.eventbus.EventBus;

import com.dorletor.kids.zone.app.lock.App;
import com.dorletor.kids.zone.app.lock.R;
import com.dorletor.kids.zone.app.lock.events.DismissEvent;
import com.dorletor.kids.zone.app.lock.events.RefreshEvent;

public class TimeOutDialog extends DialogFragment {

	@Override
	public Dialog onCreateDialog(Bundle savedInstanceState) {
		// The HTML message is parsed and then flattened with toString, so tags are removed and
		// entities decoded, but no styling reaches the dialog.
		return new AlertDialog.Builder(getActivity())
				.setTitle(getActivity().getString(R.string.dialog_title_time_out_settings)).setMessage(Html.fromHtml(getActivity().getString(R.string.dialog_msg_time_out_settings)).toString())
				.setPositiveButton(getString(R.string.button_start), new DialogInterface.OnClickListener() {
					@Override
					public void onClick(DialogInterface dialog, int which) {
						Toast.makeText(getActivity(), R.string.toast_time_out_started, Toast.LENGTH_SHORT).show();
						// Stored as wall-clock milliseconds since the epoch, so any elapsed-time
						// check against it has to read the same clock.
						App.settings.setChoreModeStart(System.currentTimeMillis());
						EventBus.getDefault().post(new RefreshEvent());
						dismiss();
					}
				}).setNegativeButton(getActivity().getString(R.string.button_cancel), new DialogInterface.OnClickListener() {
					@Override
					public void onClick(DialogInterface dialog, int which) {
						dismiss();
					}
				}).setNeutralButton(getActivity().getString(R.string.button_stop), new DialogInterface.OnClickListener() {
					@Override
					public void onClick(DialogInterface dialog, int which) {
						// Stop sets the paused flag that PinUnlockDialog's plain unlock clears
						// again.
						Toast.makeText(getActivity(), R.string.toast_time_out_stopped, Toast.LENGTH_LONG).show();
						// Turn off time out
						App.settings.setTimeOutPaused(true);
						EventBus.getDefault().post(new DismissEvent());
						dismiss();
					}
				}).create();
	}
}
