/*
 * Keeps one organization's secrets in SQL tables using envelope encryption: each secret is
 * encrypted with a data key, and each data key is stored only as ciphertext under a named master
 * key, using key helpers inherited from BaseVaultProviderImpl. prepareDbSchema has to run before
 * the other methods; it creates the data_key and secret_vault tables, adds data_key_fk to
 * domain_settings and gives the org its first data key. domain_settings.data_key_fk marks the
 * org's current key. Writes encrypt with that key, while reads decrypt with whichever key the
 * secret row references, so older secrets stay readable after generateNewDataKey rotates the key.
 * Each vault method opens and closes its own connection and wraps SQL failures in VaultException.
 */
package com.syratec.crypto.customer.vault.impl;

import com.syratec.crypto.customer.vault.ConnectionSupplier;
import com.syratec.crypto.customer.vault.VaultException;

import java.sql.Connection;
import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.sql.SQLException;
import java.sql.Statement;
import java.util.Arrays;
import java.util.function.Supplier;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * Each instance serves one orgId, which scopes every query: it matches data_key.domain_fk and
 * domain_settings.id.
 */
public class CustomerVaultProviderImpl extends BaseVaultProviderImpl {
    private static final Logger LOG = LoggerFactory.getLogger(CustomerVaultProviderImpl.class.getName());

    private final long orgId;
    /**
     * Called once per operation, so every method works on a fresh connection that it closes
     * itself.
     */
    private final ConnectionSupplier connectionProvider;

    public CustomerVaultProviderImpl(ConnectionSupplier connectionProvider, long orgId) {
        super();

        this.orgId = orgId;
        this.connectionProvider = connectionProvider;
    }

    /**
     * Adapts a plain Supplier<Connection> by forwarding get() in a lambda; note the argument order
     * is the reverse of the main constructor.
     */
    public CustomerVaultProviderImpl(long orgId, Supplier<Connection> connectionProvider) {
        this(() -> connectionProvider.get(), orgId);
    }

    @Override
    public void prepareDbSchema(String masterKeyName) throws VaultException {
        LOG.debug("prepareDbSchema, orgId={}", orgId);

        try(Connection conn = connectionProvider.get(); Statement stmt = conn.createStatement()) {
            // IF NOT EXISTS lets the method run again, for example once per org, without failing
            // on tables that already exist.
            stmt.executeUpdate("CREATE TABLE IF NOT EXISTS data_key (" +
                    "id BIGINT(20) NOT NULL AUTO_INCREMENT," +
                    "domain_fk BIGINT(20) NOT NULL," +
                    "key_ciphertext TEXT NOT NULL," +
                    "master_key_name VARCHAR(255) NOT NULL," +
                    "PRIMARY KEY (id)," +
                    "KEY domain_fk (domain_fk)" +
                    ")");
            stmt.executeUpdate("CREATE TABLE IF NOT EXISTS secret_vault (" +
                    "id BIGINT(20) NOT NULL AUTO_INCREMENT," +
                    "ciphertext LONGTEXT NOT NULL," +
                    "data_key_fk BIGINT NOT NULL," +
                    "PRIMARY KEY (id)," +
                    "KEY data_key_fk (data_key_fk)" +
                    ")");

            // domain_settings gets its data key column and first data key only once
            boolean hasColumn;
            // Restricting table_schema to conn.getCatalog() limits the check to the current
            // database; any returned row means the column is already there.
            try(ResultSet rs = stmt.executeQuery("SELECT 1 " +
                    "FROM INFORMATION_SCHEMA.COLUMNS " +
                    "WHERE table_name='domain_settings' " +
                    "AND table_schema='" + conn.getCatalog() + "' " +
                    "AND column_name='data_key_fk'")) {
                hasColumn = rs.next();
            }
            if(!hasColumn) {
                stmt.executeUpdate("ALTER TABLE domain_settings ADD COLUMN data_key_fk BIGINT(20) DEFAULT NULL");
            }
            // Only runs while the org's data_key_fk is NULL, so each org gets its first data key
            // only once, also when another org added the column. Without a domain_settings row for
            // orgId no key is made, and encryptSecret later fails with "Unable to find current data key".
            boolean hasNoKey;
            try(PreparedStatement ps = conn.prepareStatement("SELECT 1 FROM domain_settings WHERE id=? AND data_key_fk IS NULL")) {
                ps.setLong(1, orgId);
                try(ResultSet rs = ps.executeQuery()) {
                    hasNoKey = rs.next();
                }
            }
            if(hasNoKey) {
                // generateNewDataKey opens a second connection while this one is still open, and
                // it already sets data_key_fk itself; the UPDATE below writes the same id again.
                long dataKeyId = generateNewDataKey(masterKeyName);
                stmt.executeUpdate("UPDATE domain_settings SET data_key_fk=" + dataKeyId + " " +
                        "WHERE id=" + orgId);
            }
        } catch (SQLException e) {
            // Only SQLException is caught here, so a VaultException from generateNewDataKey
            // reaches the caller unwrapped.
            String error = "Exception when creating tables for org " + orgId;
            LOG.error(error, e);
            throw new VaultException(error, e);
        }
    }

