package webview.compat;

import androidx.webkit.internal.WebViewGlueCommunicator;

/** The feature names that the installed WebView provider reports. */
public final class FeatureNames {

    private final String[] names;

    private FeatureNames(final String[] names) {
        this.names = names;
    }

    /** Asks the WebView provider for its feature list. */
    public static FeatureNames all() {
        return new FeatureNames(WebViewGlueCommunicator.getFactory().getWebViewFeatures());
    }

    public String[] names() {
        return names;
    }
}
