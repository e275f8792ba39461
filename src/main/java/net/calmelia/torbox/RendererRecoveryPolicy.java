package net.calmelia.torbox;

/**
 * Limits automatic renderer recreation to two attempts in a rolling minute.
 * The caller supplies the clock.
 */
final class RendererRecoveryPolicy {

	private long windowStart = -1;
	private int attempts;

	/** Recreation is allowed only with a renderer, no pending seek and no release. */
	static boolean mayRecreate(boolean rendererPresent, boolean seekPending, boolean released) {
		return rendererPresent && !seekPending && !released;
	}

	boolean allowAutomatic(long now) {
		// The window restarts after 60 s or if the supplied clock moves backwards.
		if (windowStart < 0 || now - windowStart >= 60_000 || now < windowStart) {
			windowStart = now;
			attempts = 0;
		}
		attempts++;
		// Denied calls still count, so the third and later calls in a window all return false.
		return attempts <= 2;
	}
}
