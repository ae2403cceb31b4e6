/*
 * Stores secrets in SQL tables using envelope encryption: each secret is encrypted with a data
 * key, and each data key is stored encrypted under a named master key. A key_holder row points at
 * the holder's current data key. New and updated secrets use that current key, while reading a
 * secret follows the secret's own data_key_fk, so secrets written under an older key stay readable
 * after rotation. prepareDbSchema must run first, since it creates the tables and the holder row
 * that encryptSecret looks up. Key generation and cipher work come from the base class, and each
 * method here takes a fresh connection from the supplier and logs failures before rethrowing them
 * as VaultException.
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

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public class MainVaultProviderImpl extends BaseVaultProviderImpl {
    private static final Logger LOG = LoggerFactory.getLogger(MainVaultProviderImpl.class.getName());

    /**
     * Id of the key_holder row this instance reads and repoints; the public constructor always
     * sets it to 1, so all instances built that way share one current data key.
     */
    private final long holderId;
    /**
     * Supplies a new connection for every database call; each method closes what it takes through
     * try-with-resources.
     */
    private final ConnectionSupplier connectionProvider;

    public MainVaultProviderImpl(ConnectionSupplier connectionProvider) {
        this(connectionProvider, 1L);
    }

    private MainVaultProviderImpl(ConnectionSupplier connectionProvider, long holderId) {
        this.holderId = holderId;
        this.connectionProvider = connectionProvider;
    }

    @Override
    public void prepareDbSchema(String masterKeyName) throws VaultException {
        LOG.debug("prepareDbSchema, holderId={}", holderId);
        try (Connection conn = connectionProvider.get();
             Statement stmt = conn.createStatement()) {
            //Create a table that will store the main entries for data keys.
            //Each data key will be encrypted with a master key whose name is stored alongside
            stmt.executeUpdate("CREATE TABLE IF NOT EXISTS data_key (" +
                    "id BIGINT(20) NOT NULL AUTO_INCREMENT," +
                    "key_ciphertext TEXT NOT NULL," +
                    "master_key_name VARCHAR(255) NOT NULL," +
                    "PRIMARY KEY (id)" +
                    ")");
            //Create table for secrets. Each record will be encrypted with the current data key
            stmt.executeUpdate("CREATE TABLE IF NOT EXISTS secret_vault (" +
                    "id BIGINT(20) NOT NULL AUTO_INCREMENT," +
                    "ciphertext LONGTEXT NOT NULL," +
                    "data_key_fk BIGINT NOT NULL," +
                    "PRIMARY KEY (id)," +
                    "KEY data_key_fk (data_key_fk)" +
                    ")");
            // Set from SHOW TABLES so that the holder row and the first data key are made only
            // when key_holder does not exist yet; later calls leave the existing current key
            // alone, which CREATE TABLE IF NOT EXISTS on its own could not decide.
            boolean hasTable;
            try (ResultSet rs = stmt.executeQuery("SHOW TABLES LIKE 'key_holder'")) {
                hasTable = rs.next();
            }
            // Order matters here: the UPDATE inside generateNewDataKey matches no row yet because
            // key_holder is empty, so the INSERT that follows is what links the holder to its
            // first key. generateNewDataKey also opens a second connection while this one is still
            // open.
            if (!hasTable) {
                //Define holder table for the current data key
                stmt.executeUpdate("CREATE TABLE IF NOT EXISTS key_holder (" +
                        "id BIGINT(20) NOT NULL," +
                        "data_key_fk BIGINT(20) DEFAULT NULL," +
                        "PRIMARY KEY (id)," +
                        "KEY data_key_fk (data_key_fk)" +
                        ")");
                //Generate the first data key for the holder
                long dataKeyId = generateNewDataKey(masterKeyName);
                //Insert this data key as current for the holder
                stmt.executeUpdate("INSERT INTO key_holder (id, data_key_fk) VALUES (" + holderId + ", " + dataKeyId + ")");

            }
        } catch (SQLException e) {
            // Only SQLException is caught, so a VaultException from generateNewDataKey passes
            // through to the caller as it was thrown.
            String error = "Exception when creating tables for holderId " + holderId;
            LOG.error(error, e);
            throw new VaultException(error, e);
        }
    }

    /**
     * Creates a fresh AES key, stores it encrypted under masterKeyName, and makes it the holder's
     * current key, which is how rotation works: existing secrets keep their old data_key_fk, and
     * only later adds and updates use the new key. Returns the new key's auto-increment id.
     */
    @Override
    public long generateNewDataKey(String masterKeyName) throws VaultException {
        LOG.debug("generateNewDataKey, holderId={}, masterKeyName={}", holderId, masterKeyName);
        long dataKeyId;
        // The catch takes any Exception, so the VaultException thrown when no generated key comes
        // back is wrapped again in a new VaultException carrying the holder message.
        try {
            //Generate AES key
            byte[] dataKey = generateAESKey();
            //Encrypt generated key with master key
            String encryptedDataKey = encryptDataKey(dataKey, masterKeyName);
            //Store new data key in the DB
            try (Connection conn = connectionProvider.get();
                 PreparedStatement stmt = conn.prepareStatement("INSERT INTO data_key (" +
                                 "key_ciphertext, master_key_name" +
                                 ") VALUES (?, ?)",
                         Statement.RETURN_GENERATED_KEYS)) {
                stmt.setString(1, encryptedDataKey);
                stmt.setString(2, masterKeyName);
                stmt.executeUpdate();
                //Get PK (auto increment) of just inserted data key
                try (ResultSet rs = stmt.getGeneratedKeys()) {
                    if (rs.next()) {
                        dataKeyId = rs.getLong(1);
                        LOG.debug("New data key has been successfully generated for holderId {}, master key is '{}', id is {}", holderId, masterKeyName, dataKeyId);
                    } else {
                        throw new VaultException("Unable to get primary key (autoincrement) for just inserted row");
                    }
                }
                // The repoint runs on the same connection after the insert; if key_holder has no
                // row for holderId it updates nothing, and the new key is stored but does not
                // become current.
                try(Statement updateStmt = conn.createStatement()) {
                    //Associate current holder to newly generated data key
                    updateStmt.executeUpdate("UPDATE key_holder SET data_key_fk=" + dataKeyId + " WHERE id=" + holderId);
                }
            }
        } catch (Exception e) {
            String error = "Exception when generating data key for holderId " + holderId;
            LOG.error(error, e);
            throw new VaultException(error, e);
        }
        return dataKeyId;
    }

    /**
     * Decrypts with the data key the secret was written under, found through the join, so the
     * result does not depend on which key is current. For example, a secret stored with data key 2
     * still decrypts after the holder moves to key 3. A missing secretId throws inside the try,
     * and the catch then wraps that exception again.
     */
    @Override
    public byte[] getSecret(long secretId, byte[] aad) throws VaultException {
        LOG.debug("getSecret, holderId={}, secretId={}, aad={}", holderId, secretId, Arrays.toString(aad));
        //Join data key with secret via the data_key_fk, using secret id for selection
        String q = "SELECT dk.key_ciphertext, dk.master_key_name, sv.ciphertext FROM data_key dk " +
                "INNER JOIN secret_vault sv ON sv.data_key_fk=dk.id " +
                "WHERE sv.id=" + secretId;
        //Extract encrypted data key from the DB
        String encryptedDataKey;
        String masterKeyName;
        //Extract encrypted secret from the DB
        String encryptedSecret;
        try {
            try (Connection conn = connectionProvider.get();
                 Statement stmt = conn.createStatement();
                 ResultSet rs = stmt.executeQuery(q)) {
                // Only the first row is read; sv.id and dk.id are both primary keys, so at most
                // one row can match.
                if (rs.next()) {
                    encryptedDataKey = rs.getString(1);
                    masterKeyName = rs.getString(2);
                    encryptedSecret = rs.getString(3);
                } else {
                    throw new VaultException("Unable to find data key or secret in the vault with secretId " + secretId + " for holderId " + holderId);
                }
            }

            //Decrypt data key
            byte[] dataKey = decryptDataKey(encryptedDataKey, masterKeyName);
            //Decrypt secret
            return decryptSecret(encryptedSecret, dataKey, aad);
        } catch (Exception e) {
            String error = "Exception when encrypting secret for holderId " + holderId;
            LOG.error(error, e);
            throw new VaultException(error, e);
        }
    }

    /**
     * Encrypts with the current data key through encryptSecret, then stores the ciphertext
     * together with that key's id so getSecret can later find the right key. Returns the new row's
     * auto-increment id, which is the secretId the other methods take.
     */
    @Override
    public long addNewSecret(byte[] secret, byte[] aad) throws VaultException {
        LOG.debug("addNewSecret, holderId={}, aad={}", holderId, Arrays.toString(aad));
        long secretId;
        //Get current data key and encrypt given secret with it
        EncryptedSecretInfo encryptedInfo = encryptSecret(secret, aad);
        // The key lookup in encryptSecret and this insert use separate connections. Only
        // SQLException is caught here, so the VaultException for a missing generated key reaches
        // the caller unwrapped, as does any exception from encryptSecret, which runs before this
        // try.
        try (Connection conn = connectionProvider.get();
             PreparedStatement stmt = conn.prepareStatement("INSERT INTO secret_vault (" +
                             "ciphertext, data_key_fk" +
                             ") VALUES (?, ?)",
                     Statement.RETURN_GENERATED_KEYS)) {
            stmt.setString(1, encryptedInfo.encryptedSecret);
            stmt.setLong(2, encryptedInfo.dataKeyId);
            stmt.executeUpdate();
            try (ResultSet rs = stmt.getGeneratedKeys()) {
                if (rs.next()) {
                    secretId = rs.getLong(1);
                    LOG.debug("New secret has been successfully added to the vault for holderId {}, data key id is '{}', id is {}", holderId, encryptedInfo.dataKeyId, secretId);
                } else {
                    throw new VaultException("Unable to get primary key (autoincrement) for just inserted row");
                }
            }
        } catch (SQLException e) {
            String error = "Exception when adding new secret to the vault for holderId " + holderId;
            LOG.error(error, e);
            throw new VaultException(error, e);
        }
        return secretId;
    }

    /**
     * Re-encrypts with the current data key and rewrites data_key_fk, so updating a secret also
     * moves it onto the newest key. An unknown secretId updates zero rows without any error, and
     * the success message is still logged.
     */
    @Override
    public void updateSecret(long secretId, byte[] newSecret, byte[] aad) throws VaultException {
        LOG.debug("updateSecret, holderId={}, secretId={}", holderId, secretId);
        //Get current data key and encrypt given secret with it
        EncryptedSecretInfo encryptedInfo = encryptSecret(newSecret, aad);
        try (Connection conn = connectionProvider.get();
             PreparedStatement stmt = conn.prepareStatement("UPDATE secret_vault SET ciphertext=?, data_key_fk=? WHERE id=?")) {
            stmt.setString(1, encryptedInfo.encryptedSecret);
            stmt.setLong(2, encryptedInfo.dataKeyId);
            stmt.setLong(3, secretId);
            stmt.executeUpdate();
        } catch (SQLException e) {
            String error = "Exception when updating secret in the vault for holderId " + holderId;
            LOG.error(error, e);
            throw new VaultException(error, e);
        }
        LOG.debug("Secret has been successfully updated in the vault for holderId {}, data key id is '{}', id is {}", holderId, encryptedInfo.dataKeyId, secretId);
    }

    /**
     * Removes only the secret row; the data_key row it used is left in place. An unknown secretId
     * deletes nothing and raises no error.
     */
    @Override
    public void deleteSecret(long secretId) throws VaultException {
        LOG.debug("deleteSecret, orgId={}, secretId={}", holderId, secretId);
        try (Connection conn = connectionProvider.get();
             Statement stmt = conn.createStatement()) {
            stmt.executeUpdate("DELETE sv FROM secret_vault sv " +
                    "WHERE sv.id=" + secretId);
        } catch (SQLException e) {
            String error = "Exception when deleting secret with id " + secretId + " in the vault for holderId " + holderId;
            LOG.error(error, e);
            throw new VaultException(error, e);
        }
        LOG.debug("Secret has been successfully deleted in the vault for holderId {}", holderId);
    }

    /**
     * Finds the holder's current data key through key_holder, decrypts it with its master key, and
     * encrypts the secret with it. The returned EncryptedSecretInfo carries the key id so that
     * callers can store data_key_fk next to the ciphertext. No row comes back, and the method
     * throws, if prepareDbSchema has not seeded the holder row or its data_key_fk is null, because
     * the inner join then matches nothing.
     */
    private EncryptedSecretInfo encryptSecret(byte[] secret, byte[] aad) throws VaultException {
        //Join data key with holder for selection
        String q = "SELECT dk.id, dk.key_ciphertext, dk.master_key_name FROM data_key dk " +
                "INNER JOIN key_holder kh ON kh.data_key_fk=dk.id " +
                "WHERE kh.id=" + holderId;
        //Extract current encrypted data key from the DB
        long dataKeyId;
        String encryptedDataKey;
        String masterKeyName;
        // The catch wraps every exception, including the missing-key VaultException above, in a
        // new VaultException.
        try {
            try (Connection conn = connectionProvider.get();
                 Statement stmt = conn.createStatement();
                 ResultSet rs = stmt.executeQuery(q)) {
                if (rs.next()) {
                    dataKeyId = rs.getLong(1);
                    encryptedDataKey = rs.getString(2);
                    masterKeyName = rs.getString(3);
                } else {
                    throw new VaultException("Unable to find current data key for holderId " + holderId);
                }
            }
            //Decrypt data key
            byte[] dataKey = decryptDataKey(encryptedDataKey, masterKeyName);
            //Encrypt secret
            return new EncryptedSecretInfo(dataKeyId, encryptSecret(secret, dataKey, aad));
        } catch (Exception e) {
            String error = "Exception when encrypting secret for holderId " + holderId;
            LOG.error(error, e);
            throw new VaultException(error, e);
        }
    }

}
