package com.dallerio.radio70;

import static org.junit.Assert.assertEquals;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.content.ServiceConnection;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

/**
 * Radio94515's jobs, as StationScreenTest runs them for the three template screens.
 */
@RunWith(RobolectricTestRunner.class)
public class Radio94515Test extends StationScreenTest<Radio94515> {
	public Radio94515Test() {
		super(Radio94515.class);
	}

	@Test
	public void sharingAnItemWithoutTitleOrUriNamesTheStation() {
		screen.playlist = new Playlist("p", "p", Collections.singletonList(AudioItem.empty()), PlaylistLoadMode.AUTOMATIC,
				null, null, null);
		host.choose(screen, 0, 4);
		assertEquals(host.app.getString(R.string.listening_to, host.app.getString(R.string.app_name)),
				shadowOf(screen).getNextStartedActivity().getStringExtra(Intent.EXTRA_TEXT));
	}

	@Test
	public void stoppingBeforeTheServiceConnectsUnbindsIt() {
		controller.pause().stop();
		host.run();
		List<ServiceConnection> bound = new ArrayList<>(shadowOf(host.app).getBoundServiceConnections());
		controller.restart();
		controller.stop();
		assertEquals(bound, shadowOf(host.app).getBoundServiceConnections());
	}
}
