/*
 * Tracks a startup wait against byte progress. start arms it, and evaluate is polled with the
 * current byte count. It reports WAITING, STILL_CONNECTING after 45 s without new bytes, or
 * EXPIRED at the 180 s hard cap. keepWaiting restarts the idle clock.
 */
package net.calmelia.torbox;

/** Startup deadline with an idle timeout and a hard cap. */
final class StartupDeadlinePolicy {
  static final long HARD_CAP_MS = 180_000L;
  static final long IDLE_MS = 45_000L;

  static final int WAITING = 0;
  static final int STILL_CONNECTING = 1;
  static final int EXPIRED = 2;

  private long hardDeadlineMs;
  private long lastProgressMs;
  private long lastBytes;
  private boolean active;

  void start(long nowMs, long byteCount) {
    active = true;
    lastProgressMs = nowMs;
    lastBytes = byteCount;
    hardDeadlineMs = nowMs + HARD_CAP_MS;
  }

  void cancel() {
    active = false;
  }

  boolean isActive() {
    return active;
  }

  int evaluate(long nowMs, long byteCount) {
    if (!active) return WAITING;
    // Any growth in byteCount restarts the idle clock before the checks; the cap is tested first,
    // so it wins over idleness.
    if (byteCount > lastBytes) {
      lastBytes = byteCount;
      lastProgressMs = nowMs;
    }
    if (nowMs >= hardDeadlineMs) return EXPIRED;
    return nowMs - lastProgressMs >= IDLE_MS ? STILL_CONNECTING : WAITING;
  }

  void keepWaiting(long nowMs, long byteCount) {
    if (!active) return;
    lastProgressMs = nowMs;
    lastBytes = byteCount;
    // Extends the cap to at least 45 s from now but never shortens it: started at 0, a call at
    // 170000 moves the cap to 215000.
    hardDeadlineMs = Math.max(hardDeadlineMs, nowMs + IDLE_MS);
  }
}
