/*
 * Declares a source of JDBC connections whose get method may throw SQLException.
 */
package com.syratec.crypto.customer.vault;

import java.sql.Connection;
import java.sql.SQLException;

@FunctionalInterface
public interface ConnectionSupplier {
    Connection get() throws SQLException;
}
