/*
 * Runs AudioCacheService under Robolectric the way the app's screens use it: intents started on
 * the application are picked up and delivered to one live instance per service class, and the
 * service's broadcasts are collected. Each test starts a download from a local StationServer, then
 * polls with await until the expected broadcast or CacheState appears, stepping started services
 * and the main looper in the meantime. The tests cover a first download and a repeat request,
 * cancelling, deleting, a 404, and saving the cache file on destroy and reading it back in a new
 * instance.
 */
package com.dallerio.radio70;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.app.Service;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.os.Environment;
import android.os.Looper;

import java.io.File;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.function.BooleanSupplier;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ServiceController;
import org.robolectric.shadows.ShadowEnvironment;

@RunWith(RobolectricTestRunner.class)
public class AudioCacheServiceTest {

	/**
	 * Prefix of the cache service's broadcast actions; setUp appends DOWNLOADED, ALREADY_IN_CACHE,
	 * DELETED, ERROR and LOADED to it.
	 */
	private static final String BROADCAST = "com.dallerio.radio70.AudioCache.broadcast.";

	private StationServer server;
	private Application app;
	/**
	 * Service controllers keyed by class name, so a later start of the same service reaches the
	 * instance already created instead of building another.
	 */
	private final Map<String, ServiceController<? extends Service>> running = new HashMap<>();
	private final List<Intent> broadcasts = new ArrayList<>();
	/**
	 * Last start id handed out; it is preincremented, so the first command gets 1 and each later
	 * command a new id.
	 */
	private int startId;

	@Before
	public void setUp() throws Exception {
		// Port 0 is passed here, and the tests build every URI from getBaseUrl rather than from a
		// fixed port.
		server = new StationServer(0);
		server.start();
		app = RuntimeEnvironment.getApplication();
		ShadowEnvironment.setExternalStorageState(Environment.MEDIA_MOUNTED);
		IntentFilter filter = new IntentFilter();
		for (String action : new String[] { "DOWNLOADED", "ALREADY_IN_CACHE", "DELETED", "ERROR", "LOADED" }) {
			filter.addAction(BROADCAST + action);
		}
		filter.addAction("com.dallerio.radio70.AudioCacheSaver.broadcast.SAVED");
		// An intent matches a filter only if the filter lists all of the intent's categories, so
		// adding CATEGORY_DEFAULT lets broadcasts that carry it reach the receiver.
		filter.addCategory(Intent.CATEGORY_DEFAULT);
		app.registerReceiver(new BroadcastReceiver() {
			@Override
			public void onReceive(Context context, Intent intent) {
				broadcasts.add(intent);
			}
		}, filter, Context.RECEIVER_NOT_EXPORTED);
	}

	@After
	public void tearDown() {
		server.stop();
	}

	/** The host's part: runs the services the app started, one instance per class. */
	@SuppressWarnings("unchecked")
	private void runStartedServices() throws Exception {
		Intent intent;
		// Drains the queue of intents passed to startService, including any that a running service
		// starts while it handles a command.
		while ((intent = shadowOf(app).getNextStartedService()) != null) {
			String name = intent.getComponent().getClassName();
			ServiceController<? extends Service> controller = running.get(name);
			if (controller == null) {
				// The class comes from the intent's component name; the first intent builds the
				// service, and create runs onCreate once for that instance.
				controller = Robolectric.buildService((Class<? extends Service>) Class.forName(name), intent).create();
				running.put(name, controller);
			}
			// Every intent, the first one included, is delivered through onStartCommand.
			controller.withIntent(intent).startCommand(0, ++startId);
		}
	}

	private void await(BooleanSupplier done) throws Exception {
		long end = System.currentTimeMillis() + 20000;
		while (!done.getAsBoolean()) {
			assertTrue("timed out", System.currentTimeMillis() < end);
			// Each round starts any service requested since the last round, runs what was posted
			// to the main looper so broadcasts reach the receiver, and sleeps 10 ms so work on
			// other threads can progress. The loop fails after twenty seconds.
			runStartedServices();
			shadowOf(Looper.getMainLooper()).idle();
			Thread.sleep(10);
		}
	}

	/**
	 * Returns the nth broadcast with this action, counting from 1 in arrival order, or null if
	 * fewer have arrived. For example, nth 2 of LOADED skips the first load.
	 */
	private Intent received(String action, int nth) {
		int seen = 0;
		for (Intent intent : broadcasts) {
			if (intent.getAction().equals(action) && ++seen == nth) {
				return intent;
			}
		}
		return null;
	}

	private AudioCacheService cacheService() {
		// Valid only once a command has created the service; before that, running has no entry and
		// this call throws.
		return (AudioCacheService) running.get(AudioCacheService.class.getName()).get();
	}

	private Intent screenIntent(String action, String uri) {
		Intent intent = new Intent(action, null, app, AudioCacheService.class);
		intent.putExtra(AudioCacheService.EXTRA_FROM_URI, uri);
		return intent;
	}

	/**
	 * Autoplay travels in the intent, and the first test checks that the DOWNLOADED broadcast
	 * echoes it back.
	 */
	private void download(String uri, boolean autoplay) throws Exception {
		Intent intent = screenIntent(AudioCacheService.ACTION_DOWNLOAD, uri);
		intent.putExtra(AudioCacheService.EXTRA_AUTOPLAY, autoplay);
		app.startService(intent);
		runStartedServices();
	}

