package webview.compat;

import android.os.Build;

import java.util.Collections;

import java.util.Arrays;
import java.util.HashSet;
import java.util.Set;

import org.chromium.support_lib_boundary.util.BoundaryInterfaceReflectionUtil;

/**
 * A named feature whose support is checked against the SDK level and against the
 * feature list reported by the WebView provider. Every instance registers itself
 * in a shared set.
 */
public abstract class ApiFeature implements ApiFeatureSpec {

    /**
     * Get all the declared ApiFeatures.
     */
    public static Set getAllFeatures() {
	// This is a read-only view of the live set, so features constructed after this call still show
	// up in it.
	return Collections.unmodifiableSet(ALL_FEATURES);
    }

    /**
     * @return the name of the feature.
     */
    @Override
    public String getName() {
        return this.featureName;
    }

    /**
     * Checks whether this ApiFeature is supported. This may return true if either the Android SDK or
     * this implementation of the Support Library indicates that the feature is supported.
     *
     * @return true iff this feature is supported.
     */
    @Override
    public boolean isSupported() {
        // The SDK check runs first. The provider list is consulted only when the platform level is
        // too low, so SupportedFeatureNames may never be loaded on newer devices.
        return isSdkSupported() || isListedSupported();
    }

    /**
     * Implemented by subclasses to check whether this ApiFeature is supported by the Android
     * platform SDK.  For example, {@link Sdk28Feature#isSdkSupported} checks if this API returns
     * true when called on an Android 9 device.
     */
    public abstract boolean isSdkSupported();

    /**
     * Checks if this ApiFeature is listed as supported by this WebView provider.
     *
     * @return true iff this provider has indicated it supports this feature.
     */
    public boolean isListedSupported() {
	// The lookup uses flagName, not featureName. The first call here loads SupportedFeatureNames,
	// so the provider's names are read once and shared by every feature.
	return
	     BoundaryInterfaceReflectionUtil.containsFeature(
		     SupportedFeatureNames.NAMES, this.flagName);
    }

    /**
     * The constructor is package-private, so features can only be declared inside this package.
     * Every subclass instance passes through here and is registered.
     */
    ApiFeature(final String featureName, final String flagName) {
        this.featureName = featureName;
        this.flagName = flagName;
        // The instance is added before any subclass constructor body runs. None of the classes
        // shown override equals, so two features with the same name are both kept.
        ALL_FEATURES.add(this);
    }

    private static final Set ALL_FEATURES = new HashSet();
    private final String featureName;
    private final String flagName;


    /** Lazily holds the feature names reported by the provider. */
    private abstract static class SupportedFeatureNames {
	/**
	 * This is initialised only on first access to the holder class, not when ApiFeature loads.
	 * That keeps the provider query off the path of features that the SDK check already answers.
	 */
	static final Set NAMES =
	    new HashSet(Arrays.asList(FeatureNames.all().names()));
    }

    /**
     * A feature that is only supported by Android SDKs at API level 23 and above.
     */
    public static class Sdk23Feature extends ApiFeature {
        Sdk23Feature(final String featureName, final String flagName) {
            super(featureName, flagName);
        }

        @Override
        public final boolean isSdkSupported() {
	    // M is API level 23.
	    return (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M);
        }
    }

    /**
     * A feature that is only supported by Android SDKs at API level 24 and above.
     */
    public static class Sdk24Feature extends ApiFeature {

        Sdk24Feature(final String featureName, final String flagName) {
            super(featureName, flagName);
        }

        @Override
        public final boolean isSdkSupported() {
	    return (Build.VERSION.SDK_INT >= Build.VERSION_CODES.N);
        }
    }

    /**
     * A feature that is only supported by Android SDKs at API level 26 and above.
     */
    public static class Sdk26Feature extends ApiFeature {

        Sdk26Feature(final String featureName, final String flagName) {
            super(featureName, flagName);
        }

        @Override
        public final boolean isSdkSupported() {
	    return (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O);
        }
    }

    /**
     * A feature that is only supported by Android SDKs at API level 27 and above.
     */
    public static class Sdk27Feature extends ApiFeature {

        Sdk27Feature(final String featureName, final String flagName) {
            super(featureName, flagName);
        }

        @Override
        public final boolean isSdkSupported() {
	    return (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O_MR1);
        }
    }

    /**
     * A feature that is only supported by Android SDKs at API level 28 (Android 9)
     * and above.
     */
    public static class Sdk28Feature extends ApiFeature {
        Sdk28Feature(final String featureName, final String flagName) {
            super(featureName, flagName);
        }

        @Override
        public final boolean isSdkSupported() {
	    return (Build.VERSION.SDK_INT >= Build.VERSION_CODES.P);
        }
    }

    /**
     * A feature that is only supported by Android SDKs at API level 29 (Android 10)
     * and above.
     */
    public static class Sdk29Feature extends ApiFeature {
        Sdk29Feature(final String featureName, final String flagName) {
            super(featureName, flagName);
        }

        @Override
        public final boolean isSdkSupported() {
	    // Q is API level 29.
	    return (Build.VERSION.SDK_INT >= Build.VERSION_CODES.Q);
        }
    }

    /**
     * A feature that is only supported by the Android SDK at API level 33 (Android 13)
     * and above.
     */
    public abstract static class Sdk33Feature extends ApiFeature {
        Sdk33Feature(final String featureName, final String flagName) {
            super(featureName, flagName);
        }

        @Override
        public final boolean isSdkSupported() {
	    // TIRAMISU is API level 33.
	    return (Build.VERSION.SDK_INT >= Build.VERSION_CODES.TIRAMISU);
        }
    }


    /**
     * A feature that is not supported by any SDK level.
     */
    public static class UnsupportedFeature extends ApiFeature {

        UnsupportedFeature(final String featureName, final String flagName) {
            super(featureName, flagName);
        }

        @Override
        public final boolean isSdkSupported() {
            // Support can then come only from the provider's listed feature names.
            return false;
        }
    }
}
