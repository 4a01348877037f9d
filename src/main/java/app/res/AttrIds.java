/*
 * Gives the R.attr ids of the motion theme attributes under short constant names, and the private
 * constructor keeps the class from being instantiated.
 */
package app.res;

import com.syvorio.mahjong.R;

/** Theme attributes of the view animations. */
public final class AttrIds {

    private AttrIds() {}

    public static final int INTERPOLATOR = R.attr.motionInterpolator;
    public static final int LONG_DURATION = R.attr.motionDurationLong;
    public static final int MEDIUM_DURATION = R.attr.motionDurationMedium;
    public static final int SHORT_DURATION = R.attr.motionDurationShort;
}
