package net.calmelia.torbox;

/** Distinguishes an explicit user pause from the short server-reserve gate. */
final class ReserveWaitState {
	boolean held;
	boolean autoResume;

	void begin(boolean currentlyPlaying) {
		held = true;
		// Auto-resume applies only if playback was running when the hold began.
		autoResume = currentlyPlaying;
	}

	/** Returns true only when playback should be restarted. */
	boolean finish(boolean resumeRequested, boolean foreground) {
		// It never resumes in the background. Both flags are cleared either way.
		boolean resume = foreground && (resumeRequested || autoResume);
		held = false;
		autoResume = false;
		return resume;
	}

	void reset() {
		held = false;
		autoResume = false;
	}

	/** A paused press during the reserve must become an explicit choice. */
	void stayPaused() {
		autoResume = false;
	}
}
