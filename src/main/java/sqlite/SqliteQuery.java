package sqlite;

/**
 * A query: its SQL text, and the arguments it binds to a program.
 */
public interface SqliteQuery {

    String getSql();

    void bindTo(SqliteProgram program);
}
