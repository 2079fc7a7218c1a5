/*
 * Background task that opens a stream URL asking for ICY metadata and takes the station name from
 * the icy-name header. It gets the metadata interval from the icy-metaint header, or failing that
 * by scanning the body for a header block. It then skips that many bytes, reads the
 * length-prefixed metadata block and takes StreamTitle from its Key='value' pairs. onPostExecute
 * gives the result to the listener unless the task was cancelled or the listener was cleared.
 * Early exits set aborted and return whatever was already filled in.
 */
package com.dallerio.radio70;

import android.os.AsyncTask;

import java.io.BufferedInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.net.MalformedURLException;
import java.net.URL;
import java.net.URLConnection;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

// Reads the ICY stream title and station name of a stream URL
final class IcyMetadataTask extends AsyncTask<String, Integer, StreamMetadata> {
	private MetadataListener listener;
	/**
	 * Used as the connect timeout, the read timeout and the limit for the in-body header scan.
	 */
	private long timeoutMs;

	private long metadataStartTime;
	private long startTime;

	private String streamUrl;
	private boolean aborted = false;

	public IcyMetadataTask(MetadataListener listener, long timeoutMs) {
		this.listener = listener;
		this.timeoutMs = timeoutMs;
	}

	private StreamMetadata fetchStreamMetadata(String... streamUrlToConnect) {
		StreamMetadata ret = new StreamMetadata();
		InputStream stream = null;

		try {
			// Only the first argument is used; getStreamUrl reports it afterwards.
			this.streamUrl = streamUrlToConnect[0];

			int offset;
			this.startTime = System.currentTimeMillis();

			URLConnection urlConnection = new URL(this.streamUrl)
					.openConnection();
			urlConnection.setConnectTimeout((int) this.timeoutMs);
			urlConnection.setReadTimeout((int) this.timeoutMs);
			// Asks the server to interleave metadata blocks with the audio bytes.
			urlConnection.setRequestProperty("Icy-MetaData", "1");
			urlConnection.setRequestProperty("Connection", "close");
			urlConnection.setRequestProperty("Accept", "*/*");
			urlConnection.connect();
			Map<String, List<String>> headers = urlConnection
					.getHeaderFields();

			stream = new BufferedInputStream(urlConnection.getInputStream());
			// Only the first value of a repeated header is read.
			if (headers.containsKey("icy-name")) {
				ret.stationName = headers.get("icy-name").get(0);
			}

			if (headers.containsKey("icy-metaint")) {
				offset = Integer.parseInt(headers.get("icy-metaint").get(0));
			} else {
				// With no icy-metaint header, a connection that matches any entry from the four
				// filter lists is given up on before the body is read.
				List filterEntries = new ArrayList(
						TextContentTypeFilter.entries.size()
								+ M3uContentTypeFilter.entries.size()
								+ PlsXspfContentTypeFilter.entries.size()
								+ VideoImageContentTypeFilter.entries.size());
				filterEntries.addAll(TextContentTypeFilter.entries);
				filterEntries.addAll(M3uContentTypeFilter.entries);
				filterEntries.addAll(PlsXspfContentTypeFilter.entries);
				filterEntries.addAll(VideoImageContentTypeFilter.entries);
				if (ConnectionChecks.matchesAny(urlConnection, filterEntries)) {
					this.aborted = true;
					return ret;
				}

				ScanBuffer buffer = new ScanBuffer(4096);

				long startScan = System.currentTimeMillis();

				// read until the end of the response headers, checking the timeout every 32 KB
				int bytesSinceCheck = 0;
				int readedByte;
				// The body is read one byte at a time until CRLF CRLF, looking for an in-band
				// header block that may carry icy-metaint.
				while ((readedByte = stream.read()) != -1) {
					buffer.append((char) readedByte);
					if (buffer.endsWith("\r\n\r\n"))
						break;

					if (this.isCancelled()) {
						return ret;
					}

					if (bytesSinceCheck++ > 32768) {
						bytesSinceCheck = 0;
						long elapsedMetadataTime = System.currentTimeMillis()
								- startScan;

						// A negative elapsed time, which happens if the wall clock goes back, is
						// also treated as a timeout.
						if (elapsedMetadataTime < 0
								|| elapsedMetadataTime >= this.timeoutMs) {
							this.aborted = true;
							return ret;
						}
					}
				}

				String bufferContent = buffer.toString();

				// The header line must sit between CRLFs; leading spaces after the colon are
				// skipped by \s*.
				Matcher headerMatcher = Pattern.compile(
						"\\r\\n(icy-metaint):\\s*(.*)\\r\\n")
						.matcher(bufferContent);
				if (headerMatcher.find()) {
					offset = Integer.parseInt(headerMatcher.group(2));
				} else {
					offset = -1;
				}
			}

			// -1 means no interval was found in either the headers or the body.
			if (offset == -1) {
				this.aborted = true;
				return ret;
			}

			this.metadataStartTime = System.currentTimeMillis();

			// Starts at the largest possible block, 255 × 16 = 4080, so the stop test cannot fire
			// before the real length byte is read.
			int nSize = 16 * 255;

			// bi is a 1-based count of bytes read after the headers. In the scan path, the bytes
			// up to CRLF CRLF are already consumed, so counting starts after them.
			int bi = 0;
			StringBuilder sb = new StringBuilder(nSize);
			int ch;
			while ((ch = stream.read()) != -1) {
				++bi;
				// Byte offset + 1 is the metadata length byte in units of 16. With offset 8192 and
				// a length byte of 2, nSize is 32: characters from bytes 8194 to 8225 are kept,
				// NULs are dropped, and reading stops after byte 8225.
				if ((bi == offset + 1)) {
					nSize = ch * 16;
				}

				boolean inMetadataBlock = ((bi > offset + 1) && (bi <= offset + 1 + nSize));
				if (inMetadataBlock && (ch != '\0')) {
					sb.append((char) ch);
				}

				// A length byte of 0 makes nSize 0, so the loop stops right after that byte and no
				// fields are found.
				if ((bi > offset + nSize) || isCancelled())
					break;
			}

			Map<String, String> fields = parseMetadataFields(sb.toString());

			if (fields.containsKey("StreamTitle")) {
				ret.streamTitle = fields.get("StreamTitle");
				ret.streamTitle = ret.streamTitle.trim();
			}
		} catch (MalformedURLException e) {

		} catch (IOException e) {

		} finally {
			try {
				if (stream != null)
					stream.close();
			} catch (IOException e) {
				e.printStackTrace();
			}
		}
		return ret;
	}

