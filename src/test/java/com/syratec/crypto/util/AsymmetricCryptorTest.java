/*
 * Checks folder order in key lookup with a fresh RSA pair written into a temporary folder. That
 * folder sits between a missing folder and the classpath folder master-keys. Encryption picks up
 * the temporary public key; decryption fails until the matching private key is written there too,
 * and then the data round-trips.
 */
package com.syratec.crypto.util;

import static org.junit.jupiter.api.Assertions.assertArrayEquals;
import static org.junit.jupiter.api.Assertions.assertThrows;

import com.syratec.crypto.DecryptionException;

import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.security.KeyPair;
import java.security.KeyPairGenerator;
import java.util.Base64;
import java.util.List;

import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

class AsymmetricCryptorTest {
    /**
     * Wraps DER bytes as PEM with 64-character lines, the layout that readPem strips and decodes.
     */
    private static String pem(String type, byte[] der) {
        return "-----BEGIN " + type + "-----\n"
                + Base64.getMimeEncoder(64, "\n".getBytes(StandardCharsets.US_ASCII)).encodeToString(der)
                + "\n-----END " + type + "-----\n";
    }

    @Test
    void eachKeyFileComesFromTheFirstFolderThatHoldsIt(@TempDir Path dir) throws Exception {
        KeyPairGenerator generator = KeyPairGenerator.getInstance("RSA");
        generator.initialize(2048);
        KeyPair pair = generator.generateKeyPair();
        Files.writeString(dir.resolve("test-master.pub"), pem("PUBLIC KEY", pair.getPublic().getEncoded()));
        // The first entry does not exist, so each lookup falls through to the temporary folder.
        List<String> dirs = List.of(dir.resolve("missing").toString(), dir.toString(), "resource://master-keys");
        byte[] data = {1, 2, 3};

        String encrypted = AsymmetricCryptor.encryptBytes(data, "test-master", dirs);

        // The folder's public key won; its private key is absent, so the classpath one is tried and fails.
        assertThrows(DecryptionException.class, () -> AsymmetricCryptor.decryptBytes(encrypted, "test-master", dirs));
        // Now the temporary folder holds the private key too, so the search stops there before
        // reaching the classpath.
        Files.writeString(dir.resolve("test-master.key"), pem("PRIVATE KEY", pair.getPrivate().getEncoded()));
        assertArrayEquals(data, AsymmetricCryptor.decryptBytes(encrypted, "test-master", dirs));
    }
}
