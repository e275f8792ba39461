/*
 * Checks CompatibleDecoderPolicy, using one instance per test whose dropped and healthy calls are
 * made in time order, so each expected value must be read against the calls before it; the static
 * decoder-name, height and bitrate helpers are checked on fixed inputs.
 */
package net.calmelia.torbox;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import org.junit.Test;

public class CompatibleDecoderPolicyTest {
  @Test public void dropsStepDownARungAndSettleBeforeTheNext() {
    CompatibleDecoderPolicy policy = new CompatibleDecoderPolicy();
    // A false first or second flag gives 0 even with 100 drops.
    assertEquals(0, policy.dropped(false, true, 100, 0));
    assertEquals(0, policy.dropped(true, false, 100, 0));
    assertEquals(0, policy.dropped(true, true, 23, 0));
    // After 23 drops at 0, one more at 5,000 is the first call expected to return a rung, 480; 100
    // drops at 14,999 then still give 0.
    assertEquals(480, policy.dropped(true, true, 1, 5_000));
    assertEquals(0, policy.dropped(true, true, 100, 14_999));
    assertEquals(0, policy.dropped(true, true, 20, 16_000));
    assertEquals(0, policy.dropped(true, true, 20, 26_001));
    // Four drops at 27,000 give the next rung, 270, although 20 drops at 16,000 and at 26,001 gave
    // nothing.
    assertEquals(270, policy.dropped(true, true, 4, 27_000));
    assertEquals(0, policy.dropped(true, true, 1_000, 60_000));
  }

  @Test public void healthyPlayStepsBackUpAndQuickRelapsesDoubleTheWait() {
    CompatibleDecoderPolicy policy = new CompatibleDecoderPolicy();
    assertEquals(0, policy.healthy(true, true, true, 20_000, 0));
    policy.dropped(true, true, 24, 0);
    assertEquals(0, policy.healthy(true, true, true, 20_000, 1_000));
    assertEquals(0, policy.healthy(true, true, true, 20_000, 60_999));
    // The first step up comes exactly 60,000 after the healthy call at 1,000; after the relapse at
    // 80,000 the wait from 90,000 doubles, so 199,999 gives 0 and 210,000 gives 720.
    assertEquals(720, policy.healthy(true, true, true, 20_000, 61_000));
    assertEquals(480, policy.dropped(true, true, 24, 80_000));
    policy.healthy(true, true, true, 20_000, 90_000);
    assertEquals(0, policy.healthy(true, true, true, 20_000, 199_999));
    assertEquals(720, policy.healthy(true, true, true, 20_000, 210_000));
    policy.reset();
    policy.dropped(true, true, 24, 0);
    policy.healthy(true, true, true, 20_000, 1_000);
    // After reset, a fourth argument of 11,999 returns 0 at 70,000, even though that is past the
    // 60,000 wait.
    assertEquals(0, policy.healthy(true, true, true, 11_999, 70_000));
    assertEquals(0, policy.healthy(true, true, true, 20_000, 70_001));
  }

  @Test public void decoderNamesHeightsAndBitrates() {
    assertTrue(CompatibleDecoderPolicy.isSoftwareDecoder("c2.android.avc.decoder"));
    assertTrue(CompatibleDecoderPolicy.isSoftwareDecoder("OMX.google.h264.decoder"));
    assertFalse(CompatibleDecoderPolicy.isSoftwareDecoder(null));
    assertEquals("software_avc", CompatibleDecoderPolicy.category("OMX.google.h264.decoder"));
    assertEquals("other", CompatibleDecoderPolicy.category("c2.android.hevc.decoder"));
    assertEquals("other", CompatibleDecoderPolicy.category(""));
    assertEquals("hardware", CompatibleDecoderPolicy.category("OMX.amlogic.avc.decoder.awesome"));
    assertEquals(1_080, CompatibleDecoderPolicy.preferredHeight(false, false, true));
    assertEquals(720, CompatibleDecoderPolicy.preferredHeight(true, false, true));
    assertEquals(720, CompatibleDecoderPolicy.preferredHeight(false, true, true));
    assertEquals(720, CompatibleDecoderPolicy.preferredHeight(false, false, false));
    assertEquals(9_000_000, CompatibleDecoderPolicy.startupBitrate(1_080));
    assertEquals(5_000_000, CompatibleDecoderPolicy.startupBitrate(720));
  }
}
