/*
 * Tests fix the pure decisions of NativeVodRecovery: which playback errors retry locally, rebuild
 * the session or fail, when a decoder is rebuilt, which failure reason and text the user sees,
 * clamped positions, delays and timeouts, the pause thresholds for checking or recreating a
 * session, and which async responses still count.
 */
package net.calmelia.torbox;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import androidx.media3.common.PlaybackException;

import org.junit.Test;

public class NativeVodRecoveryTest {
  private static final int BAD_STATUS = PlaybackException.ERROR_CODE_IO_BAD_HTTP_STATUS;

  /**
   * The last two arguments count local retries and session rebuilds already done: 503 retries
   * locally at 0 and 1, rebuilds from 2, and fails once 3 rebuilds are used.
   */
  @Test public void httpErrorsRetryLocallyThenRebuildTheSessionThenFail() {
    assertEquals(NativeVodRecovery.LOCAL_RETRY, NativeVodRecovery.recoveryAction(BAD_STATUS, 503, 0, 0));
    assertEquals(NativeVodRecovery.LOCAL_RETRY, NativeVodRecovery.recoveryAction(PlaybackException.ERROR_CODE_IO_NETWORK_CONNECTION_FAILED, 0, 1, 0));
    assertEquals(NativeVodRecovery.REBUILD_SESSION, NativeVodRecovery.recoveryAction(BAD_STATUS, 503, 2, 0));
    assertEquals(NativeVodRecovery.REBUILD_SESSION, NativeVodRecovery.recoveryAction(BAD_STATUS, 503, 2, 2));
    assertEquals(NativeVodRecovery.FAIL, NativeVodRecovery.recoveryAction(BAD_STATUS, 503, 2, 3));
  }

  /**
   * 404 and 409 mean the server session is gone, so even the first error rebuilds; 410 is not
   * treated that way. Unspecified IO errors rebuild too, while decoding and generic errors fail at
   * once.
   */
  @Test public void staleSessionsAndOtherIoErrorsSkipLocalRetries() {
    assertTrue(NativeVodRecovery.isStaleSessionStatus(404));
    assertTrue(NativeVodRecovery.isStaleSessionStatus(409));
    assertFalse(NativeVodRecovery.isStaleSessionStatus(410));
    assertEquals(NativeVodRecovery.REBUILD_SESSION, NativeVodRecovery.recoveryAction(BAD_STATUS, 404, 0, 0));
    assertEquals(NativeVodRecovery.REBUILD_SESSION, NativeVodRecovery.recoveryAction(PlaybackException.ERROR_CODE_IO_UNSPECIFIED, 0, 0, 0));
    assertEquals(NativeVodRecovery.FAIL, NativeVodRecovery.recoveryAction(PlaybackException.ERROR_CODE_DECODING_FAILED, 0, 0, 0));
    assertEquals(NativeVodRecovery.FAIL, NativeVodRecovery.recoveryAction(PlaybackException.ERROR_CODE_UNSPECIFIED, 0, 0, 0));
  }

  /**
   * Only one decoder rebuild is allowed, and init failures never get one.
   */
  @Test public void decoderFailuresRebuildTheDecoderOnce() {
    assertTrue(NativeVodRecovery.shouldRebuildDecoder(PlaybackException.ERROR_CODE_DECODING_FAILED, 0));
    assertTrue(NativeVodRecovery.shouldRebuildDecoder(4006, 0));
    assertFalse(NativeVodRecovery.shouldRebuildDecoder(PlaybackException.ERROR_CODE_DECODING_FAILED, 1));
    assertFalse(NativeVodRecovery.shouldRebuildDecoder(PlaybackException.ERROR_CODE_DECODER_INIT_FAILED, 0));
  }

