/*
 * Singleton store of per-index text values that callers set, append to, append once or count up.
 * Every data method synchronizes on the one instance, so the read-then-write methods cannot
 * interleave. destroy drops the instance, and the next sharedInstance starts with an empty table.
 */
package com.telvator.bfglib;

import android.util.Log;

import java.util.Arrays;
import java.util.Hashtable;

/**
 * Keeps the reported values in memory, one String per index, for the game's native code to read
 * back through getEventData. Lists are comma-separated and counters are decimal text. A new
 * session starts with no values. Events are only logged.
 */
public class bfgReporting
{
	private static final String TAG = "bfgReporting";
	private static bfgReporting z_sharedInstance = null;

	private Hashtable<Integer, String> mEventData = new Hashtable<Integer, String>();

	public static void initialize()
	{
		if (z_sharedInstance == null)
		{
			z_sharedInstance = new bfgReporting();
		}
	}

	public static void destroy()
	{
		z_sharedInstance = null;
	}

	/**
	 * Created on first use, since game reporting may be called before bfgManager is set up.
	 */
	public static bfgReporting sharedInstance()
	{
		initialize();
		return z_sharedInstance;
	}

	public synchronized void beginLogSession()
	{
		mEventData.clear();
	}

	public synchronized void endLogSession()
	{
		// Logs without clearing, so the values stay readable until the next beginLogSession.
		Log.d(TAG, "session data: " + mEventData);
	}

	public synchronized void logData(int index, String value)
	{
		// Hashtable cannot hold null, so a null value clears the index.
		if (value == null)
			mEventData.remove(index);
		else
			mEventData.put(index, value);
	}

	public synchronized void logDataAppend(int index, String value)
	{
		String old = mEventData.get(index);
		// Logging "a" and then appending "b" leaves "a,b".
		logData(index, old == null ? value : old + "," + value);
	}

	public synchronized void logDataAppendUnique(int index, String value)
	{
		String old = mEventData.get(index);
		// Matches whole entries: with "a,b" stored, adding "b" does nothing and adding "c" gives
		// "a,b,c".
		if (old == null || !Arrays.asList(old.split(",")).contains(String.valueOf(value)))
			logDataAppend(index, value);
	}

	/**
	 * A value that is not a number counts as 0.
	 */
	public synchronized void logDataIncrement(int index)
	{
		int count = 0;
		try
		{
			// parseInt also throws on null, so a missing index stores "1" on its first increment.
			count = Integer.parseInt(mEventData.get(index));
		}
		catch (NumberFormatException e)
		{
		}
		logData(index, Integer.toString(count + 1));
	}

	public void logEvent(String event)
	{
		logEvent(event, null);
	}

	public void logEvent(String event, Hashtable<String, String> parameters)
	{
		Log.d(TAG, "event " + event + (parameters == null ? "" : " " + parameters));
	}

	/**
	 * Null when nothing was logged at the index.
	 */
	public synchronized String getEventData(int index)
	{
		return mEventData.get(index);
	}
}
