package com.dallerio.radio70;

import android.app.IntentService;
import android.content.Intent;

import java.io.DataInputStream;
import java.io.FileNotFoundException;
import java.io.IOException;

/**
 * Reads the private file extra.FILENAME into an AudioCacheMap on a worker thread and broadcasts
 * LOADED with it in extra.AUDIO_CACHE. A file not written yet gives LOADED with an empty map; an
 * unreadable one gives ERROR. Both carry the file name.
 */
public class AudioCacheLoader extends IntentService {

	public AudioCacheLoader() {
		super("AudioCacheLoader");
	}

	@Override
	protected void onHandleIntent(Intent intent) {
		if (intent == null) {
			return;
		}
		String filename = intent.getStringExtra(AudioCacheService.EXTRA_FILENAME);
		AudioCacheMap cache = null;
		if (filename != null && filename.length() > 0) {
			DataInputStream in = null;
			try {
				in = new DataInputStream(openFileInput(filename));
				cache = AudioCacheMap.readFrom(in);
			} catch (FileNotFoundException e) {
				cache = new AudioCacheMap();
			} catch (IOException | IllegalArgumentException e) {
				// truncated file or unknown state name
			} finally {
				try {
					if (in != null) {
						in.close();
					}
				} catch (IOException e) {
				}
			}
		}
		Intent broadcast = new Intent(cache != null
				? "com.dallerio.radio70.AudioCacheLoader.broadcast.LOADED"
				: "com.dallerio.radio70.AudioCacheLoader.broadcast.ERROR");
		broadcast.addCategory(Intent.CATEGORY_DEFAULT);
		broadcast.putExtra(AudioCacheService.EXTRA_FILENAME, filename);
		if (cache != null) {
			broadcast.putExtra("com.dallerio.radio70.extra.AUDIO_CACHE", cache);
		}
		sendBroadcast(broadcast);
	}
}
