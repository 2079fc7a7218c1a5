package com.dallerio.radio70;

import static org.junit.Assert.assertEquals;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.os.Looper;
import android.view.MenuItem;
import android.view.View;
import android.widget.TextView;

import java.time.Duration;
import java.util.ArrayList;
import java.util.List;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowPausedAsyncTask;

/**
 * Radio94523's jobs, as StationScreenTest and Stations2325Tests run them.
 */
@RunWith(RobolectricTestRunner.class)
public class Radio94523Test extends Stations2325Tests<Radio94523> {
	public Radio94523Test() {
		super(Radio94523.class);
	}

	@Test
	public void sharingAnItemWithNoTitleAndNoUriNamesTheApp() {
		MenuItem share = StationScreenHost.group(StationScreenHost.contextMenu(screen, 0), 4);
		screen.playlist = new PlaylistBuilder("Radio94523/empty", "empty")
				.addTracks(new String[] { "" }, new String[] { "" }, new String[] { "" }, new String[] { "FILE" }).build();
		screen.onContextItemSelected(share);
		assertEquals(host.app.getString(R.string.listening_to, host.app.getString(R.string.app_name)),
				shadowOf(screen).getNextStartedActivity().getStringExtra(Intent.EXTRA_TEXT));
	}

	@Test
	public void trackInfoAskedJustBeforeRotationShowsWhileThePlaylistLoads() {
		List<Runnable> held = new ArrayList<>();
		ShadowPausedAsyncTask.overrideExecutor(held::add);
		screen.onContextItemSelected(StationScreenHost.group(StationScreenHost.contextMenu(screen, 0), 6));
		ShadowPausedAsyncTask.overrideExecutor(Runnable::run);
		controller.recreate();
		// Robolectric does not restore managed dialogs; Android shows the open one again here.
		controller.get().showDialog(3);
		host.run();
		assertEquals(titles[0], ((TextView) ShadowDialog.getLatestDialog().findViewById(R.id.title_text)).getText().toString());
	}

	@Test
	public void closingThePausedScreenStopsTheTimeBlink() {
		host.click(screen, R.id.pause);
		View time = screen.findViewById(R.id.time_current);
		controller.pause().stop().destroy();
		int shown = time.getVisibility();
		shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(PeriodicTimer.INTERVAL_MS));
		assertEquals(shown, time.getVisibility());
	}

}
