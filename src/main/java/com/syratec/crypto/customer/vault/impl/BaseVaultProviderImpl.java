/*
 * Holds the cryptography shared by the vault providers. Secrets are encrypted with AES-GCM under a
 * data key, and data keys are wrapped with an asymmetric master key looked up in the configured
 * directories. When writing, generateAESKey makes a data key and encryptDataKey wraps it for
 * storage. encryptSecret then yields Base64 of the nonce followed by the ciphertext. Reading
 * reverses this: decryptDataKey unwraps the key through a static cache shared by all instances,
 * then decryptSecret splits off the nonce. The sizes are system properties read once at class
 * load; stored data only decrypts while the nonce length and tag length match those used to write
 * it.
 */
package com.syratec.crypto.customer.vault.impl;

import com.syratec.crypto.CryptoFactory;
import com.syratec.crypto.DecryptionException;
import com.syratec.crypto.DecryptorFactoryException;
import com.syratec.crypto.EncryptionException;
import com.syratec.crypto.EncryptorFactoryException;
import com.syratec.crypto.customer.vault.CustomerVaultProvider;
import com.syratec.crypto.standard.DecodeKeyException;
import com.syratec.crypto.standard.DefaultAlgorithm;
import com.syratec.crypto.standard.DefaultMode;
import com.syratec.crypto.standard.DefaultPadding;
import com.syratec.crypto.standard.SecretCryptoFactory;
import com.syratec.crypto.util.AsymmetricCryptor;

import java.security.NoSuchAlgorithmException;
import java.security.SecureRandom;
import java.util.Arrays;
import java.util.Base64;
import java.util.Collection;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;

import javax.crypto.KeyGenerator;
import javax.crypto.spec.GCMParameterSpec;

abstract class BaseVaultProviderImpl implements CustomerVaultProvider {
    /**
     * Key size in bits passed to the AES KeyGenerator, for example 256 when the property is unset.
     */
    protected static final int DATA_KEY_SIZE = Integer.getInteger(
            "five9.crypto.customer.vault.datakeySize", 256);

    /**
     * No length is stored with the output, so decryptSecret assumes this many leading bytes are
     * the nonce.
     */
    protected static final int NONCE_LENGTH_BYTES = Integer.getInteger(
            "five9.crypto.customer.vault.nonceLengthBytes", 12);

    protected static final int GCM_TAG_LENGTH_BITS = Integer.getInteger(
            "five9.crypto.customer.vault.gcmTagLengthBits", 128);

    /**
     * Splitting on commas with surrounding whitespace turns "a , b" into the entries "a" and "b".
     */
    protected static final Collection<String> MASTER_KEY_DIRS = Arrays.asList(
            System.getProperty(
                    "five9.crypto.customer.vault.masterKeyDirs", "/home/appuser/ssl,/etc/vcc/ssl,/home/appuser/vcc/ssl,resource://master-keys")
                    .split("\\s*,\\s*")
    );

    /**
     * Pairs a Base64 encrypted secret with the id of the data key needed to decrypt it.
     */
    static class EncryptedSecretInfo {
        final long dataKeyId;
        final String encryptedSecret;

        EncryptedSecretInfo(long dataKeyId, String encryptedSecret) {
            this.dataKeyId = dataKeyId;
            this.encryptedSecret = encryptedSecret;
        }
    }

    byte[] generateAESKey() throws NoSuchAlgorithmException {
        KeyGenerator keyGen = KeyGenerator.getInstance("AES");
        keyGen.init(DATA_KEY_SIZE, new SecureRandom());
        return keyGen.generateKey().getEncoded();
    }

    byte[] generateNonce() {
        byte[] nonce = new byte[NONCE_LENGTH_BYTES];
        // A fresh random nonce on every call keeps nonces from repeating under the same data key,
        // which GCM requires.
        new SecureRandom().nextBytes(nonce);
        return nonce;
    }

    protected String encryptSecret(byte[] secret, byte[] dataKey, byte[] aad) throws DecodeKeyException, EncryptionException, EncryptorFactoryException {
        byte[] nonce = generateNonce();

        final CryptoFactory factory = SecretCryptoFactory.builder(DefaultAlgorithm.AES, dataKey)
                .transformation(DefaultMode.GCM, DefaultPadding.PKCS5_PADDING)
                .parameterSpec(new GCMParameterSpec(GCM_TAG_LENGTH_BITS, nonce))
                .aad(aad)
                .build();

        byte[] encryptedBytes = factory.getEncryptor().encrypt(secret);

        // Output layout: nonce followed by the ciphertext, Base64-encoded
        byte[] result = Arrays.copyOf(nonce, nonce.length + encryptedBytes.length);
        System.arraycopy(encryptedBytes, 0, result, nonce.length, encryptedBytes.length);
        return Base64.getEncoder().encodeToString(result);
    }

    protected static byte[] decryptSecret(String encryptedSecret, byte[] dataKey, byte[] aad) throws DecodeKeyException, DecryptionException, DecryptorFactoryException {
        byte[] encrypted = Base64.getDecoder().decode(encryptedSecret);

        // Guards copyOfRange below: input shorter than the nonce cannot be split.
        if (encrypted.length < NONCE_LENGTH_BYTES) {
            throw new DecryptionException("Encrypted data too short (must be at least " + NONCE_LENGTH_BYTES + " bytes)");
        }

        byte[] nonce = Arrays.copyOf(encrypted, NONCE_LENGTH_BYTES);
        byte[] rest = Arrays.copyOfRange(encrypted, nonce.length, encrypted.length);
        encrypted = null;

        final CryptoFactory factory = SecretCryptoFactory.builder(DefaultAlgorithm.AES, dataKey)
                .transformation(DefaultMode.GCM, DefaultPadding.PKCS5_PADDING)
                .parameterSpec(new GCMParameterSpec(GCM_TAG_LENGTH_BITS, nonce))
                .aad(aad)
                .build();

        // The aad must equal the one given to encryptSecret for GCM decryption to succeed.
        return factory.getDecryptor().decrypt(rest);
    }

    protected static String encryptDataKey(byte[] dataKey, String masterKeyName) throws EncryptionException {
        return AsymmetricCryptor.encryptBytes(dataKey, masterKeyName, MASTER_KEY_DIRS);
    }

    // Decrypted data keys, cached by their encrypted form
    private static final Map<String, byte[]> keys = new ConcurrentHashMap<>();

    protected static byte[] decryptDataKey(String encryptedKey, String masterKeyName) {
        return keys.computeIfAbsent(encryptedKey, k -> {
            try {
                return AsymmetricCryptor.decryptBytes(k, masterKeyName, MASTER_KEY_DIRS);
            } catch (DecryptionException e) {
                // The wrapping lets the checked exception escape the lambda. computeIfAbsent
                // stores nothing when the function throws, so a failed key is retried on the next
                // call.
                throw new RuntimeException(e);
            }
        });
    }
}
