/*
 * Wraps one Play Billing client so a listener receives owned in-app purchases. The constructor
 * connects at once, and each successful setup calls onBillingReady and then queries owned in-app
 * purchases. After that, the client's update listener forwards purchases the store reports.
 * release ends and drops the client, and a later startConnection builds a fresh one. Each
 * connection captures its own client so that late callbacks from a dropped client can be told
 * apart and ignored.
 */
package billing.helper.util;

import android.content.Context;

import com.android.billingclient.api.BillingClient;
import com.android.billingclient.api.BillingClientStateListener;
import com.android.billingclient.api.Purchase;
import com.android.billingclient.api.PurchasesUpdatedListener;

import java.util.ArrayList;
import java.util.List;

/**
 * Keeps a Play Billing connection for a fragment and hands it the owned in-app purchases: once
 * after every successful connection, and again whenever the client reports new purchases.
 */
public class BillingHelper {

    public static final int STATE_DISCONNECTED = 0;

    public static final int STATE_CONNECTING = 1;

    public static final int STATE_CONNECTED = 2;

    /**
     * Kept so that startConnection can build a new client after release has dropped the old one.
     */
    private final Context context;

    private final BillingListener listener;

    /** Current client; null after release until startConnection makes a new one. */
    private BillingClient billingClient;

    private int connectionState = STATE_DISCONNECTED;

    /** Creates the client and starts connecting at once. */
    public BillingHelper(Context context, BillingListener listener) {
        this.context = context;
        this.listener = listener;
        startConnection();
    }

    /** 0 = disconnected, 1 = connecting, 2 = connected. */
    public int getConnectionState() {
        return connectionState;
    }

    /**
     * Connects the client (a new one after release). When connected, calls onBillingReady and
     * then onPurchasesUpdated with the owned purchases.
     */
    public void startConnection() {
        // A new client is built only when none is held, so calling again while connected or
        // connecting reuses the same client and its update listener.
        if (billingClient == null) {
            billingClient = BillingClient.newBuilder(context)
                    .setListener(new PurchasesUpdatedListener() {
                        @Override
                        public void onPurchasesUpdated(int responseCode, List<Purchase> purchases) {
                            // Failed or empty updates are dropped, so this path only ever passes a
                            // non-null list.
                            if (responseCode == BillingClient.BillingResponse.OK && purchases != null) {
                                listener.onPurchasesUpdated(purchases);
                            }
                        }
                    })
                    .build();
        }
        // Captured so the callbacks below can tell whether this client is still current; release
        // sets billingClient to null, which makes the comparison false.
        final BillingClient client = billingClient;
        connectionState = STATE_CONNECTING;
        client.startConnection(new BillingClientStateListener() {
            @Override
            public void onBillingSetupFinished(int responseCode) {
                // Ignores answers for a client that was released meanwhile.
                if (client != billingClient) {
                    return;
                }
                if (responseCode != BillingClient.BillingResponse.OK) {
                    connectionState = STATE_DISCONNECTED;
                    return;
                }
                connectionState = STATE_CONNECTED;
                listener.onBillingReady();
                // Checked again because onBillingReady may call release, which nulls
                // billingClient; in that case no query is made on the ended client.
                if (client == billingClient) {
                    queryOwnedPurchases(client);
                }
            }

            @Override
            public void onBillingServiceDisconnected() {
                // A disconnect from a released client leaves the state alone, so it cannot
                // overwrite the state of a newer connection built after release.
                if (client == billingClient) {
                    connectionState = STATE_DISCONNECTED;
                }
            }
        });
    }

    /** Ends the connection; startConnection may connect again later. */
    public void release() {
        if (billingClient != null) {
            billingClient.endConnection();
            billingClient = null;
        }
        // Set even when there is no client, so the state always reads disconnected after release.
        connectionState = STATE_DISCONNECTED;
    }

    private void queryOwnedPurchases(BillingClient client) {
        List<Purchase> purchases = client.queryPurchases(BillingClient.SkuType.INAPP)
                .getPurchasesList();
        // A null list becomes an empty one, so onPurchasesUpdated never receives null from this
        // path.
        listener.onPurchasesUpdated(purchases != null ? purchases : new ArrayList<Purchase>());
    }

    public interface BillingListener {
        void onBillingReady();

        void onPurchasesUpdated(List<Purchase> purchases);
    }
}
