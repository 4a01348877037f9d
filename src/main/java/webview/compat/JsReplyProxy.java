package webview.compat;

import java.lang.reflect.InvocationHandler;
import java.util.concurrent.Callable;

import androidx.webkit.JavaScriptReplyProxy;
import androidx.webkit.internal.WebMessagePayloadAdapter;

import org.chromium.support_lib_boundary.JsReplyProxyBoundaryInterface;
import org.chromium.support_lib_boundary.util.BoundaryInterfaceReflectionUtil;

/**
 * A class for representing a communication coming from a Javascript injected in a page.
 */
public class JsReplyProxy extends JavaScriptReplyProxy {

    private JsReplyProxyBoundaryInterface boundary;

    /**
     * Wraps the given reply proxy boundary interface.
     *
     * @param boundary the boundary interface to wrap.
     */
    public JsReplyProxy(final JsReplyProxyBoundaryInterface boundary) {
        this.boundary = boundary;
    }

    @Override
    public void postMessage(final String message) {
        boundary.postMessage(message);
    }

    @Override
    public void postMessage(final byte[] arrayBuffer) {
        boundary.postMessageWithPayload(BoundaryInterfaceReflectionUtil.createInvocationHandlerFor(
                new WebMessagePayloadAdapter(arrayBuffer)));
    }

    /** Returns the peer of the handler's boundary interface, creating it on first use. */
    public static JsReplyProxy create(final InvocationHandler handler) {
	// boundary is final, so the anonymous Callable below can capture it.
	final JsReplyProxyBoundaryInterface boundary =
		BoundaryInterfaceReflectionUtil
			.castToSuppLibClass(JsReplyProxyBoundaryInterface.class, handler);
	// The Callable builds the wrapper when getOrCreatePeer asks for one. Whatever peer is returned
	// is cast, so it must be a JsReplyProxy.
	return (JsReplyProxy)boundary.getOrCreatePeer(new Callable() {
	    @Override
            public Object call() {
                return new JsReplyProxy(boundary);
            }
	});
    }
}
