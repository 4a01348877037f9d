// Stand-in for the consent SDK's (UMP) request parameters: not the vendor's code. The consent
// information reads the config's debug geography from it.
package consent;

import app.consent.ConsentConfig;

public class ConsentRequest
{
    private final boolean tagForUnderAge;
    private final ConsentConfig config;

    ConsentRequest(Builder builder)
    {
        this.tagForUnderAge = builder.tagForUnderAge;
        this.config = builder.config;
    }

    /** The config's debug geography: 0 where the code sets none. */
    public int getDebugGeography()
    {
        return config.getDebugGeography();
    }

    public static class Builder
    {
        private boolean tagForUnderAge;
        private ConsentConfig config;

        public Builder setTagForUnderAge(boolean tagForUnderAge)
        {
            this.tagForUnderAge = tagForUnderAge;
            return this;
        }

        public Builder setConfig(ConsentConfig config)
        {
            this.config = config;
            return this;
        }

        public ConsentRequest build()
        {
            return new ConsentRequest(this);
        }
    }
}
