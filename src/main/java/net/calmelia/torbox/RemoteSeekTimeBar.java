/*
 * Adds remote-control scrubbing to the media3 time bar. Left and right keys move a preview
 * position that is kept apart from the playback position; Enter or Center commits it and Back
 * cancels it. Start, move and stop callbacks go to a second listener list that mirrors the
 * superclass's list. RemoteSeekPolicy works out each step, from 10 s up to 120 s the longer a key
 * is held, and skips repeats that come within 180 ms. Losing focus, a touch down, disabling,
 * detaching or a non-positive duration all cancel the preview and restore the drawn position.
 */
package net.calmelia.torbox;

import android.content.Context;
import android.graphics.Rect;
import android.util.AttributeSet;
import android.view.KeyEvent;
import android.view.MotionEvent;

import androidx.media3.ui.DefaultTimeBar;

import java.util.concurrent.CopyOnWriteArrayList;

/** DefaultTimeBar whose first focused DPAD press becomes a scrub session. */
public final class RemoteSeekTimeBar extends DefaultTimeBar {
	/**
	 * addIfAbsent avoids duplicate callbacks, and iterating a copy-on-write list tolerates
	 * listeners that remove themselves while being notified.
	 */
	private final CopyOnWriteArrayList<OnScrubListener> remoteListeners = new CopyOnWriteArrayList<>();
	private final RemoteSeekPolicy policy = new RemoteSeekPolicy();
	private boolean remoteScrubbing;
	private long preview;
	/**
	 * Updated on every setPosition, even while scrubbing, so a cancel returns to where playback
	 * really is.
	 */
	private long actualPosition;
	private long duration;

	public RemoteSeekTimeBar(Context context, AttributeSet attributes) {
		super(context, attributes);
	}

	@Override
	public void addListener(OnScrubListener listener) {
		super.addListener(listener);
		remoteListeners.addIfAbsent(listener);
	}

	@Override
	public void removeListener(OnScrubListener listener) {
		super.removeListener(listener);
		remoteListeners.remove(listener);
	}

	@Override
	public void setDuration(long durationMilliseconds) {
		duration = durationMilliseconds;
		// Without a duration there is nothing to scrub; end any remote preview.
		if (remoteScrubbing && durationMilliseconds <= 0) cancelRemoteSeek();
		super.setDuration(durationMilliseconds);
	}

	@Override
	public void setPosition(long positionMilliseconds) {
		actualPosition = positionMilliseconds;
		// While scrubbing, player updates are recorded but not drawn, so the preview does not jump
		// back.
		if (!remoteScrubbing) super.setPosition(positionMilliseconds);
	}

	/** Leaves the preview without converting it to a seek. */
	public void cancelRemoteSeek() {
		finishRemoteSeek(true);
	}

	private void finishRemoteSeek(boolean canceled) {
		// Does nothing outside a session, so the many cancel paths are harmless.
		if (!remoteScrubbing) return;
		remoteScrubbing = false;
		long finished = preview;
		// Restore the drawn position before notifying listeners.
		super.setPosition(canceled ? actualPosition : finished);
		for (OnScrubListener listener : remoteListeners) {
			// A canceled stop still reports the preview position, with canceled set to true.
			listener.onScrubStop(this, finished, canceled);
		}
	}

	@Override
	public boolean onKeyDown(int keyCode, KeyEvent event) {
		if (isEnabled() && duration > 0
				&& (keyCode == KeyEvent.KEYCODE_DPAD_LEFT || keyCode == KeyEvent.KEYCODE_DPAD_RIGHT)) {
			if (!remoteScrubbing) {
				remoteScrubbing = true;
				// The first press of a session starts from the actual position.
				preview = actualPosition;
				for (OnScrubListener listener : remoteListeners) {
					listener.onScrubStart(this, preview);
				}
			}
			int direction = keyCode == KeyEvent.KEYCODE_DPAD_RIGHT ? 1 : -1;
			// Example: at 40 s, a right press held under 1.2 s moves to 50 s; the result is
			// clamped to 0 through duration - 1 s.
			preview = policy.move(preview, duration, direction,
					event.getDownTime(), event.getEventTime(), event.getRepeatCount());
			// Draw the preview while the actual position is kept for a cancel.
			super.setPosition(preview);
			for (OnScrubListener listener : remoteListeners) {
				listener.onScrubMove(this, preview);
			}
			return true;
		}
		if (remoteScrubbing && (keyCode == KeyEvent.KEYCODE_DPAD_CENTER
				|| keyCode == KeyEvent.KEYCODE_ENTER)) {
			finishRemoteSeek(false);
			return true;
		}
		if (remoteScrubbing && keyCode == KeyEvent.KEYCODE_BACK) {
			cancelRemoteSeek();
			return true;
		}
		return super.onKeyDown(keyCode, event);
	}

	@Override
	public boolean onKeyUp(int keyCode, KeyEvent event) {
		// Key-ups for the keys handled on key-down are consumed and never reach the superclass;
		// Back key-up passes through.
		return (keyCode == KeyEvent.KEYCODE_DPAD_LEFT || keyCode == KeyEvent.KEYCODE_DPAD_RIGHT
				|| keyCode == KeyEvent.KEYCODE_DPAD_CENTER
				|| keyCode == KeyEvent.KEYCODE_ENTER)
				|| super.onKeyUp(keyCode, event);
	}

	@Override
	protected void onFocusChanged(boolean gainFocus, int direction, Rect previouslyFocusedRect) {
		if (!gainFocus) cancelRemoteSeek();
		super.onFocusChanged(gainFocus, direction, previouslyFocusedRect);
	}

	@Override
	public boolean onTouchEvent(MotionEvent event) {
		// Direct touch/pointer interaction must not inherit a remote preview.
		if (event.getActionMasked() == MotionEvent.ACTION_DOWN) cancelRemoteSeek();
		return super.onTouchEvent(event);
	}

	@Override
	public void setEnabled(boolean enabled) {
		if (!enabled) cancelRemoteSeek();
		super.setEnabled(enabled);
	}

	@Override
	protected void onDetachedFromWindow() {
		cancelRemoteSeek();
		super.onDetachedFromWindow();
	}

	public boolean isRemoteScrubbing() {
		return remoteScrubbing;
	}
}
