/*
 * Holds SQL text with positional arguments and, when bindTo is called, binds each argument to a
 * program using the bind method that matches its Java type.
 */
package sqlite;

public final class SqliteArgsQuery implements SqliteQuery {
    private final String sql;
    private final Object[] args;

    /**
     * With no arguments, bindTo binds nothing.
     */
    public SqliteArgsQuery(String sql) {
        this(sql, null);
    }

    /**
     * Float and double go to bindDouble, the integral boxes to bindLong, Boolean to bindLong as 1
     * or 0; any other type throws IllegalArgumentException.
     */
    private static void bindArgument(SqliteProgram program, int i, Object arg) {
        if (arg == null) {
            program.bindNull(i);
        } else if (arg instanceof byte[]) {
            program.bindBlob(i, (byte[]) arg);
        } else if (arg instanceof Float) {
            program.bindDouble(i, (Float) arg);
        } else if (arg instanceof Double) {
            program.bindDouble(i, (Double) arg);
        } else if (arg instanceof Long) {
            program.bindLong(i, (Long) arg);
        } else if (arg instanceof Integer) {
            program.bindLong(i, (Integer) arg);
        } else if (arg instanceof Short) {
            program.bindLong(i, (Short) arg);
        } else if (arg instanceof Byte) {
            program.bindLong(i, (Byte) arg);
        } else if (arg instanceof String) {
            program.bindString(i, (String) arg);
        } else if (arg instanceof Boolean) {
            Boolean value = (Boolean) arg;
            program.bindLong(i, value ? 1 : 0);
        } else {
            throw new IllegalArgumentException("Cannot bind " + arg + " at index " + i
                + " Supported types: null, byte[], float, double, long, int, short, byte,"
                + " string");
        }
    }

    public static void bindArgs(SqliteProgram program, Object[] bindArgs) {
        if (bindArgs == null) {
            return;
        }

        // bind indices are 1-based
        for (int i = 0, count = bindArgs.length; i < count; ) {
            // Pre-increment passes the 1-based index while i - 1 reads the array: {"a", 5} binds
            // "a" at 1 and 5 at 2.
            bindArgument(program, ++i, bindArgs[i - 1]);
        }
    }

    public SqliteArgsQuery(String sql, Object[] args) {
        this.sql = sql;
        this.args = args;
    }

    @Override
    public void bindTo(SqliteProgram program) {
        bindArgs(program, args);
    }

    @Override
    public String getSql() {
        return sql;
    }
}
