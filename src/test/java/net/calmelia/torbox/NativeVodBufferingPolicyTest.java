/*
 * Unit tests pin NativeVodBufferingPolicy without Android: stall timing across update calls,
 * one-time slow-stall notices, memory-based buffer targets, the screen-awake rule and when the
 * compatible stream needs more data. In update, the first two arguments tell stall from playing,
 * and a false third or fourth argument mid-stall drops it.
 */
package net.calmelia.torbox;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import org.junit.Test;

public class NativeVodBufferingPolicyTest {
  /**
   * The stall starts at the first update, 1 000 ms, not the later 3 000 ms one, so the notice
   * comes at 9 000 and the end at 4 500 returns 3 500 ms.
   */
  @Test public void aStallIsTimedFromItsFirstBufferingUpdateAndNoticedOnceAfterEightSeconds() {
    NativeVodBufferingPolicy policy = new NativeVodBufferingPolicy();
    assertEquals(-1, policy.update(true, false, true, true, 1_000));
    assertEquals(-1, policy.update(true, false, true, true, 3_000));
    assertFalse(policy.takeNotice(8_999));
    assertTrue(policy.takeNotice(9_000));
    assertFalse(policy.takeNotice(10_000));
    assertEquals(3_500, policy.update(false, true, true, true, 4_500));
    assertEquals(-1, policy.update(false, true, true, true, 5_000));
  }

  /**
   * Each discarded stall returns -1 on the next playing update, and elapsedMs falls back to 0.
   */
  @Test public void pausingOrStoppingMidStallDiscardsIt() {
    NativeVodBufferingPolicy policy = new NativeVodBufferingPolicy();
    policy.update(true, false, true, true, 0);
    assertEquals(-1, policy.update(true, false, true, false, 2_000));
    assertEquals(-1, policy.update(false, true, true, true, 3_000));
    policy.update(true, false, true, true, 4_000);
    assertEquals(-1, policy.update(false, false, true, true, 6_000));
    assertEquals(0, policy.elapsedMs(7_000));
  }

  /**
   * A flag of false with at least 192 gets the full target, with 128 the low-memory one, and true
   * always the low-memory one.
   */
  @Test public void bufferTargetsScreenAndCompatibleDemand() {
    assertEquals(NativeVodBufferingPolicy.TARGET_BUFFER_BYTES, NativeVodBufferingPolicy.targetBufferBytes(false, 256));
    assertEquals(NativeVodBufferingPolicy.TARGET_BUFFER_BYTES, NativeVodBufferingPolicy.targetBufferBytes(false, 192));
    assertEquals(NativeVodBufferingPolicy.LOW_MEMORY_TARGET_BUFFER_BYTES, NativeVodBufferingPolicy.targetBufferBytes(false, 128));
    assertEquals(NativeVodBufferingPolicy.LOW_MEMORY_TARGET_BUFFER_BYTES, NativeVodBufferingPolicy.targetBufferBytes(true, 512));
    assertTrue(NativeVodBufferingPolicy.shouldKeepScreenAwake(true, false, false, true));
    assertTrue(NativeVodBufferingPolicy.shouldKeepScreenAwake(true, true, true, false));
    assertFalse(NativeVodBufferingPolicy.shouldKeepScreenAwake(true, true, false, false));
    assertFalse(NativeVodBufferingPolicy.shouldKeepScreenAwake(false, true, true, true));
    // With the first argument true and the second false, data is needed below 6 000 ms, or when
    // the fourth is true or the third is false.
    assertTrue(NativeVodBufferingPolicy.needsCompatibleData(true, false, true, false, 5_999));
    assertFalse(NativeVodBufferingPolicy.needsCompatibleData(true, false, true, false, 6_000));
    assertTrue(NativeVodBufferingPolicy.needsCompatibleData(true, false, true, true, 60_000));
    assertTrue(NativeVodBufferingPolicy.needsCompatibleData(true, false, false, false, 60_000));
    assertFalse(NativeVodBufferingPolicy.needsCompatibleData(true, true, false, true, 0));
    assertFalse(NativeVodBufferingPolicy.needsCompatibleData(false, false, false, true, 0));
  }
}
