package com.amazon.inapp.purchasing;

/*
 * Stand-in for Amazon's in-app purchasing SDK (com.amazon.inapp.purchasing): only the members
 * that bfglib calls. See PurchasingManager for what the store answers.
 */
public class Receipt {
	public enum ItemType { ENTITLED, SUBSCRIPTION }

	private final String mSku;
	private final ItemType mItemType;

	Receipt(String sku, ItemType itemType) {
		mSku = sku;
		mItemType = itemType;
	}

	public String getSku() { return mSku; }
	public ItemType getItemType() { return mItemType; }
}
