package app.purchase;

/** Stand-in for the Samsung IAP result: an error code (0 is success) and its message. */
public final class BillingResult {
    private final int errorCode;
    private final String errorMessage;

    public BillingResult(int errorCode, String errorMessage) {
        this.errorCode = errorCode;
        this.errorMessage = errorMessage;
    }

    public int getErrorCode() {
        return errorCode;
    }

    public String getErrorMessage() {
        return errorMessage;
    }
}
