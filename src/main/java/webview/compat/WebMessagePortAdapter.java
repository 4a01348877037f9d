package webview.compat;

import java.lang.reflect.InvocationHandler;

import org.chromium.support_lib_boundary.WebMessagePortBoundaryInterface;

public class WebMessagePortAdapter extends j0.d_2 {
    private WebMessagePortBoundaryInterface port;

    /**
     * The handler is cast to the port interface once, when the adapter is built.
     */
    public WebMessagePortAdapter(final InvocationHandler handler) {
        this.port = (WebMessagePortBoundaryInterface) R2.a_2.a(
                WebMessagePortBoundaryInterface.class, handler);
    }
}
