package com.amazon.device.iap.model;

import java.util.Date;

/** Stand-in for Amazon IAP's Receipt: one entitled purchase. */
public final class Receipt {
    private final String receiptId;
    private final String sku;
    private final Date purchaseDate;

    public Receipt(String receiptId, String sku, Date purchaseDate) {
        this.receiptId = receiptId;
        this.sku = sku;
        this.purchaseDate = purchaseDate;
    }

    public String getReceiptId() {
        return receiptId;
    }

    public String getSku() {
        return sku;
    }

    /**
     * Fixed here (ENTITLED, never cancelled), unlike Amazon receipts, which report their own.
     */
    public ProductType getProductType() {
        return ProductType.ENTITLED;
    }

    public Date getPurchaseDate() {
        return purchaseDate;
    }

    public boolean isCanceled() {
        return false;
    }

    public Date getCancelDate() {
        return null;
    }
}
