/*
 * Checks the DEFAULT_PLAY_MODE list preference: its stored value, an AudioSourceType name, is what
 * getDefaultPlayMode returns, and its summary shows the chosen entry's label. The summary follows
 * changes only while the screen is resumed, and it is brought up to date when the screen resumes.
 */
package com.dallerio.radio70;

import static org.junit.Assert.assertEquals;

import android.preference.ListPreference;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.android.controller.ActivityController;

@RunWith(org.robolectric.RobolectricTestRunner.class)
public class PodcastPreferencesTest {

	@Test
	public void theChosenPlayModeIsTheDefaultPlayMode() {
		PodcastPreferences screen = Robolectric.buildActivity(PodcastPreferences.class).setup().get();
		ListPreference playMode = (ListPreference) screen.findPreference("DEFAULT_PLAY_MODE");
		// With nothing chosen yet the mode is STREAM.
		assertEquals(AudioSourceType.STREAM, PodcastPreferences.getDefaultPlayMode(screen));
		assertEquals("Stream", playMode.getSummary());

		playMode.setValue(AudioSourceType.DOWNLOAD.name());
		assertEquals(AudioSourceType.DOWNLOAD, PodcastPreferences.getDefaultPlayMode(screen));
		assertEquals("Download first", playMode.getSummary());
	}

	@Test
	public void aStoppedScreenGetsNoChangesAndCatchesUpOnResume() {
		ActivityController<PodcastPreferences> controller = Robolectric.buildActivity(PodcastPreferences.class).setup();
		ListPreference playMode = (ListPreference) controller.get().findPreference("DEFAULT_PLAY_MODE");
		controller.pause().stop();
		// Changed while the screen is stopped, so the summary still reads Stream.
		playMode.setValue(AudioSourceType.DOWNLOAD.name());
		assertEquals("Stream", playMode.getSummary());

		controller.restart().start().resume();
		// Resuming brings the summary up to date, and later changes show at once.
		assertEquals("Download first", playMode.getSummary());
		playMode.setValue(AudioSourceType.STREAM.name());
		assertEquals("Stream", playMode.getSummary());
	}
}
