/*
 * The opening-menu activity binds the menu buttons and colours the title and icons by app flavor.
 * It switches between a Christmas theme (tree background, christmas tile set, looping music, tile
 * rain) and the normal theme, and starts ActivityMahjong after fading in an overlay. A
 * TaskScheduler built in onCreate drives timed prompts through onTaskDue. The prompts are a play
 * reminder, a review request, Christmas offers and a permission check. Dialog results come back
 * through onDialogResult, keyed by the FRG_ codes, and may change preferences and re-theme the
 * screen. Startup tasks wait until both onResume and the first post-layout callback have happened,
 * and they are rerun on return from a game that lasted over five minutes.
 */
package com.syvorio.mahjong;

import android.Manifest;
import android.animation.Animator;
import android.animation.AnimatorListenerAdapter;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.pm.PackageManager;
import android.graphics.Bitmap;
import android.graphics.Color;
import android.graphics.PixelFormat;
import android.graphics.drawable.BitmapDrawable;
import android.media.MediaPlayer;
import android.os.BaseBundle;
import android.os.Bundle;
import android.util.DisplayMetrics;
import android.util.Log;
import android.view.Menu;
import android.view.View;
import android.view.ViewGroup;
import android.view.animation.Animation;
import android.view.animation.AnimationUtils;
import android.widget.Button;
import android.widget.ImageButton;
import android.widget.TextView;

import androidx.core.app.ActivityCompat;
import androidx.core.content.ContextCompat;

import app.game.EntitlementStore;
import app.game.GameVariant;
import app.game.OpeningMenuConsumer;
import app.game.StoreLauncher;
import app.game.TileRainAnimator;

import app.billing.BillingManager;
import app.billing.ItemCache;

import app.dialog.AlertDialogFragment;
import app.dialog.BaseDialogFragment;
import app.dialog.GridSelectorDialog;
import app.dialog.TutorialFragment;
import app.dialog.HelpDialog;
import app.dialog.MessageDialog;
import app.dialog.SettingsDialogFragment;
import app.dialog.ShopDialogFragment;

import app.notice.Notifier;

import app.tiles.Board;

import app.util.BitmapUtils;
import app.util.AdServingPolicy;
import app.util.PopupPlacement;
import app.util.ReviewPrompt;
import app.util.StringUtils;

import app.analytics.Analytics;

import java.util.ArrayList;
import java.util.Calendar;
import java.util.Collection;
import java.util.List;

/**
 * The opening menu of the game. Shows the menu buttons over the game background
 * and starts the game when requested.
 */
