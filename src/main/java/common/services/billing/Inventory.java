package common.services.billing;

import java.util.HashMap;
import java.util.Map;

/**
 * Products known to the store, one entry per SKU. A listed product brings its price, an owned
 * purchase brings its JSON and signature; both end up in the same entry.
 */
public class Inventory {

    private final Map<String, Purchase> purchases = new HashMap<>();

    public boolean hasPurchase(String sku) {
        return purchases.containsKey(sku);
    }

    /** Returns the entry for the SKU, or null when there is none. */
    public Purchase getPurchase(String sku) {
        return purchases.get(sku);
    }

    /** Records the listed price of a product, keeping any owned-purchase data. */
    void addPrice(String sku, String price) {
        Purchase old = purchases.get(sku);
        if (old == null) {
            purchases.put(sku, new Purchase(sku, price, null, null));
        } else {
            purchases.put(sku, new Purchase(sku, price, old.getOriginalJson(), old.getSignature()));
        }
    }

    /** Records an owned purchase, keeping any listed price. */
    void addOwned(String sku, String originalJson, String signature) {
        Purchase old = purchases.get(sku);
        String price = old == null ? null : old.getPrice();
        purchases.put(sku, new Purchase(sku, price, originalJson, signature));
    }
}
