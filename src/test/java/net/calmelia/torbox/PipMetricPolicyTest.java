/*
 * PipMetricPolicy samples counts 0 through 29, and none at 30 or below zero.
 */
package net.calmelia.torbox;

import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import org.junit.Test;

public class PipMetricPolicyTest {
  @Test public void samplesThirtyTimesAndNeverForNegativeCounts() {
    assertFalse(PipMetricPolicy.shouldSample(-1));
    assertTrue(PipMetricPolicy.shouldSample(0));
    assertTrue(PipMetricPolicy.shouldSample(29));
    assertFalse(PipMetricPolicy.shouldSample(30));
  }
}
