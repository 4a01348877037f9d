/*
 * Holds the four purchase details given at construction and returns each unchanged from its
 * getter.
 */
package app.purchase;

/** Stand-in for the Samsung IAP owned item. */
public final class OwnedPurchase {
    private final String itemId;
    private final String passThrough;
    private final String purchaseId;
    private final String purchaseDate;

    public OwnedPurchase(String itemId, String passThrough, String purchaseId, String purchaseDate) {
        this.itemId = itemId;
        this.passThrough = passThrough;
        this.purchaseId = purchaseId;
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

    public String getPurchaseDate() {
        return purchaseDate;
    }
}
