/*
 * Builds a singleton app catalogue from JSON, preferring catalogue.json in the app's files
 * directory and falling back to the bundled asset. Construction selects the entry for the app's
 * flavor and merges in a template and a store-named sub-object. It then extracts entitlements,
 * feature strings and SKU uids. Each (re)load of the singleton runs syncPreferences, which writes
 * every feature flag's accepted value into the default shared preferences. refreshAsync downloads
 * a newer file on a background thread and, on success, rebuilds the singleton under the same lock
 * that getInstance uses.
 */
package com.syvorio.mahjong;

import android.content.Context;
import android.content.SharedPreferences;
import android.content.res.AssetManager;
import android.preference.PreferenceManager;
import android.util.Log;

import app.game.EntitlementStore;
import app.game.FeatureFlag;
import app.util.FileUtils;
import app.util.JsonMerger;
import app.util.NetUtils;
import app.util.StringShuffler;
import app.util.StringUtils;

import java.util.TimeZone;

import java.io.File;
import java.io.IOException;
import java.io.InputStream;
import java.text.SimpleDateFormat;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Iterator;
import java.util.Locale;
import java.util.Map;
import java.util.Set;
import java.util.concurrent.atomic.AtomicInteger;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public final class AppCatalogue {
    private static final SimpleDateFormat dateFormat = new SimpleDateFormat("dd/MM/yy-hh:mm", Locale.getDefault());

    private static final Object lock = new Object();
    /**
     * Read and replaced only inside synchronized(lock) in getCatalogue.
     */
    private static volatile AppCatalogue instance = null;

    /**
     * Counts refreshes in flight; only the caller that raises it from zero to one downloads, and
     * any overlapping caller returns at once.
     */
    private static final AtomicInteger refreshCount = new AtomicInteger(0);

    static {
        dateFormat.setTimeZone(TimeZone.getTimeZone("Europe/London"));
    }

    private final int version;
    private final Set<String> entitlements = new HashSet<>();
    private final Map<String, String> availableUids = new HashMap<>();
    private final Map<String, String> features = new HashMap<>();
    /**
     * Set to true only when the catalogue was built from the bundled asset.
     */
    private boolean fromAssets = false;

    private static AppCatalogue loadCatalogue(Context context) {
        AppCatalogue catalogue = null;
        File folder = context.getFilesDir();

        if (folder != null) {
            File file = new File(folder, "catalogue.json");

            if (file.exists() && file.canRead()) {
                try {
                    JSONObject json = FileUtils.readJsonFile(file, null);

                    if (json != null) {
                        // The version is read from the file's top level. A value below 2,
                        // including a missing one, leaves catalogue null so the asset is used;
                        // such a file is kept, not deleted.
                        int version = json.optInt("version");

                        // reject old catalogues
                        if (version >= 2) {
                            catalogue = new AppCatalogue(json);
                        }
                    }
                    else {
                        // Throwing here sends an unreadable file to the same catch as a malformed
                        // one, so it is deleted and the asset is used.
                        throw new JSONException("Unreadable Json file");
                    }
                } catch (JSONException ignored) {
                    Log.e("AppCatalogue", "getCatalogue: invalid catalogue.json on external storage - removing.");
                    file.delete();
                }
            }
        }
        else {
            Log.e("AppCatalogue", "getCatalogue: unable to access file system");
        }

        // Reached when there was no files-directory copy, it was too old, or it was invalid.
        if (catalogue == null) {
            AssetManager assetManager = context.getAssets();

            InputStream in = null;

            try {
                in = assetManager.open("catalogue.json");

                JSONObject json = FileUtils.readJsonStream(in, null);

                if (json != null) {
                    try {
                        catalogue = new AppCatalogue(json);
                        catalogue.fromAssets = true;
                    } catch (JSONException ignored) {
                        Log.e("AppCatalogue", "getCatalogue: invalid catalogue.json in assets - fatal error.");
                    }
                }
            } catch (IOException ignored) {
            } finally {
                // in is still null if open failed, so closing must tolerate null.
                FileUtils.closeQuietly(in);
            }
        }

        // Reached if the asset is missing (its IOException is swallowed) or fails to parse;
        // startup cannot continue without a catalogue.
        if (catalogue == null) {
            throw new RuntimeException("Unable to find a valid catalogue.json file");
        }

        return catalogue;
    }

    private AppCatalogue(final JSONObject json) throws JSONException {
        final StringBuilder builder = new StringBuilder();

        try {
            final JSONObject appDetails = json.getJSONObject("appDetails");
            // The entry key is the flavor name in camel case plus a suffix chosen by
            // AppConfig.isFree; a missing entry throws JSONException.
            final JSONObject object = appDetails.getJSONObject(StringUtils.toCamelCase(AppConfig.flavor.name(), true) +
                    (!AppConfig.isFree ? "Free" : ""));
            final JSONObject defaults = appDetails.optJSONObject("template");

            if (defaults != null) {
                // The template is merged first and the store-named sub-object second, with
                // different final flags passed to the merger.
                JsonMerger.mergeJson(object, defaults, false);
            }

            final JSONObject overrides = object.optJSONObject(StringUtils.toCamelCase(AppConfig.store.name(), false));

            if (overrides != null) {
                JsonMerger.mergeJson(object, overrides, true);
            }

            final String prefix = object.optString("skuPrefix");

            version = object.optInt("version", 0);

            final JSONArray entitlements = object.optJSONArray("entitlement");

            this.entitlements.clear();

            if (entitlements != null) {
                for (int count = 0; count < entitlements.length(); count++) {
                    String entitlement = entitlements.getString(count);

                    // Entitlement names containing a dot are skipped.
                    if (entitlement.indexOf('.') == -1) {
                        this.entitlements.add(entitlement);
                    }
                }
            }

            features.clear();

            putFeatures(features, object.optJSONObject("features"));

            // A "skuPrefix" given under features takes precedence over the entry's top-level one.
            if (!features.containsKey("skuPrefix")) {
                features.put("skuPrefix", prefix);
            }

            // Must follow putFeatures so the version-ranged keys are already in the map.
            filterByVersion(features);

            Object uids = object.opt("availableUids");

            availableUids.clear();

            if (uids != null) {
                if (uids instanceof JSONObject) {
                    final JSONObject map = (JSONObject) uids;
                    Iterator<String> iterator = map.keys();

                    while (iterator.hasNext()) {
                        String uid = iterator.next();
                        // A value "a:b:c" keeps its first and later parts and passes the second
                        // through StringShuffler.unshuffle; the parts are rejoined with '|'. A
                        // value without ':' is stored as it stands.
                        String[] info = map.getString(uid).split(":");

                        // One builder is reused, so it is reset for each uid.
                        builder.setLength(0);

                        if (info.length > 1) {
                            info[1] = StringShuffler.unshuffle(info[1], 102871L);
                        }

                        for (int index = 0; index < info.length; index++) {
                            builder.append(info[index]);

                            if (index + 1 < info.length) {
                                builder.append('|');
                            }
                        }

                        availableUids.put(uid, builder.toString());
                    }
                } else {
                    // The array form lists uids without a digest; they map to null, so appendUid
                    // returns those SKUs unchanged.
                    JSONArray list = (JSONArray) uids;

                    for (int count = 0; count < list.length(); count++) {
                        this.availableUids.put(list.getString(count), null);
                    }
                }
            }

        } catch (JSONException error) {
            // Rethrown so loadCatalogue can delete a bad file or report the asset as invalid.
            Log.e("AppCatalogue", "Error loading catalogue file");
            throw error;
        }
    }

    private void putFeatures(final Map<String, String> map, final JSONObject json) {
        if (json != null) {
            final Iterator<String> iterator = json.keys();

            while (iterator.hasNext()) {
                final String key = iterator.next();
                String value = json.optString(key);

                // Values starting with '~' have the marker stripped and the rest passed through
                // unshuffle; all other values are stored unchanged.
                if (value.length() > 0 && value.charAt(0) == '~') {
                    value = StringShuffler.unshuffle(value.substring(1), 102871L);
                }

                map.put(key, value);
            }
        }
    }

    public static AppCatalogue getInstance(final Context context) {
        return getCatalogue(context, false);
    }

    /**
     * With refresh set it always reloads and re-syncs; otherwise it loads only once. The lock
     * keeps concurrent first callers from loading twice.
     */
    private static AppCatalogue getCatalogue(final Context context, boolean refresh) {
        synchronized(lock) {
            if (instance == null || refresh) {
                instance = loadCatalogue(context);

                syncPreferences(context, instance);
            }

            return instance;
        }
    }

    /**
     * Unset preferences read as 0. Example: for "pack.extra", an entitlement bit stored under
     * "pack" alone makes the SKU unavailable.
     */
    private boolean isAvailable(final SharedPreferences preferences, final String skuId) {
        if (EntitlementStore.hasEntitlementBit(preferences.getInt(skuId, 0))) {
            return false;
        }

        // the skuId may be made of several dot-separated components
        if (skuId.indexOf('.') != -1) {
            final String[] skuComponents = skuId.split("\\.");

            for (final String skuComponent: skuComponents) {
                // if we've taken an entitlement on any component
                // of the sku, we can't purchase it.

                if (EntitlementStore.hasEntitlementBit(preferences.getInt(skuComponent, 0))) {
                    return false;
                }
            }
        }

        return true;
    }

    private static void refreshCatalogue(final Context context) {
        try {
            // The increment sits inside try and the decrement in finally, so the count is restored
            // even if the download throws.
            if (refreshCount.incrementAndGet() == 1) {
                File folder = context.getFilesDir();

                if (folder != null) {
                    File file = new File(folder, "catalogue.json");

                    long timestamp = 0;

                    if (file.exists() && file.canRead()) {
                        timestamp = file.lastModified();
                    }

                    // A return value of 0 is taken as success and triggers a full reload and
                    // preference sync from the new file.
                    if (NetUtils.safeDownloadFile(file, "https://games.example/json/catalogue.json", timestamp) == 0) {
                        getCatalogue(context, true);
                    }
                }
            }
        }
        finally {
            refreshCount.decrementAndGet();
        }
    }

    public static void refreshAsync(final Context context) {
        new Thread(() -> refreshCatalogue(context)).start();
    }

    int getVersion() {
        return version;
    }

    /**
     * Keys shaped "name(min:max)" with inclusive, optional bounds are copied to "name" when 77
     * falls in range. Example: "ads(70:)" gives start 70 and finish MAX_VALUE, so "ads" gets its
     * value; "ads(:50)" is skipped. The ranged key itself stays in the map.
     */
    private void filterByVersion(final Map<String,String> map) {
        final Matcher matcher = Pattern.compile("^(.*)\\((\\d*):(\\d*)\\)$").matcher("");
        final Map<String, String> added = new HashMap<>();

        for (String key: map.keySet()) {
            matcher.reset(key);

            if (matcher.matches()) {
                // (min, max) values are inclusive
                final String minimum = StringUtils.nullToEmpty(matcher.group(2));
                final String maximum = StringUtils.nullToEmpty(matcher.group(3));

                final int start = minimum.isEmpty() ? 0 : Integer.parseInt(minimum);
                final int finish = maximum.isEmpty() ? Integer.MAX_VALUE : Integer.parseInt(maximum);

                // 77 is the app's version code
                if (77 >= start && 77 <= finish) {
                    added.put(matcher.group(1), map.get(key));
                }
            }
        }

        // Added after the loop, because putting into the map while iterating its keySet would
        // fail.
        map.putAll(added);
    }

    /**
     * Example: "sku1" with digest "d" becomes "sku1|d".
     */
    String appendUid(final String skuId) {
        String digest = availableUids.get(skuId);

        if (digest != null) {
            return skuId + "|" + digest;
        }
        else {
           return skuId;
        }
    }

    String getFeature(final String key, final String userDefined) {
        final String input = features.get(key);

        if (input != null) {
            return input;
        }
        else {
            return userDefined;
        }
    }

    /**
     * Returns the catalogue's own map, not a copy.
     */
    public Map<String, String> getFeatures() {
        return features;
    }

    /**
     * True as soon as one listed uid has no entitlement on itself or any dotted component.
     */
    boolean hasPendingEntitlement(final SharedPreferences preferences) {
        for (String uid : availableUids.keySet()) {
            if (isAvailable(preferences, uid)) {
                return true;
            }
        }

        return false;
    }

    /**
     * For each flag, the catalogue value is used only if it equals one of the flag's options;
     * otherwise options[0] is used. Example: options {"A","B"} and catalogue value "C" store "A".
     * Only changed keys are written, in one apply.
     */
    private static void syncPreferences(final Context context, final AppCatalogue catalogue) {
        final SharedPreferences preferences = PreferenceManager.getDefaultSharedPreferences(context);

        String feature;
        boolean update = false;
        SharedPreferences.Editor editor = null;

        for (FeatureFlag flag: FeatureFlag.values()) {
            String key = flag.getKey();
            String[] options = flag.getOptions();
            String value = options[0];
            String userDefined = catalogue.getFeature(key, value);

            boolean in = false;

            for (int index = 0; !in && index < options.length; ++index) {
                in = userDefined.equals(options[index]);
            }

            if (in) {
                value = userDefined;
            }

            // A missing preference reads as "", so it is written unless the chosen value is also
            // empty.
            feature = preferences.getString(key, "");

            if (!value.equals(feature)) {
                if (editor == null) {
                    editor = preferences.edit();
                }

                editor.putString(key, value);
                update = true;
            }
        }

        if (update) {
            editor.apply();
        }
    }
}
