/*
 * Robolectric tests drive NativeVodActivity end to end. Each test signs in through Host, asks the
 * /api/play/vod endpoint for a play payload, hands that payload to MainActivity's "play" call, and
 * takes the started activity from the returned controller. Assertions read three things: the texts
 * on screen, the ExoPlayer inside the PlayerView, and the DktvStandIn request log filtered by
 * stream key plus a fragment such as first_frame or start_attempt. The main, controller and vod
 * fields are set by launch and play, so helpers that touch vod only work after play. The
 * standin.stall and standin.fail properties and the build product are reset after every test.
 */
package net.calmelia.torbox;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.SharedPreferences;
import android.content.pm.PackageManager;
import android.content.res.Configuration;
import android.media.session.MediaSession;
import android.view.KeyEvent;
import android.view.View;
import android.widget.Button;
import android.widget.TextView;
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
  /**
   * Set fresh by launch before each test; play and lastEvent route through it.
   */
  private MainActivity main;
  /**
   * Replaced on every play call, so a test that plays twice must tear the first controller down
   * itself.
   */
  private ActivityController<? extends Activity> controller;
  private NativeVodActivity vod;

  /**
   * Order matters: the device and sign-in are prepared before MainActivity starts, so the cookie
   * read later for resume keys already exists.
   */
  @Before public void launch() throws Exception {
    Host.device();
    Host.signIn();
    main = Host.launch();
  }

  /**
   * The returned JSON carries the streamKey and resume fields that later assertions read.
   */
  private static JSONObject payload(int did, int episode) throws Exception {
    return Host.request("/api/play/vod", new JSONObject().put("did", did).put("episode", episode));
  }

  /**
   * The short run lets MainActivity post its start request before startRequested collects the
   * activity it asked for.
   */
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
    // The log list is read under its own lock, so lines appended during the scan cannot break the
    // loop.
    synchronized (DktvStandIn.log()) {
      for (String line : DktvStandIn.log()) if (line.contains(streamKey) && line.contains(fragment)) lines.add(line);
    }
    return lines;
  }

  private ExoPlayer player() {
    return (ExoPlayer) Host.find(vod.getWindow().getDecorView(), PlayerView.class).getPlayer();
  }

  /**
   * A down and an up are both sent so that handlers acting on either edge see a full press, then
   * 50 ms of looper time lets the response reach the views.
   */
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

  private static void click(String text) { Host.click(text); }

  /**
   * Returns only after the stream has reported first_frame, plus 100 ms so post-start UI such as
   * the next-episode button has settled.
   */
  private String started(JSONObject payload) throws Exception {
    play(payload);
    String streamKey = payload.getString("streamKey");
    assertTrue(Host.until(() -> !requests(streamKey, "first_frame").isEmpty(), 20));
    Host.run(0.1);
    return streamKey;
  }

  /** The stream that the player asked the stand-in for after the given one, once it has. */
  private String nextStream(String after) {
    // The wait result is ignored; if no newer stream appears in time, this returns whatever is
    // newest, which may be the same key.
    Host.until(() -> newestPlay() != null && !newestPlay().equals(after), 20);
    return newestPlay();
  }

  /**
   * The scan goes through the whole log and keeps the last start_attempt metric, so the result is
   * the stream most recently started, or null if none.
   */
  private String newestPlay() {
    String key = null;
    synchronized (DktvStandIn.log()) {
      for (String line : DktvStandIn.log()) {
        if (line.contains("/api/playback/metrics") && line.contains("start_attempt")) {
          // The quoted prefix "streamKey":" is 13 characters long, so at points to the first
          // character of the value and the next quote ends it.
          int at = line.indexOf("\"streamKey\":\"") + 13;
          key = line.substring(at, line.indexOf('"', at));
        }
      }
    }
    return key;
  }

  /**
   * These settings would otherwise leak into the next test in the same JVM.
   */
  @After public void clearSettings() {
    System.clearProperty("standin.stall");
    System.clearProperty("standin.fail");
    ShadowBuild.setProduct("robolectric");
  }

  /**
   * Inflates the layout on a plain Activity so the check covers only the XML: the root must be a
   * PlayerView and the time bar must be the remote-friendly subclass.
   */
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
    // The key matches the one the activity uses for this session, film type 1, id 101 and episode
    // 0, so the value written below is what it finds on start.
    String key = "resume:session-" + Integer.toHexString(cookie.hashCode()) + ":1:101:0";
    // Waiting over a second makes the ":updated" stamp written next clearly later than the 6 s
    // progress saved above, so the local 12 s wins and the toast appears.
    Thread.sleep(1100);
    RuntimeEnvironment.getApplication().getSharedPreferences("NativeVodActivity", Activity.MODE_PRIVATE).edit()
        .putLong(key, 12_000).putLong(key + ":updated", System.currentTimeMillis()).commit();
    play(payload);
    String streamKey = payload.getString("streamKey");
    assertTrue(Host.until(() -> !requests(streamKey, "first_frame").isEmpty(), 20));
    // Exactly one start attempt shows the direct stream played without a retry.
    assertEquals(1, requests(streamKey, "start_attempt").size());
    assertEquals("Picking up from this TV's more recent position", ShadowToast.getTextOfLatestToast());
    assertTrue(player().getCurrentPosition() >= 12_000);
    press(KeyEvent.KEYCODE_DPAD_UP);
    Host.run(1.5);
    assertTrue(shows("Harbor Lights"));
    assertTrue(shows(" left"));
    // Sixteen more seconds carry playback to the end, so progress and an ended report are sent,
    // but /api/play/stop stays absent until the activity is destroyed.
    Host.run(16);
    assertTrue(Host.await(() -> requests(streamKey, "/api/progress").size() >= 1, 10));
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
    // Once the film ended, the server offers no resume point for it.
    assertEquals(0, payload(101, 0).getDouble("resume"), 0);
  }

  /**
   * Episode index 1 of series 202; the up-next label reads E3 because labels count from one.
   */
  @Test public void seriesCountsDownToTheNextEpisodeAndEndsCaughtUp() throws Exception {
    String first = started(payload(202, 1));
    assertEquals(View.VISIBLE, view(R.id.dktv_next_episode).getVisibility());
    // Two seconds before the end, which opens the up-next countdown starting at 10 s.
    player().seekTo(28_000);
    assertTrue(Host.until(() -> shows("Starting in 10 s"), 20));
    assertTrue(shows("UP NEXT"));
    assertTrue(shows("S1E3 — Handover"));
    assertTrue(Host.await(() -> requests(first, "\"ended\":true").size() == 1, 10));
    // Back dismisses the up-next card without stopping playback; the next seek to the end runs the
    // countdown again and it goes on to the next stream.
    press(KeyEvent.KEYCODE_BACK);
    assertTrue(!shows("UP NEXT"));
    player().seekTo(28_000);
    player().play();
    assertTrue(Host.until(() -> shows("Starting in 9 s"), 20));
    String last = nextStream(first);
    assertTrue(Host.until(() -> !requests(last, "first_frame").isEmpty(), 20));
    // The follow-up request asks for episode index 2 as type 2, the series type.
    assertTrue(DktvStandIn.log().stream().anyMatch(line -> line.contains("/api/play/vod {\"type\":2,\"did\":202,\"episode\":2")));
    // On the last available episode the next-episode button is hidden and the end shows the
    // caught-up card instead.
    assertEquals(View.GONE, view(R.id.dktv_next_episode).getVisibility());
    player().seekTo(29_000);
    assertTrue(Host.until(() -> shows("You're caught up"), 20));
    assertTrue(shows("No more episodes are available right now."));
    click("Replay episode");
    assertTrue(Host.until(() -> player().isPlaying() && player().getCurrentPosition() < 5_000, 5));
  }

  @Test public void stillWatchingAfterTwoIdleHoursAndStillConnectingOnASilentSource() throws Exception {
    started(payload(202, 0));
    // Moving the last input two hours back, 7 200 000 ms, makes the end of the episode ask "Still
    // watching?" instead of counting down.
    ReflectionHelpers.setField(vod, "lastInputMs", System.currentTimeMillis() - 7_200_000L);
    player().seekTo(29_000);
    assertTrue(Host.until(() -> shows("Still watching?"), 20));
    // The source stays silent for 60 s, longer than the 46 s wait below, so the slow-connection
    // prompt must appear first.
    System.setProperty("standin.stall", "60000");
    click("Play next episode");
    assertTrue(Host.until(() -> shows("Next Episode is loading..."), 5));
    assertTrue(shows("Code Blue"));
    Host.run(46);
    assertTrue(shows("Still connecting…"));
    assertTrue(shows("The video source is slow to respond."));
    // Keep waiting closes the prompt; after another 46 s the test chooses Back, which must finish
    // the activity.
    click("Keep waiting");
    assertTrue(!shows("Still connecting…"));
    Host.run(46);
    click("Back");
    assertTrue(vod.isFinishing());
  }

  /**
   * Opening details pauses the player; closing resumes only when it was playing before opening.
   */
  @Test public void infoDialogFormatsDetailsAndResumesOnlyWhatWasPlaying() throws Exception {
    started(payload(101, 0));
    view(R.id.dktv_episode_info).performClick();
    assertTrue(shows("Loading details…"));
    assertTrue(Host.until(() -> shows("Director\nMina Cole"), 10));
    assertTrue(shows("Movie\n\nReleased · May 3, 2019\n\nA lighthouse keeper finds a message that changes the coast."));
    assertTrue(shows("Cast\nAda Reyes, Tom Hale"));
    assertTrue(!shows("Loading details…"));
    assertTrue(!player().getPlayWhenReady());
    click("Close");
    assertTrue(player().getPlayWhenReady());
    player().pause();
    view(R.id.dktv_episode_info).performClick();
    Host.run(0.5);
    click("Close");
    // Because playback was paused before the dialog opened, closing it leaves it paused.
    assertTrue(!player().getPlayWhenReady());
  }

  /**
   * At 29 s after the pause no fact is shown yet; one appears within the next 5 s, and a second
   * follows about 16.5 s later.
   */
  @Test public void pausedFactsRotateAndAnyKeyClosesThem() throws Exception {
    started(payload(101, 0));
    long factsBefore = DktvStandIn.count("POST /api/facts/next");
    player().pause();
    Host.run(29);
    assertTrue(!shows("Did you know?"));
    assertTrue(Host.until(() -> shows("Did you know?") && shows("synchronised dialogue"), 5));
    Host.run(16.5);
    assertTrue(Host.until(() -> shows("Early TV sets"), 5));
    // Exactly two facts were fetched, one for each shown card.
    assertEquals(2, DktvStandIn.count("POST /api/facts/next")
        - factsBefore);
    // Any key, here D-pad down, removes the fact card and brings the controls up fully.
    press(KeyEvent.KEYCODE_DPAD_DOWN);
    assertTrue(!shows("Did you know?"));
    assertTrue(((PlayerView) Host.find(vod.getWindow().getDecorView(), PlayerView.class)).isControllerFullyVisible());
  }

  /**
   * True once a stream newer than after has started and reported its first frame.
   */
  private boolean newStreamPlays(String after) {
    String newest = newestPlay();
    return newest != null && !newest.equals(after) && !requests(newest, "first_frame").isEmpty();
  }

  /**
   * With every media request answered 503, playback goes through local retries, then session
   * rebuilds, then the failure screen; Retry after the failure is cleared must start a new stream.
   */
  @Test public void mediaErrorsRetryRebuildThenFailAndRetryPlaysFromTheSavedPlace() throws Exception {
    System.setProperty("standin.fail", "503");
    long rebuildsBefore = DktvStandIn.count("/api/play/vod {\"type\":1,\"did\":101,\"episode\":0,\"token\"");
    JSONObject payload = payload(101, 0);
    play(payload);
    assertTrue(Host.until(() -> shows("Playback stopped"), 60));
    assertTrue(shows("The server couldn’t provide this video right now. Your place is saved."));
    // Rebuild requests are told apart from the first play request by the token field they carry,
    // so this count covers rebuilds only.
    assertEquals(NativeVodRecovery.SESSION_RETRIES,
        DktvStandIn.count("/api/play/vod {\"type\":1,\"did\":101,\"episode\":0,\"token\"") - rebuildsBefore);
    assertTrue(Host.await(() -> requests(payload.optString("streamKey"), "recovered_error").size() >= NativeVodRecovery.LOCAL_RETRIES, 10));
    System.clearProperty("standin.fail");
    String failed = newestPlay();
    click("Retry");
    assertTrue(Host.until(() -> newStreamPlays(failed), 20));
  }

  /**
   * A pause of 21 s is past the 20 s validation threshold, so resuming sends a keepalive; if the
   * session was stopped in the meantime, a new stream is built.
   */
  @Test public void aLongPauseChecksTheSessionAndAStaleOneIsRebuilt() throws Exception {
    String stream = started(payload(101, 0));
    player().pause();
    Host.run(21);
    player().play();
    assertTrue(Host.until(() -> !requests(stream, "/api/play/keepalive").isEmpty() && player().isPlaying(), 10));
    player().pause();
    // Stopping the session on the server makes the second keepalive find it stale.
    Host.request("/api/play/stop", new JSONObject().put("streamKey", stream));
    Host.run(21);
    player().play();
    assertTrue(Host.until(() -> newStreamPlays(stream), 20));
    // One keepalive per resume, both for the old stream key.
    assertEquals(2, requests(stream, "/api/play/keepalive").size());
  }

  /**
   * Setting a device product here makes the player report a large frame on a software AVC decoder
   * once, then switch to the compatible HLS stream with its own seek controls.
   */
  @Test public void largeFramesOnASoftwareDecoderSwitchToTheCompatibleStreamAndItsControls() throws Exception {
    ShadowBuild.setProduct("EliteX5");
    JSONObject payload = payload(101, 0);
    play(payload);
    String stream = payload.getString("streamKey");
    assertTrue(Host.until(() -> requests(stream, "software_avc_large_frame").size() == 1, 20));
    assertTrue(Host.until(() -> requests(stream, "first_frame").stream().anyMatch(line -> line.contains("compatible_hls")), 20));
    assertEquals(1, requests(stream, "/api/play/vod-compatible").size());
    Host.run(0.5);
    press(KeyEvent.KEYCODE_DPAD_CENTER);
    assertTrue(shows("Hold Left / Right to move faster"));
    click("+30 sec");
    assertTrue(shows("Press OK to jump"));
    press(KeyEvent.KEYCODE_BACK);
    assertTrue(!shows("Press OK to jump"));
    click("+30 sec");
    press(KeyEvent.KEYCODE_DPAD_CENTER);
    assertTrue(Host.until(() -> requests(stream, "/api/play/vod-compatible").size() == 2, 10));
    // The second compatible request asks to start at 29 s, the jumped-to place.
    assertTrue(requests(stream, "/api/play/vod-compatible").get(1).contains("\"position\":29"));
  }

  /**
   * Source 303 with a 1.5 s stall makes playback wait for a buffer reserve; choosing Stay paused
   * keeps the player paused after the reserve fills.
   */
  @Test public void aSlowStandaloneSourceHoldsPlaybackInAReserve() throws Exception {
    System.setProperty("standin.stall", "1500");
    JSONObject payload = payload(303, 0);
    play(payload);
    String stream = payload.getString("streamKey");
    assertTrue(Host.until(() -> shows("Building playback buffer…"), 20));
    assertTrue(Host.until(() -> shows("% buffered · "), 5));
    assertTrue(requests(stream, "/api/playback/reserve").get(0).contains("\"waiting\":true"));
    click("Stay paused");
    // Ready is announced by a toast rather than by playing, and the reserve then reports waiting
    // false exactly once.
    assertTrue(Host.until(() -> "Buffer ready. Press Play to continue.".equals(ShadowToast.getTextOfLatestToast()), 30));
    assertTrue(Host.await(() -> requests(stream, "\"waiting\":false").size() == 1, 10));
    assertTrue(!player().getPlayWhenReady());
  }

  /**
   * The caption choice is stored in the native_playback preferences under
   * NativeCaptionControls.PREFERENCE, and it is written for both on and off.
   */
  @Test public void captionsToggleIsKeptAndTheTimeBarPreviewsAJump() throws Exception {
    started(payload(101, 0));
    Button captions = view(R.id.dktv_captions);
    assertTrue(Host.until(captions::isEnabled, 5));
    assertEquals("CC Off", captions.getText().toString());
    captions.performClick();
    assertTrue(Host.until(() -> "CC On".contentEquals(captions.getText()), 5));
    SharedPreferences prefs = RuntimeEnvironment.getApplication().getSharedPreferences("native_playback", Activity.MODE_PRIVATE);
    assertTrue(prefs.getBoolean(NativeCaptionControls.PREFERENCE, false));
    captions.performClick();
    assertTrue(Host.until(() -> "CC Off".contentEquals(captions.getText()), 5));
    assertTrue(!prefs.getBoolean(NativeCaptionControls.PREFERENCE, true));

    press(KeyEvent.KEYCODE_DPAD_UP);
    RemoteSeekTimeBar bar = view(androidx.media3.ui.R.id.exo_progress);
    // Focus is set on the bar directly so the D-pad presses below reach it, not another control.
    bar.requestFocus();
    TextView preview = view(R.id.dktv_seek_preview);
    long before = player().getCurrentPosition();
    press(KeyEvent.KEYCODE_DPAD_RIGHT);
    assertTrue(preview.isShown());
    assertTrue(preview.getText().toString().startsWith("Jump to "));
    // Back drops the previewed jump: the position moves less than 2 s, which allows for normal
    // play during the presses.
    press(KeyEvent.KEYCODE_BACK);
    assertTrue(!preview.isShown());
    assertTrue(Math.abs(player().getCurrentPosition() - before) < 2_000);
    press(KeyEvent.KEYCODE_DPAD_RIGHT);
    press(KeyEvent.KEYCODE_DPAD_CENTER);
    assertTrue(!preview.isShown());
    // Right then OK commits the previewed jump, at least 5 s past the starting point.
    assertTrue(player().getCurrentPosition() >= before + 5_000);
  }

  /**
   * Picture-in-picture is only tried when the package manager reports the feature, hence the
   * shadow setting first.
   */
  @Test public void backEntersPictureInPictureAndTheMediaSessionControlsPlayback() throws Exception {
    shadowOf(RuntimeEnvironment.getApplication().getPackageManager())
        .setSystemFeature(PackageManager.FEATURE_PICTURE_IN_PICTURE, true);
    String stream = started(payload(101, 0));
    press(KeyEvent.KEYCODE_BACK);
    assertTrue(Host.until(() -> requests(stream, PipMetricPolicy.ATTEMPT).size() == 1, 5));
    if (!vod.isInPictureInPictureMode()) fail("not in picture-in-picture");
    // The mode change is delivered by the test itself, which drives the entered metric and hides
    // the controller.
    vod.onPictureInPictureModeChanged(true, new Configuration());
    assertTrue(Host.until(() -> requests(stream, PipMetricPolicy.ENTERED).size() == 1, 5));
    assertTrue(!((PlayerView) Host.find(vod.getWindow().getDecorView(), PlayerView.class)).getUseController());
    JSONObject heard = Host.lastEvent(main);
    assertEquals("pip", heard.getString("type"));
    assertTrue(heard.getBoolean("inPip"));
    assertEquals(stream, heard.getString("handoffKey"));
    assertEquals(true, Host.call(main, "hasPip"));

    // What the system's media controller reaches: the session's callback.
    MediaSession.Callback session = ReflectionHelpers.getField(
        ReflectionHelpers.getField(ReflectionHelpers.getField(vod, "mediaSession"), "mCallback"), "mCallback");
    // Each call is followed by 100 ms of looper time so the player state reflects it before the
    // check.
    session.onPause();
    Host.run(0.1);
    assertTrue(!player().getPlayWhenReady());
    session.onPlay();
    Host.run(0.1);
    assertTrue(player().getPlayWhenReady());
    session.onStop();
    Host.run(0.1);
    assertTrue(vod.isFinishing());
  }

  /**
   * Source 404 uses the CtsvLoadingView loader and 505 the BathroomLoadingView one; the 3 s stall
   * keeps the first loader up long enough for its progress text to show.
   */
  @Test public void loadingShowsProgressAndTheThemedLoaders() throws Exception {
    System.setProperty("standin.stall", "3000");
    play(payload(404, 0));
    assertNotNull(Host.find(vod.getWindow().getDecorView(), CtsvLoadingView.class));
    assertTrue(Host.until(() -> shows("Loading… "), 5));
    System.clearProperty("standin.stall");
    String ctsv = newestPlay();
    assertTrue(Host.until(() -> !requests(ctsv, "first_frame").isEmpty(), 20));
    Host.run(0.1);
    assertTrue(!Host.find(vod.getWindow().getDecorView(), CtsvLoadingView.class).isShown());
    assertTrue(!shows("Loading… "));
    vod.finish();
    controller.pause().stop().destroy();
    play(payload(505, 0));
    // A second play replaces controller and vod, so the first activity was finished and destroyed
    // above.
    assertNotNull(Host.find(vod.getWindow().getDecorView(), BathroomLoadingView.class));
    String walk = newestPlay();
    assertTrue(Host.until(() -> !requests(walk, "first_frame").isEmpty(), 20));
  }
}
