package com.syratec.crypto;

/**
 * Hands out an encryptor and a decryptor that share one set-up: algorithm, key, mode and parameters.
 */
public interface CryptoFactory {
    Encryptor getEncryptor() throws EncryptorFactoryException;

    Decryptor getDecryptor() throws DecryptorFactoryException;
}
