/*
 * Encrypts and decrypts small byte arrays with RSA-OAEP under a named master key, loading the key
 * files anew on each call through readPem. encryptBytes uses NAME.pub and returns Base64 text;
 * decryptBytes takes that text, uses NAME.key and returns the original bytes. Each file is looked
 * up on its own, so the public and private key can come from different folders. Missing files,
 * malformed keys, bad Base64 and cipher failures all become EncryptionException or
 * DecryptionException naming the master key.
 */
package com.syratec.crypto.util;

import com.syratec.crypto.DecryptionException;
import com.syratec.crypto.EncryptionException;

import java.io.IOException;
import java.io.InputStream;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.Paths;
import java.security.GeneralSecurityException;
import java.security.KeyFactory;
import java.security.PrivateKey;
import java.security.PublicKey;
import java.security.spec.PKCS8EncodedKeySpec;
import java.security.spec.X509EncodedKeySpec;
import java.util.Base64;
import java.util.Collection;

import javax.crypto.Cipher;

/**
 * RSA-OAEP with named master keys. A master key NAME is a pair of PEM files: NAME.pub (PUBLIC KEY)
 * and NAME.key (PKCS#8 PRIVATE KEY). The key folders are searched in order; an entry
 * resource://NAME is the classpath folder NAME, and the first folder that holds the file wins.
 */
public final class AsymmetricCryptor {
    private static final String RESOURCE_PREFIX = "resource://";
    /**
     * OAEP with SHA-256 caps the plaintext at the key's byte length minus 66, which is 190 bytes
     * for a 2048-bit key.
     */
    private static final String TRANSFORMATION = "RSA/ECB/OAEPWithSHA-256AndMGF1Padding";

    private AsymmetricCryptor() {
    }

    public static String encryptBytes(byte[] data, String masterKeyName, Collection<String> keyDirs) throws EncryptionException {
        try {
            PublicKey publicKey = KeyFactory.getInstance("RSA")
                    .generatePublic(new X509EncodedKeySpec(readPem(masterKeyName + ".pub", keyDirs)));
            Cipher cipher = Cipher.getInstance(TRANSFORMATION);
            cipher.init(Cipher.ENCRYPT_MODE, publicKey);
            return Base64.getEncoder().encodeToString(cipher.doFinal(data));
        } catch (IOException | GeneralSecurityException | IllegalArgumentException e) {
            throw new EncryptionException("Unable to encrypt with master key '" + masterKeyName + "'", e);
        }
    }

    public static byte[] decryptBytes(String encrypted, String masterKeyName, Collection<String> keyDirs) throws DecryptionException {
        try {
            PrivateKey privateKey = KeyFactory.getInstance("RSA")
                    .generatePrivate(new PKCS8EncodedKeySpec(readPem(masterKeyName + ".key", keyDirs)));
            Cipher cipher = Cipher.getInstance(TRANSFORMATION);
            cipher.init(Cipher.DECRYPT_MODE, privateKey);
            // The input must be the Base64 text that encryptBytes produced, not raw ciphertext.
            return cipher.doFinal(Base64.getDecoder().decode(encrypted));
        } catch (IOException | GeneralSecurityException | IllegalArgumentException e) {
            throw new DecryptionException("Unable to decrypt with master key '" + masterKeyName + "'", e);
        }
    }

    /**
     * Returns the DER bytes of the first folder's copy of fileName, PEM header and footer dropped.
     */
    private static byte[] readPem(String fileName, Collection<String> keyDirs) throws IOException {
        for (String dir : keyDirs) {
            String pem = null;
            if (dir.startsWith(RESOURCE_PREFIX)) {
                String resource = dir.substring(RESOURCE_PREFIX.length()) + "/" + fileName;
                try (InputStream in = AsymmetricCryptor.class.getClassLoader().getResourceAsStream(resource)) {
                    if (in != null) {
                        pem = new String(in.readAllBytes(), StandardCharsets.US_ASCII);
                    }
                }
            } else {
                Path file = Paths.get(dir, fileName);
                // A missing folder or file just moves the search on to the next folder.
                if (Files.isRegularFile(file)) {
                    pem = Files.readString(file, StandardCharsets.US_ASCII);
                }
            }
            if (pem != null) {
                // The regex strips BEGIN and END lines such as -----BEGIN PUBLIC KEY-----; the
                // MIME decoder then skips the line breaks left between the Base64 lines.
                return Base64.getMimeDecoder().decode(pem.replaceAll("-----[A-Z ]+-----", ""));
            }
        }
        // Also reached with an empty folder list, so some listed folder must hold the file.
        throw new IOException("No key file " + fileName + " in " + keyDirs);
    }
}
