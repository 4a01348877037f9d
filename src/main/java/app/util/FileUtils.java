/*
 * Finds the app's storage directory and reads JSON documents from files or streams. Storage
 * prefers the app-specific external directory when it is mounted and falls back to internal files.
 * readJsonFile opens the file and hands the stream to readJsonStream, which reads it as UTF-8
 * lines into a reusable StringBuilder and parses the text. Failures are logged and give null
 * instead of throwing. The closeQuietly overloads drop any IOException on close, so cleanup in
 * finally blocks cannot replace an earlier result.
 */
package app.util;

import android.content.Context;
import android.os.Environment;
import android.util.Log;

import java.io.BufferedReader;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileNotFoundException;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.io.Reader;
import java.io.UnsupportedEncodingException;

import org.json.JSONException;
import org.json.JSONObject;

public abstract class FileUtils
{
    // File access
    public static boolean isExternalStorageMounted()
    {
        return Environment.getExternalStorageState().equals(Environment.MEDIA_MOUNTED);
    }

    /**
     * Accepts null, so callers can close in finally even when opening failed.
     */
    public static void closeQuietly(final InputStream input)
    {
        try
        {
            if (input != null)
            {
                input.close();
            }
        }
        catch (IOException ioe)
        {
            // ignore
        }
    }

    public static void closeQuietly(final Reader input)
    {
        try
        {
            if (input != null)
            {
                input.close();
            }
        }
        catch (IOException ioe)
        {
            // ignore
        }
    }

    /**
     * The second null check also covers getExternalFilesDir returning null, and in that case
     * internal storage is used instead.
     */
    public static File getStorageDir
    (
        final Context context
    )
    {
        File result = isExternalStorageMounted() ? context.getExternalFilesDir(null) : null;

        if (result == null)
        {
            result = context.getFilesDir();
        }

        return result;
    }


    /**
     * Only builds a File path and creates nothing on disk; if no directory is found the result is
     * null.
     */
    public static File getStorageFile
    (
        final Context context,
        final String fileName
    )
    {
        final File baseDir = getStorageDir(context);

        return baseDir != null
            ?   new File(baseDir, fileName)
            :   baseDir;
    }

    /**
     * Returns null when the file cannot be opened or its content is not a valid JSON object. The
     * stream is closed here as well, which covers a failure before readJsonStream has built its
     * reader.
     */
    public static JSONObject readJsonFile
    (
        final File file,
              StringBuilder stringBuilder
    )
    {
        JSONObject result = null;
        FileInputStream inputStream = null;

        try
        {
            inputStream = new FileInputStream(file);

            result = FileUtils.readJsonStream(inputStream, stringBuilder);
        }
        catch (FileNotFoundException fnfe)
        {
            Log.e("FileUtils", "readJSON: Error opening/reading JSON file");
        }
        finally
        {
            FileUtils.closeQuietly(inputStream);
        }

        return result;
    }

    /**
     * stringBuilder may be null. In that case a new one is sized from available(), passed through
     * MathUtils.clamp with bounds 1024 and 1048576. That sets only the initial capacity and does
     * not limit how much is read. A builder passed in is cleared first and ends up holding the
     * text that was read.
     */
    public static JSONObject readJsonStream
    (
        final InputStream inputStream,
              StringBuilder stringBuilder
    )
    {
        JSONObject result = null;
        BufferedReader bufferedReader = null;

        try
        {
            bufferedReader = new BufferedReader(new InputStreamReader(inputStream, "UTF-8"));

            if (stringBuilder == null)
            {
                final int initialSize = MathUtils.clamp
                (
                    inputStream.available(),
                    1024,
                    1024 * 1024
                );

                stringBuilder = new StringBuilder(initialSize);
            }

            stringBuilder.setLength(0);

            String line;

            // readLine strips line terminators, and the lines are appended with no separator
            // between them.
            while ((line = bufferedReader.readLine()) != null)
            {
                stringBuilder.append(line);
            }

            // Text that parses but is not an object, such as a top-level array, raises
            // JSONException, which is logged, and null is returned.
            result = new JSONObject(stringBuilder.toString());
        }
        catch (JSONException j)
        {
            Log.e("FileUtils", "readJSON: Error in JSON format\n" + j.getMessage());
        }
        catch (UnsupportedEncodingException uee)
        {
            Log.e("FileUtils", "readJSON: Error in encoding format");
        }
        catch (IOException e)
        {
            Log.e("FileUtils", "readJSON: Error opening/reading JSON file");
        }
        finally
        {
            // Closing the reader also closes the InputStreamReader and the caller's inputStream
            // beneath it.
            closeQuietly(bufferedReader);
        }

        return result;
    }
}
