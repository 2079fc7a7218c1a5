/*
 * Opens the Radio94516 screen with StationScreenHost running its services and a StationServer on
 * port 8070. The test caches track 1 through a menu choice on its row, runs the FileDownloader
 * service that choice starts, and polls until the cache service reports the URI as cached. It then
 * checks the row labels, that clicking the row plays the file rather than streaming, and that a
 * second menu choice removes the file and clears the label.
 */
package com.dallerio.radio70;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import android.content.Intent;
import android.widget.ListView;
import android.widget.TextView;

import java.io.File;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

/**
 * Caching a track for offline play from a station's context menu, downloaded for real from the
 * stand-in station server on the port the track list names.
 */
@RunWith(RobolectricTestRunner.class)
public class OfflineCacheTest {
	private StationServer server;
	private StationScreenHost host;
	private Radio94516 screen;

	@Before
	public void openScreen() throws Exception {
		server = new StationServer(8070);
		server.start();
		host = new StationScreenHost();
		screen = Robolectric.buildActivity(Radio94516.class).setup().get();
		host.run();
	}

	@After
	public void stopServer() {
		server.stop();
	}

	/**
	 * Builds the row's view from the list adapter and returns the text of its cache_state label.
	 */
	private String cacheStateOfRow(int position) {
		ListView list = (ListView) screen.findViewById(android.R.id.list);
		return ((TextView) list.getAdapter().getView(position, null, list).findViewById(R.id.cache_state)).getText().toString();
	}

	@Test
	public void cachedTrackIsShownAndPlayedFromItsFile() throws Exception {
		String uri = host.audio.get().getPlaylist().getItem(1).getUri();
		host.choose(screen, 1, 12);
		Intent download = host.lastStarted(FileDownloader.class);
		// The download intent is run by hand: the service is built with it and receives one start
		// command.
		Robolectric.buildService(FileDownloader.class, download).create().startCommand(0, 1);
		long end = System.currentTimeMillis() + 20000;
		// Polls for up to 20 s, calling host.run each round until the cache service reports the
		// URI as cached.
		while (!host.cache.get().isCached(uri)) {
			assertTrue("timed out", System.currentTimeMillis() < end);
			Thread.sleep(10);
			host.run();
		}

		File file = new File(host.cache.get().getFilePath(uri));
		assertTrue(file.length() > 0);
		assertEquals(screen.getString(R.string.cache_state_cached), cacheStateOfRow(1));
		// Row 2 was never downloaded, so its label is empty.
		assertEquals("", cacheStateOfRow(2));

		host.clickRow(screen, 1);
		assertFalse(host.audio.get().isStreaming());

		host.choose(screen, 1, 19);
		assertFalse(file.exists());
		assertEquals("", cacheStateOfRow(1));
	}
}
