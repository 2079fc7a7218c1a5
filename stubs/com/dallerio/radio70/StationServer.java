package com.dallerio.radio70;

import java.io.BufferedInputStream;
import java.io.BufferedOutputStream;
import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.net.ServerSocket;
import java.net.Socket;
import java.net.SocketException;
import java.nio.charset.StandardCharsets;
import java.util.Collections;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Locale;
import java.util.Map;
import java.util.Set;

/**
 * STAND-IN for the radio station's server, which cannot be had. It listens on 127.0.0.1 only and
 * serves from its own data:
 * <ul>
 * <li>GET /tracks/&lt;name&gt;.mp3: a small MP3 (ID3v2.3 tags + silent MPEG-1 Layer III frames,
 * 32 kbit/s mono) for each track of its catalogue; 404 for other names. Optional query
 * {@code ?rate=N} sends at most N bytes a second (a slow link, to cancel a download midway).
 * "Range: bytes=N-" is answered with 206.</li>
 * <li>GET /live: an endless MP3 stream of the same frames, "playing" the catalogue in a loop. With
 * the request header "Icy-MetaData: 1" it answers icy-metaint and puts a metadata block
 * (StreamTitle='Artist - Title';StreamUrl='';) after every icy-metaint bytes, the title when it
 * changes and an empty block otherwise.</li>
 * <li>GET /7.html: SHOUTcast v1 statistics
 * {@code currentlisteners,streamstatus,peaklisteners,maxlisteners,uniquelisteners,bitrate,songtitle}
 * counted from the /live connections.</li>
 * </ul>
 * Start by hand: {@code java -Dstation.port=8070 stubs/com/dallerio/radio70/StationServer.java}
 * (port from system property station.port, default 8070; 0 picks a free one). Tests:
 * {@code new StationServer(0)}, {@link #start()}, {@link #getBaseUrl()}, {@link #stop()}.
 */
public final class StationServer {

	/** name, title, artist, album, year, seconds */
	static final String[][] TRACKS = {
			{ "track1", "Morning Show", "Radio 70", "Radio 70 Programmes", "2013", "4" },
			{ "track2", "Evening News", "Radio 70 Newsroom", "Radio 70 Programmes", "2013", "3" },
			{ "track3", "Night Jazz", "The Quartet", "Late Hours", "2012", "5" },
			{ "track4", "Sunday Talk", "Radio 70", "Radio 70 Programmes", "2014", "3" },
			{ "track5", "Weather Report", "Radio 70 Newsroom", "Radio 70 Programmes", "2014", "2" },
			{ "track6", "Classic Hits", "Various Artists", "Golden Years", "1970", "6" } };

	static final int BITRATE_KBPS = 32;
	static final int SAMPLE_RATE = 44100;
	static final int METAINT = 8192;
	static final int MAX_LISTENERS = 100;
	static final String STATION_NAME = "Radio 70 (stand-in)";

	private final int requestedPort;
	private ServerSocket serverSocket;
	private Thread acceptThread;
	private final Set<Socket> clients = Collections.synchronizedSet(new HashSet<Socket>());
	private final Map<String, byte[]> trackFiles = new HashMap<String, byte[]>();
	private long liveStartTime;
	private volatile boolean online = true;

	private int currentListeners;
	private int peakListeners;
	private final Set<String> uniqueListeners = new HashSet<String>();

	public StationServer(int port) {
		this.requestedPort = port;
		for (String[] track : TRACKS) {
			this.trackFiles.put(track[0], makeMp3(track));
		}
	}

	public static void main(String[] args) throws IOException, InterruptedException {
		StationServer server = new StationServer(Integer.getInteger("station.port", 8070));
		server.start();
		System.out.println("StationServer stand-in listening on " + server.getBaseUrl());
		for (String[] track : TRACKS) {
			System.out.println("  " + server.getBaseUrl() + "/tracks/" + track[0] + ".mp3");
		}
		System.out.println("  " + server.getBaseUrl() + "/live");
		System.out.println("  " + server.getBaseUrl() + "/7.html");
		server.acceptThread.join();
	}

