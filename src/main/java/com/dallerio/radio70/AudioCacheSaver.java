package com.dallerio.radio70;

import android.app.IntentService;
import android.content.Context;
import android.content.Intent;

import java.io.DataOutputStream;
import java.io.IOException;

/**
 * Writes the AudioCacheMap of extra.AUDIO_CACHE to the private file extra.FILENAME (e.g.
 * "Radio94516_cache.dat") on a worker thread, then broadcasts SAVED, or ERROR when there is no
 * map or the file cannot be written, with the file name.
 */
public class AudioCacheSaver extends IntentService {

	public AudioCacheSaver() {
		super("AudioCacheSaver");
	}

	@Override
	protected void onHandleIntent(Intent intent) {
		if (intent == null) {
			return;
		}
		String filename = intent.getStringExtra(AudioCacheService.EXTRA_FILENAME);
		AudioCacheMap cache = intent.getParcelableExtra("com.dallerio.radio70.extra.AUDIO_CACHE");
		String result = "com.dallerio.radio70.AudioCacheSaver.broadcast.ERROR";
		if (filename != null && filename.length() > 0 && cache != null) {
			DataOutputStream out = null;
			try {
				out = new DataOutputStream(openFileOutput(filename, Context.MODE_PRIVATE));
				cache.writeTo(out);
				out.close();
				out = null;
				result = "com.dallerio.radio70.AudioCacheSaver.broadcast.SAVED";
			} catch (IOException e) {
				deleteFile(filename);
			} finally {
				try {
					if (out != null) {
						out.close();
					}
				} catch (IOException e) {
				}
			}
		}
		Intent broadcast = new Intent(result);
		broadcast.addCategory(Intent.CATEGORY_DEFAULT);
		broadcast.putExtra(AudioCacheService.EXTRA_FILENAME, filename);
		sendBroadcast(broadcast);
	}
}
