/*
 * Holds app-wide constants fixed when the class loads: the target store and game variant, the
 * edition and ad flags derived from them, the supported language codes, and the language picked
 * from the device locale. A nested holder keeps one mutable process-wide flag.
 */
package com.syvorio.mahjong;

import android.os.Build;

import app.game.AppStore;
import app.game.GameVariant;
import app.game.SetFactory;

import java.util.Locale;
import java.util.Set;

public abstract  class AppConfig 
{
	public final static int SDK_VERSION = Build.VERSION.SDK_INT;
	public final static AppStore store = AppStore.GOOGLE;
	public final static GameVariant flavor = GameVariant.POCKET_GENIUS;
	/**
	 * Always false, because the pattern "free" never matches the text "paid".
	 */
	static final boolean isFree = "paid".matches("free");
	public final static boolean paidEdition = flavor.isStandalone();
	public final static boolean showAds = ! paidEdition;
	public static final Set SUPPORTED_LANGUAGES = SetFactory.of( "en", "es", "fr", "de", "it", "pt" );
	public static String language;
	static final String [] RESOURCE_DIRS;
	static final boolean debug;
	
	// picks the device's two-letter language code if supported, else English
	static {
		String lang = Locale.getDefault().getLanguage();
		// Codes of any other length, such as three-letter ones, fall back to English.
		if (lang.length()==2
			&& SUPPORTED_LANGUAGES.contains(lang) ) {
			language = lang;
		} else
			language = new Locale("en").getLanguage();
		RESOURCE_DIRS = new String[] { "Resources" };
		debug = store.isRateEnabled();
	}

	///////////////////////////////////////////////////////////////////////////////////////////////
	static abstract class AppFlags
	{	private static boolean enabled = false;
	public static boolean isEnabled() { return enabled; }
	public static void setEnabled( final boolean arg ) { enabled = arg; }		
	}

}
