/*
 * Checks when finishing a reserve-wait hold resumes playback.
 */
package net.calmelia.torbox;

import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import org.junit.Test;

public class ReserveWaitStateTest {
  @Test public void aHoldResumesOnlyInTheForegroundAndWhenPlaybackWasWanted() {
    ReserveWaitState state = new ReserveWaitState();
    state.begin(true);
    assertTrue(state.held);
    // In each case that resumes, the second argument is true, and either begin got true or the
    // first argument of finish is true.
    assertTrue(state.finish(false, true));
    assertFalse(state.held);
    state.begin(true);
    assertFalse(state.finish(true, false));
    state.begin(false);
    assertFalse(state.finish(false, true));
    state.begin(false);
    assertTrue(state.finish(true, true));
  }

  @Test public void stayingPausedTurnsTheHoldIntoAnExplicitChoice() {
    ReserveWaitState state = new ReserveWaitState();
    state.begin(true);
    state.stayPaused();
    assertTrue(state.held);
    // After stayPaused the hold remains, but finishing no longer resumes.
    assertFalse(state.finish(false, true));
    state.begin(true);
    // reset clears both the hold and the auto-resume flag.
    state.reset();
    assertFalse(state.held);
    assertFalse(state.autoResume);
  }
}
