/*
 * Builds and shows the app's dialogs: each static show method fills a dialog fragment with title,
 * message and optional neutral-button text from string resources, then passes it to
 * showDialogWithTag. That method removes any fragment already registered under the same tag before
 * adding the new one. The nested MessageDialogFragment subclasses decide what each button does,
 * such as opening settings, billing, the store or an email chooser. Some call back into the host
 * activity through a listener interface bound in onAttach. App.settings flags decide whether the
 * relock and PIN-reset dialogs appear, and showing the PIN-reset dialog clears its flag.
 */
package com.dorletor.kids.zone.app.lock.dialogs;

import android.app.Dialog;
import android.content.ActivityNotFoundException;
import android.content.Context;
import android.content.Intent;
import android.net.Uri;
import android.os.Bundle;
import android.provider.Settings;
import android.support.v4.app.DialogFragment;
import android.support.v4.app.FragmentTransaction;
import android.support.v7.app.AlertDialog;
import android.support.v7.app.AppCompatActivity;
import android.widget.Toast;

import com.dorletor.kids.zone.app.lock.App;
import com.dorletor.kids.zone.app.lock.AppSelectionActivity;
import common.services.billing.BillingActivity;
import com.dorletor.kids.zone.app.lock.LauncherActivity;
import com.dorletor.kids.zone.app.lock.R;

public class DialogHelper {

    public static void showGettingStarted(AppCompatActivity activity) {
        GettingStartedDialog dialog = new GettingStartedDialog();
        dialog.setTitleMessageAndButton(
                activity.getString(R.string.dialog_title_getting_started),
                activity.getString(R.string.dialog_msg_getting_started),
                activity.getString(R.string.button_watch_video));
        showDialog(activity, dialog);
    }

    public static void showPinUnlockDialog(AppCompatActivity activity, int adminFeature) {
        PinUnlockDialog dialog = PinUnlockDialog.newInstance(adminFeature);
        showDialog(activity, dialog);
    }

    /**
     * Most dialogs share the "supportDialog" tag, so showing one removes whichever of them is
     * currently up; at most one of these is on screen at a time.
     */
    public static void showDialog(AppCompatActivity activity, DialogFragment dialog) {
        showDialogWithTag(activity, dialog, "supportDialog");
    }

    /**
     * Works in two steps: the fragment already under this tag is removed and committed first, and
     * then the new dialog is added in its own transaction. An IllegalStateException, which commit
     * throws once the activity has saved its state, is swallowed here.
     */
    public static void showDialogWithTag(AppCompatActivity activity, DialogFragment dialog, String tag) {
        FragmentTransaction ft = activity.getSupportFragmentManager().beginTransaction();
        android.support.v4.app.Fragment prev = activity.getSupportFragmentManager().findFragmentByTag(tag);

        try {
            if (prev != null) {
                ft.remove(prev);
                ft.commit();
            }

            // A fresh transaction is needed because a transaction that has been committed cannot
            // be committed again.
            ft = activity.getSupportFragmentManager().beginTransaction();
            ft.add(dialog, tag);
            ft.commit();
        }
        catch (IllegalStateException ignored) {
            // The dialog is not shown if the transaction can't be committed.
        }
    }

    /**
     * The feature key picks the message. For example, "kids_zone.permanent.unlimited_apps" gets
     * the unlimited-apps text, and any key other than the two listed gets the generic buy-feature
     * text. newInstance stores the feature before setTitleAndMessage runs, so the feature stays in
     * the arguments for PurchaseProDialog to read later.
     */
    public static void showPurchaseProDialog(AppCompatActivity activity, String feature) {
        PurchaseProDialog dialog = PurchaseProDialog.newInstance(feature);

        int resId;
        if (feature.equals("kids_zone.permanent.unlimited_apps")) {
            resId = R.string.dialog_msg_buy_unlimited_apps;
        }
        else if (feature.equals("kids_zone.permanent.unlimited_profiles")) {
            resId = R.string.dialog_msg_buy_unlimited_profiles;
        }
        else {
            resId = R.string.dialog_msg_buy_feature;
        }

        String message = activity.getString(resId);
        dialog.setTitleAndMessage(activity.getString(R.string.dialog_title_purchase_pro_feature), message);

        DialogHelper.showDialog(activity, dialog);
    }