    @Override
    public long generateNewDataKey(String masterKeyName) throws VaultException {
        LOG.debug("generateNewDataKey, orgId={}, masterKeyName={}", orgId, masterKeyName);

        try {
            // The raw key exists only in memory; only its encrypted form below is persisted.
            byte[] dataKey = generateAESKey();

            // masterKeyName is stored next to the ciphertext so that decryptDataKey can later pick
            // the same master key for this row.
            String encryptedDataKey = encryptDataKey(dataKey, masterKeyName);

            long dataKeyId;
            try (Connection conn = connectionProvider.get()) {
                try (PreparedStatement stmt = conn.prepareStatement("INSERT INTO data_key " +
                            "(domain_fk, key_ciphertext, master_key_name) " +
                            "VALUES (?, ?, ?)", Statement.RETURN_GENERATED_KEYS)) {
                        stmt.setLong(1, orgId);
                        stmt.setString(2, encryptedDataKey);
                        stmt.setString(3, masterKeyName);
                        stmt.executeUpdate();

                        // The auto-increment id is available here only because the insert was
                        // prepared with RETURN_GENERATED_KEYS.
                        try(ResultSet rs = stmt.getGeneratedKeys()) {
                            if(rs.next()) {
                                dataKeyId = rs.getLong(1);
                            } else {
                                throw new VaultException("Unable to get primary key (autoincrement) for just inserted row");
                            }
                        }
                    }

                    LOG.debug("New data key has been successfully generated for org {}, master key is '{}', id is {}",
                            orgId, masterKeyName, dataKeyId);
                // Makes the new key current for encryptSecret. Example: with key 12 current and a
                // new row id 13, later secrets are written under 13, while a secret stored under
                // 12 keeps data_key_fk=12 and is still read through that key.
                try(Statement stmt = conn.createStatement()) {
                    stmt.executeUpdate("UPDATE domain_settings SET data_key_fk=" + dataKeyId + " " +
                            "WHERE id=" + orgId);
                }
            }

            return dataKeyId;
        } catch(Exception e) {
            String error = "Exception when generating data key for org " + orgId;
            LOG.error(error, e);
            throw new VaultException(error, e);
        }
    }

    @Override
    public byte[] getSecret(long secretId, byte[] aad) throws VaultException {
        LOG.debug("getSecret, orgId={}, secretId={}, aad={}", orgId, secretId, Arrays.toString(aad));

        // The join plus the dk.domain_fk check means a secretId that belongs to another org
        // returns no row and ends in the not-found error.
        String q = "SELECT dk.key_ciphertext, dk.master_key_name, sv.ciphertext " +
                "FROM data_key dk " +
                "INNER JOIN secret_vault sv ON sv.data_key_fk=dk.id " +
                "WHERE sv.id=? " +
                "AND dk.domain_fk=?";

        try {
            String encryptedDataKey;
            String masterKeyName;
            String encryptedSecret;
            try (Connection conn = connectionProvider.get();
                 PreparedStatement stmt = conn.prepareStatement(q)) {
                stmt.setLong(1, secretId);
                stmt.setLong(2, orgId);
                try (ResultSet rs = stmt.executeQuery()) {
                    if(rs.next()) {
                        encryptedDataKey = rs.getString(1);
                        masterKeyName = rs.getString(2);
                        encryptedSecret = rs.getString(3);
                    } else {
                        throw new VaultException("Unable to find data key or secret in the vault with secretId " + secretId + " for org " + orgId);
                    }
                }
            }

            // Decrypts with the key the secret was written under, which can be older than the
            // org's current key.
            byte[] dataKey = decryptDataKey(encryptedDataKey, masterKeyName);

            return decryptSecret(encryptedSecret, dataKey, aad);
        } catch (Exception e) {
            String error = "Exception when encrypting secret for org " + orgId;
            LOG.error(error, e);
            throw new VaultException(error, e);
        }
    }

