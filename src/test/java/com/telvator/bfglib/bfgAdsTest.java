/*
 * Drives the ad system through the game activity. It covers starting, showing, hiding and stopping
 * the banner cycle, choosing among ads read from an ads.json rule file, and deciding which ads get
 * a view. Each test builds a fresh activity, and teardown stops ads before the activity pauses and
 * the manager is destroyed. awaitAd and findAd look for the banner in the window's view tree.
 */
package com.telvator.bfglib;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.graphics.drawable.BitmapDrawable;
import android.os.Looper;
import android.view.View;
import android.view.ViewGroup;
import android.widget.RelativeLayout;

import com.android.mybfglib;

import java.io.File;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.time.Duration;
import java.util.HashMap;
import java.util.Map;
import java.util.Vector;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;

@RunWith(RobolectricTestRunner.class)
public class bfgAdsTest
{
	private ActivityController<mybfglib> controller;
	private mybfglib game;

	@Before
	public void startGame()
	{
		// setup() runs create, start, postCreate, resume and visible, so the decor view that
		// findAd searches exists.
		controller = Robolectric.buildActivity(mybfglib.class).setup();
		game = controller.get();
	}

	@After
	public void endGame()
	{
		// Ads stop before the activity pauses and the manager is destroyed last, so no ad cycle
		// runs on into the next test.
		bfgManager.stopAds();
		controller.pause().stop();
		bfgManager.destroy();
	}

	@Test
	public void adCycleFromStartAdsToStopAds() throws Exception
	{
		assertTrue(game.startAds(1));
		// A second start while the cycle runs returns false. The same call returns true again
		// after stopAds below.
		assertFalse(game.startAds(0));

		// The bundled package's banner comes on the third tick of the 5 s timer, at the top.
		bfgadsView ad = awaitAd(9000);
		assertNotNull(ad);
		// No ad package on external storage: the bundled banner, at its own size.
		assertEquals(320, ((BitmapDrawable) ad.getDrawable()).getBitmap().getWidth());
		assertEquals(50, ((BitmapDrawable) ad.getDrawable()).getBitmap().getHeight());
		// getRules() holds 0 for a rule that is not set, so any other value means the banner is
		// aligned to the parent's top.
		assertTrue(((RelativeLayout.LayoutParams) ad.getLayoutParams()).getRules()[RelativeLayout.ALIGN_PARENT_TOP] != 0);

		while (shadowOf(game).getNextStartedActivity() != null);
		ad.performClick();
		Intent opened = shadowOf(game).getNextStartedActivity();
		assertEquals(Intent.ACTION_VIEW, opened.getAction());
		assertEquals("market://details?id=com.android.adsample", opened.getDataString());

		game.hideAds();
		assertNull(findAd(game.getWindow().getDecorView()));
		// While hidden, no banner appears over three seconds, which is shorter than the
		// five-second period. showAds brings it back within four.
		assertNull(awaitAd(3000));
		game.showAds();
		assertNotNull(awaitAd(4000));

		game.stopAds();
		assertNull(findAd(game.getWindow().getDecorView()));
		assertTrue(game.startAds(0));
	}

