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
import android.view.MenuItem;
import android.view.View;
import android.widget.AdapterView;
import android.widget.ListView;

import com.actionbarsherlock.internal.view.menu.MenuWrapper;
import com.android.internal.view.menu.ContextMenuBuilder;

import java.util.ArrayList;
import java.util.List;

import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ServiceController;
import org.robolectric.fakes.RoboMenu;
import org.robolectric.shadows.ShadowEnvironment;
import org.robolectric.shadows.ShadowMediaPlayer;

/**
 * The host's part for the Radio94518-94520 screen tests: the bound AudioService and
 * AudioCacheService, and the services a screen starts, run as Android would run them.
 */
final class Stations1820Host {

	final Application app = RuntimeEnvironment.getApplication();
	final ServiceController<AudioCacheService> cache;
	final ServiceController<AudioService> audio;
	/** Started services the host does not run (FileDownloader). */
	final List<Intent> notRun = new ArrayList<>();
	private int startId;

	Stations1820Host() {
		ShadowEnvironment.setExternalStorageState(Environment.MEDIA_MOUNTED);
		ShadowMediaPlayer.setMediaInfoProvider(source -> new ShadowMediaPlayer.MediaInfo(4000, 0));
		cache = Robolectric.buildService(AudioCacheService.class).create();
		shadowOf(app).setComponentNameAndServiceForBindServiceForIntent(new Intent(app, AudioCacheService.class),
				new ComponentName(app, AudioCacheService.class), cache.get().onBind(null));
		audio = Robolectric.buildService(AudioService.class).create();
		shadowOf(app).setComponentNameAndServiceForBindService(new ComponentName(app, AudioService.class),
				audio.get().onBind(null));
	}

	/** Delivers what is posted and runs the started services until the app is quiet. */
	void run() throws Exception {
		while (true) {
			shadowOf(Looper.getMainLooper()).idle();
			Intent intent = shadowOf(app).getNextStartedService();
			if (intent == null)
				return;
			Class<?> type = Class.forName(intent.getComponent().getClassName());
			if (intent.getAction() == null || AudioService.ACTION_START.equals(intent.getAction())) {
				continue; // a bindService, which Robolectric lists with the started services
			} else if (type == AudioService.class) {
				audio.withIntent(intent).startCommand(0, ++startId);
			} else if (type == AudioCacheService.class) {
				cache.withIntent(intent).startCommand(0, ++startId);
			} else if (IntentService.class.isAssignableFrom(type)) {
				Robolectric.buildIntentService(type.asSubclass(IntentService.class), intent).create().handleIntent();
			} else {
				notRun.add(intent);
			}
		}
	}

	/** Starts a screen as the launcher does, with its playlist loaded by its manager. */
	<T extends Activity> T open(Class<T> screen) throws Exception {
		T activity = Robolectric.buildActivity(screen).setup().get();
		run();
		return activity;
	}

	PlayerState state() {
		return audio.get().getPlayerState();
	}

	static String rowTitle(ListView list, int position) {
		return ((AudioItem) list.getAdapter().getItem(position)).getTitle();
	}

	void clickRow(Activity activity, int position) throws Exception {
		ListView list = (ListView) activity.findViewById(android.R.id.list);
		list.performItemClick(null, position, position);
		run();
	}

	void click(Activity activity, int id) throws Exception {
		((View.OnClickListener) activity).onClick(activity.findViewById(id));
		run();
	}

	/** The context menu of a row, as a long press builds it. */
	static ContextMenu contextMenu(Activity activity, int position) {
		ListView list = (ListView) activity.findViewById(android.R.id.list);
		ContextMenuBuilder menu = new ContextMenuBuilder(activity);
		activity.onCreateContextMenu(menu, list, new AdapterView.AdapterContextMenuInfo(list, position, position));
		return menu;
	}

	static MenuItem contextItem(ContextMenu menu, int group) {
		for (int i = 0; i < menu.size(); i++) {
			if (menu.getItem(i).getGroupId() == group)
				return menu.getItem(i);
		}
		return null;
	}

	/** The options menu as the action bar creates it. */
	static com.actionbarsherlock.view.Menu optionsMenu(Activity activity) {
		MenuWrapper menu = new MenuWrapper(new RoboMenu(activity));
		((com.actionbarsherlock.app.SherlockListActivity) activity).onCreateOptionsMenu(menu);
		return menu;
	}
}
