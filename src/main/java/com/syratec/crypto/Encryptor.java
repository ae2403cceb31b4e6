/*
 * Turns plaintext into ciphertext, failing with EncryptionException.
 */
package com.syratec.crypto;

@FunctionalInterface
public interface Encryptor {
    byte[] encrypt(byte[] data) throws EncryptionException;
}
