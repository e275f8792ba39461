/*
 * Checks the limit on automatic renderer recoveries and the conditions under which a renderer may
 * be recreated.
 */
package net.calmelia.torbox;

import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import org.junit.Test;

public class RendererRecoveryPolicyTest {
  @Test public void twoAttemptsARollingMinuteAndABackwardClockRestarts() {
    RendererRecoveryPolicy policy = new RendererRecoveryPolicy();
    assertTrue(policy.allowAutomatic(1_000));
    assertTrue(policy.allowAutomatic(2_000));
    // A third attempt within the minute is refused. At 61000 the attempt at 1000 has left the
    // window, so only one attempt remains in it.
    assertFalse(policy.allowAutomatic(3_000));
    assertFalse(policy.allowAutomatic(60_999));
    assertTrue(policy.allowAutomatic(61_000));
    // A time earlier than the previous one restarts the count, so 500 and 600 pass and 700 is
    // refused as the third.
    assertTrue(policy.allowAutomatic(500));
    assertTrue(policy.allowAutomatic(600));
    assertFalse(policy.allowAutomatic(700));
  }

  @Test public void recreationNeedsARendererAndNoSeekOrRelease() {
    // True only when a renderer exists and both of the other flags are false.
    assertTrue(RendererRecoveryPolicy.mayRecreate(true, false, false));
    assertFalse(RendererRecoveryPolicy.mayRecreate(false, false, false));
    assertFalse(RendererRecoveryPolicy.mayRecreate(true, true, false));
    assertFalse(RendererRecoveryPolicy.mayRecreate(true, false, true));
  }
}
