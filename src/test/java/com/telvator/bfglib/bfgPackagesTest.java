/*
 * Exercises the library's server-driven work in a game started by the inherited launch: package
 * downloads unpacked into the external cache folders, cleanup of files a package no longer lists,
 * server prompts fed through bfgManager's connection callbacks, WebP decoding and the connectivity
 * notifier. The helpers build cache paths and a leftover file, filter the requests GameServer
 * recorded after a given count, hand a reply body straight to bfgManager, and send connectivity
 * broadcasts. Downloads and notifications arrive asynchronously, so each test idles the main
 * looper or waits with idleUntil before it asserts.
 */
package com.telvator.bfglib;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.graphics.Bitmap;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.os.Looper;

import gameserver.GameServer;

import java.io.File;
import java.io.FileOutputStream;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Base64;
import java.util.Hashtable;
import java.util.List;
import java.util.Vector;
import java.util.zip.ZipEntry;
import java.util.zip.ZipOutputStream;

import org.junit.Test;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowNetworkInfo;

/** The server-driven jobs: packages, server prompts, WebP decode and the reachability watch. */
public class bfgPackagesTest extends bfgGameTest
{
	/** A 2x2 lossless WebP made with cwebp: red, green / blue, white at alpha 0x80. */
	static final byte[] WEBP = Base64.getDecoder().decode(
		"UklGRjAAAABXRUJQVlA4TCMAAAAvAUAAEB8gEEjeHzqN+RcQFPwfnYCg6LrlImYPwg0YIvofAgA=");

	/**
	 * Resolves a name inside one folder of the application's external cache directory, where the
	 * assertions look for unpacked package files; cache(".icons", "stale.png") is that directory
	 * plus ".icons/stale.png".
	 */
	static File cache(String folder, String name)
	{
		return new File(RuntimeEnvironment.getApplication().getExternalCacheDir(), folder + "/" + name);
	}

	static void stale() throws Exception
	{
		// The folder is created first because Files.write does not create parent folders.
		cache(".icons", "stale.png").getParentFile().mkdirs();
		// A one-byte file that no package names, so a cleanup that works must delete it and a
		// cleanup that stops early leaves it.
		Files.write(cache(".icons", "stale.png").toPath(), new byte[] { 1 });
	}

	@Test
	public void packagesOfTheStartupReplyAreInstalledAndUsed() throws Exception
	{
		// The leftover must exist before launch, since the cleanup runs as part of installing the
		// package.
		stale();
		launch(bfgIconManager.BFG_NOTIFICATION_ICONS_UPDATED, bfgAdManager.BFG_NOTIFICATION_ADS_UPDATED);
		// Both notifications must have arrived, icons and ads, so both packages are installed
		// before their files are checked.
		idleUntil(() -> notes.size() == 2);

		for (String name : new String[] { "icons.json", "icon_game4.png", "icon_game5.png" })
			assertTrue(name, cache(".icons", name).isFile());
		assertTrue(cache(".ads", "ad_server.png").isFile());
		// The download is gone, and so is the file that the package no longer names.
		assertFalse(cache(".icons", "package.zip").exists());
		assertFalse(cache(".icons", "stale.png").exists());
		// The package wins over the bundled zip.
		Vector<?> icons = (Vector<?>) bfgIconManager.sharedInstance().loadJSONUseDefaultIfKeyNonexistentOrEmpty("icons.json", "unnamed-array").get("unnamed-array");
		// The first entry of the unnamed array names icon_game4.png, which shows which icons.json
		// the loader picked.
		assertEquals("icon_game4.png", ((Hashtable<?, ?>) icons.get(0)).get("icon"));
		// The ads table read from ads.json must hold a "server" key, which marks the file that
		// came with the package.
		assertTrue(((Hashtable<?, ?>) bfgAdManager.sharedInstance().loadJSONUseDefaultOnException("ads.json").get("ads")).containsKey("server"));
	}

	@Test
	public void aPackageMissingAnActiveFileIsFetchedInFullUntilTheRetriesRunOut() throws Exception
	{
		stale();
		// A weekly special whose icon the package lacks.
		RuntimeEnvironment.getApplication().getSharedPreferences("bfglib_settings", Context.MODE_PRIVATE).edit()
			.putString("json", "{\"weekly_specials\":{\"deal\":{\"icon\":\"deal.png\"}}}").commit();
		// Counts the requests already recorded, so icons(before) sees only the requests this test
		// causes.
		int before = GameServer.requests.size();
		launch(bfgAdManager.BFG_NOTIFICATION_ADS_UPDATED);
		// The wait needs three icons requests, the plain one and two full-package retries, and
		// also an empty package queue, which shows the manager has stopped retrying.
		idleUntil(() -> icons(before).size() == 3 && bfgPackageManager.sharedInstance().getpackages().isEmpty());

		List<String> icons = icons(before);
		// The first fetch is the plain package; full_package is asked for only after deal.png
		// turns out to be missing.
		assertFalse(icons.get(0).contains("full_package"));
		// The trailing space in the expected text makes full_package=true the last thing in the
		// request's query.
		assertTrue(icons.get(1).contains("?package=icons&full_package=true "));
		assertTrue(icons.get(2).contains("?package=icons&full_package=true "));
		// Cleanup stops at the missing file and deletes nothing; the ads package is not held up.
		assertTrue(cache(".icons", "stale.png").exists());
		// Only the ads notification arrives, because the icons package never completes.
		assertEquals(1, notes.size());
	}

