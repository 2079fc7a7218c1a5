/*
 * Runs each download on its own thread and keeps a map of running downloads by URI, locked on the
 * map itself, so that onStartCommand on the main thread and the workers agree on when the service
 * may stop. A second request for a URI already in the map is ignored. A cancel sets the finished
 * flag of that URI's DownloadProgress, and the worker stops reading once onProgress returns true.
 * Each worker removes its own entry after sending its result and stops the service when the map is
 * empty.
 */
package com.dallerio.radio70;

import android.app.Service;
import android.content.Intent;
import android.os.IBinder;
import android.util.Log;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.net.URLConnection;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.Map;

/**
 * Downloads extra.FROM_URI to extra.TO_PATH, one worker thread per download, and broadcasts
 * DOWNLOADING (FROM_URI, TO_PATH) once the server has answered with an acceptable file,
 * DOWNLOADED (FROM_URI, TO_PATH, AUTOPLAY), CANCELLED (FROM_URI) or ERROR (FROM_URI,
 * ERROR_MESSAGE). The file is written next to TO_PATH as ".part" and renamed when complete, so an
 * interrupted download leaves no file behind. Action CANCEL with FROM_URI stops that download at
 * its next read.
 */
public class FileDownloader extends Service {

	public static final String ACTION_CANCEL = "com.dallerio.radio70.FileDownloader.action.CANCEL";

	private static final String TAG = "FileDownloader";

	/** Downloads running, by source URI. */
	private final Map<String, DownloadProgress> downloads = new HashMap<String, DownloadProgress>();

	/**
	 * stopSelf(int) stops the service only if no request newer than this start id has arrived
	 * since, so a worker finishing late cannot end a newer request.
	 */
	private int lastStartId;

	@Override
	public IBinder onBind(Intent intent) {
		return null;
	}

	@Override
	public int onStartCommand(Intent intent, int flags, int startId) {
		if (intent == null) {
			return START_NOT_STICKY;
		}
		final String fromUri = intent.getStringExtra(AudioCacheService.EXTRA_FROM_URI);
		synchronized (downloads) {
			lastStartId = startId;
			if (ACTION_CANCEL.equals(intent.getAction())) {
				DownloadProgress progress = downloads.get(fromUri);
				if (progress != null) {
					// A cancel for a URI that is not downloading changes nothing.
					progress.finished = true;
				}
			}
			else if (fromUri != null && !downloads.containsKey(fromUri)) {
				// The entry is put in the map before the thread starts, so a repeat request that
				// arrives meanwhile is ignored.
				final DownloadProgress progress = new DownloadProgress(this, fromUri);
				downloads.put(fromUri, progress);
				new Thread(new Runnable() {
					@Override
					public void run() {
						download(intent, progress);
					}
				}, TAG).start();
			}
			// Stops at once after a cancel or an ignored request when nothing else is running.
			if (downloads.isEmpty()) {
				stopSelf(startId);
			}
		}
		return START_NOT_STICKY;
	}

	final void reportProgress(String url, long contentLength, long bytesRead) {
		Log.v(TAG, url + ": " + bytesRead + " of " + contentLength + " bytes");
	}

	private void download(Intent request, DownloadProgress progress) {
		final String fromUri = request.getStringExtra(AudioCacheService.EXTRA_FROM_URI);
		final String toPath = request.getStringExtra(AudioCacheService.EXTRA_TO_PATH);
		final String accept = request.getStringExtra("com.dallerio.radio70.extra.ACCEPT_HEADER");
		final ArrayList<String> unacceptable =
				request.getStringArrayListExtra("com.dallerio.radio70.extra.UNACCEPTABLE_MIME_TYPES");
		final File part = new File(toPath + ".part");
		Intent result;
		InputStream in = null;
		OutputStream out = null;
		try {
			URLConnection connection = new URL(fromUri).openConnection();
			if (accept != null) {
				connection.setRequestProperty("Accept", accept);
			}
			connection.connect();
			if (connection instanceof HttpURLConnection) {
				HttpURLConnection http = (HttpURLConnection) connection;
				if (http.getResponseCode() != HttpURLConnection.HTTP_OK) {
					throw new IOException("HTTP " + http.getResponseCode() + " " + http.getResponseMessage());
				}
			}
			String type = connection.getContentType();
			// Only the media type before any ';' parameters is compared, trimmed and lower-cased;
			// for example "Text/HTML; charset=UTF-8" is compared as "text/html".
			if (type != null && unacceptable != null
					&& unacceptable.contains(type.split(";")[0].trim().toLowerCase())) {
				throw new IOException("Unacceptable content type " + type);
			}
			// Sent only after the status and type checks passed, so DOWNLOADING means a file is
			// actually coming.
			Intent downloading = new Intent("com.dallerio.radio70.FileDownloader.broadcast.DOWNLOADING");
			downloading.putExtra(AudioCacheService.EXTRA_FROM_URI, fromUri);
			downloading.putExtra(AudioCacheService.EXTRA_TO_PATH, toPath);
			send(downloading);

			// This is -1 when the server gives no length, and it is passed on as is.
			long length = connection.getContentLength();
			in = connection.getInputStream();
			out = new FileOutputStream(part);
			byte[] buffer = new byte[8192];
			// Checked once before the first read, so a cancel that came during connect stops the
			// download before any byte is written.
			boolean cancelled = progress.onProgress(length);
			int count;
			while (!cancelled && (count = in.read(buffer)) != -1) {
				out.write(buffer, 0, count);
				progress.onBytesRead(count);
				cancelled = progress.onProgress(length);
			}
			// Closing here completes the file before the rename or delete, and setting out to null
			// keeps finally from closing it again.
			out.close();
			out = null;
			if (cancelled) {
				part.delete();
				result = new Intent("com.dallerio.radio70.FileDownloader.broadcast.CANCELLED");
			}
			else {
				File file = new File(toPath);
				// The old file is removed first because renameTo can fail when the destination
				// already exists.
				file.delete();
				if (!part.renameTo(file)) {
					throw new IOException("Cannot write " + toPath);
				}
				result = new Intent("com.dallerio.radio70.FileDownloader.broadcast.DOWNLOADED");
				result.putExtra(AudioCacheService.EXTRA_TO_PATH, toPath);
				result.putExtra(AudioCacheService.EXTRA_AUTOPLAY,
						request.getBooleanExtra(AudioCacheService.EXTRA_AUTOPLAY, false));
			}
		} catch (IOException e) {
			// Any failure, including a failed rename, removes the partial file.
			part.delete();
			result = new Intent("com.dallerio.radio70.FileDownloader.broadcast.ERROR");
			result.putExtra(AudioCacheService.ERROR_MESSAGE, e.toString());
		} finally {
			try {
				if (in != null) {
					in.close();
				}
				if (out != null) {
					out.close();
				}
			} catch (IOException e) {
			}
		}
		// Each result, whether DOWNLOADED, CANCELLED or ERROR, carries FROM_URI so receivers can
		// tell which download it ends.
		result.putExtra(AudioCacheService.EXTRA_FROM_URI, fromUri);
		send(result);
		synchronized (downloads) {
			// The entry is removed only after the result is sent, so a new request for the URI
			// then starts a fresh download.
			downloads.remove(fromUri);
			if (downloads.isEmpty()) {
				stopSelf(lastStartId);
			}
		}
	}

	private void send(Intent intent) {
		// Every category of an intent must be in a receiver's filter, so receivers must declare
		// CATEGORY_DEFAULT to get these broadcasts.
		intent.addCategory(Intent.CATEGORY_DEFAULT);
		sendBroadcast(intent);
	}
}
