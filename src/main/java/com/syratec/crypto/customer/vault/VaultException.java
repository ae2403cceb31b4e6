package com.syratec.crypto.customer.vault;

/**
 * Every vault operation reports its failures as this checked exception.
 */
public class VaultException extends Exception {
    public VaultException(String message) {
        super(message);
    }

    public VaultException(String message, Throwable cause) {
        super(message, cause);
    }
}
