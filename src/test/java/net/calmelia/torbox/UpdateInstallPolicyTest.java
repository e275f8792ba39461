/*
 * Checks the install gate: true only when the first flag is true, the next two are false, and the
 * last argument is exactly the string "false".
 */
package net.calmelia.torbox;

import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import org.junit.Test;

public class UpdateInstallPolicyTest {
  @Test public void installsOnlyWhenEnabledIdleUnpendingAndNotPaused() {
    assertTrue(UpdateInstallPolicy.mayInstall(true, false, false, "false"));
    assertFalse(UpdateInstallPolicy.mayInstall(false, false, false, "false"));
    assertFalse(UpdateInstallPolicy.mayInstall(true, true, false, "false"));
    assertFalse(UpdateInstallPolicy.mayInstall(true, false, true, "false"));
    assertFalse(UpdateInstallPolicy.mayInstall(true, false, false, "true"));
    // The string comparison is case-sensitive, and null is refused as well.
    assertFalse(UpdateInstallPolicy.mayInstall(true, false, false, "FALSE"));
    assertFalse(UpdateInstallPolicy.mayInstall(true, false, false, null));
  }
}
