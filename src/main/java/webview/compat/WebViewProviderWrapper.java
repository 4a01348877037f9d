package webview.compat;

import android.webkit.WebViewClient;

import androidx.webkit.WebViewCompat;

import org.chromium.support_lib_boundary.WebViewProviderBoundaryInterface;
import org.chromium.support_lib_boundary.util.BoundaryInterfaceReflectionUtil;

/**
 * A thin wrapper: every method forwards straight to boundary.
 */
public class WebViewProviderWrapper {

    WebViewProviderBoundaryInterface boundary;


    /**
     * Creates a WebViewProviderWrapper that delegates to the given boundary interface.
     *
     * @param boundary the instance of the class to be used as a delegate
     */
    public WebViewProviderWrapper(final WebViewProviderBoundaryInterface boundary) {
        this.boundary = boundary;
    }

    /**
     * Registers a listener for messages posted to the given JavaScript object.
     */
    public void addWebMessageListener(final String jsObjectName,
                                      final String[] allowedOriginRules,
                                      final WebViewCompat.WebMessageListener listener) {

	// A new adapter wraps the listener on every call, and it is passed through
	// createInvocationHandlerFor before it crosses the boundary.
	boundary.addWebMessageListener(jsObjectName, allowedOriginRules,
		BoundaryInterfaceReflectionUtil.createInvocationHandlerFor(
			new WebMessageListenerAdapter(listener)));

    }

    /**
     * Returns the provider's WebViewClient.
     */
    public WebViewClient getWebViewClient() {
        return boundary.getWebViewClient();
    }

    /**
     * Removes the listener registered for the given JavaScript object.
     */
    public void removeWebMessageListener(final String jsObjectName) {
        // Removal is keyed only by the JavaScript object name used at registration, not by
        // listener.
        boundary.removeWebMessageListener(jsObjectName);
    }

    /**
     * Mutes or unmutes the audio of the WebView.
     */
    public void setAudioMuted(final boolean muted) {
        boundary.setAudioMuted(muted);
    }


}
