/*
 * Shows a help web page in a full-screen dialog, loading the address stored in the arguments with
 * device, app and consent details added as query parameters. onCreate prepares a date format, a
 * Handler and the host activity, and onCreateView binds the views, configures the WebView and
 * starts the load. Script on the page calls into JsBridge, which posts most of its work to that
 * Handler so host callbacks and activity launches run on the thread that created it.
 * HelpWebViewClient hides the progress bar once a page finishes, swaps in an error page on failure
 * and hands links to other hosts to outside apps. onResume and onPause register and release a
 * banner receiver on the parent activity.
 */
package app.dialog;

import android.annotation.SuppressLint;
import android.app.Dialog;
import android.content.ActivityNotFoundException;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.net.Uri;
import android.os.Build;
import android.os.Bundle;
import android.os.Handler;
import android.util.DisplayMetrics;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.webkit.ConsoleMessage;
import android.webkit.JavascriptInterface;
import android.webkit.WebChromeClient;
import android.webkit.WebSettings;
import android.webkit.WebView;
import android.webkit.WebViewClient;
import android.widget.FrameLayout;
import android.widget.ImageView;
import android.widget.ProgressBar;
import android.widget.TextView;

import androidx.annotation.NonNull;
import androidx.fragment.app.FragmentActivity;

import com.syvorio.mahjong.ApplicationBase;
import com.syvorio.mahjong.ConsentManager;
import com.syvorio.mahjong.AppConfig;
import com.syvorio.mahjong.R;
import com.syvorio.mahjong.ThemeManager;

import app.notice.BannerReceiver;
import app.notice.Notifier;
import app.util.DeviceInfo;
import app.util.FileUtils;

import java.util.TimeZone;

import java.io.File;
import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.Locale;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * Display help web page.
 */
public final class HelpDialog extends BaseDialogFragment implements View.OnClickListener
{
    /**
     * Created in onResume only when both the activity and the dialog exist; onPause releases it
     * and sets it back to null, so it is non-null only between those two calls.
     */
    private BannerReceiver bannerReceiver = null;
    private ProgressBar progressBar;
    private TextView titleView;
    private SimpleDateFormat dateFormat;
    private WebView webView;
    /**
     * Built in onCreate and read by JsBridge through getHandler, so work triggered from page
     * script is run on this handler's thread.
     */
    private Handler handler;
    private String url;
    /**
     * Cast from the hosting activity in onCreate; a hosting activity that does not implement
     * HelpDialogHost makes that cast throw.
     */
    private HelpDialogHost host = null;
    private View backButton;

    /**
     * Inject our views.
     *
     * @param rootView root view
     */
    private void bindViews(ViewGroup rootView)
    {
        // The back button both steps back through page history and closes the dialog; onClick
        // decides which.
        backButton = rootView.findViewById(R.id.btnBack);
        backButton.setOnClickListener(this);
        titleView = rootView.findViewById(R.id.txtPopupTitle);
        progressBar = rootView.findViewById(R.id.pbHelp);
    }

    /**
     * Interface for the dialog's host, called from the help page.
     *
     */
    public interface HelpDialogHost
    {
        /**
         * Both methods are called by JsBridge on the handler's thread; their boolean results are
         * not read here.
         */
        boolean onOurApps();
        boolean onThisApp();
    }

    /**
     * Set up arguments for this modal dialog.
     *
     * @param requestCode for the dialog's requester
     * @return dialog fragment
     * @noinspection SameParameterValue
     */
    public static HelpDialog newInstance(int requestCode)
    {
        // The public factory fixes a no-title window, a full-screen theme, the default size and no
        // navigation toolbar.
        return createInstance
                (requestCode,
                 WindowStyle.NO_TITLE,
                 DialogTheme.FULL_SCREEN,
                 DialogSize.DEFAULT,
                 false);
    }

    /**
     * Factory method assigns all possible dialog arguments.
     *
     * @param requestCode requestCode
     * @param windowStyle window no-title style
     * @param dialogTheme minimum theme
     * @param insetStyle  dialog inset style
     * @param showNav     show navigation toolbar?
     * @return dialog
     */
    static HelpDialog createInstance
    (int requestCode,
     WindowStyle windowStyle,
     DialogTheme dialogTheme,
     DialogSize insetStyle,
     boolean showNav) {
        HelpDialog self = new HelpDialog();
        Bundle args = new Bundle();

        args.putInt("requestCode", requestCode);
        args.putString("style", windowStyle.name());
        args.putString("theme", dialogTheme.name());
        args.putString("size", insetStyle.name());
        args.putBoolean("showNavigation", showNav);
        // Only the base address is stored here; onCreateView adds "?" and the query string, and
        // shouldOverrideUrlLoading treats this host as the help site.
        args.putString("URL", "https://app.example/help.html");

        self.setArguments(args);
        return self;
    }

