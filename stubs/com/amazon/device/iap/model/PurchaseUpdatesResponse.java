package com.amazon.device.iap.model;

import java.util.List;

/** Stand-in for Amazon IAP's PurchaseUpdatesResponse. */
public final class PurchaseUpdatesResponse {
    public enum RequestStatus { SUCCESSFUL, FAILED, NOT_SUPPORTED }

    private final RequestId requestId;
    private final RequestStatus status;
    private final List<Receipt> receipts;
    private final boolean hasMore;

    /**
     * Carries no user data, unlike Amazon IAP's response, which also offers getUserData().
     */
    public PurchaseUpdatesResponse(RequestId requestId, RequestStatus status, List<Receipt> receipts, boolean hasMore) {
        this.requestId = requestId;
        this.status = status;
        this.receipts = receipts;
        this.hasMore = hasMore;
    }

    public RequestId getRequestId() {
        return requestId;
    }

    public RequestStatus getRequestStatus() {
        return status;
    }

    public List<Receipt> getReceipts() {
        return receipts;
    }

    public boolean hasMore() {
        return hasMore;
    }
}
