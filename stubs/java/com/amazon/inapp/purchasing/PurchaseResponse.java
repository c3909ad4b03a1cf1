package com.amazon.inapp.purchasing;

/*
 * Stand-in for Amazon's in-app purchasing SDK (com.amazon.inapp.purchasing): only the members
 * that bfglib calls. See PurchasingManager for what the store answers.
 */
public class PurchaseResponse {
	public enum PurchaseRequestStatus { SUCCESSFUL, ALREADY_ENTITLED, INVALID_SKU, FAILED }

	private final String mRequestId;
	private final PurchaseRequestStatus mStatus;
	private final Receipt mReceipt;

	PurchaseResponse(String requestId, PurchaseRequestStatus status, Receipt receipt) {
		mRequestId = requestId;
		mStatus = status;
		mReceipt = receipt;
	}

	public String getRequestId() { return mRequestId; }
	public PurchaseRequestStatus getPurchaseRequestStatus() { return mStatus; }
	public Receipt getReceipt() { return mReceipt; }
}
