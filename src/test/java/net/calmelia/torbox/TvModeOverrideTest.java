/*
 * Checks that the device value decides TV mode until an override is applied, and that applying
 * null keeps the last override.
 */
package net.calmelia.torbox;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import org.junit.Test;

public class TvModeOverrideTest {
  @Test public void theDeviceDecidesUntilAnOverrideIsSetAndNullLeavesIt() {
    TvModeOverride override = new TvModeOverride();
    assertTrue(override.resolve(true));
    assertFalse(override.resolve(false));
    assertNull(override.savedValue());
    override.apply(false);
    // null is ignored, so FALSE stays both in force and as the saved value.
    override.apply(null);
    assertFalse(override.resolve(true));
    assertEquals(Boolean.FALSE, override.savedValue());
    override.apply(true);
    assertTrue(override.resolve(false));
  }
}
