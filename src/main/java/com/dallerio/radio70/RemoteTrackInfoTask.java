package com.dallerio.radio70;

import android.os.AsyncTask;
import android.text.Html;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.net.HttpURLConnection;
import java.net.URL;

/**
 * Reads the statistics page /7.html of the SHOUTcast server a live stream comes from. Its body
 * holds "currentlisteners,streamstatus,peaklisteners,maxlisteners,uniquelisteners,bitrate,songtitle".
 */
final class RemoteTrackInfoTask extends AsyncTask<String, Void, StationStatistics> implements CancellableTask {
	private static final int TIMEOUT_MS = 10000;
	private static final int MAX_PAGE_BYTES = 8192;

	private StationStatisticsListener listener;

	RemoteTrackInfoTask(StationStatisticsListener listener) {
		this.listener = listener;
	}

	private static StationStatistics fetchStatistics(String streamUrl) {
		HttpURLConnection connection = null;
		try {
			// The page lies at the root of the stream's host and port, whatever the stream's path.
			connection = (HttpURLConnection) new URL(new URL(streamUrl), "/7.html").openConnection();
			connection.setConnectTimeout(TIMEOUT_MS);
			connection.setReadTimeout(TIMEOUT_MS);
			// SHOUTcast serves the page only to a browser's User-Agent.
			connection.setRequestProperty("User-Agent", "Mozilla/5.0 (compatible; Radio70)");
			if (connection.getResponseCode() != HttpURLConnection.HTTP_OK) {
				return StationStatistics.empty();
			}

			ByteArrayOutputStream page = new ByteArrayOutputStream();
			InputStream in = connection.getInputStream();
			try {
				byte[] buffer = new byte[1024];
				int count;
				while (page.size() < MAX_PAGE_BYTES && (count = in.read(buffer)) != -1) {
					page.write(buffer, 0, count);
				}
			} finally {
				in.close();
			}

			// Tags dropped and entities decoded; the song title may itself hold commas.
			String text = Html.fromHtml(page.toString("UTF-8")).toString().trim();
			String[] fields = text.split(",", 7);
			if (fields.length < 7) {
				return StationStatistics.empty();
			}
			return new StationStatistics(Integer.parseInt(fields[0].trim()), Integer.parseInt(fields[1].trim()),
					Integer.parseInt(fields[2].trim()), Integer.parseInt(fields[3].trim()),
					Integer.parseInt(fields[4].trim()), Integer.parseInt(fields[5].trim()), fields[6].trim());
		} catch (IOException e) {
			return StationStatistics.empty();
		} catch (NumberFormatException e) {
			return StationStatistics.empty();
		} finally {
			if (connection != null) {
				connection.disconnect();
			}
		}
	}

	@Override
	protected StationStatistics doInBackground(String... streamUrls) {
		return fetchStatistics(streamUrls[0]);
	}

	@Override
	protected void onPostExecute(StationStatistics result) {
		// Nothing is delivered after cancel.
		if (!isCancelled() && listener != null) {
			listener.onMetadataReceived(result);
		}
	}

	@Override
	protected void onCancelled() {
		listener = null;
	}
}
