/*
 * Walks both vault kinds through the same jobs against two example databases. Each database gets
 * its own ConnectionSupplier, and that supplier opens a fresh JDBC connection on every call. main
 * first makes sure the org vault's database holds a domain_settings row for org 1, then hands each
 * vault to runJobs. runJobs prepares the schema, adds two secrets and reads one back. It then
 * rotates the data key, reads the older secret again, replaces the second secret and deletes the
 * first, printing each result. The master key name and the AAD must stay the same across calls for
 * the stored secrets to read back.
 */
import com.syratec.crypto.customer.vault.ConnectionSupplier;
import com.syratec.crypto.customer.vault.CustomerVaultProvider;
import com.syratec.crypto.customer.vault.CustomerVaultProviderFactory;
import com.syratec.crypto.customer.vault.VaultException;

import java.nio.charset.StandardCharsets;
import java.sql.Connection;
import java.sql.DriverManager;
import java.sql.SQLException;
import java.sql.Statement;

/**
 * Runs every job of the org vault and the main vault against the local MariaDB that
 * scripts/mariadb.sh sets up, with the test master key pair from src/test/resources/master-keys.
 * Settings: VAULT_DB_URL, VAULT_DB_USER and VAULT_DB_PASSWORD, as for the tests.
 */
public class VaultExample {
    private static final String MASTER_KEY = "test-master";

    public static void main(String[] args) throws SQLException, VaultException {
        String url = setting("VAULT_DB_URL", "jdbc:mariadb://localhost:3306/");
        String user = setting("VAULT_DB_USER", "vault");
        String password = setting("VAULT_DB_PASSWORD", "vault");
        ConnectionSupplier orgDb = () -> DriverManager.getConnection(url + "vault_example", user, password);
        ConnectionSupplier mainDb = () -> DriverManager.getConnection(url + "vault_example_main", user, password);

        // domain_settings belongs to the calling application; the org vault adds data_key_fk to it.
        try (Connection conn = orgDb.get(); Statement stmt = conn.createStatement()) {
            // IF NOT EXISTS and INSERT IGNORE let the example run again on the same database
            // without failing; row 1 is the org handed to create below.
            stmt.executeUpdate("CREATE TABLE IF NOT EXISTS domain_settings (id BIGINT PRIMARY KEY, name VARCHAR(64))");
            stmt.executeUpdate("INSERT IGNORE INTO domain_settings (id, name) VALUES (1, 'Example org')");
        }

        runJobs("Org vault, org 1", CustomerVaultProviderFactory.create(orgDb, 1));
        runJobs("Main vault", CustomerVaultProviderFactory.createMain(mainDb));
    }

    private static void runJobs(String title, CustomerVaultProvider vault) throws VaultException {
        System.out.println("== " + title);
        // Every add, update and read below uses this same AAD; a read with other AAD fails.
        byte[] aad = "example-customer".getBytes(StandardCharsets.UTF_8);

        // On a rerun against existing tables this keeps the current data key rather than adding
        // another.
        vault.prepareDbSchema(MASTER_KEY);
        System.out.println("prepareDbSchema done with master key " + MASTER_KEY);

        long password = vault.addNewSecret(bytes("db-password-123"), aad);
        long token = vault.addNewSecret(bytes("api-token-abc"), aad);
        System.out.println("addNewSecret: ids " + password + " and " + token);
        System.out.println("getSecret " + password + ": " + text(vault.getSecret(password, aad)));

        long keyId = vault.generateNewDataKey(MASTER_KEY);
        System.out.println("generateNewDataKey: new current key id " + keyId);
        // The password was stored under the key in use before rotation, so this read shows that
        // older secrets stay readable.
        System.out.println("getSecret " + password + " after rotation: " + text(vault.getSecret(password, aad)));

        vault.updateSecret(token, bytes("api-token-xyz"), aad);
        System.out.println("updateSecret " + token + ", now: " + text(vault.getSecret(token, aad)));

        vault.deleteSecret(password);
        System.out.println("deleteSecret " + password);
        try {
            vault.getSecret(password, aad);
        } catch (VaultException e) {
            System.out.println("getSecret " + password + " after delete fails as it should: " + e.getMessage()
                    + " (" + e.getCause().getMessage() + ")");
        }
    }

    private static byte[] bytes(String text) {
        return text.getBytes(StandardCharsets.UTF_8);
    }

    private static String text(byte[] bytes) {
        return new String(bytes, StandardCharsets.UTF_8);
    }

    /**
     * An unset variable gives the fallback; a variable set to an empty string is kept as it is.
     */
    private static String setting(String environment, String fallback) {
        String value = System.getenv(environment);
        return value != null ? value : fallback;
    }
}
