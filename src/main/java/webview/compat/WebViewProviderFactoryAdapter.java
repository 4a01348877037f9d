package webview.compat;

import android.webkit.WebView;

import org.chromium.support_lib_boundary.StaticsBoundaryInterface;
import org.chromium.support_lib_boundary.WebViewProviderBoundaryInterface;
import org.chromium.support_lib_boundary.WebViewProviderFactoryBoundaryInterface;
import org.chromium.support_lib_boundary.util.BoundaryInterfaceReflectionUtil;

/** Adapts a provider factory boundary interface to {@link WebViewProviderFactory}.
 */
public class WebViewProviderFactoryAdapter implements WebViewProviderFactory {
    /**
     * The boundary factory that every call is forwarded to; it is fixed at construction.
     */
    final WebViewProviderFactoryBoundaryInterface delegate;

    /**
     *
     * @param delegate the instance of the class to be used as a delegate
     */
    public WebViewProviderFactoryAdapter(
			final WebViewProviderFactoryBoundaryInterface delegate) {

        this.delegate = delegate;
    }


    @Override
    public String[] getSupportedFeatures() {
        return delegate.getSupportedFeatures();
    }

    @Override
    public WebViewProviderBoundaryInterface createWebView(WebView webview) {
        // The object returned by createWebView is passed to castToSuppLibClass together with the
        // interface class, which casts it to that interface.
        return BoundaryInterfaceReflectionUtil.castToSuppLibClass(
                WebViewProviderBoundaryInterface.class,
                delegate.createWebView(webview));
    }

    @Override
    public StaticsBoundaryInterface getStatics() {
        // Same pattern as createWebView: the raw statics object goes through castToSuppLibClass.
        return BoundaryInterfaceReflectionUtil.castToSuppLibClass(
                StaticsBoundaryInterface.class, delegate.getStatics());
    }
}
