/*
 * Loads app themes from a JSON document, turning its named color palette into ARGB integers and
 * each enabled theme definition into a Theme whose nested groups hold resolved colors for the
 * selector, game, dialogs and web views. The constructor tries themes.json in the app's storage
 * directory first and keeps it only if it parses and yields a "default" theme; otherwise it reads
 * the bundled asset and throws if that also fails. loadThemes fills the shared colors map before
 * building themes, because every Theme constructor resolves color names against it.
 * getCurrentTheme picks a theme by the saved preference name.
 */
package com.syvorio.mahjong;

import android.content.Context;
import android.content.SharedPreferences;
import android.content.res.AssetManager;
import android.content.res.ColorStateList;
import android.preference.PreferenceManager;
import android.util.Log;

import java.io.File;
import java.io.IOException;
import java.io.InputStream;
import java.util.HashMap;
import java.util.Iterator;
import java.util.LinkedHashMap;
import java.util.Map;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

import app.util.FileUtils;
import app.util.JsonMerger;

@SuppressWarnings({"WeakerAccess","unused"})
public final class ThemeManager {

    // Immutable resolved colors for one theme; the color groups are inner classes so their
    // constructors can call this instance's resolveColor while the outer constructor runs.
    public static class Theme {

        public final String name;
        private final String thumbnail;

        public final SelectorColors selector;
        public final GameColors game;
        public final DialogColors dialog;
        public final WebColors web;

        /**
         * Throws JSONException if the merged definition lacks name, thumbnail or any of the four
         * group objects, which makes the whole loadThemes call return false.
         */
        public Theme(Map colors, JSONObject theme) throws JSONException {
            name = theme.getString("name");
            thumbnail = theme.getString("thumbnail");
            selector = new SelectorColors(colors,theme.getJSONObject("selector"));
            game = new GameColors(colors,theme.getJSONObject("game"));
            dialog = new DialogColors(colors,theme.getJSONObject("dialog"));
            web = new WebColors(colors,theme.getJSONObject("web"));
        }

        /**
         * A name with no palette entry yields opaque black 0xff000000, so a group field always
         * gets a usable color.
         */
        public int resolveColor(Map colors, String colorName) {
            Integer colorValue = (Integer) colors.get(colorName);
            return colorValue != null ? colorValue : 0xff000000;
        }

        public final class SelectorColors {
            private final String backgroundImage;
            private final String backgroundTile;
            private final int background;

            final int frameBorder;
            public final int button;

            private final String galleryBackgroundTile;
            private final int galleryBackground;
            final int galleryShadow;
            final int gallerySelectedShadow;
            final int galleryText;
            final int gallerySelectedText;

            /**
             * None of these lookups throw: optString supplies a default for absent keys, and a
             * missing "gallery" object becomes the shared empty object.
             */
            SelectorColors(Map colors, JSONObject selectorJson) {
                backgroundImage = selectorJson.optString("backgroundImage");
                backgroundTile = selectorJson.optString("backgroundTile");
                background = resolveColor(colors, selectorJson.optString("background"));
                frameBorder = resolveColor(colors, selectorJson.optString("frameBorder"));
                button = resolveColor(colors, selectorJson.optString("button"));

                JSONObject gallery = getSubObject(selectorJson,"gallery");
                galleryBackgroundTile = gallery.optString("backgroundTile");
                galleryBackground = resolveColor(colors, gallery.optString("background"));
                galleryShadow = resolveColor(colors, gallery.optString("shadow"));
                gallerySelectedShadow = resolveColor(colors, gallery.optString("shadowSelected"));
                galleryText = resolveColor(colors, gallery.optString("text"));
                gallerySelectedText = resolveColor(colors, gallery.optString("textSelected"));
            }
        }

        public final class GameColors {
            private final String backgroundTile;
            private final int background;
            public final int gameFrame;
            public final int controlBackground;
            public final int controlBorder;

            public GameColors(Map colors, JSONObject gameJson) {
                backgroundTile = gameJson.optString("backgroundTile");
                background = resolveColor(colors, gameJson.optString("background"));
                gameFrame = resolveColor(colors, gameJson.optString("gameFrame"));
                controlBackground = resolveColor(colors, gameJson.optString("controlBackground"));
                controlBorder = resolveColor(colors, gameJson.optString("controlBorder"));
            }
        }

        public final class DialogColors {
            public final int background;
            public final int translucentBackground;
            public final int border;
            public final int shadow;

            public final int text; 
            public final int disabledText;  
            public final ColorStateList textColors; 
            public final int warningText;
            public final int errorText;

            public final int buttonNormal;
            public final int buttonAccent;
            public final ColorStateList buttonColors;
            public final ColorStateList accentColors;
 
            public final int imageNormal; 
            public final int imageAccent;
            public final int buttonSelected;   
 
            public final ColorStateList fadedTextColors;   

            public final int separator; 
            public final int control; 

