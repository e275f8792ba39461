/*
 * Runs tasks on one worker thread and keeps at most one pending progress task and one pending
 * control task. A new progress task replaces the waiting one, a second pending control is refused,
 * and drain takes the control before any progress. closeWithFinal blocks new submissions, drops a
 * pending control, queues an optional final progress task, and lets the worker shut down once
 * drain finds nothing left.
 */
package net.calmelia.torbox;

import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;
import java.util.concurrent.TimeUnit;

/**
 * Coalesces high-frequency progress reports and runs control tasks ahead of
 * them on a single worker.  Accepting a control drops any pending progress.
 */
final class PlaybackTaskQueue {

	interface FailureHandler {
		void failed(RuntimeException error);
	}

	private final ExecutorService worker = Executors.newSingleThreadExecutor();
	private final FailureHandler errors;
	private Runnable progress;
	private Runnable control;
	/**
	 * True from scheduling until drain finds no task, so only one drain is ever submitted at a
	 * time.
	 */
	private boolean running;
	private boolean closed;

	PlaybackTaskQueue(FailureHandler errors) {
		this.errors = errors;
	}

	synchronized void progress(Runnable task) {
		if (closed || task == null) return;
		progress = task;
		schedule();
	}

	synchronized boolean control(Runnable task) {
		// Only one control may be pending at a time, and none after closing.
		if (closed || task == null || control != null) return false;
		progress = null;
		control = task;
		schedule();
		return true;
	}

	synchronized void closeWithFinal(Runnable finalProgress) {
		if (closed) return;
		closed = true;
		control = null;
		progress = finalProgress;
		// An active drain will run the final task and shut down; with no drain and no final task,
		// the shutdown happens here at once.
		if (running || finalProgress != null) schedule();
		else worker.shutdown();
	}

	private void schedule() {
		if (running) return;
		running = true;
		worker.execute(this::drain);
	}

	private void drain() {
		while (true) {
			Runnable task;
			// A task is chosen under the lock but run outside it, so callers are not blocked while
			// a task runs.
			synchronized (this) {
				task = control;
				if (task != null) control = null;
				else {
					task = progress;
					progress = null;
				}
				if (task == null) {
					running = false;
					if (closed) worker.shutdown();
					return;
				}
			}
			try {
				task.run();
			} catch (RuntimeException failure) {
				// A failing task is reported and the loop goes on to the next one.
				errors.failed(failure);
			}
		}
	}

	boolean awaitTermination(long timeout, TimeUnit unit) throws InterruptedException {
		// Returns false if the timeout passes before the worker has shut down.
		return worker.awaitTermination(timeout, unit);
	}
}
