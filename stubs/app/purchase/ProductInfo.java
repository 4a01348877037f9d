package app.purchase;

/** Stand-in for the Samsung IAP product: item id and price. */
public final class ProductInfo {
    private final String itemId;
    private final String priceString;
    private final Double price;
    private final String currency;

    public ProductInfo(String itemId, String priceString, Double price, String currency) {
        this.itemId = itemId;
        this.priceString = priceString;
        this.price = price;
        this.currency = currency;
    }

    public String getItemId() {
        return itemId;
    }

    public String getPriceString() {
        return priceString;
    }

    public Double getPrice() {
        return price;
    }

    public String getCurrency() {
        return currency;
    }
}
