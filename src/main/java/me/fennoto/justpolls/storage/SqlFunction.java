/*
 * Lets Database callbacks throw SQLException, which Function cannot.
 */
package me.fennoto.justpolls.storage;

import java.sql.SQLException;

@FunctionalInterface
public interface SqlFunction<T, R> {
    R apply(T input) throws SQLException;
}
