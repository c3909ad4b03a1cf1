/*
 * Checks the library's building blocks on Robolectric's application context. Each test starts with
 * that context handed to bfgManager and with the notification center and settings freshly
 * initialized. The UDID and leave-on-notify tests observe through NSNotificationCenter and count
 * in udidPosts. The connection test runs a loopback HTTP server, records each listener call and
 * idles the main looper until a final call arrives. The zip tests read from a bundled asset and
 * from a streamed zip inside a temporary APK.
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
import android.content.Context;
import android.content.ContextWrapper;
import android.content.res.AssetManager;
import android.os.Looper;

import com.sun.net.httpserver.HttpServer;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.FileOutputStream;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Hashtable;
import java.util.List;
import java.util.Vector;
import java.util.zip.ZipEntry;
import java.util.zip.ZipOutputStream;

/**
 * The rules that the jobs rest on: URL keywords, tables kept in preferences, the bfgUDID,
 * reporting per index, the order of URL connection callbacks and reading a bundled zip.
 */
@RunWith(RobolectricTestRunner.class)
public class bfgCoreTest
{
	private Context context;
	/**
	 * Counts calls to udidUpdated. JUnit makes a new instance per test, so the count starts at 0
	 * each time.
	 */
	private int udidPosts;

	@Before
	public void setUp()
	{
		context = RuntimeEnvironment.getApplication();
		bfgManager.setBaseContext(context);
		NSNotificationCenter.initialize();
		bfgSettings.initialize();
	}

	@Test
	public void keywordsFilledFromSettingsAndDevice()
	{
		bfgSettings.set(bfgSettings.BFG_SETTING_SERVER, "http://localhost:8123");
		// The space shows that the UDID is percent-encoded: "a b" becomes a%20b in the URL.
		bfgSettings.set(bfgSettings.BFG_SETTING_BFGUDID, "a b");
		String url = bfgUtils.replaceURLKeywords("VAR_SERVER/3/startup.php?bfglib=VAR_BFG_VER&language=VAR_LANGUAGE&id=VAR_BUNDLE_ID"
				+ "&bfgudid=VAR_UDID&resolution=VAR_RESOLUTION&app_store=VAR_APP_STORE&webp=VAR_BFG_USEWEBP&datetime=VAR_TIMESTAMP_PST");
		assertEquals("http://localhost:8123/3/startup.php?bfglib=3.1.0.0&language=en&id=" + context.getPackageName()
				+ "&bfgudid=a%20b&resolution=480&app_store=google&webp=yes&datetime=", url.substring(0, url.indexOf("datetime=") + 9));
		// The timestamp is yyyy-MM-dd HH:mm:ss, with its space and colons encoded as %20 and %3A.
		assertTrue(url.substring(url.indexOf("datetime=")).matches("datetime=\\d{4}-\\d\\d-\\d\\d%20\\d\\d%3A\\d\\d%3A\\d\\d"));

		// The resolution type stays within the four entries of the tables it indexes.
		RuntimeEnvironment.setQualifiers("sw720dp");
		assertEquals(2, bfgUtils.sharedInstance().getScreenResolutionType());
		RuntimeEnvironment.setQualifiers("sw1200dp");
		assertEquals(3, bfgUtils.sharedInstance().getScreenResolutionType());
		assertTrue(bfgUtils.replaceURLKeywords("r=VAR_RESOLUTION").equals("r=800") && bfgUtils.hasMinimumResolution(3));
	}

