package com.dallerio.radio70;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Dialog;
import android.content.Intent;
import android.os.Looper;
import android.view.View;
import android.widget.ListView;
import android.widget.TextView;

import com.actionbarsherlock.app.SherlockListActivity;

import java.io.File;
import java.io.FileOutputStream;
import java.time.Duration;

import org.junit.Test;
import org.robolectric.shadows.ShadowDialog;

/**
 * The jobs of StationScreenTest for Radio94523-94525, and the faults of these screens' own code:
 * the time blinks only while paused, another station's playlist is left to the service, the cache
 * file is loaded and the rows follow the player, and a live stream's track info.
 */
abstract class Stations2325Tests<A extends SherlockListActivity> extends StationScreenTest<A> {

	Stations2325Tests(Class<A> type) {
		super(type);
	}

	@Test
	public void theTimeStaysVisibleWhilePlaying() {
		for (int i = 0; i < 4; i++) {
			shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(500));
			assertEquals(View.VISIBLE, StationScreenHost.visibility(screen, R.id.time_current));
		}
	}

	@Test
	public void comingBackLeavesAnotherStationsPlaylistToTheService() {
		controller.pause().stop();
		Playlist other = new PlaylistBuilder(host.app).setId("Other/radio_playlist").setTracks(host.app,
				array("_track_files"), array("_track_titles"), array("_track_descriptions"), array("_track_types")).build();
		service().setPlaylist(other);
		service().refreshPlaylist();
		controller.restart().start().resume();
		host.run();
		assertTrue(service().getPlaylist() == other);
		assertFalse(((ListView) screen.findViewById(android.R.id.list)).getAdapter().getItem(0) == other.getItem(0));
	}

	private int array(String suffix) {
		return host.app.getResources().getIdentifier(screen.getClass().getSimpleName() + suffix, "array",
				host.app.getPackageName());
	}

	@Test
	public void loadsItsCacheFileAndTheRowsFollowThePlayer() throws Exception {
		Intent loader = host.lastStarted(AudioCacheLoader.class);
		assertEquals(screen.getClass().getSimpleName() + "_cache.dat", loader.getStringExtra(AudioCacheService.EXTRA_FILENAME));

		// Any cache broadcast (here the one of a deleted item) starts the cache-sync task.
		host.clickRow(screen, 2);
		String uri = service().getPlaylist().getItem(1).getUri();
		File file = new File(host.cache.get().getCachePath(), "cached.mp3");
		file.getParentFile().mkdirs();
		new FileOutputStream(file).close();
		host.cache.get().setFilePath(uri, file.getPath());
		host.cache.get().setAvailable(uri, true);
		host.choose(screen, 1, 19);
		assertEquals(CacheState.STREAMING, host.cache.get().getStatus(service().getPlaylist().getItem(2).getUri()));
	}

	@Test
	public void trackInfoOfTheLiveStream() {
		// The title leads; the statistics follow when the station's server answers.
		host.choose(screen, titles.length - 1, 6);
		Dialog dialog = ShadowDialog.getLatestDialog();
		assertTrue(dialog.isShowing());
		assertTrue(((TextView) dialog.findViewById(R.id.title_text)).getText().toString().startsWith(titles[titles.length - 1]));
	}
}
