/*
 * Every callback looks bfgPurchase up again, so an answer that arrives after shutdown is logged
 * and dropped instead of throwing. Item data is handed on one item per call, and the activity
 * given to the constructor is not kept.
 */
package com.telvator.purchase.amazon;

import android.app.Activity;
import android.util.Log;

import com.amazon.inapp.purchasing.Item;
import com.amazon.inapp.purchasing.PurchaseResponse;
import com.amazon.inapp.purchasing.PurchaseUpdatesResponse;
import com.amazon.inapp.purchasing.PurchasingObserver;
import com.telvator.bfglib.bfgPurchase;

import java.util.Collection;

//! Takes the answers of Amazon's purchasing service and hands each on to bfgPurchase
public class bfgPurchasingObserver implements PurchasingObserver {

	private static final String TAG = "bfgPurchasingObserver";

	public bfgPurchasingObserver(Activity activity)
	{
	}

	@Override
	public void onGetUserIdResponse(String userId)
	{
		bfgPurchase purchase = purchase();
		if(purchase != null)
			purchase.setCurrentUser(userId);
	}

	@Override
	public void onItemDataResponse(Collection<Item> items)
	{
		bfgPurchase purchase = purchase();
		if(purchase != null)
		{
			// An empty collection makes no call.
			for(Item item : items)
				purchase.onProductInfoRetrieved(item);
		}
	}

	@Override
	public void onPurchaseResponse(PurchaseResponse response)
	{
		bfgPurchase purchase = purchase();
		// The response is passed on unread; bfgPurchase interprets it.
		if(purchase != null)
			purchase.onPurchaseTaskComplete(response);
	}

	@Override
	public void onPurchaseUpdatesResponse(PurchaseUpdatesResponse response)
	{
		bfgPurchase purchase = purchase();
		if(purchase != null)
			purchase.onPurchaseUpdatesTaskComplete(response);
	}

	//! The purchase system, or null once bfgManager was destroyed
	private static bfgPurchase purchase()
	{
		try
		{
			// The exception is caught here, so each callback needs only a null check.
			return bfgPurchase.sharedInstance();
		}
		catch(IllegalStateException e)
		{
			Log.w(TAG, "store answer after bfgPurchase was destroyed");
			return null;
		}
	}
}
