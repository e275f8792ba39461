package net.calmelia.torbox;

/** Pure policy for choosing between a local and a remote resume position. */
final class ResumeCheckpointPolicy {

	private ResumeCheckpointPolicy() {}

	static long choose(long currentPosition, long localUpdatedAt,
					   long candidatePosition, long candidateUpdatedAt,
					   long now, long duration) {
		// Under 5 s the current position is kept and no candidate is considered.
		if (currentPosition < 5_000) return currentPosition;
		long age = now - candidateUpdatedAt;
		// With a local timestamp the candidate must be from a later second;
		// otherwise it must be well ahead of the local position.
		boolean newer = localUpdatedAt > 0
				? candidateUpdatedAt / 1000 > localUpdatedAt / 1000
				: candidatePosition > currentPosition + 5_000;
		// Fresh means under 72 hours old (259,200,000 ms) and not timestamped in the future.
		boolean fresh = candidateUpdatedAt > 0 && age >= 0 && age < 259_200_000L;
		boolean beforeEnd = duration <= 0
				|| candidatePosition < duration - 15_000;
		if (fresh && newer
				&& candidatePosition >= 5_000
				&& Math.abs(candidatePosition - currentPosition) > 5_000
				&& beforeEnd) return candidatePosition;
		return currentPosition;
	}
}