	public synchronized void start() throws IOException {
		this.serverSocket = new ServerSocket();
		this.serverSocket.setReuseAddress(true);
		this.serverSocket.bind(new InetSocketAddress(InetAddress.getByName("127.0.0.1"), this.requestedPort));
		this.liveStartTime = System.currentTimeMillis();
		final ServerSocket socket = this.serverSocket;
		this.acceptThread = new Thread(new Runnable() {
			public void run() {
				while (!socket.isClosed()) {
					try {
						final Socket client = socket.accept();
						clients.add(client);
						Thread worker = new Thread(new Runnable() {
							public void run() {
								try {
									handle(client);
								} catch (IOException e) {
									// client went away
								} finally {
									clients.remove(client);
									try {
										client.close();
									} catch (IOException e) {
									}
								}
							}
						}, "StationServer-client");
						worker.setDaemon(true);
						worker.start();
					} catch (IOException e) {
						// closed by stop()
					}
				}
			}
		}, "StationServer");
		this.acceptThread.setDaemon(true);
		this.acceptThread.start();
	}

	public synchronized void stop() {
		try {
			if (this.serverSocket != null) {
				this.serverSocket.close();
			}
		} catch (IOException e) {
		}
		synchronized (this.clients) {
			for (Socket client : this.clients) {
				try {
					client.close();
				} catch (IOException e) {
				}
			}
		}
	}

	public int getPort() {
		return this.serverSocket.getLocalPort();
	}

	public String getBaseUrl() {
		return "http://127.0.0.1:" + getPort();
	}

	/** The live source goes off air (status 0 on /7.html, /live answers 503) or back on. */
	public void setOnline(boolean online) {
		this.online = online;
	}

	/** The catalogue track on air now: the live source plays the catalogue in a loop. */
	String[] currentTrack() {
		int total = 0;
		for (String[] track : TRACKS) {
			total += Integer.parseInt(track[5]);
		}
		long second = ((System.currentTimeMillis() - this.liveStartTime) / 1000) % total;
		for (String[] track : TRACKS) {
			second -= Integer.parseInt(track[5]);
			if (second < 0) {
				return track;
			}
		}
		return TRACKS[0];
	}

	private void handle(Socket client) throws IOException {
		InputStream in = new BufferedInputStream(client.getInputStream());
		String requestLine = readLine(in);
		if (requestLine == null) {
			return;
		}
		Map<String, String> headers = new HashMap<String, String>();
		String line;
		while ((line = readLine(in)) != null && line.length() > 0) {
			int colon = line.indexOf(':');
			if (colon > 0) {
				headers.put(line.substring(0, colon).trim().toLowerCase(Locale.US), line.substring(colon + 1).trim());
			}
		}
		String[] parts = requestLine.split(" ");
		OutputStream out = client.getOutputStream();
		if (parts.length < 2) {
			sendText(out, 400, "Bad Request", "text/plain", "bad request");
			return;
		}
		String method = parts[0];
		String target = parts[1];
		String query = "";
		int q = target.indexOf('?');
		if (q >= 0) {
			query = target.substring(q + 1);
			target = target.substring(0, q);
		}
		boolean head = "HEAD".equals(method);
		if (!head && !"GET".equals(method)) {
			sendText(out, 405, "Method Not Allowed", "text/plain", "method not allowed");
		} else if (target.equals("/7.html")) {
			sendText(out, 200, "OK", "text/html", head ? null : statistics());
		} else if (target.equals("/live")) {
			live(client, out, headers, head);
		} else if (target.startsWith("/tracks/") && target.endsWith(".mp3")
				&& this.trackFiles.containsKey(target.substring(8, target.length() - 4))) {
			track(out, this.trackFiles.get(target.substring(8, target.length() - 4)), headers, query, head);
		} else {
			sendText(out, 404, "Not Found", "text/html", "<html><body>404 Not Found</body></html>");
		}
	}

	private String statistics() {
		int current;
		int peak;
		int unique;
		synchronized (this) {
			current = this.currentListeners;
			peak = this.peakListeners;
			unique = this.uniqueListeners.size();
		}
		String[] track = currentTrack();
		return "<html><meta http-equiv=\"Pragma\" content=\"no-cache\"></head><body>" + current + ","
				+ (this.online ? 1 : 0) + "," + peak + "," + MAX_LISTENERS + "," + unique + "," + BITRATE_KBPS + ","
				+ (this.online ? track[2] + " - " + track[1] : "") + "</body></html>";
	}

