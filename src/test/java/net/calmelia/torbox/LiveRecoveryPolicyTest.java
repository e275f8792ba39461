/*
 * Checks LiveRecoveryPolicy.action on Media3 error codes: the timeout, behind-live-window and
 * bad-HTTP-status codes get LOCAL_REJOIN while the second argument is 0 or 1, RETUNE at 2 with a
 * third argument of 1, and FAIL once the third reaches 2.
 */
package net.calmelia.torbox;

import static org.junit.Assert.assertEquals;

import androidx.media3.common.PlaybackException;

import org.junit.Test;

public class LiveRecoveryPolicyTest {
  @Test public void networkErrorsRejoinTwiceThenRetuneTwiceThenFail() {
    int timeout = PlaybackException.ERROR_CODE_IO_NETWORK_CONNECTION_TIMEOUT;
    assertEquals(LiveRecoveryPolicy.LOCAL_REJOIN, LiveRecoveryPolicy.action(timeout, 0, 0));
    assertEquals(LiveRecoveryPolicy.LOCAL_REJOIN, LiveRecoveryPolicy.action(PlaybackException.ERROR_CODE_BEHIND_LIVE_WINDOW, 1, 0));
    assertEquals(LiveRecoveryPolicy.LOCAL_REJOIN, LiveRecoveryPolicy.action(PlaybackException.ERROR_CODE_IO_BAD_HTTP_STATUS, 1, 0));
    assertEquals(LiveRecoveryPolicy.RETUNE, LiveRecoveryPolicy.action(timeout, 2, 1));
    assertEquals(LiveRecoveryPolicy.FAIL, LiveRecoveryPolicy.action(timeout, 2, 2));
  }

  @Test public void otherErrorsGoStraightToRetunes() {
    int decoding = PlaybackException.ERROR_CODE_DECODING_FAILED;
    // Decoding and file-not-found codes never rejoin: they get RETUNE at a third argument of 0 or
    // 1 and FAIL at 2.
    assertEquals(LiveRecoveryPolicy.RETUNE, LiveRecoveryPolicy.action(decoding, 0, 0));
    assertEquals(LiveRecoveryPolicy.RETUNE, LiveRecoveryPolicy.action(PlaybackException.ERROR_CODE_IO_FILE_NOT_FOUND, 0, 1));
    assertEquals(LiveRecoveryPolicy.FAIL, LiveRecoveryPolicy.action(decoding, 0, 2));
  }
}
