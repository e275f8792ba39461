/*
 * Tests feed PacedHlsPlaylistTracker a dynamic-proxy HlsPlaylistTracker that returns the current
 * snapshot, and whose start hands that snapshot to the primary listener. The demand-start and
 * clock suppliers read the test's fields, so each check sets now and then asks the tracker whether
 * a refresh error should be thrown.
 */
package net.calmelia.torbox;

import static org.junit.Assert.assertThrows;

import android.net.Uri;

import androidx.media3.exoplayer.hls.playlist.HlsMediaPlaylist;
import androidx.media3.exoplayer.hls.playlist.HlsPlaylistParser;
import androidx.media3.exoplayer.hls.playlist.HlsPlaylistTracker;

import java.io.ByteArrayInputStream;
import java.lang.reflect.Proxy;
import java.nio.charset.StandardCharsets;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

@RunWith(RobolectricTestRunner.class)
public class PacedHlsPlaylistTrackerTest {
  private static final Uri URI = Uri.parse("https://media.example/media/compatible/vod-1/0");
  private HlsMediaPlaylist snapshot;
  private long now;
  /**
   * Zero means no demand; any other value is when demand began, and changing it starts a new
   * demand.
   */
  private long demandSince = 1;
  private final HlsPlaylistTracker delegate = (HlsPlaylistTracker) Proxy.newProxyInstance(
      HlsPlaylistTracker.class.getClassLoader(), new Class<?>[] { HlsPlaylistTracker.class }, (proxy, method, args) -> {
        if (method.getName().equals("start")) {
          ((HlsPlaylistTracker.PrimaryPlaylistListener) args[2]).onPrimaryPlaylistRefreshed(snapshot);
        }
        return method.getName().equals("getPlaylistSnapshot") ? snapshot : null;
      });
  private final PacedHlsPlaylistTracker tracker = new PacedHlsPlaylistTracker(delegate, () -> demandSince, () -> now);

  /**
   * Builds a one-segment media playlist with the given target duration, live unless ended is true.
   */
  private static HlsMediaPlaylist playlist(int targetSeconds, boolean ended) throws Exception {
    String text = "#EXTM3U\n#EXT-X-TARGETDURATION:" + targetSeconds + "\n#EXT-X-MEDIA-SEQUENCE:0\n#EXTINF:"
        + targetSeconds + ".0,\n/media/hls/seg00.ts\n" + (ended ? "#EXT-X-ENDLIST\n" : "");
    return (HlsMediaPlaylist) new HlsPlaylistParser().parse(URI, new ByteArrayInputStream(text.getBytes(StandardCharsets.UTF_8)));
  }

  private void check(long at) throws Exception {
    now = at;
    tracker.maybeThrowPlaylistRefreshError(URI);
  }

  /**
   * With a 1 s target, a playlist left unchanged under demand becomes stuck past 7 000 ms: 7 000
   * passes and 7 001 throws. A new snapshot at 7 002 and new demand at 14 100 restart the timer,
   * so 21 100 passes and 21 101 throws. With a 6 s target on the primary path, timing starts at
   * 100 000 and stops at 121 001, 21 000 ms later.
   */
  @Test public void aDemandedLivePlaylistThatStopsMovingIsStuckAfterItsTarget() throws Exception {
    snapshot = playlist(1, false);
    check(0);
    check(7_000);
    assertThrows(HlsPlaylistTracker.PlaylistStuckException.class, () -> check(7_001));
    snapshot = playlist(1, false);
    check(7_002);
    demandSince = 5;
    check(14_100);
    check(21_100);
    assertThrows(HlsPlaylistTracker.PlaylistStuckException.class, () -> check(21_101));

    snapshot = playlist(6, false);
    tracker.start(URI, null, playlist -> {});
    now = 100_000;
    tracker.maybeThrowPrimaryPlaylistRefreshError();
    now = 121_000;
    tracker.maybeThrowPrimaryPlaylistRefreshError();
    now = 121_001;
    assertThrows(HlsPlaylistTracker.PlaylistStuckException.class, tracker::maybeThrowPrimaryPlaylistRefreshError);
  }

  /**
   * Time spent without demand, such as 60 000 to 120 000, is never counted; 127 001 is exactly 7
   * 000 ms after demand resumed, so it passes; an ended playlist never stalls.
   */
  @Test public void noStallWithoutDemandOrOnceThePlaylistHasEnded() throws Exception {
    snapshot = playlist(1, false);
    demandSince = 0;
    check(0);
    check(60_000);
    demandSince = 1;
    check(60_001);
    demandSince = 0;
    check(120_000);
    demandSince = 1;
    check(120_001);
    check(127_001);
    snapshot = playlist(1, true);
    check(200_000);
    check(300_000);
  }
}