    /**
     * Uses its own tag rather than "supportDialog", so the PIN-reset and enable-backup-PIN
     * dialogs, each with its own tag, can be stacked over it without removing it.
     */
    public static void showPinEntryDialog(AppCompatActivity activity,
                                          boolean lockDevice,
                                          boolean goToSettings,
                                          boolean toggleBackupPin)
    {
        DialogFragment dialog = PinEntryDialog.newInstance(lockDevice, goToSettings, toggleBackupPin);
        DialogHelper.showDialogWithTag(activity, dialog, "dialogPinEntry");

        // While the alert flag is set, the reset notice is shown on top of the PIN entry dialog.
        // showPinReset clears the flag, so later calls skip it until the flag is set again.
        if (App.settings.isAlertPinReset()) {
            showPinReset(activity);
        }
    }

    public static void showSaveAppPicksDialog(AppSelectionActivity activity) {
        UnsavedPicksDialog dialog = UnsavedPicksDialog.createInstance();
        dialog.setTitleAndMessage(
                activity.getString(R.string.dialog_title_save_app_picks),
                activity.getString(R.string.dialog_msg_unsaved_app_picks));
        showDialog(activity, dialog);
    }

    public static void showLockOnRebootDialog(LauncherActivity activity) {
        // When the user has opted out, nothing is created or shown.
        if (!App.settings.isDontShowRelockDialog()) {
            LockOnRebootDialog dialog = new LockOnRebootDialog();
            showDialog(activity, dialog);
        }
    }

    /**
     * Both resource strings are used as format patterns with the profile title as the single
     * argument. A pattern with no specifier just leaves the title out, because String.format
     * ignores extra arguments.
     */
    public static void showDeleteProfileDialog(LauncherActivity activity, String profileTitle) {
        DeleteProfileDialog dialog = new DeleteProfileDialog();
        dialog.setTitleAndMessage(
                String.format(activity.getString(R.string.dialog_title_delete_profile), profileTitle),
                String.format(activity.getString(R.string.dialog_msg_delete_profile), profileTitle));
        showDialog(activity, dialog);
    }

    public static void showChangelog(AppCompatActivity activity) {
        ChangelogDialog dialog = new ChangelogDialog();
        dialog.setTitleAndMessage(
                activity.getString(R.string.dialog_title_changelog),
                activity.getString(R.string.dialog_changelog));
        showDialog(activity, dialog);
    }

    public static void showUsageAccess(AppCompatActivity activity) {
        UsageAccessDialog dialog = new UsageAccessDialog();
        dialog.setTitleAndMessage(
                activity.getString(R.string.dialog_title_usage_access),
                activity.getString(R.string.dialog_msg_warning_enable_usage_access));
        showDialog(activity, dialog);
    }

    public static void showFaq(AppCompatActivity activity) {
        FaqDialog dialog = new FaqDialog();
        dialog.setTitleMessageAndButton(
                activity.getString(R.string.dialog_title_faq),
                activity.getString(R.string.dialog_msg_help),
                activity.getString(R.string.button_watch_video));
        showDialog(activity, dialog);
    }

    /**
     * The brief and verbose variants share one dialog class and the same title and button, and
     * differ only in the message resource.
     */
    public static void showBatteryOptimizationBrief(AppCompatActivity activity) {
        BatteryOptimizationDialog dialog = new BatteryOptimizationDialog();
        dialog.setTitleMessageAndButton(
                activity.getString(R.string.title_fix_lock_on_reboot),
                activity.getString(R.string.dialog_disable_battery_optimizations_brief),
                activity.getString(R.string.button_watch_video));
        showDialog(activity, dialog);
    }

    public static void showBatteryOptimizationVerbose(AppCompatActivity activity) {
        BatteryOptimizationDialog dialog = new BatteryOptimizationDialog();
        dialog.setTitleMessageAndButton(
                activity.getString(R.string.title_fix_lock_on_reboot),
                activity.getString(R.string.dialog_disable_battery_optimizations_verbose),
                activity.getString(R.string.button_watch_video));
        showDialog(activity, dialog);
    }

    public static void showUsageAccessError(AppCompatActivity activity) {
        UsageAccessErrorDialog dialog = new UsageAccessErrorDialog();
        dialog.setTitleAndMessage(
                activity.getString(R.string.dialog_title_usage_access_error),
                activity.getString(R.string.dialog_msg_manually_set_usage_access));
        showDialog(activity, dialog);
    }

