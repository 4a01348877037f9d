/*
 * Plays sound effects through one shared, static SoundPool. The pool must first be created by
 * `initialize`; every load before that is skipped. There are two sets of sounds. The `Sound` enum
 * keeps a loaded id for each named effect. A separate array of ids, filled by `loadSounds`, is
 * played by index or stepped through as a cycle by `playNextTick`. The enabled flag gates playback
 * only, not loading.
 */
package com.syvorio.mahjong;

import android.app.Activity;
import android.media.AudioManager;
import android.media.SoundPool;

public abstract class SoundManager {
    private static SoundPool soundPool = null;

    /**
     * Position in the cycle. It starts at 1, so index 0 is never part of the cycle and can only be
     * played through `playSoundIndex`.
     */
    private static int nextIndex = 1;
    private static int[] resourceIds;
    private static int[] loadedIds;

    private static boolean enabled = true;

    public enum Sound {
        INTRO,
        GAME_WON,
        GAME_LOST,
        TICK_TOCK,
        NEW_GAME;

        /**
         * 0 marks an effect as not loaded. `streamId` holds the stream from the most recent play
         * attempt.
         */
        int soundId = 0;
        int streamId = 0;

        void load(Activity activity, int resourceId) {
            // Loads at most once until `unload` resets the id.
            if ((this.soundId == 0) && (SoundManager.getSoundPool() != null)) {
                this.soundId = SoundManager.getSoundPool().load(activity, resourceId, 1);
            }
        }

        int play() {
            return playWithVolume(1.0f);
        }

        /**
         * Plays once at equal left and right volume, priority 0, no loop, normal rate. Returns the
         * stream id, or 0 when nothing played (sound off, not loaded, or no pool).
         */
        int playWithVolume(float volume) {
            this.streamId = 0;
            if (SoundManager.isEnabled() && (this.soundId != 0) && (SoundManager.getSoundPool() != null)) {
                this.streamId = SoundManager.getSoundPool().play(soundId, volume, volume, 0, 0, 1.0f);
            }
            return this.streamId;
        }

        void unload() {
            if ((this.soundId != 0) && (SoundManager.getSoundPool() != null)) {
                SoundManager.getSoundPool().unload(this.soundId);
                this.soundId = 0;
            }
        }
    }

    static boolean isEnabled() {
        return enabled;
    }
    static SoundPool getSoundPool() {
        return soundPool;
    }

    static void initialize(Activity activity) {
        activity.setVolumeControlStream(AudioManager.STREAM_MUSIC);
        if (soundPool == null) {
            // A pool of up to 10 simultaneous streams on the music stream. The same stream is the
            // one the activity's volume keys control.
            soundPool = new SoundPool(10, AudioManager.STREAM_MUSIC, 0);
        }
    }

    static void playSound(Sound sound) {
        sound.play();
    }

    static void loadEffects(Activity activity, int gameWon, int gameLost, int tick) {
        Sound.GAME_WON.load(activity, gameWon);
        Sound.GAME_LOST.load(activity, gameLost);
        Sound.TICK_TOCK.load(activity, tick);
    }

    static void loadNewGameSound(Activity activity, int newGame) {
        Sound.NEW_GAME.load(activity, newGame);
    }

    /**
     * The intro is the sound that each new game's transition plays.
     */
    static void loadIntro(Activity activity, int intro) {
        loadNewGameSound(activity, intro);
    }

    static void loadSounds(Activity activity, int[] resources) {
        // This is a reference comparison. Passing the same array instance skips reloading but
        // still resets the cycle. Before initialize there is no pool, and the loads are skipped.
        if (resources != resourceIds && soundPool != null) {
            resourceIds = resources;
            if (loadedIds != null) {
                for (int id : loadedIds) {
                    soundPool.unload(id);
                }
            }
            if (loadedIds == null || resources.length != loadedIds.length) {
                loadedIds = new int[resources.length];
            }
            for (int i = 0; i < resources.length; i++) {
                loadedIds[i] = soundPool.load(activity, resources[i], 1);
            }
        }
        nextIndex = 1;
    }

    static void playSoundIndex(int index) {
        if (enabled && (soundPool != null) && (loadedIds != null) && (index >= 0) && (index < loadedIds.length))
        {
            soundPool.play(loadedIds[index], 1.0f, 1.0f, 0, 0, 1.0f);
        }
    }

    /**
     * Steps through indexes 1 to length-1 and wraps to 1. With 4 ids it plays 1, 2, 3, 1, and so
     * on. With a single id it plays nothing.
     */
    static void playNextTick() {
        if (enabled && (soundPool != null) && (loadedIds != null)) {
            if ((nextIndex >= 0) && (nextIndex < loadedIds.length)) {
                soundPool.play(loadedIds[nextIndex++], 1.0f, 1.0f, 0, 0, 1.0f);
            }
            if (nextIndex >= loadedIds.length) {
                nextIndex = 1;
            }
        }
    }

    static void unloadEffects() {
        Sound.GAME_WON.unload();
        Sound.GAME_LOST.unload();
        Sound.TICK_TOCK.unload();
    }
    static void unloadIntro() {
        Sound.INTRO.unload();
    }

    public static void resetCycle() {
        nextIndex = 1;
    }
    static void setEnabled(boolean enabled) {
        SoundManager.enabled = enabled;
    }
}