	@Test
	public void choosingByWeightWithinDatesAndWithoutRepeats() throws Exception
	{
		// There are seven rules, and the assertions below show that only heavy, zero and baddate
		// are ever chosen. So negative weight, type apple, an end in the past and a start in the
		// future each rule an ad out, while weight 0 and an unreadable date do not.
		writeRules("{\"ads\":{"
			+ "\"heavy\":{\"type\":\"bfg\",\"weight\":9,\"start_datetime\":\"2000-01-01 00:00:00\",\"end_datetime\":\"2999-01-01 00:00:00\",\"images\":{\"en\":\"h.png\"}},"
			+ "\"zero\":{\"type\":\"bfg\",\"weight\":0,\"images\":{\"en\":\"z.png\"}},"
			+ "\"baddate\":{\"type\":\"bfg\",\"end_datetime\":\"soon\",\"images\":{\"en\":\"b.png\"}},"
			+ "\"negative\":{\"type\":\"bfg\",\"weight\":-1,\"images\":{\"en\":\"n.png\"}},"
			+ "\"apple\":{\"type\":\"apple\",\"images\":{\"en\":\"a.png\"}},"
			+ "\"ended\":{\"type\":\"bfg\",\"end_datetime\":\"2000-01-01 00:00:00\",\"images\":{\"en\":\"e.png\"}},"
			+ "\"future\":{\"type\":\"bfg\",\"start_datetime\":\"2999-01-01 00:00:00\",\"images\":{\"en\":\"f.png\"}}}}");
		bfgadPackage pkg = new bfgadPackage();

		Map<String, Integer> counts = new HashMap<String, Integer>();
		String last = null;
		for (int i = 0; i < 600; i++)
		{
			pkg.chooseAd();
			// No ad is chosen twice in a row. With three candidates, 600 rounds give each one room
			// to appear, and heavy's weight of 9 must beat both others.
			assertNotEquals(last, pkg.getlastad());
			last = pkg.getlastad();
			counts.merge(last, 1, Integer::sum);
		}
		assertEquals(3, counts.size());
		assertTrue(counts.get("heavy") > counts.get("zero") && counts.get("heavy") > counts.get("baddate"));
	}

	@Test
	public void viewOnlyForAnAllowedBfgAd() throws Exception
	{
		writeRules("{\"ads\":{\"ended\":{\"type\":\"bfg\",\"end_datetime\":\"2000-01-01 00:00:00\",\"images\":{\"en\":\"e.png\"}}}}");
		bfgAdsController controller = new bfgAdsController();
		controller.initWithActivity(game, 0, 0);
		// Nothing to choose: the cycle gets no view and waits again.
		assertNull(controller.getadPackage().chooseAd());
		assertNull(bfgadsView.createFromAd(null, controller, 0));

		bfgad bfgAd = new bfgad().initWithDictionary(ad("bfg"));
		assertTrue(bfgadsView.createFromAd(bfgAd, controller, 0) instanceof bfgadsViewBFG);
		Vector<String> types = new Vector<String>();
		types.add("bfg");
		types.add("video");
		// With bfg and video allowed, a video ad still gets no view. With an empty list, even a
		// bfg ad gets none.
		bfgSettings.set("allowed_ad_types", types);
		assertNull(bfgadsView.createFromAd(new bfgad().initWithDictionary(ad("video")), controller, 0));
		bfgSettings.set("allowed_ad_types", new Vector<String>());
		assertNull(bfgadsView.createFromAd(bfgAd, controller, 0));
		types.remove("video");
		bfgSettings.set("allowed_ad_types", types); // settings outlive bfgManager.destroy
	}

	private static java.util.Hashtable<String, Object> ad(String type)
	{
		// A minimal ad dictionary holding the given type and one English image.
		return bfgSettings.readFromJSON("{\"type\":\"" + type + "\",\"images\":{\"en\":\"ad_banner.png\"}}", null);
	}

	private static void writeRules(String json) throws Exception
	{
		// The rule file goes where bfgAdManager looks for its package, and the folder is made
		// first since it may not exist yet.
		File dir = new File(bfgAdManager.sharedInstance().getPackagePath());
		dir.mkdirs();
		Files.write(new File(dir, "ads.json").toPath(), json.getBytes(StandardCharsets.UTF_8));
	}

	/** Lets the timer thread's real seconds pass while the main looper runs what it posts. */
	private bfgadsView awaitAd(long millis) throws InterruptedException
	{
		long end = System.currentTimeMillis() + millis;
		bfgadsView ad;
		// Returns the banner once found, or null when the time is up, which the hide check relies
		// on.
		while ((ad = findAd(game.getWindow().getDecorView())) == null && System.currentTimeMillis() < end)
		{
			Thread.sleep(100);
			shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(100));
		}
		return ad;
	}

	private static bfgadsView findAd(View view)
	{
		// Searches the view tree depth-first and returns the first bfgadsView met, or null.
		if (view instanceof bfgadsView)
			return (bfgadsView) view;
		if (view instanceof ViewGroup)
			for (int i = 0; i < ((ViewGroup) view).getChildCount(); i++)
			{
				bfgadsView ad = findAd(((ViewGroup) view).getChildAt(i));
				if (ad != null)
					return ad;
			}
		return null;
	}
}