public class ActivityOpeningMenu extends BaseActivity implements BaseDialogFragment.DialogCallback,
        TaskScheduler.TaskListener, ItemPopup.ItemListener, HelpDialog.HelpDialogHost {

    /**
     * The only action handled by onMenuAction; its switch has no other branch.
     */
    private enum MenuAction {
        PLAY_GAME
    }

    private static final String TAG = "ActivityOpeningMenu";
    /**
     * Fragment tag used for every dialog this activity shows. It is also passed as the
     * launchedFrom text for purchases made from the shop dialog.
     */
    private static final String FRG_DIALOG = "dialog";

    /**
     * Request codes handed to dialogs and returned as dialogFragId in onDialogResult, whose switch
     * tells dialogs apart by them, so each must stay distinct.
     */
    private static final int FRG_GUIDE = 5;
    private static final int FRG_GET_FULL_MONTY = 8;
    private static final int FRG_CHRISTMAS_ON = 11;
    private static final int FRG_CHRISTMAS_OFF = 12;
    private static final int FRG_SHOW_PLAY_REMINDER = 17;
    private static final int FRG_RATE_APP = 18;
    private static final int FRG_SHOPPER_SHOP = 20;
    private static final int FRG_OPTIONS = 22;
    private static final int FRG_ABOUT = 24;
    private static final int FRG_PERMIT_LOCATION = 25;
    private static final int FRG_AD_PERSONALISE = 28;

    /**
     * Passed to ActivityCompat.requestPermissions and matched in onRequestPermissionsResult. It
     * must be non-zero, because requestPermissionIfNeeded does nothing for code 0.
     */
    private static final int PERMISSIONS_REQUEST_ACCESS_COARSE_LOCATION = 101;

    /**
     * Task ids registered with the scheduler and dispatched in onTaskDue. A task with id
     * TASK_PERMISSION_CHECKING must carry "requestCode" and "permission" extras.
     */
    private static final int TASK_PLAY_REMINDER = 1000;
    private static final int SCHEDULE_ASK_FOR_REVIEW = 1001;
    private static final int TASK_CHRISTMAS_ON = 1005;
    private static final int TASK_CHRISTMAS_OFF = 1006;
    private static final int TASK_PERMISSION_CHECKING = 1007;

    /**
     * Duration of the overlay fade, used for both fading in and fading out.
     */
    private static final long FADE_MILLIS = 250L;

    private TextView statusText;
    private BillingManager billingManager;
    private ViewGroup backgroundContainer;
    private SharedPreferences entitlementPrefs;
    private ConsentManager consentManager;
    private TaskScheduler scheduler;
    /**
     * Drawable chosen by applyXmasTheme and decoded to screen size by updateBackground.
     */
    private int backgroundRes;
    /**
     * True when onCreate got a saved-state bundle, which also marks startup as handled.
     * onWindowFocusChanged later sets it to true after showing the welcome, so it doubles as a
     * welcome-already-shown flag.
     */
    private boolean wasRestored = false;
    /**
     * Last non-empty result of getStoreUrl(), which showWelcome inserts into the welcome text.
     */
    private String storeUrl;
    /**
     * Set when a system permission request is issued and cleared in onRequestPermissionsResult.
     * While it is set, TASK_PERMISSION_CHECKING reports itself unhandled.
     */
    private boolean permissionPending = false;

    /**
     * Non-null only while the Christmas theme is applied on SDK versions above 13. Focus gain
     * starts it and onPause stops it.
     */
    private TileRainAnimator tileRain = null;
    private MediaPlayer musicPlayer = null;
    private boolean musicEnabled = false; // true when the theme song is required
    private boolean xmasApplied = false;  // true when Christmas theme is currently applied
    private View overlayView;
    private final DisplayMetrics displayMetrics = new DisplayMetrics();
    /**
     * startupHandled, windowReady and isResumed together gate tryFinishStartup, so startup tasks
     * run at most once per fresh creation.
     */
    private boolean startupHandled = false;
    private boolean windowReady = false;
    private boolean isResumed = false;
    // far in the future, yet leaves room to add the re-run interval without overflow
    private long pausedAtMillis = 9223372036854475807L;

    @Override
    protected int getLayoutResource() {
        return R.layout.activity_opening_menu;
    }

    /**
     * Called once the view has been laid out for the first time.
     */
    private void onWindowReady() {
        // The runnable is posted to backgroundContainer in onCreate, so it runs after the first
        // layout pass. Startup still waits for isResumed.
        windowReady = true;
        tryFinishStartup();
    }

    private void tryFinishStartup() {
        // onResume and the posted layout callback can arrive in either order; both call here, and
        // whichever completes the condition does the work. The flag is set before the visibility
        // check, so if the activity is not visible at that moment the startup run is skipped
        // rather than retried. Filter 1 is used here and after permission results, filter 2 in
        // onPostResume.
        if (!startupHandled && isResumed && windowReady) {
            startupHandled = true;
            if (isVisibleToUser()) {
                scheduler.runDueFiltered(1);
            }
        }
    }

    /**
     * Starts a new game
     */
    private void startGame() {

        // game_type is written only if absent. Flavors whose parent is MAHJONG_PRO store
        // MAHJONG_GENIUS, and the rest store their parent's name. updateContinueLabel reads the
        // value back with GameType.valueOf, so it has to be a GameType constant name.
        if (!preferences.contains("game_type")) {
            GameVariant flavor = AppConfig.flavor;
            String gameType = (flavor.getParent() == GameVariant.MAHJONG_PRO)
                    ? GameType.MAHJONG_GENIUS.name()
                    : flavor.getParentName();
            preferences.edit()
                    .putString("game_type", gameType)
                    .apply();
        }

        Intent playIntent = new Intent(this, ActivityMahjong.class);
        // Records the launch time so that onPostResume can tell how long the user was away in the
        // game.
        pausedAtMillis = System.currentTimeMillis();
        startActivity(playIntent);

    }

    @SuppressWarnings("ConstantConditions")
    private void applyTextColors() {

        TextView title = findViewById(R.id.dialogTitle);
        GameVariant flavor = AppConfig.flavor;

        // MAHJONG_PRO and POCKET_PRO get a red title; every other flavor gets brown.
        switch (flavor) {
            case MAHJONG_PRO:
            case POCKET_PRO:
                title.setTextColor(getResources().getColor(R.color.material_red_800));
                break;
            default:
                title.setTextColor(getResources().getColor(R.color.material_brown_800));
                break;
        }

        ImageButton menu = findViewById(R.id.settingsMenu);
        ImageButton help = findViewById(R.id.infoMenu);

        // Only these three flavors tint the settings and info icons light grey; other flavors
        // leave the icons untinted.
        switch (flavor) {
            case SHISEN_SHO:
            case POCKET_SHISEN:
            case POCKET_GENIUS:
                menu.setColorFilter(Color.LTGRAY);
                help.setColorFilter(Color.LTGRAY);
                break;
        }
    }

    /**
     * Toggles the Christmas theme when forced or when it no longer matches the preference.
     * @param force whether the theme should be toggled regardless of the preference
     */
    private void applyXmasTheme(boolean force) {

        // With force true the theme flips whatever the preference says. Example: in onCreate
        // xmasApplied is false, so applyXmasTheme(true) applies Christmas. If xmas_theme is false,
        // the non-forced call in onResume sees true != false and flips back to the normal theme.
        if (force || xmasApplied != preferences.getBoolean("xmas_theme", false)) {

            // The assignment flips the flag, and the if then tests the new value, so this branch
            // means the Christmas theme is being turned on.
            if (xmasApplied = !xmasApplied) { // if we're applying it now...

                backgroundRes = R.drawable.tree_bkgd;
                setTileSet("christmas");
                musicEnabled = true;

                // Below this SDK level no tile rain is created, and tileRain stays null for the
                // null checks in onWindowFocusChanged and onPause.
                if (AppConfig.SDK_VERSION > 13) {
                    tileRain = new TileRainAnimator(this,
                            findViewById(R.id.container),
                            findViewById(R.id.buttons));
                }

            } else {

                backgroundRes = R.drawable.logo_bkgd;
                // Restores the tile set backed up by setTileSet before Christmas was applied.
                applyPreferredTileSet();
                musicEnabled = false;

                // Stopped and dropped, so later focus gains do not restart the rain.
                if (tileRain != null) {
                    tileRain.stop();
                    tileRain = null;
                }

            }
        }
    }

    /**
     * Applies the specified tile set and backs up the current tile set preference
     * in the preference file.
     * @param tileSet the tile prefix set to apply in place of "oriental" or "olympics"
     */
    private void setTileSet(String tileSet) {

        // Current tile set, falling back to the default resource string when none is stored.
        String current = getPreference("tile_set", getString(R.string.default_tile_set));
        SharedPreferences.Editor editor = preferences.edit();

        // The backup is written only when absent, so the first recorded set is kept. The christmas
        // set is never saved over the user's own choice this way.
        if (!preferences.contains("preferred_tile_set"))
            editor.putString("preferred_tile_set", current);

        // Only the first "oriental" or "olympics" is replaced, so for example "oriental_large"
        // becomes "christmas_large". A name containing neither word is stored unchanged.
        tileSet = current.replaceFirst("oriental|olympics", tileSet);
        // The backup and the new tile_set are applied together through one editor.
        editor.putString("tile_set", tileSet).apply();

    }

    /**
     * Restores the tile set that was backed up before a theme was applied.
     */
    private void applyPreferredTileSet() {
        // Without a backup, tile_set is left as it is.
        if (preferences.contains("preferred_tile_set")) {
            String preferred = getPreference("preferred_tile_set", getString(R.string.default_tile_set));
            preferences.edit().putString("tile_set", preferred).apply();
        }
    }

    /**
     * Checks whether a certain permission has been granted and, if not, either explains
     * why it is needed or requests it from the system.
     * @param requestCode the code to use in the request and dialog
     * @param permission the name of the permissions to check, in the form
     *      of an {@code android.permission.???} string
     * @param shouldAskWhy whether a dialog explaining the permission may be shown
     *      instead of requesting the permission directly from the system
     * @return whether the permission has to be requested
     */
    private boolean requestPermissionIfNeeded(final int requestCode,
                                              String permission,
                                              boolean shouldAskWhy) {

        // False below API 23, for request code 0, for a null permission, or when the permission is
        // already granted. In each of those cases nothing is shown or requested.
        boolean requesting = (AppConfig.SDK_VERSION >= 23
                && requestCode != 0
                && permission != null
                && ContextCompat.checkSelfPermission(this, permission)
                    != PackageManager.PERMISSION_GRANTED);

        if (requesting) {
            // The explanation path is taken only when the caller allows it and the system reports
            // that a rationale should be shown. Only the coarse-location code has an explanation
            // dialog; any other code is just logged and nothing is requested.
            if (shouldAskWhy && ActivityCompat.shouldShowRequestPermissionRationale(this, permission)) {
                switch (requestCode) {
                    case PERMISSIONS_REQUEST_ACCESS_COARSE_LOCATION:

                        // A "yes" on this dialog returns through onDialogResult, which calls back
                        // here with shouldAskWhy false, so the second pass goes straight to the
                        // system request.
                        AlertDialogFragment
                                .newInstance(FRG_PERMIT_LOCATION,
                                        R.string.title_need_permission,
                                        R.string.dialog_need_permission,
                                        0,
                                        R.string.button_grant,
                                        0,
                                        0,
                                        false)
                                .show(getSupportFragmentManager(), FRG_DIALOG);
                        break;
                    default:
                        Log.d(TAG, "checkPermissions: fell through with request code " + requestCode);
                }
            } else {
                ActivityCompat.requestPermissions(this, new String[]{ permission }, requestCode);
                // Cleared again in onRequestPermissionsResult.
                permissionPending = true;
            }
        }

        // True means a dialog or system request was started, or an unhandled rationale case was
        // logged. TASK_PERMISSION_CHECKING reports this value as handled.
        return requesting;
    }

    /**
     * Returns the start of the Christmas period, 1st December of the current year.
     */
    private long getXmasStartMillis() {
        Calendar calendar = Calendar.getInstance();
        int year = calendar.get(Calendar.YEAR);
        // clear() resets every field, including the time of day, so the result is local midnight
        // on 1 December of the current year.
        calendar.clear();
        calendar.set(year, Calendar.DECEMBER, 1);
        return calendar.getTimeInMillis();
    }

    /**
     * Returns the end of the Christmas period, 6th January of the following year.
     */
    private long getXmasEndMillis() {
        Calendar calendar = Calendar.getInstance();
        int year = calendar.get(Calendar.YEAR);
        calendar.clear();
        // Adding one month to 6 December carries over into 6 January of the next year at local
        // midnight.
        calendar.set(year, Calendar.DECEMBER, 6);
        calendar.add(Calendar.MONTH, 1);
        return calendar.getTimeInMillis();
    }

    /**
     * Reads the stored int for the uid (0 when missing) from EntitlementPreferences and tests its
     * entitlement bit. If that fails and the uid contains dots, each dot-separated part is tried
     * in turn, stopping at the first entitled one. Example: "a.b" checks "a.b", then "a", then
     * "b".
     */
    private boolean isEntitled(String uid) {

        int entitlement = entitlementPrefs.getInt(uid, 0);
        boolean entitled = EntitlementStore.hasEntitlementBit(entitlement);

        if (!entitled && uid.indexOf('.') != -1) {
            String[] split = uid.split("\\.");
            for (String subUid : split) {
                entitlement = entitlementPrefs.getInt(subUid, 0);
                entitled = EntitlementStore.hasEntitlementBit(entitlement);
                if (entitled) break;
            }
        }

        return entitled;

    }

    /**
     * Hides the overlay with optional animation
     * @param animate whether or not the hiding should be animated
     */
    private void hideOverlay(boolean animate) {

        // Cancels any running fade and drops its listener first, so an earlier fade cannot set
        // visibility after this call. A fade-in's withEndAction runs only when the animation
        // completes, so cancelling here also stops a pending startGame.
        overlayView.animate()
                .setListener(null)
                .cancel();

        // Hidden at once; the alpha is left as it is, which is why the fade-in paths reset alpha
        // to 0 before showing.
        if (!animate) {
            overlayView.setVisibility(View.GONE);
        } else {
            // Made visible so the fade from the current alpha down to 0 can be seen.
            overlayView.setVisibility(View.VISIBLE);
            overlayView.animate()
                    .setDuration(FADE_MILLIS)
                    .alpha(0)
                    .setListener(new AnimatorListenerAdapter() {
                        @Override
                        public void onAnimationEnd(Animator animation) {
                            super.onAnimationEnd(animation);
                            // GONE after the fade, so the overlay stops taking clicks.
                            overlayView.setVisibility(View.GONE);
                        }
                    });
        }
    }

    /**
     * Entry point for callbacks outside this class; hides the overlay, fading it out when animate
     * is true.
     */
    public static void hideOverlayStatic(final ActivityOpeningMenu activity,
                                         Boolean animate) {
        // animate is unboxed in hideOverlay, so it must not be null.
        activity.hideOverlayAnimated(animate);
    }

    private void hideOverlayAnimated(Boolean animate) {
        hideOverlay(animate);
    }

    private void bindViews() {

        // Must run before applyXmasTheme, hideOverlay or updateBackground use these views, which
        // is why onCreate calls it first.
        backgroundContainer = findViewById(R.id.container);
        statusText = findViewById(R.id.dialogStatus);
        overlayView = findViewById(R.id.overlay);

        // The overlay's listener swallows taps while it is shown, for example during the fade
        // before a game starts.
        overlayView.setOnClickListener((overlay) -> {
            onOverlayClick(overlay);
        });

        // Only the direct Button and ImageButton children of these two containers are wired to
        // onClick.
        bindClickListeners(findViewById(R.id.buttons), this::onClick);
        bindClickListeners(findViewById(R.id.menu), this::onClick);

    }

    // Consumes clicks so they don't reach the views beneath the overlay
    private static void onOverlayClick(View v) {
    }

    private void onHelpClicked() {
        HelpDialog
                .newInstance(FRG_ABOUT)
                .show(getSupportFragmentManager(), FRG_DIALOG);
    }

    /**
     * Calls {@link #startGame()} for {@link MenuAction#PLAY_GAME} after fading in the overlay;
     * no other actions are currently supported.
     * @throws NullPointerException if {@code action} is {@code null}
     */
    private void onMenuAction(MenuAction action) {
        // Passing null throws NullPointerException when the switch reads the enum.
        switch (action) {
            case PLAY_GAME:

                // Starts from fully transparent, whatever alpha a previous fade left.
                overlayView.setAlpha(0);
                overlayView.setVisibility(View.VISIBLE);
                // startGame runs only if the fade completes; hideOverlay or fadeInOverlay
                // cancelling it first skips the launch.
                overlayView
                        .animate()
                        .setDuration(FADE_MILLIS)
                        .alpha(1)
                        .withEndAction(this::startGame);

                break;
        }
    }

    private void showPurchaseDialog() {
        // When ads are not personalisable, the grid selector opens; its result arrives as
        // FRG_GET_FULL_MONTY. Otherwise the personalise-ads prompt is shown, and its "yes" result
        // leads to showPrivacyOptions.
        AdServingPolicy.Status consentInfo = consentManager.getAdServingStatus();

        if (!consentInfo.isPersonalisable()) {
            GridSelectorDialog.newInstance(
                    FRG_GET_FULL_MONTY,
                    AppConfig.flavor.getParentName())
                    .show(getSupportFragmentManager(), FRG_DIALOG);
        } else {
            new AlertDialogFragment.Builder(FRG_AD_PERSONALISE)
                    .setTitle(R.string.title_personalise_ads)
                    .setBody(R.string.dialog_personalise_ads)
                    .setYesButton(R.string.button_continue)
                    .setNoButton(R.string.button_cancel)
                    .setButtonBarDelay(2.5f)
                    .setAccentPositiveButton(true)
                    .build().show(getSupportFragmentManager(), FRG_DIALOG);
        }
    }

    @SuppressWarnings("deprecation")
    private void updateBackground() {
        // The background is decoded to the screen size captured in onCreate. RGB_565 uses two
        // bytes per pixel instead of four, at the cost of alpha. This runs on every onResume and
        // after each theme change.
        BitmapDrawable background =
                new BitmapDrawable(null,
                        BitmapUtils.decodeFitResource(this, backgroundRes,
                                displayMetrics.widthPixels,
                                displayMetrics.heightPixels,
                                Bitmap.Config.RGB_565));
        backgroundContainer.setBackground(background);
    }

    /**
     * Sets the supplied OnClickListener for each button or image button contained
     * in the specified container.
     * @param container the container to process
     * @param listener the OnClickListener instance to set for each button in view
     */
    private void bindClickListeners(View container, View.OnClickListener listener) {
        // Only direct children are visited; nested groups are skipped, and a non-ViewGroup
        // container is ignored.
        if (container instanceof ViewGroup) {
            ViewGroup group = (ViewGroup) container;
            for (int i = 0; i < group.getChildCount(); i++) {
                View child = group.getChildAt(i);
                if (child instanceof Button
                        || child instanceof ImageButton) {
                    child.setOnClickListener(listener);
                }
            }
        }
    }

    /**
     * Refreshes the buttons and labels that show progress
     */
    private void refreshLabels() {
        updateContinueLabel();
        refreshPlaceholder();
    }

    /**
     * Shows "continue" on the play button when the last played board has a saved game,
     * otherwise "start".
     */
    private void updateContinueLabel() {

        // Defaults are MAHJONG_GENIUS and STANDARD. valueOf throws IllegalArgumentException if a
        // stored name is not a constant of its enum.
        GameType lastPlayed = GameType.valueOf(getPreference("game_type", "MAHJONG_GENIUS"));
        SharedPreferences savedGames = lastPlayed.getSavedState(this,
                ActivityMahjong.GameMode.valueOf(getPreference("game_mode", "STANDARD")));
        String uid = lastPlayed.getLastPlayed(this);
        boolean isSavedGame = false;

        // No last-played uid, an unknown board, or no saved entry under the board's hash id all
        // give the "start" label.
        if (uid != null) {
            Board board = Board.getBoard(uid);
            isSavedGame = board != null && savedGames.contains(board.getHashId());
        }

        ((TextView) findViewById(R.id.optionNewOrContinue))
                .setText(isSavedGame
                        ? R.string.option_continue
                        : R.string.option_start);

    }

    private void refreshPlaceholder() {
    }

    /**
     * Convenience method that returns {@code true} if the method
     * {@link ConsentManager#getAdServingStatus()} returns
     * {@link app.util.AdServingPolicy.Status#CANNOT_REQUEST}.
     * @return whether ads cannot be requested
     */
    private boolean cannotRequestAds() {
        // Also used in onCreate to set the purchaser and has_ads analytics properties.
        return consentManager.getAdServingStatus()
                .is(AdServingPolicy.Status.CANNOT_REQUEST);
    }

    /**
     * Displays an overflow menu from the specified anchor
     * @param anchor the anchor to use for the popup menu
     */
    private void showOverflowMenu(View anchor) {

        List<ItemPopup.MenuItem> itemList = new ArrayList<>();

        // The "No ads" entry appears only when the consent status says ads cannot be requested.
        if (cannotRequestAds()) {
            itemList.add(new ItemPopup.IconItem(ItemPopup.MenuLevel.FIXED,
                    R.string.menu_no_ads,
                    R.drawable.ic_block_black_24dp));
            ItemCache inventory = ItemCache.getInstance();
            inventory.getDetails("no_ads", 0);
        }
        itemList.add(new ItemPopup.IconItem(ItemPopup.MenuLevel.FIXED,
                R.string.menu_about,
                R.drawable.ic_info_outline_black_24dp));
        // The privacy entry is shown only when the consent form is required, matching the
        // showPrivacyOptions branch in onItemClicked.
        if (consentManager.isConsentFormRequired())
            itemList.add(new ItemPopup.IconItem(ItemPopup.MenuLevel.FIXED,
                    R.string.menu_privacy_pref,
                    R.drawable.ic_security_black_24dp));
        itemList.add(new ItemPopup.MoreItem(ItemPopup.MenuLevel.FIXED));
        itemList.add(new ItemPopup.IconItem(ItemPopup.MenuLevel.FIXED,
                R.string.menu_settings,
                R.drawable.ic_settings_black_24dp));

        // This activity is the listener. onItemClicked matches each item's id against the same
        // string resource ids used here.
        ItemPopup overflowMenu = new ItemPopup(itemList, this);
        overflowMenu.show(anchor, PopupPlacement.AUTO);

    }

    private void showPrivacyOptions() {
        // The overlay covers the menu while the consent flow runs. It stays up until hidden, for
        // example by hideOverlayStatic or the next onResume.
        fadeInOverlay();
        consentManager.checkAndRequestPrivacyOptions(
                this, new OpeningMenuConsumer(this));
    }

    /**
     * Fades the overlay in over the standard animation time
     */
    private void fadeInOverlay() {
        // Cancels an earlier fade and its listener, so a pending fade-out cannot set the overlay
        // to GONE partway through this fade-in.
        overlayView.animate()
                .setListener(null)
                .cancel();
        overlayView.setAlpha(0);
        overlayView.setVisibility(View.VISIBLE);
        overlayView.animate()
                .setDuration(FADE_MILLIS)
                .alpha(1);
    }

    /**
     * Displays the shop dialog
     */
    private void showShopDialog() {
        // The chosen product comes back through onDialogResult as FRG_SHOPPER_SHOP.
        ShopDialogFragment.newInstance(FRG_SHOPPER_SHOP)
                .show(getSupportFragmentManager(), FRG_DIALOG);
    }

    /**
     * Starts the purchase of a product unless billing is unavailable or the product
     * is already owned.
     * @param sku the product id of the item that the user wants to buy
     * @param launchedFrom where the purchase was requested from
     * @see BillingManager
     */
    public void purchaseProduct(String sku, String launchedFrom) {
        // There are three outcomes: a billing-disabled warning, a purchase launch, or an
        // already-bought notice.
        if (!billingManager.isConnected()) {
            Notifier.showMessage(this, R.string.alert_billing_disabled, Notifier.Severity.WARNING);
        } else if (!isEntitled(sku)) {
            // Entitlement is checked on the plain sku, but the purchase is launched with the id
            // returned by appendUid.
            AppCatalogue catalogue = AppCatalogue.getInstance(this);
            String uid = catalogue.appendUid(sku);
            billingManager.launchPurchase(this, uid, 0, 0, launchedFrom,"");
        } else Notifier.showMessage(this, R.string.alert_already_bought, Notifier.Severity.INFO);
    }

    /**
     * Sets the window's pixel format to RGBA_8888.
     */
    @Override
    public void onAttachedToWindow() {
        super.onAttachedToWindow();
        // Requests a 32-bit window format for the background and animations.
        getWindow().setFormat(PixelFormat.RGBA_8888);
    }

    /**
     * Ids not listed here are ignored.
     */
    public void onClick(View view) {
        int id = view.getId();
        if (id == R.id.settingsMenu) {
            showOverflowMenu(view);
        } else if (id == R.id.infoMenu) {
            onHelpClicked();
        } else if (id == R.id.optionNewOrContinue) {
            onMenuAction(MenuAction.PLAY_GAME);
        } else if (id == R.id.optionUpgrade) {
            showPurchaseDialog();
        } else if (id == R.id.optionGuide) {
            TutorialFragment.newInstance(FRG_GUIDE).show(getSupportFragmentManager(), FRG_DIALOG);
        }
    }

    /**
     * {@inheritDoc}
     */
    @SuppressWarnings("deprecation")
    @Override
    public void onCreate(Bundle savedInstanceState) {

        super.onCreate(savedInstanceState);
        // A non-null bundle means the activity is being recreated; startup tasks and the welcome
        // message are then skipped.
        wasRestored = savedInstanceState != null;
        // Screen size used by updateBackground to decode the background bitmap.
        getWindowManager().getDefaultDisplay().getMetrics(displayMetrics);
        entitlementPrefs = getSharedPreferences("EntitlementPreferences", Context.MODE_PRIVATE);
        consentManager = ConsentManager.getInstance(this);
        // The review task repeats with twice this interval, that is twice EIGHTEEN_HOURS. The
        // Christmas tasks start at the times computed for the current year.
        long interval = TaskScheduler.EIGHTEEN_HOURS;
        scheduler = new TaskScheduler(this, this, false)
                .scheduleOnce(TASK_PLAY_REMINDER, interval, TaskScheduler.ONE_DAY)
                .scheduleRepeating(SCHEDULE_ASK_FOR_REVIEW, TaskScheduler.ONE_WEEK, interval * 2L, 2)
                .scheduleRepeating(TASK_CHRISTMAS_ON, getXmasStartMillis(), -2L, 1)
                .scheduleRepeating(TASK_CHRISTMAS_OFF, getXmasEndMillis(), -2L, 1);

        if (AppConfig.SDK_VERSION >= 23 && AppConfig.SDK_VERSION != 26) {
            cannotRequestAds();
        }

        // Views are bound before theming because applyTextColors and applyXmasTheme look up views
        // and build the tile rain on them.
        bindViews();
        applyTextColors();
        applyXmasTheme(true);

        // Boards are loaded before refreshLabels, since updateContinueLabel looks boards up by
        // uid.
        Board.loadAllBoards(this, AppConfig.flavor,
                getResources().getStringArray(R.array.BoardLayouts));
        billingManager = BillingManager.getInstance(this);
        Analytics analytics = Analytics.getInstance(this);
        analytics.setUserProperty("market", AppConfig.store.getStoreName());
        // purchaser and has_ads are always opposite strings, "true" or "false".
        analytics.setUserProperty("purchaser", String.valueOf(!cannotRequestAds()));
        analytics.setUserProperty("has_ads", String.valueOf(cannotRequestAds()));
        refreshLabels();
        // A restored activity counts startup as done. Otherwise onWindowReady is posted so it runs
        // after the first layout.
        startupHandled = wasRestored;
        if (!startupHandled)
            backgroundContainer.post(this::onWindowReady);

    }

    @Override
    protected void onSaveInstanceState(Bundle outState) {
        // Adds nothing; the non-null bundle on recreation is enough for onCreate to set
        // wasRestored.
        super.onSaveInstanceState(outState);
    }

    /**
     * {@inheritDoc}
     */
    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        return super.onCreateOptionsMenu(menu);
    }

    /**
     * {@inheritDoc}
     */
    @Override
    public boolean onPrepareOptionsMenu(Menu menu) {
        return super.onPrepareOptionsMenu(menu);
    }

    /**
     * {@inheritDoc}
     */
    @Override
    public void onStart() {
        super.onStart();
    }

    /**
     * {@inheritDoc}
     */
    @Override
    public void onRestart() {
        super.onRestart();
    }

    /**
     * Runs the due tasks again when the user returns from a game that lasted
     * longer than five minutes.
     */
    @Override
    protected void onPostResume() {
        super.onPostResume();
        long now = System.currentTimeMillis();
        // 300000 ms is five minutes since startGame. The sentinel plus 300000 is exactly
        // Long.MAX_VALUE, so when no game was started the sum cannot overflow and the test is
        // false.
        if (pausedAtMillis + 300000L < now) {
            scheduler.runDueFiltered(2);
        }
        // Reset to the sentinel, so a resume that did not follow a game launch does not rerun
        // tasks.
        pausedAtMillis = 9223372036854475807L;
    }

    /** {@inheritDoc} */
    @Override
    public void onResume() {

        super.onResume();
        // Set before tryFinishStartup, which needs it, and read by showWelcome.
        isResumed = true;
        // Brings the theme back in line with xmas_theme, undoing the forced toggle from onCreate
        // when the preference is off.
        applyXmasTheme(false);
        // Creates the player without playing; onWindowFocusChanged starts it.
        startMusic(false);
        // Refreshes the continue/start label after a game may have saved or finished a board.
        refreshLabels();

        if (!startupHandled)
            tryFinishStartup();

        updateBackground();
        // Instantly hides the overlay left up from launching a game.
        hideOverlay(false);
    }

    /**
     * Stops and releases the {@link MediaPlayer} if there is one. The reference is set
     * to null and can be recreated by calling {@link #startMusic(boolean)}
     */
    private void stopMusic() {
        if (musicPlayer != null) {
            // Paused and released, then the reference is cleared so later null checks skip it.
            musicPlayer.pause();
            musicPlayer.release();
            musicPlayer = null;
        }
    }

    /**
     * Starts the christmas carols
     * @param playNow whether the song should start playing immediately
     */
    private void startMusic(boolean playNow) {
        // music_required defaults to true. A new player is created on each call while the
        // Christmas music is enabled.
        if (musicEnabled && preferences.getBoolean("music_required", true)) {
            musicPlayer = MediaPlayer.create(this, R.raw.hark_the_angels);
            musicPlayer.setLooping(true);
            // With playNow false, playback waits for the next window focus gain.
            if (playNow) musicPlayer.start();
        }
    }

    /** {@inheritDoc} */
    @Override
    public void onPause() {

        // Cleared first so showWelcome and tryFinishStartup do nothing while paused.
        isResumed = false;
        stopMusic();

        // Stopped but kept, so focus gain can start it again.
        if (tileRain != null)
            tileRain.stop();

        // Removes the welcome animation that fillAfter would otherwise keep applied.
        statusText.clearAnimation();
        super.onPause();

    }

    /**
     * {@inheritDoc}
     */
    @Override
    public void onStop() {
        super.onStop();
    }

    /**
     * {@inheritDoc}
     */
    @Override
    public void onDestroy() {

        // Releases a player that is still held.
        if (musicPlayer != null) {
            musicPlayer.release();
            musicPlayer = null;
        }

        super.onDestroy();
        AppConfig.AppFlags.setEnabled(false);
    }

    /// {@inheritDoc}
    @Override
    public void onActivityResult(int requestCode, int responseCode, Intent data) {
        super.onActivityResult(requestCode, responseCode, data);
    }

    @Override
    public void onRequestPermissionsResult(int requestCode, String[] permissions, int[] grantResults) {
        super.onRequestPermissionsResult(requestCode, permissions, grantResults);
        if (requestCode == PERMISSIONS_REQUEST_ACCESS_COARSE_LOCATION) {
            // both arrays are empty when the request was interrupted
            String permission = permissions.length > 0 ? permissions[0] : "";
            if (grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
                Log.i(TAG, "onRequestPermissionsResult: Permission \"" + permission + "\" granted");
            } else {
                Log.i(TAG, "onRequestPermissionsResult: Permission \"" + permission + "\" not granted");
            }
        }
        // Due tasks are run again with filter 1 after every permission result, not only the
        // coarse-location one.
        if (isVisibleToUser()) {
            scheduler.runDueFiltered(1);
        }
        // Cleared so later task runs can handle TASK_PERMISSION_CHECKING again.
        permissionPending = false;
    }

    /**
     * Shows a welcome message
     * @param country the text to insert into the welcome message
     */
    private void showWelcome(String country) {

        // Shown only while resumed and with non-empty text.
        if (isResumed && country != null && !country.isEmpty()) {

            String display = getString(R.string.welcome_user, country);
            statusText.setText(display);
            Animation showWelcome = AnimationUtils.loadAnimation(this, R.anim.scale_up);
            // fillAfter keeps the scaled-up end state until onPause clears the animation.
            showWelcome.setFillAfter(true);
            statusText.startAnimation(showWelcome);

        }
    }

    /**
     * {@inheritDoc}. Sets in motion the welcome message display and starts the
     * tile animation and music if necessary.
     * @param hasFocus {@inheritDoc}
     */
    @Override
    public void onWindowFocusChanged(boolean hasFocus) {

        super.onWindowFocusChanged(hasFocus);

        if (hasFocus) {

            // Restarts the tile rain stopped in onPause.
            if (tileRain != null) tileRain.start();

            // Plays only a player that startMusic has already created, and only while music is
            // enabled and required.
            if (musicEnabled && preferences.getBoolean("music_required", true)
                    && musicPlayer != null) {
                musicPlayer.start();
            }

            // storeUrl is assigned inside the condition. Setting wasRestored afterwards means the
            // welcome appears once per fresh creation and never after a restore.
            if (!wasRestored && StringUtils.isNotEmpty(storeUrl = getStoreUrl())) {
                wasRestored = true;
                showWelcome(storeUrl);
            }

        }
    }

    /** {@inheritDoc} */
    @Override
    public void onItemsChanged(Collection items) {}

    /** {@inheritDoc} */
    @Override
    public void onItemClicked(ItemPopup.MenuItem item) {

        // Item ids are the string resource ids given in showOverflowMenu; unmatched ids do
        // nothing.
        int itemId = item.getId();

        if (itemId == R.string.menu_no_ads) {
            purchaseProduct("no_ads", "Menu");
        } else if (itemId == R.string.menu_about) {
            onHelpClicked();
        } else if (itemId == R.string.menu_privacy_pref) {
            showPrivacyOptions();
        } else if (itemId == R.string.menu_settings) {
            SettingsDialogFragment
                    .newInstance(FRG_OPTIONS)
                    .show(getSupportFragmentManager(), FRG_DIALOG);
        }

    }

    /** {@inheritDoc} */
    @Override
    public boolean onThisApp() {
        // Always returns true, which onDialogResult relies on when the review prompt is accepted.
        StoreLauncher.openStoreForThisApp(this, AppConfig.store);
        return true;
    }

    /**
     * {@inheritDoc}
     */
    @Override
    public boolean onOurApps() {
        StoreLauncher.openStorePage(this, AppConfig.store);
        return true;
    }

    /**
     * Starts or stops the music when the settings dialog reports a change of the music state.
     * @param requestCode {@inheritDoc}
     * @param params {@inheritDoc}
     */
    @Override
    public void onDialogAction(int requestCode, Bundle params) {
        // Only the settings dialog's musicState changes are acted on. startMusic still checks
        // musicEnabled and music_required.
        if (requestCode == FRG_OPTIONS && params.containsKey("musicState")) {
            boolean turnOn = params.getBoolean("musicState");
            if (turnOn) startMusic(true);
            else stopMusic();
        }
    }

    /**
     * {@inheritDoc}
     * @param requestCode {@inheritDoc}
     */
    @Override
    public void onDialogShown(int requestCode) {
    }

    /**
     * Callback method fired by dialogs to respond to the user's selection.
     *
     * @param dialogFragId {@inheritDoc}
     * @param result {@inheritDoc}
     */
    @Override
    public void onDialogResult(int dialogFragId, Bundle result) {

        switch(dialogFragId) {

            case FRG_GET_FULL_MONTY:

                // Choosing purchase opens the shop; any other answer starts the game.
                if (result.getBoolean("purchase", false)) {
                    showShopDialog();
                } else {
                    onMenuAction(MenuAction.PLAY_GAME);
                }

                break;

            case FRG_SHOPPER_SHOP:

                // The shop returns the product id under "uid". A missing id is ignored.
                if (result.containsKey("purchase")) {
                    String sku = result.getString("uid");
                    if (sku != null) purchaseProduct(sku, FRG_DIALOG);
                }

                break;

            case FRG_OPTIONS: {

                // The user might have changed the preferred Christmas theme
                if (xmasApplied != preferences.getBoolean("xmas_theme", false)) {
                    // The check above found a mismatch, so this call flips the theme. The
                    // background and music then follow the new xmasApplied value.
                    applyXmasTheme(false);
                    updateBackground();
                    if (xmasApplied) startMusic(true);
                    else stopMusic();
                }

                applyImmersiveMode();

                break;
            }

            // On "yes" the system request is made directly and the case breaks. Without "yes" it
            // falls through, and the FRG_AD_PERSONALISE check on the same key is also false, so
            // nothing more happens.
            case FRG_PERMIT_LOCATION:

                if (result.containsKey("yes")) {
                    requestPermissionIfNeeded(
                            PERMISSIONS_REQUEST_ACCESS_COARSE_LOCATION,
                            Manifest.permission.ACCESS_COARSE_LOCATION,
                            false);
                    break;
                }

                /* fall through */

            case FRG_AD_PERSONALISE:

                if (result.containsKey("yes")) {
                    showPrivacyOptions();
                }

                break;

            case FRG_CHRISTMAS_ON: {

                // The preference is stored first so that applyXmasTheme(false) sees the mismatch
                // and applies the theme. The player is created paused.
                if (result.getBoolean("yes")) {
                    preferences.edit()
                            .putBoolean("xmas_theme", true)
                            .apply();
                    applyXmasTheme(false);
                    updateBackground();
                    startMusic(false);
                }

                break;
            }

            case FRG_CHRISTMAS_OFF: {

                // Mirror of the case above: the stored false makes applyXmasTheme(false) revert to
                // the normal theme, and the player is released.
                if (result.getBoolean("yes")) {
                    preferences.edit()
                            .putBoolean("xmas_theme", false)
                            .apply();
                    applyXmasTheme(false);
                    updateBackground();
                    stopMusic();
                }

                break;
            }

            case FRG_SHOW_PLAY_REMINDER:

                // Accepting the reminder opens this app's store page.
                if (result.containsKey("yes")) {
                    onThisApp();
                }

                break;

            case FRG_RATE_APP:

                // "Don't ask" cancels the review task whatever else was chosen. Accepting also
                // cancels it and logs share_review, since onThisApp always returns true.
                boolean disablePrompt = result.getBoolean("dontAsk", false);
                if (disablePrompt) {
                    scheduler.cancelTask(SCHEDULE_ASK_FOR_REVIEW);
                }

                if (result.containsKey("yes")
                        && onThisApp()) {
                    scheduler.cancelTask(SCHEDULE_ASK_FOR_REVIEW);
                    Analytics.getInstance(this).logEvent("share_review", null);
                }

                break;

        }

    }

    /**
     * {@inheritDoc}
     */
    @Override
    public void onDialogCancelled(int requestCode) {}

    /**
     * {@inheritDoc}
     */
    @Override
    public boolean onTaskDue(TaskScheduler.Task task) {

        // True unless a case below sets it false; the value is returned to the scheduler.
        boolean handled = true;

        switch (task.getId()) {

            case TASK_PLAY_REMINDER: {

                AppCatalogue catalog = AppCatalogue.getInstance(this);
                // The reminder is shown only when the catalogue version exceeds 77; a null
                // catalogue counts as version 0.
                int version = (catalog != null) ? catalog.getVersion() : 0;

                if (version > 77) {

                    AlertDialogFragment alertDialogFragment = AlertDialogFragment.newInstance(
                            FRG_SHOW_PLAY_REMINDER,
                            R.string.title_achievement_unlocked,
                            R.string.dialog_share_app_review,
                            0,
                            R.string.cta_positive_review,
                            R.string.button_cancel,
                            0,
                            false);

                    alertDialogFragment.setEmphasised(true);
                    alertDialogFragment.show(getSupportFragmentManager(), FRG_DIALOG);

                } else handled = false;

                break;
            }

            case SCHEDULE_ASK_FOR_REVIEW:

                // The review prompt is gated by ReviewPrompt's eligibility check; when not
                // eligible the task is reported unhandled.
                if (ReviewPrompt.isEligible(this)) {

                    AlertDialogFragment dialog = AlertDialogFragment.newInstance(
                            FRG_RATE_APP,
                            R.string.title_rate_this_app,
                            R.string.dialog_rate_this_app,
                            0,
                            R.string.button_rate_this_app,
                            R.string.button_cancel,
                            0, true);

                    dialog.show(getSupportFragmentManager(), FRG_DIALOG);

                } else handled = false;

                break;

            case TASK_CHRISTMAS_ON: {

                // Only premium flavors are offered the theme. The task counts as handled even
                // outside December, when no dialog appears.
                if (AppConfig.flavor.isPremium()) {
                    Calendar christmas = Calendar.getInstance();
                    if (christmas.get(Calendar.MONTH) == Calendar.DECEMBER
                            && !preferences.getBoolean("xmas_theme", false)) {
                        MessageDialog.newInstance(FRG_CHRISTMAS_ON,
                                R.string.alert_ready_for_christmas,
                                R.string.dialog_ready_for_christmas,
                                R.string.dialog_ready_for_christmas_tap,
                                0,
                                R.string.button_enable,
                                R.string.button_cancel,
                                0)
                                .show(getSupportFragmentManager(), FRG_DIALOG);
                    }
                } else handled = false;

                break;
            }

            case TASK_CHRISTMAS_OFF: {

                // The switch-off offer appears only outside December and only while xmas_theme is
                // on.
                if (AppConfig.flavor.isPremium()) {
                    Calendar christmas = Calendar.getInstance();
                    if (christmas.get(Calendar.MONTH) != Calendar.DECEMBER
                            && preferences.getBoolean("xmas_theme", false)) {
                        MessageDialog.newInstance(FRG_CHRISTMAS_OFF,
                                R.string.alert_material_good_times,
                                R.string.dialog_material_good_times,
                                R.string.dialog_material_good_times_tap,
                                0,
                                R.string.button_disable,
                                R.string.button_cancel,
                                0)
                                .show(getSupportFragmentManager(), FRG_DIALOG);
                    }
                } else handled = false;

                break;
            }

            case TASK_PERMISSION_CHECKING: {

                // Deferred while an earlier system request is still waiting for its result.
                if (permissionPending) {
                    handled = false; // still pending response
                } else {
                    BaseBundle extras = task.getExtras();
                    // Missing extras read as 0 and null, for which requestPermissionIfNeeded
                    // returns false and the task stays unhandled.
                    handled = requestPermissionIfNeeded(extras.getInt("requestCode"),
                            extras.getString("permission"), true);
                }

                break;
            }

            default:
                // Unknown task ids are reported as unhandled.
                handled = false;

        }

        return handled;

    }

}
