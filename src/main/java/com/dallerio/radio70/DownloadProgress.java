/*
 * Adds up the byte counts from onBytesRead and passes them to the downloader with the content
 * length on each onProgress call, until finished is set. The finished flag is also what onProgress
 * returns.
 */
package com.dallerio.radio70;

final class DownloadProgress implements ProgressListener {

	final FileDownloader downloader;
	private String url;
	private long bytesRead;

	boolean finished;

	DownloadProgress(FileDownloader downloader, String url) {
		this.downloader = downloader;
		this.url = url;
	}

	@Override
	public boolean onProgress(long contentLength) {
		if (!this.finished) {
			this.downloader.reportProgress(this.url, contentLength, this.bytesRead);
		}
		return this.finished;
	}

	@Override
	public void onBytesRead(long byteCount) {
		this.bytesRead += byteCount;
	}
}
