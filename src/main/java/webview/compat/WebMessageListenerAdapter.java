package webview.compat;

import android.net.Uri;
import android.webkit.WebView;

import java.lang.reflect.InvocationHandler;

import org.chromium.support_lib_boundary.WebMessageBoundaryInterface;
import org.chromium.support_lib_boundary.WebMessageListenerBoundaryInterface;

/** Forwards messages posted through the boundary interface to a listener. */
public class WebMessageListenerAdapter
	implements WebMessageListenerBoundaryInterface {

    private j0.e_2.a_2 listener;

    public WebMessageListenerAdapter(
	    final j0.e_2.a_2 listener) {
	this.listener = listener;
    }

    @Override
    public String[] getSupportedFeatures() {
	// A new array is built on every call, so a caller that changes the result cannot affect later
	// calls.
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

	final j0.c_2 webMessage =
		WebMessageConverter.toCompatMessage(
			(WebMessageBoundaryInterface) R2.a_2.a(
				WebMessageBoundaryInterface.class, message));

	// A null message means an unrecognised payload type. It is dropped without creating a reply
	// proxy or calling the listener.
	if (webMessage != null) {
	    final JsReplyProxy jsReplyProxy = JsReplyProxy.create(replyProxy);
	    listener.a(webView, webMessage,
                sourceOrigin, isMainFrame, jsReplyProxy);
	}
    }
}
