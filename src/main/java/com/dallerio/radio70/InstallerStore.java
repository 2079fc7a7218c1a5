/*
 * Lists app stores with fixed codes. detect returns the first store coded 0, which with these
 * codes is always GOOGLE_PLAY.
 */
package com.dallerio.radio70;

public enum InstallerStore {

	GOOGLE_PLAY(0), AMAZON_APP_STORE(1), SAMSUNG_APP_STORE(2);

	private final int code;

	private InstallerStore(int code) {
		this.code = code;
	}

	public static InstallerStore detect() {
		return
				GOOGLE_PLAY.code == 0    ? GOOGLE_PLAY      :
				AMAZON_APP_STORE.code == 0 ? AMAZON_APP_STORE    :
				SAMSUNG_APP_STORE.code == 0 ? SAMSUNG_APP_STORE   : GOOGLE_PLAY;
	}

}
