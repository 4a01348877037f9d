/*
 * Presents a WebView boundary message port as a WebMessagePortCompat. Outgoing messages and
 * callbacks are each wrapped in an androidx adapter and turned into an invocation handler before
 * they reach the port. getInvocationHandler recovers the handler behind the port proxy so that
 * getFrameworkPort can convert it to a framework port.
 */
package webview.compat;

import android.os.Handler;
import android.webkit.WebMessagePort;

import java.lang.reflect.InvocationHandler;
import java.lang.reflect.Proxy;

import androidx.webkit.WebMessageCompat;
import androidx.webkit.WebMessagePortCompat;
import androidx.webkit.internal.WebMessageAdapter;
import androidx.webkit.internal.WebMessageCallbackAdapter;
import androidx.webkit.internal.WebViewGlueCommunicator;

import org.chromium.support_lib_boundary.WebMessagePortBoundaryInterface;
import org.chromium.support_lib_boundary.util.BoundaryInterfaceReflectionUtil;

public class WebMessagePortAdapter extends WebMessagePortCompat {
    private WebMessagePortBoundaryInterface port;

    public WebMessagePortAdapter(final InvocationHandler handler) {
        this.port = BoundaryInterfaceReflectionUtil.castToSuppLibClass(
                WebMessagePortBoundaryInterface.class, handler);
    }

    @Override
    public void postMessage(final WebMessageCompat message) {
        // A new WebMessageAdapter is created for every message posted.
        port.postMessage(BoundaryInterfaceReflectionUtil.createInvocationHandlerFor(
                new WebMessageAdapter(message)));
    }

    @Override
    public void close() {
        port.close();
    }

    @Override
    public void setWebMessageCallback(final WebMessageCallbackCompat callback) {
        port.setWebMessageCallback(BoundaryInterfaceReflectionUtil.createInvocationHandlerFor(
                new WebMessageCallbackAdapter(callback)));
    }

    @Override
    public void setWebMessageCallback(final Handler handler, final WebMessageCallbackCompat callback) {
        // Same wrapping as the one-argument form, with the Handler passed on to the port.
        port.setWebMessageCallback(BoundaryInterfaceReflectionUtil.createInvocationHandlerFor(
                new WebMessageCallbackAdapter(callback)), handler);
    }

    @Override
    public WebMessagePort getFrameworkPort() {
        // Converted again from the port's invocation handler on each call.
        return WebViewGlueCommunicator.getCompatConverter().convertWebMessagePort(getInvocationHandler());
    }

    @Override
    public InvocationHandler getInvocationHandler() {
        // Proxy.getInvocationHandler throws IllegalArgumentException unless port is a proxy
        // instance.
        return Proxy.getInvocationHandler(port);
    }
}
