package com.android.billingclient.api;

/** Stand-in for Play Billing's ProductDetails: a one-time product and its price. */
public final class ProductDetails {
    private final String productId;
    private final OneTimePurchaseOfferDetails offer;

    ProductDetails(String productId, long priceMicros, String currency, String formattedPrice) {
        this.productId = productId;
        // Every product gets a one-time offer here, whereas Play Billing returns null from
        // getOneTimePurchaseOfferDetails for subscription products.
        this.offer = new OneTimePurchaseOfferDetails(priceMicros, currency, formattedPrice);
    }

    public String getProductId() {
        return productId;
    }

    public OneTimePurchaseOfferDetails getOneTimePurchaseOfferDetails() {
        return offer;
    }

    public static final class OneTimePurchaseOfferDetails {
        private final long priceMicros;
        private final String currency;
        private final String formattedPrice;

        OneTimePurchaseOfferDetails(long priceMicros, String currency, String formattedPrice) {
            this.priceMicros = priceMicros;
            this.currency = currency;
            this.formattedPrice = formattedPrice;
        }

        public String getFormattedPrice() {
            return formattedPrice;
        }

        public long getPriceAmountMicros() {
            return priceMicros;
        }

        public String getPriceCurrencyCode() {
            return currency;
        }
    }
}
