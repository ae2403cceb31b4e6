/*
 * Runs the shared vault jobs on the org vault for org 1 in database vault_test, recreating
 * domain_settings with orgs 1 and 2 each time. Its own test sets up a second vault for org 2 on
 * the same tables and checks that secret ids do not cross orgs. Reads across orgs fail, while
 * updates and deletes across orgs leave the other org's secret intact.
 */
package com.syratec.crypto.customer.vault;

import static java.nio.charset.StandardCharsets.UTF_8;
import static org.junit.jupiter.api.Assertions.assertArrayEquals;
import static org.junit.jupiter.api.Assertions.assertThrows;

import java.sql.SQLException;

import org.junit.jupiter.api.Test;

class OrgVaultTest extends VaultJobsTest {
    @Override
    CustomerVaultProvider freshVault() throws SQLException {
        db = TestDb.connections("vault_test");
        TestDb.execute(db,
                "DROP TABLE IF EXISTS secret_vault, data_key, domain_settings",
                "CREATE TABLE domain_settings (id BIGINT PRIMARY KEY, name VARCHAR(64))",
                "INSERT INTO domain_settings (id, name) VALUES (1, 'org one'), (2, 'org two')");
        return CustomerVaultProviderFactory.create(db, 1);
    }

    @Override
    long currentKeyId() throws SQLException {
        return TestDb.queryLong(db, "SELECT data_key_fk FROM domain_settings WHERE id=1");
    }

    @Test
    void anotherOrgCanNeitherReadNorUpdateNorDeleteTheSecret() throws Exception {
        // The supplier given here rethrows SQLException unchecked, as IllegalStateException.
        CustomerVaultProvider otherOrg = CustomerVaultProviderFactory.create(2, () -> {
            try {
                return db.get();
            } catch (SQLException e) {
                throw new IllegalStateException(e);
            }
        });
        // org 1 already added the data_key_fk column; org 2 still gets its own first key.
        otherOrg.prepareDbSchema(MASTER_KEY);
        long otherId = otherOrg.addNewSecret("theirs".getBytes(UTF_8), AAD);
        long id = vault.addNewSecret("ours".getBytes(UTF_8), AAD);

        assertThrows(VaultException.class, () -> otherOrg.getSecret(id, AAD));
        assertThrows(VaultException.class, () -> vault.getSecret(otherId, AAD));
        // These calls are expected not to throw, yet the asserts below show org 1's secret
        // unchanged and still present.
        otherOrg.updateSecret(id, "overwritten".getBytes(UTF_8), AAD);
        otherOrg.deleteSecret(id);

        assertArrayEquals("ours".getBytes(UTF_8), vault.getSecret(id, AAD));
        assertArrayEquals("theirs".getBytes(UTF_8), otherOrg.getSecret(otherId, AAD));
    }
}
