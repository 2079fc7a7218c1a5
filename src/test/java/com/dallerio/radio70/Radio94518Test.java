/*
 * Runs the Stations1820Screen checks on Radio94518 and adds one for sharing a track with neither a
 * title nor a uri.
 */
package com.dallerio.radio70;

import static org.junit.Assert.assertEquals;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;

import java.util.Collections;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

@RunWith(RobolectricTestRunner.class)
public class Radio94518Test extends Stations1820Screen<Radio94518> {

	public Radio94518Test() {
		// The screen class that the Stations1820Screen checks run on.
		super(Radio94518.class);
	}

	@Test
	public void sharingAnItemWithoutTitleOrUriNamesTheStation() throws Exception {
		// With only AudioItem.empty() in the playlist, the share text falls back to listening_to
		// with the app name.
		screen.playlist = new Playlist("p", "p", Collections.singletonList(AudioItem.empty()), PlaylistLoadMode.AUTOMATIC,
				null, null, null);
		select(0, 4);
		assertEquals(app.getString(R.string.listening_to, app.getString(R.string.app_name)),
				shadowOf(screen).getNextStartedActivity().getStringExtra(Intent.EXTRA_TEXT));
	}
}