    @Override
    public long addNewSecret(byte[] secret, byte[] aad) throws VaultException {
        LOG.debug("addNewSecret, orgId={}, aad={}", orgId, Arrays.toString(aad));

        // Encryption happens before any insert; with no current data key it throws and nothing is
        // written.
        EncryptedSecretInfo secretInfo = encryptSecret(secret, aad);

        try (Connection conn = connectionProvider.get();
             PreparedStatement stmt = conn.prepareStatement("INSERT INTO secret_vault (ciphertext, data_key_fk) VALUES (?, ?)", Statement.RETURN_GENERATED_KEYS)) {
            stmt.setString(1, secretInfo.encryptedSecret);
            stmt.setLong(2, secretInfo.dataKeyId);
            stmt.executeUpdate();

            try(ResultSet rs = stmt.getGeneratedKeys()){
                if(rs.next()) {
                    long secretId = rs.getLong(1);
                    LOG.debug("New secret has been successfully added to the vault for org {}, data key id is '{}', id is {}",
                            orgId, secretInfo.dataKeyId, secretId);

                    return secretId;
                } else {
                    throw new VaultException("Unable to get primary key (autoincrement) for just inserted row");
                }
            }
        } catch (SQLException e) {
            String error = "Exception when adding new secret to the vault for org " + orgId;
            LOG.error(error, e);
            throw new VaultException(error, e);
        }
    }

    @Override
    public void updateSecret(long secretId, byte[] newSecret, byte[] aad) throws VaultException {
        LOG.debug("updateSecret, orgId={}, secretId={}", orgId, secretId);

        // Re-encrypts under the current key, so after a rotation the update also moves the secret
        // to the new data key id.
        EncryptedSecretInfo secretInfo = encryptSecret(newSecret, aad);

        try (Connection conn = connectionProvider.get();
             PreparedStatement stmt = conn.prepareStatement("UPDATE secret_vault SET ciphertext=?, data_key_fk=? " +
                     "WHERE id=? AND data_key_fk IN (SELECT dk.id FROM data_key dk WHERE dk.domain_fk=?)")) {
            stmt.setString(1, secretInfo.encryptedSecret);
            stmt.setLong(2, secretInfo.dataKeyId);
            stmt.setLong(3, secretId);
            stmt.setLong(4, orgId);

            stmt.executeUpdate();
        } catch (SQLException e) {
            String error = "Exception when updating secret in the vault for org " + orgId;
            LOG.error(error, e);
            throw new VaultException(error, e);
        }

        LOG.debug("Secret has been successfully updated in the vault for org {}, data key id is '{}', id is {}",
                orgId, secretInfo.dataKeyId, secretId);
    }

    @Override
    public void deleteSecret(long secretId) throws VaultException {
        LOG.debug("deleteSecret, orgId={}, secretId={}", orgId, secretId);

        try (Connection conn = connectionProvider.get()) {
            try (Statement stmt = conn.createStatement()) {
                // Multi-table DELETE naming only sv removes the secret row and leaves its data_key
                // row; the join on domain_fk keeps other orgs' secrets out of reach, and a
                // non-matching id deletes nothing without error.
                stmt.executeUpdate("DELETE sv FROM secret_vault sv " +
                        "INNER JOIN data_key dk ON dk.id=sv.data_key_fk " +
                        "WHERE sv.id=" + secretId + " " +
                        "AND dk.domain_fk=" + orgId);
            }
        } catch (SQLException e) {
            String error = "Exception when deleting secret with id " + secretId + " in the vault for org " + orgId;
            LOG.error(error, e);
            throw new VaultException(error, e);
        }

        LOG.debug("Secret has been successfully deleted in the vault for org {}", orgId);
    }

    /**
     * Looks up the org's current data key through domain_settings, decrypts it, and returns the
     * ciphertext together with that key's id so callers can store the link in
     * secret_vault.data_key_fk.
     */
    private EncryptedSecretInfo encryptSecret(byte[] secret, byte[] aad) throws VaultException {
        String q = "SELECT dk.id, dk.key_ciphertext, dk.master_key_name " +
                "FROM data_key dk " +
                "INNER JOIN domain_settings ds ON ds.data_key_fk=dk.id " +
                "WHERE ds.id=" + orgId;

        try {
            long dataKeyId;
            String encryptedDataKey;
            String masterKeyName;
            // The inner join returns a row only if the org has a domain_settings row whose
            // data_key_fk points to an existing data_key row. Otherwise the not-found error is
            // raised.
            try(Connection conn = connectionProvider.get(); Statement stmt = conn.createStatement(); ResultSet rs = stmt.executeQuery(q)) {
                if(rs.next()) {
                    dataKeyId = rs.getLong(1);
                    encryptedDataKey = rs.getString(2);
                    masterKeyName = rs.getString(3);
                } else {
                    throw new VaultException("Unable to find current data key for org " + orgId);
                }
            }

            byte[] dataKey = decryptDataKey(encryptedDataKey, masterKeyName);
            // Calls the inherited three-argument encryptSecret overload, which takes the plaintext
            // data key and the aad.
            return new EncryptedSecretInfo(dataKeyId, encryptSecret(secret, dataKey, aad));
        } catch (Exception e) {
            String error = "Exception when encrypting secret for org " + orgId;
            LOG.error(error, e);
            throw new VaultException(error, e);
        }
    }
}
