/*
 * Tests the game's data download end to end against GameServer. Each test launches the game, and
 * download() then takes the service intent the game started, runs bfgDownloadService with it and
 * idles until the status callback reports an outcome. The callback records each change in seen,
 * which the assertions read. Resume is checked with a partial file in place, and also with a local
 * server that ignores ranges or fails.
 */
package com.telvator.bfglib;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.net.ConnectivityManager;

import com.sun.net.httpserver.HttpServer;

import java.io.File;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

import org.junit.Before;
import org.junit.Test;
import org.robolectric.Robolectric;

/** The game's data download: bfgDownload, bfgDownloadService and the status rows of bfgDownloadDb. */
public class bfgDownloadTest extends bfgGameTest
{
	static final String FILE = "level1.dat";
	final List<String> seen = new ArrayList<String>();
	byte[] served;
	File target;

	@Before
	public void game() throws Exception
	{
		launch();
		// The expected content: the bytes that GameServer serves for FILE, read from its files
		// folder relative to the working directory.
		served = Files.readAllBytes(new File("stubs/server/files/data/com.android/" + FILE).toPath());
		target = new File(bfgDownload.getLocalStoragePath(), FILE);
		// Each status change is recorded as "status size filename", for example "1 <length>
		// <path>" for a finished file.
		bfgDownload.setDownloadStatusChangeCallback(() -> seen.add(bfgDownload.getDownloadStatus(FILE) + " "
			+ bfgDownload.getDownloadSize(FILE) + " " + bfgDownload.getDownloadFilename(FILE)));
	}

	/** The host's part: runs the service that the game started, until the game hears the outcome. */
	void download(boolean resume) throws Exception
	{
		seen.clear();
		assertTrue(bfgDownload.beginDownload(FILE, target.getPath(), resume));
		Intent intent = shadowOf(controller.get()).getNextStartedService();
		// The intent carries resume as the text "yes" exactly when resume was asked for.
		assertEquals("yes".equals(intent.getStringExtra("resume")), resume);
		Robolectric.buildService(bfgDownloadService.class, intent).create().startCommand(0, 1);
		// Waits for a change whose status is other than 0, which ends the download in every test
		// here.
		idleUntil(() -> !seen.isEmpty() && !seen.get(seen.size() - 1).startsWith("0 "));
	}

	@Test
	public void theServiceFetchesTheFileAndTheGameHearsOfIt() throws Exception
	{
		download(false);
		assertArrayEquals(served, Files.readAllBytes(target.toPath()));
		assertEquals("1 " + served.length + " " + target.getPath(), seen.get(seen.size() - 1));
		// A finished download leaves the table once the game has heard of it.
		assertEquals(bfgDownload.DOWNLOAD_STATUS_UNLISTED, bfgDownload.getDownloadStatus(FILE));
		assertEquals("", bfgDownload.getDownloadFilename(FILE));
	}

	@Test
	public void aResumedDownloadFetchesOnlyTheRest() throws Exception
	{
		// A partial file of the first 1000 bytes, so a resume asks only for the rest.
		Files.write(target.toPath(), Arrays.copyOf(served, 1000));
		download(true);
		assertArrayEquals(served, Files.readAllBytes(target.toPath()));
		// A complete file: the server answers 416, which counts as done.
		download(true);
		assertEquals("1 " + served.length + " " + target.getPath(), seen.get(seen.size() - 1));
		assertArrayEquals(served, Files.readAllBytes(target.toPath()));
		// Without resume the file starts over.
		download(false);
		assertArrayEquals(served, Files.readAllBytes(target.toPath()));
	}

	@Test
	public void aResumeAnsweredInFullOrWithAnErrorKeepsTheFileWhole() throws Exception
	{
		// A server that ignores the range and sends the whole file, then one that fails with a page.
		int[] status = { 200 };
		HttpServer server = HttpServer.create(new InetSocketAddress(InetAddress.getLoopbackAddress(), 0), 0);
		server.createContext("/", exchange -> {
			byte[] body = status[0] == 200 ? served : "busy".getBytes();
			// Answers with the whole body, whatever Range the request carries.
			exchange.sendResponseHeaders(status[0], body.length);
			exchange.getResponseBody().write(body);
			exchange.close();
		});
		server.start();
		try
		{
			bfgSettings.set("data_url", "http://localhost:" + server.getAddress().getPort() + "/data");
			Files.write(target.toPath(), Arrays.copyOf(served, 1000));
			download(true);
			assertArrayEquals(served, Files.readAllBytes(target.toPath()));
			status[0] = 503;
			Files.write(target.toPath(), Arrays.copyOf(served, 1000));
			download(true);
			// A 503 leaves the download interrupted with an error and reporting 1000 bytes, and
			// the error page does not overwrite the partial file.
			assertTrue(seen.get(seen.size() - 1).startsWith(bfgDownload.DOWNLOAD_STATUS_INTERRUPTED_WITH_ERROR + " 1000 "));
			assertArrayEquals(Arrays.copyOf(served, 1000), Files.readAllBytes(target.toPath()));
		}
		finally
		{
			server.stop(0);
		}
	}

	@Test
	public void downloadsWaitForWiFi() throws Exception
	{
		network(ConnectivityManager.TYPE_MOBILE);
		// On mobile data beginDownload refuses and no service is started.
		assertFalse(bfgDownload.beginDownload(FILE, target.getPath(), false));
		assertNull(shadowOf(controller.get()).getNextStartedService());
	}
}
