/*
 * Checks that sharing an untitled track with no file from Radio94525's context menu falls back to
 * the app's name in the shared text; screen and host are inherited from Stations2325Tests.
 */
package com.dallerio.radio70;

import static org.junit.Assert.assertEquals;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.view.MenuItem;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

/**
 * Radio94525's jobs, as StationScreenTest and Stations2325Tests run them.
 */
@RunWith(RobolectricTestRunner.class)
public class Radio94525Test extends Stations2325Tests<Radio94525> {
	public Radio94525Test() {
		super(Radio94525.class);
	}

	@Test
	public void sharingAnItemWithNoTitleAndNoUriNamesTheApp() {
		MenuItem share = StationScreenHost.group(StationScreenHost.contextMenu(screen, 0), 4);
		// One track whose file, title and description are all empty, leaving the share nothing but
		// the app name to use.
		screen.playlist = new PlaylistBuilder("Radio94525/empty", "empty")
				.addTracks(new String[] { "" }, new String[] { "" }, new String[] { "" }, new String[] { "FILE" }).build();
		screen.onContextItemSelected(share);
		assertEquals(host.app.getString(R.string.listening_to, host.app.getString(R.string.app_name)),
				shadowOf(screen).getNextStartedActivity().getStringExtra(Intent.EXTRA_TEXT));
	}
}