	@Test
	public void cachesTrackForOfflineWhenAScreenAsks() throws Exception {
		String uri = server.getBaseUrl() + "/tracks/track1.mp3";
		download(uri, true);
		await(() -> received(BROADCAST + "DOWNLOADED", 1) != null);

		Intent downloaded = received(BROADCAST + "DOWNLOADED", 1);
		File file = new File(downloaded.getStringExtra(AudioCacheService.EXTRA_TO_PATH));
		AudioCacheService cache = cacheService();
		// The file must lie directly in the cache folder and hold exactly the bytes the server
		// sends for the first track.
		assertEquals(new File(cache.getCachePath()), file.getParentFile());
		assertArrayEquals(StationServer.makeMp3(StationServer.TRACKS[0]), Files.readAllBytes(file.toPath()));
		assertEquals(file.getPath(), cache.getFilePath(uri));
		assertEquals(CacheState.DOWNLOADED, cache.getStatus(uri));
		assertTrue(cache.isCached(uri));
		assertTrue(downloaded.getBooleanExtra(AudioCacheService.EXTRA_AUTOPLAY, false));

		// asked again, the file in the cache is used
		download(uri, false);
		await(() -> received(BROADCAST + "ALREADY_IN_CACHE", 1) != null);
		assertEquals(file.getPath(), received(BROADCAST + "ALREADY_IN_CACHE", 1)
				.getStringExtra(AudioCacheService.EXTRA_TO_PATH));
	}

	@Test
	public void cancelledDownloadLeavesNoFileAndCanBeRestarted() throws Exception {
		String uri = server.getBaseUrl() + "/tracks/track5.mp3?rate=4000";
		download(uri, false);
		AudioCacheService cache = cacheService();
		// Waiting for DOWNLOADING first makes the cancel land on a transfer that is already under
		// way.
		await(() -> cache.getStatus(uri) == CacheState.DOWNLOADING);

		cache.cancelDownload(uri);
		await(() -> cache.getStatus(uri) == CacheState.CANCELLED);
		File file = new File(cache.getFilePath(uri));
		assertFalse(file.exists());
		// After a cancel, neither the target file nor its ".part" sibling may remain.
		assertFalse(new File(file.getPath() + ".part").exists());
		assertFalse(cache.isCached(uri));

		// The direct call returns true when the download starts again, and the same URI then
		// completes normally.
		assertTrue(cache.download(uri, false, false));
		await(() -> cache.getStatus(uri) == CacheState.DOWNLOADED);
		assertTrue(file.exists());
		assertTrue(cache.isCached(uri));
	}

	@Test
	public void deletesCachedData() throws Exception {
		String uri = server.getBaseUrl() + "/tracks/track2.mp3";
		download(uri, false);
		await(() -> received(BROADCAST + "DOWNLOADED", 1) != null);
		AudioCacheService cache = cacheService();
		File file = new File(cache.getFilePath(uri));
		assertTrue(file.exists());

		// Deletion goes through an intent like the screens' own, and await runs it as a start
		// command.
		app.startService(screenIntent(AudioCacheService.ACTION_DELETE, uri));
		await(() -> received(BROADCAST + "DELETED", 1) != null);
		assertFalse(file.exists());
		assertFalse(cache.isCached(uri));
		// After deletion the URI reports READY, not ERROR or CANCELLED.
		assertEquals(CacheState.READY, cache.getStatus(uri));
	}

	@Test
	public void missingTrackIsReportedAsAnErrorForItsUri() throws Exception {
		String uri = server.getBaseUrl() + "/tracks/missing.mp3";
		download(uri, false);
		await(() -> received(BROADCAST + "ERROR", 1) != null);

		Intent error = received(BROADCAST + "ERROR", 1);
		// The error names the requested URI, and its message includes the HTTP status 404.
		assertEquals(uri, error.getStringExtra(AudioCacheService.EXTRA_FILE));
		assertTrue(error.getStringExtra(AudioCacheService.ERROR_MESSAGE).contains("404"));
		assertEquals(CacheState.ERROR, cacheService().getStatus(uri));
		assertFalse(cacheService().isCached(uri));
	}

	@Test
	public void cacheFileIsSavedAndReadBackAfterARestart() throws Exception {
		String uri = server.getBaseUrl() + "/tracks/track3.mp3";
		app.startService(new Intent(AudioCacheService.ACTION_START, null, app, AudioCacheService.class));
		runStartedServices();
		// requestCache reads the named cache file, and the test waits for its LOADED broadcast
		// before starting the download.
		cacheService().requestCache("Radio94516_cache.dat");
		await(() -> received(BROADCAST + "LOADED", 1) != null);
		download(uri, false);
		await(() -> received(BROADCAST + "DOWNLOADED", 1) != null);
		String path = cacheService().getFilePath(uri);

		// Removing the controller before destroy makes the next start build a fresh instance.
		// Destroying the old one is expected to save the cache, and await keeps running started
		// services until SAVED arrives.
		running.remove(AudioCacheService.class.getName()).destroy();
		await(() -> received("com.dallerio.radio70.AudioCacheSaver.broadcast.SAVED", 1) != null);
		assertTrue(app.getFileStreamPath("Radio94516_cache.dat").exists());

		app.startService(new Intent(AudioCacheService.ACTION_START, null, app, AudioCacheService.class));
		runStartedServices();
		AudioCacheService restarted = cacheService();
		// The fresh instance knows nothing of the URI until it reads the saved file, and that read
		// sends the second LOADED broadcast.
		assertFalse(restarted.isCached(uri));
		restarted.requestCache("Radio94516_cache.dat");
		await(() -> received(BROADCAST + "LOADED", 2) != null);
		assertTrue(restarted.isCached(uri));
		assertEquals(path, restarted.getFilePath(uri));
		assertEquals(CacheState.DOWNLOADED, restarted.getStatus(uri));
	}
}
