/*
 * JSONObject subclass that converts between named JSON arrays and boolean, byte and int arrays.
 * The get methods fill a caller-supplied destination and return it. The put methods store the
 * first count elements under a name, replacing any existing value.
 */
package app.util;

import androidx.annotation.NonNull;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

// JSONObject extended with some additional array conversion functions
public class ExtendedJsonObject extends JSONObject
{
    public ExtendedJsonObject(){
        super();
    }

    public ExtendedJsonObject(@NonNull String json) throws JSONException
    {
        super(json);
    }

    /**
     * dest must be at least as long as the JSON array, or an ArrayIndexOutOfBoundsException is
     * thrown; slots past the array's length keep their old values. A missing key or a non-boolean
     * element throws JSONException.
     */
    @NonNull
    public boolean[] getBooleanArray(@NonNull String name, @NonNull boolean[] dest) throws JSONException
    {
        final JSONArray array = getJSONArray(name);
        for(int i = 0; i < array.length(); ++i) {
            dest[i] = array.getBoolean(i);
        }
        return dest;
    }

    /**
     * count must not exceed data.length; a count of 0 stores an empty array.
     */
    public void putBooleanArray(@NonNull String name, @NonNull boolean[] data, int count) throws JSONException
    {
        final JSONArray array = new JSONArray();
        for(int i = 0; i < count; ++i)
        {
            array.put(data[i]);
        }
        put(name, array);
    }

    @NonNull
    public byte[] getByteArray(@NonNull String name, @NonNull byte[] dest) throws JSONException {
        final JSONArray array = getJSONArray(name);
        for(int i = 0; i < array.length(); ++i) {
            // The int is narrowed to a byte, so out-of-range values wrap: 300 becomes 44.
            dest[i] = (byte)array.getInt(i);
        }
        return dest;
    }

    public void putByteArray(@NonNull String name, @NonNull byte[] data, int count) throws JSONException
    {
        final JSONArray array = new JSONArray();
        for(int i = 0; i < count; ++i)
        {
            // Each byte widens to a signed int, so a byte holding -56 is stored as -56, and
            // getByteArray restores it unchanged.
            array.put(data[i]);
        }
        put(name, array);
    }

    @NonNull
    public int[] getIntArray(@NonNull String name, @NonNull int[] dest) throws JSONException {
        final JSONArray array = getJSONArray(name);
        for(int i = 0; i < array.length(); ++i) {
            dest[i] = array.getInt(i);
        }
        return dest;
    }

    public void putIntArray(@NonNull String name, @NonNull int[] data, int count) throws JSONException
    {
        final JSONArray array = new JSONArray();
        for(int i = 0; i < count; ++i)
        {
            array.put(data[i]);
        }
        put(name, array);
    }
}
