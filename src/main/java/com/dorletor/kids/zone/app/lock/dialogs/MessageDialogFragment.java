/*
 * Base class for simple OK/Cancel message dialogs whose title, message and optional neutral-button
 * label travel in the fragment arguments. A setter must run before the dialog is shown, because
 * buildAlertDialog reads those arguments when the dialog is created. An empty title leaves the
 * dialog untitled and an empty neutral label adds no neutral button. Subclasses supply
 * onPositiveClick; by default Cancel dismisses and the neutral button does nothing.
 */
package com.dorletor.kids.zone.app.lock.dialogs;

import android.app.Dialog;
import android.content.DialogInterface;
import android.content.res.Resources;
import android.os.Bundle;
import android.support.v4.app.DialogFragment;
import android.support.v7.app.AlertDialog;
import android.text.Html;

import com.dorletor.kids.zone.app.lock.R;

public abstract class MessageDialogFragment extends DialogFragment {

    private final String messageKey = "message";
    private final String titleKey = "title";
    private final String neutralButtonKey = "neutral_button";

    public abstract void onPositiveClick();

    public void setTitleAndMessage(String title, String message) {
        // Passing "" as the neutral label makes buildAlertDialog leave out the neutral button.
        setTitleMessageAndButton(title, message, "");
    }

    /**
     * Keys already in the Bundle from getArguments() are copied first, so extras such as PurchaseProDialog's
     * "feature" survive. The three keys here overwrite any earlier values with the same names.
     */
    public void setTitleMessageAndButton(String title, String message, String neutralButtonText) {
        Bundle args = getArguments();
        Bundle bundle = new Bundle();
        if (args != null && args.size() > 0) {
            bundle.putAll(args);
        }
        bundle.putString(messageKey, message);
        bundle.putString(titleKey, title);
        bundle.putString(neutralButtonKey, neutralButtonText);
        // Arguments have to be set before the fragment is added and shown.
        setArguments(bundle);
    }

    public void onNegativeClick() { dismiss(); }

    public void onNeutralClick() {
        // No action by default.
    }

    @Override
    public Dialog onCreateDialog(Bundle savedInstanceState) {
        return buildAlertDialog(savedInstanceState);
    }

    public AlertDialog buildAlertDialog(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        Resources res = getActivity().getResources();

        AlertDialog.Builder builder = new AlertDialog.Builder(getActivity());
        String title = getArguments().getString(titleKey);
        if (!title.equals("")) {
            builder.setTitle(title);
        }
        // The message goes through Html.fromHtml, so message resources can carry simple HTML
        // markup.
        builder.setMessage(Html.fromHtml(getArguments().getString(messageKey)));
        builder.setPositiveButton(res.getString(R.string.button_ok), new DialogInterface.OnClickListener() {
            public void onClick(DialogInterface dialog, int which) {
                onPositiveClick();
            }
        });

        builder.setNegativeButton(res.getString(R.string.button_cancel), new DialogInterface.OnClickListener() {
            public void onClick(DialogInterface dialog, int id) {
                onNegativeClick();
            }
        });

        // The neutral button appears only when a non-empty label was stored, as with the "watch
        // video" and email buttons.
        String neutralButton = getArguments().getString(neutralButtonKey);
        if (!neutralButton.equals("")) {
            builder.setNeutralButton(neutralButton, new DialogInterface.OnClickListener() {
                public void onClick(DialogInterface dialog, int id) {
                    onNeutralClick();
                }
            });
        }

        return builder.create();
    }
}
