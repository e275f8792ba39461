package net.calmelia.torbox;

/** Pure policy for choosing between a local and a remote resume position. */
final class ResumeCheckpointPolicy {

	private ResumeCheckpointPolicy() {}

	static long choose(long serverPosition, long serverUpdatedAt,
					   long localPosition, long localUpdatedAt,
					   long now, long duration) {
		// Under 5 s the server position is kept and no local checkpoint is considered.
		if (serverPosition < 5_000) return serverPosition;
		long age = now - localUpdatedAt;
		// With a server timestamp the checkpoint must be from a later second;
		// otherwise it must be well ahead of the server position.
		boolean newer = serverUpdatedAt > 0
				? localUpdatedAt / 1000 > serverUpdatedAt / 1000
				: localPosition > serverPosition + 5_000;
		// Fresh means under 72 hours old (259,200,000 ms) and not timestamped in the future.
		boolean fresh = localUpdatedAt > 0 && age >= 0 && age < 259_200_000L;
		boolean beforeEnd = duration <= 0
				|| localPosition < duration - 15_000;
		if (fresh && newer
				&& localPosition >= 5_000
				&& Math.abs(localPosition - serverPosition) > 5_000
				&& beforeEnd) return localPosition;
		return serverPosition;
	}
}
