/*
 * Each subclass supplies a vault on dropped tables through freshVault and says where its current
 * data key lives through currentKeyId; prepare then runs prepareDbSchema before every test. The
 * tests check the shared rules by reading the database directly. prepareDbSchema adds no second
 * key, rotation moves new writes to the new key while old rows keep theirs, and AAD binds reads.
 * An update re-encrypts under the current key, a delete removes only its secret, and an unknown
 * master key name leaves the current key as it was.
 */
package com.syratec.crypto.customer.vault;

import static java.nio.charset.StandardCharsets.UTF_8;
import static org.junit.jupiter.api.Assertions.assertArrayEquals;
import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertNotEquals;
import static org.junit.jupiter.api.Assertions.assertThrows;

import java.sql.SQLException;

import org.junit.jupiter.api.BeforeEach;
import org.junit.jupiter.api.Test;

/**
 * The six jobs that both vaults share, run against a real MariaDB from clean tables.
 */
abstract class VaultJobsTest {
    static final String MASTER_KEY = "test-master";
    static final byte[] AAD = "customer-42".getBytes(UTF_8);

    /**
     * Set by the subclass inside freshVault; keyOfSecret and the count queries read through it.
     */
    ConnectionSupplier db;
    CustomerVaultProvider vault;

    /**
     * Drops the vault's tables, lays out what the calling application owns and returns the vault.
     */
    abstract CustomerVaultProvider freshVault() throws Exception;

    /**
     * The data key id that the vault's holder (the org row or key_holder row 1) points at.
     */
    abstract long currentKeyId() throws SQLException;

    @BeforeEach
    void prepare() throws Exception {
        vault = freshVault();
        vault.prepareDbSchema(MASTER_KEY);
    }

    /**
     * Each secret_vault row records which data key encrypted it.
     */
    long keyOfSecret(long secretId) throws SQLException {
        return TestDb.queryLong(db, "SELECT data_key_fk FROM secret_vault WHERE id=" + secretId);
    }

    @Test
    void prepareDbSchemaGivesAFirstKeyOnlyOnce() throws Exception {
        long firstKey = currentKeyId();
        // A second prepareDbSchema must leave both the current key and the number of data_key rows
        // unchanged.
        long keys = TestDb.queryLong(db, "SELECT COUNT(*) FROM data_key");

        vault.prepareDbSchema(MASTER_KEY);

        assertEquals(firstKey, currentKeyId());
        assertEquals(keys, TestDb.queryLong(db, "SELECT COUNT(*) FROM data_key"));
    }

    @Test
    void generateNewDataKeyBecomesCurrentAndOlderSecretsStillRead() throws Exception {
        long oldKey = currentKeyId();
        long id = vault.addNewSecret("before rotation".getBytes(UTF_8), AAD);

        long newKey = vault.generateNewDataKey(MASTER_KEY);

        assertNotEquals(oldKey, newKey);
        assertEquals(newKey, currentKeyId());
        // The older secret keeps its original key id; only secrets written after rotation get the
        // new one.
        assertEquals(oldKey, keyOfSecret(id));
        assertArrayEquals("before rotation".getBytes(UTF_8), vault.getSecret(id, AAD));
        assertEquals(newKey, keyOfSecret(vault.addNewSecret("after rotation".getBytes(UTF_8), AAD)));
    }

    @Test
    void addedSecretReadsBackOnlyWithItsAad() throws Exception {
        // Includes a zero byte and 0xff to show that arbitrary binary data, not just text,
        // round-trips.
        byte[] secret = {0, 1, 2, (byte) 0xff, 'p', 'w'};
        long id = vault.addNewSecret(secret, AAD);

        assertArrayEquals(secret, vault.getSecret(id, AAD));
        assertThrows(VaultException.class, () -> vault.getSecret(id, "customer-43".getBytes(UTF_8)));
    }

    @Test
    void updateSecretStoresNewBytesUnderTheCurrentKey() throws Exception {
        long id = vault.addNewSecret("old password".getBytes(UTF_8), AAD);
        long newKey = vault.generateNewDataKey(MASTER_KEY);

        vault.updateSecret(id, "new password".getBytes(UTF_8), AAD);

        assertArrayEquals("new password".getBytes(UTF_8), vault.getSecret(id, AAD));
        // The update re-encrypted the secret under the key made after it was first added.
        assertEquals(newKey, keyOfSecret(id));
    }

    @Test
    void deleteSecretRemovesIt() throws Exception {
        long id = vault.addNewSecret("short-lived".getBytes(UTF_8), AAD);
        long kept = vault.addNewSecret("kept".getBytes(UTF_8), AAD);

        vault.deleteSecret(id);

        assertThrows(VaultException.class, () -> vault.getSecret(id, AAD));
        assertArrayEquals("kept".getBytes(UTF_8), vault.getSecret(kept, AAD));
    }

    @Test
    void unknownMasterKeyNameFails() throws Exception {
        long key = currentKeyId();

        assertThrows(VaultException.class, () -> vault.generateNewDataKey("no-such-master-key"));
        // The failure must happen before the holder is pointed at any new key.
        assertEquals(key, currentKeyId());
    }
}
