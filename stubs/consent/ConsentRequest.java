// Stand-in for the consent SDK's (UMP) request parameters: not the vendor's code.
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
