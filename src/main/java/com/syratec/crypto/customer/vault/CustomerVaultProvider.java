/*
 * Declares the vault operations: preparing a schema and generating a data key for a named master
 * key, and reading, adding, updating and deleting secrets by numeric id, with associated data
 * passed on read and write.
 */
package com.syratec.crypto.customer.vault;

public interface CustomerVaultProvider {
    void prepareDbSchema(String masterKeyName) throws VaultException;

    long generateNewDataKey(String masterKeyName) throws VaultException;

    byte[] getSecret(long secretId, byte[] aad) throws VaultException;

    long addNewSecret(byte[] dataToEncrypt, byte[] aad) throws VaultException;

    void updateSecret(long secretId, byte[] dataToEncrypt, byte[] aad) throws VaultException;

    void deleteSecret(long secretId) throws VaultException;
}
