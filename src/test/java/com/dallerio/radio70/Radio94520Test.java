/*
 * Runs the Stations1820Screen checks on Radio94520 and adds one: sharing a track built with an
 * empty title and an empty uri names the app.
 */
package com.dallerio.radio70;

import static org.junit.Assert.assertEquals;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.view.MenuItem;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

@RunWith(RobolectricTestRunner.class)
public class Radio94520Test extends Stations1820Screen<Radio94520> {

	public Radio94520Test() {
		super(Radio94520.class);
	}

	@Test
	public void sharingAnItemWithNoTitleAndNoUriNamesTheApp() throws Exception {
		// The share item, group 4, is taken from row 0's menu while the screen's own playlist is
		// still in place.
		MenuItem share = item(contextMenu(0), 4);
		// One FILE track whose file, title and description are all empty strings.
		screen.playlist = new PlaylistBuilder("Radio94520/empty", "empty")
				.addTracks(new String[] { "" }, new String[] { "" }, new String[] { "" }, new String[] { "FILE" }).build();
		screen.onContextItemSelected(share);
		assertEquals(app.getString(R.string.listening_to, app.getString(R.string.app_name)),
				shadowOf(screen).getNextStartedActivity().getStringExtra(Intent.EXTRA_TEXT));
	}
}