	@Test
	public void tablesKeptInPreferences()
	{
		Hashtable<String, Object> current = new Hashtable<String, Object>();
		// With nothing stored under a name, readFromPrefs returns the very table passed in, or
		// null when given null.
		assertSame(current, bfgUtils.readFromPrefs(context, "empty", current));
		assertNull(bfgUtils.readFromPrefs(context, "empty", null));
		// An unset pasteboard item comes back empty, not null.
		assertTrue(bfgUtils.getPasteboardItem("notificationsshown.pb").isEmpty());

		Hashtable<String, Object> table = new Hashtable<String, Object>();
		Hashtable<String, Object> inner = new Hashtable<String, Object>();
		inner.put("n", 7);
		table.put("inner", inner);
		table.put("text", "x");
		// 1700000000123 is beyond Integer.MAX_VALUE, and Hashtable.equals compares values with
		// equals. So the round trip must bring this value back as a Long, the 7 as an Integer and
		// the list as an equal list.
		table.put("millis", 1700000000123L);
		table.put("flag", true);
		table.put("list", new Vector<String>(Arrays.asList("a", "b")));
		bfgUtils.writeToPrefs(context, "round", table);
		assertEquals(table, bfgUtils.readFromPrefs(context, "round", null));

		// Stored entries are merged into the table passed in.
		current.put("kept", "y");
		assertEquals("x", bfgUtils.readFromPrefs(context, "round", current).get("text"));
		// Merging leaves alone the keys that the store lacks.
		assertEquals("y", current.get("kept"));
	}

	@Test
	public void udidMadeOnceAndAnnouncedOnEachUpdate()
	{
		// udidUpdated is named by this string, so renaming the method detaches it from the
		// notification.
		NSNotificationCenter.defaultCenter().addObserver(this, "udidUpdated", "BFUDID_NOTIFICATION_UPDATED", null);
		bfgSettings.set(bfgSettings.BFG_SETTING_BFGUDID, "");
		// An empty stored UDID reads back as empty, so nothing is generated on read.
		assertEquals("", bfgUtils.bfgUDID());
		bfgUDIDManager.sharedInstance().updateBFGUDID();
		String udid = bfgUtils.bfgUDID();
		// The first update fills in a 36-character value. The second keeps that value yet posts
		// again, which gives two notifications.
		assertEquals(36, udid.length());
		bfgUDIDManager.sharedInstance().updateBFGUDID();
		assertEquals(udid, bfgUtils.bfgUDID());
		assertEquals(2, udidPosts);
	}

	public void udidUpdated(NSNotification notification)
	{
		udidPosts++;
	}

	/**
	 * Removes itself from the center while a notification is being dispatched to it.
	 */
	public static class Leaver
	{
		public void heard(NSNotification notification)
		{
			NSNotificationCenter.defaultCenter().removeObserver(this);
		}
	}

	@Test
	public void anObserverThatLeavesOnANotificationLetsTheNextOneHearIt()
	{
		NSNotificationCenter.defaultCenter().addObserver(new Leaver(), "heard", "leave", null);
		NSNotificationCenter.defaultCenter().addObserver(this, "udidUpdated", "leave", null);
		// Leaver is added first, and its removal during dispatch must not cost the second observer
		// its call, so udidPosts reaches 1.
		NSNotificationCenter.dispatchNotification(NSNotification.notificationWithName("leave", null));
		assertEquals(1, udidPosts);
	}

	/**
	 * Two distinct activity classes, so the stack can hold entries told apart by class.
	 */
	public static class Page extends Activity {}
	public static class Screen extends Activity {}

	private static Activity opened(Class<? extends Activity> cls)
	{
		// Reported as started before created, the order in which a device reports a new activity.
		bfgManager.activityStarted(cls);
		Activity activity = Robolectric.buildActivity(cls).get();
		bfgManager.activityCreated(activity);
		return activity;
	}

