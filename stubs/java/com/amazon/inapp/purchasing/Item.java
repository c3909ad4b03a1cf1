package com.amazon.inapp.purchasing;

/*
 * Stand-in for Amazon's in-app purchasing SDK (com.amazon.inapp.purchasing): only the members
 * that bfglib calls. See PurchasingManager for what the store answers.
 */
public class Item {
	private final String mSku, mPrice, mTitle, mDescription;

	Item(String sku, String price, String title, String description) {
		mSku = sku;
		mPrice = price;
		mTitle = title;
		mDescription = description;
	}

	public String getSku() { return mSku; }
	public String getPrice() { return mPrice; }
	public String getTitle() { return mTitle; }
	public String getDescription() { return mDescription; }
}
