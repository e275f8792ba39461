package net.calmelia.torbox;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.SharedPreferences;
import android.view.KeyEvent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.webkit.CookieManager;

import androidx.media3.exoplayer.ExoPlayer;
import androidx.media3.ui.PlayerView;

import java.util.ArrayList;
import java.util.List;

import org.json.JSONObject;
import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowBuild;
import org.robolectric.shadows.ShadowToast;
import org.robolectric.util.ReflectionHelpers;

import standin.DktvStandIn;
import standin.Host;

@RunWith(RobolectricTestRunner.class)
public class NativeVodActivityTest {
  private MainActivity main;
  private ActivityController<? extends Activity> controller;
  private NativeVodActivity vod;

  @Before public void launch() throws Exception {
    Host.device();
    Host.signIn();
    main = Host.launch();
  }

  private static JSONObject payload(int did, int episode) throws Exception {
    return Host.request("/api/play/vod", new JSONObject().put("did", did).put("episode", episode));
  }

  private NativeVodActivity play(JSONObject payload) throws Exception {
    Host.call(main, "play", payload.toString());
    Host.run(0.01);
    controller = Host.startRequested(main);
    vod = (NativeVodActivity) controller.get();
    return vod;
  }

  /** The stand-in's log lines for one stream. */
  private static List<String> requests(String streamKey, String fragment) {
    List<String> lines = new ArrayList<>();
    synchronized (DktvStandIn.log()) {
      for (String line : DktvStandIn.log()) if (line.contains(streamKey) && line.contains(fragment)) lines.add(line);
    }
    return lines;
  }

  private ExoPlayer player() {
    return (ExoPlayer) Host.find(vod.getWindow().getDecorView(), PlayerView.class).getPlayer();
  }

  private void press(int keyCode) {
    vod.dispatchKeyEvent(new KeyEvent(KeyEvent.ACTION_DOWN, keyCode));
    vod.dispatchKeyEvent(new KeyEvent(KeyEvent.ACTION_UP, keyCode));
    Host.run(0.05);
  }

  private static boolean shows(String text) {
    for (String shown : Host.texts()) if (shown.contains(text)) return true;
    return false;
  }

  private <T extends View> T view(int id) { return vod.findViewById(id); }

  /** The first shown button with this text, in any window. */
  private static Button button(String text) {
    for (View root : Host.windows()) {
      Button found = button(root, text);
      if (found != null) return found;
    }
    return null;
  }

  private static Button button(View view, String text) {
    if (view instanceof Button && text.contentEquals(((Button) view).getText()) && view.isShown()) return (Button) view;
    if (view instanceof ViewGroup) {
      for (int index = 0; index < ((ViewGroup) view).getChildCount(); index++) {
        Button found = button(((ViewGroup) view).getChildAt(index), text);
        if (found != null) return found;
      }
    }
    return null;
  }

  private void click(String text) {
    assertTrue(text, Host.until(() -> button(text) != null, 5));
    button(text).performClick();
    Host.run(0.05);
  }

  private String started(JSONObject payload) throws Exception {
    play(payload);
    String streamKey = payload.getString("streamKey");
    assertTrue(Host.until(() -> !requests(streamKey, "first_frame").isEmpty(), 20));
    Host.run(0.1);
    return streamKey;
  }

  /** The stream that the player asked the stand-in for after the given one, once it has. */
  private String nextStream(String after, String route) {
    Host.until(() -> newestPlay(route) != null && !newestPlay(route).equals(after), 20);
    return newestPlay(route);
  }

  private String newestPlay(String route) {
    String key = null;
    synchronized (DktvStandIn.log()) {
      for (String line : DktvStandIn.log()) {
        if (line.contains("/api/playback/metrics") && line.contains("start_attempt")) {
          int at = line.indexOf("\"streamKey\":\"") + 13;
          key = line.substring(at, line.indexOf('"', at));
        }
      }
    }
    return key;
  }

  @After public void clearSettings() {
    System.clearProperty("standin.stall");
    System.clearProperty("standin.fail");
    ShadowBuild.setProduct("robolectric");
  }

  @Test public void controlsLayoutHoldsTheRemoteSeekBarAndTheDktvViews() {
    Activity activity = Robolectric.buildActivity(Activity.class).setup().get();
    View view = activity.getLayoutInflater().inflate(R.layout.native_vod_player, null);
    assertTrue(view instanceof PlayerView);
    assertTrue(view.findViewById(androidx.media3.ui.R.id.exo_progress) instanceof RemoteSeekTimeBar);
    for (int id : new int[] { R.id.dktv_captions, R.id.dktv_episode_info, R.id.dktv_next_episode,
        R.id.dktv_remaining, R.id.dktv_seek_preview, androidx.media3.ui.R.id.exo_play_pause,
        androidx.media3.ui.R.id.exo_rew, androidx.media3.ui.R.id.exo_ffwd }) {
      assertNotNull(view.findViewById(id));
    }
  }

