/*
 * Declares a closeable database handle: transaction calls, queries returning Android Cursors,
 * optionally cancellable, SQL execution with or without arguments, statement compilation, and path
 * and attached-database lookups.
 */
package sqlite;

import android.database.Cursor;
import android.os.CancellationSignal;

import java.io.Closeable;
import java.util.List;

public interface SqliteDatabase extends Closeable {


    void beginTransaction();

    void endTransaction();

    void setTransactionSuccessful();

    Cursor query(final SqliteQuery query);

    Cursor queryWithSignal(final SqliteQuery query, final CancellationSignal signal);

    Cursor rawQuery(String sql);

    boolean inTransaction();

    void executeSql(String sql);

    void executeSqlWithArgs(String sql, Object[] args);

    SqliteStatement compileStatement(String sql);

    boolean isOpen();

    String getPath();

    List getAttachedDbs();
}
