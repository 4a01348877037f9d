package app.util;

import android.content.SharedPreferences;

import app.consent.ConsentInformation;

/**
 * Which ads may be served, from the "no_ads" decision, the consent SDK's privacy status and the
 * IAB TCF answers the consent form stores in the default preferences.
 */
public abstract class AdServingPolicy
{
    /**
     * Ordered from no ads to personalised ads; isAtLeast compares declaration positions.
     */
    public enum Status
    {
        ADS_REMOVED,
        CANNOT_REQUEST,
        LIMITED_ADS,
        PERSONALISED_ADS;

        public boolean isAtLeast(Status other)
        {
            return this.compareTo(other) >= 0;
        }

        /**
         * Holds for this status and every status above it: is(CANNOT_REQUEST) is true whenever ads
         * are not removed.
         */
        public boolean is(Status other)
        {
            return this.isAtLeast(other);
        }

        public boolean allows(Status other)
        {
            return this.isAtLeast(other);
        }

        /** Ads are served but not yet personalised, so the privacy options can change that. */
        public boolean isPersonalisable()
        {
            return this == CANNOT_REQUEST || this == LIMITED_ADS;
        }

        public boolean isAdsRemoved()
        {
            return this == ADS_REMOVED;
        }

        public String toDisplayName()
        {
            return StringUtils.toCamelCase(this.name(), true);
        }
    }

    /**
     * Where privacy options are required and no TCF answer is stored yet, consent counts as
     * missing. Purpose 1 (storage) allows ads at all; purposes 3 and 4 personalise them.
     */
    public static Status resolve(boolean adsAllowed,
                                 ConsentInformation.PrivacyOptionsRequirementStatus privacyStatus,
                                 SharedPreferences preferences)
    {
        if (!adsAllowed)
        {
            return Status.ADS_REMOVED;
        }

        final int gdprDefault =
            privacyStatus == ConsentInformation.PrivacyOptionsRequirementStatus.REQUIRED ? 1 : 0;

        if (preferences.getInt("IABTCF_gdprApplies", gdprDefault) != 1)
        {
            return Status.PERSONALISED_ADS;
        }

        final String consents = preferences.getString("IABTCF_PurposeConsents", "");

        if (!hasConsent(consents, 1))
        {
            return Status.CANNOT_REQUEST;
        }

        return hasConsent(consents, 3) && hasConsent(consents, 4) ? Status.PERSONALISED_ADS : Status.LIMITED_ADS;
    }

    private static boolean hasConsent(String consents, int purpose)
    {
        return consents.length() >= purpose && consents.charAt(purpose - 1) == '1';
    }
}
