/*
 * STAND-IN for the host's part, run under Robolectric (which stands in for Android): it signs in
 * to the stand-in server and puts the session cookie in CookieManager, starts MainActivity with
 * the launcher intent, finishes the page load and makes the page's bridge calls, starts the
 * activity that MainActivity asked for from its recorded intent and hands its result back, and
 * gives the device's part: fake H.264 and AAC decoders and a Surface for each player.
 */
package standin;

import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;
import android.graphics.SurfaceTexture;
import android.media.MediaCodecInfo;
import android.media.MediaFormat;
import android.os.Looper;
import android.view.Surface;
import android.view.View;
import android.view.ViewGroup;
import android.view.WindowManagerGlobal;
import android.webkit.CookieManager;
import android.webkit.WebView;
import android.widget.Button;
import android.widget.TextView;

import androidx.media3.common.Player;
import androidx.media3.exoplayer.ExoPlayer;
import androidx.media3.ui.PlayerView;

import java.io.ByteArrayOutputStream;
import java.io.InputStream;
import java.io.OutputStream;
import java.lang.reflect.Method;
import java.net.HttpURLConnection;
import java.net.URL;
import java.nio.ByteBuffer;
import java.nio.charset.StandardCharsets;
import java.time.Duration;
import java.util.ArrayList;
import java.util.Collections;
import java.util.IdentityHashMap;
import java.util.List;
import java.util.Set;
import java.util.function.BooleanSupplier;

import org.json.JSONObject;
import org.robolectric.Robolectric;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.MediaCodecInfoBuilder;
import org.robolectric.shadows.ShadowMediaCodec;
import org.robolectric.shadows.ShadowMediaCodecList;

import net.calmelia.torbox.MainActivity;

public final class Host {
  public static final String MEDIA = "https://media.example";
  private static final Set<Player> surfaced = Collections.newSetFromMap(new IdentityHashMap<>());

  private Host() {}

  /** The device's decoders, under the names of Android's own software codecs. */
  public static void device() {
    MediaFormat avc = MediaFormat.createVideoFormat("video/avc", 1920, 1080);
    MediaCodecInfo.CodecProfileLevel baseline = new MediaCodecInfo.CodecProfileLevel();
    baseline.profile = MediaCodecInfo.CodecProfileLevel.AVCProfileHigh;
    baseline.level = MediaCodecInfo.CodecProfileLevel.AVCLevel42;
    ShadowMediaCodecList.addCodec(MediaCodecInfoBuilder.newBuilder().setName("c2.android.avc.decoder")
        .setCapabilities(MediaCodecInfoBuilder.CodecCapabilitiesBuilder.newBuilder().setMediaFormat(avc)
            .setProfileLevels(new MediaCodecInfo.CodecProfileLevel[] { baseline })
            .setColorFormats(new int[] { MediaCodecInfo.CodecCapabilities.COLOR_FormatYUV420Flexible }).build())
        .build());
    ShadowMediaCodec.addDecoder("c2.android.avc.decoder", new ShadowMediaCodec.CodecConfig(512 * 1024, 512 * 1024,
        (input, output) -> copy(input, output, input.remaining())));
    MediaFormat aac = MediaFormat.createAudioFormat("audio/mp4a-latm", 44100, 2);
    MediaCodecInfo.CodecProfileLevel lc = new MediaCodecInfo.CodecProfileLevel();
    lc.profile = MediaCodecInfo.CodecProfileLevel.AACObjectLC;
    ShadowMediaCodecList.addCodec(MediaCodecInfoBuilder.newBuilder().setName("c2.android.aac.decoder")
        .setCapabilities(MediaCodecInfoBuilder.CodecCapabilitiesBuilder.newBuilder().setMediaFormat(aac)
            .setProfileLevels(new MediaCodecInfo.CodecProfileLevel[] { lc }).build())
        .build());
    ShadowMediaCodec.addDecoder("c2.android.aac.decoder", new ShadowMediaCodec.CodecConfig(64 * 1024, 64 * 1024,
        (input, output) -> { input.position(input.limit()); output.put(new byte[4096]); }));
  }

  private static void copy(ByteBuffer input, ByteBuffer output, int count) {
    byte[] bytes = new byte[Math.min(count, output.remaining())];
    input.get(bytes);
    output.put(bytes);
  }

  /** The page's sign-in: GET / on the page host, and its session cookie kept for the media origin. */
  public static String signIn() throws Exception {
    DktvStandIn.ensureStarted();
    HttpURLConnection connection = (HttpURLConnection) new URL("https://tv.streaming.example/").openConnection();
    String cookie = connection.getHeaderField("Set-Cookie").split(";")[0];
    connection.disconnect();
    CookieManager.getInstance().setCookie(MEDIA, cookie);
    return cookie;
  }

  /** A request the page makes to the media origin with the session cookie. */
  public static JSONObject request(String path, JSONObject body) throws Exception {
    HttpURLConnection connection = (HttpURLConnection) new URL(MEDIA + path).openConnection();
    connection.setRequestMethod("POST");
    connection.setRequestProperty("Cookie", CookieManager.getInstance().getCookie(MEDIA));
    connection.setDoOutput(true);
    try (OutputStream output = connection.getOutputStream()) { output.write(body.toString().getBytes(StandardCharsets.UTF_8)); }
    try (InputStream input = connection.getInputStream()) {
      return new JSONObject(new String(input.readAllBytes(), StandardCharsets.UTF_8));
    }
  }

