package com.dallerio.radio70;

/**
 * Told about the bytes of a transfer as they arrive.
 */
public interface ProgressListener
{

	/** Returns true when the transfer is to stop. */
	boolean onProgress(long contentLength);

	void onBytesRead(long byteCount);
}
