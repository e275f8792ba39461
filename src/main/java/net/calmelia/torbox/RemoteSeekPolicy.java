package net.calmelia.torbox;

/** Converts one continuous DPAD gesture into calm, bounded repeat steps. */
final class RemoteSeekPolicy {
	private long gesture = -1;
	private int direction;
	private long lastStep = -1;

	/** Returns the position without seeking for events ignored by the rate limit. */
	long move(long current, long duration, int direction, long downTime,
			  long eventTime, int repeatCount) {
		if (duration <= 0) return current;
		// A new gesture starts on the first press, a different down time, or a direction change.
		boolean reset = repeatCount == 0 || gesture != downTime || this.direction != direction;
		if (reset) {
			gesture = downTime;
			this.direction = direction;
			lastStep = -1;
		}
		// Repeats within 180 ms of the last step leave the position unchanged.
		if (!reset && lastStep >= 0 && eventTime - lastStep < 180) return current;
		long held = Math.max(0, eventTime - downTime);
		// Steps grow with hold time: 10 s under 1.2 s, 30 s under 3 s, 60 s under 6 s, then 2
		// minutes.
		long step = reset ? 10_000 : held < 1_200 ? 10_000 : held < 3_000 ? 30_000
				: held < 6_000 ? 60_000 : 120_000;
		lastStep = eventTime;
		// The result stays within [0, duration − 1 s]; a 90 s item ends at 89 s.
		long end = Math.max(0, duration - 1_000);
		return Math.max(0, Math.min(end, current + direction * step));
	}
}
