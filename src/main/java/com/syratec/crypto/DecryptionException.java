package com.syratec.crypto;

/**
 * Decrypting data failed: a wrong key, other AAD, or altered or damaged ciphertext.
 */
public class DecryptionException extends Exception {
    public DecryptionException(String message) {
        super(message);
    }

    public DecryptionException(String message, Throwable cause) {
        super(message, cause);
    }
}
