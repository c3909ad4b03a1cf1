/*
 * Runs every purchase test twice, once with app_store set to google and once to amazon, against a
 * mybfglib subclass that records each state passed to SetPurchaseState. startGame writes the store
 * into both the stored settings and bfgSettings, builds the activity and checks that bfgPurchase
 * picked that store. endGame sets both billing classes back to unpaid and destroys bfgManager so
 * the next run starts clean. The tests call beginPurchase, completePurchase or restorePurchase and
 * then idle the main looper, because a state is only recorded once the store's answer has been
 * posted there.
 */
package com.telvator.bfglib;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Context;
import android.os.Looper;

import com.amazon.inapp.purchasing.PurchasingManager;
import com.android.mybfglib;
import com.android.vending.billing.MarketBillingService;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collection;
import java.util.List;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.ParameterizedRobolectricTestRunner;
import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;

/** The purchase jobs of mybfglib, each run with the app_store setting google and amazon. */
@RunWith(ParameterizedRobolectricTestRunner.class)
public class bfgPurchaseTest
{
	/** The game, which also records each state that reaches native SetPurchaseState. */
	public static class Game extends mybfglib
	{
		/**
		 * States in the order they were reported; the tests expect 1 for a failed purchase, 2 for
		 * a paid one and 3 for a failed restore.
		 */
		final List<Integer> states = new ArrayList<Integer>();

		@Override
		public void SetPurchaseState(int state)
		{
			super.SetPurchaseState(state);
			states.add(state);
		}
	}

	@ParameterizedRobolectricTestRunner.Parameters(name = "{0}")
	public static Collection<Object[]> stores()
	{
		// The store name is the only parameter, and {0} puts it into each run's display name.
		return Arrays.asList(new Object[][] { { "google" }, { "amazon" } });
	}

	private final String store;
	private ActivityController<Game> controller;
	private Game game;

	public bfgPurchaseTest(String store)
	{
		this.store = store;
	}

	@Before
	public void startGame()
	{
		// The stored settings are a JSON text under the key "json", so this run starts already set
		// to this store.
		RuntimeEnvironment.getApplication().getSharedPreferences("bfglib_settings", Context.MODE_PRIVATE).edit()
			.putString("json", "{\"app_store\":\"" + store + "\"}").commit();
		bfgSettings.set("app_store", store); // bfgSettings outlives bfgManager.destroy in this process
		controller = Robolectric.buildActivity(Game.class).setup();
		game = controller.get();
		idle();
		assertEquals(store, bfgPurchase.sharedInstance().getAppstoreName());
	}

	@After
	public void endGame()
	{
		// Both stores go back to unpaid, so a test that switched paid on cannot carry it into the
		// next run.
		MarketBillingService.answerPaid(false);
		PurchasingManager.answerPaid(false);
		controller.pause().stop();
		bfgManager.destroy();
	}

	private static void idle()
	{
		shadowOf(Looper.getMainLooper()).idle();
	}

	@Test
	public void acquireProductInformation()
	{
		boolean amazon = store.equals("amazon");
		// Only the amazon path returns true when asked for product information.
		assertEquals(amazon, game.acquireProductInformation(null));
		idle();
		// Only Amazon's catalogue answers item data; Google's code never asks its store.
		assertEquals(amazon ? "$2.99" : "", game.GetProductInformationPrice(null));
		assertEquals(amazon ? "Full game" : "", game.GetProductInformationTitle("com.android.seunlock"));
		assertEquals(amazon ? "Unlocks every level of the game." : "", game.GetProductInformationDescription(null));
		// With amazon the SkProduct is null, while google gives an empty string like the other
		// fields.
		assertEquals(amazon ? null : "", game.GetProductInformationSkProduct(null));
	}

	@Test
	public void purchaseFailsEachTimeAndStaysUnpaid()
	{
		for (int run = 1; run <= 2; run++)
		{
			assertTrue(game.beginPurchase(null));
			game.completePurchase(null);
			// Before idling, the new state has not arrived yet, so the count is still the earlier
			// runs' total: 0 on run 1 and 1 on run 2.
			assertEquals(run - 1, game.states.size());
			idle();
			// subList(0, run) expects one failed state per run so far: [1] after run 1 and [1, 1]
			// after run 2.
			assertEquals(Arrays.asList(1, 1).subList(0, run), game.states);
		}
		assertFalse(game.isPurchased(null));
		assertFalse(game.isPurchased("com.android.seunlock"));
	}

	@Test
	public void restoreFailsEachTime()
	{
		game.restorePurchase(null);
		idle();
		game.restorePurchase("com.android.seunlock");
		idle();
		// Both restores fail, with or without a product id, and each reports 3 once.
		assertEquals(Arrays.asList(3, 3), game.states);
	}

	@Test
	public void serviceFollowsTheActivityAfterCleanup()
	{
		game.cleanupService();
		// After cleanupService, going through restart and resume must bring the service back, or
		// the purchase below would never get a result.
		controller.pause().stop().restart().start().resume();
		idle();
		assertTrue(game.beginPurchase(null));
		game.completePurchase(null);
		idle();
		assertEquals(Arrays.asList(1), game.states);
	}

	@Test
	public void purchaseKeyCheckStaysClosed()
	{
		// For amazon the key ends in "-local-user"; for google it is just the product id after the
		// prefix.
		String key = "PURCHASEKEY-com.android.seunlock" + (store.equals("amazon") ? "-local-user" : "");
		// An empty key value does not count as purchased.
		bfgSettings.set(key, "");
		assertFalse(game.isPurchased(null));
		// A hash of a different product id stored under this product's key must not unlock it
		// either.
		bfgSettings.set(key, bfgUtils.calculateMD5("com.android.other"));
		assertFalse(game.isPurchased(null));

		// Only a store that answers paid, at this test's own call, unlocks, and only that product.
		MarketBillingService.answerPaid(true);
		PurchasingManager.answerPaid(true);
		game.beginPurchase(null);
		game.completePurchase(null);
		idle();
		assertEquals(Arrays.asList(2), game.states);
		assertTrue(game.isPurchased(null));
		assertFalse(game.isPurchased("com.android.other"));
		// Clears the key, since bfgSettings outlives this run.
		bfgSettings.set(key, "");
	}

	@Test
	public void eachResultReachesNativeOnce()
	{
		// A result with no pending purchase is not reported.
		game.completePurchase(null);
		idle();
		assertTrue(game.states.isEmpty());

		// A second request while one is pending fails at once; the store's later answer is not
		// reported again, and a second restore waits for the first.
		game.beginPurchase(null);
		game.completePurchase(null);
		game.completePurchase(null);
		game.restorePurchase(null);
		game.restorePurchase(null);
		idle();
		// Five calls give only two states: one failed purchase and one failed restore, each
		// pending request answered once.
		assertEquals(Arrays.asList(1, 3), game.states);
	}
}
