/*
 * Lists the game variants, each with a parent, standalone and premium flags and an enabled flag.
 * Queries about parentage compare the parent, so pocket variants answer like their full
 * counterparts.
 */
package app.game;

import app.util.StringUtils;

public enum GameVariant {
    SHISEN_SHO(null, true, false, true),
    MAHJONG_GENIUS(null, true, true, true),
    POCKET_GENIUS(MAHJONG_GENIUS, false, true, false),
    POCKET_SHISEN(SHISEN_SHO, false, false, true),
    MAHJONG_OLYMPICS(null, true, false, true),
    POCKET_OLYMPICS(MAHJONG_OLYMPICS, false, false, true),
    MAHJONG_PRO(null, true, true, true) {},
    POCKET_PRO(MAHJONG_PRO, false, true, true);
    private boolean enabled = false;
    private final GameVariant parent;
    private final boolean premium;
    private final boolean standalone;

    GameVariant(final GameVariant parent, final boolean standalone, final boolean premium,
            final boolean enabled) {
        // A null parent makes the variant its own parent, so getParent never returns null and
        // MAHJONG_PRO.hasProParent() is true.
        this.parent = parent == null ? this : parent;
        this.standalone = standalone;
        this.premium = premium;
        this.enabled = enabled;
    }

    public String getDisplayName() {
        return StringUtils.toCamelCase(name(), true);
    }

    /**
     * The variant's code in web queries, e.g. "pocket_genius".
     */
    public String getCode() {
        return name().toLowerCase(java.util.Locale.ROOT);
    }

    public GameVariant getParent() {
        return parent;
    }

    public String getParentName() {
        return parent.name();
    }

    /**
     * This checks the parent, so POCKET_SHISEN also gives false.
     */
    public boolean isNotShisenSho() {
        return parent != SHISEN_SHO;
    }

    /**
     * This is based on the parent, so POCKET_PRO and POCKET_SHISEN count too.
     */
    public boolean isShisenOrPro() {
        return parent == SHISEN_SHO || parent == MAHJONG_PRO;
    }

    /**
     * The match ignores case; the whole MAHJONG_PRO family matches any string, and MAHJONG_GENIUS
     * and POCKET_GENIUS also accept "mahjong_olympics".
     */
    public boolean matchesParentName(final String expected) {
        return parent == MAHJONG_PRO
                || expected.equalsIgnoreCase(parent.name())
                || this == MAHJONG_GENIUS && expected.equalsIgnoreCase(MAHJONG_OLYMPICS.name())
                || this == POCKET_GENIUS && expected.equalsIgnoreCase(MAHJONG_OLYMPICS.name());
    }

    public boolean isStandalone() {
        return standalone;
    }

    public boolean hasProParent() {
        return parent == MAHJONG_PRO;
    }

    public boolean isPremium() {
        return premium;
    }
}
