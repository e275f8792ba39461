/*
 * Runs the whole app from one activity: onCreate stacks a WebView under DktvBootstrapView, asks
 * ServerEndpoints for a base URL on the network executor and loads it on the main thread, and the
 * first onPageFinished removes the cover. Page calls enter through Bridge on a WebView thread.
 * Anything that touches views, the recognizer or the players moves to the main thread, either
 * posted through handler or, when the page needs an answer, run there and awaited by onMain.
 * Answers go back only through sendEvent, which must run on the main thread. Update pruning,
 * download and install run one job at a time on the updates executor, counted by updateJobs, and
 * the static active reference lets the native players reach the current instance.
 */
package net.calmelia.torbox;

import android.Manifest;
import android.app.Activity;
import android.app.PendingIntent;
import android.app.UiModeManager;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.pm.PackageInstaller;
import android.content.pm.PackageManager;
import android.content.res.Configuration;
import android.os.Bundle;
import android.os.Handler;
import android.os.Looper;
import android.os.SystemClock;
import android.speech.RecognitionListener;
import android.speech.RecognizerIntent;
import android.speech.SpeechRecognizer;
import android.util.Log;
import android.view.ViewGroup;
import android.webkit.CookieManager;
import android.webkit.JavascriptInterface;
import android.webkit.WebView;
import android.webkit.WebViewClient;
import android.widget.FrameLayout;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.InputStream;
import java.io.OutputStream;
import java.lang.ref.WeakReference;
import java.net.HttpURLConnection;
import java.net.URL;
import java.util.ArrayList;
import java.util.Collections;
import java.util.concurrent.Callable;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;
import java.util.concurrent.FutureTask;
import java.util.concurrent.atomic.AtomicInteger;

import org.json.JSONObject;

/**
 * The launcher. It shows the dkTV page in a WebView under the bootstrap cover, and its "SKMedia"
 * bridge hands playback to the native players and gives the page voice search, the TV-mode
 * override and self-update. Everything it tells the page arrives as one DOM event, "skmedia".
 */
public class MainActivity extends Activity {
  private static final String TAG = "SKMedia";
  /** The only origin both players accept. */
  private static final String MEDIA_ORIGIN = "https://media.example";
  /**
   * Request code for both native players; onActivityResult ignores results that carry any other
   * code.
   */
  private static final int PLAYER_REQUEST = 1;
  private static final int VOICE_PERMISSION_REQUEST = 2;
  /**
   * Preferences file for the TV-mode override only; setTvMode writes KEY_TV_MODE, onCreate reads
   * it, and nothing here removes it.
   */
  private static final String PREFS = "skmedia_main";
  private static final String KEY_TV_MODE = "tv_mode";
  /** Set in onCreate and cleared by the same instance's onDestroy, as NativePipActivity does. */
  private static WeakReference<MainActivity> active = new WeakReference<>(null);

  /**
   * Bound to the main looper; events, progress updates and voice timers all pass through it, and
   * onDestroy empties it so nothing queued reaches a destroyed WebView.
   */
  private final Handler handler = new Handler(Looper.getMainLooper());
  /**
   * A single thread used only by pickServer, so a retry's pick waits behind one still running.
   */
  private final ExecutorService network = Executors.newSingleThreadExecutor();
  /**
   * A single thread, so the startup prune and each installUpdate job run strictly in request
   * order; onDestroy only calls shutdown, which still lets already queued jobs run.
   */
  private final ExecutorService updates = Executors.newSingleThreadExecutor();
  private final TvModeOverride tvMode = new TvModeOverride();
  /** Update jobs asked for and not yet done; more than one means an earlier one still runs. */
  private final AtomicInteger updateJobs = new AtomicInteger();
  private WebView webView;
  /**
   * Non-null from onCreate until the first page finish; pickServer's result and retry treat null
   * as the page having already taken over.
   */
  private DktvBootstrapView bootstrap;
  private VoiceSearchSession voice;

