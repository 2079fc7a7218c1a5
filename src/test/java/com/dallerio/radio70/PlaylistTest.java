/*
 * Checks Playlist against a playlist built from the station's real resource arrays: how next and
 * previous move under each play mode and repeat mode, what each item's type allows, that an item
 * survives a Parcel round trip, how FileUtils joins relative entries, and that the builder refuses
 * arrays of unequal length. Each test builds its own playlist, so moves made in one test never
 * carry into another.
 */
package com.dallerio.radio70;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import android.app.Application;
import android.os.Parcel;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RuntimeEnvironment;

@RunWith(org.robolectric.RobolectricTestRunner.class)
public class PlaylistTest {

	/**
	 * Robolectric's application, whose resources and assets hold the station arrays and the
	 * bundled track file.
	 */
	private final Application app = RuntimeEnvironment.getApplication();

	/** The station screen's synchronous build from its four track arrays. */
	private Playlist station94516(PlaylistMode mode, RepeatMode repeat) {
		// The id also names the asset folder: the parcel test opens the id plus "/" plus the first
		// item's uri from the assets.
		return new PlaylistBuilder(app).setId("Radio94516/radio_playlist_464011_378700_94516")
				.setTracks(app, R.array.Radio94516_track_files, R.array.Radio94516_track_titles,
						R.array.Radio94516_track_descriptions, R.array.Radio94516_track_types)
				.setLoadMode(PlaylistLoadMode.AUTOMATIC).setPlaylistMode(mode).setRepeatMode(repeat)
				.setOwner("com.dallerio.radio70.Radio94516").build();
	}

	@Test
	public void sequentialNextAndPreviousFollowTheRepeatMode() {
		Playlist playlist = station94516(PlaylistMode.SEQUENTIAL, RepeatMode.OFF);
		// A fresh playlist points before its first track, so the first next lands on index 0.
		assertEquals(-1, playlist.getCurrentIndex());
		assertTrue(playlist.moveToNext(AdvanceReason.COMPLETED));
		assertEquals(0, playlist.getCurrentIndex());
		playlist.moveToPrevious();
		// Previous from index 0 wraps to the last of the four tracks, index 3.
		assertEquals(3, playlist.getCurrentIndex());
		// The end of the list stops a track that completed, but the next button goes round.
		assertFalse(playlist.moveToNext(AdvanceReason.COMPLETED));
		assertEquals(3, playlist.getCurrentIndex());
		// With repeat OFF, a manual next still wraps from 3 to 0.
		assertTrue(playlist.moveToNext(AdvanceReason.MANUAL));
		assertEquals(0, playlist.getCurrentIndex());

		playlist.setRepeatMode(RepeatMode.ONE_TRACK);
		// ONE_TRACK replays index 0 when its track completes, yet a manual next still steps from 0
		// to 1.
		assertTrue(playlist.moveToNext(AdvanceReason.COMPLETED));
		assertEquals(0, playlist.getCurrentIndex());
		playlist.moveToNext(AdvanceReason.MANUAL);
		assertEquals(1, playlist.getCurrentIndex());

		playlist.setRepeatMode(RepeatMode.ALL_TRACKS);
		playlist.setCurrentIndex(3);
		// ALL_TRACKS wraps a completed last track at index 3 round to 0, where OFF stopped it.
		assertTrue(playlist.moveToNext(AdvanceReason.COMPLETED));
		assertEquals(0, playlist.getCurrentIndex());
	}

	@Test
	public void shuffleNeverRepeatsTheTrackAndPreviousGoesBack() {
		Playlist playlist = station94516(PlaylistMode.SHUFFLE, RepeatMode.OFF);
		// Each of six shuffled steps must leave the current track; played keeps the index left at
		// each step, starting from 1.
		playlist.setCurrentIndex(1);
		int[] played = new int[6];
		for (int i = 0; i < played.length; i++) {
			int before = playlist.getCurrentIndex();
			assertTrue(playlist.moveToNext(AdvanceReason.COMPLETED));
			assertNotEquals(before, playlist.getCurrentIndex());
			played[i] = before;
		}
		// Walking back in reverse must revisit every index that was left, so previous follows the
		// play history rather than list order.
		for (int i = played.length - 1; i >= 0; i--) {
			playlist.moveToPrevious();
			assertEquals(played[i], playlist.getCurrentIndex());
		}
	}

	@Test
	public void itemsKeepTheirTypeThroughAParcel() throws Exception {
		Playlist playlist = station94516(PlaylistMode.SEQUENTIAL, RepeatMode.OFF);
		assertTrue(playlist.getItem(0).isAsset());
		// The bundled file exists under the playlist's asset folder and is not empty.
		assertTrue(app.getAssets().openFd(playlist.getId() + "/" + playlist.getItem(0).getUri()).getLength() > 0);
		assertTrue(playlist.getItem(1).isCacheable() && playlist.getItem(1).hasLink());
		assertTrue(playlist.getItem(3).getType().isLiveStream() && !playlist.getItem(3).isCacheable());

		Parcel parcel = Parcel.obtain();
		// setDataPosition(0) rewinds the Parcel so the read starts at the written item; the item
		// read back is a new object.
		parcel.writeParcelable(playlist.getItem(3), 0);
		parcel.setDataPosition(0);
		AudioItem copy = parcel.readParcelable(AudioItem.class.getClassLoader());
		assertTrue(AudioItem.isSame(copy, playlist.getItem(3)));
		// indexOf finds the copy at 3, so it matches items by content, not by reference.
		assertEquals(3, playlist.indexOf(copy));
		assertFalse(AudioItem.empty().isSameAs(playlist.getItem(0)));
	}

	@Test
	public void entriesResolveAgainstThePlaylistsFolderUnlessAbsolute() {
		assertEquals("/sdcard/a.mp3", FileUtils.resolveRelativePath("a.mp3", "/sdcard/list.m3u"));
		assertEquals("/music/b.mp3", FileUtils.resolveRelativePath("/music/b.mp3", "/sdcard/list.m3u"));
	}

	@Test
	public void arraysOfDifferentLengthsBuildNothing() {
		// Two files but only one title: build returns null and leaves the builder neither running
		// nor pending.
		PlaylistBuilder builder = new PlaylistBuilder("id", null)
				.addTracks(new String[] {"a.mp3", "b.mp3"}, new String[] {"A"}, new String[] {"", ""}, new String[] {"FILE", "FILE"});
		assertNull(builder.build());
		assertFalse(builder.isRunning() || builder.isPending());
	}
}