    /**
     * The neutral button here is labelled for email and leads to the mail chooser, while the
     * positive button opens the store listing.
     */
    public static void showRateOrEmail(AppCompatActivity activity) {
        RateOrEmailDialog dialog = new RateOrEmailDialog();
        dialog.setTitleMessageAndButton(
                activity.getString(R.string.dialog_title_rate_or_email),
                activity.getString(R.string.dialog_msg_rate_or_email),
                activity.getString(R.string.button_email));
        showDialog(activity, dialog);
    }

    public static void showCreateProfileDialog(AppCompatActivity activity) {
        DialogFragment dialog = new CreateProfileDialog();
        showDialog(activity, dialog);
    }

    /**
     * Opened from the backup-PIN checkbox in PinEntryDialog while that dialog is still up, so a
     * separate tag keeps the PIN dialog in place underneath.
     */
    public static void showEnableBackupPin(AppCompatActivity activity) {
        BackupPinEnableDialog dialog = new BackupPinEnableDialog();
        dialog.setTitleAndMessage(
                activity.getString(R.string.dialog_title_enable_backup_pin),
                activity.getString(R.string.dialog_msg_warning_enable_backup_pin));
        showDialogWithTag(activity, dialog, "dialogEnableBackupPin");
    }

    /**
     * Shows the same title and message as showEnableBackupPin, but the answer goes to a
     * BackupPinSettingsListener host instead.
     */
    public static void showBackupPinSettings(AppCompatActivity activity) {
        BackupPinSettingsDialog dialog = new BackupPinSettingsDialog();
        dialog.setTitleAndMessage(
                activity.getString(R.string.dialog_title_enable_backup_pin),
                activity.getString(R.string.dialog_msg_warning_enable_backup_pin));
        showDialog(activity, dialog);
    }

    public static void showEmailSupport(AppCompatActivity activity) {
        EmailSupportDialog dialog = new EmailSupportDialog();
        dialog.setTitleAndMessage(
                activity.getString(R.string.dialog_title_email_support),
                activity.getString(R.string.dialog_msg_email_support));
        showDialog(activity, dialog);
    }

    public static void showPinReset(AppCompatActivity activity) {
        PinResetDialog dialog = new PinResetDialog();
        dialog.setTitleAndMessage(activity.getString(R.string.dialog_title_pin_reset),
                activity.getString(R.string.dialog_msg_pin_reset_with_backup));
        showDialogWithTag(activity, dialog, "dialogPinReset");
        // The flag is cleared right after the dialog is queued, so the notice appears once per
        // time the flag is set.
        App.settings.setAlertPinReset(false);
    }

    public static void showTimeOutDialog(AppCompatActivity activity) {
        TimeOutDialog dialog = new TimeOutDialog();
        showDialog(activity, dialog);
    }

    public static void showPurchaseReload(AppCompatActivity activity) {
        PurchaseReloadDialog dialog = new PurchaseReloadDialog();
        dialog.setTitleAndMessage(
                activity.getString(R.string.dialog_title_purchase_pro_feature),
                activity.getString(R.string.diaog_msg_purchase_app_reload));
        showDialog(activity, dialog);
    }

    /**
     * Both OK and Cancel just close this dialog.
     */
    public static class PurchaseReloadDialog extends MessageDialogFragment {
        @Override
        public void onPositiveClick() {
            dismiss(); }
    }

    /**
     * The feature field is filled from the arguments in buildAlertDialog. That runs each time the
     * dialog is created, including after recreation, so the value comes back from the arguments
     * and not from saved instance state.
     */
    public static class PurchaseProDialog extends MessageDialogFragment {
        private String feature = null;

        public static PurchaseProDialog newInstance(String feature) {
            PurchaseProDialog dialog = new PurchaseProDialog();
            Bundle bundle = new Bundle();
            bundle.putString("feature", feature);
            dialog.setArguments(bundle);
            return dialog;
        }

        @Override
        public void onPositiveClick() {
            // Removes itself with an explicit transaction, then opens BillingActivity with the
            // feature key as the "feature" extra.
            getFragmentManager().beginTransaction().remove(this).commit();
            Intent intent = new Intent(getActivity(), BillingActivity.class);
            intent.putExtra("feature", feature);
            startActivity(intent);
        }

