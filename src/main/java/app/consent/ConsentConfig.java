/*
 * Holds consent settings made by Builder. build() decides once whether the device counts as a test
 * device and copies the builder's debug geography, and ConsentConfig then only reports those two
 * values. The Builder keeps the application-wide context taken from the context passed in, not
 * that context itself.
 */
package app.consent;

import android.content.Context;

import com.google.android.gms.internal.consent_sdk.DeviceId;
import com.google.android.gms.internal.consent_sdk.EmulatorCheck;

import java.util.ArrayList;
import java.util.List;

public class ConsentConfig
{
    private final boolean testDevice;
    private final int debugGeography;

    /**
     * Package-private, so code outside app.consent gets instances through Builder.build().
     */
    ConsentConfig
    (
        final boolean       testDevice,
        final Builder builder,
        final ConsentExtras     extras
    )
    {
        this.testDevice    = testDevice;
        this.debugGeography = Builder.readDebugGeography(builder);
    }

    public int getDebugGeography()
    {
        return debugGeography;
    }

    public boolean isTestDevice()
    {
        return testDevice;
    }



/*--------------------------------------------------------------------------------------------*/

    public static class Builder
    {
        private       boolean    forceTestDevice;
        private final List<String> testDeviceIds = new ArrayList<>();

        private       int debugGeography = 0;
        private final Context      appContext;

        public Builder
        (
            final Context applicationContext
        )
        {
            this.appContext = applicationContext.getApplicationContext();
        }

        static int readDebugGeography(final Builder builder)
        {
            return builder.debugGeography;
        }

        /**
         * The test-device flag is true when any of three checks holds:
         * EmulatorCheck.isTestDevice(true), the ID from DeviceId.get being in testDeviceIds, or
         * forceTestDevice. It is fixed when build() runs, so later setter calls only affect the
         * next build().
         */
        public ConsentConfig build()
        {
            // Note: we are not currently adding test device IDs to the SDK

            final boolean isTestDevice = ( EmulatorCheck.isTestDevice(true)
                || testDeviceIds.contains(DeviceId.get(appContext)) )
                || forceTestDevice;

            return new ConsentConfig(isTestDevice, this, null);
        }

        /**
         * Returns this for chaining, and true turns the test-device flag on whatever the other
         * checks give.
         */
        public Builder setForceTestDevice
        (
            boolean debugMode
        )
        {
            this.forceTestDevice = debugMode;
            return this;
        }
    }
}