	private void track(OutputStream out, byte[] file, Map<String, String> headers, String query, boolean head)
			throws IOException {
		int from = 0;
		String range = headers.get("range");
		if (range != null && range.matches("bytes=\\d+-")) {
			from = Integer.parseInt(range.substring(6, range.length() - 1));
		}
		if (from >= file.length && from > 0) {
			out.write(("HTTP/1.0 416 Requested Range Not Satisfiable\r\nContent-Range: bytes */" + file.length
					+ "\r\nContent-Length: 0\r\n\r\n").getBytes(StandardCharsets.ISO_8859_1));
			out.flush();
			return;
		}
		int rate = 0;
		for (String param : query.split("&")) {
			if (param.matches("rate=\\d+")) {
				rate = Integer.parseInt(param.substring(5));
			}
		}
		StringBuilder response = new StringBuilder();
		response.append(from > 0 ? "HTTP/1.0 206 Partial Content\r\n" : "HTTP/1.0 200 OK\r\n");
		response.append("Content-Type: audio/mpeg\r\nAccept-Ranges: bytes\r\n");
		response.append("Content-Length: ").append(file.length - from).append("\r\n");
		if (from > 0) {
			response.append("Content-Range: bytes ").append(from).append('-').append(file.length - 1).append('/')
					.append(file.length).append("\r\n");
		}
		response.append("Connection: close\r\n\r\n");
		out.write(response.toString().getBytes(StandardCharsets.ISO_8859_1));
		if (head) {
			out.flush();
			return;
		}
		// With a rate, send a tenth of it every 100 ms.
		int chunk = rate > 0 ? Math.max(1, rate / 10) : 8192;
		for (int i = from; i < file.length; i += chunk) {
			out.write(file, i, Math.min(chunk, file.length - i));
			out.flush();
			if (rate > 0) {
				pause(100);
			}
		}
		out.flush();
	}

	private void live(Socket client, OutputStream socketOut, Map<String, String> headers, boolean head)
			throws IOException {
		OutputStream out = new BufferedOutputStream(socketOut);
		if (!this.online) {
			sendText(out, 503, "Service Unavailable", "text/html", "<html><body>Stream offline</body></html>");
			return;
		}
		boolean icy = "1".equals(headers.get("icy-metadata"));
		StringBuilder response = new StringBuilder();
		// Lower-case icy headers and an HTTP/1.0 status line: what HttpURLConnection reads.
		response.append("HTTP/1.0 200 OK\r\nContent-Type: audio/mpeg\r\n");
		response.append("icy-name: ").append(STATION_NAME).append("\r\n");
		response.append("icy-br: ").append(BITRATE_KBPS).append("\r\n");
		if (icy) {
			response.append("icy-metaint: ").append(METAINT).append("\r\n");
		}
		response.append("Cache-Control: no-cache\r\nConnection: close\r\n\r\n");
		out.write(response.toString().getBytes(StandardCharsets.ISO_8859_1));
		out.flush();
		if (head) {
			return;
		}
		synchronized (this) {
			this.currentListeners++;
			this.peakListeners = Math.max(this.peakListeners, this.currentListeners);
			this.uniqueListeners.add(client.getInetAddress().getHostAddress() + ":" + headers.get("user-agent"));
		}
		try {
			int bytesPerSecond = BITRATE_KBPS * 1000 / 8;
			// The first 3 seconds go out at once (a server's burst buffer), the rest in real time.
			long burst = 3L * bytesPerSecond;
			long sent = 0;
			long start = System.currentTimeMillis();
			int sinceMeta = 0;
			String lastTitle = null;
			long frame = 0;
			while (this.online && !client.isClosed()) {
				byte[] frameBytes = silentFrame(frame++);
				for (int i = 0; i < frameBytes.length; i++) {
					out.write(frameBytes[i]);
					if (icy && ++sinceMeta == METAINT) {
						sinceMeta = 0;
						String[] track = currentTrack();
						String title = track[2] + " - " + track[1];
						out.write(metadataBlock(title.equals(lastTitle) ? null : title));
						lastTitle = title;
					}
				}
				sent += frameBytes.length;
				if (sent > burst) {
					out.flush();
					long due = start + (sent - burst) * 1000 / bytesPerSecond;
					pause(due - System.currentTimeMillis());
				}
			}
		} catch (SocketException e) {
			// listener left
		} finally {
			synchronized (this) {
				this.currentListeners--;
			}
		}
	}

