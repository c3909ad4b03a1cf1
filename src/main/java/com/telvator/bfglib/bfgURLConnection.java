/*
 * Each result is wrapped as a typed object and posted to the main-thread handler, where one
 * dispatcher picks the callback by the object's class. Handler order keeps the status before the
 * body and the body before the finish call. Cancelling only sets a volatile flag that is checked
 * at delivery, so queued results are dropped while the request itself runs to the end.
 */
package com.telvator.bfglib;

import android.os.Handler;
import android.os.Looper;

import java.net.HttpURLConnection;
import java.net.URL;

/**
 * One GET request. start() returns at once; the request runs on its own thread and each result
 * is posted to the main looper in order. A status outside 2xx is reported as an error after the
 * status, so no error page reaches a listener as data. After cancelConnection() nothing more is
 * delivered.
 */
public class bfgURLConnection implements bfgURLConnectionInterface
{
	/**
	 * Used for both the connect and the read timeout, in milliseconds.
	 */
	private static final int kTimeout = 15000;
	private final String mUrl;
	private final bfgURLConnectionListener mListener;
	private final Handler mHandler = new Handler(Looper.getMainLooper());
	private volatile boolean mCancelled;

	public bfgURLConnection(String url, bfgURLConnectionListener listener)
	{
		mUrl = url;
		mListener = listener;
	}

	public void start()
	{
		new Thread(new Runnable() {
			public void run()
			{
				load();
			}
		}, "bfgURLConnection").start();
	}

	public void cancelConnection()
	{
		mCancelled = true;
	}

	private void load()
	{
		HttpURLConnection conn = null;
		try
		{
			conn = (HttpURLConnection)new URL(mUrl).openConnection();
			conn.setConnectTimeout(kTimeout);
			conn.setReadTimeout(kTimeout);
			// openConnection does not contact the server; this call sends the request and waits
			// for the status.
			int status = conn.getResponseCode();
			post(Integer.valueOf(status));
			// Integer division keeps the hundreds digit: 204 passes, while 304 and 404 do not and
			// get no finish call.
			if (status / 100 != 2)
			{
				post("HTTP " + status + " " + conn.getResponseMessage());
				return;
			}
			post(bfgUtils.dataFromInputStream(conn.getInputStream()));
			post(null);
		}
		catch (Exception e)
		{
			// Any failure, including a bad URL or a timeout, becomes error text. When the status
			// was already posted, the status arrives first.
			post(e.toString());
		}
		finally
		{
			if (conn != null)
				conn.disconnect();
		}
	}

	// An Integer is the status, a byte[] the body, a String the error, null the end of loading.
	private void post(final Object result)
	{
		mHandler.post(new Runnable() {
			public void run()
			{
				if (mCancelled || mListener == null)
					return;
				if (result instanceof Integer)
					mListener.connection(bfgURLConnection.this, ((Integer)result).intValue());
				else if (result instanceof byte[])
					mListener.connection(bfgURLConnection.this, (byte[])result);
				else if (result instanceof String)
					mListener.connection(bfgURLConnection.this, (String)result);
				else
					mListener.connectionDidFinishLoading(bfgURLConnection.this);
			}
		});
	}
}
