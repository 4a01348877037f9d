/*
 * Lists the three games, each tied to resource IDs for its title, a default layout name and three
 * sounds. Per-game state lives in preferences keyed by the constant's name: the last-played layout
 * in the default shared preferences, and a separate saved-state file for each game and mode. The
 * last-played read falls back to the default layout when the stored name is not one Board reports
 * as loaded.
 */
package com.syvorio.mahjong;

import android.app.Activity;
import android.content.Context;
import android.content.SharedPreferences;
import android.preference.PreferenceManager;

import app.tiles.Board;

/** Identifies specific a game */
public enum GameType 
{
	/**
	 * Constructor order: name, prefix, last-played default, then the sounds ActivityMahjong plays
	 * as the default won, lost and tick sounds.
	 */
	MAHJONG_GENIUS ( R.string.app_name, "Genius", R.string.game_last_played_genius, 	R.raw.genius_status, R.raw.genius_image, R.raw.genius_status_large), 
	MAHJONG_OLYMPICS ( R.string.game_sports, "Sports", R.string.game_last_played_sport, R.raw.sports_status, R.raw.sports_image, R.raw.genius_status_large),
	/**
	 * Reuses the MAHJONG_GENIUS sound resources for all three sounds.
	 */
	SHISEN_SHO ( R.string.game_shisensho, "ShisenSho", R.string.game_last_played_extra, R.raw.genius_status, R.raw.genius_image, R.raw.genius_status_large);
	
	private final int nameRes;
	private final String prefix;
	private final int defaultPlayedRes;
	private final int wonSoundRes;
	private final int lostSoundRes;
	private final int tickSoundRes;
	
	private GameType(int nameRes, String prefix, int defaultPlayedRes, int wonSoundRes, int lostSoundRes, int tickSoundRes)
	{
		this.nameRes = nameRes;
		this.prefix = prefix;
		this.defaultPlayedRes = defaultPlayedRes;
		this.wonSoundRes = wonSoundRes;
		this.lostSoundRes = lostSoundRes;
		this.tickSoundRes = tickSoundRes;
	}
	public int getLostSoundRes()
	{ return lostSoundRes; }

	public int getWonSoundRes()
	{ return wonSoundRes; }
	
	public String getLastPlayed (Activity host)
	{
		String key = this.name() + "_LAST_PLAYED";
		String defVal = host.getResources().getString(defaultPlayedRes);
		String result = PreferenceManager.getDefaultSharedPreferences(host).getString(key, defVal);
		// A stored name that Board.isLoaded rejects gives the same resource default as a missing
		// key.
		return Board.isLoaded(result) ? result : host.getResources().getString(defaultPlayedRes);
	}
  public SharedPreferences getSavedState(Context context, ActivityMahjong.GameMode mode) {
	  String tag = "_SAVED_STATE";
	  // For SHISEN_SHO and a mode named X the file is SHISEN_SHO_X_SAVED_STATE; the 0 opens it in
	  // private mode.
	  String key = name() + "_" + mode.name() + tag;
	  return context.getSharedPreferences(key,0);
  }
	
	public int getTickSoundRes()
	{ return tickSoundRes; }
	
	public String getTitle( Activity context )
	{
		return (String) context.getResources().getText(nameRes);
	}
	
	public void setLastPlayed (Activity host, String layoutName)
	{
		String key = this.name() + "_LAST_PLAYED";
		// Same key that getLastPlayed reads; apply() saves asynchronously.
		PreferenceManager.getDefaultSharedPreferences(host).edit().putString(key, layoutName).apply();
	}
}
