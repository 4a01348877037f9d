package app.util;

import android.content.Context;
import android.content.res.XmlResourceParser;

/**
 * Resolves an attribute of a board or tile-set definition file to resource ids. The attribute
 * holds a resource name of the given type ("classic_faces"), or a comma-separated list of names
 * for getResourceIds ("mahjongsoundstile1, mahjongsoundstile2").
 */
public final class ResourceLoader
{
    private ResourceLoader()
    {
    }

    /**
     * Returns the id of the named resource, or 0 when an optional attribute is missing. A
     * required attribute that is missing or names no resource throws.
     */
    public static int getResourceId(Context context, String fileId, XmlResourceParser parser,
                                    String resType, String attr, boolean required)
            throws Exception
    {
        int[] ids = getResourceIds(context, fileId, parser, resType, attr, required);
        return ids == null ? 0 : ids[0];
    }

    /**
     * Returns the ids of the listed resources, or null when an optional attribute is missing.
     */
    public static int[] getResourceIds(Context context, String fileId, XmlResourceParser parser,
                                       String resType, String attr, boolean required)
            throws Exception
    {
        String value = parser.getAttributeValue(null, attr);
        if (value == null || value.trim().isEmpty())
        {
            if (required)
            {
                throw new Exception("Missing attribute " + attr + " at line "
                        + parser.getLineNumber() + ": file " + fileId);
            }
            return null;
        }
        String[] names = value.split(",");
        int[] ids = new int[names.length];
        for (int i = 0; i < names.length; ++i)
        {
            ids[i] = context.getResources().getIdentifier(names[i].trim(), resType,
                    context.getPackageName());
            if (ids[i] == 0)
            {
                throw new Exception("Unknown " + resType + " " + names[i].trim() + " in attribute "
                        + attr + " at line " + parser.getLineNumber() + ": file " + fileId);
            }
        }
        return ids;
    }
}