	@Test
	public void aPackageWhoseFileCannotBeMadeGivesWayToTheNext() throws Exception
	{
		// A folder where the icons download belongs, so its file cannot be opened.
		cache(".icons", "package.zip").mkdirs();
		// With package.zip taken by a folder, the icons download cannot be written.
		launch(bfgAdManager.BFG_NOTIFICATION_ADS_UPDATED);
		// One notification and an empty queue together show that the ads package still installed
		// after the icons failure.
		idleUntil(() -> notes.size() == 1 && bfgPackageManager.sharedInstance().getpackages().isEmpty());
		assertTrue(cache(".ads", "ad_server.png").isFile());
	}

	@Test
	public void unzipMakesFoldersAndWeeklySpecialsCountWithoutIcons() throws Exception
	{
		// Called with no notification names, it only starts the game so the managers used below
		// exist.
		launch();
		// An entry in a folder that has no entry of its own.
		File zip = cache(".icons", "sub.zip");
		zip.getParentFile().mkdirs();
		// The archive holds "sub/a.txt" and no "sub/" entry, so unzipFileTo has to create the sub
		// folder itself.
		try (ZipOutputStream out = new ZipOutputStream(new FileOutputStream(zip)))
		{
			out.putNextEntry(new ZipEntry("sub/a.txt"));
			out.write('a');
		}
		bfgZip unzip = new bfgZip();
		// The && stops at a failed zipOpenFile, so an open failure and an unzip failure give the
		// same assertion.
		assertTrue(unzip.zipOpenFile(zip.getPath()) && unzip.unzipFileTo(cache(".icons", "out").getPath(), true));
		assertTrue(cache(".icons", "out/sub/a.txt").isFile());

		// An icons list with no games, and a weekly special.
		Files.write(cache(".icons", "icons.json").toPath(), "{}".getBytes());
		// readFromJSON turns the text into the settings' map form before it is stored under
		// weekly_specials.
		bfgSettings.set("weekly_specials", bfgSettings.readFromJSON("{\"deal\":{\"icon\":\"deal.png\"}}", null));
		// The icons list "{}" names no games, so the only active file is the weekly special's
		// icon.
		assertEquals(Arrays.asList("deal.png"), bfgIconManager.sharedInstance().getActiveFiles());
	}

	/**
	 * Collects, in order, the icons package requests recorded from index from onward; with from =
	 * 5 and 8 recorded requests it checks entries 5 to 7.
	 */
	static List<String> icons(int from)
	{
		List<String> list = new ArrayList<String>();
		List<String> requests = new ArrayList<String>(GameServer.requests); // a copy: the server may add while this reads
		// subList throws if from is larger than the current count, so from must be an earlier
		// GameServer.requests.size().
		for (String r : requests.subList(from, requests.size()))
			if (r.startsWith("GET /packages/icons.zip"))
				list.add(r);
		return list;
	}

	/** The startup reply, as the server stand-in's connection hands it to bfgManager. */
	static void startupReply(String json)
	{
		// Passes the whole body as received data on a null connection, and then finishing the load
		// lets bfgManager handle it as one complete reply.
		bfgManager.sharedInstance().connection((bfgURLConnectionInterface) null, json.getBytes());
		bfgManager.sharedInstance().connectionDidFinishLoading(null);
		// Idling runs whatever the reply posted, such as a dialog, before the caller asserts.
		shadowOf(Looper.getMainLooper()).idle();
	}

	@Test
	public void aServerPromptIsShownOncePerUserAndItsButtonFollowsTheLink() throws Exception
	{
		launch(bfgManager.BFG_NOTIFICATION_STARTUP_SETTINGS_UPDATED);
		// Waits until the launch's own startup settings have arrived before any reply is fed in by
		// hand.
		idleUntil(() -> notes.size() == 1);
		// Prompt 7 is showOncePerUser and has one other button, "Look", whose link type is
		// internal.
		String reply = "{\"prompts\":[{\"messageId\":7,\"modifiedDateTime\":\"2026-01-02 03:04:05\",\"showOncePerUser\":true,"
			+ "\"title\":\"News\",\"message\":\"A new game\",\"cancelButtonTitle\":\"Later\","
			+ "\"otherButtonTitle\":{\"Look\":{\"link\":\"http://news.example/\",\"linkType\":\"internal\"}}}]}";
		startupReply(reply);

		AlertDialog alert = ShadowAlertDialog.getLatestAlertDialog();
		assertTrue(alert.isShowing());
		assertEquals("A new game", shadowOf(alert).getMessage());
		// The positive button is the other button, and clicking it follows its link.
		alert.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
		shadowOf(Looper.getMainLooper()).idle();
		// An internal link opens the web browser.
		Intent next = shadowOf(controller.get()).getNextStartedActivity();
		// Other activities may have been started earlier, so started intents are skipped until one
		// names bfgWebBrowser.
		while (next != null && !next.getComponent().getClassName().equals(bfgWebBrowser.class.getName()))
			next = shadowOf(controller.get()).getNextStartedActivity();
		assertEquals(bfgWebBrowser.class.getName(), next.getComponent().getClassName());

		// Shown once: the same prompt in a later reply stays away.
		startupReply(reply);
		// No new dialog was built: the latest is still the first one, closed by the click.
		assertEquals(alert, ShadowAlertDialog.getLatestAlertDialog());
		assertFalse(alert.isShowing());

		// A link without a type opens outside the app, and that prompt is shown once too.
		String untyped = reply.replace("7", "8").replace(",\"linkType\":\"internal\"", "");
		startupReply(untyped);
		alert = ShadowAlertDialog.getLatestAlertDialog();
		alert.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
		shadowOf(Looper.getMainLooper()).idle();
		// The untyped link starts an intent whose data string is the link itself.
		assertEquals("http://news.example/", shadowOf(controller.get()).getNextStartedActivity().getDataString());
		startupReply(untyped);
		// Prompt 8 is also shown only once: the latest dialog, the clicked one, stays hidden.
		assertFalse(ShadowAlertDialog.getLatestAlertDialog().isShowing());
	}