  /** MainActivity as the launcher starts it, with its page loaded once the server is picked. */
  public static MainActivity launch() {
    ActivityController<MainActivity> controller = Robolectric.buildActivity(MainActivity.class,
        new Intent(Intent.ACTION_MAIN).addCategory(Intent.CATEGORY_LAUNCHER)).setup();
    MainActivity main = controller.get();
    WebView page = webView(main);
    await(() -> shadowOf(page).getLastLoadedUrl() != null, 20);
    String url = shadowOf(page).getLastLoadedUrl();
    if (url != null) shadowOf(page).getWebViewClient().onPageFinished(page, url);
    return main;
  }

  public static WebView webView(Activity activity) {
    return find(activity.getWindow().getDecorView(), WebView.class);
  }

  /** A call on the page's "SKMedia" object, made as the WebView makes it. */
  public static Object call(MainActivity main, String name, Object... arguments) throws Exception {
    Object bridge = shadowOf(webView(main)).getJavascriptInterface("SKMedia");
    for (Method method : bridge.getClass().getMethods()) {
      if (method.getName().equals(name) && method.getParameterCount() == arguments.length) {
        method.setAccessible(true);
        return method.invoke(bridge, arguments);
      }
    }
    throw new NoSuchMethodException(name);
  }

  /** The last event the page was sent, as its detail object. */
  public static JSONObject lastEvent(MainActivity main) throws Exception {
    String script = shadowOf(webView(main)).getLastEvaluatedJavascript();
    return script == null ? null : new JSONObject(script.substring(script.indexOf("{detail: ") + 9, script.lastIndexOf("})")));
  }

  /** Starts the activity that MainActivity asked for, from its recorded intent. */
  public static ActivityController<? extends Activity> startRequested(MainActivity main) {
    Intent intent = shadowOf(main).getNextStartedActivityForResult().intent;
    try {
      @SuppressWarnings("unchecked")
      Class<? extends Activity> type = (Class<? extends Activity>) Class.forName(intent.getComponent().getClassName());
      ActivityController<? extends Activity> player = Robolectric.buildActivity(type, intent).setup();
      run(0.01);
      return player;
    } catch (ClassNotFoundException missing) {
      throw new IllegalStateException(missing);
    }
  }

  /** Hands a finished player's result back to MainActivity. */
  public static void returnResult(MainActivity main, Activity player) {
    shadowOf(main).receiveResult(player.getIntent(), shadowOf(player).getResultCode(), shadowOf(player).getResultIntent());
  }

  /**
   * Runs the fake clock for the given seconds, giving each new player a Surface. Each 10 ms step
   * sleeps "standin.pace" ms of real time (2 by default; the launcher keeps to real time).
   */
  public static void run(double seconds) {
    for (long step = 0; step < Math.round(seconds * 100); step++) {
      for (View root : windows()) {
        PlayerView view = find(root, PlayerView.class);
        Player player = view == null ? null : view.getPlayer();
        if (player instanceof ExoPlayer && surfaced.add(player)) {
          ((ExoPlayer) player).setVideoSurface(new Surface(new SurfaceTexture(1)));
        }
      }
      shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(10));
      try { Thread.sleep(Long.getLong("standin.pace", 2)); } catch (InterruptedException stop) { Thread.currentThread().interrupt(); }
    }
  }

  /** Runs the clock until the condition holds, for at most the given seconds. */
  public static boolean until(BooleanSupplier condition, double seconds) {
    for (long step = 0; step < Math.round(seconds * 100); step++) {
      if (condition.getAsBoolean()) return true;
      run(0.01);
    }
    return condition.getAsBoolean();
  }

  /** Waits in real time, without moving the clock, for work done off the main thread. */
  public static boolean await(BooleanSupplier condition, double seconds) {
    long end = System.nanoTime() + Math.round(seconds * 1e9);
    while (!condition.getAsBoolean() && System.nanoTime() < end) {
      shadowOf(Looper.getMainLooper()).idle();
      try { Thread.sleep(5); } catch (InterruptedException stop) { Thread.currentThread().interrupt(); }
    }
    return condition.getAsBoolean();
  }

  public static List<View> windows() {
    return new ArrayList<>(WindowManagerGlobal.getInstance().getWindowViews());
  }

  /** The texts a person sees in every window, front window last. */
  public static List<String> texts() {
    List<String> texts = new ArrayList<>();
    for (View root : windows()) texts.addAll(texts(root));
    return texts;
  }

  public static List<String> texts(View root) {
    List<String> texts = new ArrayList<>();
    collect(root, texts);
    return texts;
  }

  private static void collect(View view, List<String> texts) {
    if (!view.isShown()) return;
    if (view instanceof TextView && ((TextView) view).getText().length() > 0) texts.add(((TextView) view).getText().toString());
    if (view instanceof ViewGroup) {
      for (int index = 0; index < ((ViewGroup) view).getChildCount(); index++) collect(((ViewGroup) view).getChildAt(index), texts);
    }
  }

  /** The first shown button with this text, in any window. */
  public static Button button(String text) {
    for (View root : windows()) {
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

  /** A person's press on the button with this text, once it shows. */
  public static void click(String text) {
    if (!until(() -> button(text) != null, 5)) throw new AssertionError("no button " + text);
    button(text).performClick();
    run(0.05);
  }

  public static <T extends View> T find(View view, Class<T> type) {
    if (type.isInstance(view)) return type.cast(view);
    if (view instanceof ViewGroup) {
      for (int index = 0; index < ((ViewGroup) view).getChildCount(); index++) {
        T found = find(((ViewGroup) view).getChildAt(index), type);
        if (found != null) return found;
      }
    }
    return null;
  }
}
