/*
 * Network helpers: a connectivity check and HTTP downloads into a file, reported by the three
 * status codes. downloadFile streams a 200 response into the file, and deletes it if the copy
 * fails after the file was opened. safeDownloadFile runs downloadFile against a sibling ".tmp"
 * file and replaces the destination only after success, so a failed download leaves the existing
 * file in place.
 */
package app.util;

import android.content.Context;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.util.Log;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;

import java.io.BufferedInputStream;
import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.SyncFailedException;
import java.net.HttpURLConnection;
import java.net.MalformedURLException;
import java.net.SocketTimeoutException;
import java.net.URL;

public abstract class NetUtils {

    /**
     * FAILED is negative so callers can distinguish it from the two non-failure outcomes.
     */
    public static final int DOWNLOAD_FAILED = -1;
    public static final int DOWNLOAD_SUCCEEDED = 0;
    public static final int DOWNLOAD_NOT_MODIFIED = 1;

    /**
     * True only when an active network exists and reports itself connected; getActiveNetworkInfo
     * returns null when none is active.
     */
    public static boolean isNetworkConnected(final Context context) {
        final ConnectivityManager manager = (ConnectivityManager)context.getSystemService(Context.CONNECTIVITY_SERVICE);
        final NetworkInfo network = manager.getActiveNetworkInfo();
        return null != network && network.isConnected();
    }

    /**
     * A positive ifModifiedSince, in milliseconds since the epoch, sends the conditional header.
     * 200 writes the file and 304 returns NOT_MODIFIED. Any other status returns FAILED without
     * opening the file.
     */
    public static int downloadFile(@NonNull final File outputFile, @NonNull final String urlStr, final long ifModifiedSince)
    {
        int result = DOWNLOAD_FAILED;
        @Nullable InputStream in = null;
        @Nullable FileOutputStream out = null;

        @Nullable HttpURLConnection connection = null;
        try {
            final URL url = new URL(urlStr);
            connection = (HttpURLConnection)url.openConnection();
            if(ifModifiedSince > 0) {
                connection.setIfModifiedSince(ifModifiedSince);
            }
            // 20 s to connect and 30 s for each blocking read.
            connection.setConnectTimeout(20 * 1000);
            connection.setReadTimeout(30 * 1000);
            // getResponseCode sends the request; the header and timeouts must be set before it.
            if(HttpURLConnection.HTTP_OK == connection.getResponseCode()) {
                in = new BufferedInputStream(connection.getInputStream(), 8192);
                out = new FileOutputStream(outputFile);
                final byte[] buffer = new byte[1024];
                int bytesRead = 0;
                while (-1 != (bytesRead = in.read(buffer))) {
                    out.write(buffer, 0, bytesRead);
                }
                out.flush();
                // Forces the bytes to storage before success is reported; a sync failure lands in
                // the SyncFailedException branch.
                out.getFD().sync();
                out.close();
                // Clearing out tells the finally block the file is complete, so it is neither
                // closed again nor deleted.
                out = null;
                result = DOWNLOAD_SUCCEEDED;
            } else if(HttpURLConnection.HTTP_NOT_MODIFIED == connection.getResponseCode()) {
                result = DOWNLOAD_NOT_MODIFIED;
            }
        } catch (MalformedURLException err) {
            Log.e("NetUtils", "downloadFile: bad URL" + urlStr);
        } catch (SocketTimeoutException err) {
            Log.e("NetUtils", "downloadFile: Timeout Exception: " + err.getLocalizedMessage());
        } catch (SyncFailedException err){
            Log.e("NetUtils", "downloadFile: Failed to sync file to storage: " + err.getLocalizedMessage());
            result = DOWNLOAD_FAILED;
        } catch (IOException err) {
            Log.e("NetUtils", "downloadFile: IO Exception: " + err.getLocalizedMessage());
            result = DOWNLOAD_FAILED;
        } finally {
            // failed, return failure and delete the file
            if (DOWNLOAD_FAILED == result && null != out) {
                try {
                    out.close();
                } catch (IOException err) {
                }
                outputFile.delete();
            }
            FileUtils.closeQuietly(in);
            if(null != connection){
                connection.disconnect();
            }
        }
        return result;
    }

    // preferable to downloadFile() if you can't be sure that the file is completely downloaded
    // and intact; we stream to a temporary file, rather than the destination file, and only
    // replace the destination once the download has succeeded
    public static int safeDownloadFile(@NonNull final File outputFile, @NonNull final String urlStr, final long ifModifiedSince)
    {
        int result = DOWNLOAD_FAILED;
        @Nullable File tempFile = null;
        try {
            // For "data.json" the download goes to "data.json.tmp" in the same directory.
            tempFile = new File(outputFile.getPath() + ".tmp");
            result = downloadFile(tempFile, urlStr, ifModifiedSince);
            // NOT_MODIFIED and FAILED skip the replacement and leave the destination as it was.
            if(DOWNLOAD_SUCCEEDED == result) {
                // delete the old version of the file
                if(outputFile.exists() && !outputFile.delete()) {
                    Log.w("NetUtils", "safeDownloadFile: Unable to delete existing file - " + outputFile.getName());
                    result = DOWNLOAD_FAILED;
                }
                // rename the temp file over the old version of the file
                else if(!tempFile.renameTo(outputFile)) {
                    Log.w("NetUtils", "safeDownloadFile: Unable to rename file - " + outputFile.getName());
                    result = DOWNLOAD_FAILED;
                }
            }
        } catch (IllegalArgumentException err) {
            Log.w("NetUtils", "safeDownloadFile: IOException - " + outputFile.getName());
        } finally {
            // After a successful rename the temp path no longer exists, so this delete only cleans
            // up after failures.
            if(null != tempFile) {
                tempFile.delete();
            }
        }
        return result;
    }
}
