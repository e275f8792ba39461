/*
 * Runs MainActivity under Robolectric through the Host helpers: the launch and removal of the
 * cover, the cover's failure and retry path, the play hand-off with its result and
 * picture-in-picture events reaching the page, and the TV-mode override surviving a restart. Every
 * test starts with Host.signIn, and the health property that one test sets is cleared afterwards
 * so it does not carry into later tests.
 */
package net.calmelia.torbox;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;
import android.os.SystemClock;
import android.view.View;
import android.webkit.CookieManager;
import android.webkit.WebView;

import java.util.concurrent.ExecutorService;
import java.util.concurrent.TimeUnit;

import org.json.JSONObject;
import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.util.ReflectionHelpers;

import standin.Host;

@RunWith(RobolectricTestRunner.class)
public class MainActivityTest {
  @Before public void signIn() throws Exception { Host.signIn(); }
  @After public void serverUp() { System.clearProperty("standin.health"); }

  /**
   * Finds the cover by its view tag; the tests expect null once the page has finished.
   */
  private static DktvBootstrapView cover(Activity main) {
    return (DktvBootstrapView) main.getWindow().getDecorView().findViewWithTag("dktv-bootstrap");
  }

  @Test public void launchLoadsTheHealthyServerAndDropsTheCoverWhenThePageFinishes() {
    MainActivity main = Robolectric.buildActivity(MainActivity.class).setup().get();
    WebView page = Host.webView(main);
    assertNotNull(cover(main));
    // The pick runs on the network executor, so the loaded URL is polled for instead of read at
    // once; the cover stays until onPageFinished is driven by hand.
    assertTrue(Host.await(() -> shadowOf(page).getLastLoadedUrl() != null, 20));
    assertEquals(ServerEndpoints.DKTV, shadowOf(page).getLastLoadedUrl());
    assertNotNull(cover(main));
    shadowOf(page).getWebViewClient().onPageFinished(page, ServerEndpoints.DKTV);
    assertNull(cover(main));
  }

  @Test public void withNoHealthyServerTheCoverFailsAndTryAgainPicksAgain() throws Exception {
    System.setProperty("standin.health", "down");
    // Only create runs here, so the pick can finish before the window is shown.
    ActivityController<MainActivity> controller = Robolectric.buildActivity(MainActivity.class).create();
    MainActivity main = controller.get();
    // The health answer may come back before the window first shows.
    ExecutorService network = ReflectionHelpers.getField(main, "network");
    // An empty task on the single-thread network executor completes only after the pick queued
    // ahead of it, so waiting on it waits for the pick.
    network.submit(() -> { }).get(20, TimeUnit.SECONDS);
    controller.start().resume().visible();
    WebView page = Host.webView(main);
    assertTrue(Host.await(() -> cover(main).isFailureVisible(), 20));
    assertNull(shadowOf(page).getLastLoadedUrl());
    // Clearing the property before the click lets the second pick succeed.
    System.clearProperty("standin.health");
    View retry = main.getWindow().getDecorView().findViewWithTag("dktv-bootstrap-retry");
    assertTrue(retry.isFocused());
    assertTrue(retry.performClick());
    // restart hides the failure at once, before the new pick answers.
    assertFalse(cover(main).isFailureVisible());
    assertTrue(Host.await(() -> ServerEndpoints.DKTV.equals(shadowOf(page).getLastLoadedUrl()), 20));
  }

  @Test public void playHandsTheRightPlayerItsExtrasAndTheResultsReachThePage() throws Exception {
    MainActivity main = Host.launch();
    JSONObject vod = Host.request("/api/play/vod", new JSONObject().put("type", 1).put("did", 101).put("episode", 0));
    JSONObject live = Host.request("/api/play/live", new JSONObject().put("id", "news-1"));
    Host.call(main, "play", vod.toString());
    // play is posted to the main looper, so Host.run lets it run before the started intent is
    // read.
    Host.run(0.01);
    Intent intent = shadowOf(main).getNextStartedActivityForResult().intent;
    assertEquals(NativeVodActivity.class.getName(), intent.getComponent().getClassName());
    assertEquals(vod.toString(), intent.getStringExtra("playback"));
    assertEquals("https://media.example", intent.getStringExtra("origin"));
    assertEquals(CookieManager.getInstance().getCookie("https://media.example"), intent.getStringExtra("cookie"));
    assertTrue(intent.getStringExtra("cookie").startsWith("dktv_session="));
    long sent = intent.getLongExtra("intentElapsedMs", 0);
    // The elapsed-clock stamp must be positive and no later than now.
    assertTrue(sent > 0 && sent <= SystemClock.elapsedRealtime());
    Host.call(main, "play", live.toString());
    Host.run(0.01);
    assertEquals(NativeLiveActivity.class.getName(),
        shadowOf(main).getNextStartedActivityForResult().intent.getComponent().getClassName());

    // Delivered under the request code play used, so onActivityResult turns it into a
    // player-result event.
    shadowOf(main).receiveResult(intent, Activity.RESULT_OK,
        new Intent().putExtra("handoffKey", vod.getString("streamKey")).putExtra("mode", "vod"));
    JSONObject result = Host.lastEvent(main);
    assertEquals("player-result", result.getString("type"));
    assertEquals(vod.getString("streamKey"), result.getString("handoffKey"));
    // Called directly in place of a player; the event reaches the page through runOnUiThread,
    // hence another Host.run.
    MainActivity.nativePlayerPipChanged(true, "live", live.getString("streamKey"));
    Host.run(0.01);
    JSONObject pip = Host.lastEvent(main);
    assertEquals("pip", pip.getString("type"));
    assertTrue(pip.getBoolean("inPip"));
    assertEquals("live", pip.getString("mode"));
    assertEquals(live.getString("streamKey"), pip.getString("handoffKey"));
    assertEquals(false, Host.call(main, "hasPlayer"));
  }

  @Test public void tvModeOverrideIsAppliedReadAndKeptAcrossARestart() throws Exception {
    ActivityController<MainActivity> first = Robolectric.buildActivity(MainActivity.class).setup();
    // With no saved override and a non-television UI mode the answer is false.
    assertEquals(false, Host.call(first.get(), "isTvMode"));
    Host.call(first.get(), "setTvMode", "true");
    assertEquals(true, Host.call(first.get(), "isTvMode"));
    // An unknown value leaves the true override in place.
    Host.call(first.get(), "setTvMode", "later");
    assertEquals(true, Host.call(first.get(), "isTvMode"));
    first.pause().stop().destroy();
    // The new activity reads the saved override in onCreate.
    MainActivity second = Robolectric.buildActivity(MainActivity.class).setup().get();
    assertEquals(true, Host.call(second, "isTvMode"));
    Host.call(second, "setTvMode", "false");
    assertEquals(false, Host.call(second, "isTvMode"));
  }
}
