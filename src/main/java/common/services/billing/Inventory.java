/*
 * Maps each SKU to a Purchase built from a price listing. Only code in this package can add
 * entries, while any caller can read them.
 */
package common.services.billing;

import java.util.HashMap;
import java.util.Map;

/**
 * Products the store lists, one entry per SKU, each with its price.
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

    /** Records the listed price of a product. */
    void addPrice(String sku, String price) {
        // A later price for the same SKU replaces the earlier entry; JSON and signature stay null.
        purchases.put(sku, new Purchase(sku, price, null, null));
    }
}
