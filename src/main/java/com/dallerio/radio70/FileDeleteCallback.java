package com.dallerio.radio70;

/**
 * Follow-up of AudioCacheService.deleteItem once FileDeleteTask has run: the entry is marked not
 * available and READY, as when the file was already gone, and DELETED is broadcast. A file that
 * could not be deleted leaves the entry as it was and is broadcast as an error.
 */
final class FileDeleteCallback {

	private final AudioCacheService service;
	private final String fromUri;
	private final String toPath;

	FileDeleteCallback(AudioCacheService service, String fromUri, String toPath) {
		this.service = service;
		this.fromUri = fromUri;
		this.toPath = toPath;
	}

	void onFileDeleted(boolean deleted) {
		if (deleted) {
			service.setAvailable(fromUri, false);
			service.setStatus(fromUri, CacheState.READY);
			service.broadcastDeleted(fromUri, toPath);
		}
		else {
			service.broadcastErrorMessage(fromUri, "Cannot delete " + toPath);
		}
	}
}
