/*
 * Static string helpers for null-tolerant emptiness checks, joining, truncating and camel-casing.
 */
package app.util;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;

public abstract class StringUtils
{
    /**
     * Spaces and underscores are dropped and make the next kept character uppercase; all other
     * characters are lowercased. upper decides the first character. Example: "HELLO_big world"
     * with false gives "helloBigWorld". Repeated separators act as one.
     */
    public static String toCamelCase(final String s, boolean upper) {
        String str = "";
        for(int i = 0; i < s.length(); ++i)
        {
            char ch = s.charAt(i);
            if (ch == '_' || ch == ' ') {
                upper = true;
            } else {
                if(upper){
                    ch = Character.toUpperCase(ch);
                    upper = false;
                } else {
                    ch = Character.toLowerCase(ch);
                }
                str += ch;
            }
        }
        return str;
    }

    public static boolean isNullOrEmpty(@Nullable final String value)
    {
        return (null == value || value.isEmpty());
    }

    public static boolean isNotEmpty(@Nullable final String value)
    {
        return (null != value && !value.isEmpty());
    }

    @NonNull
    public static String join(@NonNull final String sep, @Nullable final Object... args)
    {
        final StringBuilder result = new StringBuilder();
        for(final Object arg : args){
            if(result.length() > 0){
                result.append(sep);
            }
            result.append(null == arg ? "null" : arg.toString());
        }
        return result.toString();
    }

    @NonNull
    public static String nullToEmpty(@Nullable final String value)
    {
        return (null == value ? "" : value);
    }

    /**
     * A null value becomes "". A negative length throws StringIndexOutOfBoundsException for any
     * non-empty value.
     */
    @NonNull
    public static String truncate(@Nullable final String value, final int length)
    {
        final String result = nullToEmpty(value);
        return (result.length() > length ? result.substring(0, length) : result);
    }
}
