/*
 * Declares what callers ask of a WebView provider: its supported feature names, a provider-side
 * object for a given WebView, and its statics.
 */
package webview.compat;

import android.webkit.WebView;

import org.chromium.support_lib_boundary.StaticsBoundaryInterface;
import org.chromium.support_lib_boundary.WebViewProviderBoundaryInterface;

/** The calls a WebView provider's factory answers. */
public interface WebViewProviderFactory {

    String[] getSupportedFeatures();

    WebViewProviderBoundaryInterface createWebView(WebView webview);

    StaticsBoundaryInterface getStatics();
}
