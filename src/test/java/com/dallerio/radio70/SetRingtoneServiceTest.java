/*
 * Drives SetRingtoneService the way a station's context menu does and checks what it leaves
 * behind: the audio copied into MediaStore, the row's title, folder and type flags, and the system
 * default sound for that type. setUp builds Radio94515's playlist from resources, registers a
 * receiver for the service's answer broadcasts and creates the service once. setAs sends one start
 * command and waits for exactly one answer; row and content read the result back.
 */
package com.dallerio.radio70;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.content.BroadcastReceiver;
import android.content.ContentValues;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.database.Cursor;
import android.database.DatabaseUtils;
import android.media.RingtoneManager;
import android.net.Uri;
import android.os.Environment;
import android.os.Looper;
import android.provider.MediaStore;

import java.io.File;
import java.io.InputStream;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.List;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ServiceController;
import org.robolectric.shadows.ShadowEnvironment;

@RunWith(RobolectricTestRunner.class)
public class SetRingtoneServiceTest {

	private Application app;
	private Playlist playlist;
	private ServiceController<SetRingtoneService> controller;
	private final List<Intent> broadcasts = new ArrayList<>();
	/**
	 * Raised before each start, so every command to the one service instance carries a new start
	 * id.
	 */
	private int startId;

	@Before
	public void setUp() {
		app = RuntimeEnvironment.getApplication();
		// Storage starts mounted; failuresAreReportedWithTheirMessage unmounts it for its last
		// case.
		ShadowEnvironment.setExternalStorageState(Environment.MEDIA_MOUNTED);
		playlist = new PlaylistBuilder(app).setId("Radio94515/radio_playlist_464011_378700_94515")
				.setTracks(app, R.array.Radio94515_track_files, R.array.Radio94515_track_titles,
						R.array.Radio94515_track_descriptions, R.array.Radio94515_track_types)
				.build();
		IntentFilter filter = new IntentFilter(SetRingtoneService.ACTION_RINGTONE_SET);
		filter.addAction(SetRingtoneService.ACTION_ERROR);
		// With the category listed, an answer carrying CATEGORY_DEFAULT still matches; one with no
		// category matches either way.
		filter.addCategory(Intent.CATEGORY_DEFAULT);
		app.registerReceiver(new BroadcastReceiver() {
			@Override
			public void onReceive(Context context, Intent intent) {
				broadcasts.add(intent);
			}
		}, filter);
		controller = Robolectric.buildService(SetRingtoneService.class).create();
	}

	/** Starts the service with the intent a station's context menu sends and waits for its answer. */
	private Intent setAs(int position, int type) throws Exception {
		Intent intent = new Intent(app, SetRingtoneService.class);
		intent.putExtra("com.dallerio.radio70.SetRingtoneService.AUDIO_ITEM", playlist.getItem(position));
		intent.putExtra("com.dallerio.radio70.SetRingtoneService.AUDIO_FOLDER", playlist.getId());
		intent.putExtra("com.dallerio.radio70.SetRingtoneService.RINGTONE_TYPE", type);
		// Cleared first, so the wait below sees only this start's answer.
		broadcasts.clear();
		controller.withIntent(intent).startCommand(0, ++startId);
		// Waits at most 200 × 25 ms, 5 seconds, sleeping in real time between idles in case the
		// answer is sent from another thread; each idle delivers queued broadcasts.
		for (int i = 0; i < 200 && broadcasts.isEmpty(); i++) {
			Thread.sleep(25);
			shadowOf(Looper.getMainLooper()).idle();
		}
		// Exactly one answer per start: none, or a second one, fails the test.
		assertEquals(1, broadcasts.size());
		return broadcasts.get(0);
	}

	/** The row the MediaStore (the host's FakeMediaProvider) holds for uri. */
	private ContentValues row(Uri uri) {
		try (Cursor cursor = app.getContentResolver().query(uri, null, null, null, null)) {
			// Fails unless the provider holds a row for the URI.
			assertTrue(cursor.moveToFirst());
			ContentValues values = new ContentValues();
			DatabaseUtils.cursorRowToContentValues(cursor, values);
			return values;
		}
	}

	private byte[] content(Uri uri) throws Exception {
		try (InputStream in = app.getContentResolver().openInputStream(uri)) {
			return in.readAllBytes();
		}
	}

	@Test
	public void stationContextMenuSetsTheNotificationSound() throws Exception {
		StationScreenHost host = new StationScreenHost();
		Radio94516 screen = Robolectric.buildActivity(Radio94516.class).setup().get();
		host.run();
		byte[] asset;
		// The expected bytes are the asset under the folder named by the playlist id.
		try (InputStream in = app.getAssets().open(host.audio.get().getPlaylist().getId() + "/weather_report.mp3")) {
			asset = in.readAllBytes();
		}

		// Entry 2 of item 0's context menu is expected to set the notification sound from that
		// asset.
		host.choose(screen, 0, 2);
		Uri uri = RingtoneManager.getActualDefaultRingtoneUri(app, RingtoneManager.TYPE_NOTIFICATION);
		assertArrayEquals(asset, content(uri));
		assertEquals("Weather Report", row(uri).getAsString(MediaStore.MediaColumns.TITLE));
	}

