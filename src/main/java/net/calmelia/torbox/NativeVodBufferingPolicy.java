package net.calmelia.torbox;

/**
 * Tracks one buffering stall at a time and holds the VOD buffer sizes.
 */
final class NativeVodBufferingPolicy {
    static final int MIN_BUFFER_MS = 15_000;
    static final int MAX_BUFFER_MS = 120_000;
    static final int START_BUFFER_MS = 3_000;
    static final int REBUFFER_MS = 6_000;
    static final int TARGET_BUFFER_BYTES = 96 * 1024 * 1024;
    static final int LOW_MEMORY_TARGET_BUFFER_BYTES = 48 * 1024 * 1024;
    static final int LOW_MEMORY_CLASS_MB = 192;
    static final long NOTICE_AFTER_MS = 8_000L;

    private boolean waiting;
    private long sinceMs;
    private boolean noticeSent;

    /** Returns the completed stall duration on recovery, or -1 while waiting/normal. */
    long update(boolean buffering, boolean ready, boolean playWhenReady, boolean firstFrameSeen, long nowMs) {
        // Not wanting to play, or having no first frame yet, discards the stall, so pausing
        // mid-stall reports no duration.
        if (!playWhenReady || !firstFrameSeen) {
            reset();
            return -1L;
        }
        if (buffering) {
            // Only the first buffering update starts the clock.
            if (!waiting) {
                waiting = true;
                sinceMs = nowMs;
                noticeSent = false;
            }
            return -1L;
        }
        // A duration is returned only if the stall ends with the player ready. For example, a
        // stall from 1000 to 4500 returns 3500.
        long durationMs = waiting && ready ? elapsedMs(nowMs) : -1L;
        reset();
        return durationMs;
    }

    boolean takeNotice(long nowMs) {
        // Fires at most once per stall, after 8s of waiting.
        if (!waiting || noticeSent || elapsedMs(nowMs) < NOTICE_AFTER_MS) return false;
        noticeSent = true;
        return true;
    }

    long elapsedMs(long nowMs) { return waiting ? Math.max(0L, nowMs - sinceMs) : 0L; }
    static boolean needsCompatibleData(boolean playWhenReady, boolean switching, boolean firstFrameSeen,
                                       boolean buffering, long bufferedMs) {
        return playWhenReady && !switching && (!firstFrameSeen || buffering || bufferedMs < REBUFFER_MS);
    }
    static boolean shouldKeepScreenAwake(boolean foreground, boolean playWhenReady, boolean bufferingOrReady,
                                         boolean pendingPlayback) {
        return foreground && (pendingPlayback || playWhenReady && bufferingOrReady);
    }
    static int targetBufferBytes(boolean lowRamDevice, int memoryClassMb) {
        // For example, memory class 256 on a normal device gets 96 MiB, while 128 or a low-RAM
        // device gets 48 MiB.
        return !lowRamDevice && memoryClassMb >= LOW_MEMORY_CLASS_MB ? TARGET_BUFFER_BYTES : LOW_MEMORY_TARGET_BUFFER_BYTES;
    }
    void reset() { waiting = false; sinceMs = 0L; noticeSent = false; }
}
