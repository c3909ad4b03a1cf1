package com.amazon.inapp.purchasing;

import android.os.Handler;
import android.os.Looper;

import org.json.JSONObject;

import java.io.InputStream;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.List;
import java.util.Set;
import java.util.function.Consumer;

/*
 * Stand-in for Amazon's in-app purchasing SDK (com.amazon.inapp.purchasing): the store service,
 * only the members that bfglib calls. Each request gets an id at once and its answer later, on
 * the main looper, through the registered observer. The user id is "local-user". Item data come
 * from catalogue.json beside this class (stubs/resources): price, title and description per SKU;
 * a SKU it lacks gets no item. Nothing is paid: a purchase and a purchase-updates request are
 * answered FAILED. Only a test's own call to answerPaid(true) makes a purchase answer SUCCESSFUL
 * with an ENTITLED receipt.
 */
public final class PurchasingManager {
	private static PurchasingObserver sObserver;
	private static boolean sAnswerPaid;
	private static int sLastRequestId;

	public static void answerPaid(boolean paid) {
		sAnswerPaid = paid;
	}

	public static void registerObserver(PurchasingObserver observer) {
		sObserver = observer;
	}

	public static String initiateGetUserIdRequest() {
		answer(observer -> observer.onGetUserIdResponse("local-user"));
		return nextRequestId();
	}

	public static String initiateItemDataRequest(Set<String> skus) {
		List<Item> items = new ArrayList<Item>();
		try (InputStream in = PurchasingManager.class.getResourceAsStream("catalogue.json")) {
			JSONObject catalogue = new JSONObject(new String(in.readAllBytes(), StandardCharsets.UTF_8));
			for (String sku : skus) {
				JSONObject entry = catalogue.optJSONObject(sku);
				if (entry != null) {
					items.add(new Item(sku, entry.getString("price"), entry.getString("title"), entry.getString("description")));
				}
			}
		} catch (Exception e) {
			throw new IllegalStateException("cannot read the catalogue", e);
		}
		answer(observer -> observer.onItemDataResponse(items));
		return nextRequestId();
	}

	public static String initiatePurchaseRequest(String sku) {
		String requestId = nextRequestId();
		PurchaseResponse response = sAnswerPaid
				? new PurchaseResponse(requestId, PurchaseResponse.PurchaseRequestStatus.SUCCESSFUL, new Receipt(sku, Receipt.ItemType.ENTITLED))
				: new PurchaseResponse(requestId, PurchaseResponse.PurchaseRequestStatus.FAILED, null);
		answer(observer -> observer.onPurchaseResponse(response));
		return requestId;
	}

	/**
	 * The offset is ignored here, whereas the store uses it to page through the user's receipts.
	 */
	public static String initiatePurchaseUpdatesRequest(Offset offset) {
		answer(observer -> observer.onPurchaseUpdatesResponse(new PurchaseUpdatesResponse(PurchaseUpdatesResponse.PurchaseUpdatesRequestStatus.FAILED)));
		return nextRequestId();
	}

	private static String nextRequestId() {
		return "request-" + (++sLastRequestId);
	}

	private static void answer(Consumer<PurchasingObserver> answer) {
		new Handler(Looper.getMainLooper()).post(() -> {
			if (sObserver != null) {
				answer.accept(sObserver);
			}
		});
	}
}
