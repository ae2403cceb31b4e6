/*
 * Builds vault providers. Two overloads build a customer vault for a given cid; they differ in
 * connection source and argument order. One takes a plain Supplier, the other a ConnectionSupplier
 * whose get may throw SQLException. createMain builds the main vault, which takes no cid and uses
 * a ConnectionSupplier.
 */
package com.syratec.crypto.customer.vault;

import com.syratec.crypto.customer.vault.impl.CustomerVaultProviderImpl;
import com.syratec.crypto.customer.vault.impl.MainVaultProviderImpl;

import java.sql.Connection;
import java.util.function.Supplier;

public class CustomerVaultProviderFactory {
    public static CustomerVaultProvider create(long cid, Supplier<Connection> customerCidDbConnectionProvider) {
        return new CustomerVaultProviderImpl(cid, customerCidDbConnectionProvider);
    }

    /**
     * Argument order is reversed relative to the Supplier overload, with the connection source
     * first.
     */
    public static CustomerVaultProvider create(ConnectionSupplier customerDmlConnectionProvider, long cid) {
        return new CustomerVaultProviderImpl(customerDmlConnectionProvider, cid);
    }

    public static CustomerVaultProvider createMain(ConnectionSupplier mainDmlConnectionProvider) {
        return new MainVaultProviderImpl(mainDmlConnectionProvider);
    }
}
