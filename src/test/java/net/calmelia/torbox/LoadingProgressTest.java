/*
 * Checks LoadingProgress's static percent and its sampled transfer rate.
 */
package net.calmelia.torbox;

import static org.junit.Assert.assertEquals;

import org.junit.Test;

public class LoadingProgressTest {
  @Test public void percentIsHeldBelowAHundredUntilComplete() {
    assertEquals(25, LoadingProgress.percent(50, 200, false));
    // Above the total, or with a total of 0, percent stops at 99 until the complete flag gives
    // 100; negative bytes give 0.
    assertEquals(99, LoadingProgress.percent(500, 200, false));
    assertEquals(100, LoadingProgress.percent(0, 200, true));
    assertEquals(0, LoadingProgress.percent(-10, 200, false));
    assertEquals(99, LoadingProgress.percent(5, 0, false));
  }

  @Test public void rateIsMeasuredOverAtLeastASecondAndResetsWhenBytesGoBack() {
    LoadingProgress progress = new LoadingProgress();
    assertEquals(-1, progress.sample(0, 1_000), 0);
    assertEquals(-1, progress.sample(999, 50_000), 0);
    // A rate needs at least 1,000 between samples: (125,000 - 1,000) over 1,000 is 124,000, a
    // sample at 1,500 is too soon and keeps that value, 3,000 gives 75,000 over 2,000 = 37,500,
    // and a byte count that falls resets to -1.
    assertEquals(124_000, progress.sample(1_000, 125_000), 0.001);
    assertEquals(124_000, progress.sample(1_500, 200_000), 0.001);
    assertEquals(37_500, progress.sample(3_000, 200_000), 0.001);
    assertEquals(-1, progress.sample(4_000, 10), 0);
  }
}
