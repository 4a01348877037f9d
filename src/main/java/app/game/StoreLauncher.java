/*
 * Sends the user to an app store through ACTION_VIEW intents, either to the publisher's page or to
 * one package's listing, with each store's URL taken from string resources. Both paths catch
 * ActivityNotFoundException, which is thrown when no installed app can handle the URL, and show a
 * warning through Notifier instead of letting it propagate. Only the package path reports whether
 * a store was opened. The class holds no state and is used through its static methods.
 */
package app.game;

import android.app.Activity;
import android.content.ActivityNotFoundException;
import android.content.Intent;
import android.net.Uri;
import android.os.Build;

import com.syvorio.mahjong.AppConfig;
import com.syvorio.mahjong.R;

import app.notice.Notifier;

public abstract class StoreLauncher {

    /**
     * Opens the publisher's page for the given store; there is no return value, so callers cannot
     * tell whether a store app was found.
     */
    public static void openStorePage(final Activity activity, final AppStore appStore) {
        switch (appStore) {
            case GOOGLE : {
                try {
                    final Intent intent = new Intent(Intent.ACTION_VIEW);
                    intent.setData(Uri.parse(activity.getString(R.string.url_publisher_store_google)));
                    activity.startActivity(intent);
                } catch (ActivityNotFoundException ignored) {
                    Notifier.showMessage(activity, R.string.message_store_not_found, Notifier.Severity.WARNING);
                }
                break;
            }
            case AMAZON : {
                try {
                    final Intent intent = new Intent(Intent.ACTION_VIEW);
                    intent.setData(Uri.parse(activity.getString(R.string.url_publisher_store_amazon)));
                    activity.startActivity(intent);
                } catch (ActivityNotFoundException ignored) {
                    Notifier.showMessage(activity, R.string.message_store_not_found, Notifier.Severity.WARNING);
                }
                break;
            }
            case SAMSUNG : {
                try {
                    final Intent intent = new Intent(Intent.ACTION_VIEW);
                    intent.setData(Uri.parse(activity.getString(R.string.url_publisher_store_samsung)));
                    // The Samsung intent starts in a new task, clearing activities above an
                    // existing instance, and also matches stopped packages so a store app that has
                    // not been launched yet can still receive it.
                    intent.addFlags(
                        Intent.FLAG_ACTIVITY_NEW_TASK
                        | Intent.FLAG_ACTIVITY_CLEAR_TOP);
                    intent.addFlags(Intent.FLAG_INCLUDE_STOPPED_PACKAGES);
                    activity.startActivity(intent);
                } catch (ActivityNotFoundException ignored) {
                    Notifier.showMessage(activity, R.string.message_store_not_found, Notifier.Severity.WARNING);
                }
                break;
            }
        }
    }

    /**
     * Opens the listing of the running app by passing its own package name from ApplicationInfo.
     */
    public static boolean openStoreForThisApp(final Activity activity, final AppStore appStore) {
        return openStoreForPackage(activity, appStore, activity.getApplicationInfo().packageName);
    }

    /**
     * Returns true once startActivity succeeds, and false when no app handles the URL or when the
     * store has no case here.
     */
    public static boolean openStoreForPackage(final Activity activity, final AppStore appStore, final String packageName) {
        switch (appStore) {
            case GOOGLE : {
                try {
                    final Intent intent = new Intent(Intent.ACTION_VIEW);
                    // The resource is a format string whose argument is the package name, so each
                    // listing URL is built per package.
                    intent.setData(Uri.parse(activity.getString(R.string.format_rate_store_google, packageName)));
                    activity.startActivity(intent);
                } catch (ActivityNotFoundException ignored) {
                    Notifier.showMessage(activity, R.string.message_store_not_found, Notifier.Severity.WARNING);
                    return false;
                }
                break;
            }
            case AMAZON : {
                try {
                    final Intent intent = new Intent(Intent.ACTION_VIEW);
                    intent.setData(Uri.parse(activity.getString(R.string.format_rate_store_amazon, packageName)));
                    activity.startActivity(intent);
                } catch (ActivityNotFoundException ignored) {
                    Notifier.showMessage(activity, R.string.message_store_not_found, Notifier.Severity.WARNING);
                    return false;
                }
                break;
            }
            case SAMSUNG : {
                try {
                    final Intent intent = new Intent(Intent.ACTION_VIEW);
                    intent.setData(Uri.parse(activity.getString(R.string.format_rate_store_samsung, packageName)));
                    intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK
                        | Intent.FLAG_ACTIVITY_CLEAR_TOP);
                    // Unlike openStorePage, the stopped-packages flag is added here only when
                    // AppConfig.SDK_VERSION is above HONEYCOMB (API 11).
                    if (AppConfig.SDK_VERSION > Build.VERSION_CODES.HONEYCOMB) {
                        intent.addFlags(Intent.FLAG_INCLUDE_STOPPED_PACKAGES);
                    }
                    activity.startActivity(intent);
                } catch (ActivityNotFoundException ignored) {
                    Notifier.showMessage(activity, R.string.message_store_not_found, Notifier.Severity.WARNING);
                    return false;
                }
                break;
            }
            default : {
                return false;
            }
        }
        return true;
    }

}
