/*
 * Holds stateless decisions for the native VOD player: request timeouts, resume positions, failure
 * classification and user-facing text, and whether a playback error is retried locally, answered
 * by rebuilding the session or treated as final. Retry counts come from the caller and are
 * compared against LOCAL_RETRIES and SESSION_RETRIES.
 */
package net.calmelia.torbox;

import androidx.media3.common.PlaybackException;

/** Small stateless recovery/request policy used by the native VOD player. */
final class NativeVodRecovery {
    static final int FAIL = 0, LOCAL_RETRY = 1, REBUILD_SESSION = 2;
    static final int REASON_GENERIC = 0, REASON_SLOW_SOURCE = 1, REASON_SERVER = 2, REASON_DECODER = 3;
    static final int LOCAL_RETRIES = 2, SESSION_RETRIES = 3;
    private static final long RESUME_CHECK_AFTER_MS = 20_000L;
    private NativeVodRecovery() {}

    static int requestTimeoutMs(String path) {
        // The compatible-playback request gets 90s, and every other path gets 45s.
        return "/api/play/vod-compatible".equals(path) ? 90_000 : 45_000;
    }

    static long resumePosition(long playerPosition, long lastPosition) {
        // A positive player position wins. Otherwise the last recorded one is used, clamped at zero.
        return playerPosition > 0L ? playerPosition : Math.max(0L, lastPosition);
    }

    static long compatiblePosition(long playerPositionMs, long sessionOffsetMs, long windowOffsetMs) {
        // For example, session 60000, player -5000 and window 2000 give 60000 + max(0, -3000)
        // = 60000.
        return sessionOffsetMs + Math.max(0L, playerPositionMs + windowOffsetMs);
    }

    /**
     * Checks run in order, so a first-segment timeout overrides everything and connection errors
     * count as slow before the range checks. With no flags, 2500 gives REASON_SERVER, 4500 gives
     * REASON_DECODER and 2000 gives REASON_GENERIC.
     */
    static int failureReason(int errorCode, boolean slowSource, boolean firstSegmentTimedOut) {
        if (firstSegmentTimedOut) return REASON_SERVER;
        if (slowSource || errorCode == PlaybackException.ERROR_CODE_IO_NETWORK_CONNECTION_FAILED
                || errorCode == PlaybackException.ERROR_CODE_IO_NETWORK_CONNECTION_TIMEOUT) return REASON_SLOW_SOURCE;
        if (errorCode >= 2003 && errorCode < 3000) return REASON_SERVER;
        if (errorCode >= 4000 && errorCode < 5000) return REASON_DECODER;
        return REASON_GENERIC;
    }

    static String failureReasonText(int reason) {
        if (reason == REASON_SLOW_SOURCE) return "The video source is responding too slowly.";
        if (reason == REASON_SERVER) return "The server couldn’t provide this video right now.";
        if (reason == REASON_DECODER) return "This TV couldn’t play this video format.";
        return "Playback was interrupted.";
    }

    /**
     * These two HTTP statuses mark the session as stale, so bad-status errors carrying them skip
     * local retries.
     */
    static boolean isStaleSessionStatus(int status) { return status == 404 || status == 409; }

    static boolean shouldRecreateAfterPause(long pausedMs) {
        // The threshold is the 120s maximum buffer.
        return pausedMs >= NativeVodBufferingPolicy.MAX_BUFFER_MS;
    }

    static boolean shouldValidateResume(long pausedMs, boolean stale) {
        // Resume is checked after a 20s pause or once the session is marked stale.
        return stale || pausedMs >= RESUME_CHECK_AFTER_MS;
    }

    static int recoveryAction(int code, int status, int localRetries, int sessionRetries) {
        // Only codes from ERROR_CODE_IO_UNSPECIFIED up to 2999 are recoverable; && binds tighter
        // than ||, so the stale check applies only to bad HTTP status. A timeout is retried
        // locally twice, then rebuilt while sessionRetries is below 3, then it fails.
        if (code >= PlaybackException.ERROR_CODE_IO_UNSPECIFIED && code < 3000) {
            // Connection failures and HTTP errors on a still-valid session are retried locally first.
            if ((code == PlaybackException.ERROR_CODE_IO_NETWORK_CONNECTION_TIMEOUT
                    || code == PlaybackException.ERROR_CODE_IO_NETWORK_CONNECTION_FAILED
                    || code == PlaybackException.ERROR_CODE_IO_BAD_HTTP_STATUS
                            && !isStaleSessionStatus(status))
                    && localRetries < LOCAL_RETRIES) return LOCAL_RETRY;
            return shouldRetry(code, sessionRetries) ? REBUILD_SESSION : FAIL;
        }
        return FAIL;
    }

    static boolean shouldRetry(int code, int retries) {
        return code >= PlaybackException.ERROR_CODE_IO_UNSPECIFIED
                && code < 3000 && retries < SESSION_RETRIES;
    }

    /**
     * Linear backoff: 0 gives 1000 ms, 1 gives 2000 ms, and negative counts give 1000 ms.
     */
    static long localRetryDelayMs(int retries) { return 1_000L * Math.max(0, retries) + 1_000L; }

    static boolean keepCompatibleOnRecovery(boolean compatible, boolean compatibleAttempted, boolean networkFallback) {
        // Stays compatible if already so, or if it was attempted and the failure was not a network
        // fallback.
        return compatible || (compatibleAttempted && !networkFallback);
    }

    static boolean canResumeDirectAfterCompatibleFailure(boolean networkFallback, boolean softwareDecoder,
                                                        boolean mpeg4Decoder) {
        return networkFallback && !softwareDecoder && !mpeg4Decoder;
    }

    static boolean acceptsResponse(Object expected, Object active, boolean released, boolean attached) {
        // Uses reference identity, not equals, so only the exact active request object is
        // accepted.
        return !released && attached && expected != null && expected == active;
    }

    static boolean shouldRebuildDecoder(int code, int retries) {
        // Allows a single decoder rebuild, only for decoding failures or reclaimed decoder
        // resources.
        return (code == PlaybackException.ERROR_CODE_DECODING_FAILED
                || code == PlaybackException.ERROR_CODE_DECODING_RESOURCES_RECLAIMED) && retries < 1;
    }
}
