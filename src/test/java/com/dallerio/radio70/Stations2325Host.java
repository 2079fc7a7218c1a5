package com.dallerio.radio70;

import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Application;
import android.app.Dialog;
import android.app.IntentService;
import android.app.ListActivity;
import android.content.ComponentName;
import android.content.Intent;
import android.content.res.AssetFileDescriptor;
import android.os.Environment;
import android.os.Looper;
import android.view.MenuItem;
import android.view.View;
import android.widget.AdapterView;
import android.widget.ListView;
import android.widget.TextView;

import com.actionbarsherlock.internal.view.menu.ActionMenuItem;
import com.actionbarsherlock.internal.view.menu.MenuWrapper;
import com.android.internal.view.menu.ContextMenuBuilder;

import java.util.ArrayList;
import java.util.List;

import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowEnvironment;
import org.robolectric.shadows.ShadowMediaPlayer;
import org.robolectric.shadows.util.DataSource;

/**
 * The host's part for the Radio94523-94525 screen tests: the bound AudioService and
 * AudioCacheService, the playlist manager and the cache loader and saver run as Android would run
 * them; every other started service (ringtone, downloader) is only recorded.
 */
final class Stations2325Host<T extends ListActivity> {

	final Application app = RuntimeEnvironment.getApplication();
	final AudioService audio;
	final AudioCacheService cache;
	final List<Intent> others = new ArrayList<>();
	/** Intents the host ran in an IntentService (playlist manager, cache loader and saver). */
	final List<Intent> ran = new ArrayList<>();
	final ActivityController<T> controller;
	T screen;

	Stations2325Host(Class<T> type) throws Exception {
		String name = type.getSimpleName();
		ShadowEnvironment.setExternalStorageState(Environment.MEDIA_MOUNTED);
		for (String file : app.getResources().getStringArray(
				app.getResources().getIdentifier(name + "_track_files", "array", app.getPackageName()))) {
			if (file.startsWith("http")) {
				ShadowMediaPlayer.addMediaInfo(DataSource.toDataSource(file), new ShadowMediaPlayer.MediaInfo(4000, 0));
			}
		}
		// A played asset is known by its offset in the APK.
		DataSource.setFileDescriptorTransform((fd, offset) -> "asset@" + offset);
		try (AssetFileDescriptor afd = app.getAssets().openFd(
				name + "/radio_playlist_464011_378700_" + name.substring(5) + "/weather_report.mp3")) {
			ShadowMediaPlayer.addMediaInfo(DataSource.toDataSource("asset@" + afd.getStartOffset()),
					new ShadowMediaPlayer.MediaInfo(4000, 0));
		}
		cache = Robolectric.buildService(AudioCacheService.class).create().get();
		shadowOf(app).setComponentNameAndServiceForBindServiceForIntent(new Intent(app, AudioCacheService.class),
				new ComponentName(app, AudioCacheService.class), cache.onBind(null));
		// every other bind (the screens bind AudioService with START or PLAY intents) gets the audio
		// service
		audio = Robolectric.buildService(AudioService.class).create().get();
		shadowOf(app).setComponentNameAndServiceForBindService(new ComponentName(app, AudioService.class),
				audio.onBind(null));
		controller = Robolectric.buildActivity(type).setup();
		screen = controller.get();
		run();
	}

	/** Idles the main looper and hands each started service its intent, until none is left. */
	@SuppressWarnings("unchecked")
	void run() throws Exception {
		for (int i = 0; i < 100; i++) {
			shadowOf(Looper.getMainLooper()).idle();
			Intent intent = shadowOf(app).getNextStartedService();
			if (intent == null) {
				return;
			}
			Class<?> type = Class.forName(intent.getComponent().getClassName());
			if ((intent.getAction() == null && type == AudioCacheService.class) || AudioService.ACTION_START.equals(intent.getAction())) {
				continue; // a bindService, which Robolectric lists with the started services
			} else if (type == AudioService.class) {
				audio.onStartCommand(intent, 0, 1);
			} else if (type == AudioCacheService.class) {
				cache.onStartCommand(intent, 0, 1);
			} else if (type.getSimpleName().endsWith("_PlaylistManager") || type == AudioCacheLoader.class
					|| type == AudioCacheSaver.class) {
				ran.add(intent);
				Robolectric.buildIntentService((Class<IntentService>) type, intent).create().handleIntent().destroy();
			} else {
				others.add(intent);
			}
		}
	}

	/** Runs until the background task of a screen has called back, or fails. */
	void await(java.util.function.BooleanSupplier done) throws Exception {
		for (int i = 0; i < 200 && !done.getAsBoolean(); i++) {
			Thread.sleep(10);
			run();
		}
		if (!done.getAsBoolean()) {
			throw new AssertionError("timed out");
		}
	}

	ListView list() {
		return screen.getListView();
	}

	String row(int position) {
		return ((AudioItem) list().getAdapter().getItem(position)).getTitle();
	}

	void clickRow(int position) throws Exception {
		shadowOf(list()).performItemClick(position);
		run();
	}

	void click(int id) throws Exception {
		screen.findViewById(id).performClick();
		run();
	}

	void option(int id) throws Exception {
		((com.actionbarsherlock.app.SherlockListActivity) screen)
				.onOptionsItemSelected(new ActionMenuItem(screen, 0, id, 0, 0, ""));
		run();
	}

	/** The screen's context menu for a row, as a long press builds it. */
	ContextMenuBuilder contextMenu(int row) {
		ContextMenuBuilder menu = new ContextMenuBuilder(screen);
		screen.onCreateContextMenu(menu, list(), new AdapterView.AdapterContextMenuInfo(null, row, row));
		return menu;
	}

	static List<Integer> groups(ContextMenuBuilder menu) {
		List<Integer> groups = new ArrayList<>();
		for (int i = 0; i < menu.size(); i++) {
			groups.add(menu.getItem(i).getGroupId());
		}
		return groups;
	}

	/** Picks the item of a group in the context menu of a row. */
	void contextItem(int row, int group) throws Exception {
		ContextMenuBuilder menu = contextMenu(row);
		MenuItem picked = null;
		for (int i = 0; i < menu.size(); i++) {
			if (menu.getItem(i).getGroupId() == group) {
				picked = menu.getItem(i);
			}
		}
		if (picked == null) {
			throw new AssertionError("no group " + group + " in " + groups(menu));
		}
		screen.onContextItemSelected(picked);
		run();
	}

	String text(int id) {
		return ((TextView) screen.findViewById(id)).getText().toString();
	}

	boolean shown(int id) {
		return screen.findViewById(id).getVisibility() == View.VISIBLE;
	}

	/** The track info dialog once a lookup has filled it. */
	Dialog trackInfoDialog() throws Exception {
		await(() -> {
			Dialog dialog = ShadowDialog.getLatestDialog();
			return dialog != null && dialog.isShowing() && dialog.findViewById(R.id.title_text) != null;
		});
		return ShadowDialog.getLatestDialog();
	}

	/** The options menu as the action bar creates it. */
	static com.actionbarsherlock.view.Menu optionsMenu(Activity activity) {
		MenuWrapper menu = new MenuWrapper(new com.android.internal.view.menu.MenuBuilder(activity));
		((com.actionbarsherlock.app.SherlockListActivity) activity).onCreateOptionsMenu(menu);
		return menu;
	}

	static String text(Dialog dialog, int id) {
		return ((TextView) dialog.findViewById(id)).getText().toString();
	}
}
