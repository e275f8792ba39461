/*
 * Checks how the remote seek policy moves a position in milliseconds: steps that grow while a key
 * is held, a 10 s step again on a new press or reversal, and clamping to the item.
 */
package net.calmelia.torbox;

import static org.junit.Assert.assertEquals;

import org.junit.Test;

public class RemoteSeekPolicyTest {
  @Test public void stepsGrowWithTheHoldAndRepeatsAreRateLimited() {
    RemoteSeekPolicy policy = new RemoteSeekPolicy();
    long duration = 3_600_000;
    assertEquals(110_000, policy.move(100_000, duration, 1, 0, 0, 0));
    // A repeat that comes 100 ms after the previous move leaves the position at 110000.
    assertEquals(110_000, policy.move(110_000, duration, 1, 0, 100, 1));
    // From here the steps grow from 10 s to 30 s, 60 s and 120 s as the fifth argument rises to
    // 1000, 2000, 4000 and 7000.
    assertEquals(120_000, policy.move(110_000, duration, 1, 0, 1_000, 2));
    assertEquals(150_000, policy.move(120_000, duration, 1, 0, 2_000, 3));
    assertEquals(210_000, policy.move(150_000, duration, 1, 0, 4_000, 4));
    assertEquals(330_000, policy.move(210_000, duration, 1, 0, 7_000, 5));
  }

  @Test public void aNewPressOrDirectionStartsAgainAtTenSeconds() {
    RemoteSeekPolicy policy = new RemoteSeekPolicy();
    policy.move(600_000, 3_600_000, 1, 0, 0, 0);
    policy.move(610_000, 3_600_000, 1, 0, 7_000, 5);
    // Reversing direction starts again with a 10 s step, from 610000 to 600000.
    assertEquals(600_000, policy.move(610_000, 3_600_000, -1, 0, 7_200, 6));
    // A new value in the fourth argument also brings the step back to 10 s.
    assertEquals(590_000, policy.move(600_000, 3_600_000, -1, 9_000, 9_000, 3));
  }

  @Test public void positionsStayWithinTheItem() {
    RemoteSeekPolicy policy = new RemoteSeekPolicy();
    // Clamped one second before the end: 85000 plus 10000 would pass 90000, so the result is
    // 89000.
    assertEquals(89_000, policy.move(85_000, 90_000, 1, 0, 0, 0));
    assertEquals(0, policy.move(5_000, 90_000, -1, 1, 1, 0));
    // With a duration of 0, the position is returned unchanged.
    assertEquals(42_000, policy.move(42_000, 0, 1, 2, 2, 0));
  }
}