            public DialogColors(Map colors, JSONObject dialogJson) {
                background = resolveColor(colors, dialogJson.optString("background"));        
                // Example: background 0xff336699 becomes 0xe0336699, while a background alpha of
                // 0x80 stays 0x80.
                translucentBackground = 0xe0ffffff & background; // alpha masked with 0xe0
                border = resolveColor(colors, dialogJson.optString("border"));
                shadow = resolveColor(colors, dialogJson.optString("shadow"));

                text = resolveColor(colors, dialogJson.optString("text"));
                disabledText = resolveColor(colors, dialogJson.optString("disabledText"));
                // State sets are matched in order, so enabled views get text and any view without
                // state_enabled matches the second set and gets disabledText.
                textColors = new ColorStateList(
                        enabledStateSets(),
                        new int[]{text, disabledText });
                warningText = resolveColor(colors, dialogJson.optString("warningText"));
                errorText = resolveColor(colors, dialogJson.optString("errorText"));

                JSONObject button = getSubObject(dialogJson,"button");
                buttonNormal = resolveColor(colors, button.optString("normal"));
                buttonAccent = resolveColor(colors, button.optString("accent"));
                // Shared by buttonColors and accentColors, which differ only in their enabled
                // color.
                int buttonDisabled = resolveColor(colors, button.optString("disabled"));
                buttonColors = new ColorStateList(
                        enabledStateSets(),
                        new int[]{buttonNormal, buttonDisabled });
                accentColors = new ColorStateList(
                        enabledStateSets(),
                        new int[]{buttonAccent, buttonDisabled });

                JSONObject playDialog = getSubObject(dialogJson,"playDialog");
                imageNormal = resolveColor(colors, playDialog.optString("imageNormal"));
                imageAccent = resolveColor(colors, playDialog.optString("imageAccent"));
                buttonSelected= resolveColor(colors, playDialog.optString("buttonSelected")); 

                JSONObject settingsDialog = getSubObject(dialogJson,"settingsDialog");
                // Selected items keep text; unselected ones get text's RGB at alpha 0x7f, e.g.
                // 0xff202020 becomes 0x7f202020.
                fadedTextColors = new ColorStateList(
                        selectedStateSets(),
                        new int[]{text, 0x7f000000 | (0xffffff & text)});
                separator = resolveColor(colors, settingsDialog.optString("separator"));
                control = resolveColor(colors, settingsDialog.optString("control"));
            }

        }

        public final class WebColors {
            public final int navBarBackground;
            public final int navBarText;

            public WebColors(Map colors, JSONObject webJson) {
                navBarBackground = resolveColor(colors, webJson.optString("navBarBackground"));
                navBarText = resolveColor(colors, webJson.optString("navBarText"));
            }
        }

    }


    // Built instead of Theme during the asset pass; it adds no fields or behaviour of its own.
    private static class AssetTheme extends  Theme {

        public AssetTheme(Map colors, JSONObject theme) throws JSONException {
            super(colors,theme);
        }
    }


    // One shared instance is returned for every missing sub-object, so nothing may write into it.
    // It and the state-set arrays sit above INSTANCE because static fields initialize in textual
    // order and the eager constructor uses them.
    private final static JSONObject EMPTY_OBJECT = new JSONObject();

    // Color name to ARGB Integer, refilled by each loadThemes call and read by every Theme
    // constructor.
    private final Map colors = new HashMap();
    // Theme name to Theme in definition order; a repeated name replaces the earlier theme but
    // keeps its original position.
    Map themes = new LinkedHashMap();

    // Set just before the asset fallback loads, so that pass builds AssetTheme instances.
    private boolean usingAssets = false;

    private final static int[][] ENABLED_STATE_SETS = { {android.R.attr.state_enabled}, {-android.R.attr.state_enabled} };
    private final static int[][] SELECTED_STATE_SETS = { {android.R.attr.state_selected}, {-android.R.attr.state_selected} };

    static int[][] enabledStateSets() {
        return ENABLED_STATE_SETS;
    }

    static int[][] selectedStateSets() {
        return SELECTED_STATE_SETS;
    }

    static JSONObject getSubObject(JSONObject json, String name) {
        return optObjectOrEmpty(json,name);
    }

    // An optional '#' is stripped; up to six hex digits are treated as RGB and forced opaque,
    // longer strings carry their own alpha. Example: "#FF0000" gives 0xffff0000 and "80FF0000"
    // gives 0x80ff0000. Unparsable text is logged and yields opaque black.
    private Integer parseColor (String colorStr) {
        int colorVal=0xff000000;

        String hex = colorStr;
        if (hex.startsWith("#")) hex=hex.substring(1);

        try {
            long ccval = Long.valueOf(hex,16);
            colorVal = (hex.length() <= 6)
                    ? (int)(0xFF000000 | ccval)
                    : (int) ccval;
        } catch(NumberFormatException ex) {
            Log.e(TAG,"getColorFromString: NumberFormatException - "+colorStr);
        }

        return colorVal;
    }

