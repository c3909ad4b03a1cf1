package com.amazon.inapp.purchasing;

import java.util.Collection;

/*
 * Stand-in for Amazon's in-app purchasing SDK (com.amazon.inapp.purchasing): only the members
 * that bfglib calls. See PurchasingManager for what the store answers.
 */
public interface PurchasingObserver {
	void onGetUserIdResponse(String userId);

	void onItemDataResponse(Collection<Item> items);

	void onPurchaseResponse(PurchaseResponse response);

	void onPurchaseUpdatesResponse(PurchaseUpdatesResponse response);
}
