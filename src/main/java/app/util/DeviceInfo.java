/*
 * Builds short text descriptions of the device from Build fields and of the screen from the
 * resources' configuration. getScreenSizeAbbrev reuses getScreenLayoutName and keeps the first
 * letter of each word, so both share the same size and long-screen checks.
 */
package app.util;

import android.content.res.Configuration;
import android.content.res.Resources;
import android.os.Build;

public abstract class DeviceInfo
{
    /**
     * Drops the manufacturer when the model already starts with it, comparing without regard to
     * case. Manufacturer "abc" with model "ABC 12" gives "ABC 12", while model "X1" gives "abc -
     * X1". Null fields count as empty, and an empty manufacturer returns the model alone.
     */
    public static String getDeviceName()
    {
        final String rawManufacturer = nullToEmpty(Build.MANUFACTURER);
        final String rawDeviceModel  = nullToEmpty(Build.MODEL);
        final String rawDeviceModelLowercase= rawDeviceModel.toLowerCase();
        final String rawManufacturerLowercase=rawManufacturer.toLowerCase();

        final String result;

        if (rawManufacturer.isEmpty())
        {
            result = rawDeviceModel;
        }
        else
        {
            if (rawDeviceModelLowercase.startsWith(rawManufacturerLowercase))
            {
                result = rawDeviceModel;
            }
            else
            {
                result = rawManufacturer + " - " + rawDeviceModel;
            }
        }

        return result;
    }

    private static String nullToEmpty
    (
        final String string
    )
    {
        return string != null ? string : "";
    }

    public static String getScreenSizeAbbrev
    (
        final Resources resources
    )
    {
        // Each word shrinks to its first word character and the spaces after it are removed, so
        // "NORMAL LONG" becomes "NL" and "XLARGE" becomes "X".
        return getScreenLayoutName(resources)
            .replaceAll("(\\w)\\w* *", "$1");
    }

    public static String getScreenLayoutName
    (
        final Resources resources
    )
    {
        String result;
        final int screenLayout = resources.getConfiguration().screenLayout;

        // The default label shares the UNKNOWN branch, so size bits that match none of the listed
        // constants also report UNKNOWN.
        switch (screenLayout & Configuration.SCREENLAYOUT_SIZE_MASK)
        {
            default:
            case Configuration.SCREENLAYOUT_SIZE_UNDEFINED:
                result = "UNKNOWN";
                break;
            case Configuration.SCREENLAYOUT_SIZE_SMALL:
                result = "SMALL";
                break;
            case Configuration.SCREENLAYOUT_SIZE_NORMAL:
                result = "NORMAL";
                break;
            case Configuration.SCREENLAYOUT_SIZE_LARGE:
                result = "LARGE";
                break;
            case Configuration.SCREENLAYOUT_SIZE_XLARGE:
                result = "XLARGE";
                break;
        }

        // The long flag sits in its own bit field, so " LONG" can be added to any size, UNKNOWN
        // included.
        if ((screenLayout & Configuration.SCREENLAYOUT_LONG_MASK)
            == Configuration.SCREENLAYOUT_LONG_YES)
        {
            result +=  " LONG";
        }

        return result;
    }
}