        @Override
        public Dialog onCreateDialog(Bundle savedInstanceState) {
            // Sends creation to this class's buildAlertDialog override, which reads the feature
            // before building.
            return buildAlertDialog(savedInstanceState);
        }

        @Override
        public AlertDialog buildAlertDialog(Bundle savedInstanceState) {
            Bundle bundle = getArguments();
            if (bundle != null) {
                feature = bundle.getString("feature");
            }
            return super.buildAlertDialog(savedInstanceState);
        }
    }

    public static class PinResetDialog extends MessageDialogFragment {
        @Override
        public void onPositiveClick() {
            dismiss(); }
    }

    public static class EmailSupportDialog extends MessageDialogFragment {
        @Override
        public void onPositiveClick() {
            dismiss(); }
    }

    public static class RateOrEmailDialog extends MessageDialogFragment {
        @Override
        public void onPositiveClick() {
            // Uses the store's market URI scheme. If no installed app handles it, startActivity
            // throws ActivityNotFoundException and a toast is shown instead. The dialog is
            // dismissed either way.
            Intent goToMarket = new Intent(Intent.ACTION_VIEW);
            goToMarket.setData(Uri.parse("market://details?id=com.dorletor.kids.zone.app.lock"));

            try {
                startActivity(goToMarket);
            }
            catch (ActivityNotFoundException e) {
                Toast.makeText(getActivity(), getString(R.string.toast_error_req_play_store), Toast.LENGTH_LONG).show();
            }

            dismiss();
        }

        @Override
        public void onNeutralClick() {
            // The subject and body are URI-encoded so spaces and punctuation in the resources
            // survive inside the mailto query string.
            String uriText =
                    "mailto:feedback@mail.example" +
                            "?subject=" + Uri.encode(getString(R.string.feedback_email_subject)) +
                            "&body=" + Uri.encode(getString(R.string.feedback_email_body));

            Uri uri = Uri.parse(uriText);

            // ACTION_SENDTO with a mailto URI offers only apps that handle that scheme. If none
            // exists, a toast replaces the chooser.
            Intent sendIntent = new Intent(Intent.ACTION_SENDTO);
            sendIntent.setData(uri);
            try {
                startActivity(Intent.createChooser(sendIntent, "Send email"));
            }
            catch (android.content.ActivityNotFoundException ex) {
                Toast.makeText(getActivity(), getString(R.string.toast_error_incompatible_feedback_app), Toast.LENGTH_LONG).show();
            }

            dismiss();
        }
    }

    public static class UsageAccessErrorDialog extends MessageDialogFragment {
        @Override
        public void onPositiveClick() {
            // Opens the top-level system Settings screen rather than the usage-access screen that
            // UsageAccessDialog opens.
            startActivity(new Intent(Settings.ACTION_SETTINGS));
            dismiss();
        }
    }

    public static class ChangelogDialog extends MessageDialogFragment {
        @Override
        public void onPositiveClick() {
            getFragmentManager().beginTransaction()
                .remove(this)
                .commit();
        }
    }

    public static class GettingStartedDialog extends MessageDialogFragment {
        @Override
        public void onPositiveClick() {
            getFragmentManager().beginTransaction().remove(this).commit();
        }

        @Override
        public void onNeutralClick() {
            // The neutral "watch video" button opens the help link through App, then closes the
            // dialog.
            App.openHelpLink();
            dismiss();
        }
    }

    public static class BatteryOptimizationDialog extends MessageDialogFragment {
        @Override
        public void onPositiveClick() {
            // OK opens the battery-optimization settings through App; Cancel keeps the default
            // dismiss.
            App.openBatteryOptimizationSettings();
            dismiss();
        }

        @Override
        public void onNegativeClick() {
            super.onNegativeClick();
        }

        @Override
        public void onNeutralClick() {
            Intent browserIntent = new Intent(Intent.ACTION_VIEW,
                    Uri.parse("https://youtu.be/HK55J4qYmzU"));
            // The dialog is dismissed before the browser intent starts.
            dismiss();
            startActivity(browserIntent);
        }
    }

    public static class FaqDialog extends MessageDialogFragment {
        @Override
        public void onPositiveClick() {
            dismiss();
        }

        @Override
        public void onNeutralClick() {
            App.openHelpLink();
            dismiss();
        }
    }

