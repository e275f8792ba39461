/*
 * Checks DroppedFrameDelta on one instance: 7 is 3 plus 4 with the -2 left out, a switch to
 * session b discards the pending 5, and two Integer.MAX_VALUE adds are taken as 1,000,000.
 */
package net.calmelia.torbox;

import static org.junit.Assert.assertEquals;

import org.junit.Test;

public class DroppedFrameDeltaTest {
  @Test public void eachTakeCarriesOnlyItsOwnShareOfOneSession() {
    DroppedFrameDelta delta = new DroppedFrameDelta();
    delta.session("a");
    delta.add(3);
    delta.add(-2);
    delta.add(0);
    delta.session("a");
    delta.add(4);
    assertEquals(7, delta.take());
    assertEquals(0, delta.take());
    delta.add(5);
    delta.session("b");
    assertEquals(0, delta.take());
    delta.add(1);
    delta.session(null);
    delta.add(2);
    delta.session("");
    assertEquals(2, delta.take());
    delta.add(Integer.MAX_VALUE);
    delta.add(Integer.MAX_VALUE);
    assertEquals(1_000_000, delta.take());
  }
}
