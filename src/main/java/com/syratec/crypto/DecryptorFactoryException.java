package com.syratec.crypto;

/**
 * A cipher for decryption could not be had or set up.
 */
public class DecryptorFactoryException extends Exception {
    public DecryptorFactoryException(String message, Throwable cause) {
        super(message, cause);
    }
}