	@Test
	public void eachTypeGetsItsFlagFolderAndDefault() throws Exception {
		// The three arrays line up by index: type i must set only flag i to 1, leave the other two
		// at 0, and file under folder i; for TYPE_NOTIFICATION that is IS_NOTIFICATION and the
		// notifications folder.
		int[] types = { RingtoneManager.TYPE_RINGTONE, RingtoneManager.TYPE_NOTIFICATION, RingtoneManager.TYPE_ALARM };
		String[] flags = { MediaStore.Audio.AudioColumns.IS_RINGTONE, MediaStore.Audio.AudioColumns.IS_NOTIFICATION,
				MediaStore.Audio.AudioColumns.IS_ALARM };
		String[] folders = { Environment.DIRECTORY_RINGTONES, Environment.DIRECTORY_NOTIFICATIONS,
				Environment.DIRECTORY_ALARMS };
		for (int i = 0; i < types.length; i++) {
			Intent result = setAs(0, types[i]);
			assertEquals(SetRingtoneService.ACTION_RINGTONE_SET, result.getAction());
			Uri uri = Uri.parse(result.getStringExtra(SetRingtoneService.EXTRA_RINGTONE_URI));
			// The URI in the answer must be the one the system now returns as the default for that
			// type.
			assertEquals(uri, RingtoneManager.getActualDefaultRingtoneUri(app, types[i]));
			ContentValues values = row(uri);
			assertTrue(values.toString(), values.getAsString(MediaStore.MediaColumns.RELATIVE_PATH).startsWith(folders[i]));
			for (int j = 0; j < flags.length; j++) {
				assertEquals(flags[j], i == j ? 1 : 0, (int) values.getAsInteger(flags[j]));
			}
		}
	}

	@Test
	public void cachedDownloadIsCopiedFromTheCache() throws Exception {
		AudioItem item = playlist.getItem(1);
		// Writes the file at the path the cache map gives for item 1's URI, so the service finds
		// it cached.
		File cached = new File(new AudioCacheMap().generateFileName(item.getUri()));
		cached.getParentFile().mkdirs();
		byte[] download = { 'I', 'D', '3', 3, 0, 0, 0, 0, 0, 0 };
		Files.write(cached.toPath(), download);

		Intent result = setAs(1, RingtoneManager.TYPE_NOTIFICATION);
		assertEquals(SetRingtoneService.ACTION_RINGTONE_SET, result.getAction());
		Uri uri = RingtoneManager.getActualDefaultRingtoneUri(app, RingtoneManager.TYPE_NOTIFICATION);
		// The copied sound holds exactly the bytes written to the cache.
		assertArrayEquals(download, content(uri));
		assertEquals("Morning Show", row(uri).getAsString(MediaStore.MediaColumns.TITLE));
	}

	@Test
	public void failuresAreReportedWithTheirMessage() throws Exception {
		// Item 3 is refused with the live-stream message; each error message is formatted with the
		// name of the sound type being set, here the alarm sound.
		Intent live = setAs(3, RingtoneManager.TYPE_ALARM);
		assertEquals(SetRingtoneService.ACTION_ERROR, live.getAction());
		assertEquals(app.getString(R.string.unable_to_set_live_stream, app.getString(R.string.alarm_sound)),
				live.getStringExtra(SetRingtoneService.EXTRA_ERROR_MESSAGE));

		// Item 2 has no cached copy, so it cannot be set.
		Intent notCached = setAs(2, RingtoneManager.TYPE_RINGTONE);
		assertEquals(app.getString(R.string.unable_to_set_not_cached, app.getString(R.string.ringtone)),
				notCached.getStringExtra(SetRingtoneService.EXTRA_ERROR_MESSAGE));

		ShadowEnvironment.setExternalStorageState(Environment.MEDIA_UNMOUNTED);
		Intent noStorage = setAs(0, RingtoneManager.TYPE_NOTIFICATION);
		assertEquals(app.getString(R.string.unable_to_set_no_external_storage,
				app.getString(R.string.notification_sound)),
				noStorage.getStringExtra(SetRingtoneService.EXTRA_ERROR_MESSAGE));
		// All three calls failed, so no default was set and no insert reached the content
		// resolver.
		assertNull(RingtoneManager.getActualDefaultRingtoneUri(app, RingtoneManager.TYPE_NOTIFICATION));
		assertTrue(shadowOf(app.getContentResolver()).getInsertStatements().isEmpty());
	}
}
