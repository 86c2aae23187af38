/*
 * Immutable outcome handed to setup and purchase listeners, carrying a code and message from
 * BillingHelper.
 */
package common.services.billing;

/**
 * Outcome of a billing step: a response code (0 means success) and a message for the user.
 */
public class PurchaseResult {

    private final int response;

    private final String message;

    public PurchaseResult(int response, String message) {
        this.response = response;
        this.message = message;
    }

    public boolean isSuccess() {
        // Zero is the billing client's OK code, so -1005 and every other code count as failure.
        return response == 0;
    }

    public String getMessage() {
        return message;
    }

    public int getResponse() {
        return response;
    }
}
