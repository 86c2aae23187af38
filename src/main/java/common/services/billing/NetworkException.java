/*
 * Checked exception that queryInventory throws when billing is not connected or the store service
 * is unavailable.
 */
package common.services.billing;

/**
 * Thrown when the store cannot be reached, so the inventory could not be read.
 */
public class NetworkException extends Exception {

    public NetworkException(String message) {
        super(message);
    }
}
