package com.dallerio.radio70;

import static org.junit.Assert.assertEquals;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.os.Looper;
import android.view.MenuItem;
import android.view.View;

import java.time.Duration;
import java.util.ArrayList;
import java.util.List;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowPausedAsyncTask;

@RunWith(RobolectricTestRunner.class)
public class Radio94520Test extends Stations1820Screen<Radio94520> {

	public Radio94520Test() {
		super(Radio94520.class);
	}

	@Test
	public void sharingAnItemWithNoTitleAndNoUriNamesTheApp() throws Exception {
		MenuItem share = item(contextMenu(0), 4);
		screen.playlist = new PlaylistBuilder("Radio94520/empty", "empty")
				.addTracks(new String[] { "" }, new String[] { "" }, new String[] { "" }, new String[] { "FILE" }).build();
		screen.onContextItemSelected(share);
		assertEquals(app.getString(R.string.listening_to, app.getString(R.string.app_name)),
				shadowOf(screen).getNextStartedActivity().getStringExtra(Intent.EXTRA_TEXT));
	}

	@Test
	public void trackInfoAskedJustBeforeRotationShowsWhileThePlaylistLoads() throws Exception {
		String title = title(0);
		List<Runnable> held = new ArrayList<>();
		ShadowPausedAsyncTask.overrideExecutor(held::add);
		screen.onContextItemSelected(item(contextMenu(0), 6));
		ShadowPausedAsyncTask.overrideExecutor(Runnable::run);
		controller.recreate();
		// Robolectric does not restore managed dialogs; Android shows the open one again here.
		controller.get().showDialog(3);
		screen = controller.get();
		run();
		awaitTrackInfo();
		assertEquals(title, dialogText(R.id.title_text));
	}

	@Test
	public void closingThePausedScreenStopsTheTimeBlink() throws Exception {
		click(R.id.pause);
		View time = screen.findViewById(R.id.time_current);
		controller.pause().stop().destroy();
		int shown = time.getVisibility();
		shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(PeriodicTimer.INTERVAL_MS));
		assertEquals(shown, time.getVisibility());
	}
}
