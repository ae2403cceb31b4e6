/*
 * Runs the shared vault jobs on the main vault in database vault_test_main, dropping its three
 * tables first; the current data key is the one row 1 of key_holder points at.
 */
package com.syratec.crypto.customer.vault;

import java.sql.SQLException;

class MainVaultTest extends VaultJobsTest {
    @Override
    CustomerVaultProvider freshVault() throws SQLException {
        db = TestDb.connections("vault_test_main");
        TestDb.execute(db, "DROP TABLE IF EXISTS secret_vault, data_key, key_holder");
        return CustomerVaultProviderFactory.createMain(db);
    }

    @Override
    long currentKeyId() throws SQLException {
        return TestDb.queryLong(db, "SELECT data_key_fk FROM key_holder WHERE id=1");
    }
}
