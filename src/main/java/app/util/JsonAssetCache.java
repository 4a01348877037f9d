package app.util;

import android.content.Context;
import android.util.Log;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;

import java.io.File;
import java.io.InputStream;
import java.util.HashMap;
import java.util.Map;

import org.json.JSONObject;

/**
 * Process-wide singleton, keyed by filename only.
 */
public final class JsonAssetCache {

    /**
     * Checks memory, then the file under directory, then the asset of the same name. Directory is
     * not part of the key. Misses are not cached, so each miss retries both sources. The whole
     * lookup, including I/O, holds the lock.
     */
    @Nullable
    public JSONObject loadJson(@NonNull final Context context, @Nullable final String directory, @NonNull final String filename)
    {
        @Nullable JSONObject result = null;
        synchronized (cache) {
            // try to retrieve a previously-loaded, cached JSONObject from the cache
            if (cache.containsKey(filename)) {
                result = (JSONObject) cache.get(filename);
            }
            // if we didn't find one in the cache then try to retrieve it from storage & add it to the cache
            if (null == result) {
                // first, is there a cached copy on the local storage that we can use
                // Without a directory there is no storage copy, only the asset.
                final File rootDir =
                    directory != null ? FileUtils.getStorageFile(context, directory) : null;
                if (null != rootDir) {
                    final File jsonFile = new File(rootDir, filename);
                    if (jsonFile.exists() && jsonFile.canRead()) {
                        result = FileUtils.readJsonFile(jsonFile, null);
                    }
                }
                if (null == result) {
                    @Nullable InputStream input = null;
                    try {
                        input = context.getAssets().open(filename);
                        result = FileUtils.readJsonStream(input, null);
                    } catch (Exception ex) {
                        // A missing asset or a parse error is logged, and the result stays null.
                        Log.e("JsonCache", "get: failed to locate specified file - " + ex.getMessage());
                    } finally {
                        FileUtils.closeQuietly(input);
                    }
                }
                if (null != result) {
                    cache.put(filename, result);
                }
            }
        }
        return result;
    }

    private JsonAssetCache(){
    }

    @NonNull
    public static JsonAssetCache getInstance(){
        return instance;
    }

    private final Map cache = new HashMap();
    private static final JsonAssetCache instance = new JsonAssetCache();

}