	/**
	 * For example, "StreamTitle='Song';StreamUrl='';" gives StreamTitle=Song and StreamUrl as
	 * empty. Keys must be letters only, an item that does not match is skipped, and a repeated key
	 * keeps its last value.
	 */
	private static Map<String, String> parseMetadataFields(String sb) {
		Map<String, String> ret = new HashMap<String, String>();
		String[] items = sb.split(";");

		Pattern pattern = Pattern
				.compile("^([a-zA-Z]+)=\\'(.*)\\'$");

		for (int i = 0; i < items.length; ++i) {
			Matcher m = pattern.matcher(items[i]);
			if (m.find()) {
				ret.put(m.group(1), m.group(2));
			}
		}

		return ret;
	}

	/**
	 * With the listener cleared, onPostExecute delivers nothing.
	 */
	public final void clearListener() {
		this.listener = null;
	}

	public final String getStreamUrl() {
		// Returns "" before the task runs and after onCancelled.
		return this.streamUrl != null ? this.streamUrl : "";
	}

	@Override
	protected StreamMetadata doInBackground(String... streamUrlToConnect) {
		return fetchStreamMetadata(streamUrlToConnect);
	}

	@Override
	protected void onPostExecute(StreamMetadata result) {
		// Runs on the UI thread and is skipped once the task is cancelled.
		if (!this.isCancelled() && this.listener != null) {
			if (result != null)
				this.listener.onMetadataReceived(result.streamTitle,
						result.stationName);
			else
				this.listener.onMetadataReceived("", "");
		}
	}

	@Override
	protected void onCancelled() {
		this.listener = null;
		this.streamUrl = "";
		this.metadataStartTime = 0L;
	}
}
