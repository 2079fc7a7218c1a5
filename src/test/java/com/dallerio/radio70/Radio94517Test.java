/*
 * Runs StationScreenTest's shared screen checks on Radio94517 and adds one: sharing a track that
 * has neither a title nor a uri.
 */
package com.dallerio.radio70;

import static org.junit.Assert.assertEquals;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;

import java.util.Collections;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

/**
 * Radio94517's jobs, as StationScreenTest runs them for the three template screens.
 */
@RunWith(RobolectricTestRunner.class)
public class Radio94517Test extends StationScreenTest<Radio94517> {
	public Radio94517Test() {
		// Hands the screen class to StationScreenTest, whose checks then run on that screen.
		super(Radio94517.class);
	}

	@Test
	public void sharingAnItemWithoutTitleOrUriNamesTheStation() {
		// A one-item playlist holding AudioItem.empty(); the share text then falls back to
		// listening_to formatted with the app name.
		screen.playlist = new Playlist("p", "p", Collections.singletonList(AudioItem.empty()), PlaylistLoadMode.AUTOMATIC,
				null, null, null);
		host.choose(screen, 0, 4);
		assertEquals(host.app.getString(R.string.listening_to, host.app.getString(R.string.app_name)),
				shadowOf(screen).getNextStartedActivity().getStringExtra(Intent.EXTRA_TEXT));
	}
}
