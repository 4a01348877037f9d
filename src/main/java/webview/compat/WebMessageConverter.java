package webview.compat;

import java.lang.reflect.InvocationHandler;

import org.chromium.support_lib_boundary.WebMessageBoundaryInterface;
import org.chromium.support_lib_boundary.WebMessagePayloadBoundaryInterface;

/**
 * Class to handle the WebMessage translation logic.
 */
public abstract class WebMessageConverter
	implements WebMessageBoundaryInterface {

    private static final String[] ARRAY_BUFFER_FEATURE =
            new String[] { "WEB_MESSAGE_ARRAY_BUFFER" };


    /**
     * Each handler gets its own port adapter in the same order. An empty handler array gives an
     * empty port array.
     */
    private static j0.d_2[] toPorts(final InvocationHandler[] handlers) {
        final j0.d_2[] ports = new j0.d_2[handlers.length];
        for (int i = 0; i < handlers.length; i++) {
            ports[i] = new WebMessagePortAdapter(handlers[i]);
        }
        return ports;
    }

    /**
     * Converts a boundary message into a message object, or returns null when its
     * payload type is neither a string nor an array buffer.
     */
    public static j0.c_2 toCompatMessage(final WebMessageBoundaryInterface boundaryInterface) {
	j0.c_2 webMessage = null;

	final j0.d_2[] ports = toPorts(boundaryInterface.getPorts());
        // The typed payload is read only when the provider lists the payload feature. Otherwise
        // the message is built from getData.
        if (FeatureFlags.MESSAGE_PAYLOAD.isListedSupported()) {
            final WebMessagePayloadBoundaryInterface payload =
		    (WebMessagePayloadBoundaryInterface) R2.a_2.a(
			    WebMessagePayloadBoundaryInterface.class, boundaryInterface.getMessagePayload());
            // Type 0 is read as a string and type 1 as an array buffer. Any other type leaves
            // webMessage null, and callers must handle that.
            switch (payload.getType()) {
                case 0:
                    webMessage = new j0.c_2(payload.getAsString(), ports);
                    break;
                case 1:
                    webMessage = new j0.c_2(payload.getAsArrayBuffer(), ports);
		    break;
	    }
        } else {
            webMessage = new j0.c_2(boundaryInterface.getData(), ports);
        }
        return webMessage;
    }
}