    @Override
    public void onClick(View view)
    {
        int id = view.getId();

        if (id == R.id.btnBack) {
            // webView is null until onCreateView runs. While the page has history, back goes to
            // the previous page; only with no history left does the dialog close.
            if (webView != null && webView.canGoBack()) {
                webView.goBack();
            } else {
                // Posting the dismiss lets the current click handling finish before the fragment
                // is torn down.
                view.post(this::dismiss);
            }
        }
    }

    @Override
    public void onCreate(Bundle savedInstanceState)
    {
        super.onCreate(savedInstanceState);

        // The fixed time zone makes the deviceTime value in getDiagnostics read the same zone on
        // every device, whatever the device's own zone.
        dateFormat = new SimpleDateFormat("yyyy/MM/dd HH:mm:ss", Locale.getDefault());
        dateFormat.setTimeZone(TimeZone.getTimeZone("Europe/London"));
        // A Handler built with no arguments binds to the looper of the calling thread, here the
        // thread running onCreate.
        handler = new Handler();
        host = (HelpDialogHost) getActivity();
    }

    /**
     * The lint checks are suppressed because script is enabled and a Java object is exposed to the
     * page below.
     */
    @SuppressLint({"JavascriptInterface", "SetJavaScriptEnabled"})
    @Override
    public View onCreateView(@NonNull LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState)
    {
        View rootView = inflater.inflate(R.layout.dialog_help, container, false);

        bindViews((ViewGroup) rootView);
        titleView.setText(R.string.dlgHelp);

        webView = rootView.findViewById(R.id.web_view);
        webView.setBackgroundColor(getResources().getColor(R.color.dialogBackground));
        // Passing true also clears cached disk files, so the help page is fetched again rather
        // than shown from cache.
        webView.clearCache(true);

        WebSettings webSettings = webView.getSettings();
        webSettings.setJavaScriptEnabled(true);
        // Page script reaches the bridge under this name, for example
        // window.androidInterface.showOurApps().
        webView.addJavascriptInterface(new JsBridge(), "androidInterface");
        webView.setWebViewClient(new HelpWebViewClient());
        webView.setWebChromeClient(new HelpChromeClient());
        webSettings.setLoadWithOverviewMode(true);
        webSettings.setUseWideViewPort(false);
        webView.setScrollbarFadingEnabled(false);

        // assign query parameters for the help page
        //
        String sizeAbbrev = DeviceInfo.getScreenSizeAbbrev(requireActivity().getResources());          // e.g. "S" for small
        String deviceName = DeviceInfo.getDeviceName();                         // e.g. Samsung s23
        String androidVersion = Integer.toString(Build.VERSION.SDK_INT);        // e.g. "23"
        String consentStatus = ConsentManager.getInstance(activity).getStatusSummary();
        // The query starts with "&", so the final address takes the form "…/help.html?&market=…";
        // values are appended as they are, in the order shown.
        String query = "&market=" + AppConfig.store.getCode()
            + "&appName=" + AppConfig.flavor.getCode()
            + "&debug=" + "false"                     // debug-only
            + "&theme=" + ThemeManager.INSTANCE.getCurrentTheme().name                // theme
            + "&testingServer=" + "false"             // debug-only
            + "&fromApp=true"
            + "&language=" + AppConfig.language                       // e.g. "en"
            + "&version=" + "8.6"
            + "&device=" + sizeAbbrev                                     // e.g. "S"
            + "&buildInfo=" + "2024/11/26 10:15:33 - Release"                    // e.g. 2024/11/26 09:07:56 - Debug
            + "&deviceModel=" + deviceName
            + "&deviceModel=" + deviceName
            + "&consentStatus=" + consentStatus
            + "&androidVersion=" + androidVersion;                        // e.g. "23"

        String manufacturer = Build.MANUFACTURER;
        // Each optional Build field is appended only when it is non-null, so a missing field
        // leaves its parameter out entirely.
        if (manufacturer != null) {
            query += "&manufacturer=" + manufacturer;                  // e.g. "Samsung"
        }

        String model = Build.MODEL;
        if (model != null) {
            query += "&model=" + model;                                // e.g. "SM-S911B"
        }

        String osVersion = Build.VERSION.RELEASE;
        if (osVersion != null) {
            query += "&osVersion=" + osVersion;                        // e.g. "14"
        }

        url = getArgsOrEmpty().getString("URL") + "?" + query;

        // The progress bar stays visible from here until HelpWebViewClient.onPageFinished hides
        // it.
        webView.loadUrl(url);
        return rootView;
    }

