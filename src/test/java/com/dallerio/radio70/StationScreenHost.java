package com.dallerio.radio70;

import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Application;
import android.app.IntentService;
import android.app.Service;
import android.content.ComponentName;
import android.content.Intent;
import android.os.Environment;
import android.os.Looper;
import android.view.ContextMenu;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.widget.AdapterView;
import android.widget.ListView;

import java.lang.reflect.Proxy;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ServiceController;
import org.robolectric.fakes.RoboMenu;
import org.robolectric.shadows.ShadowEnvironment;
import org.robolectric.shadows.ShadowMediaPlayer;
import org.robolectric.shadows.ShadowPausedAsyncTask;

/**
 * The host's part for the station screen tests: it creates AudioService and AudioCacheService so
 * that the screens can bind them, runs every service the app starts (IntentServices on the calling
 * thread), runs AsyncTasks in order on the main thread, and gives every media source a 5 s
 * length.
 */
final class StationScreenHost {
	final Application app = RuntimeEnvironment.getApplication();
	final ServiceController<AudioCacheService> cache;
	final ServiceController<AudioService> audio;
	/** Intents of services started since the last clear, in order. */
	final List<Intent> started = new ArrayList<>();
	private final Map<Class<?>, ServiceController<? extends Service>> running = new HashMap<>();
	private int startId;

	StationScreenHost() {
		ShadowEnvironment.setExternalStorageState(Environment.MEDIA_MOUNTED);
		ShadowMediaPlayer.setMediaInfoProvider(source -> new ShadowMediaPlayer.MediaInfo(5000, 0));
		ShadowPausedAsyncTask.overrideExecutor(Runnable::run);
		// Binds name AudioCacheService by its class (and START action); any other bind is AudioService's.
		cache = Robolectric.buildService(AudioCacheService.class).create();
		ComponentName cacheName = new ComponentName(app, AudioCacheService.class);
		shadowOf(app).setComponentNameAndServiceForBindServiceForIntent(new Intent().setComponent(cacheName), cacheName,
				cache.get().onBind(null));
		// Radio94521 and Radio94522 bind it with the START action.
		shadowOf(app).setComponentNameAndServiceForBindServiceForIntent(new Intent(AudioCacheService.ACTION_START, null, app,
				AudioCacheService.class), cacheName, cache.get().onBind(null));
		audio = Robolectric.buildService(AudioService.class).create();
		shadowOf(app).setComponentNameAndServiceForBindService(new ComponentName(app, AudioService.class), audio.get().onBind(null));
		running.put(AudioCacheService.class, cache);
		running.put(AudioService.class, audio);
	}

	/** Runs what the app started and posted until nothing is left. */
	@SuppressWarnings("unchecked")
	void run() {
		for (int round = 0; round < 100; round++) {
			shadowOf(Looper.getMainLooper()).idle();
			Intent intent = shadowOf(app).getNextStartedService();
			if (intent == null) {
				return;
			}
			started.add(intent);
			// Robolectric lists bindService intents with the started ones: the binds of the cache
			// service carry no action and are not run. Downloads are the cache tests' business:
			// the request is recorded, not run. (The START bind of AudioService is a no-op there.)
			String name = intent.getComponent().getClassName();
			if (name.equals(FileDownloader.class.getName())
					|| name.equals(AudioCacheService.class.getName()) && intent.getAction() == null) {
				continue;
			}
			try {
				Class<? extends Service> type = (Class<? extends Service>) Class.forName(name);
				if (IntentService.class.isAssignableFrom(type)) {
					Robolectric.buildIntentService((Class<? extends IntentService>) type, intent).create().handleIntent();
				} else {
					ServiceController<? extends Service> controller = running.get(type);
					if (controller == null) {
						controller = Robolectric.buildService(type, intent).create();
						running.put(type, controller);
					}
					controller.withIntent(intent).startCommand(0, ++startId);
				}
			} catch (ClassNotFoundException e) {
				throw new AssertionError(e);
			}
		}
	}

	/** The last started service of that class, or null. */
	Intent lastStarted(Class<?> type) {
		for (int i = started.size() - 1; i >= 0; i--) {
			if (started.get(i).getComponent().getClassName().equals(type.getName())) {
				return started.get(i);
			}
		}
		return null;
	}

	void click(Activity activity, int id) {
		activity.findViewById(id).performClick();
		run();
	}

	void clickRow(Activity activity, int position) {
		ListView list = (ListView) activity.findViewById(android.R.id.list);
		shadowOf(list).populateItems();
		shadowOf(list).performItemClick(position);
		run();
	}

	/** Opens the row's context menu as the framework does; the menu holds what the screen added. */
	static Menu contextMenu(Activity activity, int position) {
		final RoboMenu menu = new RoboMenu(activity);
		ContextMenu contextMenu = (ContextMenu) Proxy.newProxyInstance(ContextMenu.class.getClassLoader(),
				new Class<?>[] { ContextMenu.class }, (proxy, method, args) -> method.getDeclaringClass() == ContextMenu.class
						? proxy : method.invoke(menu, args));
		ListView list = (ListView) activity.findViewById(android.R.id.list);
		activity.onCreateContextMenu(contextMenu, list, new AdapterView.AdapterContextMenuInfo(null, position, position));
		return menu;
	}

	/** The menu's item of that group, or null. */
	static MenuItem group(Menu menu, int group) {
		for (int i = 0; i < menu.size(); i++) {
			if (menu.getItem(i).getGroupId() == group) {
				return menu.getItem(i);
			}
		}
		return null;
	}

	/** Picks the context menu item of that group for the row. */
	void choose(Activity activity, int position, int group) {
		MenuItem item = group(contextMenu(activity, position), group);
		if (item == null) {
			throw new AssertionError("no context menu group " + group + " for row " + position);
		}
		activity.onContextItemSelected(item);
		run();
	}

	static int visibility(Activity activity, int id) {
		View view = activity.findViewById(id);
		return view.getVisibility();
	}
}
