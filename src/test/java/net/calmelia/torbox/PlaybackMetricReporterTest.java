/*
 * Checks that the static body builder for playback metric events copies the stream key, event and
 * diagnostic labels into JSON, and clamps its numbers into fixed ranges.
 */
package net.calmelia.torbox;

import static org.junit.Assert.assertEquals;

import org.json.JSONObject;
import org.junit.Test;

public class PlaybackMetricReporterTest {
  @Test public void bodyClampsDurationsBuffersAndDroppedFrames() throws Exception {
    // High side: a duration of 400000 ms comes back as 300000 and 2000000 dropped frames as
    // 1000000, while a negative buffer gives 0 and a null code gives an empty string.
    JSONObject body = PlaybackMetricReporter.body("vod-1", "stall", 400_000, null, "direct", -5, "hardware", 2_000_000);
    assertEquals("vod-1", body.getString("streamKey"));
    assertEquals("stall", body.getString("event"));
    assertEquals(300_000, body.getLong("durationMs"));
    assertEquals("", body.getString("code"));
    JSONObject diagnostics = body.getJSONObject("clientDiagnostics");
    assertEquals("direct", diagnostics.getString("pipeline"));
    assertEquals(0, diagnostics.getInt("bufferedMs"));
    assertEquals("hardware", diagnostics.getString("decoder"));
    assertEquals(1_000_000, diagnostics.getInt("droppedFrames"));
    // Low side: a duration of -1 gives 0 and -3 dropped frames give 0, while a buffer of 900000 is
    // capped at 300000.
    JSONObject low = PlaybackMetricReporter.body("vod-1", "first_frame", -1, "x", "compatible_hls", 900_000, "other", -3);
    assertEquals(0, low.getLong("durationMs"));
    assertEquals(300_000, low.getJSONObject("clientDiagnostics").getInt("bufferedMs"));
    assertEquals(0, low.getJSONObject("clientDiagnostics").getInt("droppedFrames"));
  }
}