    // Returns false if "colors", "themes" or "definitions" is missing or a Theme cannot be built;
    // entries added before the failure stay in the maps.
    private boolean loadThemes(JSONObject themesJson) {

        // Clearing first means the asset pass starts empty even after a partly successful storage
        // pass.
        colors.clear();
        themes.clear();

        try {
            JSONObject colorsJson = themesJson.getJSONObject("colors");
            JSONObject device = colorsJson.optJSONObject("android");
            // Each "android" sub-object is handed to JsonMerger before use; the same step repeats
            // for the template and for every definition.
            if(device!=null) JsonMerger.mergeJson(colorsJson,device,true);
            Iterator colorKeys = colorsJson.keys();
            while(colorKeys.hasNext()) {
                String colorName = (String) colorKeys.next();
                String colorStr = colorsJson.optString(colorName);
                // Empty values never reach the palette, so lookups of those names resolve to
                // black.
                if(colorStr.isEmpty()) continue;
                Integer colorVal = parseColor(colorStr);


                colors.put(colorName, colorVal);
            }


            JSONObject themesJsonObject = themesJson.getJSONObject("themes");
            // The template is optional; each definition is combined with its own "android" object
            // first and only then with the template.
            JSONObject templateJson = optObjectOrEmpty(themesJsonObject, "template");
            device = templateJson.optJSONObject("android");
            if(device!=null) JsonMerger.mergeJson(templateJson,device,true);

            JSONArray definitionsJsonArray = themesJsonObject.getJSONArray("definitions");
            final int N = definitionsJsonArray.length();
            for (int i = 0; i < N; ++i) {
                // Array entries that are not objects are skipped rather than failing the load.
                JSONObject def = definitionsJsonArray.optJSONObject(i);
                if (def == null) continue;
                device = def.optJSONObject("android");
                if(device!=null) JsonMerger.mergeJson(def,device,true);
                JsonMerger.mergeJson(def, templateJson,false);

                // Definitions count as enabled unless "enabled" is false; disabled or unnamed ones
                // never enter themes.
                boolean enabled = def.optBoolean("enabled",true);

                if(enabled) {
                    String themeName = def.optString("name");

                    if(!themeName.isEmpty()) {
                        Theme theme = usingAssets
                                ? new AssetTheme(colors, def)
                                : new Theme(colors,def);

                        themes.put(themeName, theme);
                    }
                }
            }


        } catch (JSONException e) {
            Log.e(TAG,"Invalid Themes.json file");
            return false;
        }
        return true;
    }


    // Gives the named child object, or EMPTY_OBJECT when the key is absent or not an object, so
    // callers read fields without null checks.
    private static JSONObject optObjectOrEmpty(JSONObject json, String objectName) {
        JSONObject obj = json.optJSONObject(objectName);
        if(obj==null) obj = EMPTY_OBJECT;
        return obj;
    }


    // Created when the class initializes, so the first reference to ThemeManager performs the load
    // and needs ApplicationBase's context to exist.
    public static volatile ThemeManager INSTANCE = new ThemeManager();

    // The first non-null result is cached and returned later without rereading the preference. An
    // unknown name falls back to "default"; if that is absent too the result is null and the next
    // call retries.
    public Theme getCurrentTheme() {
        if(currentTheme != null) return currentTheme;

        Context context = ApplicationBase.getInstance().getApplicationContext();
        SharedPreferences pref = PreferenceManager.getDefaultSharedPreferences(context);
        String theme_name = pref.getString("theme_name","default");
        Theme theme = (Theme) themes.get(theme_name);
        if(theme != null) currentTheme = theme;
        else currentTheme = (Theme) themes.get("default");

        return currentTheme;

    }

    private Theme currentTheme = null;


    // The storage file is kept only if loadThemes succeeds and "default" exists; the asset pass
    // needs only a successful parse. An IOException opening the asset is swallowed and ends in the
    // RuntimeException below.
    private ThemeManager() {
        InputStream istr;
        final Context context = ApplicationBase.getInstance().getApplicationContext();

        boolean loaded=false;

        File file = FileUtils.getStorageFile(context, ThemeManager.THEME_DIR);
        if(file != null) {
            File themesFile = new File(file, THEMES_FILE);
            JSONObject themesJson = FileUtils.readJsonFile(
                    themesFile, null);
            if(themesJson!=null) {
                loaded = loadThemes(themesJson);
                loaded &= themes.get("default") != null;
            }
        }

        if(!loaded) {
            usingAssets = true;
            AssetManager assetManager = context.getAssets();
            istr = null;
            try {
                istr = assetManager.open(ASSETS_THEMES);
                JSONObject themesJson = FileUtils.readJsonStream(
                        istr, null);
                if(themesJson!=null) loaded = loadThemes(themesJson);
            } catch (IOException ex) {
            } finally {
                FileUtils.closeQuietly(istr);
            }
        }
        if(!loaded) {
            throw new RuntimeException("Failed to load Themes definitions");
        }
    }

    // Compile-time constants, so the eager constructor can use them although they are declared
    // after INSTANCE.
    private static final String TAG = "ThemeManager";
    static final String ASSETS_THEMES = "Themes/themes.json";
    public static final String THEME_DIR = "Themes";
    private static final String THEMES_FILE = "themes.json";

}