	@Test
	public void finishingPopsTheTopEntryAndClosingAllEnds() throws InterruptedException
	{
		Activity home = Robolectric.buildActivity(Activity.class).get();
		bfgManager.initializeWithActivity(home, null);
		bfgManager.activityCreated(home);
		try
		{
			// A page, a screen over it, the page's class again: finishing that one uncovers the screen.
			opened(Page.class);
			Activity screen = opened(Screen.class);
			// The stack is now home, Page, Screen, Page, and finishing Page removes only the
			// topmost Page.
			opened(Page.class);
			bfgManager.activityFinished(Page.class);
			assertSame(screen, bfgManager.sharedInstance().getTopMostViewController());

			// A page started over the screen, not created yet: closing all still ends (on a thread, so a hang fails).
			bfgManager.activityStarted(Page.class);
			Thread closer = new Thread(bfgManager::closeAllActivities);
			closer.setDaemon(true);
			closer.start();
			closer.join(10000);
			assertTrue(!closer.isAlive() && home.isFinishing() && screen.isFinishing());
			assertNull(bfgManager.sharedInstance().getTopMostViewController());
		}
		finally
		{
			// destroy runs even when an assertion fails, so no activity stack outlives the test.
			bfgManager.destroy();
		}
	}

	@Test
	public void md5AndDictionaryValuesAsTextOrNumbers()
	{
		// Standard MD5 values for the empty string and "a", as 32 lowercase hex digits.
		assertEquals("d41d8cd98f00b204e9800998ecf8427e", bfgUtils.calculateMD5(""));
		assertEquals("0cc175b9c0f1b6a831c399e269772661", bfgUtils.calculateMD5("a"));

		Hashtable<String, Object> dict = new Hashtable<String, Object>();
		dict.put("s", "true");
		dict.put("n", "12");
		dict.put("bad", "x");
		// Values stored as text are parsed: "true" reads as true and "12" as 12, while "x" falls
		// back to the default 5.
		assertTrue(bfgUtils.readBooleanFromDictionary(dict, "s", false));
		assertFalse(bfgUtils.stringToBoolean(null, false));
		assertEquals(12, bfgUtils.readIntFromDictionary(dict, "n", 0));
		assertEquals(5, bfgUtils.readIntFromDictionary(dict, "bad", 5));
		// A missing key gives null from getValueForKeyAsInt but the number 0 from
		// readNumberFromDictionary.
		assertNull(bfgUtils.getValueForKeyAsInt(dict, "missing"));
		assertEquals(0, bfgUtils.readNumberFromDictionary(dict, "missing").intValue());
	}

	@Test
	public void reportingUniqueListsAndSessions()
	{
		// Plain values, lists and counters are tested through the game in mybfglibTest.
		bfgReporting r = bfgReporting.sharedInstance();
		// Index 30 collects distinct values joined by commas, so the repeated "a" is dropped and
		// "a,b" remains.
		r.logDataAppendUnique(30, "a");
		r.logDataAppendUnique(30, "b");
		r.logDataAppendUnique(30, "a");
		assertEquals("a,b", r.getEventData(30));
		r.logData(31, "x");
		// Incrementing over the text "x" yields "1", so the count starts from zero when the value
		// is not a number.
		r.logDataIncrement(31);
		assertEquals("1", r.getEventData(31));
		r.beginLogSession();
		// A new session clears logged data, so index 30 reads null.
		assertNull(r.getEventData(30));
	}

	@Test
	public void connectionCallbacksOnTheMainThreadInOrder() throws Exception
	{
		// Port 0 lets the system choose a free loopback port, which is read back through
		// getAddress.
		HttpServer server = HttpServer.create(new InetSocketAddress(InetAddress.getLoopbackAddress(), 0), 0);
		server.createContext("/", exchange -> {
			byte[] body = "hello".getBytes();
			boolean ok = exchange.getRequestURI().getPath().equals("/ok");
			// Only /ok gets a body. Other paths get 404 with length -1, which sends no body at
			// all.
			exchange.sendResponseHeaders(ok ? 200 : 404, ok ? body.length : -1);
			exchange.getResponseBody().write(ok ? body : new byte[0]);
			exchange.close();
		});
		server.start();
		try
		{
			String base = "http://localhost:" + server.getAddress().getPort();
			assertEquals(Arrays.asList("status 200", "data hello", "finished"), load(base + "/ok"));
			List<String> missing = load(base + "/missing");
			assertEquals("status 404", missing.get(0));
			// A 404 gives its status and then an error beginning "error HTTP 404", with no data
			// call and no finished call.
			assertTrue(missing.size() == 2 && missing.get(1).startsWith("error HTTP 404"));
		}
		finally
		{
			server.stop(0);
		}
		// Port 1 has no listener, so the connection fails before any status arrives and makes
		// exactly one error call.
		List<String> refused = load("http://localhost:1/");
		assertTrue(refused.size() == 1 && refused.get(0).startsWith("error "));
	}

