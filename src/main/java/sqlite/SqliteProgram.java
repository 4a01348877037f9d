/*
 * Declares per-type parameter binding for a closeable compiled program; SqliteArgsQuery.bindArgs
 * calls these with 1-based indices.
 */
package sqlite;

import java.io.Closeable;

public interface SqliteProgram extends Closeable {

    void bindBlob(int index, byte[] value);

    void bindDouble(int index, double value);

    void bindLong(int index, long value);

    void bindNull(int index);

    void bindString(int index, String value);

}
