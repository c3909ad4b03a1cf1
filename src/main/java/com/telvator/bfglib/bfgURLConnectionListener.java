/*
 * The callbacks are told apart by argument type, so a listener overloads connection three times.
 * Either the error or connectionDidFinishLoading marks the end of a request.
 */
package com.telvator.bfglib;

/**
 * Callbacks of a bfgURLConnection, all on the main thread: the HTTP status, the whole body once,
 * then connectionDidFinishLoading; or the error text alone when the request fails.
 */
public interface bfgURLConnectionListener
{
	public void connection(bfgURLConnectionInterface connection, int statusCode);
	public void connection(bfgURLConnectionInterface connection, byte[] data);
	public void connection(bfgURLConnectionInterface connection, String error);
	public void connectionDidFinishLoading(bfgURLConnectionInterface connection);
}
