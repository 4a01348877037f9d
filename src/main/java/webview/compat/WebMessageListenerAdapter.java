/*
 * Receives messages from the WebView provider, converts the raw message handler into a
 * WebMessageCompat and passes it, together with a reply proxy, to the app's WebMessageListener.
 */
package webview.compat;

import android.net.Uri;
import android.webkit.WebView;

import androidx.webkit.WebMessageCompat;
import androidx.webkit.WebViewCompat;

import java.lang.reflect.InvocationHandler;

import org.chromium.support_lib_boundary.WebMessageBoundaryInterface;
import org.chromium.support_lib_boundary.WebMessageListenerBoundaryInterface;
import org.chromium.support_lib_boundary.util.BoundaryInterfaceReflectionUtil;

/** Forwards messages posted through the boundary interface to a listener. */
public class WebMessageListenerAdapter
	implements WebMessageListenerBoundaryInterface {

    private WebViewCompat.WebMessageListener listener;

    public WebMessageListenerAdapter(
	    final WebViewCompat.WebMessageListener listener) {
	this.listener = listener;
    }

    @Override
    public String[] getSupportedFeatures() {
	// Feature names this adapter reports to the provider: listener support and array-buffer
	// payloads.
	return (new String[] {
	    "WEB_MESSAGE_LISTENER",
	    "WEB_MESSAGE_ARRAY_BUFFER"
	});
    }

    @Override
    public void onPostMessage(
	final WebView webView,
	final InvocationHandler message,
	final Uri sourceOrigin,
	final boolean isMainFrame,
	final InvocationHandler replyProxy) {

	final WebMessageCompat webMessage =
		WebMessageConverter.toCompatMessage(
			BoundaryInterfaceReflectionUtil.castToSuppLibClass(
				WebMessageBoundaryInterface.class, message));

	// Messages whose payload type toCompatMessage cannot convert are dropped without calling the
	// listener. For the rest, JsReplyProxy.create returns the proxy already attached to the reply
	// handler or makes a new one.
	if (webMessage != null) {
	    final JsReplyProxy jsReplyProxy = JsReplyProxy.create(replyProxy);
	    listener.onPostMessage(webView, webMessage,
                sourceOrigin, isMainFrame, jsReplyProxy);
	}
    }
}
