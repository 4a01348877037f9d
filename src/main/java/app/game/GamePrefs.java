/*
 * Reads and seeds the app's default SharedPreferences file, which is named after the package. A
 * static block builds a map of default values when the class loads. applyDefaults copies into the
 * given preferences only the keys they do not yet hold.
 */
package app.game;

import android.content.Context;
import android.content.SharedPreferences;
import android.util.Log;

import androidx.annotation.NonNull;

import com.syvorio.mahjong.AppConfig;
import com.syvorio.mahjong.GameType;

import java.util.Map;

public abstract class GamePrefs {

  public static final String KEY_INSTALL_MARKET = "installMarket";

  @NonNull
  public static String getInstallMarket(@NonNull final Context context) {
    // Once applyDefaults has run on this file the key exists, so the store-name fallback applies
    // only before that.
    return getPrefs(context).getString(KEY_INSTALL_MARKET, AppConfig.store.getStoreName());
  }

  @NonNull
  public static SharedPreferences getPrefs(final Context context) {
    return context.getSharedPreferences(context.getPackageName() + "_preferences",
        Context.MODE_PRIVATE);
  }

  private static final String TAG = "GamePrefs";

  private static final Map defaults;

  /**
   * Sets general defaults.
   */
  static {
    String defaultGameType;
    GameVariant flavor = AppConfig.flavor;
    // Variants under MAHJONG_PRO default to MAHJONG_GENIUS; the others use their parent's name, so
    // POCKET_SHISEN gives SHISEN_SHO.
    if (flavor.getParent() == GameVariant.MAHJONG_PRO) {
      defaultGameType = GameType.MAHJONG_GENIUS.name();
    } else {
      defaultGameType = flavor.getParentName();
    }
    // firstUsed takes the time this class loads, and applyDefaults keeps an existing value, so it
    // is written only on the first run that lacks it.
    defaults = Map.ofEntries(new Map.Entry[]{Entries.entryOf(KEY_INSTALL_MARKET, "google"), Entries.entryOf("firstUsed", Long.valueOf(System.currentTimeMillis())),
            Entries.entryOf("xmas_theme", Boolean.FALSE), Entries.entryOf("game_mode", "STANDARD"), Entries.entryOf("game_type", defaultGameType),
            Entries.entryOf("auto_scale", Boolean.TRUE), Entries.entryOf("background", "RANDOM"), Entries.entryOf("sound_required", Boolean.TRUE),
            Entries.entryOf("music_required", Boolean.TRUE), Entries.entryOf("immersive", Boolean.TRUE),
            Entries.entryOf("training_mode", Boolean.TRUE)});
  }


  public static void applyDefaults(@NonNull final SharedPreferences prefs) {
    Log.d(TAG, "setDefaults: " + defaults.keySet().size());
    SharedPreferences.Editor editor = null;
    for (final Object key : defaults.keySet()) {
      if (!prefs.contains((String)key)) {
        // The editor is opened lazily, so nothing is applied when every key is already present.
        if (editor == null) {
          editor = prefs.edit();
        }
        final Object value = defaults.get(key);
        if (value instanceof String) {
          editor.putString((String)key, (String)value);
        } else if (value instanceof Boolean) {
          editor.putBoolean((String)key, (boolean)value);
        } else if (value instanceof Integer) {
          editor.putInt((String)key, (int)value);
        } else if (value instanceof Long) {
          editor.putLong((String)key, (long)value);
        }
      }
    }
    if (editor != null) {
      editor.apply();
    }
  }
}
