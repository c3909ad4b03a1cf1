/*
 * Drives the library's screens from a mybfglib subclass that counts its branding-completed and
 * main-menu calls: branding, the promo dashboard, More Games, the web browser, the rating dialog
 * and the weekly deal logic. The game starts each screen as an intent; open takes the next started
 * intent, checks its class and builds that activity as the host would, keeping its controller in
 * screens so endGame can tear it down. Time moves only through idle on the paused main looper, so
 * each wait names the milliseconds it needs. startGame gives every test a new process, removed
 * external storage and GameServer as the server.
 */
package com.telvator.bfglib;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Dialog;
import android.content.Context;
import android.content.ContextWrapper;
import android.content.Intent;
import android.content.res.AssetManager;
import android.graphics.drawable.BitmapDrawable;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.os.Environment;
import android.os.Looper;
import android.view.View;
import android.view.ViewGroup;
import android.webkit.WebView;
import android.widget.ImageView;
import android.widget.TextView;

import com.android.mybfglib;

import gameserver.GameServer;

import java.io.File;
import java.lang.reflect.Field;
import java.text.DateFormat;
import java.time.Duration;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Date;
import java.util.Hashtable;
import java.util.List;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowChoreographer;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowEnvironment;
import org.robolectric.shadows.ShadowNetworkInfo;

/** Branding, promo dashboard, More Games, web pages and rating, opened as the game opens them. */
@RunWith(RobolectricTestRunner.class)
public class bfgScreensTest
{
	/** The game, counting the native calls that the screens reach. */
	public static class Game extends mybfglib
	{
		/**
		 * Incremented after the library's own handling, so each counts completed native calls.
		 */
		int brandingCompleted, mainMenu;

		@Override
		public void SetBrandingCompleted()
		{
			super.SetBrandingCompleted();
			brandingCompleted++;
		}

		@Override
		public void SetNeedGoToMainMenu()
		{
			super.SetNeedGoToMainMenu();
			mainMenu++;
		}
	}

	private ActivityController<Game> controller;
	private Game game;
	private final List<ActivityController<?>> screens = new ArrayList<ActivityController<?>>();

	@Before
	public void startGame() throws Exception
	{
		bfgGameTest.newProcess();
		// No storage to unpack the server's packages into: the screens show the bundled icons.
		ShadowEnvironment.setExternalStorageState(Environment.MEDIA_REMOVED);
		controller = Robolectric.buildActivity(Game.class).create();
		game = controller.get();
		bfgSettings.set(bfgSettings.BFG_SETTING_SERVER, GameServer.start());
		controller.start().postCreate(null).resume().visible().windowFocusChanged(true);
		// 100 ms of looper time lets the startup work and the first resume's dashboard start run.
		idle(100);
	}

	@After
	public void endGame() throws Exception
	{
		// Open screens are torn down before the game, so none outlives the game activity or
		// bfgManager.destroy.
		for (ActivityController<?> screen : screens)
			screen.pause().stop().destroy();
		controller.pause().stop();
		bfgManager.destroy();
		bfgGameTest.newProcess();
	}

