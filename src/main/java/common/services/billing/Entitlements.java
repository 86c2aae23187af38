/*
 * Holds process-wide purchase flags in static fields that features read and billing code writes,
 * along with the key and payload for purchases. verifyPurchase decodes the Base64 key into an RSA
 * public key and checks the signature over the purchase JSON bytes. Any exception counts as a
 * failed check. The flags are not saved here, so they start false again in every new process.
 */
package common.services.billing;

import android.util.Base64;

import java.security.KeyFactory;
import java.security.PublicKey;
import java.security.Signature;
import java.security.spec.X509EncodedKeySpec;

/**
 * Which features the user has bought, plus the key and payload used for purchases. Every flag
 * starts false; BillingActivity sets one after a new purchase passes verifyPurchase, and
 * InventoryStateFragment sets those the store reports as owned.
 */
public class Entitlements {

    /**
     * Checked alongside each single-feature flag, as the app limit in AppSelectionActivity does
     * with unlimitedAppsPurchased.
     */
    public static boolean allFeaturesPurchased = false;

    public static boolean loopChoreModePurchased = false;

    public static boolean phoneCallsPurchased = false;

    public static boolean quickUnlockPurchased = false;

    public static boolean reloadAppsPurchased = false;

    public static boolean unlimitedAppsPurchased = false;

    public static boolean unlimitedProfilesPurchased = false;

    /**
     * Private, so the class is never instantiated; every member is static.
     */
    private Entitlements() {
    }

    /**
     * The Base64 store public key. This app has none, so it is empty and verifyPurchase refuses
     * every purchase.
     */
    public static String getPublicKey() {
        return "";
    }

    /** Fixed developer payload sent with every purchase flow. */
    public static String getPayload() {
        return "kids_zone";
    }

    /**
     * Checks the store's SHA1withRSA signature over the purchase JSON against getPublicKey().
     * Returns false for a null purchase, an empty key, JSON or signature, or any error.
     */
    public static boolean verifyPurchase(Purchase purchase) {
        if (purchase == null) {
            return false;
        }
        String key = getPublicKey();
        String json = purchase.getOriginalJson();
        String signature = purchase.getSignature();
        // Empty inputs are refused before any crypto work, so the Base64 and KeyFactory steps only
        // ever see non-empty text.
        if (isEmpty(key) || isEmpty(json) || isEmpty(signature)) {
            return false;
        }
        try {
            byte[] keyBytes = Base64.decode(key, Base64.DEFAULT);
            PublicKey publicKey = KeyFactory.getInstance("RSA")
                    .generatePublic(new X509EncodedKeySpec(keyBytes));
            Signature verifier = Signature.getInstance("SHA1withRSA");
            verifier.initVerify(publicKey);
            // The signature covers the UTF-8 bytes of the JSON, so the check needs the exact text
            // the store returned, unchanged.
            verifier.update(json.getBytes("UTF-8"));
            return verifier.verify(Base64.decode(signature, Base64.DEFAULT));
        } catch (Exception e) {
            return false;
        }
    }

    private static boolean isEmpty(String text) {
        return text == null || text.isEmpty();
    }
}
