/*
 * Gives the R.dimen ids of the inset and slide offsets as constants; these are resource ids, not
 * sizes, and the private constructor blocks instances.
 */
package app.res;

import com.syvorio.mahjong.R;

/** Offsets of the inset and slide animations. */
public final class DimenIds {

    private DimenIds() {}

    public static final int INSET_START_OFFSET = R.dimen.inset_start_offset;
    public static final int INSET_END_OFFSET = R.dimen.inset_end_offset;
    public static final int SLIDE_OFFSET_START = R.dimen.slide_offset_start;
    public static final int SLIDE_OFFSET_END = R.dimen.slide_offset_end;
    public static final int SLIDE_OFFSET_DISTANCE = R.dimen.slide_offset_distance;
}