  @Override protected void onCreate(Bundle savedInstanceState) {
    super.onCreate(savedInstanceState);
    // Published first, so a player reporting a picture-in-picture change finds this instance even
    // during setup.
    active = new WeakReference<>(this);
    SharedPreferences prefs = getSharedPreferences(PREFS, MODE_PRIVATE);
    // Applied only when a value was saved, so a missing key leaves tvMode as constructed instead
    // of forcing false.
    if (prefs.contains(KEY_TV_MODE)) tvMode.apply(prefs.getBoolean(KEY_TV_MODE, false));
    // Queued first on updates, so this prune with an empty keep set finishes before any later
    // installUpdate job starts.
    updates.execute(() -> UpdateArtifactPolicy.prune(updateRoots(), installedVersion(),
        Collections.emptySet(), System.currentTimeMillis()));
    // Voice timers run on the main looper, the same thread that starts and cancels the session,
    // and the session can withdraw them through remove.
    voice = new VoiceSearchSession(new VoiceSearchSession.Scheduler() {
      @Override public void after(Runnable task, long delayMs) { handler.postDelayed(task, delayMs); }
      @Override public void remove(Runnable task) { handler.removeCallbacks(task); }
    }, new VoiceSearchSession.Sink() {
      @Override public void partial(String requestId, String text) {
        sendEvent(event("voice-partial", "requestId", requestId, "text", text));
      }
      // A null text or error still appears in the event as JSON null, because event maps null
      // values to JSONObject.NULL.
      @Override public void done(String requestId, String text, String error) {
        sendEvent(event("voice-done", "requestId", requestId, "text", text, "error", error));
      }
    });

    FrameLayout root = new FrameLayout(this);
    root.setBackgroundColor(DktvBootstrapView.BACKGROUND);
    webView = new WebView(this);
    webView.getSettings().setJavaScriptEnabled(true);
    webView.getSettings().setDomStorageEnabled(true);
    webView.getSettings().setMediaPlaybackRequiresUserGesture(false);
    CookieManager.getInstance().setAcceptCookie(true);
    // play and download both take their Cookie value from this CookieManager, so cookies the page
    // receives, third-party ones included, must be stored here to reach the players and the update
    // request.
    CookieManager.getInstance().setAcceptThirdPartyCookies(webView, true);
    webView.setWebViewClient(new WebViewClient() {
      // Runs on every page finish; only the first finds a cover to dismiss, and clearing the field
      // turns later finishes and late server picks into no-ops.
      @Override public void onPageFinished(WebView view, String url) {
        if (bootstrap != null) bootstrap.dismiss();
        bootstrap = null;
      }
    });
    // The page calls this object's methods on a WebView background thread, not on the main thread.
    webView.addJavascriptInterface(new Bridge(), "SKMedia");
    root.addView(webView, new FrameLayout.LayoutParams(
        ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.MATCH_PARENT));
    bootstrap = new DktvBootstrapView(this, this::retry);
    root.addView(bootstrap, new FrameLayout.LayoutParams(
        ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.MATCH_PARENT));
    setContentView(root);
    webView.requestFocus();
    // Posted through the cover, so it runs once the cover is attached and its failure stays shown.
    bootstrap.post(this::pickServer);
  }

  /** Finds a healthy server on a worker; the page loads there, or the cover shows its failure. */
  private void pickServer() {
    network.execute(() -> {
      // Blocks this worker until a base URL or null comes back.
      String base = ServerEndpoints.pickBest(this, 8000);
      handler.post(() -> {
        // Drops the answer when the activity is gone or the page has already loaded, for example a
        // slow pick that returns after a retry's pick succeeded.
        if (isDestroyed() || bootstrap == null) return;
        if (base == null) bootstrap.showFailure();
        else webView.loadUrl(base);
      });
    });
  }

  private void retry() {
    if (bootstrap == null) return;
    bootstrap.restart();
    pickServer();
  }

