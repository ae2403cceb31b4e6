/*
 * Turns ciphertext back into plaintext, failing with DecryptionException.
 */
package com.syratec.crypto;

@FunctionalInterface
public interface Decryptor {
    byte[] decrypt(byte[] data) throws DecryptionException;
}
