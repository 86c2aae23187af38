/*
 * Immutable value created in two ways: Inventory fills only SKU and price, while
 * finishPurchaseFlow fills SKU, JSON and signature and leaves price null.
 * Entitlements.verifyPurchase reads the JSON and signature.
 */
package common.services.billing;

/**
 * A product as this app sees it: its SKU, its listed price (null when not listed) and, for an
 * owned product, the store's JSON and signature used for verification (null otherwise).
 */
public class Purchase {

    private final String sku;

    private final String price;

    private final String originalJson;

    private final String signature;

    public Purchase(String sku, String price, String originalJson, String signature) {
        this.sku = sku;
        this.price = price;
        this.originalJson = originalJson;
        this.signature = signature;
    }

    public String getSku() {
        return sku;
    }

    public String getPrice() {
        return price;
    }

    public String getOriginalJson() {
        return originalJson;
    }

    public String getSignature() {
        return signature;
    }
}
