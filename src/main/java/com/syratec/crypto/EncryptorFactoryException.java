package com.syratec.crypto;

/**
 * A cipher for encryption could not be had or set up.
 */
public class EncryptorFactoryException extends Exception {
    public EncryptorFactoryException(String message, Throwable cause) {
        super(message, cause);
    }
}
