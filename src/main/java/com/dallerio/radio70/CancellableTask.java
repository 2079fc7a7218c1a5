package com.dallerio.radio70;

/**
 * A running track-info task as the screens keep it: the only call they make on it is cancel, which
 * AsyncTask.cancel(boolean) of MetadataTask, RemoteTrackInfoTask and LocalTrackInfoTask provides.
 */
public interface CancellableTask {
	boolean cancel(boolean mayInterruptIfRunning);
}
