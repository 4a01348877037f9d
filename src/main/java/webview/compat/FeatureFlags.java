package webview.compat;

/** The features that this package checks. */
public final class FeatureFlags {

    private FeatureFlags() {}

    /** Typed message payloads (strings and array buffers); no platform SDK has them. */
    public static final ApiFeature MESSAGE_PAYLOAD =
            new ApiFeature.UnsupportedFeature("WEB_MESSAGE_ARRAY_BUFFER", "WEB_MESSAGE_ARRAY_BUFFER");
}
