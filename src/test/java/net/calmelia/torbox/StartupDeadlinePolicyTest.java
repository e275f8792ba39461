/*
 * Checks the startup deadline: after 45 s without a change it reports still-connecting, it expires
 * at a hard cap, and keepWaiting can only push that cap later.
 */
package net.calmelia.torbox;

import static org.junit.Assert.assertEquals;

import org.junit.Test;

public class StartupDeadlinePolicyTest {
  @Test public void silenceGivesStillConnectingAndTheHardCapExpires() {
    StartupDeadlinePolicy policy = new StartupDeadlinePolicy();
    // Before start, evaluate reports WAITING whatever the time.
    assertEquals(StartupDeadlinePolicy.WAITING, policy.evaluate(50_000, 0));
    policy.start(0, 100);
    assertEquals(StartupDeadlinePolicy.WAITING, policy.evaluate(44_999, 100));
    assertEquals(StartupDeadlinePolicy.STILL_CONNECTING, policy.evaluate(45_000, 100));
    // The second value changed from 100 to 101, which restarts the silence clock at 60000, so
    // still-connecting returns at 105000, 45 s later.
    assertEquals(StartupDeadlinePolicy.WAITING, policy.evaluate(60_000, 101));
    assertEquals(StartupDeadlinePolicy.STILL_CONNECTING, policy.evaluate(105_000, 101));
    // By 180000 the cap has passed, even though the second value changed.
    assertEquals(StartupDeadlinePolicy.EXPIRED, policy.evaluate(180_000, 500));
    policy.cancel();
    // After cancel, evaluation reports WAITING again.
    assertEquals(StartupDeadlinePolicy.WAITING, policy.evaluate(200_000, 500));
  }

  @Test public void keepWaitingRestartsTheIdleClockAndOnlyExtendsTheCap() {
    StartupDeadlinePolicy policy = new StartupDeadlinePolicy();
    policy.start(0, 0);
    policy.keepWaiting(170_000, 0);
    // keepWaiting at 170000 moves expiry past the original 180000: it is still WAITING at 190000
    // and EXPIRED at 215000.
    assertEquals(StartupDeadlinePolicy.WAITING, policy.evaluate(190_000, 0));
    assertEquals(StartupDeadlinePolicy.EXPIRED, policy.evaluate(215_000, 0));
    policy.start(0, 0);
    policy.keepWaiting(50_000, 0);
    // keepWaiting at 50000 restarts the silence clock, since 95000 is 45 s later, but leaves the
    // cap at 180000.
    assertEquals(StartupDeadlinePolicy.STILL_CONNECTING, policy.evaluate(95_000, 0));
    assertEquals(StartupDeadlinePolicy.EXPIRED, policy.evaluate(180_000, 0));
  }
}
