package com.amazon.inapp.purchasing;

import java.util.Collections;

/*
 * Stand-in for Amazon's in-app purchasing SDK (com.amazon.inapp.purchasing): only the members
 * that bfglib calls. See PurchasingManager for what the store answers.
 */
public class PurchaseUpdatesResponse {
	public enum PurchaseUpdatesRequestStatus { SUCCESSFUL, FAILED }

	private final PurchaseUpdatesRequestStatus mStatus;

	PurchaseUpdatesResponse(PurchaseUpdatesRequestStatus status) {
		mStatus = status;
	}

	public PurchaseUpdatesRequestStatus getPurchaseUpdatesRequestStatus() { return mStatus; }
	/**
	 * This list is always empty here, whereas the store lists the user's receipts.
	 */
	public Iterable<Receipt> getReceipts() { return Collections.emptyList(); }
}
