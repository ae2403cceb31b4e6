/*
 * Builds symmetric ciphers in two steps. The Builder collects algorithm, key, mode, padding,
 * parameter spec and AAD, and build checks the key length and fixes the transformation string.
 * getEncryptor and getDecryptor each call initCipher, which creates a cipher, initialises it with
 * the key and spec, and feeds it the AAD. Each then wraps that one cipher in a lambda that runs
 * doFinal on every call. Set-up errors surface as factory exceptions when the encryptor or
 * decryptor is requested; errors inside doFinal surface as encryption or decryption exceptions.
 */
package com.syratec.crypto.standard;

import com.syratec.crypto.CryptoFactory;
import com.syratec.crypto.DecryptionException;
import com.syratec.crypto.Decryptor;
import com.syratec.crypto.DecryptorFactoryException;
import com.syratec.crypto.EncryptionException;
import com.syratec.crypto.Encryptor;
import com.syratec.crypto.EncryptorFactoryException;

import java.security.GeneralSecurityException;
import java.security.spec.AlgorithmParameterSpec;

import javax.crypto.Cipher;
import javax.crypto.spec.SecretKeySpec;

/**
 * Symmetric encryption through JCA with a secret key, a mode, a padding, a parameter spec (the IV or
 * GCM nonce) and, for AEAD modes, additional authenticated data. Each encryptor or decryptor gets a
 * cipher of its own.
 */
public class SecretCryptoFactory implements CryptoFactory {
    private final SecretKeySpec key;
    /**
     * The full JCA transformation, such as AES/GCM/NoPadding, fixed by build.
     */
    private final String transformation;
    /**
     * Passed unchanged to Cipher.init; for GCM a GCMParameterSpec gives the nonce and tag length.
     */
    private final AlgorithmParameterSpec parameterSpec;
    /**
     * Null means no AAD is fed to the cipher.
     */
    private final byte[] aad;

    private SecretCryptoFactory(SecretKeySpec key, String transformation, AlgorithmParameterSpec parameterSpec, byte[] aad) {
        this.key = key;
        this.transformation = transformation;
        this.parameterSpec = parameterSpec;
        this.aad = aad;
    }

    public static Builder builder(DefaultAlgorithm algorithm, byte[] key) {
        return new Builder(algorithm, key);
    }

    @Override
    public Encryptor getEncryptor() throws EncryptorFactoryException {
        final Cipher cipher;
        try {
            cipher = initCipher(Cipher.ENCRYPT_MODE);
        } catch (GeneralSecurityException e) {
            throw new EncryptorFactoryException("Unable to set up " + transformation + " for encryption", e);
        }
        // The cipher is made once here and shared by every call of the returned encryptor.
        return data -> {
            try {
                return cipher.doFinal(data);
            } catch (GeneralSecurityException e) {
                throw new EncryptionException("Unable to encrypt with " + transformation, e);
            }
        };
    }

    @Override
    public Decryptor getDecryptor() throws DecryptorFactoryException {
        final Cipher cipher;
        try {
            cipher = initCipher(Cipher.DECRYPT_MODE);
        } catch (GeneralSecurityException e) {
            throw new DecryptorFactoryException("Unable to set up " + transformation + " for decryption", e);
        }
        return data -> {
            try {
                return cipher.doFinal(data);
            } catch (GeneralSecurityException e) {
                throw new DecryptionException("Unable to decrypt with " + transformation, e);
            }
        };
    }

    /**
     * The AAD goes in after init and before any data, as AEAD modes require. In GCM, decryption
     * with other AAD fails at doFinal with a tag mismatch, which the decryptor reports as
     * DecryptionException.
     */
    private Cipher initCipher(int opMode) throws GeneralSecurityException {
        Cipher cipher = Cipher.getInstance(transformation);
        cipher.init(opMode, key, parameterSpec);
        if (aad != null) {
            cipher.updateAAD(aad);
        }
        return cipher;
    }

    public static class Builder {
        private final DefaultAlgorithm algorithm;
        private final byte[] key;
        private DefaultMode mode;
        private DefaultPadding padding;
        private AlgorithmParameterSpec parameterSpec;
        private byte[] aad;

        private Builder(DefaultAlgorithm algorithm, byte[] key) {
            this.algorithm = algorithm;
            this.key = key;
        }

        /**
         * Padding is never read when the mode is GCM, so it may be null there.
         */
        public Builder transformation(DefaultMode mode, DefaultPadding padding) {
            this.mode = mode;
            this.padding = padding;
            return this;
        }

        public Builder parameterSpec(AlgorithmParameterSpec parameterSpec) {
            this.parameterSpec = parameterSpec;
            return this;
        }

        public Builder aad(byte[] aad) {
            this.aad = aad;
            return this;
        }

        public SecretCryptoFactory build() throws DecodeKeyException {
            // A null key is reported as 0 bytes; a 20-byte AES key gives the message "Key of 20
            // bytes is not a valid AES key".
            if (key == null || !algorithm.acceptsKeyLength(key.length)) {
                throw new DecodeKeyException("Key of " + (key == null ? 0 : key.length) + " bytes is not a valid "
                        + algorithm.getJcaName() + " key");
            }
            // GCM is a stream mode and takes no padding; JCA serves it only as NoPadding.
            String paddingName = mode == DefaultMode.GCM ? "NoPadding" : padding.getJcaName();
            // With AES and GCM the transformation becomes AES/GCM/NoPadding, and the key spec is
            // named AES.
            return new SecretCryptoFactory(new SecretKeySpec(key, algorithm.getJcaName()),
                    algorithm.getJcaName() + "/" + mode.getJcaName() + "/" + paddingName, parameterSpec, aad);
        }
    }
}