  /**
   * The same bad-status code maps to a slow source when the first flag is true and to a server
   * problem when it is false.
   */
  @Test public void failureReasonsAndTheirTexts() {
    assertEquals(NativeVodRecovery.REASON_SERVER, NativeVodRecovery.failureReason(PlaybackException.ERROR_CODE_IO_NETWORK_CONNECTION_FAILED, true, true));
    assertEquals(NativeVodRecovery.REASON_SLOW_SOURCE, NativeVodRecovery.failureReason(PlaybackException.ERROR_CODE_IO_NETWORK_CONNECTION_TIMEOUT, false, false));
    assertEquals(NativeVodRecovery.REASON_SLOW_SOURCE, NativeVodRecovery.failureReason(BAD_STATUS, true, false));
    assertEquals(NativeVodRecovery.REASON_SERVER, NativeVodRecovery.failureReason(BAD_STATUS, false, false));
    assertEquals(NativeVodRecovery.REASON_DECODER, NativeVodRecovery.failureReason(PlaybackException.ERROR_CODE_DECODING_FAILED, false, false));
    assertEquals(NativeVodRecovery.REASON_GENERIC, NativeVodRecovery.failureReason(PlaybackException.ERROR_CODE_IO_UNSPECIFIED, false, false));
    assertEquals("The video source is responding too slowly.", NativeVodRecovery.failureReasonText(NativeVodRecovery.REASON_SLOW_SOURCE));
    assertEquals("The server couldn’t provide this video right now.", NativeVodRecovery.failureReasonText(NativeVodRecovery.REASON_SERVER));
    assertEquals("This TV couldn’t play this video format.", NativeVodRecovery.failureReasonText(NativeVodRecovery.REASON_DECODER));
    assertEquals("Playback was interrupted.", NativeVodRecovery.failureReasonText(NativeVodRecovery.REASON_GENERIC));
  }

  /**
   * A zero saved position falls back to the second value and negatives clamp to 0; -5 000 with 2
   * 000 keeps 60 000, while 3 000 with 2 000 gives 65 000. A negative attempt gives the shortest
   * delay, 1 000 ms, and attempt 2 gives 3 000 ms.
   */
  @Test public void positionsDelaysAndPauses() {
    assertEquals(12_000, NativeVodRecovery.resumePosition(12_000, 30_000));
    assertEquals(30_000, NativeVodRecovery.resumePosition(0, 30_000));
    assertEquals(0, NativeVodRecovery.resumePosition(-1, -5));
    assertEquals(60_000, NativeVodRecovery.compatiblePosition(-5_000, 60_000, 2_000));
    assertEquals(65_000, NativeVodRecovery.compatiblePosition(3_000, 60_000, 2_000));
    assertEquals(1_000, NativeVodRecovery.localRetryDelayMs(-3));
    assertEquals(3_000, NativeVodRecovery.localRetryDelayMs(2));
    assertEquals(90_000, NativeVodRecovery.requestTimeoutMs("/api/play/vod-compatible"));
    assertEquals(45_000, NativeVodRecovery.requestTimeoutMs("/api/play/vod"));
    assertFalse(NativeVodRecovery.shouldValidateResume(19_999, false));
    assertTrue(NativeVodRecovery.shouldValidateResume(20_000, false));
    assertTrue(NativeVodRecovery.shouldValidateResume(0, true));
    assertFalse(NativeVodRecovery.shouldRecreateAfterPause(119_999));
    assertTrue(NativeVodRecovery.shouldRecreateAfterPause(120_000));
  }

  /**
   * A response counts only if it is the very same request object, the third flag is false and the
   * fourth is true; a null request is never accepted, even against null.
   */
  @Test public void onlyTheCurrentRequestIsAcceptedWhileAttached() {
    Object request = new Object();
    assertTrue(NativeVodRecovery.acceptsResponse(request, request, false, true));
    assertFalse(NativeVodRecovery.acceptsResponse(request, new Object(), false, true));
    assertFalse(NativeVodRecovery.acceptsResponse(request, request, true, true));
    assertFalse(NativeVodRecovery.acceptsResponse(request, request, false, false));
    assertFalse(NativeVodRecovery.acceptsResponse(null, null, false, true));
  }
}