	private static void idle(long ms)
	{
		// Moves the paused looper's clock forward by ms and runs everything due by then, including
		// delayed posts.
		shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(ms));
	}

	private static Intent nextStarted()
	{
		// Each call takes one intent off the queue, so a test that ignores a started screen must
		// call this once to skip it.
		return shadowOf(RuntimeEnvironment.getApplication()).getNextStartedActivity();
	}

	/** Builds the screen that the last showView started, as the host does. */
	private <T extends Activity> T open(Class<T> cls)
	{
		Intent intent = nextStarted();
		// Fails at once if the next started screen is not the expected class.
		assertEquals(cls.getName(), intent.getComponent().getClassName());
		ActivityController<T> screen = Robolectric.buildActivity(cls, intent).setup();
		screens.add(screen);
		// Gives the new screen 100 ms to lay out and start its posted work.
		idle(100);
		return screen.get();
	}

	private void resumeGame()
	{
		controller.pause().resume();
		idle(100);
	}

	/**
	 * Walks the tree depth first, root included, adding every view of cls in layout order; found
	 * is filled and returned so calls can nest.
	 */
	private static <T extends View> List<T> views(View view, Class<T> cls, List<T> found)
	{
		if (cls.isInstance(view))
			found.add(cls.cast(view));
		if (view instanceof ViewGroup)
			for (int i = 0; i < ((ViewGroup) view).getChildCount(); i++)
				views(((ViewGroup) view).getChildAt(i), cls, found);
		return found;
	}

	/** The rating dialog once the prompt's delay has passed, or null. */
	private static Dialog ratingDialog()
	{
		// 600 ms covers the prompt's delay; a dialog counts only if it is showing and holds the
		// rate button, so any other dialog gives null.
		idle(600);
		Dialog dialog = ShadowDialog.getLatestDialog();
		return dialog != null && dialog.isShowing() && dialog.findViewById(bfgRating.RATE_ID) != null ? dialog : null;
	}

	/** Taps the view with this id that takes taps (a wrapper may share its id). */
	private static View tap(Activity screen, int id)
	{
		// The first match in walk order with a click listener is tapped, which passes over a
		// wrapper that shares the id.
		for (View view : views(screen.getWindow().getDecorView(), View.class, new ArrayList<View>()))
			if (view.getId() == id && view.hasOnClickListeners())
			{
				view.performClick();
				return view;
			}
		// No tappable view with that id is a test failure.
		throw new AssertionError("no view " + id);
	}

	private static List<String> texts(Activity screen)
	{
		List<String> texts = new ArrayList<String>();
		// Collects the text of every TextView, in layout order, for contains checks.
		for (TextView view : views(screen.getWindow().getDecorView(), TextView.class, new ArrayList<TextView>()))
			texts.add(view.getText().toString());
		return texts;
	}

	@Test
	public void brandingPlaysItsImagesReachesNativeAndStopsEarly()
	{
		// Dropping the dashboard's intent lets open find the branding intent next.
		nextStarted(); // the dashboard of the first resume
		assertTrue(game.startBranding());
		bfgBrandingViewController branding = open(bfgBrandingViewController.class);
		// The first image shown must already have a drawable.
		assertNotNull(views(branding.getWindow().getDecorView(), ImageView.class, new ArrayList<ImageView>()).get(0).getDrawable());
		// Runs the clock past the whole branding sequence, after which the screen finishes itself.
		idle(500 + 1000 + 500);
		assertTrue(branding.isFinishing());
		// Completion is counted once the finished screen has been torn down.
		screens.remove(0).pause().stop().destroy();
		assertEquals(1, game.brandingCompleted);

		assertTrue(game.startBranding());
		branding = open(bfgBrandingViewController.class);
		// stopBranding finishes the screen before its time runs out.
		game.stopBranding();
		assertTrue(branding.isFinishing());
	}

	@Test
	public void brandingGoesOnAfterARotationAndEndsWithoutItsZip()
	{
		nextStarted(); // the dashboard of the first resume
		assertTrue(game.startBranding());
		open(bfgBrandingViewController.class);
		// recreate returns a new controller, which replaces the old one so endGame tears down the
		// right screen; a recreate must not count as completion.
		screens.set(0, screens.get(0).recreate());
		assertEquals(0, game.brandingCompleted);
		idle(500 + 1000 + 500);
		screens.remove(0).pause().stop().destroy();
		assertEquals(1, game.brandingCompleted);

		// The zip does not load: branding ends at once.
		bfgManager.setBaseContext(new ContextWrapper(game) { @Override public AssetManager getAssets() { return null; } });
		assertTrue(game.startBranding());
		assertTrue(open(bfgBrandingViewController.class).isFinishing());
	}

	@Test
	public void dashboardOnResumeShowsTitleDealAndIconsAndItsButtonsWork()
	{
		// No nextStarted call first: the first resume's dashboard is the intent opened here.
		bfgpromodashboardViewController dashboard = open(bfgpromodashboardViewController.class);
		List<String> texts = texts(dashboard);
		assertTrue(texts.contains(bfgStrings.stringFromKey("bfgpromodashboard_maintitle/maintitle")));
		assertTrue(texts.contains("Weekly Special"));
		int icons = 0;
		// Only icons with an identifier count; with storage removed these are the bundled icons,
		// three of them.
		for (bfgpromoDropShadowIcon icon : views(dashboard.getWindow().getDecorView(), bfgpromoDropShadowIcon.class, new ArrayList<bfgpromoDropShadowIcon>()))
			if (icon.getIdentifier() != null)
				icons++;
		assertEquals(3, icons);

		tap(dashboard, bfgpromodashboardWeeklyView.ICON_ID);
		// The weekly special's icon opens its deal's store page.
		assertEquals("market://details?id=com.telvator.game2", nextStarted().getDataString());
		tap(dashboard, bfgpromodashboardMainTitleView.PLAY_BTN_ID);
		// Play closes the dashboard and returns to the game.
		assertTrue(dashboard.isFinishing());
		resumeGame(); // back in the game: the continue message

		// A timeout of -1 means any time since the last pause is past it.
		bfgSettings.set("dashboard_timeout", -1); // the next resume is past the timeout
		resumeGame();
		dashboard = open(bfgpromodashboardViewController.class);
		View mainMenu = tap(dashboard, bfgpromodashboardMainTitleView.MENU_BTN_ID);
		// The main menu button's parent is visible, which the test reads as the windowed layout.
		assertEquals(View.VISIBLE, ((View) mainMenu.getParent()).getVisibility()); // windowed now
		assertTrue(dashboard.isFinishing());
		assertEquals(1, game.mainMenu);
		// More Games still opens from the game's activity after the dashboard has gone.
		game.showMoreGames(); // the game's activity is still the one screens open from
		controller.windowFocusChanged(false);
		// The More Games intent shows up once the game loses focus.
		assertEquals(bfgpromodashboardMoreGamesViewController.class.getName(), nextStarted().getComponent().getClassName());
	}

	@Test
	public void moreGamesShowsTheServersPromoAndTheIconsMailsAndIsRemoved() throws Exception
	{
		nextStarted(); // the dashboard of the first resume
		game.showMoreGames();
		controller.windowFocusChanged(false); // More Games takes the focus
		bfgpromodashboardMoreGamesViewController moreGames = open(bfgpromodashboardMoreGamesViewController.class);
		ImageView promo = moreGames.findViewById(bfgpromodashboardMoreGamesView.PROMOBUTTON_ID);
		String shown = null;
		// The promo image loads off the main thread, so up to 100 rounds sleep and idle 50 ms
		// each, about 5 s, until the bitmap reports a file path.
		for (int i = 0; i < 100 && shown == null; i++)
		{
			Thread.sleep(50);
			idle(50);
			shown = shadowOf(((BitmapDrawable) promo.getDrawable()).getBitmap()).getCreatedFromPath();
		}
		// The promo comes from promo.png in the external cache path.
		assertEquals(new File(bfgUtils.getExternalCachePath(), "promo.png").getPath(), shown);
		assertTrue(texts(moreGames).containsAll(Arrays.asList("Game One", "Game Two", "Game Three")));

		tap(moreGames, bfgpromodashboardMoreGamesView.PROMOBUTTON_ID);
		// The tap starts a chooser whose EXTRA_INTENT is the mail itself.
		Intent mail = nextStarted().getParcelableExtra(Intent.EXTRA_INTENT);
		assertEquals("message/rfc822", mail.getType());
		assertEquals(bfgStrings.stringFromKey("bfgpromodashboard/dbgcrosssell_emailtitle"), mail.getStringExtra(Intent.EXTRA_SUBJECT));
		// The mail's text names this app by the last part of its bundle identifier.
		assertTrue(mail.getStringExtra(Intent.EXTRA_TEXT).contains(bfgUtils.lastPartOfBundleIdentifier()));

		game.removeMoreGames();
		// removeMoreGames finishes the screen.
		assertTrue(moreGames.isFinishing());
	}

	@Test
	public void webPagesOpenWithKeywordsFilledBackClosesAndOfflineAlerts()
	{
		nextStarted(); // the dashboard of the first resume
		// Frames only as the clock moves: the browser's "loading" pulses until the page has loaded.
		ShadowChoreographer.setPaused(true);
		game.showPrivacy();
		bfgWebBrowser browser = open(bfgWebBrowser.class);
		WebView page = views(browser.getWindow().getDecorView(), WebView.class, new ArrayList<WebView>()).get(0);
		// The privacy page's address is loaded into the browser's WebView.
		assertEquals("http://www.telvator.com/company/privacy.html", shadowOf(page).getLastLoadedUrl());
		// The back button is found by its id, 5000.
		tap(browser, 5000); // back
		assertTrue(browser.isFinishing());

		ConnectivityManager connectivity = (ConnectivityManager) game.getSystemService(Context.CONNECTIVITY_SERVICE);
		// The active network is now a disconnected WiFi.
		shadowOf(connectivity).setActiveNetworkInfo(ShadowNetworkInfo.newInstance(NetworkInfo.DetailedState.DISCONNECTED,
			ConnectivityManager.TYPE_WIFI, 0, true, NetworkInfo.State.DISCONNECTED));
		game.showTerms();
		// Offline, no browser starts; an alert appears instead.
		assertNull(nextStarted());
		assertEquals(bfgStrings.stringFromKey("bfgpromodashboard/no_connection"), shadowOf(ShadowAlertDialog.getLatestAlertDialog()).getMessage());
	}

	@Test
	public void ratingDialogRateOpensTheReviewPage()
	{
		nextStarted(); // the dashboard of the first resume
		// immediateTrigger brings up the rating prompt without any uses or events.
		game.immediateTrigger();
		Dialog rating = ratingDialog();
		// Rate closes the dialog and opens review_url.
		rating.findViewById(bfgRating.RATE_ID).performClick();
		assertFalse(rating.isShowing());
		assertEquals(bfgSettings.getString("review_url", null), nextStarted().getDataString());
		// mainMenuRateApp opens the same page with no dialog.
		game.mainMenuRateApp();
		assertEquals(bfgSettings.getString("review_url", null), nextStarted().getDataString());
	}

	@Test
	public void dashboardOnlyAfterTheTimeoutWhileActiveAndNotPostponed()
	{
		nextStarted(); // the first resume's
		resumeGame();
		// A second resume right after the first is within dashboard_timeout, so no dashboard.
		assertNull(nextStarted()); // within dashboard_timeout
		bfgSettings.set("dashboard_timeout", -1);
		// With dashboard_active at 0 even a resume past the timeout starts nothing.
		bfgSettings.set("dashboard_active", 0);
		resumeGame();
		assertNull(nextStarted());
		bfgSettings.set("dashboard_active", 1);
		bfgSettings.set("dashboard_show_after_this_many_runs", 1);
		resumeGame();
		// With one run to wait, the counter holds back this resume and lets the next one through.
		assertNull(nextStarted()); // postponed by one run
		resumeGame();
		assertEquals(bfgpromodashboardViewController.class.getName(), nextStarted().getComponent().getClassName());
	}

	private static Hashtable<String, Object> deal(long start, long end)
	{
		// Formats start and end with the library's current-zone formatter, so the manager reads
		// back the same instants; phone and tablet share one store page.
		DateFormat format = bfgUtils.sharedInstance().getDateFormatterCurrentZone();
		Hashtable<String, Object> deal = new Hashtable<String, Object>(), url = new Hashtable<String, Object>();
		deal.put("start", format.format(new Date(start)));
		deal.put("end", format.format(new Date(end)));
		url.put("phone", "market://details?id=com.telvator.game3");
		url.put("tablet", "market://details?id=com.telvator.game3");
		deal.put("appstore_url", url);
		return deal;
	}

	@Test
	public void activeDealIsTheWeeklySpecialRunningNowElseTheDefault() throws Exception
	{
		// day is 86,400,000 ms.
		long now = System.currentTimeMillis(), day = 24 * 3600 * 1000L;
		Hashtable<String, Object> specials = new Hashtable<String, Object>();
		specials.put("ended", deal(now - 2 * day, now - day));
		// Only "running" covers now, and it ends 2 s from now.
		specials.put("running", deal(now - day, now + 2000));
		specials.put("coming", deal(now + day, now + 2 * day));
		bfgSettings.set(bfgSettings.BFG_SETTING_WEEKLY_SPECIALS, specials);
		bfgpromodashboardWeeklyDealManager deals = new bfgpromodashboardWeeklyDealManager();
		bfgpromodashboardWeeklyDeal deal = deals.getActiveDeal();
		assertEquals("running", deal.symbolicname);
		// A second call while the deal still runs returns the same object.
		assertSame(deal, deals.getActiveDeal());
		Thread.sleep(2000); // the running deal ends
		deal = deals.getActiveDeal();
		// Once no special covers now, the fallback deal named "default" is returned.
		assertEquals("default", deal.symbolicname);
		assertEquals("Weekly Special", deal.title);
	}

	@Test
	public void weeklyViewHiddenWithoutADealShowsTheNextOne() throws Exception
	{
		bfgpromodashboardViewController dashboard = open(bfgpromodashboardViewController.class);
		bfgpromodashboardWeeklyView weekly = dashboard.findViewById(bfgpromodashboardViewController.WEEKLYVIEW_ID);
		Field deals = bfgpromodashboardWeeklyView.class.getDeclaredField("mDealManager");
		deals.setAccessible(true);
		// Replaces the private deal manager through reflection with one that never has a deal.
		deals.set(weekly, new bfgpromodashboardWeeklyDealManager() { @Override public bfgpromodashboardWeeklyDeal getActiveDeal() { return null; } });
		weekly.run(); // no deal now
		// With no deal the weekly view is hidden, not removed.
		assertEquals(View.INVISIBLE, weekly.getVisibility());
		// The startup settings notification makes the weekly view visible again, even with the
		// stubbed manager.
		NSNotificationCenter.defaultCenter().postNotification(NSNotification.notificationWithName(bfgManager.BFG_NOTIFICATION_STARTUP_SETTINGS_UPDATED, null), 0);
		assertEquals(View.VISIBLE, weekly.getVisibility());
	}

	@Test
	public void ratingPromptsAfterTheUsesAndEventsUnlessRemindedLatelyOrDeclined() throws Exception
	{
		nextStarted(); // the first resume's dashboard
		bfgRating.reset(); // one use, no event; bfgrating.json asks for 3 uses and 1 event
		resumeGame();
		game.userDidSignificantEvent(true);
		Thread.sleep(500);
		// Two uses and one event do not reach the three uses the thresholds ask for.
		assertNull(ratingDialog()); // two uses
		resumeGame();
		// The third use brings up the prompt; Later stores a reminder date.
		ratingDialog().findViewById(bfgRating.LATER_ID).performClick();
		resumeGame();
		assertNull(ratingDialog()); // reminded less than days_before_reminding ago
		// Moves the reminder date two days back, in seconds, past the reminding period.
		bfgSettings.set(bfgRating.kbfgRatingReminderRequestDate, System.currentTimeMillis() / 1000 - 2 * 24 * 3600);
		resumeGame();
		// Cancel declines the rating.
		ratingDialog().findViewById(bfgRating.CANCEL_ID).performClick();
		bfgSettings.set(bfgRating.kbfgRatingReminderRequestDate, 0);
		resumeGame();
		// A decline holds even with the reminder date cleared.
		assertNull(ratingDialog()); // declined
	}

	@Test
	public void ratingWithoutThresholdsPromptsOnResume() throws Exception
	{
		nextStarted(); // the first resume's dashboard
		Field thresholds = bfgRating.class.getDeclaredField("mRatingsSettings");
		thresholds.setAccessible(true);
		((Hashtable<?, ?>) thresholds.get(bfgRating.sharedInstance())).clear(); // as with no bfgrating.json
		resumeGame();
		assertNotNull(ratingDialog());
	}
}