    public static class UsageAccessDialog extends MessageDialogFragment {
        @Override
        public void onPositiveClick() {
            // Sends the user straight to the system usage-access settings page.
            startActivity(new Intent(Settings.ACTION_USAGE_ACCESS_SETTINGS));
            dismiss();
        }
    }

    public static class UnsavedPicksDialog extends MessageDialogFragment {

        /**
         * The host activity is bound here in onAttach. onAttach runs before the dialog can be
         * clicked, so the listener is set whenever a button handler runs.
         */
        private UnsavedPicksListener listener;

        public static UnsavedPicksDialog createInstance() {
            return new UnsavedPicksDialog();
        }

        @Override
        public void onPositiveClick() {
            listener.onUnsavedPicksSaved();
            dismiss();
        }

        public interface UnsavedPicksListener {
            void onUnsavedPicksSaved();
            void onUnsavedPicksDiscarded();
        }

        /**
         * A host that does not implement UnsavedPicksListener fails at attach time with a
         * ClassCastException naming the host.
         */
        @Override
        public void onAttach(Context context) {
            super.onAttach(context);
            try {
                listener = (UnsavedPicksListener) context;
            }
            catch (ClassCastException e) {
                throw new ClassCastException(context.toString()
                        + " must implement DialogUnsavedPicksListener");
            }
        }

        @Override
        public void onNegativeClick() {
            listener.onUnsavedPicksDiscarded();
            dismiss();
        }
    }

    public static class BackupPinEnableDialog extends MessageDialogFragment {

        /**
         * Bound to the host activity in onAttach. Because PinEntryDialog opens this dialog from a
         * LauncherActivity, that activity has to implement BackupPinEnableListener or attaching
         * throws.
         */
        private BackupPinEnableListener listener;

        @Override
        public void onPositiveClick() {
            listener.onEnableBackupPinConfirmed();
            dismiss();
        }

        public interface BackupPinEnableListener {
            void onEnableBackupPinConfirmed();
            void onEnableBackupPinCancelled();
        }

        @Override
        public void onAttach(Context context) {
            super.onAttach(context);
            try {
                listener = (BackupPinEnableListener) context;
            }
            catch (ClassCastException e) {
                throw new ClassCastException(
                        context.toString() + " must implement DialogEnableBackupPinListener()");
            }
        }

        @Override
        public void onNegativeClick() {
            // The host hears about the cancel before the inherited handler dismisses the dialog.
            listener.onEnableBackupPinCancelled();
            super.onNegativeClick();
        }
    }

    public static class BackupPinSettingsDialog extends MessageDialogFragment {

        /**
         * Bound to the host activity in onAttach; the host must implement
         * BackupPinSettingsListener.
         */
        private BackupPinSettingsListener listener;

        @Override
        public void onPositiveClick() {
            listener.onBackupPinSettingsConfirmed();
            dismiss();
        }

        public interface BackupPinSettingsListener {
            void onBackupPinSettingsConfirmed();
            void onBackupPinSettingsCancelled();
        }

        @Override
        public void onAttach(Context context) {
            super.onAttach(context);
            try {
                listener = (BackupPinSettingsListener) context;
            }
            catch (ClassCastException e) {
                throw new ClassCastException(
                        context.toString() + "must implement DialogSettingsEnableBackupPinListener()");
            }
        }

        @Override
        public void onNegativeClick() {
            listener.onBackupPinSettingsCancelled();
            super.onNegativeClick();
        }
    }

    public static class DeleteProfileDialog extends MessageDialogFragment {

        /**
         * Bound to the host activity in onAttach. showDeleteProfileDialog passes a
         * LauncherActivity, so that class must implement DeleteProfileListener.
         */
        private DeleteProfileListener listener;

        @Override
        public void onPositiveClick() {
            // Only the confirmation is reported; the deletion itself is left to the host.
            listener.onDeleteProfileConfirmed();
            dismiss();
        }

        public interface DeleteProfileListener {
            void onDeleteProfileConfirmed();
            void onDeleteProfileCancelled();
        }

        @Override
        public void onAttach(Context context) {
            super.onAttach(context);
            try {
                listener = (DeleteProfileListener) context;
            }
            catch (ClassCastException e) {
                throw new ClassCastException(context.toString()
                        + " must implement DialogDeleteProfileListener");
            }
        }

        @Override
        public void onNegativeClick() {
            listener.onDeleteProfileCancelled();
            super.onNegativeClick();
        }
    }
}
