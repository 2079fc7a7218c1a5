package com.dallerio.radio70;

import static org.junit.Assert.assertEquals;

import android.preference.ListPreference;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;

@RunWith(org.robolectric.RobolectricTestRunner.class)
public class PodcastPreferencesTest {

	@Test
	public void theChosenPlayModeIsTheDefaultPlayMode() {
		PodcastPreferences screen = Robolectric.buildActivity(PodcastPreferences.class).setup().get();
		ListPreference playMode = (ListPreference) screen.findPreference("DEFAULT_PLAY_MODE");
		assertEquals(AudioSourceType.STREAM, PodcastPreferences.getDefaultPlayMode(screen));
		assertEquals("Stream", playMode.getSummary());

		playMode.setValue(AudioSourceType.DOWNLOAD.name());
		assertEquals(AudioSourceType.DOWNLOAD, PodcastPreferences.getDefaultPlayMode(screen));
		assertEquals("Download first", playMode.getSummary());
	}
}