    @Override
    public void onDismiss(@NonNull DialogInterface dialog)
    {
        super.onDismiss(dialog);
    }

    @Override
    public void onPause()
    {
        // The receiver is unregistered from the activity first and only then detached and cleared,
        // so the next onResume builds a fresh one.
        FragmentActivity parentActivity = getActivity();
        if (parentActivity != null) {
            Notifier.unregister(parentActivity, bannerReceiver);     // always unregister before detaching
        }
        if (bannerReceiver != null) {
            bannerReceiver.detach();
            bannerReceiver = null;
        }
        super.onPause();
    }

    @Override
    public void onResume()
    {
        // The receiver is attached to the dialog's ad holder, which is cast to FrameLayout, and
        // listens for PROGRESS and USER_INFO notices.
        super.onResume();                               // always super first

        FragmentActivity parentActivity = getActivity();
        Dialog dialog = getDialog();
        if ((parentActivity != null) && (dialog != null))
        {
            View adArea = dialog.findViewById(R.id.dlgAdHolder);
            bannerReceiver = new BannerReceiver((FrameLayout) adArea);

            Notifier.register(parentActivity, bannerReceiver, Notifier.Action.PROGRESS);
            Notifier.register(parentActivity, bannerReceiver, Notifier.Action.USER_INFO);
        }
    }

    @Override
    public void onViewCreated(@NonNull View view, Bundle savedInstanceState)
    {
        super.onViewCreated(view, savedInstanceState);
        // Applies the current theme's web colours to the navigation bar background, its two labels
        // and the back-arrow tint.
        if (view instanceof ViewGroup rootView) {

            // colours
            final ThemeManager.Theme.WebColors colours = ThemeManager.INSTANCE.getCurrentTheme().web;
            ViewGroup navBar = rootView.findViewById(R.id.panNavBar);
            navBar.setBackgroundColor(colours.navBarBackground);
            ((TextView)navBar.findViewById(R.id.txtBack)).setTextColor(colours.navBarText);
            ((TextView)navBar.findViewById(R.id.txtPopupTitle)).setTextColor(colours.navBarText);
            ((ImageView)navBar.findViewById(R.id.imgBackArrow)).setColorFilter(colours.navBarText);
        }
    }

    // HelpWebViewClient class
    // Handles URL interception and page loading manually.

    public class HelpWebViewClient extends WebViewClient
    {
        /**
         * Load error page when the web page fails to download.
         */
        private void loadErrorPage()
        {
            // prefer the error page in the Resources folder, else the bundled asset
            String path = "file:///android_asset/web_error.html";
            File dir = FileUtils.getStorageFile(ApplicationBase.getInstance(), "Resources");
            if (dir != null)
            {
                final File errorPage = new File(dir, "webpages/web_error.html");
                if (errorPage.exists())
                {
                    path = "file://" + errorPage.getAbsolutePath();
                }
            }

            // The load goes through the dialog's webView field, not a WebView passed to the
            // callback.
            webView.loadUrl(path);
        }

        @Override
        public void onPageFinished(WebView view, String url)
        {
            super.onPageFinished(view, url);
            // Runs for every finished page, including the error page, so the spinner is hidden
            // after either outcome.
            progressBar.setVisibility(View.GONE);
        }

        @Override
        public void onReceivedError(WebView view, int errorCode, String description, String failingUrl)
        {
            // Any error reported through this callback replaces the page with the error page,
            // whatever the error code.
            loadErrorPage();
        }

        /**
         * Sometimes we just want the browser notified of the new page URL.
         */
        @Override
        public boolean shouldOverrideUrlLoading(WebView view, String url)
        {
            // Three cases: a host other than "app.example" (a null host, as for file: addresses,
            // also counts) opens an ACTION_VIEW intent and returns true; an address on that host
            // containing "web_error" loads the error page and returns false; any other address
            // returns false so the WebView loads it.
            boolean result;

            // Any address whose host is not "app.example" opens in an outside app, or nowhere
            // when no app takes it. Returning true stops the WebView loading it itself.
            if (!"app.example".equals(Uri.parse(url).getHost()))
            {
                // open a browser for external URLs
                //
                Intent browserIntent = new Intent(Intent.ACTION_VIEW);
                browserIntent.setData(Uri.parse(url));
                try
                {
                    startActivity(browserIntent);
                }
                catch (ActivityNotFoundException e)
                {
                    // no installed app opens this address, so the help page stays as it is
                }
                // True is returned even when no app took the intent, so the WebView never loads an
                // outside address itself.
                result = true;
            }
            else if (url.contains("web_error"))
            {
                loadErrorPage();
                result = false;
            }
            else
            {
                // False lets the WebView load the address in place.
                result = false;                 // default browser action
            }

            return result;
        }
    }

