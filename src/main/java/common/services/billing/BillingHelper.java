/*
 * Adapts the Play Billing client to a callback style with setup, purchase and inventory calls.
 * startSetup must succeed before launchPurchaseFlow or queryInventory, both of which check
 * setupDone; a disconnect or dispose clears it. A purchase flow stores its listener, request code
 * and SKU. The client's update listener then routes the result through finishPurchaseFlow, which
 * clears that state so each listener is told at most once.
 */
package common.services.billing;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;

import com.android.billingclient.api.BillingClient;
import com.android.billingclient.api.BillingClientStateListener;
import com.android.billingclient.api.BillingFlowParams;
import com.android.billingclient.api.PurchasesUpdatedListener;
import com.android.billingclient.api.SkuDetails;
import com.android.billingclient.api.SkuDetailsParams;
import com.android.billingclient.api.SkuDetailsResponseListener;

import java.util.List;

/**
 * Old-style in-app billing helper (setup, purchase flow, inventory) for BillingActivity, built on
 * the Play Billing client. Results use the client's response codes, except that a cancelled
 * purchase is reported as -1005, the old "user cancelled" code.
 */
public class BillingHelper {

    /** Response reported when the user cancelled the purchase flow. */
    public static final int RESPONSE_USER_CANCELLED = -1005;

    /**
     * One client serves the helper's whole life; once dispose ends its connection, the helper is
     * not usable again.
     */
    private final BillingClient billingClient;

    private boolean setupDone;

    /**
     * Once true, startSetup reports an error and the purchase and inventory calls throw.
     */
    private boolean disposed;

    /** Listener of the purchase flow still waiting for its result, or null. */
    private OnPurchaseFinishedListener pendingListener;

    /**
     * Only compared in handleActivityResult; it is not passed to the billing client.
     */
    private int pendingRequestCode;

    /**
     * The SKU the store's update must contain; finishPurchaseFlow only accepts a purchase with
     * this SKU.
     */
    private String pendingSku;

    /**
     * Creates the client; nothing connects until startSetup. The public key is not used here:
     * Entitlements.verifyPurchase checks signatures.
     */
    public BillingHelper(Context context, String publicKey) {
        // The update listener receives every purchase update; finishPurchaseFlow ignores them
        // unless a flow is waiting.
        billingClient = BillingClient.newBuilder(context)
                .setListener(new PurchasesUpdatedListener() {
                    @Override
                    public void onPurchasesUpdated(int responseCode,
                                                   List<com.android.billingclient.api.Purchase> purchases) {
                        finishPurchaseFlow(responseCode, purchases);
                    }
                })
                .build();
    }

    /** Connects to the store and reports the outcome to the listener. */
    public void startSetup(final OnSetupFinishedListener listener) {
        if (disposed) {
            // The listener is still called, so a caller waiting on setup always gets an answer.
            listener.onSetupFinished(new PurchaseResult(BillingClient.BillingResponse.ERROR,
                    "Billing helper was disposed."));
            return;
        }
        billingClient.startConnection(new BillingClientStateListener() {
            @Override
            public void onBillingSetupFinished(int responseCode) {
                // Any code other than OK leaves purchases and inventory refused until a later
                // setup succeeds.
                setupDone = responseCode == BillingClient.BillingResponse.OK;
                listener.onSetupFinished(new PurchaseResult(responseCode, describe(responseCode)));
            }

            @Override
            public void onBillingServiceDisconnected() {
                // After this, purchases and inventory stay refused until startSetup runs again; no
                // reconnect is attempted here.
                setupDone = false;
            }
        });
    }

    /**
     * Starts buying the in-app product sku. The listener is told the outcome once the store
     * reports it; the payload is not sent, as the billing client takes none.
     */
    public void launchPurchaseFlow(Activity activity, String sku, int requestCode,
                                   OnPurchaseFinishedListener listener, String payload)
            throws IabException {
        // Checked before anything is stored, so a refused call leaves any earlier pending flow
        // untouched.
        if (disposed || !setupDone) {
            throw new IabException("Billing is not set up.");
        }
        // Stored before launching, because the update listener may report the outcome only after
        // this method returns.
        pendingListener = listener;
        pendingRequestCode = requestCode;
        pendingSku = sku;
        BillingFlowParams params = BillingFlowParams.newBuilder()
                .setSku(sku)
                .setType(BillingClient.SkuType.INAPP)
                .build();
        int response = billingClient.launchBillingFlow(activity, params);
        // A flow that failed to start may not be reported through the update listener.
        if (response != BillingClient.BillingResponse.OK && pendingListener != null) {
            // The null check avoids a second report if the update listener already answered during
            // the launch. finishPurchaseFlow then clears pendingListener, so a later update for
            // this flow is ignored.
            finishPurchaseFlow(response, null);
        }
    }

    /**
     * Returns true only for the request code of a purchase flow this helper launched and is still
     * waiting on. The outcome itself arrives through the billing client's update listener.
     */
    public boolean handleActivityResult(int requestCode, int resultCode, Intent data) {
        // Only answers whether the request belongs to this helper; resultCode and data are
        // ignored.
        return pendingListener != null && requestCode == pendingRequestCode;
    }

