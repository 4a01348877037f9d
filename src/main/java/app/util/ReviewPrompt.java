package app.util;

import android.content.Context;

import com.syvorio.mahjong.AppConfig;
import com.syvorio.mahjong.TaskScheduler;

import app.game.GamePrefs;

public abstract class ReviewPrompt {

    /**
     * True once the store takes ratings and the game was first used at least a week ago
     * ("firstUsed", written by GamePrefs.applyDefaults).
     */
    public static boolean isEligible(final Context context) {
        final long firstUsed = GamePrefs.getPrefs(context).getLong("firstUsed", System.currentTimeMillis());
        return AppConfig.store.isRateEnabled()
                && System.currentTimeMillis() - firstUsed >= TaskScheduler.ONE_WEEK;
    }
}
