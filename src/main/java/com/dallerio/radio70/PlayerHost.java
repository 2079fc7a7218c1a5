package com.dallerio.radio70;

/**
 * The owner of a PlayerRefreshTask: holds the player whose state and views the task refreshes.
 */
final class PlayerHost {

	/**
	 * A player that can refresh its state and then the views that show it.
	 */
	interface Player {
		void updateState();

		void updateViews();
	}

	final Player player;

	PlayerHost(Player player) {
		this.player = player;
	}
}