    /**
     * Returns, when querySkuDetails is set, the listed products among moreItemSkus with their
     * prices; BillingActivity reads only prices, and ownership comes from Entitlements.
     * Subscriptions are not sold, so moreSubsSkus is not used.
     */
    public Inventory queryInventory(boolean querySkuDetails, List<String> moreItemSkus,
                                    List<String> moreSubsSkus) throws NetworkException {
        // Throws before any query unless setup succeeded and the client also reports itself ready.
        if (disposed || !setupDone || !billingClient.isReady()) {
            throw new NetworkException("Billing is not connected.");
        }
        Inventory inventory = new Inventory();
        // Without a details request or SKUs, an empty inventory is returned rather than null.
        if (querySkuDetails && moreItemSkus != null && !moreItemSkus.isEmpty()) {
            SkuDetailsParams params = SkuDetailsParams.newBuilder()
                    .setSkusList(moreItemSkus)
                    .setType(BillingClient.SkuType.INAPP)
                    .build();
            final SkuDetailsAnswer answer = new SkuDetailsAnswer();
            billingClient.querySkuDetailsAsync(params, new SkuDetailsResponseListener() {
                @Override
                public void onSkuDetailsResponse(int responseCode, List<SkuDetails> skuDetailsList) {
                    answer.responseCode = responseCode;
                    answer.details = skuDetailsList;
                }
            });
            // Only SERVICE_UNAVAILABLE is raised as NetworkException; any other failure returns an
            // inventory without prices.
            if (answer.responseCode == BillingClient.BillingResponse.SERVICE_UNAVAILABLE) {
                throw new NetworkException(describe(answer.responseCode));
            }
            if (answer.responseCode == BillingClient.BillingResponse.OK && answer.details != null) {
                for (SkuDetails details : answer.details) {
                    // Entries hold only SKU and price. Inventory keeps one entry per SKU, so a
                    // repeated SKU keeps its last price.
                    inventory.addPrice(details.getSku(), details.getPrice());
                }
            }
        }
        return inventory;
    }

    /** Ends the store connection. A disposed helper cannot be used again. */
    public void dispose() throws IabException {
        // A second dispose throws instead of being ignored.
        if (disposed) {
            throw new IabException("Billing helper was already disposed.");
        }
        disposed = true;
        setupDone = false;
        // Dropping the pending listener means a flow still in progress is never reported after
        // dispose.
        pendingListener = null;
        billingClient.endConnection();
    }

    /** Reports a purchase update to the flow still waiting for it, if any. */
    private void finishPurchaseFlow(int responseCode,
                                    List<com.android.billingclient.api.Purchase> purchases) {
        // Read and cleared before the listener is called, so a new flow started from inside its
        // callback keeps its own pending state.
        OnPurchaseFinishedListener listener = pendingListener;
        if (listener == null) {
            return;
        }
        String sku = pendingSku;
        pendingListener = null;
        pendingSku = null;

        Purchase purchase = null;
        if (responseCode == BillingClient.BillingResponse.OK && purchases != null) {
            for (com.android.billingclient.api.Purchase bought : purchases) {
                // Other items in the update are skipped; if the SKU appears more than once, the
                // last match wins.
                if (bought.getSku() != null && bought.getSku().equals(sku)) {
                    // The price is null because this is an owned purchase, not a store listing.
                    purchase = new Purchase(bought.getSku(), null, bought.getOriginalJson(),
                            bought.getSignature());
                }
            }
        }
        int response = responseCode;
        // For example, USER_CANCELED becomes -1005, and OK without a matching item becomes ERROR;
        // in both cases isSuccess is false.
        if (responseCode == BillingClient.BillingResponse.USER_CANCELED) {
            response = RESPONSE_USER_CANCELLED;
        } else if (responseCode == BillingClient.BillingResponse.OK && purchase == null) {
            // Success without the bought item would grant nothing; report it as an error.
            response = BillingClient.BillingResponse.ERROR;
        }
        listener.onPurchaseFinished(new PurchaseResult(response, describe(response)), purchase);
    }

    /** Short text for a response code, used as the result message. */
    private static String describe(int response) {
        // RESPONSE_USER_CANCELLED shares the cancel text, so a mapped result still reads as a
        // cancel.
        switch (response) {
            case BillingClient.BillingResponse.OK:
                return "OK";
            case BillingClient.BillingResponse.USER_CANCELED:
            case RESPONSE_USER_CANCELLED:
                return "User cancelled.";
            case BillingClient.BillingResponse.SERVICE_UNAVAILABLE:
                return "Service unavailable.";
            case BillingClient.BillingResponse.BILLING_UNAVAILABLE:
                return "Billing unavailable.";
            case BillingClient.BillingResponse.ITEM_UNAVAILABLE:
                return "Item unavailable.";
            case BillingClient.BillingResponse.ITEM_ALREADY_OWNED:
                return "Item already owned.";
            default:
                return "Error (response " + response + ").";
        }
    }

    /** Holds the answer of querySkuDetailsAsync. */
    private static class SkuDetailsAnswer {
        /**
         * Stays ERROR until the callback stores a code, and prices are added only for OK with a
         * list.
         */
        int responseCode = BillingClient.BillingResponse.ERROR;
        List<SkuDetails> details;
    }

    public interface OnSetupFinishedListener {
        void onSetupFinished(PurchaseResult result);
    }

    public interface OnPurchaseFinishedListener {
        void onPurchaseFinished(PurchaseResult result, Purchase purchase);
    }

    /** Thrown when billing is used before setup or after dispose. */
    public static class IabException extends Exception {

        public IabException(String message) {
            super(message);
        }
    }
}