  /** Called by NativePipActivity on every picture-in-picture entry and exit. */
  static void nativePlayerPipChanged(boolean inPip, String mode, String handoffKey) {
    // With no live instance the change is dropped; runOnUiThread is needed because sendEvent runs
    // only on the main thread and the caller's thread is not fixed.
    MainActivity current = active.get();
    if (current != null) current.runOnUiThread(() -> current.sendEvent(
        event("pip", "inPip", inPip, "mode", mode, "handoffKey", handoffKey)));
  }

  @Override protected void onActivityResult(int requestCode, int resultCode, Intent data) {
    super.onActivityResult(requestCode, resultCode, data);
    // A player that finishes without result data sends nothing to the page.
    if (requestCode != PLAYER_REQUEST || data == null) return;
    sendEvent(event("player-result", "handoffKey", data.getStringExtra("handoffKey"),
        "mode", data.getStringExtra("mode")));
  }

  private void play(String playback) {
    String mode = "";
    // Malformed JSON or a missing mode leaves mode empty and sends the payload to the VOD player;
    // only a mode of exactly "live" selects NativeLiveActivity.
    try { mode = new JSONObject(playback).optString("mode"); } catch (Exception ignored) {}
    // The cookie extra is null when the store holds none for MEDIA_ORIGIN, and intentElapsedMs is
    // the monotonic elapsed clock read at hand-off.
    Intent intent = new Intent(this, "live".equals(mode) ? NativeLiveActivity.class : NativeVodActivity.class)
        .putExtra("playback", playback)
        .putExtra("origin", MEDIA_ORIGIN)
        .putExtra("cookie", CookieManager.getInstance().getCookie(MEDIA_ORIGIN))
        .putExtra("intentElapsedMs", SystemClock.elapsedRealtime());
    startActivityForResult(intent, PLAYER_REQUEST);
  }

  private boolean tvModeNow() {
    UiModeManager uiMode = (UiModeManager) getSystemService(Context.UI_MODE_SERVICE);
    // A null UiModeManager counts as a non-television device before the override is applied.
    return tvMode.resolve(uiMode != null &&
        uiMode.getCurrentModeType() == Configuration.UI_MODE_TYPE_TELEVISION);
  }

  private void setTvMode(String value) {
    // Only the exact strings "true" and "false" give a value; any other string, null included, is
    // passed to apply as null.
    tvMode.apply("true".equals(value) ? Boolean.TRUE : "false".equals(value) ? Boolean.FALSE : null);
    Boolean saved = tvMode.savedValue();
    // Preferences change only when savedValue is non-null, so no call here deletes a saved
    // override.
    if (saved != null) getSharedPreferences(PREFS, MODE_PRIVATE).edit().putBoolean(KEY_TV_MODE, saved).apply();
  }

  private boolean startVoiceSearch(String requestId) {
    // Without RECORD_AUDIO the request is answered at once with an insufficient-permissions
    // voice-done event and false; the permission prompt runs on its own, so a search after
    // granting is a new call.
    if (checkSelfPermission(Manifest.permission.RECORD_AUDIO) != PackageManager.PERMISSION_GRANTED) {
      requestPermissions(new String[] { Manifest.permission.RECORD_AUDIO }, VOICE_PERMISSION_REQUEST);
      sendEvent(event("voice-done", "requestId", requestId, "text", "", "error", "insufficient-permissions"));
      return false;
    }
    // Each start gets a fresh engine whose recognizer is created right here, on the main thread
    // where onMain runs this method, as Android requires for SpeechRecognizer.
    return voice.start(requestId, new SpeechEngine());
  }

  /** A SpeechRecognizer made on the main thread, reporting its first hypothesis. */
  private final class SpeechEngine implements VoiceSearchSession.Engine, RecognitionListener {
    private final SpeechRecognizer recognizer = SpeechRecognizer.createSpeechRecognizer(MainActivity.this);
    private VoiceSearchSession.Listener listener;

    @Override public void start(VoiceSearchSession.Listener listener) {
      // The listener is stored before startListening, so the first callback already has somewhere
      // to go.
      this.listener = listener;
      recognizer.setRecognitionListener(this);
      recognizer.startListening(new Intent(RecognizerIntent.ACTION_RECOGNIZE_SPEECH)
          .putExtra(RecognizerIntent.EXTRA_LANGUAGE_MODEL, RecognizerIntent.LANGUAGE_MODEL_FREE_FORM)
          .putExtra(RecognizerIntent.EXTRA_PARTIAL_RESULTS, true));
    }

