package com.dallerio.radio70;

import android.os.Environment;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.IOException;
import java.io.InputStream;

public final class FileUtils {

	// pass maxByteLimit 0 to read without limitation
	final static ByteArrayInputStream openLimitedStream(String streamPath,
			int maxByteLimit) {
		ByteArrayInputStream ret = null;
		InputStream stream = null;

		try {
			if (streamPath != null) {
				stream = new FileInputStream(streamPath);
				byte[] data = readStreamLimited(stream, maxByteLimit);
				ret = new ByteArrayInputStream(data);
			}
		} catch (IOException e) {
			// The IOException is rethrown unchanged but undeclared, so callers see it without a
			// throws clause.
			throw sneakyThrow(e);
		} finally {
			if (stream != null) {
				try {
					stream.close();
				} catch (IOException e) {
					// ignore
				}
			}
		}

		return ret;
	}

	private static byte[] readStreamLimited(InputStream stream, int maxByteLimit) {

		ByteArrayOutputStream buffer = new ByteArrayOutputStream();

		int nRead;
		byte[] data = new byte[8192];

		try {
			while ((nRead = stream.read(data)) != -1) {
				buffer.write(data, 0, nRead);

				// The limit is checked only after a whole chunk is written, so the result can
				// exceed it by up to 8191 bytes. For example, a limit of 10000 on a large file
				// returns 16384 bytes.
				if (maxByteLimit > 0 && buffer.size() >= maxByteLimit)
					break;
			}
			return buffer.toByteArray();
		} catch (IOException e) {
			throw sneakyThrow(e);
		}
	}

	/**
	 * A file: URI or an absolute path is returned as it is. Otherwise the path is joined to the
	 * folder of referencePath, e.g. "a.mp3" with "/sdcard/list.m3u" gives "/sdcard/a.mp3". The
	 * result is "" when path or referencePath is null, or when referencePath has no separator after
	 * index 0.
	 */
	public static String resolveRelativePath(String path, String referencePath) {
		String resultPath = "";

		if (path != null) {

			// if path is URI or full path
			if (isFileUri(path) || path.startsWith(File.separator)) {
				return path;
			} else {
				String referenceFolder = "";

				// build reference folder from referencePath
				if (referencePath != null) {
					int backslashIndex = referencePath
							.lastIndexOf(File.separator);
					if (backslashIndex > 0)
						referenceFolder = referencePath.substring(0,
								backslashIndex);
				}

				if (referenceFolder != null && referenceFolder.length() > 0)
					resultPath = referenceFolder + File.separator + path;
			}
		}
		return resultPath;
	}

	public static boolean isStorageReadable() {
		String mediaState = Environment.getExternalStorageState();
		return Environment.MEDIA_MOUNTED.equals(mediaState)
				|| Environment.MEDIA_MOUNTED_READ_ONLY.equals(mediaState);
	}

	public static boolean isStorageWritable() {
		String mediaState = Environment.getExternalStorageState();
		return Environment.MEDIA_MOUNTED.equals(mediaState);
	}

	public static boolean isFileUri(String path) {
		// The length check keeps substring(0, 5) in range. The prefix match ignores case.
		return path != null && path.length() > 4
				&& "file:".equalsIgnoreCase(path.substring(0, 5));
	}

	public static boolean fileExists(String path) {
		boolean result = false;
		if (path != null && path.length() > 0) {
			File file = new File(path.replaceFirst("file://", "/"));
			if (file.exists())
				result = true;
		}
		return result;
	}

	/**
	 * A null path gives a bare separator. An empty string comes back empty, because lastIndexOf's
	 * -1 equals length - 1.
	 */
	public static String withTrailingSeparator(String path) {
		if (path != null) {
			int lastSeparatorIndex = path.lastIndexOf(File.separatorChar);
			if (lastSeparatorIndex != path.length() - 1)
				path += File.separator;
		} else {
			path = File.separator;
		}
		return path;
	}

	// rethrows a checked exception without declaring it
	@SuppressWarnings("unchecked")
	private static <T extends Throwable> RuntimeException sneakyThrow(Throwable thrown) throws T {
		throw (T) thrown;
	}

}
