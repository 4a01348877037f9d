/*
 * Merges the keys of one JSONObject into another in place and returns the destination.
 */
package app.util;

import androidx.annotation.NonNull;

import java.util.Iterator;

import org.json.JSONException;
import org.json.JSONObject;

public abstract class JsonMerger
{
    public static JSONObject mergeJson(@NonNull final JSONObject destination, @NonNull final JSONObject additional, final boolean overwrite)
    {
        final Iterator<String> iter = additional.keys();
        while(iter.hasNext())
        {
            final String key = iter.next();
            final Object value = additional.opt(key);
            // Recurses only when both sides hold objects under the key; otherwise the incoming
            // value replaces the destination's value, objects included, when overwrite is set or
            // the key is absent.
            if((value instanceof JSONObject) && ((destination.opt(key) instanceof JSONObject)))
            {
                mergeJson(destination.optJSONObject(key), (JSONObject)value, overwrite);
            }
            else if(overwrite || !destination.has(key))
            {
                // A JSONException from put is swallowed, so that key is left as it was and the
                // merge continues.
                try {
                    destination.put(key, value);
                } catch (JSONException e) {
                }
            }
        }
        return destination;
    }
}
