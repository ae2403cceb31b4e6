package com.syratec.crypto.standard;

/**
 * The key bytes can't be made into a key for the chosen algorithm.
 */
public class DecodeKeyException extends Exception {
    public DecodeKeyException(String message) {
        super(message);
    }
}