    /**
     * cancel and then destroy release the recognizer; startVoiceSearch always passes a new engine,
     * so a closed one is never started again.
     */
    @Override public void close() {
      recognizer.cancel();
      recognizer.destroy();
    }

    @Override public void onPartialResults(Bundle results) { listener.partial(first(results)); }
    @Override public void onResults(Bundle results) { listener.result(first(results)); }
    @Override public void onError(int error) { listener.error(errorName(error)); }
    @Override public void onReadyForSpeech(Bundle params) {}
    @Override public void onBeginningOfSpeech() {}
    @Override public void onRmsChanged(float rmsdB) {}
    @Override public void onBufferReceived(byte[] buffer) {}
    @Override public void onEndOfSpeech() {}
    @Override public void onEvent(int eventType, Bundle params) {}
  }

  private static String first(Bundle results) {
    // A null bundle, a missing list and an empty list all give the empty string.
    ArrayList<String> texts = results == null ? null :
        results.getStringArrayList(SpeechRecognizer.RESULTS_RECOGNITION);
    return texts == null || texts.isEmpty() ? "" : texts.get(0);
  }

  private static String errorName(int error) {
    switch (error) {
      case SpeechRecognizer.ERROR_NETWORK_TIMEOUT: return "network-timeout";
      case SpeechRecognizer.ERROR_NETWORK: return "network";
      case SpeechRecognizer.ERROR_AUDIO: return "audio-capture";
      case SpeechRecognizer.ERROR_SERVER: return "server";
      case SpeechRecognizer.ERROR_CLIENT: return "client";
      case SpeechRecognizer.ERROR_SPEECH_TIMEOUT: return "no-speech";
      case SpeechRecognizer.ERROR_NO_MATCH: return "no-match";
      case SpeechRecognizer.ERROR_RECOGNIZER_BUSY: return "busy";
      case SpeechRecognizer.ERROR_INSUFFICIENT_PERMISSIONS: return "insufficient-permissions";
      // Codes outside the list keep their number, so code n becomes "error-n".
      default: return "error-" + error;
    }
  }

  /**
   * getExternalCacheDir returns null when external storage is unavailable, so the second root can
   * be null.
   */
  private File[] updateRoots() { return new File[] { getCacheDir(), getExternalCacheDir() }; }

  private int installedVersion() {
    // The long version code is cast to int, which keeps only its low 32 bits; a missing package
    // reports 0.
    try { return (int) getPackageManager().getPackageInfo(getPackageName(), 0).getLongVersionCode(); }
    catch (PackageManager.NameNotFoundException missing) { return 0; }
  }

