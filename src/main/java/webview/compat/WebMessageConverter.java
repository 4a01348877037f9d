/*
 * Turns a message received through the WebView boundary into a WebMessageCompat, wrapping each of
 * its port handlers in a WebMessagePortAdapter. The payload is read according to its type when the
 * message-payload feature is listed, and as plain data otherwise.
 */
package webview.compat;

import java.lang.reflect.InvocationHandler;

import androidx.webkit.WebMessageCompat;
import androidx.webkit.WebMessagePortCompat;

import org.chromium.support_lib_boundary.WebMessageBoundaryInterface;
import org.chromium.support_lib_boundary.WebMessagePayloadBoundaryInterface;
import org.chromium.support_lib_boundary.util.BoundaryInterfaceReflectionUtil;

/**
 * Class to handle the WebMessage translation logic.
 */
public abstract class WebMessageConverter
	implements WebMessageBoundaryInterface {

    private static final String[] ARRAY_BUFFER_FEATURE =
            new String[] { "WEB_MESSAGE_ARRAY_BUFFER" };


    /**
     * One adapter per handler, in the same order; an empty array gives no ports.
     */
    private static WebMessagePortCompat[] toPorts(final InvocationHandler[] handlers) {
        final WebMessagePortCompat[] ports = new WebMessagePortCompat[handlers.length];
        for (int i = 0; i < handlers.length; i++) {
            ports[i] = new WebMessagePortAdapter(handlers[i]);
        }
        return ports;
    }

    /**
     * Converts a boundary message into a message object, or returns null when its
     * payload type is neither a string nor an array buffer.
     */
    public static WebMessageCompat toCompatMessage(final WebMessageBoundaryInterface boundaryInterface) {
	WebMessageCompat webMessage = null;

	final WebMessagePortCompat[] ports = toPorts(boundaryInterface.getPorts());
        // Payload type 0 becomes a string message and type 1 an array-buffer message; any other
        // type leaves the result null.
        if (FeatureFlags.MESSAGE_PAYLOAD.isListedSupported()) {
            final WebMessagePayloadBoundaryInterface payload =
		    BoundaryInterfaceReflectionUtil.castToSuppLibClass(
			    WebMessagePayloadBoundaryInterface.class, boundaryInterface.getMessagePayload());
            switch (payload.getType()) {
                case 0:
                    webMessage = new WebMessageCompat(payload.getAsString(), ports);
                    break;
                case 1:
                    webMessage = new WebMessageCompat(payload.getAsArrayBuffer(), ports);
		    break;
	    }
        } else {
            // Without listed payload support the data is read with getData, so this branch always
            // produces a message.
            webMessage = new WebMessageCompat(boundaryInterface.getData(), ports);
        }
        return webMessage;
    }
}