	/** Length byte L and L*16 bytes, NUL padded with at least 2 NULs; a lone 0 byte when title is null. */
	static byte[] metadataBlock(String title) {
		if (title == null) {
			return new byte[] { 0 };
		}
		byte[] text = ("StreamTitle='" + title + "';StreamUrl='';").getBytes(StandardCharsets.UTF_8);
		int blocks = (text.length + 2 + 15) / 16;
		byte[] block = new byte[1 + blocks * 16];
		block[0] = (byte) blocks;
		System.arraycopy(text, 0, block, 1, text.length);
		return block;
	}

	/**
	 * Frame number n of a 32 kbit/s 44.1 kHz mono MPEG-1 Layer III stream: 104 or 105 bytes (padding
	 * keeps the exact rate), all-zero side information and main data, which decodes as silence.
	 */
	static byte[] silentFrame(long n) {
		long bytesPerFrameTimes = 144L * BITRATE_KBPS * 1000;
		int size = (int) ((n + 1) * bytesPerFrameTimes / SAMPLE_RATE - n * bytesPerFrameTimes / SAMPLE_RATE);
		boolean padded = size > bytesPerFrameTimes / SAMPLE_RATE;
		byte[] frame = new byte[size];
		frame[0] = (byte) 0xFF;
		frame[1] = (byte) 0xFB; // MPEG-1, Layer III, no CRC
		frame[2] = (byte) (0x10 | (padded ? 0x02 : 0)); // 32 kbit/s, 44.1 kHz
		frame[3] = (byte) 0xC0; // mono
		return frame;
	}

	/** ID3v2.3 tag (title, artist, album, year) followed by the track's seconds of silent frames. */
	static byte[] makeMp3(String[] track) {
		ByteArrayOutputStream frames = new ByteArrayOutputStream();
		id3Frame(frames, "TIT2", track[1]);
		id3Frame(frames, "TPE1", track[2]);
		id3Frame(frames, "TALB", track[3]);
		id3Frame(frames, "TYER", track[4]);
		int tagSize = frames.size();
		ByteArrayOutputStream file = new ByteArrayOutputStream();
		file.write('I');
		file.write('D');
		file.write('3');
		file.write(3);
		file.write(0);
		file.write(0);
		file.write((tagSize >> 21) & 0x7F);
		file.write((tagSize >> 14) & 0x7F);
		file.write((tagSize >> 7) & 0x7F);
		file.write(tagSize & 0x7F);
		byte[] tag = frames.toByteArray();
		file.write(tag, 0, tag.length);
		long frameCount = Integer.parseInt(track[5]) * (long) SAMPLE_RATE / 1152;
		for (long n = 0; n < frameCount; n++) {
			byte[] frame = silentFrame(n);
			file.write(frame, 0, frame.length);
		}
		return file.toByteArray();
	}

	private static void id3Frame(ByteArrayOutputStream out, String id, String text) {
		byte[] value = text.getBytes(StandardCharsets.ISO_8859_1);
		int size = value.length + 1;
		out.write(id.getBytes(StandardCharsets.ISO_8859_1), 0, 4);
		out.write(size >> 24);
		out.write(size >> 16);
		out.write(size >> 8);
		out.write(size);
		out.write(0);
		out.write(0);
		out.write(0); // ISO-8859-1
		out.write(value, 0, value.length);
	}

	private static void sendText(OutputStream out, int code, String reason, String type, String body)
			throws IOException {
		byte[] bytes = body == null ? new byte[0] : body.getBytes(StandardCharsets.UTF_8);
		out.write(("HTTP/1.0 " + code + " " + reason + "\r\nContent-Type: " + type + "\r\nContent-Length: "
				+ bytes.length + "\r\nConnection: close\r\n\r\n").getBytes(StandardCharsets.ISO_8859_1));
		out.write(bytes);
		out.flush();
	}

	private static String readLine(InputStream in) throws IOException {
		StringBuilder line = new StringBuilder();
		int c;
		while ((c = in.read()) != -1) {
			if (c == '\n') {
				int len = line.length();
				return len > 0 && line.charAt(len - 1) == '\r' ? line.substring(0, len - 1) : line.toString();
			}
			line.append((char) c);
		}
		return line.length() > 0 ? line.toString() : null;
	}

	private static void pause(long ms) {
		if (ms <= 0) {
			return;
		}
		try {
			Thread.sleep(ms);
		} catch (InterruptedException e) {
			Thread.currentThread().interrupt();
		}
	}
}