  @Test public void directPlayResumesReportsAndStopsWhenFinished() throws Exception {
    // An earlier session on another device left the film at 6 s; this TV saved 12 s since.
    JSONObject earlier = payload(101, 0);
    Host.request("/api/progress", new JSONObject().put("type", 1).put("did", 101).put("episode", 0)
        .put("streamKey", earlier.getString("streamKey")).put("position", 6).put("duration", 30).put("ended", false));
    JSONObject payload = payload(101, 0);
    assertEquals(6, payload.getInt("resume"));
    String cookie = CookieManager.getInstance().getCookie(Host.MEDIA);
    String key = "resume:session-" + Integer.toHexString(cookie.hashCode()) + ":1:101:0";
    Thread.sleep(1100);
    RuntimeEnvironment.getApplication().getSharedPreferences("NativeVodActivity", Activity.MODE_PRIVATE).edit()
        .putLong(key, 12_000).putLong(key + ":updated", System.currentTimeMillis()).commit();
    play(payload);
    String streamKey = payload.getString("streamKey");
    assertTrue(Host.until(() -> !requests(streamKey, "first_frame").isEmpty(), 20));
    assertEquals(1, requests(streamKey, "start_attempt").size());
    assertEquals("Picking up from this TV's more recent position", ShadowToast.getTextOfLatestToast());
    assertTrue(player().getCurrentPosition() >= 12_000);
    press(KeyEvent.KEYCODE_DPAD_UP);
    Host.run(1.5);
    assertTrue(shows("Harbor Lights"));
    assertTrue(shows(" left"));
    Host.run(16);
    assertTrue(requests(streamKey, "/api/progress").size() >= 1);
    assertTrue(Host.until(() -> !requests(streamKey, "\"ended\":true").isEmpty(), 20));
    assertTrue(requests(streamKey, "/api/play/stop").isEmpty());
    vod.finish();
    controller.pause().stop().destroy();
    assertTrue(Host.until(() -> !requests(streamKey, "/api/play/stop").isEmpty(), 5));
    Host.returnResult(main, vod);
    JSONObject result = Host.lastEvent(main);
    assertEquals("player-result", result.getString("type"));
    assertEquals(streamKey, result.getString("handoffKey"));
    assertEquals("vod", result.getString("mode"));
  }

  @Test public void seriesCountsDownToTheNextEpisodeAndEndsCaughtUp() throws Exception {
    String first = started(payload(202, 1));
    assertEquals(View.VISIBLE, view(R.id.dktv_next_episode).getVisibility());
    player().seekTo(28_000);
    assertTrue(Host.until(() -> shows("Starting in 10 s"), 20));
    assertTrue(shows("UP NEXT"));
    assertTrue(shows("S1E3 — Handover"));
    assertTrue(requests(first, "\"ended\":true").size() == 1);
    press(KeyEvent.KEYCODE_BACK);
    assertTrue(!shows("UP NEXT"));
    player().seekTo(28_000);
    player().play();
    assertTrue(Host.until(() -> shows("Starting in 9 s"), 20));
    String last = nextStream(first, "/api/play/vod");
    assertTrue(Host.until(() -> !requests(last, "first_frame").isEmpty(), 20));
    assertTrue(DktvStandIn.log().stream().anyMatch(line -> line.contains("/api/play/vod {\"type\":2,\"did\":202,\"episode\":2")));
    assertEquals(View.GONE, view(R.id.dktv_next_episode).getVisibility());
    player().seekTo(29_000);
    assertTrue(Host.until(() -> shows("You're caught up"), 20));
    assertTrue(shows("No more episodes are available right now."));
    click("Replay episode");
    assertTrue(Host.until(() -> player().isPlaying() && player().getCurrentPosition() < 5_000, 5));
  }

  @Test public void stillWatchingAfterTwoIdleHoursAndStillConnectingOnASilentSource() throws Exception {
    started(payload(202, 0));
    ReflectionHelpers.setField(vod, "lastInputMs", System.currentTimeMillis() - 7_200_000L);
    player().seekTo(29_000);
    assertTrue(Host.until(() -> shows("Still watching?"), 20));
    System.setProperty("standin.stall", "60000");
    click("Play next episode");
    assertTrue(Host.until(() -> shows("Next Episode is loading..."), 5));
    assertTrue(shows("Code Blue"));
    Host.run(46);
    assertTrue(shows("Still connecting…"));
    assertTrue(shows("The video source is slow to respond."));
    click("Keep waiting");
    assertTrue(!shows("Still connecting…"));
    Host.run(46);
    click("Back");
    assertTrue(vod.isFinishing());
  }

  @Test public void infoDialogFormatsDetailsAndResumesOnlyWhatWasPlaying() throws Exception {
    started(payload(202, 0));
    view(R.id.dktv_episode_info).performClick();
    assertTrue(shows("Loading details…"));
    assertTrue(Host.until(() -> shows("Director\nJo Brand"), 10));
    assertTrue(shows("Season 1 · Episode 1\nFirst Night"));
    assertTrue(shows("The new rota begins."));
    assertTrue(!shows("Loading details…"));
    assertTrue(!player().getPlayWhenReady());
    click("Close");
    assertTrue(player().getPlayWhenReady());
    player().pause();
    view(R.id.dktv_episode_info).performClick();
    Host.run(0.5);
    click("Close");
    assertTrue(!player().getPlayWhenReady());
  }

  @Test public void pausedFactsRotateAndAnyKeyClosesThem() throws Exception {
    started(payload(101, 0));
    long factsBefore = DktvStandIn.log().stream().filter(line -> line.startsWith("POST /api/facts/next")).count();
    player().pause();
    Host.run(29);
    assertTrue(!shows("Did you know?"));
    assertTrue(Host.until(() -> shows("Did you know?") && shows("synchronised dialogue"), 5));
    Host.run(16.5);
    assertTrue(Host.until(() -> shows("Early TV sets"), 5));
    assertEquals(2, DktvStandIn.log().stream().filter(line -> line.startsWith("POST /api/facts/next")).count()
        - factsBefore);
    press(KeyEvent.KEYCODE_DPAD_DOWN);
    assertTrue(!shows("Did you know?"));
    assertTrue(((PlayerView) Host.find(vod.getWindow().getDecorView(), PlayerView.class)).isControllerFullyVisible());
  }
}