  /**
   * Downloads the offered APK under its versioned name, then hands it to PackageInstaller only when
   * UpdateInstallPolicy allows; otherwise the page is told why nothing was installed.
   */
  private void installUpdate(String url, int versionCode, String setting) {
    // Counted on the calling thread before queueing. A first request moves 0 to 1 and is not in
    // progress. A second request made before the first job's finally runs sees 1, so it is refused
    // as update-in-progress even if the first job has ended by the time the second runs.
    boolean inProgress = updateJobs.getAndIncrement() > 0;
    updates.execute(() -> {
      try {
        // Version 42, for example, downloads to skmedia-update-vc42.apk in the internal cache and
        // overwrites any earlier file of that name.
        File apk = new File(getCacheDir(), "skmedia-update-vc" + versionCode + ".apk");
        // The target path is the only one kept out of this prune, which also gets the installed
        // version and the current time.
        UpdateArtifactPolicy.prune(updateRoots(), installedVersion(),
            Collections.singleton(apk.getAbsolutePath()), System.currentTimeMillis());
        download(url, apk);
        PackageManager packages = getPackageManager();
        boolean enabled = packages.canRequestPackageInstalls();
        // Any install session this app still owns counts as pending.
        boolean pendingMarker = !packages.getPackageInstaller().getMySessions().isEmpty();
        if (!UpdateInstallPolicy.mayInstall(enabled, inProgress, pendingMarker, setting)) {
          // The reason is chosen here by checking permission, then an earlier job, then a pending
          // session; when all three pass, the refusal is reported as updates-paused.
          String reason = !enabled ? "install-not-allowed" : inProgress ? "update-in-progress" :
              pendingMarker ? "install-pending" : "updates-paused";
          handler.post(() -> sendEvent(event("update-refused", "versionCode", versionCode, "reason", reason)));
          return;
        }
        commitInstall(packages.getPackageInstaller(), apk);
      } catch (Exception failure) {
        Log.w(TAG, "Update failed", failure);
        handler.post(() -> sendEvent(event("update-failed", "versionCode", versionCode,
            "reason", String.valueOf(failure.getMessage()))));
      } finally {
        // Sits in finally so refusals and failures also release their count; without it every
        // later request would look in progress.
        updateJobs.decrementAndGet();
      }
    });
  }

  private void download(String url, File target) throws Exception {
    // Sends the page's cookies for the URL, gives up after 15 s to connect or 60 s between reads,
    // and treats any status but 200 as a failure, such as "HTTP 404".
    HttpURLConnection connection = (HttpURLConnection) new URL(url).openConnection();
    try {
      String cookie = CookieManager.getInstance().getCookie(url);
      if (cookie != null) connection.setRequestProperty("Cookie", cookie);
      connection.setConnectTimeout(15000);
      connection.setReadTimeout(60000);
      if (connection.getResponseCode() != 200) throw new Exception("HTTP " + connection.getResponseCode());
      // HttpURLConnection gives -1 for an unknown length; bytes then never equals total, so the
      // completion flag stays false.
      long total = connection.getContentLengthLong();
      long bytes = 0;
      // -1 matches no percent, so the first buffer always posts.
      int posted = -1;
      try (InputStream input = connection.getInputStream(); OutputStream output = new FileOutputStream(target)) {
        byte[] buffer = new byte[65536];
        for (int read; (read = input.read(buffer)) != -1;) {
          output.write(buffer, 0, read);
          bytes += read;
          // The page hears each new whole percent, not every buffer.
          int percent = LoadingProgress.percent(bytes, total, bytes == total);
          if (percent == posted) continue;
          posted = percent;
          // Carries this buffer's byte count and the total to the main thread, where
          // updateProgress computes the same percent again for the event.
          handler.post(new UpdateProgressRunnable(this, bytes, total));
        }
      }
    } finally {
      connection.disconnect();
    }
  }

  private void commitInstall(PackageInstaller installer, File apk) throws Exception {
    // A full-install session; its id also serves as the PendingIntent request code, so each
    // session gets its own broadcast.
    int sessionId = installer.createSession(
        new PackageInstaller.SessionParams(PackageInstaller.SessionParams.MODE_FULL_INSTALL));
    try (PackageInstaller.Session session = installer.openSession(sessionId)) {
      try (InputStream input = new FileInputStream(apk);
           OutputStream output = session.openWrite(apk.getName(), 0, apk.length())) {
        byte[] buffer = new byte[65536];
        for (int read; (read = input.read(buffer)) != -1;) output.write(buffer, 0, read);
        // Synced before the stream closes and before commit, so the installer reads the whole APK.
        session.fsync(output);
      }
      Intent result = new Intent(InstallResultReceiver.ACTION).setClass(this, InstallResultReceiver.class);
      // FLAG_MUTABLE lets PackageInstaller add its status extras to the broadcast that
      // InstallResultReceiver gets; the try-with-resources closes the session only after this
      // commit.
      session.commit(PendingIntent.getBroadcast(this, sessionId, result,
          PendingIntent.FLAG_UPDATE_CURRENT | PendingIntent.FLAG_MUTABLE).getIntentSender());
    }
  }

