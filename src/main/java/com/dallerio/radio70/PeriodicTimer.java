package com.dallerio.radio70;

import android.os.Handler;
import android.os.Looper;

/**
 * Runs a task on the main thread at a fixed interval from start() until stop(). The screens use
 * it to blink the time view while playback is paused.
 */
final class PeriodicTimer {

	/** Time between two runs of the task. */
	static final int INTERVAL_MS = 500;

	private final Handler handler = new Handler(Looper.getMainLooper());
	private final Runnable task;

	private final Runnable tick = new Runnable() {
		@Override
		public void run() {
			task.run();
			handler.postDelayed(this, INTERVAL_MS);
		}
	};

	PeriodicTimer(Runnable task) {
		this.task = task;
	}

	/**
	 * (Re)starts the runs: the first comes one interval from now.
	 */
	void start() {
		handler.removeCallbacks(tick);
		handler.postDelayed(tick, INTERVAL_MS);
	}

	void stop() {
		handler.removeCallbacks(tick);
	}
}
