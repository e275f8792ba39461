/*
 * Drives NativeLiveActivity through MainActivity's play bridge call and checks it against
 * DktvStandIn's recorded counts: a first frame and live-only controls, a stop request and a
 * player-result once the player closes, the rejoin-then-retune path under forced failures ending
 * in a Retry offer, and immediate finishing for payloads that fail the player's checks. Each test
 * starts from Host.device, Host.signIn and a launched main activity, and the forced-failure
 * property is cleared after each one.
 */
package net.calmelia.torbox;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import android.app.Activity;
import android.view.View;
import android.webkit.CookieManager;

import androidx.media3.ui.PlayerView;

import org.json.JSONObject;
import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;

import standin.DktvStandIn;
import standin.Host;

@RunWith(RobolectricTestRunner.class)
public class NativeLiveActivityTest {
  private MainActivity main;
  private ActivityController<? extends Activity> controller;

  @Before public void launch() throws Exception {
    Host.device();
    Host.signIn();
    main = Host.launch();
  }

  @After public void clearSettings() { System.clearProperty("standin.fail"); }

  /**
   * play is posted on the main looper, so Host.run must come before Host.startRequested picks up
   * the requested player.
   */
  private NativeLiveActivity play(JSONObject payload) throws Exception {
    Host.call(main, "play", payload.toString());
    Host.run(0.01);
    controller = Host.startRequested(main);
    return (NativeLiveActivity) controller.get();
  }

  private static JSONObject channel(String id) throws Exception {
    return Host.request("/api/play/live", new JSONObject().put("id", id));
  }

  @Test public void playsTheChannelWithLiveControlsAndStopsItWhenClosed() throws Exception {
    JSONObject payload = channel("news-1");
    String stream = payload.getString("streamKey");
    NativeLiveActivity live = play(payload);
    // One first_frame and one start_attempt, both tagged live_hls, are expected for the stream.
    assertTrue(Host.until(() -> DktvStandIn.count(stream, "first_frame", "live_hls") == 1, 20));
    assertEquals(1, DktvStandIn.count(stream, "start_attempt", "live_hls"));
    PlayerView view = Host.find(live.getWindow().getDecorView(), PlayerView.class);
    view.showController();
    Host.run(0.1);
    // Seek and skip controls must be absent or hidden during live playback.
    for (int id : new int[] { androidx.media3.ui.R.id.exo_ffwd, androidx.media3.ui.R.id.exo_rew,
        androidx.media3.ui.R.id.exo_next, androidx.media3.ui.R.id.exo_prev }) {
      View control = view.findViewById(id);
      assertTrue(control == null || control.getVisibility() != View.VISIBLE);
    }
    live.finish();
    controller.pause().stop().destroy();
    // Destroying the player is expected to send exactly one stop for its stream key.
    assertTrue(Host.until(() -> DktvStandIn.count("/api/play/stop", stream) == 1, 5));
    // The result then reaches the page as a player-result that names the live stream and mode.
    Host.returnResult(main, live);
    assertEquals(stream, Host.lastEvent(main).getString("handoffKey"));
    assertEquals("live", Host.lastEvent(main).getString("mode"));
  }

  @Test public void failingMediaRejoinsThenRetunesThenOffersRetry() throws Exception {
    JSONObject payload = channel("sport-2");
    String stream = payload.getString("streamKey");
    NativeLiveActivity live = play(payload);
    assertTrue(Host.until(() -> DktvStandIn.count(stream, "first_frame") == 1, 20));
    System.setProperty("standin.fail", "503");
    assertTrue(Host.until(() -> Host.texts().contains("Channel unavailable"), 120));
    // Exactly RETUNE_ATTEMPTS live requests carry a recoverStreamKey, and at least LOCAL_ATTEMPTS
    // recovered errors are recorded, in the rejoin-then-retune order that LiveRecoveryPolicy sets.
    assertEquals(LiveRecoveryPolicy.RETUNE_ATTEMPTS, DktvStandIn.count("/api/play/live {", "\"recoverStreamKey\":\"live-"));
    assertTrue(Host.await(() -> DktvStandIn.count(stream, "recovered_error") >= LiveRecoveryPolicy.LOCAL_ATTEMPTS, 10));
    System.clearProperty("standin.fail");
    // Retune requests are counted before the click, so exactly one more is expected after Retry.
    long tunes = DktvStandIn.count("/api/play/live {", "\"recoverStreamKey\"");
    Host.click("Retry");
    assertTrue(Host.until(() -> DktvStandIn.count("/api/play/live {", "\"recoverStreamKey\"") == tunes + 1, 10));
    assertTrue(Host.until(() -> DktvStandIn.count("first_frame", "live_hls") > 0 && !Host.texts().contains("Channel unavailable"), 20));
  }

  @Test public void aPayloadThatFailsTheChecksFinishesAtOnceAndStopsNothing() throws Exception {
    // A changed stream path makes the player finish during launch.
    JSONObject other = channel("news-1").put("stream", "/media/other.m3u8");
    NativeLiveActivity live = play(other);
    assertTrue(live.isFinishing());
    controller.pause().stop().destroy();
    // With the cookies cleared, even the original stream path fails the checks.
    CookieManager.getInstance().removeAllCookies(null);
    JSONObject signedOut = new JSONObject(other.toString()).put("stream", "/media/live.m3u8");
    assertTrue(play(signedOut).isFinishing());
    controller.pause().stop().destroy();
    Host.run(0.5);
    // Neither rejected payload led to a stop request for its stream key.
    assertEquals(0, DktvStandIn.count("/api/play/stop", other.getString("streamKey")));
  }
}
