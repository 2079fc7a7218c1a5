/*
 * Runnable that refreshes the host's player: it updates the player's state, then its views.
 */
package com.dallerio.radio70;

final class PlayerRefreshTask implements Runnable {

    final PlayerHost host;

    PlayerRefreshTask(PlayerHost host) {
        this.host = host;
    }

    @Override
    public void run() {
        host.player.updateState();
        host.player.updateViews();
    }

}
