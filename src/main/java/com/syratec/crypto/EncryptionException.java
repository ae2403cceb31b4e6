/*
 * Checked failure of an encryption call, carrying the underlying cause.
 */
package com.syratec.crypto;

/**
 * Encrypting data failed.
 */
public class EncryptionException extends Exception {
    public EncryptionException(String message, Throwable cause) {
        super(message, cause);
    }
}