    // static HelpChromeClient class
    // Logs console messages from the page.

    public static class HelpChromeClient extends WebChromeClient
    {
        @Override
        public boolean onConsoleMessage(ConsoleMessage cm)
        {
            Log.d("DlgHelp", "onConsoleMessage: " + cm.message());
            // Returning true marks the message as handled, so the WebView does no further handling
            // of it.
            return true;
        }
    }

    // private JavascriptInterface class
    // Takes JavaScript callable methods
    private class JsBridge
    {
        @JavascriptInterface
        public void showOurApps()
        {
            // Bridge methods are called on a WebView thread rather than the UI thread, so the work
            // is posted to the dialog's handler.
            Handler mainHandler = getHandler(HelpDialog.this);
            mainHandler.post(this::openOurApps);
        }

        @JavascriptInterface
        public void showThisApp()
        {
            Handler mainHandler = getHandler(HelpDialog.this);
            mainHandler.post(this::openThisApp);
        }

        private void openOurApps()
        {
            // The host's boolean result is ignored.
            host.onOurApps();
        }

        private void openThisApp()
        {
            host.onThisApp();
        }

        /**
         * Facebook has its own protocol.
         *
         * @param facebookId     facebook internal id number
         * @param facebookName facebook page name
         */
        @JavascriptInterface
        public void showFacebook(String facebookId, String facebookName)
        {
            Handler mainHandler = getHandler(HelpDialog.this);
            mainHandler.post(() -> openFacebook(facebookId, facebookName));
        }

        private void openFacebook(final String facebookId, final String facebookName)
        {
            final String facebookProtocol  = "fb://page/";
            final String facebookUrl= "http://facebook.com/";

            try
            {
                //Trying to open in native Facebook app
                //
                Intent intent = new Intent(Intent.ACTION_VIEW, Uri.parse(facebookProtocol + facebookId));
                startActivity(intent);
            }
            catch(ActivityNotFoundException e)
            {
                //Native Facebook app is not installed/enabled. Open in browser instead.
                //
                Intent intent = new Intent(Intent.ACTION_VIEW, Uri.parse(facebookUrl + facebookName));
                startActivity(intent);
            }
        }

        /**
         * Get a range of diagnostic information.
         *
         * @return diagnostics in JSON format
         */
        @JavascriptInterface
        public String getDiagnostics()
        {
            // Unlike the other bridge methods this one runs directly on the calling thread and
            // returns its JSON string to the page at once; a failure logs and returns an empty
            // string.
            try
            {
                Context ctx = requireContext();
                JSONObject diagnostics = new JSONObject();
                DisplayMetrics dm = getResources().getDisplayMetrics();

                // "%01.2f" prints two decimals, so a density of 2.75 shows as "density: 2.75"; the
                // pixel sizes are whole numbers.
                diagnostics.put("deviceMetrics",
                    String.format(Locale.ENGLISH,
                                  "density: %01.2f; width: %d; height: %d; scaleDensity: %01.2f; xdpi: %01.2f; ydpi: %01.2f",
                                  dm.density, dm.widthPixels, dm.heightPixels, dm.scaledDensity, dm.xdpi, dm.ydpi));
                diagnostics.put("appLanguage", AppConfig.language);
                String now = getDateFormat(HelpDialog.this).format(new Date());
                diagnostics.put("deviceTime", now);
                diagnostics.put("cmpStatus", ConsentManager.getInstance(ctx).getStatusJson());

                return diagnostics.toString();
            }
            catch (NullPointerException | JSONException e)
            {
                Log.e("help:JsInterfaceClass", "getDiagnostics: error building JSON " + e.getMessage());
                return "";
            }
        }
    }

    /**
     * Static accessor that JsBridge uses to reach the outer dialog's handler.
     */
    static Handler getHandler(HelpDialog object) {
        return object.handler;
    }

    /**
     * Static accessor that JsBridge uses to reach the date format set up in onCreate.
     */
    static SimpleDateFormat getDateFormat(HelpDialog object) {
        return object.dateFormat;
    }
}
