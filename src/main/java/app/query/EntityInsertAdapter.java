/*
 * Inserts one entity per call: a subclass binds it into the acquired statement, and finally
 * releases that statement even if binding or execution throws.
 */
package app.query;

import androidx.room.h_2;

import sqlite.SqlStatement;

public abstract class EntityInsertAdapter<T> extends SharedStatement {

    public EntityInsertAdapter(h_2 database) {
        super(database);
    }

    protected abstract void bind(SqlStatement statement, T entity);

    public final void insert(T entity) {
        SqlStatement stmt = acquire();
        try {
            bind(stmt, entity);
            stmt.executeInsert();
        } finally {
            release(stmt);
        }
    }
}
