/*
 * Base for tests that run the whole game. Before each test the library's statics are reset and the
 * device gets mounted storage and WiFi. launch creates the activity, points the settings at
 * GameServer, registers noted for any requested notifications and then brings the activity to the
 * foreground. After each test the activity is paused and stopped, bfgManager is destroyed and the
 * statics are reset again. idleUntil lets real time and looper time pass together until a
 * condition holds.
 */
package com.telvator.bfglib;

import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Context;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.os.Environment;
import android.os.Looper;

import com.android.mybfglib;

import gameserver.GameServer;

import java.lang.reflect.Field;
import java.time.Duration;
import java.util.ArrayList;
import java.util.List;
import java.util.function.BooleanSupplier;

import org.junit.After;
import org.junit.Before;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowEnvironment;
import org.robolectric.shadows.ShadowNetworkInfo;

/** The game on a device with storage mounted and WiFi, against the game server stand-in. */
@RunWith(RobolectricTestRunner.class)
public abstract class bfgGameTest
{
	ActivityController<mybfglib> controller;
	final List<String> notes = new ArrayList<String>();

	/**
	 * Named by string in the addObserver call in launch, so it must keep this name.
	 */
	public void noted(NSNotification n)
	{
		notes.add(n.getName());
	}

	@Before
	public void device() throws Exception
	{
		newProcess();
		ShadowEnvironment.setExternalStorageState(Environment.MEDIA_MOUNTED);
		network(ConnectivityManager.TYPE_WIFI);
	}

	@After
	public void end() throws Exception
	{
		if (controller != null)
			controller.pause().stop();
		bfgManager.destroy();
		newProcess();
	}

	/** On a device the process ends with the game, and its statics with it; this JVM runs on. */
	static void newProcess() throws Exception
	{
		bfgManager.setBaseContext(null);
		// The fields are found by name, so renaming either singleton field breaks this reset.
		for (Field f : new Field[] { bfgSettings.class.getDeclaredField("sharedInstance"), bfgPackageManager.class.getDeclaredField("z_sharedInstance") })
		{
			f.setAccessible(true);
			f.set(null, null);
		}
	}

	static void network(int type)
	{
		ConnectivityManager cm = (ConnectivityManager) RuntimeEnvironment.getApplication().getSystemService(Context.CONNECTIVITY_SERVICE);
		shadowOf(cm).setActiveNetworkInfo(ShadowNetworkInfo.newInstance(NetworkInfo.DetailedState.CONNECTED, type, 0, true, NetworkInfo.State.CONNECTED));
	}

	/** Starts the game as the host does, noting the given notifications from its start on. */
	void launch(String... observed) throws Exception
	{
		// create runs before the server settings are written, so code run during create does not
		// see them.
		controller = Robolectric.buildActivity(mybfglib.class).create();
		String server = GameServer.start();
		bfgSettings.set(bfgSettings.BFG_SETTING_SERVER, server);
		bfgSettings.set("data_url", server + "/data");
		for (String name : observed)
			NSNotificationCenter.defaultCenter().addObserver(this, "noted", name, null);
		controller.start().resume().visible().windowFocusChanged(true);
	}

	static void idleUntil(BooleanSupplier done) throws InterruptedException
	{
		// Runs up to 200 rounds of 50 ms looper time plus a 50 ms sleep, about 10 s in all, before
		// the final assertion fails.
		for (int i = 0; i < 200 && !done.getAsBoolean(); i++)
		{
			shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(50));
			Thread.sleep(50);
		}
		assertTrue(done.getAsBoolean());
	}
}
