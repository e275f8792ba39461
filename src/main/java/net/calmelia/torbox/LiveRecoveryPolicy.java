/*
 * Chooses how to recover a live stream after a playback error: up to two local rejoins for
 * behind-live-window, connection and bad-HTTP errors, then up to two retunes for any error, then
 * failure.
 */
package net.calmelia.torbox;

import androidx.media3.common.PlaybackException;

final class LiveRecoveryPolicy {
    static final int FAIL = 0;
    static final int LOCAL_REJOIN = 1;
    static final int RETUNE = 2;

    static final int LOCAL_ATTEMPTS = 2;
    static final int RETUNE_ATTEMPTS = 2;

    private LiveRecoveryPolicy() {
    }

    static int action(int errorCode, int localAttempts, int retuneAttempts) {
        boolean recoverable = isLocallyRecoverable(errorCode);
        // For example, a timeout with localAttempts 2 and retuneAttempts 1 skips the rejoin and
        // returns RETUNE, and at retuneAttempts 2 it returns FAIL.
        if (recoverable && localAttempts < LOCAL_ATTEMPTS) return LOCAL_REJOIN;
        return retuneAttempts < RETUNE_ATTEMPTS ? RETUNE : FAIL;
    }

    static boolean isLocallyRecoverable(int errorCode) {
        return errorCode == PlaybackException.ERROR_CODE_BEHIND_LIVE_WINDOW
                || errorCode == PlaybackException.ERROR_CODE_IO_NETWORK_CONNECTION_FAILED
                || errorCode == PlaybackException.ERROR_CODE_IO_NETWORK_CONNECTION_TIMEOUT
                || errorCode == PlaybackException.ERROR_CODE_IO_BAD_HTTP_STATUS;
    }
}
