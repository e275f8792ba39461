package net.calmelia.torbox;

import static org.junit.Assert.assertEquals;

import org.junit.Test;

public class ResumeCheckpointPolicyTest {
  private static final long NOW = 1_800_000_000_000L;
  private static final long HOUR = 3_600_000L;

  @Test public void aFresherLocalCheckpointWinsOverTheServer() {
    assertEquals(600_000, ResumeCheckpointPolicy.choose(300_000, NOW - HOUR, 600_000, NOW - 60_000, NOW, 3_600_000));
  }

  @Test public void theServerPositionStaysUnlessTheCandidateQualifies() {
    long server = 300_000;
    // Under 5 s on the server nothing is compared.
    assertEquals(4_000, ResumeCheckpointPolicy.choose(4_000, NOW - HOUR, 600_000, NOW - 60_000, NOW, 0));
    // Saved in the same second as the server's, or earlier.
    assertEquals(server, ResumeCheckpointPolicy.choose(server, NOW - 60_000, 600_000, NOW - 59_500, NOW, 0));
    assertEquals(server, ResumeCheckpointPolicy.choose(server, NOW - 60_000, 600_000, NOW - HOUR, NOW, 0));
    // Older than 72 hours, or from the future.
    assertEquals(server, ResumeCheckpointPolicy.choose(server, 0, 600_000, NOW - 72 * HOUR, NOW, 0));
    assertEquals(server, ResumeCheckpointPolicy.choose(server, 0, 600_000, NOW + 1_000, NOW, 0));
    // Too close to the server's, under 5 s, or in the last 15 s of the title.
    assertEquals(server, ResumeCheckpointPolicy.choose(server, NOW - HOUR, 304_000, NOW - 60_000, NOW, 0));
    assertEquals(server, ResumeCheckpointPolicy.choose(server, NOW - HOUR, 4_000, NOW - 60_000, NOW, 0));
    assertEquals(server, ResumeCheckpointPolicy.choose(server, NOW - HOUR, 590_000, NOW - 60_000, NOW, 600_000));
  }

  @Test public void withoutAServerTimeTheCandidateMustBeWellAhead() {
    assertEquals(306_000, ResumeCheckpointPolicy.choose(300_000, 0, 306_000, NOW - 60_000, NOW, 0));
    assertEquals(300_000, ResumeCheckpointPolicy.choose(300_000, 0, 305_000, NOW - 60_000, NOW, 0));
    assertEquals(300_000, ResumeCheckpointPolicy.choose(300_000, 0, 200_000, NOW - 60_000, NOW, 0));
  }
}