	@Test
	public void webpDecodesToTheImagesPixels() throws Exception
	{
		File file = new File(RuntimeEnvironment.getApplication().getFilesDir(), "t.webp");
		Files.write(file.toPath(), WEBP);
		// Reads the file at the given path; the 2x2 image gives a width of 2.
		Bitmap bitmap = bfgWebp.decodeWebPFromFile(file.getPath());
		assertEquals(2, bitmap.getWidth());
		int[] pixels = new int[4];
		// Reads all four pixels with a stride of 2, so the order is top-left, top-right,
		// bottom-left, bottom-right, as ARGB ints.
		bitmap.getPixels(pixels, 0, 2, 0, 0, 2, 2);
		assertArrayEquals(new int[] { 0xFFFF0000, 0xFF00FF00, 0xFF0000FF, 0x80FFFFFF }, pixels);
		// A bare four-byte RIFF header cannot be decoded, and decodeWebPFromData returns null for
		// it.
		assertNull(bfgWebp.decodeWebPFromData(new byte[] { 'R', 'I', 'F', 'F' }, 1.0f));
	}

	@Test
	public void theReachabilityWatchPostsEachConnectivityChange() throws Exception
	{
		launch(bfgReachability.kBFGReachabilityChangedNotification);
		bfgReachability reachability = bfgReachability.reachabilityForInternetConnection();
		assertEquals(bfgReachability.bfgNetworkReachableViaWiFi, reachability.currentReachabilityStatus());
		// From here on each connectivity broadcast posts one notification, so two broadcasts give
		// two notes.
		assertTrue(reachability.startNotifier());

		// A connected mobile network with connectivity left reads as reachable via WWAN.
		connectivity(ConnectivityManager.TYPE_MOBILE, false, false);
		assertEquals(bfgReachability.bfgNetworkReachableViaWWAN, reachability.currentReachabilityStatus());
		// A lost mobile network with no connectivity left reads as not reachable.
		connectivity(ConnectivityManager.TYPE_MOBILE, true, true);
		assertEquals(bfgReachability.bfgNetworkNotReachable, reachability.currentReachabilityStatus());
		assertEquals(2, notes.size());
		// WiFi drops while mobile stays up: the broadcast carries the lost WiFi, and some connectivity is left.
		network(ConnectivityManager.TYPE_MOBILE);
		connectivity(ConnectivityManager.TYPE_WIFI, true, false);
		assertEquals(bfgReachability.bfgNetworkReachableViaWWAN, reachability.currentReachabilityStatus());

		// Once the notifier stops, the last broadcast posts nothing and notes keeps its three
		// entries.
		reachability.stopNotifier();
		connectivity(ConnectivityManager.TYPE_WIFI, false, false);
		assertEquals(3, notes.size());
	}

	/**
	 * Builds a NetworkInfo of the given type, disconnected when lost is set, and broadcasts it
	 * with EXTRA_NO_CONNECTIVITY set to none; idling afterwards lets the receivers run before the
	 * caller asserts.
	 */
	static void connectivity(int type, boolean lost, boolean none)
	{
		NetworkInfo info = ShadowNetworkInfo.newInstance(lost ? NetworkInfo.DetailedState.DISCONNECTED : NetworkInfo.DetailedState.CONNECTED,
			type, 0, true, lost ? NetworkInfo.State.DISCONNECTED : NetworkInfo.State.CONNECTED);
		RuntimeEnvironment.getApplication().sendBroadcast(new Intent(ConnectivityManager.CONNECTIVITY_ACTION)
			.putExtra(ConnectivityManager.EXTRA_NETWORK_INFO, info).putExtra(ConnectivityManager.EXTRA_NO_CONNECTIVITY, none));
		// The broadcast reaches its receivers only when the main looper runs.
		shadowOf(Looper.getMainLooper()).idle();
	}
}
