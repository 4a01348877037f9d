package com.amazon.device.iap.model;

/** Stand-in for Amazon IAP's Product: a sku and its display price. */
public final class Product {
    private final String sku;
    private final String price;

    public Product(String sku, String price) {
        this.sku = sku;
        this.price = price;
    }

    public String getSku() {
        return sku;
    }

    public String getPrice() {
        return price;
    }
}