  /** The body of UpdateProgressRunnable: the update download's bytes and total. */
  static void dispatchUpdateProgress(MainActivity activity, long bytes, long total) {
    activity.updateProgress(bytes, total);
  }

  private void updateProgress(long bytes, long total) {
    sendEvent(event("update-progress", "bytes", bytes, "total", total,
        "percent", LoadingProgress.percent(bytes, total, bytes == total)));
  }

  /**
   * Reads the pairs as key, value, key, value. A trailing key with no value is skipped, so ("a",
   * 1, "b") gives only type and a. A null value becomes JSONObject.NULL, so its key still appears.
   * A non-String key or a value JSONObject rejects throws, and the catch returns what was built up
   * to that point.
   */
  private static JSONObject event(String type, Object... pairs) {
    JSONObject detail = new JSONObject();
    try {
      detail.put("type", type);
      for (int index = 0; index + 1 < pairs.length; index += 2) {
        detail.put((String) pairs[index], pairs[index + 1] == null ? JSONObject.NULL : pairs[index + 1]);
      }
    } catch (Exception ignored) {}
    return detail;
  }

  /** Main thread only. */
  private void sendEvent(JSONObject detail) {
    if (webView == null || isDestroyed()) return;
    // The JSON text is inlined as a JavaScript object literal; events after onDestroy are dropped.
    webView.evaluateJavascript(
        "window.dispatchEvent(new CustomEvent('skmedia', {detail: " + detail + "}));", null);
  }

  /** Runs a bridge call on the main thread and waits for its answer. */
  private <T> T onMain(Callable<T> task) {
    FutureTask<T> future = new FutureTask<>(task);
    // On the main thread the task runs inline, because posting it and then waiting there would
    // block the very thread that has to run it.
    if (Looper.myLooper() == Looper.getMainLooper()) future.run();
    else handler.post(future);
    // An exception inside the task or an interrupt while waiting returns null, which the
    // startVoiceSearch bridge method reads as false.
    try { return future.get(); } catch (Exception failure) { return null; }
  }

  /** The page's "SKMedia" object; its calls arrive on a WebView thread. */
  final class Bridge {
    @JavascriptInterface public void play(String playback) { handler.post(() -> MainActivity.this.play(playback)); }
    @JavascriptInterface public void closePlayer() { NativePipActivity.closePlayer(); }
    @JavascriptInterface public boolean hasPlayer() { return NativePipActivity.hasPlayer(); }
    @JavascriptInterface public boolean hasPip() { return NativePipActivity.hasPip(); }
    @JavascriptInterface public boolean isTvMode() { return tvModeNow(); }
    @JavascriptInterface public void setTvMode(String value) { MainActivity.this.setTvMode(value); }
    /**
     * Blocks the bridge thread until the main thread has started or refused the session, so the
     * page gets a real boolean.
     */
    @JavascriptInterface public boolean startVoiceSearch(String requestId) {
      return Boolean.TRUE.equals(onMain(() -> MainActivity.this.startVoiceSearch(requestId)));
    }
    /**
     * Posted and not awaited, so the page gets no answer from this call.
     */
    @JavascriptInterface public void cancelVoiceSearch(String code) { handler.post(() -> voice.cancel(code)); }
    @JavascriptInterface public void installUpdate(String url, int versionCode, String setting) {
      // Queued straight from the bridge thread; updateJobs is atomic, so requests from any thread
      // are counted.
      MainActivity.this.installUpdate(url, versionCode, setting);
    }
  }

  @Override protected void onDestroy() {
    // Cleared only if it still points here, so a newer activity that registered first keeps its
    // place.
    if (active.get() == this) active.clear();
    // Stops recognition first; the next line then drops whatever the session or anything else left
    // queued on the handler.
    voice.cancel("aborted");
    handler.removeCallbacksAndMessages(null);
    network.shutdownNow();
    updates.shutdown();
    if (webView != null) webView.destroy();
    // With the field null, any later sendEvent returns at once.
    webView = null;
    super.onDestroy();
  }
}
