package app.purchase;

/** Stand-in for the Samsung IAP payment result: the item paid for. */
public final class Purchase2 {
    private final String itemId;
    private final String passThrough;
    private final String purchaseId;
    private final String paymentId;
    private final String purchaseDate;

    public Purchase2(String itemId, String passThrough, String purchaseId, String paymentId, String purchaseDate) {
        this.itemId = itemId;
        this.passThrough = passThrough;
        this.purchaseId = purchaseId;
        this.paymentId = paymentId;
        this.purchaseDate = purchaseDate;
    }

    public String getItemId() {
        return itemId;
    }

    public String getPassThrough() {
        return passThrough;
    }

    public String getPurchaseId() {
        return purchaseId;
    }

    public String getPaymentId() {
        return paymentId;
    }

    public String getPurchaseDate() {
        return purchaseDate;
    }
}