	private List<String> load(String url) throws InterruptedException
	{
		// Filled only from record, which asserts that every callback runs on the main looper.
		final List<String> calls = new ArrayList<String>();
		bfgURLConnection connection = new bfgURLConnection(url, new bfgURLConnectionListener() {
			public void connection(bfgURLConnectionInterface c, int statusCode)
			{
				record("status " + statusCode);
			}
			public void connection(bfgURLConnectionInterface c, byte[] data)
			{
				record("data " + new String(data));
			}
			public void connection(bfgURLConnectionInterface c, String error)
			{
				record("error " + error);
			}
			public void connectionDidFinishLoading(bfgURLConnectionInterface c)
			{
				record("finished");
			}
			private void record(String call)
			{
				assertSame(Looper.getMainLooper(), Looper.myLooper());
				calls.add(call);
			}
		});
		connection.start();
		// Runs at most 500 rounds of 10 ms, about 5 s, and stops once a finished or error call is
		// recorded. idle() runs the callbacks that the connection posted to the main looper.
		for (int i = 0; i < 500 && !(calls.contains("finished") || calls.toString().contains("error")); i++)
		{
			Thread.sleep(10);
			shadowOf(Looper.getMainLooper()).idle();
		}
		return calls;
	}

	@Test
	public void zipEntryReadToItsEnd() throws InterruptedException
	{
		final ZipLoaderVM zip = ZipLoaderVM.initFromZipFile(bfgUtils.fullPathFromBundle("bfgbranding_resources.zip"));
		final List<Object> read = new ArrayList<Object>();
		// Read on a daemon thread, so that a read that never ends fails the test instead of hanging it.
		Thread reader = new Thread(() -> read.add(zip.objectFromJSONFile("branding.json")));
		reader.setDaemon(true);
		reader.start();
		reader.join(10000);
		assertTrue(read.size() == 1 && read.get(0) != null);
		// A name that is not in the zip gives a null address.
		assertNull(zip.fileAddress("missing.json"));
	}

	@Test
	public void zipEntryWithItsSizeAfterItsDataIsRead() throws Exception
	{
		// A zip written as a stream: each entry's sizes follow its data, the header has none.
		ByteArrayOutputStream zip = new ByteArrayOutputStream();
		try (ZipOutputStream out = new ZipOutputStream(zip))
		{
			out.putNextEntry(new ZipEntry("a.json"));
			out.write("{\"a\":\"b\"}".getBytes());
		}
		// The streamed zip is stored as an asset inside a temporary APK, because initFromZipFile
		// takes its zip from the assets of bfgManager's base context.
		File apk = File.createTempFile("streamed", ".apk");
		apk.deleteOnExit();
		try (ZipOutputStream out = new ZipOutputStream(new FileOutputStream(apk)))
		{
			out.putNextEntry(new ZipEntry("assets/streamed.zip"));
			out.write(zip.toByteArray());
		}
		AssetManager assets = new AssetManager();
		assets.addAssetPath(apk.getPath());
		// Only getAssets is replaced, so everything else still comes from the application context.
		// setUp sets the real context again before the next test.
		bfgManager.setBaseContext(new ContextWrapper(context) {
			public AssetManager getAssets() { return assets; }
		});
		assertEquals("{\"a\":\"b\"}", ZipLoaderVM.initFromZipFile("streamed.zip").fileAsText("a.json"));
	}
}
