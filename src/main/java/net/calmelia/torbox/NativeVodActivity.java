/*
 * Plays one on-demand video or series episode full screen in an ExoPlayer and talks to the server
 * through cookie-carrying JSON POSTs for sessions, progress, metrics, buffering reserves and
 * facts. onCreate validates the intent payload, builds the views, creates the player and calls
 * playCurrent. From then on, player listeners and a one-second tick drive first-frame handling,
 * error recovery, the switch to a server-made HLS "compatible" stream, and the up-next,
 * still-watching and caught-up prompts. UI state lives in fields changed on the main thread.
 * Executors do the network work and post results back through handler, which drops them once
 * playback, player or startupFailureGeneration has moved on.
 */
package net.calmelia.torbox;

import android.animation.ObjectAnimator;
import android.app.ActivityManager;
import android.app.AlertDialog;
import android.content.Context;
import android.content.SharedPreferences;
import android.content.res.ColorStateList;
import android.graphics.Color;
import android.graphics.Typeface;
import android.graphics.drawable.AnimationDrawable;
import android.graphics.drawable.ColorDrawable;
import android.graphics.drawable.GradientDrawable;
import android.graphics.drawable.StateListDrawable;
import android.os.Build;
import android.os.Bundle;
import android.os.Handler;
import android.os.Looper;
import android.os.SystemClock;
import android.text.TextUtils;
import android.util.Log;
import android.view.Gravity;
import android.view.KeyEvent;
import android.view.View;
import android.view.ViewGroup;
import android.view.ViewTreeObserver;
import android.view.WindowManager;
import android.widget.Button;
import android.widget.FrameLayout;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ProgressBar;
import android.widget.ScrollView;
import android.widget.SeekBar;
import android.widget.TextView;
import android.widget.Toast;

import androidx.media3.common.C;
import androidx.media3.common.Format;
import androidx.media3.common.MediaItem;
import androidx.media3.common.MimeTypes;
import androidx.media3.common.PlaybackException;
import androidx.media3.common.Player;
import androidx.media3.common.Timeline;
import androidx.media3.common.VideoSize;
import androidx.media3.datasource.DataSource;
import androidx.media3.datasource.DataSpec;
import androidx.media3.datasource.DefaultHttpDataSource;
import androidx.media3.datasource.HttpDataSource;
import androidx.media3.datasource.TransferListener;
import androidx.media3.exoplayer.DecoderReuseEvaluation;
import androidx.media3.exoplayer.DefaultLoadControl;
import androidx.media3.exoplayer.DefaultRenderersFactory;
import androidx.media3.exoplayer.ExoPlayer;
import androidx.media3.exoplayer.analytics.AnalyticsListener;
import androidx.media3.exoplayer.hls.HlsMediaSource;
import androidx.media3.exoplayer.hls.playlist.DefaultHlsPlaylistTracker;
import androidx.media3.exoplayer.mediacodec.MediaCodecInfo;
import androidx.media3.exoplayer.mediacodec.MediaCodecSelector;
import androidx.media3.exoplayer.source.DefaultMediaSourceFactory;
import androidx.media3.exoplayer.upstream.DefaultBandwidthMeter;
import androidx.media3.ui.PlayerView;
import androidx.media3.ui.TimeBar;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.SocketTimeoutException;
import java.net.URL;
import java.net.URLEncoder;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.Collections;
import java.util.List;
import java.util.Locale;
import java.util.concurrent.ArrayBlockingQueue;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;
import java.util.concurrent.ThreadPoolExecutor;
import java.util.concurrent.TimeUnit;
import java.util.concurrent.atomic.AtomicLong;

import org.json.JSONArray;
import org.json.JSONObject;

/**
 * Methods called here but not declared in this class, such as keepPlayingInPip, enterNativePip and
 * connectNativeMediaSession, come from NativePipActivity. The protected overrides near the end
 * answer its picture-in-picture and back-key hooks.
 */
public class NativeVodActivity extends NativePipActivity {
  /**
   * Length of the up-next countdown. upNextTick takes one off each second, so playNext runs about
   * ten seconds after showUpNext unless the card is cancelled or hidden first.
   */
  private static final int UP_NEXT_SECONDS = 10;
  /**
   * checkStartDeadline re-posts itself at this interval for as long as the start deadline stays
   * armed and no frame has rendered.
   */
  private static final long START_DEADLINE_CHECK_MS = 1000L;

  /**
   * Every Runnable field and every background result is posted to this main-looper handler, so the
   * UI fields below change only on the main thread.
   */
  private final Handler handler = new Handler(Looper.getMainLooper());
  /**
   * Serial queue for progress reports and control work such as playNext; failures inside its tasks
   * are logged here rather than rethrown. onDestroy closes it with one final task.
   */
  private final PlaybackTaskQueue network = new PlaybackTaskQueue((failure) ->
      Log.w("dkTV Native VOD", "Playback request failed", failure));
  /**
   * One worker with a bounded queue of eight; DiscardPolicy silently drops a metric when eight are
   * already waiting, so a burst of events cannot block the caller or grow memory.
   */
  private final ExecutorService metricsNetwork = new ThreadPoolExecutor(
      1, 1, 0L, TimeUnit.MILLISECONDS,
      new ArrayBlockingQueue<>(8), new ThreadPoolExecutor.DiscardPolicy());
  /**
   * Separate executors keep a slow reserve poll, fact fetch or info lookup from queuing behind a
   * session recovery or compatible-stream request on recoveryNetwork.
   */
  private final ExecutorService recoveryNetwork = Executors.newSingleThreadExecutor();
  private final ExecutorService reserveNetwork = Executors.newSingleThreadExecutor();
  private final ExecutorService factsNetwork = Executors.newSingleThreadExecutor();
  /**
   * Two threads let the title-detail and episode-name lookups for one info dialog run at the same
   * time.
   */
  private final ExecutorService infoNetwork = Executors.newFixedThreadPool(2);
  /**
   * "type:did" key of the title whose infoEpisodeNames and infoTitleDetail are cached;
   * prepareInfoCache clears both when the key changes.
   */
  private String infoCacheTitle = "";
  /**
   * Key of the title warmEpisodeLabels is fetching, so a second call for the same title does
   * nothing until the result is posted back and the key cleared.
   */
  private String labelLoadingTitle = "";
  /**
   * Running total of network bytes seen by loadingTransfer across every data source. It is never
   * reset; StartupDeadlinePolicy and LoadingProgress are handed the current total and work from
   * that.
   */
  private final AtomicLong loadingBytes = new AtomicLong();
  private final LoadingProgress loadingProgress = new LoadingProgress();
  /**
   * Attached to every HTTP data source factory built here. It runs on loader threads, which is why
   * the values it writes are atomic or volatile. Cache or local reads (isNetwork false) are
   * ignored.
   */
  private final TransferListener loadingTransfer = new TransferListener() {
    @Override public void onTransferInitializing(DataSource source, DataSpec dataSpec,
        boolean isNetwork) {}

    @Override public void onTransferStart(DataSource source, DataSpec dataSpec,
        boolean isNetwork) {
      if (isNetwork) loadingTransferSeen = true;
    }

    @Override public void onBytesTransferred(DataSource source, DataSpec dataSpec,
        boolean isNetwork, int bytesTransferred) {
      if (isNetwork) {
        loadingBytes.addAndGet(bytesTransferred);
        lastLoadingByteMs = SystemClock.elapsedRealtime();
      }
    }

    @Override public void onTransferEnd(DataSource source, DataSpec dataSpec,
        boolean isNetwork) {}
  };

  private PlayerView playerView;
  private PlaybackStatusView playbackStatus;
  private LinearLayout heading;
  private TextView titleView;
  private TextView remainingTime;
  private Button nextButton;
  private Button infoButton;
  private FrameLayout loadingOverlay;
  private CtsvLoadingView ctsvLoadingView;
  private BathroomLoadingView bathroomLoadingView;
  private LinearLayout compatibleControls;
  private SeekBar compatibleSeekBar;
  private TextView compatibleTime;
  private Button compatiblePlayPause;
  private Button compatibleNextButton;
  private Button compatibleInfoButton;
  private Button compatibleCaptionsButton;
  private View compatibleForwardButton;
  /**
   * Set while updateCompatibleControls moves the seek bar itself, so the change listener does not
   * turn that move into a pending seek.
   */
  private boolean updatingCompatibleSeekBar;
  private LinearLayout nextEpisodeOverlay;
  private TextView nextEpisodeTitle;
  private TextView nextEpisodeSynopsis;
  private TextView nextEpisodeStatus;
  private LinearLayout stillConnectingActions;
  private Button keepWaitingButton;
  private LinearLayout upNextCard;
  private TextView upNextTitle;
  private TextView upNextCountdown;
  private Button upNextPlayNow;
  /**
   * Seconds still shown on the up-next card; set from UP_NEXT_SECONDS by showUpNext and counted
   * down by upNextTick.
   */
  private int upNextSecondsLeft;
  private FrameLayout factOverlay;
  private TextView factCategory;
  private TextView factText;
  private TextView factFooter;
  private ObjectAnimator cameoTravel;
  private AnimationDrawable cameoFrames;
  private ExoPlayer player;
  /**
   * Current session payload from the intent or from /api/play/vod. It is replaced by reference
   * when the next episode or a recovered session arrives, and background tasks compare their
   * captured copy with it to drop stale results.
   */
  private volatile JSONObject playback;
  private String origin;
  private String cookie;
  /**
   * Volatile because recovery loops and queued tasks read it off the main thread to stop early.
   */
  private volatile boolean destroyed;
  /**
   * Cleared whenever a new stream is prepared and set by onRenderedFirstFrame; controls, facts,
   * pause tracking and picture-in-picture all wait for it.
   */
  private boolean firstFrameSeen;
  /**
   * Wall-clock time of the last user action; once two hours pass without input, the end of an
   * episode shows the still-watching dialog instead of up-next.
   */
  private long lastInputMs;
  /**
   * Bumped when a startup timeout fires. Retries and recoveries capture it and stop when it no
   * longer matches, so work started before the timeout cannot restart playback behind the failure
   * dialog.
   */
  private volatile int startupFailureGeneration;
  private boolean stillConnectingShown;
  private boolean factVisible;
  private boolean factLoading;
  /**
   * Key codes whose key-up dispatchKeyEvent must swallow because their key-down was already used;
   * -1 means none.
   */
  private int dismissedFactKey = -1;
  private int consumedControlKey = -1;
  private String displayTheme = "dark";
  private boolean loadingNext;
  private boolean nextEpisodeStarting;
  private boolean switchingCompatibleVideo;
  private boolean recovering;
  private boolean validatingResume;
  private boolean stalePlayback;
  /**
   * Elapsed time when the user paused, or 0 when no pause is being timed. onPlayWhenReadyChanged
   * uses the gap to decide whether the session must be checked before resuming.
   */
  private long pausedAtElapsedMs;
  private long lastPositionMs;
  private long lastRecoveryMs;
  private int recoveryAttempts;
  private int localRetryAttempts;
  private int decoderRecoveryAttempts;
  /**
   * Elapsed time of the last unforced local checkpoint, used with LOCAL_CHECKPOINT_INTERVAL_MS to
   * throttle writes; playCurrent resets it to 0.
   */
  private long lastLocalCheckpointMs;
  private boolean backgrounded;
  private boolean screenAwake;
  /**
   * Elapsed time when the loading status first appeared, or 0 while hidden; after four seconds the
   * status view is told to show more than the percentage.
   */
  private long loadingSinceMs;
  private long stallWindowSinceMs;
  /**
   * Elapsed time since the compatible stream started needing more data, or 0 when it does not.
   * PacedHlsPlaylistTracker reads it through a supplier on a player thread, hence volatile.
   */
  private volatile long compatibleDataNeededSinceMs;
  private volatile long lastLoadingByteMs;
  /**
   * Whether playback is held for a server-side download-ahead reserve and whether it may resume by
   * itself. finishSourceReserve and the pause hooks update it.
   */
  private final ReserveWaitState reserveWait = new ReserveWaitState();
  /**
   * Last reserve response; while a reserve is held, updateBufferingHandling shows its percent,
   * speed and wait estimate.
   */
  private JSONObject reservePlan;
  /**
   * streamKey the reserve fields belong to; playCurrent clears all reserve state when a payload
   * arrives with a different key.
   */
  private String reserveStreamKey = "";
  private long reservePositionMs;
  private boolean reserveInFlight;
  private long reserveNextPoll;
  /**
   * Bumped whenever the reserve ends or the stream changes, so a poll that was already in flight
   * ignores its response.
   */
  private long reserveGeneration;
  /**
   * Elapsed time until which reserve polling is skipped; set one minute ahead when the user
   * chooses to play without waiting.
   */
  private long reserveBypassUntil;
  private AlertDialog reserveDialog;
  /**
   * Lower-cased account from the payload, or a session-based fallback; part of every local
   * checkpoint key.
   */
  private String resumeAccount = "";
  private final StartupDeadlinePolicy startDeadline = new StartupDeadlinePolicy();
  /**
   * Kept as one instance so handler.removeCallbacks can cancel the pending deadline check.
   */
  private final Runnable nextEpisodeStartTimeout = this::checkStartDeadline;

  /**
   * Removes any pending check first so only one check chain runs. The policy is started with the
   * current byte total, so later evaluations can tell whether data has arrived since this point.
   */
  private void armStartDeadline() {
    handler.removeCallbacks(nextEpisodeStartTimeout);
    startDeadline.start(SystemClock.elapsedRealtime(), loadingBytes.get());
    setStillConnecting(false);
    handler.postDelayed(nextEpisodeStartTimeout, START_DEADLINE_CHECK_MS);
  }

  /**
   * Also hides the still-connecting actions, so a cancelled deadline never leaves the Keep waiting
   * prompt on screen.
   */
  private void cancelStartDeadline() {
    startDeadline.cancel();
    handler.removeCallbacks(nextEpisodeStartTimeout);
    setStillConnecting(false);
  }

  /**
   * Runs once a second until a frame renders or the deadline is cancelled. EXPIRED ends the start
   * attempt; STILL_CONNECTING shows the Keep waiting and Back actions; any other state hides them
   * and keeps checking.
   */
  private void checkStartDeadline() {
    if (destroyed || isFinishing() || player == null || firstFrameSeen ||
        !startDeadline.isActive()) return;
    int state = startDeadline.evaluate(SystemClock.elapsedRealtime(), loadingBytes.get());
    if (state == StartupDeadlinePolicy.EXPIRED) {
      onNextEpisodeStartTimeout();
      return;
    }
    // The buffering metric goes out only on the change into the still-connecting state, because
    // stillConnectingShown is still false at this point on that first check.
    boolean connecting = state == StartupDeadlinePolicy.STILL_CONNECTING;
    if (connecting && !stillConnectingShown) {
      sendMetric("buffering", 45000L, "source_wait");
    }
    setStillConnecting(connecting);
    handler.postDelayed(nextEpisodeStartTimeout, START_DEADLINE_CHECK_MS);
  }

  /**
   * Does nothing before the overlay exists or when the value is unchanged, so the once-a-second
   * calls do not keep pulling focus. Showing moves focus to Keep waiting; hiding hands focus back
   * to the player only when the actions held it.
   */
  private void setStillConnecting(boolean value) {
    if (stillConnectingActions == null || value == stillConnectingShown) return;
    stillConnectingShown = value;
    nextEpisodeStatus.setText(value ? "Still connecting…" : "Next Episode is loading...");
    stillConnectingActions.setVisibility(value ? View.VISIBLE : View.GONE);
    if (value) {
      updateNextEpisodeOverlay();
      keepWaitingButton.requestFocus();
    } else if (playerView != null && stillConnectingActions.hasFocus()) {
      playerView.requestFocus();
    }
  }

  /**
   * Ends a start attempt that ran out of time before the first frame. The generation bump makes
   * pending retries and recoveries give up. The player is then stopped and the failure dialog is
   * shown with the best known resume position.
   */
  private void onNextEpisodeStartTimeout() {
    if (destroyed || isFinishing() || player == null || firstFrameSeen) return;
    startupFailureGeneration++;
    cancelStartDeadline();
    failureCode = "startup_timeout";
    failureReason = NativeVodRecovery.REASON_SLOW_SOURCE;
    long resumeMs = NativeVodRecovery.resumePosition(playbackPositionMs(), lastPositionMs);
    player.stop();
    showPlaybackFailure(resumeMs);
  }
  /**
   * Start of the current ten-second dropped-frame window and the frames dropped inside it;
   * onDroppedVideoFrames resets both when the window runs out.
   */
  private long droppedFrameWindowMs;
  private int recentDroppedFrames;
  /**
   * Stalls of eight seconds or more inside the two-minute window that starts at
   * stallWindowSinceMs; a second one switches a standalone source to compatible playback.
   */
  private int recentLongStalls;
  /**
   * Outstanding detail requests for the open info dialog; the loading row stays visible while it
   * is above zero, and showInfo resets it for each new dialog.
   */
  private int infoPending;
  private String failureCode = "";
  private AlertDialog infoDialog;
  private AlertDialog playbackFailureDialog;
  private AlertDialog stillWatchingDialog;
  private AlertDialog caughtUpDialog;
  /**
   * Elapsed time at which the current start attempt began; the first_frame metric reports the time
   * from here to the first rendered frame.
   */
  private long intentStartMs;
  /**
   * True only after onCreate accepted the intent, so a rejected launch never sends the final stop
   * request from onDestroy.
   */
  private boolean validatedPlayback;
  /**
   * Cached title-level details and episode names for infoCacheTitle; null means not loaded or
   * failed, and the next info dialog asks again.
   */
  private JSONObject infoEpisodeNames;
  private JSONObject infoTitleDetail;
  // Reason code for the next playback failure dialog; consumed when it is shown.
  private int failureReason = NativeVodRecovery.REASON_GENERIC;
  private final NativeVodBufferingPolicy bufferingPolicy = new NativeVodBufferingPolicy();
  private final CompatibleDecoderPolicy compatibleDecoderPolicy =
      new CompatibleDecoderPolicy();
  private final DroppedFrameDelta droppedFrames = new DroppedFrameDelta();
  /**
   * Until any network transfer has started, the status view is given -1 instead of a speed.
   */
  private volatile boolean loadingTransferSeen;
  private boolean softwareAvcDecoder;
  private boolean compatibleAttempted;
  private boolean usingCompatibleVideo;
  /**
   * Set after repeated long stalls on a standalone source; it forces maybeUseCompatibleVideo to
   * switch even when the decoder is fine.
   */
  private boolean networkFallback;
  private int videoWidth;
  private int videoHeight;
  // Name of the decoder currently initialized for this player.
  private String activeVideoDecoderName = "";
  private String decoderCategory = "other";
  private boolean allwinnerMpeg4Decoder;
  private boolean doodooLoader;
  /**
   * Maximum height sent to the server for the compatible stream; bestCompatibleHeight replaces it
   * on each compatible request.
   */
  private int compatibleQualityHeight = 720;
  /**
   * The compatible stream may start partway into the title: compatibleOffsetMs is where it starts,
   * compatibleTimelineStartMs anchors its window start times, and compatibleDurationMs is the full
   * title length used by the controls.
   */
  private long compatibleDurationMs;
  private long compatibleOffsetMs;
  private long compatibleTimelineStartMs;
  /**
   * Target picked with the compatible controls but not yet confirmed, in title milliseconds; -1
   * means no target is pending.
   */
  private long pendingCompatibleSeekMs = -1;
  /**
   * Turns held left or right presses on the compatible seek bar into a new target, using the key's
   * down time and repeat count.
   */
  private final RemoteSeekPolicy compatibleSeekPolicy = new RemoteSeekPolicy();
  /**
   * Hiding the controls also drops any pending target, so a preview that was never confirmed with
   * OK is discarded.
   */
  private final Runnable hideCompatibleControls = () -> {
    if (compatibleControls != null && compatibleControls.getVisibility() == View.VISIBLE) {
      compatibleControls.setVisibility(View.GONE);
      pendingCompatibleSeekMs = -1;
      if (heading != null) heading.setVisibility(View.INVISIBLE);
      if (playerView != null) playerView.requestFocus();
    }
  };
  /**
   * One-second housekeeping loop started in onCreate and removed in onDestroy. It tracks
   * compatible data demand, polls the source reserve, refreshes buffering state and the
   * remaining-time label, and writes throttled local checkpoints while playing.
   */
  private final Runnable compatibleTimeTick = new Runnable() {
    @Override public void run() {
      updateCompatibleDataDemand();
      updateSourceReserve();
      updateBufferingHandling();
      // The startup bitrate cap set by capCompatibleStartup is lifted once a frame has rendered,
      // the player is ready and at least six seconds are buffered.
      if (compatibleStartupCapped && firstFrameSeen && player != null &&
          player.getPlaybackState() == Player.STATE_READY &&
          player.getTotalBufferedDuration() >= 6000L) {
        releaseCompatibleStartupCap();
      }
      if (usingCompatibleVideo && compatibleControls != null &&
          compatibleControls.getVisibility() == View.VISIBLE) {
        updateCompatibleControls();
      } else if (player != null && remainingTime != null && player.getDuration() > 0) {
        remainingTime.setText(movieClock(Math.max(0,
            player.getDuration() - playbackPositionMs())) + " left");
      }
      // Checkpoints are written only while playback is running; saveLocalCheckpoint itself limits
      // unforced writes to one every five seconds.
      if (player != null && player.getPlayWhenReady() &&
          player.getPlaybackState() == Player.STATE_READY) saveLocalCheckpoint(false);
      handler.postDelayed(this, 1000L);
    }
  };
  // Facts appear only after the player has stayed paused for a while.
  private final Runnable showPausedFact = () -> {
    if (infoDialog == null && stillWatchingDialog == null && !backgrounded &&
        !switchingCompatibleVideo && player != null && firstFrameSeen &&
        !player.getPlayWhenReady() && player.getPlaybackState() == Player.STATE_READY) showFact();
  };
  /**
   * Fetches a new fact every sixteen seconds while the overlay is visible; it stops rescheduling
   * itself as soon as factVisible is false.
   */
  private final Runnable rotateFact = new Runnable() {
    @Override public void run() {
      if (!factVisible) return;
      nextFact();
      handler.postDelayed(this, 16000L);
    }
  };
  private final Runnable hideHeading = () -> {
    if (heading != null && !isFinishing()) heading.setVisibility(View.INVISIBLE);
  };
  // Minimum spacing between unforced local resume checkpoints.
  private static final long LOCAL_CHECKPOINT_INTERVAL_MS = 5_000L;
  /**
   * Sends progress to the server every fifteen seconds; progressTask returns null, and nothing is
   * queued, when there is nothing worth reporting.
   */
  private final Runnable progressTick = new Runnable() {
    @Override public void run() {
      saveProgress(false);
      handler.postDelayed(this, 15000L);
    }
  };

  /**
   * Reads origin, cookie and the playback payload from the intent. Any failure while parsing or
   * checking them ends the activity before a view or player is built. The view tree is then built
   * in z-order, and the player is created before playCurrent uses it.
   */
  @Override protected void onCreate(Bundle savedInstanceState) {
    super.onCreate(savedInstanceState);
    origin = getIntent().getStringExtra("origin");
    cookie = getIntent().getStringExtra("cookie");
    try {
      playback = new JSONObject(getIntent().getStringExtra("playback"));
      // Only the expected origin and stream are accepted before the cookie is used.
      if (!"https://media.example".equals(origin) || cookie == null ||
          !"/media/vod.mp4".equals(playback.optString("stream"))) throw new Exception("Invalid stream");
      // doodooLoader and displayTheme are read here, before createLoadingOverlay picks the loader
      // view and background from them.
      doodooLoader = playback.optBoolean("doodooLoader", false);
      displayTheme = playback.optString("displayTheme", "dark");
      resumeAccount = playback.optString("resumeAccount", "").trim().toLowerCase(Locale.US);
      // Without an account name, the checkpoint key falls back to a hex hash of the cookie, so
      // checkpoints stay apart per session.
      if (resumeAccount.isEmpty()) resumeAccount = "session-" + Integer.toHexString(cookie.hashCode());
    } catch (Exception error) {
      finish(); return;
    }
    validatedPlayback = true;
    intentStartMs = intentStart(getIntent().getLongExtra("intentElapsedMs", 0));
    // Each playback session starts with a fresh Still-watching interval.
    lastInputMs = System.currentTimeMillis();
    getWindow().getDecorView().setSystemUiVisibility(
        View.SYSTEM_UI_FLAG_IMMERSIVE_STICKY | View.SYSTEM_UI_FLAG_FULLSCREEN
            | View.SYSTEM_UI_FLAG_HIDE_NAVIGATION);
    FrameLayout root = new FrameLayout(this);
    root.setBackgroundColor(Color.BLACK);
    // The media3 controller stays off until the first frame; onRenderedFirstFrame turns it on for
    // direct playback.
    playerView = (PlayerView) getLayoutInflater()
        .inflate(R.layout.native_vod_player, root, false);
    playerView.setUseController(false);
    playerView.setControllerShowTimeoutMs(5000);
    playerView.setControllerAutoShow(false);
    configureDirectSeekPreview(playerView);
    playerView.setShowBuffering(PlayerView.SHOW_BUFFERING_NEVER);
    // In direct mode the heading follows the controller's visibility; compatible mode and an open
    // info dialog manage the heading themselves.
    playerView.setControllerVisibilityListener((PlayerView.ControllerVisibilityListener) visibility -> {
      if (heading == null || usingCompatibleVideo || infoDialog != null) return;
      if (visibility == View.VISIBLE) showHeading();
      else heading.setVisibility(View.INVISIBLE);
    });
    root.addView(playerView, new FrameLayout.LayoutParams(
        ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.MATCH_PARENT));

    heading = new LinearLayout(this);
    heading.setOrientation(LinearLayout.HORIZONTAL);
    heading.setGravity(Gravity.CENTER_VERTICAL);
    heading.setPadding(dp(24), dp(14), dp(24), dp(14));
    heading.setBackgroundColor(0xaa14222d);
    titleView = new TextView(this);
    titleView.setTextColor(Color.WHITE);
    titleView.setTextSize(18);
    titleView.setMaxLines(2);
    titleView.setEllipsize(TextUtils.TruncateAt.END);
    heading.addView(titleView, new LinearLayout.LayoutParams(
        0, ViewGroup.LayoutParams.WRAP_CONTENT, 1));
    // The info, next and remaining-time views come from the inflated player layout, so that layout
    // must contain these ids.
    infoButton = playerView.findViewById(R.id.dktv_episode_info);
    infoButton.setOnClickListener(view -> showInfo());
    nextButton = playerView.findViewById(R.id.dktv_next_episode);
    nextButton.setOnClickListener(view -> playNext());
    remainingTime = playerView.findViewById(R.id.dktv_remaining);
    FrameLayout.LayoutParams headingParams = new FrameLayout.LayoutParams(
        ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.WRAP_CONTENT, Gravity.TOP);
    root.addView(heading, headingParams);
    // Children added later draw on top: compatible controls, then the loading and next-episode
    // overlays, the fact overlay and the up-next card. Some of these are also raised with
    // bringToFront when shown.
    createCompatibleControls(root);

    createLoadingOverlay(root);
    createFactOverlay(root);
    createUpNextCard(root);
    setContentView(root);
    playerView.setFocusable(true);
    playerView.setFocusableInTouchMode(true);
    playerView.requestFocus();
    showHeading();
    createPlayer();
    playCurrent();
    // Both loops start here and are removed in onDestroy.
    handler.postDelayed(progressTick, 15000L);
    handler.postDelayed(compatibleTimeTick, 1000L);
  }

  /**
   * Accepts the launcher's timestamp only when it is positive, not in the future and less than a
   * minute old; otherwise the start is now. Example: at now = 100000, a request of 30000 is 70000
   * ms old, so 100000 is used.
   */
  static long intentStart(long requestedElapsedMs) {
    long now = SystemClock.elapsedRealtime();
    return requestedElapsedMs <= 0 || requestedElapsedMs > now ||
        now - requestedElapsedMs >= 60_000 ? now : requestedElapsedMs;
  }

  /**
   * Asked at the end of an episode after two hours without input. Play next continues the series;
   * Stop, Back (cancel) or any finish path closes the activity.
   */
  private void showStillWatchingDialog() {
    if (destroyed || isFinishing() || (stillWatchingDialog != null && stillWatchingDialog.isShowing()))
      return;
    hideFact();
    playerView.hideController();
    hideCompatibleControls.run();
    // Any pending key-up swallowing is cleared, because the dialog handles its own keys from here.
    dismissedFactKey = -1;
    consumedControlKey = -1;
    TextView title = new TextView(this);
    title.setText("Still watching?");
    title.setTextColor(Color.WHITE);
    title.setTextSize(22);
    title.setPadding(dp(24), dp(20), dp(24), dp(8));

    AlertDialog dialog = new AlertDialog.Builder(this)
        .setCustomTitle(title)
        .setMessage("Choose whether to play the next episode.")
        .setPositiveButton("Play next episode", (shown, ignored) -> {
          lastInputMs = System.currentTimeMillis();
          playNext();
        })
        .setNegativeButton("Stop", (shown, ignored) -> finish())
        .create();
    stillWatchingDialog = dialog;
    dialog.setOnCancelListener(shown -> finish());
    dialog.setOnDismissListener(shown -> {
      if (stillWatchingDialog == dialog) stillWatchingDialog = null;
    });
    dialog.show();
    TextView body = dialog.findViewById(android.R.id.message);
    if (body != null) body.setTextColor(0xffd6e2e6);
    Button yes = dialog.getButton(AlertDialog.BUTTON_POSITIVE);
    Button no = dialog.getButton(AlertDialog.BUTTON_NEGATIVE);
    // Each button gets a focused and an unfocused background, so the remote's current choice is
    // visible.
    for (Button button : new Button[] { yes, no }) {
      button.setFocusable(true);
      button.setFocusableInTouchMode(true);
      button.setTextColor(Color.WHITE);
      GradientDrawable focusedFill = new GradientDrawable();
      focusedFill.setColor(0xff655086);
      focusedFill.setCornerRadius(dp(8));
      focusedFill.setStroke(dp(2), 0xffffdea0);
      GradientDrawable normalFill = new GradientDrawable();
      normalFill.setColor(0xff233c49);
      normalFill.setCornerRadius(dp(8));
      normalFill.setStroke(dp(1), 0xff637c88);
      StateListDrawable background = new StateListDrawable();
      background.addState(new int[] { android.R.attr.state_focused }, focusedFill);
      background.addState(new int[0], normalFill);
      button.setBackgroundTintList(null);
      button.setBackground(background);
      button.setPadding(dp(16), dp(10), dp(16), dp(10));
    }
    if (dialog.getWindow() != null) {
      dialog.getWindow().setBackgroundDrawable(new ColorDrawable(0xff15242f));
    }
    // One-element array so the key listener lambda can change the value.
    final int[] pendingNavigationKey = { -1 };
    // An OK press that only moved focus onto Yes swallows its matching key-up.
    dialog.setOnKeyListener((shown, keyCode, event) -> {
      if (event.getAction() == KeyEvent.ACTION_UP &&
          keyCode == pendingNavigationKey[0]) {
        pendingNavigationKey[0] = -1;
        return true;
      }
      if (event.getAction() != KeyEvent.ACTION_DOWN) return false;
      lastInputMs = System.currentTimeMillis();
      // Left picks Stop and right picks Play next; up and down toggle between them. OK with
      // neither button focused moves focus to Play next, and its key-up is eaten. OK on a focused
      // button returns false so the button clicks.
      if (isControlDirection(keyCode)) {
        if (keyCode == KeyEvent.KEYCODE_DPAD_LEFT) no.requestFocus();
        else if (keyCode == KeyEvent.KEYCODE_DPAD_RIGHT) yes.requestFocus();
        else if (keyCode == KeyEvent.KEYCODE_DPAD_UP ||
                 keyCode == KeyEvent.KEYCODE_DPAD_DOWN) {
          if (!yes.hasFocus()) yes.requestFocus();
          else no.requestFocus();
        } else if (yes.hasFocus() || no.hasFocus()) return false;
        else {
          pendingNavigationKey[0] = keyCode;
          yes.requestFocus();
        }
        return true;
      }
      return false;
    });
    // Focus can be requested only once the dialog window has focus; otherwise a one-shot listener
    // waits for it and then removes itself.
    View dialogContent = dialog.getWindow() == null ? yes :
        dialog.getWindow().getDecorView();
    if (dialogContent.hasWindowFocus()) yes.requestFocus();
    else {
      dialogContent.getViewTreeObserver().addOnWindowFocusChangeListener(
          new ViewTreeObserver.OnWindowFocusChangeListener() {
        @Override public void onWindowFocusChanged(boolean hasFocus) {
          if (!hasFocus) return;
          if (stillWatchingDialog == dialog && dialog.isShowing()) yes.requestFocus();
          dialogContent.getViewTreeObserver().removeOnWindowFocusChangeListener(this);
        }
      });
    }
  }

  private void dismissCaughtUp() {
    if (caughtUpDialog != null) caughtUpDialog.dismiss();
  }

  /**
   * Shown only for a series whose last episode (index episodeCount - 1) has ended, and not in the
   * background or during picture-in-picture. It is retried from onResume and when
   * picture-in-picture ends, and caughtUpDialog prevents duplicates.
   */
  private void showCaughtUp() {
    if (destroyed || isFinishing() || backgrounded || keepPlayingInPip()) return;
    if (player == null || player.getPlaybackState() != Player.STATE_ENDED ||
        playback == null || playback.optInt("type") != 2 ||
        playback.optInt("episodeCount") <= 0 ||
        playback.optInt("episode", -1) != playback.optInt("episodeCount") - 1 ||
        caughtUpDialog != null) return;
    // The payload is captured so Replay does nothing if another payload has replaced it meanwhile.
    JSONObject endedTitle = playback;
    hideFact();
    hideUpNext();
    playerView.hideController();
    hideCompatibleControls.run();
    String title = endedTitle.optString("title", "").trim();
    AlertDialog dialog = new AlertDialog.Builder(this)
        .setCustomTitle(playerDialogTitle("You're caught up"))
        .setMessage((title.isEmpty() ? "This series" : title) +
            "\nNo more episodes are available right now.")
        .setPositiveButton("Back to browsing", (shown, ignored) -> finish())
        .setNegativeButton("Replay episode", (shown, ignored) -> {
          if (playback != endedTitle || player == null || destroyed || isFinishing()) return;
          lastInputMs = System.currentTimeMillis();
          pausedAtElapsedMs = 0;
          lastPositionMs = 0;
          // Compatible playback cannot just seek to zero in the current stream; it asks the server
          // for a new stream starting at 0.
          if (usingCompatibleVideo) {
            pendingCompatibleSeekMs = 0;
            jumpToCompatiblePosition(true);
          } else {
            player.seekTo(0);
            player.play();
          }
        })
        .create();
    caughtUpDialog = dialog;
    dialog.setCanceledOnTouchOutside(false);
    dialog.setOnCancelListener(shown -> finish());
    dialog.setOnDismissListener(shown -> {
      if (caughtUpDialog == dialog) caughtUpDialog = null;
    });
    dialog.show();
    Button back = dialog.getButton(AlertDialog.BUTTON_POSITIVE);
    Button replay = dialog.getButton(AlertDialog.BUTTON_NEGATIVE);
    styleDialogButtons(dialog, back, replay);
    back.post(() -> {
      if (caughtUpDialog == dialog && dialog.isShowing()) back.requestFocus();
    });
  }

  /**
   * Updates every decoder-derived flag together, so the software and MPEG-4 checks and the metric
   * category always describe the same decoder.
   */
  private void recordVideoDecoder(String decoderName) {
    activeVideoDecoderName = decoderName;
    softwareAvcDecoder = CompatibleDecoderPolicy.isSoftwareDecoder(decoderName);
    decoderCategory = CompatibleDecoderPolicy.category(decoderName);
    allwinnerMpeg4Decoder = "OMX.allwinner.video.decoder.mpeg4".equals(decoderName);
  }

  /**
   * Builds a fresh ExoPlayer bound to the view, captions and media session. Every listener
   * captures activePlayer and ignores callbacks once the field points to a newer player.
   */
  private void createPlayer() {
    clearVideoDecoderIdentity();
    // A replacement player must not inherit the previous source dimensions.
    videoWidth = 0;
    videoHeight = 0;
    // Every media request sends the session cookie and reports bytes to loadingTransfer, feeding
    // the start deadline and the speed shown on the loading status.
    DefaultHttpDataSource.Factory http = new DefaultHttpDataSource.Factory()
        .setConnectTimeoutMs(15_000).setReadTimeoutMs(75_000)
        .setTransferListener(loadingTransfer)
        .setDefaultRequestProperties(Collections.singletonMap("Cookie", cookie));
    DefaultRenderersFactory renderers = new DefaultRenderersFactory(this)
        .setEnableDecoderFallback(true);
    // For one device product string, asynchronous codec queueing is disabled and the platform
    // software AVC decoder is moved to the front of the H.264 list.
    if ("EliteX5".equalsIgnoreCase(Build.PRODUCT)) {
      renderers.forceDisableMediaCodecAsynchronousQueueing();
      renderers.setMediaCodecSelector((mimeType, requiresSecureDecoder, requiresTunnelingDecoder) -> {
        // Move the c2.android.avc.decoder to the front of the AVC decoder list.
        List<MediaCodecInfo> decoders = MediaCodecSelector.DEFAULT.getDecoderInfos(
            mimeType, requiresSecureDecoder, requiresTunnelingDecoder);
        if (!MimeTypes.VIDEO_H264.equals(mimeType)) return decoders;
        List<MediaCodecInfo> ordered = new ArrayList<>(decoders);
        // Boolean.compare puts false before true, so the decoder whose negated match is false
        // sorts first. List.sort is stable, so the others keep their order. Example: [hw,
        // c2.android.avc.decoder, other] becomes [c2.android.avc.decoder, hw, other].
        ordered.sort((first, second) -> Boolean.compare(
            !"c2.android.avc.decoder".equals(first.name),
            !"c2.android.avc.decoder".equals(second.name)));
        return ordered;
      });
    }
    // The initial bandwidth estimate is 12 Mbps, and the load control is sized by device memory
    // through createVodLoadControl.
    player = new ExoPlayer.Builder(this, renderers)
        .setMediaSourceFactory(new DefaultMediaSourceFactory(http))
        .setBandwidthMeter(new DefaultBandwidthMeter.Builder(this)
            .setInitialBitrateEstimate(12_000_000).build())
        .setLoadControl(createVodLoadControl(this)).build();
    // Captured so callbacks can compare it with the current player field.
    ExoPlayer activePlayer = player;
    playerView.setPlayer(player);
    // One caption controller is given both the media3 captions button and the compatible-controls
    // CC button.
    new NativeCaptionControls(player, playerView.getSubtitleView(),
        getSharedPreferences("native_playback", MODE_PRIVATE),
        playerView.findViewById(R.id.dktv_captions), compatibleCaptionsButton);
    connectNativeMediaSession(player);
    player.addAnalyticsListener(new AnalyticsListener() {
      @Override public void onVideoDecoderInitialized(EventTime eventTime,
          String decoderName, long initializedTimestampMs,
          long initializationDurationMs) {
        // Each new decoder is recorded, then checked against the rules for switching to compatible
        // video.
        if (destroyed || player != activePlayer) return;
        recordVideoDecoder(decoderName);
        maybeUseCompatibleVideo();
      }

      // Only the release of the decoder recorded last clears the identity, so a late release of an
      // older decoder leaves the new one's flags in place.
      @Override public void onVideoDecoderReleased(EventTime eventTime,
          String decoderName) {
        if (!destroyed && player == activePlayer &&
            decoderName.equals(activeVideoDecoderName)) clearVideoDecoderIdentity();
      }

      @Override public void onVideoInputFormatChanged(EventTime eventTime,
          Format format, DecoderReuseEvaluation decoderReuseEvaluation) {
        if (destroyed || player != activePlayer) return;
        if (format.width > 0 && format.height > 0) {
          videoWidth = format.width;
          videoHeight = format.height;
        }
        // When the player keeps using its decoder across a format change, that decoder is recorded
        // again for the new format.
        if (decoderReuseEvaluation != null &&
            decoderReuseEvaluation.result != DecoderReuseEvaluation.REUSE_RESULT_NO) {
          recordVideoDecoder(decoderReuseEvaluation.decoderName);
          maybeUseCompatibleVideo();
        }
      }

      // Counts dropped frames in ten-second windows. Example: 5 drops at t=0 s and 20 at t=4 s
      // make 25, at least 24, so maybeUseCompatibleVideo runs; a report at t=11 s starts a fresh
      // window.
      @Override public void onDroppedVideoFrames(EventTime eventTime,
          int droppedFrameCount, long elapsedMs) {
        if (destroyed || player != activePlayer) return;
        long now = SystemClock.elapsedRealtime();
        if (now - droppedFrameWindowMs > 10_000L) {
          droppedFrameWindowMs = now;
          recentDroppedFrames = 0;
        }
        droppedFrames.add(droppedFrameCount);
        recentDroppedFrames += droppedFrameCount;
        // A positive height from the policy caps selectable tracks to that height and its paired
        // width for the rest of this stream.
        int height = compatibleDecoderPolicy.dropped(
            usingCompatibleVideo, softwareAvcDecoder, droppedFrameCount, now);
        if (height > 0) {
          applyCompatibleDecoderLimit(activePlayer, height);
          sendMetric("codec_fallback", 0L, "software_avc_frame_drops");
        }
        if (recentDroppedFrames >= 24) maybeUseCompatibleVideo();
      }

      @Override public void onRenderedFirstFrame(EventTime eventTime,
          Object output, long renderTimeMs) {
        // Frames rendered while switching to the compatible stream do not count.
        if (destroyed || player != activePlayer || firstFrameSeen || switchingCompatibleVideo) return;
        firstFrameSeen = true;
        nextEpisodeStarting = false;
        cancelStartDeadline();
        nextEpisodeOverlay.setVisibility(View.GONE);
        failureCode = "";
        sendMetric("first_frame",
            Math.max(0L, SystemClock.elapsedRealtime() - intentStartMs), "");
        // The UI work is posted, then re-checks that this player is still current before hiding
        // the loader and fetching episode labels.
        handler.post(() -> {
          if (destroyed || isFinishing() || player != activePlayer) return;
          loadingOverlay.setVisibility(View.GONE);
          updateBufferingHandling();
          if (cameoTravel != null) cameoTravel.cancel();
          if (cameoFrames != null) cameoFrames.stop();
          playerView.setUseController(!usingCompatibleVideo && !keepPlayingInPip());
          playerView.hideController();
          heading.setVisibility(View.INVISIBLE);
          warmEpisodeLabels(playback);
          schedulePausedFact();
        });
      }
    });
    player.addListener(new Player.Listener() {
      @Override public void onVideoSizeChanged(VideoSize videoSize) {
        if (destroyed || player != activePlayer) return;
        videoWidth = videoSize.width;
        videoHeight = videoSize.height;
        maybeUseCompatibleVideo();
      }

      // Changes other than ENDED close the caught-up dialog. READY clears failureCode, so a later
      // failure reports only errors raised after this point.
      @Override public void onPlaybackStateChanged(int state) {
        if (destroyed || player != activePlayer) return;
        // Any state other than ended closes the caught-up prompt.
        if (state != Player.STATE_ENDED) dismissCaughtUp();
        updateCompatibleDataDemand();
        updateBufferingHandling();
        if (state == Player.STATE_READY) {
          schedulePausedFact();
          failureCode = "";
        }
        // At the end the local checkpoint is dropped and a final progress report goes out. Then
        // one of up-next, still-watching or caught-up is chosen.
        if (state == Player.STATE_ENDED) {
          hideFact();
          clearLocalCheckpoint();
          saveProgress(true);
          if (hasNext()) {
            // 7_200_000 ms is two hours since lastInputMs.
            if (System.currentTimeMillis() - lastInputMs >= 7_200_000L) showStillWatchingDialog();
            else showUpNext();
          } else showCaughtUp();
        }
      }

      @Override public void onIsPlayingChanged(boolean playing) {
        if (destroyed || player != activePlayer) return;
        updateCompatibleDataDemand();
        updateBufferingHandling();
        if (playing) hideFact();
        else if (!reserveWait.held && !validatingResume &&
            !switchingCompatibleVideo) schedulePausedFact();
        if (usingCompatibleVideo) updateCompatibleControls();
        if (!playing && firstFrameSeen && !player.getPlayWhenReady() &&
            infoDialog == null && !backgrounded && !recovering && !loadingNext &&
            !validatingResume && !switchingCompatibleVideo &&
            player.getPlaybackState() == Player.STATE_READY) {
          showPlaybackControls(true);
        }
      }

      // While a reserve is held, a play request ends the reserve. Otherwise a pause starts timing,
      // and a resume after a long enough pause, or one after stalePlayback was set, validates the
      // session before playing.
      @Override public void onPlayWhenReadyChanged(boolean playWhenReady, int reason) {
        if (destroyed || player != activePlayer) return;
        if (reserveWait.held) {
          if (playWhenReady) handler.post(() -> finishSourceReserve(true));
          return;
        }
        updateCompatibleDataDemand();
        updateBufferingHandling();
        if (!firstFrameSeen || recovering || loadingNext || switchingCompatibleVideo) return;
        // Only the first pause is timed: pausedAtElapsedMs stays as it is while already non-zero.
        if (!playWhenReady) {
          if (!validatingResume && pausedAtElapsedMs == 0)
            pausedAtElapsedMs = SystemClock.elapsedRealtime();
          return;
        }
        // Play requests that arrive during validation are reverted at once; validateResume starts
        // playback itself when its check passes.
        if (validatingResume) {
          player.pause();
          return;
        }
        // Example: paused 600000 ms ago; shouldValidateResume decides from that gap and
        // stalePlayback, and otherwise the timer is cleared and play goes on.
        long paused = pausedAtElapsedMs == 0 ? 0L :
            SystemClock.elapsedRealtime() - pausedAtElapsedMs;
        if (NativeVodRecovery.shouldValidateResume(paused, stalePlayback)) validateResume();
        else pausedAtElapsedMs = 0;
      }

      @Override public void onPlayerError(PlaybackException error) {
        if (destroyed || player != activePlayer) return;
        handlePlaybackError(error);
      }
    });
  }

  /**
   * Handles errors in a fixed order: ignored during a reserve; during a compatible switch,
   * validation or recovery only recorded; decoder errors rebuild the player; otherwise
   * NativeVodRecovery picks a local retry, a new session or the failure dialog.
   */
  private void handlePlaybackError(PlaybackException error) {
    if (reserveWait.held) return;
    Log.e("dkTV Native VOD", "Playback error " + error.errorCode, error);
    String code = "native_error_" + error.errorCode;
    failureCode = code;
    failureReason = NativeVodRecovery.failureReason(error.errorCode, false, false);
    // An error raised while the compatible stream is being requested is left to that request's own
    // success or failure path.
    if (switchingCompatibleVideo) {
      sendMetric("recovered_error", 0L, code);
      return;
    }
    long now = SystemClock.elapsedRealtime();
    // After two quiet minutes since the last recovery, the retry and reconnect budgets start over.
    if (now - lastRecoveryMs > 120_000L) {
      localRetryAttempts = 0;
      recoveryAttempts = 0;
    }
    // The flag is read when validateResume's result arrives, which then recovers the session
    // instead of resuming.
    if (validatingResume) {
      // The pending resume validation decides how to recover.
      stalePlayback = true;
      sendMetric("recovered_error", 0L, code);
      return;
    }
    long resumeMs = NativeVodRecovery.resumePosition(playbackPositionMs(), lastPositionMs);
    if (recovering) {
      sendMetric("recovered_error", 0L, code);
      return;
    }
    // Decoder failures rebuild the player without using the reconnect budget.
    if (!loadingNext && NativeVodRecovery.shouldRebuildDecoder(
        error.errorCode, decoderRecoveryAttempts)) {
      sendMetric("recovered_error", 0L, code);
      decoderRecoveryAttempts++;
      restartPlayerAtPosition(resumeMs);
      return;
    }
    // While the next episode is starting, any error goes straight to the failure dialog.
    int action = loadingNext ? NativeVodRecovery.FAIL :
        NativeVodRecovery.recoveryAction(error.errorCode, httpStatus(error),
            localRetryAttempts, recoveryAttempts);
    if (action == NativeVodRecovery.LOCAL_RETRY) {
      sendMetric("recovered_error", 0L, code);
      retryLocally(resumeMs);
      return;
    }
    if (action == NativeVodRecovery.REBUILD_SESSION) {
      sendMetric("recovered_error", 0L, code);
      recoveryAttempts++;
      lastRecoveryMs = now;
      recoverPlayback(resumeMs);
      return;
    }
    showPlaybackFailure(resumeMs);
  }

  /**
   * Returns the HTTP response code when the error came from an invalid HTTP response, otherwise 0.
   */
  private static int httpStatus(PlaybackException error) {
    Throwable cause = error.getCause();
    return cause instanceof HttpDataSource.InvalidResponseCodeException ?
        ((HttpDataSource.InvalidResponseCodeException) cause).responseCode : 0;
  }

  /**
   * Re-prepares the same player after a delay that grows with localRetryAttempts. When the delay
   * ends, the retry is skipped if the player, payload or generation changed, a recovery or switch
   * started, or the player no longer holds an error.
   */
  private void retryLocally(long resumeMs) {
    ExoPlayer failedPlayer = player;
    JSONObject currentPlayback = playback;
    int generation = startupFailureGeneration;
    long delayMs = NativeVodRecovery.localRetryDelayMs(localRetryAttempts);
    localRetryAttempts++;
    lastRecoveryMs = SystemClock.elapsedRealtime();
    handler.postDelayed(() -> {
      if (destroyed || isFinishing() || player != failedPlayer ||
          playback != currentPlayback || generation != startupFailureGeneration ||
          recovering || switchingCompatibleVideo || failedPlayer.getPlayerError() == null) return;
      Log.i("dkTV Native VOD", "Retrying the same stream locally, attempt " + localRetryAttempts);
      // Only direct playback seeks back to the saved position before retrying.
      if (!usingCompatibleVideo && firstFrameSeen && resumeMs > 0 &&
          Math.abs(failedPlayer.getCurrentPosition() - resumeMs) > 3000) {
        failedPlayer.seekTo(resumeMs);
      }
      // prepare() on the failed player retries the same media item; playback resumes unless the
      // app is in the background outside picture-in-picture.
      failedPlayer.prepare();
      if (!backgrounded || keepPlayingInPip()) failedPlayer.play();
    }, delayMs);
  }

  /**
   * Lifts the compatible bitrate cap while the old player still exists, then detaches and releases
   * it before building the replacement. Release errors are only logged, so the new player is still
   * created.
   */
  private void recreatePlayer() {
    releaseCompatibleStartupCap();
    ExoPlayer old = player;
    // Detach the old player from the view before releasing it.
    player = null;
    playerView.setPlayer(null);
    if (old != null) {
      try {
        old.release();
      } catch (RuntimeException failure) {
        Log.w("dkTV Native VOD", "Failed decoder release", failure);
      }
    }
    createPlayer();
  }

  /**
   * Rebuilds the player and resumes the same stream at resumeMs, using the compatible path when
   * that was active. pausedAtElapsedMs and firstFrameSeen are cleared, so the new player starts
   * its own first-frame handling.
   */
  private void restartPlayerAtPosition(long resumeMs) {
    boolean resumeCompatible = usingCompatibleVideo;
    recovering = true;
    pausedAtElapsedMs = 0;
    firstFrameSeen = false;
    bufferingPolicy.reset();
    recreatePlayer();
    recovering = false;
    if (resumeCompatible) {
      // Compatible playback re-requests its stream at the saved position.
      pendingCompatibleSeekMs = resumeMs;
      jumpToCompatiblePosition(true);
    } else {
      playCurrent(resumeMs);
      if (backgrounded && !keepPlayingInPip()) player.pause();
    }
  }

  /**
   * Clears every in-progress flag and overlay so the dialog's Retry starts from a clean state. The
   * pending failureReason is used once and reset to generic. A second failure while the dialog is
   * showing only pauses and updates state; it does not open a second dialog.
   */
  private void showPlaybackFailure(long resumeMs) {
    hideUpNext();
    nextEpisodeOverlay.setVisibility(View.GONE);
    cancelStartDeadline();
    if (!failureCode.isEmpty()) sendMetric("media_error", 0L, failureCode);
    failureCode = "";
    int reason = failureReason;
    failureReason = NativeVodRecovery.REASON_GENERIC;
    loadingNext = false;
    switchingCompatibleVideo = false;
    validatingResume = false;
    recovering = false;
    loadingOverlay.setVisibility(View.GONE);
    if (playbackStatus != null) playbackStatus.setVisibility(View.GONE);
    if (cameoTravel != null) cameoTravel.cancel();
    if (cameoFrames != null) cameoFrames.stop();
    playerView.setShowBuffering(PlayerView.SHOW_BUFFERING_NEVER);
    player.pause();
    // The message differs when the failure happened while the next episode was starting, because
    // there is no saved place in that episode yet.
    if (playbackFailureDialog == null || !playbackFailureDialog.isShowing()) {
      String details = NativeVodRecovery.failureReasonText(reason);
      AlertDialog dialog = new AlertDialog.Builder(this)
          .setCustomTitle(playerDialogTitle(nextEpisodeStarting ?
                  "Next episode didn’t start" : "Playback stopped"))
          .setMessage(nextEpisodeStarting ?
              details + " Retry this episode or go back." :
              details + " Your place is saved. Retry from here or go back.")
          .setPositiveButton("Retry", (ignored, which) -> {
            // Retry restores the full retry budgets and restarts the first-frame timing; for a
            // next-episode start it also re-arms the start deadline before reconnecting.
            localRetryAttempts = 0;
            recoveryAttempts = 0;
            decoderRecoveryAttempts = 0;
            intentStartMs = SystemClock.elapsedRealtime();
            playerView.setShowBuffering(PlayerView.SHOW_BUFFERING_NEVER);
            if (nextEpisodeStarting) {
              updateNextEpisodeOverlay();
              armStartDeadline();
            }
            recoverPlayback(resumeMs);
          })
          .setNegativeButton("Back", (ignored, which) -> finish())
          .setCancelable(false)
          .create();
      playbackFailureDialog = dialog;
      dialog.setOnShowListener(shown -> {
        Button retry = dialog.getButton(AlertDialog.BUTTON_POSITIVE);
        styleDialogButtons(dialog, retry, dialog.getButton(AlertDialog.BUTTON_NEGATIVE));
        retry.requestFocus();
      });
      dialog.show();
    }
  }

  /**
   * Shows the heading and restarts its five-second hide timer; it stays hidden in
   * picture-in-picture.
   */
  private void showHeading() {
    if (heading == null || keepPlayingInPip()) return;
    heading.setVisibility(View.VISIBLE);
    handler.removeCallbacks(hideHeading);
    handler.postDelayed(hideHeading, 5000);
  }

  /**
   * Opens whichever controls fit the current mode, optionally focusing play/pause. Nothing opens
   * before the first frame, during a compatible switch or while the info or still-watching dialog
   * is up.
   */
  private void showPlaybackControls(boolean focusPlayPause) {
    if (keepPlayingInPip()) return;
    if (!firstFrameSeen || switchingCompatibleVideo || infoDialog != null ||
        stillWatchingDialog != null) return;
    if (usingCompatibleVideo) {
      showCompatibleControls();
      if (focusPlayPause) compatiblePlayPause.requestFocus();
    } else {
      if (!playerView.isControllerFullyVisible()) playerView.showController();
      if (focusPlayPause) playerView.findViewById(androidx.media3.ui.R.id.exo_play_pause).requestFocus();
    }
    showHeading();
  }

  /**
   * Every compatible button also restarts the five-second hide timer after its action, so use
   * keeps the controls visible.
   */
  private Button compatibleAction(String label, Runnable action) {
    Button button = new Button(this, null, 0,
        R.style.DktvPlayerAction);
    button.setId(View.generateViewId());
    button.setText(label);
    button.setOnClickListener(view -> {
      action.run();
      scheduleCompatibleControlsHide();
    });
    LinearLayout.LayoutParams params = new LinearLayout.LayoutParams(
        ViewGroup.LayoutParams.WRAP_CONTENT, dp(48));
    params.rightMargin = dp(8);
    button.setLayoutParams(params);
    return button;
  }

  /**
   * Hides both next buttons when there is no next episode and disables them while one is loading.
   * Left and right focus then skip from forward to info, so focus never lands on a hidden or
   * disabled button.
   */
  private void updateNextControls() {
    boolean visible = hasNext();
    nextButton.setVisibility(visible ? View.VISIBLE : View.GONE);
    compatibleNextButton.setVisibility(visible ? View.VISIBLE : View.GONE);
    nextButton.setEnabled(!loadingNext);
    compatibleNextButton.setEnabled(!loadingNext);
    View forward = playerView.findViewById(androidx.media3.ui.R.id.exo_ffwd);
    // Skip the next-episode button in the focus order while it is hidden or disabled.
    forward.setNextFocusRightId((visible && !loadingNext ? nextButton : infoButton).getId());
    infoButton.setNextFocusLeftId(visible && !loadingNext ? nextButton.getId() : forward.getId());
    compatibleForwardButton.setNextFocusRightId(
        (visible && !loadingNext ? compatibleNextButton : compatibleInfoButton).getId());
    compatibleInfoButton.setNextFocusLeftId(
        visible && !loadingNext ? compatibleNextButton.getId() : compatibleForwardButton.getId());
  }

  /**
   * Converts dp to pixels with the display density; at density 1.5, dp(24) is 36 px.
   */
  private int dp(int value) {
    return Math.round(value * getResources().getDisplayMetrics().density);
  }

  /**
   * Returns the position within the whole title. In compatible mode the current window's start
   * time, taken relative to compatibleTimelineStartMs, is passed along with the raw position and
   * compatibleOffsetMs to NativeVodRecovery.compatiblePosition. It needs a non-null player.
   */
  private long playbackPositionMs() {
    long modelPosition = 0;
    if (usingCompatibleVideo && compatibleTimelineStartMs > 0 &&
        !player.getCurrentTimeline().isEmpty()) {
      Timeline.Window window = player.getCurrentTimeline().getWindow(
          player.getCurrentMediaItemIndex(), new Timeline.Window());
      if (window.windowStartTimeMs != C.TIME_UNSET) {
        modelPosition = Math.max(0, window.windowStartTimeMs - compatibleTimelineStartMs);
      }
    }
    return NativeVodRecovery.compatiblePosition(
        player.getCurrentPosition(), compatibleOffsetMs, modelPosition);
  }

  /**
   * Formats milliseconds as m:ss or h:mm:ss; negative values give 0:00. Example: 3725000 ms is
   * 3725 s, which gives 1:02:05, and 65000 ms gives 1:05.
   */
  private static String movieClock(long milliseconds) {
    long seconds = Math.max(0, milliseconds / 1000);
    long hours = seconds / 3600;
    long minutes = seconds / 60 % 60;
    seconds %= 60;
    return hours > 0 ? String.format(Locale.US, "%d:%02d:%02d", hours, minutes, seconds) :
        String.format(Locale.US, "%d:%02d", minutes, seconds);
  }

  /**
   * While the media3 time bar is scrubbed, the preview label shows the target time; it hides when
   * scrubbing stops or is cancelled.
   */
  static void configureDirectSeekPreview(PlayerView playerView) {
    RemoteSeekTimeBar bar = playerView.findViewById(androidx.media3.ui.R.id.exo_progress);
    TextView preview = playerView.findViewById(R.id.dktv_seek_preview);
    bar.addListener(new TimeBar.OnScrubListener() {
      @Override public void onScrubStart(TimeBar timeBar, long position) {
        show(position);
      }

      @Override public void onScrubMove(TimeBar timeBar, long position) {
        show(position);
      }

      @Override public void onScrubStop(TimeBar timeBar, long position, boolean canceled) {
        preview.setVisibility(View.GONE);
      }

      private void show(long target) {
        preview.setVisibility(View.VISIBLE);
        preview.setText("Jump to " + movieClock(target) +
            "  ·  OK to jump  ·  Back to cancel");
      }
    });
  }

  /**
   * Builds the custom control panel used instead of the media3 controller during compatible
   * playback: a time line, a seek bar in whole seconds and a row of action buttons. Each change
   * only moves the pending target; jumpToCompatiblePosition asks the server for a new stream.
   */
  private void createCompatibleControls(FrameLayout root) {
    compatibleControls = new LinearLayout(this);
    compatibleControls.setOrientation(LinearLayout.VERTICAL);
    compatibleControls.setPadding(dp(22), dp(12), dp(22), dp(14));
    compatibleControls.setBackgroundColor(0xe9122430);
    compatibleControls.setVisibility(View.GONE);
    FrameLayout.LayoutParams params = new FrameLayout.LayoutParams(
        ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.WRAP_CONTENT,
        Gravity.BOTTOM);
    params.setMargins(dp(32), 0, dp(32), dp(24));
    root.addView(compatibleControls, params);

    compatibleTime = new TextView(this);
    compatibleTime.setTextColor(Color.WHITE);
    compatibleTime.setTextSize(17);
    compatibleTime.setText("0:00 / 0:00");
    compatibleControls.addView(compatibleTime);

    compatibleSeekBar = new SeekBar(this);
    compatibleSeekBar.setId(View.generateViewId());
    compatibleSeekBar.setFocusable(true);
    compatibleSeekBar.setContentDescription("Movie position. Use left or right, then press OK to jump.");
    compatibleSeekBar.setKeyProgressIncrement(30);
    compatibleControls.addView(compatibleSeekBar, new LinearLayout.LayoutParams(
        ViewGroup.LayoutParams.MATCH_PARENT, dp(44)));
    compatibleSeekBar.setOnSeekBarChangeListener(new SeekBar.OnSeekBarChangeListener() {
      // Touch drags set the pending target clamped to the title. Example: with duration 3600000,
      // progress 3600 gives min(3599000, 3600000) = 3599000.
      @Override public void onProgressChanged(SeekBar seekBar, int progress, boolean fromUser) {
        if (!fromUser || updatingCompatibleSeekBar) return;
        pendingCompatibleSeekMs = Math.min(
            compatibleDurationMs - 1000L, Math.max(0L, progress * 1000L));
        updateCompatibleControls();
        scheduleCompatibleControlsHide();
      }

      @Override public void onStartTrackingTouch(SeekBar seekBar) {}

      @Override public void onStopTrackingTouch(SeekBar seekBar) {
        jumpToCompatiblePosition();
      }
    });
    // Left and right are handled here, including their key-ups, so the seek bar's own stepping
    // never runs. Holding a key lets RemoteSeekPolicy use the down time and repeat count, and OK
    // confirms the jump.
    compatibleSeekBar.setOnKeyListener((view, keyCode, event) -> {
      if (keyCode == KeyEvent.KEYCODE_DPAD_LEFT || keyCode == KeyEvent.KEYCODE_DPAD_RIGHT) {
        if (event.getAction() == KeyEvent.ACTION_DOWN) {
          long current = pendingCompatibleSeekMs >= 0 ? pendingCompatibleSeekMs : playbackPositionMs();
          previewCompatiblePosition(compatibleSeekPolicy.move(current, compatibleDurationMs,
              keyCode == KeyEvent.KEYCODE_DPAD_RIGHT ? 1 : -1,
              event.getDownTime(), event.getEventTime(), event.getRepeatCount()));
        }
        return true;
      }
      if (event.getAction() == KeyEvent.ACTION_DOWN &&
          (keyCode == KeyEvent.KEYCODE_DPAD_CENTER || keyCode == KeyEvent.KEYCODE_ENTER)) {
        jumpToCompatiblePosition();
        return true;
      }
      return false;
    });

    LinearLayout actions = new LinearLayout(this);
    actions.setGravity(Gravity.CENTER_VERTICAL);
    compatibleControls.addView(actions);
    // Each step starts from the pending target when there is one, so presses add up. Example: at
    // 10:00, pressing −30 sec twice gives a target of 9:00.
    actions.addView(compatibleAction("−5 min", () -> previewCompatiblePosition(
        (pendingCompatibleSeekMs >= 0 ? pendingCompatibleSeekMs : playbackPositionMs()) - 300_000L)));
    actions.addView(compatibleAction("−30 sec", () -> previewCompatiblePosition(
        (pendingCompatibleSeekMs >= 0 ? pendingCompatibleSeekMs : playbackPositionMs()) - 30_000L)));
    // Pausing here also queues a progress report, so the server has the paused position.
    compatiblePlayPause = compatibleAction("Pause", () -> {
      if (player == null) return;
      if (player.getPlayWhenReady()) {
        player.pause();
        saveProgress(false);
      } else player.play();
      updateCompatibleControls();
    });
    actions.addView(compatiblePlayPause);
    actions.addView(compatibleAction("+30 sec", () -> previewCompatiblePosition(
        (pendingCompatibleSeekMs >= 0 ? pendingCompatibleSeekMs : playbackPositionMs()) + 30_000L)));
    compatibleForwardButton = compatibleAction("+5 min", () -> previewCompatiblePosition(
        (pendingCompatibleSeekMs >= 0 ? pendingCompatibleSeekMs : playbackPositionMs()) + 300_000L));
    actions.addView(compatibleForwardButton);
    compatibleNextButton = compatibleAction("Next episode", this::playNext);
    actions.addView(compatibleNextButton);
    compatibleInfoButton = compatibleAction("Info", this::showInfo);
    actions.addView(compatibleInfoButton);
    compatibleCaptionsButton = compatibleAction("CC Off", () -> {});
    actions.addView(compatibleCaptionsButton);
    // Links each button to its neighbours; the end buttons point to themselves, so left and right
    // never leave the row.
    for (int index = 0; index < actions.getChildCount(); index++) {
      View child = actions.getChildAt(index);
      View left = actions.getChildAt(Math.max(0, index - 1));
      View right = actions.getChildAt(Math.min(actions.getChildCount() - 1, index + 1));
      child.setNextFocusLeftId(left.getId());
      child.setNextFocusRightId(right.getId());
      // Up returns to the seek bar; down stays on the row.
      child.setNextFocusUpId(compatibleSeekBar.getId());
      child.setNextFocusDownId(child.getId());
    }
    // Down from the seek bar lands on play/pause.
    compatibleSeekBar.setNextFocusDownId(compatiblePlayPause.getId());

    TextView instruction = new TextView(this);
    instruction.setText("Hold Left / Right to move faster · OK to jump · Back to cancel");
    instruction.setTextColor(0xffc4d4d8);
    instruction.setTextSize(14);
    LinearLayout.LayoutParams instructionParams = new LinearLayout.LayoutParams(
        ViewGroup.LayoutParams.WRAP_CONTENT, ViewGroup.LayoutParams.WRAP_CONTENT);
    instructionParams.topMargin = dp(8);
    compatibleControls.addView(instruction, instructionParams);
  }

  /**
   * Restarts the five-second timer that hides the compatible controls.
   */
  private void scheduleCompatibleControlsHide() {
    handler.removeCallbacks(hideCompatibleControls);
    handler.postDelayed(hideCompatibleControls, 5000);
  }

  /**
   * Shown only during compatible playback and never mid-switch; each call restarts the hide timer.
   */
  private void showCompatibleControls() {
    if (!usingCompatibleVideo || compatibleControls == null || switchingCompatibleVideo) return;
    compatibleControls.setVisibility(View.VISIBLE);
    updateCompatibleControls();
    showHeading();
    scheduleCompatibleControlsHide();
  }

  /**
   * Shows the pending target when there is one, otherwise the current position, with total and
   * remaining time. Does nothing until the compatible duration is known.
   */
  private void updateCompatibleControls() {
    if (player == null || compatibleSeekBar == null || compatibleDurationMs <= 0) return;
    long position = pendingCompatibleSeekMs >= 0 ?
        pendingCompatibleSeekMs : playbackPositionMs();
    compatibleTime.setText(movieClock(position) + " / " +
        movieClock(compatibleDurationMs) + "  ·  " +
        movieClock(Math.max(0, compatibleDurationMs - position)) + " left" +
        (pendingCompatibleSeekMs >= 0 ? "  ·  Press OK to jump" : ""));
    compatiblePlayPause.setText(player.getPlayWhenReady() ? "Pause" : "Play");
    updatingCompatibleSeekBar = true;
    compatibleSeekBar.setMax((int) Math.min(Integer.MAX_VALUE, compatibleDurationMs / 1000));
    compatibleSeekBar.setProgress((int) Math.min(Integer.MAX_VALUE, position / 1000));
    updatingCompatibleSeekBar = false;
  }

  // Arrow presses only move the pending target; OK performs the jump.
  private void previewCompatiblePosition(long milliseconds) {
    // A title of one second or less cannot be previewed. Targets are clamped to one second before
    // the end, so a jump never asks for a stream starting at the very end.
    if (compatibleDurationMs <= 1000L) return;
    pendingCompatibleSeekMs = Math.max(0L, Math.min(compatibleDurationMs - 1000L, milliseconds));
    updateCompatibleControls();
    compatibleSeekBar.requestFocus();
    showCompatibleControls();
  }

  /**
   * The controls' jump: a target within three seconds of the current position is ignored.
   */
  private void jumpToCompatiblePosition() {
    jumpToCompatiblePosition(false);
  }

  /**
   * Requests a new compatible stream that starts at the pending target. With reserveFresherTarget
   * true (replay or rebuild), the three-second check is skipped, the target also becomes the saved
   * position, and the original intentStartMs is kept for the first-frame metric.
   */
  private void jumpToCompatiblePosition(final boolean reserveFresherTarget) {
    if (!usingCompatibleVideo || switchingCompatibleVideo || playback == null ||
        player == null || pendingCompatibleSeekMs < 0) return;
    // The target is consumed before the request, so a second OK press cannot send it twice.
    long previewedTimelineMs = pendingCompatibleSeekMs;
    pendingCompatibleSeekMs = -1;
    long comparisonMs = reserveFresherTarget ? previewedTimelineMs : playbackPositionMs();
    // A target within three seconds of the current position is not worth a new stream.
    if (!reserveFresherTarget && Math.abs(previewedTimelineMs - comparisonMs) < 3000L) {
      updateCompatibleControls();
      return;
    }
    long savedMs = reserveFresherTarget ? comparisonMs : playbackPositionMs();
    long startedMs = reserveFresherTarget ? intentStartMs : SystemClock.elapsedRealtime();
    saveProgress(false);
    switchingCompatibleVideo = true;
    compatibleControls.setVisibility(View.GONE);
    player.pause();
    loadingOverlay.setVisibility(View.VISIBLE);
    JSONObject current = playback;
    int height = compatibleQualityHeight;
    // The request runs on recoveryNetwork, and the result is applied only if the payload and
    // player are unchanged.
    recoveryNetwork.execute(() -> {
      try {
        JSONObject request = new JSONObject();
        request.put("streamKey", current.getString("streamKey"));
        request.put("position", previewedTimelineMs / 1000.0);
        request.put("tvMaxHeight", height);
        JSONObject response = post("/api/play/vod-compatible", request);
        handler.post(() -> {
          if (isFinishing() || playback != current || player == null) return;
          // The server can report that it cannot start at that point; the failure dialog then
          // offers a retry from the saved position.
          if (response.optBoolean("resumeUnavailable", false)) {
            failureReason = NativeVodRecovery.REASON_SERVER;
            lastPositionMs = savedMs;
            showPlaybackFailure(savedMs);
            return;
          }
          // offset and duration arrive in seconds and are stored in milliseconds. Example: offset
          // 1800.5 becomes 1800500.
          compatibleOffsetMs = Math.round(response.optDouble("offset", 0) * 1000);
          compatibleTimelineStartMs = response.optLong("timelineStartMs", 0);
          long duration = Math.round(response.optDouble("duration", 0) * 1000);
          if (duration > 0) compatibleDurationMs = duration;
          lastPositionMs = compatibleOffsetMs;
          switchingCompatibleVideo = false;
          firstFrameSeen = false;
          intentStartMs = startedMs;
          // The time-based query value makes each stream URL unique.
          String streamUrl = origin + response.optString("stream") +
              "?v=" + System.currentTimeMillis();
          // The bitrate is capped before the stream is prepared; compatibleTimeTick lifts the cap
          // once enough is buffered.
          capCompatibleStartup();
          prepareCompatibleStream(streamUrl);
          player.prepare();
          player.play();
        });
      } catch (Exception error) {
        Log.w("dkTV Native VOD", "Movie seek failed", error);
        handler.post(() -> {
          if (isFinishing() || playback != current || player == null) return;
          failureReason = reasonFor(error);
          switchingCompatibleVideo = false;
          lastPositionMs = savedMs;
          showPlaybackFailure(savedMs);
        });
      }
    });
  }

  /**
   * Builds the full-screen loader shown until the first frame. displayTheme and doodooLoader
   * choose the background and which animated loader, if any, is added. The status view sits
   * outside the overlay so it can also show rebuffering over video.
   */
  private void createLoadingOverlay(FrameLayout root) {
    loadingOverlay = new FrameLayout(this);
    loadingOverlay.setBackgroundColor(
        "midnight".equals(displayTheme) ? 0xff030509 :
        "ctsv".equals(displayTheme) ? 0xff08090b : 0xff10212f);
    root.addView(loadingOverlay, new FrameLayout.LayoutParams(
        ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.MATCH_PARENT));
    playbackStatus = new PlaybackStatusView(this);
    FrameLayout.LayoutParams status = new FrameLayout.LayoutParams(
        ViewGroup.LayoutParams.WRAP_CONTENT, ViewGroup.LayoutParams.WRAP_CONTENT,
        Gravity.BOTTOM | Gravity.RIGHT);
    status.setMargins(dp(24), dp(16), dp(24), dp(24));
    root.addView(playbackStatus, status);
    if ("ctsv".equals(displayTheme)) {
      ctsvLoadingView = new CtsvLoadingView(this, () -> {}, () -> {});
      loadingOverlay.addView(ctsvLoadingView, new FrameLayout.LayoutParams(
          ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.MATCH_PARENT));
    } else if (doodooLoader) {
      bathroomLoadingView = new BathroomLoadingView(this, () -> {}, () -> {});
      loadingOverlay.addView(bathroomLoadingView, new FrameLayout.LayoutParams(
          ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.MATCH_PARENT));
      // The loader's floor follows the top of the status view.
      playbackStatus.addOnLayoutChangeListener((view, left, top, right, bottom,
          oldLeft, oldTop, oldRight, oldBottom) -> bathroomLoadingView.setFloorTop(top));
    }
    createNextEpisodeOverlay(root);
  }

  /**
   * Builds the overlay shown while the next episode is requested and started. It shows the episode
   * name and synopsis and holds the hidden Keep waiting and Back actions used by the start
   * deadline.
   */
  private void createNextEpisodeOverlay(FrameLayout root) {
    nextEpisodeOverlay = new LinearLayout(this);
    nextEpisodeOverlay.setOrientation(LinearLayout.VERTICAL);
    nextEpisodeOverlay.setGravity(Gravity.CENTER);
    nextEpisodeOverlay.setPadding(dp(48), dp(24), dp(48), dp(24));
    nextEpisodeOverlay.setBackgroundColor(0xff0c141e);
    nextEpisodeOverlay.setVisibility(View.GONE);
    root.addView(nextEpisodeOverlay, new FrameLayout.LayoutParams(
        ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.MATCH_PARENT));
    ImageView logo = new ImageView(this);
    logo.setImageResource(R.drawable.dktv_loader_logo);
    nextEpisodeOverlay.addView(logo, new LinearLayout.LayoutParams(dp(72), dp(72)));
    // The status text announces changes politely to accessibility services, because
    // setStillConnecting rewrites it.
    TextView status = addNextEpisodeText("Next Episode is loading...", 18, 0xfff3ca68, 12);
    status.setAccessibilityLiveRegion(View.ACCESSIBILITY_LIVE_REGION_POLITE);
    nextEpisodeTitle = addNextEpisodeText("", 32, 0xfff7fafe, 10);
    nextEpisodeTitle.setTypeface(Typeface.DEFAULT, Typeface.BOLD);
    nextEpisodeTitle.setMaxLines(2);
    nextEpisodeSynopsis = addNextEpisodeText("", 18, 0xffb9c7d6, 8);
    nextEpisodeSynopsis.setMaxLines(3);
    nextEpisodeSynopsis.setLineSpacing(dp(3), 1);
    ProgressBar progress = new ProgressBar(this);
    progress.setIndeterminateTintList(ColorStateList.valueOf(0xfff3ca68));
    LinearLayout.LayoutParams progressParams = new LinearLayout.LayoutParams(dp(24), dp(24));
    progressParams.topMargin = dp(18);
    nextEpisodeOverlay.addView(progress, progressParams);
    nextEpisodeStatus = status;

    stillConnectingActions = new LinearLayout(this);
    stillConnectingActions.setOrientation(LinearLayout.VERTICAL);
    stillConnectingActions.setGravity(Gravity.CENTER_HORIZONTAL);
    stillConnectingActions.setVisibility(View.GONE);
    TextView warning = new TextView(this);
    warning.setText("The video source is slow to respond.");
    warning.setTextColor(0xffb9c7d6);
    warning.setTextSize(16);
    warning.setGravity(Gravity.CENTER);
    stillConnectingActions.addView(warning);
    LinearLayout actionRow = new LinearLayout(this);
    actionRow.setGravity(Gravity.CENTER);
    // Keep waiting restarts the policy's waiting period from now and the current byte total, then
    // hides the actions until the deadline reports again.
    keepWaitingButton = overlayAction("Keep waiting", () -> {
      lastInputMs = System.currentTimeMillis();
      startDeadline.keepWaiting(SystemClock.elapsedRealtime(), loadingBytes.get());
      setStillConnecting(false);
    });
    Button backButton = overlayAction("Back", this::finish);
    actionRow.addView(keepWaitingButton);
    actionRow.addView(backButton);
    linkRow(keepWaitingButton, backButton);
    LinearLayout.LayoutParams actionsParams = new LinearLayout.LayoutParams(
        ViewGroup.LayoutParams.WRAP_CONTENT, ViewGroup.LayoutParams.WRAP_CONTENT);
    actionsParams.topMargin = dp(14);
    stillConnectingActions.addView(actionRow, actionsParams);
    LinearLayout.LayoutParams actionsOverlayParams = new LinearLayout.LayoutParams(
        ViewGroup.LayoutParams.WRAP_CONTENT, ViewGroup.LayoutParams.WRAP_CONTENT);
    actionsOverlayParams.topMargin = dp(18);
    nextEpisodeOverlay.addView(stillConnectingActions, actionsOverlayParams);
  }

  /**
   * Builds a focusable action button with a fresh view id, so the focus links built by linkRow can
   * point to it.
   */
  private Button overlayAction(String label, Runnable action) {
    Button button = new Button(
        this, null, 0, R.style.DktvPlayerAction);
    button.setId(View.generateViewId());
    button.setText(label);
    button.setFocusable(true);
    button.setOnClickListener(view -> action.run());
    LinearLayout.LayoutParams params = new LinearLayout.LayoutParams(
        ViewGroup.LayoutParams.WRAP_CONTENT, dp(48));
    params.leftMargin = dp(6);
    params.rightMargin = dp(6);
    button.setLayoutParams(params);
    return button;
  }

  /**
   * Traps focus in a two-button row: each outer edge and both up and down point back to the same
   * button.
   */
  private static void linkRow(Button left, Button right) {
    left.setNextFocusRightId(right.getId());
    left.setNextFocusLeftId(left.getId());
    right.setNextFocusLeftId(left.getId());
    right.setNextFocusRightId(right.getId());
    for (Button button : new Button[] { left, right }) {
      button.setNextFocusUpId(button.getId());
      button.setNextFocusDownId(button.getId());
    }
  }

  /**
   * Builds the bottom-right card that counts down to the next episode, with Play now and Cancel
   * actions.
   */
  private void createUpNextCard(FrameLayout root) {
    upNextCard = new LinearLayout(this);
    upNextCard.setOrientation(LinearLayout.VERTICAL);
    upNextCard.setPadding(dp(22), dp(16), dp(22), dp(16));
    GradientDrawable background = new GradientDrawable();
    background.setColor(0xf0122430);
    background.setCornerRadius(dp(10));
    background.setStroke(dp(1), 0xff637c88);
    upNextCard.setBackground(background);
    upNextCard.setVisibility(View.GONE);
    FrameLayout.LayoutParams params = new FrameLayout.LayoutParams(
        dp(460), ViewGroup.LayoutParams.WRAP_CONTENT, Gravity.BOTTOM | Gravity.RIGHT);
    params.setMargins(dp(32), dp(32), dp(40), dp(40));
    root.addView(upNextCard, params);

    TextView label = new TextView(this);
    label.setText("UP NEXT");
    label.setTextColor(0xfff3ca68);
    label.setTextSize(13);
    label.setLetterSpacing(0.12f);
    upNextCard.addView(label);
    upNextTitle = new TextView(this);
    upNextTitle.setTextColor(Color.WHITE);
    upNextTitle.setTextSize(20);
    upNextTitle.setMaxLines(2);
    upNextTitle.setEllipsize(TextUtils.TruncateAt.END);
    LinearLayout.LayoutParams titleParams = new LinearLayout.LayoutParams(
        ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.WRAP_CONTENT);
    titleParams.topMargin = dp(4);
    upNextCard.addView(upNextTitle, titleParams);
    upNextCountdown = new TextView(this);
    upNextCountdown.setTextColor(0xffc4d4d8);
    upNextCountdown.setTextSize(15);
    upNextCountdown.setAccessibilityLiveRegion(View.ACCESSIBILITY_LIVE_REGION_POLITE);
    LinearLayout.LayoutParams countdownParams = new LinearLayout.LayoutParams(
        ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.WRAP_CONTENT);
    countdownParams.topMargin = dp(4);
    upNextCard.addView(upNextCountdown, countdownParams);
    LinearLayout actions = new LinearLayout(this);
    actions.setGravity(Gravity.CENTER_VERTICAL);
    upNextPlayNow = overlayAction("Play now", () -> {
      lastInputMs = System.currentTimeMillis();
      hideUpNext();
      playNext();
    });
    Button cancel = overlayAction("Cancel", this::cancelUpNext);
    actions.addView(upNextPlayNow);
    actions.addView(cancel);
    linkRow(upNextPlayNow, cancel);
    LinearLayout.LayoutParams actionsParams = new LinearLayout.LayoutParams(
        ViewGroup.LayoutParams.WRAP_CONTENT, ViewGroup.LayoutParams.WRAP_CONTENT);
    actionsParams.topMargin = dp(12);
    upNextCard.addView(actions, actionsParams);
  }

  private boolean isUpNextVisible() {
    return upNextCard != null && upNextCard.getVisibility() == View.VISIBLE;
  }

  /**
   * The title comes from infoContent for the episode after the current one; the countdown restarts
   * at UP_NEXT_SECONDS and focus goes to Play now.
   */
  private void showUpNext() {
    if (destroyed || isFinishing() || !hasNext() || loadingNext || upNextCard == null) return;
    playerView.hideController();
    hideCompatibleControls.run();
    PlaybackInfoContent next = infoContent(playback, playback.optInt("episode") + 1);
    upNextTitle.setText(next.upNextLabel(playback.optString("title", "")));
    upNextSecondsLeft = UP_NEXT_SECONDS;
    upNextCountdown.setText("Starting in " + upNextSecondsLeft + " s");
    upNextCard.bringToFront();
    upNextCard.setVisibility(View.VISIBLE);
    upNextPlayNow.requestFocus();
    handler.removeCallbacks(upNextTick);
    handler.postDelayed(upNextTick, 1000L);
  }

  /**
   * The pending tick is always removed, even when the card is already hidden.
   */
  private void hideUpNext() {
    handler.removeCallbacks(upNextTick);
    if (!isUpNextVisible()) return;
    boolean hadFocus = upNextCard.hasFocus();
    upNextCard.setVisibility(View.GONE);
    // Return focus to the player when the hidden card held it.
    if (hadFocus && playerView != null) playerView.requestFocus();
  }

  /**
   * Cancelling counts as user input, so the still-watching timer restarts, and the heading comes
   * back.
   */
  private void cancelUpNext() {
    lastInputMs = System.currentTimeMillis();
    hideUpNext();
    showHeading();
  }

  /**
   * Example: showUpNext sets 10; nine ticks show 9 down to 1, and the tenth reaches 0, hides the
   * card and calls playNext.
   */
  private final Runnable upNextTick = new Runnable() {
    @Override public void run() {
      if (!isUpNextVisible() || destroyed || isFinishing()) return;
      upNextSecondsLeft--;
      if (upNextSecondsLeft <= 0) {
        hideUpNext();
        playNext();
      } else {
        upNextCountdown.setText("Starting in " + upNextSecondsLeft + " s");
        handler.postDelayed(this, 1000L);
      }
    }
  };

  /**
   * Views are appended in call order, so the order of these calls is the order on screen.
   */
  private TextView addNextEpisodeText(String text, int size, int color, int marginDp) {
    TextView view = new TextView(this);
    view.setText(text);
    view.setTextSize(size);
    view.setTextColor(color);
    view.setGravity(Gravity.CENTER);
    view.setMaxWidth(dp(640));
    view.setEllipsize(TextUtils.TruncateAt.END);
    LinearLayout.LayoutParams params = new LinearLayout.LayoutParams(
        ViewGroup.LayoutParams.WRAP_CONTENT, ViewGroup.LayoutParams.WRAP_CONTENT);
    params.topMargin = dp(marginDp);
    nextEpisodeOverlay.addView(view, params);
    return view;
  }

  /**
   * While loadingNext is true, playback is still the finished episode, so the next index is
   * episode + 1. Once the new payload is applied and nextEpisodeStarting is set, playback is
   * already the new episode, so it uses episode + 0.
   */
  private void updateNextEpisodeOverlay() {
    if ((!loadingNext && !nextEpisodeStarting) || playback == null) return;
    PlaybackInfoContent next = infoContent(playback, playback.optInt("episode") + (loadingNext ? 1 : 0));
    nextEpisodeTitle.setText(next.name.isEmpty() ?
        next.heading(playback.optString("title", "dkTV")) : next.name);
    nextEpisodeSynopsis.setText(next.synopsis);
    nextEpisodeSynopsis.setVisibility(next.synopsis.isEmpty() ? View.GONE : View.VISIBLE);
    nextEpisodeOverlay.bringToFront();
    nextEpisodeOverlay.setVisibility(View.VISIBLE);
  }

  /**
   * Builds the full-screen fact panel shown after a long pause; any key hides it and brings back
   * the controls.
   */
  private void createFactOverlay(FrameLayout root) {
    factOverlay = new FrameLayout(this);
    factOverlay.setBackgroundColor(0xff10232f);
    factOverlay.setVisibility(View.GONE);
    root.addView(factOverlay, new FrameLayout.LayoutParams(
        ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.MATCH_PARENT));

    LinearLayout content = new LinearLayout(this);
    content.setOrientation(LinearLayout.VERTICAL);
    content.setGravity(Gravity.CENTER);
    content.setPadding(dp(40), dp(24), dp(40), dp(24));

    ImageView logo = new ImageView(this);
    logo.setImageResource(R.drawable.dktv_loader_logo);
    LinearLayout.LayoutParams logoParams = new LinearLayout.LayoutParams(dp(82), dp(82));
    content.addView(logo, logoParams);

    TextView heading = new TextView(this);
    heading.setText("Did you know?");
    heading.setTextColor(0xfff4e8ff);
    heading.setTextSize(42);
    heading.setGravity(Gravity.CENTER);
    content.addView(heading);

    factCategory = new TextView(this);
    factCategory.setTextColor(0xffcdb8e9);
    factCategory.setTextSize(15);
    factCategory.setLetterSpacing(0.12f);
    factCategory.setGravity(Gravity.CENTER);
    LinearLayout.LayoutParams categoryParams = new LinearLayout.LayoutParams(
        ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.WRAP_CONTENT);
    categoryParams.topMargin = dp(22);
    content.addView(factCategory, categoryParams);

    factText = new TextView(this);
    factText.setTextColor(Color.WHITE);
    factText.setTextSize(30);
    factText.setGravity(Gravity.CENTER);
    factText.setMaxWidth(dp(1200));
    LinearLayout.LayoutParams factParams = new LinearLayout.LayoutParams(
        ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.WRAP_CONTENT);
    factParams.topMargin = dp(20);
    content.addView(factText, factParams);

    factOverlay.addView(content, new FrameLayout.LayoutParams(
        ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.WRAP_CONTENT,
        Gravity.CENTER));

    factFooter = new TextView(this);
    factFooter.setTextColor(0xffb4c8cb);
    factFooter.setTextSize(14);
    factFooter.setGravity(Gravity.CENTER);
    factFooter.setText("Press any button to return");
    FrameLayout.LayoutParams footerParams = new FrameLayout.LayoutParams(
        ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.WRAP_CONTENT,
        Gravity.BOTTOM);
    footerParams.bottomMargin = dp(30);
    factOverlay.addView(factFooter, footerParams);
  }

  /**
   * Replaces any pending fact timer. A new thirty-second timer starts only while paused and ready
   * after the first frame, with no info dialog and not in the background.
   */
  private void schedulePausedFact() {
    handler.removeCallbacks(showPausedFact);
    if (infoDialog == null && player != null && firstFrameSeen && !backgrounded &&
        !factVisible && !player.getPlayWhenReady() &&
        player.getPlaybackState() == Player.STATE_READY) {
      handler.postDelayed(showPausedFact, 30_000L);
    }
  }

  /**
   * The placeholder text stays until nextFact posts the first fact; rotation starts sixteen
   * seconds later.
   */
  private void showFact() {
    if (factVisible) return;
    factVisible = true;
    playerView.hideController();
    hideCompatibleControls.run();
    heading.setVisibility(View.INVISIBLE);
    factOverlay.setVisibility(View.VISIBLE);
    factCategory.setText("");
    factText.setText("Finding something interesting…");
    nextFact();
    handler.postDelayed(rotateFact, 16000L);
  }

  /**
   * factLoading keeps one fact request in flight at a time. The ids in "seen_facts" are sent and
   * then removed once a valid fact comes back. A missing or invalid fact closes the overlay.
   */
  private void nextFact() {
    if (factLoading || !factVisible) return;
    factLoading = true;
    factsNetwork.execute(() -> {
      try {
        JSONObject body = new JSONObject();
        String seen = getPreferences(Context.MODE_PRIVATE).getString("seen_facts", "");
        if (!seen.isEmpty()) {
          JSONArray ids = new JSONArray();
          for (String id : seen.split(",")) if (!id.isEmpty()) ids.put(id);
          body.put("seenIds", ids);
        }
        JSONObject fact = post("/api/facts/next", body).getJSONObject("fact");
        if (fact.optString("id").isEmpty() || fact.optString("text").isEmpty()) {
          throw new Exception("Invalid fact");
        }
        if (!seen.isEmpty()) {
          // The locally stored seen list has been sent; clear it.
          getPreferences(Context.MODE_PRIVATE).edit().remove("seen_facts").apply();
        }
        // factLoading is cleared before the visibility check, so a later showFact can request
        // again even if this result is thrown away.
        handler.post(() -> {
          factLoading = false;
          if (!factVisible || isFinishing()) return;
          factCategory.setText(fact.optString("category").toUpperCase());
          factText.setText(fact.optString("text"));
          factText.setAlpha(0);
          factText.animate().alpha(1).setDuration(400).start();
        });
      } catch (Exception error) {
        Log.w("dkTV Native VOD", "Fact unavailable", error);
        handler.post(() -> {
          factLoading = false;
          if (factVisible) hideFact();
        });
      }
    });
  }

  private void hideFact() {
    handler.removeCallbacks(showPausedFact);
    handler.removeCallbacks(rotateFact);
    factVisible = false;
    if (factOverlay != null) factOverlay.setVisibility(View.GONE);
  }

  /**
   * Episode indexes start at zero. Example: episode 3 of episodeCount 5 gives 4 < 5, so there is a
   * next one; episode 4 gives 5 < 5, so there is not.
   */
  private boolean hasNext() {
    return playback.optInt("type") == 2 &&
        playback.optInt("episode") + 1 < playback.optInt("episodeCount");
  }

  /**
   * Builds "resume:account:type:did:episode", or an empty string when there is no account or
   * payload.
   */
  private String checkpointKey() {
    if (resumeAccount.isEmpty() || playback == null) return "";
    return "resume:" + resumeAccount + ":" + playback.optInt("type") + ":" +
        playback.optInt("did") + ":" + playback.optInt("episode");
  }

  /**
   * Positions under five seconds from the server are used as they are. Otherwise
   * ResumeCheckpointPolicy picks between the server position (resumeUpdatedAt is in seconds, so it
   * is scaled to ms) and this device's checkpoint; a toast says when the local one wins.
   */
  private long bestSavedResume(long serverMs) {
    if (serverMs < 5000) return serverMs;
    String key = checkpointKey();
    if (key.isEmpty()) return serverMs;
    SharedPreferences preferences = getPreferences(Context.MODE_PRIVATE);
    long localUpdatedMs = preferences.getLong(key + ":updated", 0);
    long local = preferences.getLong(key, 0);
    long duration = Math.round(playback.optDouble("duration", 0) * 1000.0);
    long selected = ResumeCheckpointPolicy.choose(serverMs,
        1000L * playback.optLong("resumeUpdatedAt", 0), local, localUpdatedMs,
        System.currentTimeMillis(), duration);
    if (selected != serverMs) {
      Toast.makeText(this, "Picking up from this TV's more recent position", Toast.LENGTH_SHORT).show();
    }
    return selected;
  }

  /**
   * Skips ended playback, positions under five seconds, and unforced writes within five seconds of
   * the last. A forced write uses commit so it is on disk before the call returns; the others use
   * apply.
   */
  private void saveLocalCheckpoint(boolean force) {
    if (player == null || player.getPlaybackState() == Player.STATE_ENDED) return;
    String key = checkpointKey();
    long position = playbackPositionMs();
    long elapsed = SystemClock.elapsedRealtime();
    if (key.isEmpty() || position < 5000 ||
        (!force && elapsed - lastLocalCheckpointMs < LOCAL_CHECKPOINT_INTERVAL_MS)) return;
    lastLocalCheckpointMs = elapsed;
    SharedPreferences.Editor editor = getPreferences(Context.MODE_PRIVATE).edit()
        .putLong(key, position).putLong(key + ":updated", System.currentTimeMillis());
    if (force) editor.commit();
    else editor.apply();
  }

  /**
   * Called at the natural end and before moving to the next episode, so a finished episode does
   * not resume near its end.
   */
  private void clearLocalCheckpoint() {
    String key = checkpointKey();
    if (!key.isEmpty()) {
      getPreferences(Context.MODE_PRIVATE).edit()
          .remove(key).remove(key + ":updated").apply();
    }
  }

  /**
   * Whether a startup bitrate cap is active and the maxVideoBitrate it replaced, restored by
   * releaseCompatibleStartupCap.
   */
  private boolean compatibleStartupCapped;
  private int compatiblePreviousMaxBitrate;

  /**
   * The original limit is recorded only when no cap is active yet, so a second cap never saves the
   * capped value as the original. The cap is the smaller of the quality's startup bitrate and that
   * original limit.
   */
  private void capCompatibleStartup() {
    if (player == null) return;
    if (!compatibleStartupCapped) {
      compatiblePreviousMaxBitrate = player.getTrackSelectionParameters().maxVideoBitrate;
    }
    compatibleStartupCapped = true;
    player.setTrackSelectionParameters(player.getTrackSelectionParameters().buildUpon()
        .setMaxVideoBitrate(Math.min(
            CompatibleDecoderPolicy.startupBitrate(compatibleQualityHeight),
            compatiblePreviousMaxBitrate))
        .build());
  }

  // Limits both the width and the height of selectable video tracks.
  static void applyCompatibleDecoderLimit(ExoPlayer player, int height) {
    // Only 720, 480 and 270 are accepted, each with a fixed width: 720 with 1280, 480 with 854,
    // 270 with 480. Any other height throws IllegalArgumentException.
    int width;
    if (height == 720) width = 1280;
    else if (height == 480) width = 854;
    else if (height == 270) width = 480;
    else throw new IllegalArgumentException("Unknown decoder limit");
    player.setTrackSelectionParameters(player.getTrackSelectionParameters().buildUpon()
        .setMaxVideoSize(width, height).build());
  }

  // Buffer size depends on the device's memory class.
  static DefaultLoadControl createVodLoadControl(Context context) {
    ActivityManager activityManager = (ActivityManager) context
        .getSystemService(ACTIVITY_SERVICE);
    boolean lowRam = activityManager == null || activityManager.isLowRamDevice();
    int memoryClassMb = activityManager == null ? 0 :
        activityManager.getMemoryClass();
    return new NativeVodLoadControl(NativeVodBufferingPolicy.targetBufferBytes(
                lowRam, memoryClassMb));
  }

  /**
   * Changes the keep-screen-on flag only when the decision changes, so repeated calls do not touch
   * the window.
   */
  private void updateScreenAwake() {
    int state = player == null ? Player.STATE_IDLE : player.getPlaybackState();
    boolean keepAwake = NativeVodBufferingPolicy.shouldKeepScreenAwake(
        !backgrounded && !destroyed, player != null && player.getPlayWhenReady(),
        state == Player.STATE_BUFFERING || state == Player.STATE_READY,
        loadingNext || recovering || switchingCompatibleVideo || validatingResume ||
            isUpNextVisible() || reserveWait.held && reserveWait.autoResume);
    if (keepAwake == screenAwake) return;
    screenAwake = keepAwake;
    if (keepAwake) getWindow().addFlags(WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON);
    else getWindow().clearFlags(WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON);
  }

  /**
   * Runs from the tick and from player callbacks. While a reserve holds playback it shows only the
   * reserve status. Otherwise it lets the decoder policy raise a quality cap, updates the loading
   * status, and feeds stall tracking that can trigger a compatible switch.
   */
  private void updateBufferingHandling() {
    updateScreenAwake();
    if (destroyed || player == null) return;
    if (reserveWait.held) {
      if (reservePlan != null && playbackStatus != null) {
        playbackStatus.showReserve(reservePlan.optInt("percent"),
            reservePlan.optDouble("sourceBytesPerSecond"),
            reservePlan.optLong("waitSeconds", -1));
      }
      return;
    }
    long now = SystemClock.elapsedRealtime();
    int state = player.getPlaybackState();
    // A positive value from the policy raises the video size limit to that height, undoing an
    // earlier drop-based cap once playback is healthy.
    int move = compatibleDecoderPolicy.healthy(usingCompatibleVideo,
        softwareAvcDecoder, player.isPlaying(), player.getTotalBufferedDuration(), now);
    if (move > 0) {
      applyCompatibleDecoderLimit(player, move);
      sendMetric("codec_fallback", 0L, "software_avc_quality_recovery");
    }
    if (playbackStatus != null) {
      // The status shows while opening, while rebuffering with play requested, or during a
      // compatible switch, but never after the end.
      boolean opening = !firstFrameSeen && loadingOverlay.getVisibility() == View.VISIBLE;
      boolean rebuffering = state == Player.STATE_BUFFERING && player.getPlayWhenReady();
      double speed = loadingProgress.sample(now, loadingBytes.get());
      if ((opening || rebuffering || switchingCompatibleVideo) && state != Player.STATE_ENDED) {
        if (loadingSinceMs == 0) loadingSinceMs = now;
        // Buffer target: 3 s before the first frame, 6 s afterwards, capped by the remaining duration.
        long mediaTarget = firstFrameSeen ? NativeVodBufferingPolicy.REBUFFER_MS :
            NativeVodBufferingPolicy.START_BUFFER_MS;
        long duration = usingCompatibleVideo ? compatibleDurationMs : player.getDuration();
        // Near the end the target shrinks to what is left. Example: duration 100000 and position
        // 98000 give a target of at most 2000 ms, so the percentage can still reach 100.
        long target = duration > playbackPositionMs() ?
            Math.min(mediaTarget, duration - playbackPositionMs()) : mediaTarget;
        int percent = LoadingProgress.percent(
            player.getTotalBufferedDuration(), target, state == Player.STATE_READY);
        playbackStatus.showProgress(percent, loadingTransferSeen ? speed : -1,
            now - loadingSinceMs >= 4000);
      } else {
        playbackStatus.setVisibility(View.GONE);
        loadingSinceMs = 0;
      }
    }
    // update returns a negative value until a stall ends, then its length; takeNotice reports an
    // ongoing wait once.
    long stallMs = bufferingPolicy.update(state == Player.STATE_BUFFERING,
        state == Player.STATE_READY, player.getPlayWhenReady(), firstFrameSeen, now);
    if (bufferingPolicy.takeNotice(now)) {
      sendMetric("buffering", bufferingPolicy.elapsedMs(now), "source_wait");
    }
    if (stallMs < 0) return;
    sendMetric("stall", stallMs, "");
    // Two long stalls within two minutes switch a standalone source to compatible playback.
    if (stallMs >= 8000 && !usingCompatibleVideo && !switchingCompatibleVideo &&
        !compatibleAttempted && playback != null && "standalone".equals(playback.optString("source"))) {
      // Long stalls are counted in two-minute windows. Example: stalls at t=0 and t=90 s switch
      // over; a second stall at t=130 s starts a new window with a count of one.
      if (now - stallWindowSinceMs > 120_000L) {
        stallWindowSinceMs = now;
        recentLongStalls = 0;
      }
      recentLongStalls++;
      if (recentLongStalls >= 2) {
        networkFallback = true;
        handler.post(this::maybeUseCompatibleVideo);
      }
    }
  }

  /**
   * A pause requested from the media session keeps a held reserve from resuming by itself.
   */
  @Override protected void onNativePauseRequest() {
    reserveWait.stayPaused();
    updateScreenAwake();
  }

  /**
   * Polls the reserve endpoint for standalone sources at most once every five seconds, one request
   * at a time. Without a hold it asks only while playing with less than fifteen seconds buffered,
   * and not during the minute after the user chose to play.
   */
  private void updateSourceReserve() {
    if (destroyed || player == null || playback == null || loadingNext || recovering ||
        switchingCompatibleVideo || !"standalone".equals(playback.optString("source"))) return;
    long now = SystemClock.elapsedRealtime();
    if (reserveInFlight || now < reserveNextPoll || now < reserveBypassUntil ||
        (!reserveWait.held &&
            (!player.getPlayWhenReady() || player.getTotalBufferedDuration() >= 15_000))) return;
    JSONObject current = playback;
    long generation = reserveGeneration;
    // While held, the position saved at the start of the hold is reported, because the paused
    // player is no longer the reference.
    long position = reserveWait.held ? reservePositionMs : playbackPositionMs();
    reserveNextPoll = now + 5_000;
    reserveInFlight = true;
    reserveNetwork.execute(() -> {
      JSONObject response = null;
      try {
        response = post("/api/playback/reserve", new JSONObject()
            .put("streamKey", current.optString("streamKey"))
            .put("position", Math.max(0, position) / 1000.0)
            .put("waiting", true), 20_000);
      } catch (Exception ignored) {}
      final JSONObject result = response;
      // A response is applied only if nothing changed and it belongs to the same streamKey; a
      // failed request gives null and is dropped.
      handler.post(() -> {
        reserveInFlight = false;
        if (destroyed || player == null || playback != current ||
            generation != reserveGeneration || result == null ||
            !playback.optString("streamKey").equals(result.optString("streamKey"))) return;
        // A positive duration from the server updates the payload and, in compatible mode, the
        // controls' duration.
        if (result.optDouble("duration") > 0) {
          try { playback.put("duration", result.optDouble("duration")); }
          catch (Exception ignored) {}
          if (usingCompatibleVideo) {
            compatibleDurationMs = Math.round(result.optDouble("duration") * 1000.0);
          }
        }
        reservePlan = result;
        if (result.optBoolean("hold") && result.optBoolean("supported")) {
          if (!reserveWait.held) {
            // A hold starts only while the user wants playback and the app is in front; the
            // position is saved before pausing.
            if (!player.getPlayWhenReady() || backgrounded) return;
            reservePositionMs = playbackPositionMs();
            reserveWait.begin(true);
            player.pause();
            cancelStartDeadline();
            hideFact();
            hideUpNext();
            reserveDialog = new AlertDialog.Builder(this)
                .setTitle("Building playback buffer…")
                .setMessage("The source is slower than playback. Downloading ahead to avoid repeated stops.")
                .setPositiveButton("Play now",
                    (ignored, which) -> finishSourceReserve(true))
                .setNeutralButton("Stay paused", (ignored, which) -> reserveWait.stayPaused())
                .setNegativeButton("Back", (ignored, which) -> finish())
                .setCancelable(false).create();
            reserveDialog.show();
          }
          if (reserveDialog != null && reserveDialog.isShowing()) {
            long waitSeconds = result.optLong("waitSeconds", -1);
            // The wait is rounded up to whole minutes, with at least one. Example: 61 seconds
            // gives (61 + 59) / 60 = 2 minutes, and 0 seconds gives 1.
            String estimate = waitSeconds < 0 ? "Estimating wait…" :
                "About " + Math.max(1, (waitSeconds + 59) / 60) + " minutes remaining";
            reserveDialog.setMessage(result.optInt("percent") + "% buffered · " + estimate +
                "\nThe source is slower than playback. Background downloading continues.");
          }
          updateBufferingHandling();
        } else if (reserveWait.held && result.optBoolean("ready")) {
          finishSourceReserve(false);
        }
      });
    });
  }

  /**
   * Ends a reserve hold. The generation bump drops in-flight polls, the server is told waiting is
   * false, and reserveWait.finish decides whether playback resumes by itself. Resuming rebuilds
   * the player at the saved position and re-arms the start deadline.
   */
  private void finishSourceReserve(boolean waitForPlayWhenReady) {
    if (!reserveWait.held) return;
    reserveGeneration++;
    boolean canResume = reserveWait.finish(waitForPlayWhenReady, !backgrounded);
    if (reserveDialog != null) {
      reserveDialog.dismiss();
      reserveDialog = null;
    }
    if (playbackStatus != null) playbackStatus.setVisibility(View.GONE);
    // After the user chose to play now, reserve polling pauses for one minute.
    if (waitForPlayWhenReady) reserveBypassUntil = SystemClock.elapsedRealtime() + 60_000;
    JSONObject current = playback;
    if (current != null) {
      reserveNetwork.execute(() -> {
        try {
          post("/api/playback/reserve", new JSONObject()
              .put("streamKey", current.optString("streamKey"))
              .put("position", Math.max(0, reservePositionMs) / 1000.0)
              .put("waiting", false), 20_000);
        } catch (Exception ignored) {}
      });
    }
    if (!canResume && !backgrounded) Toast.makeText(this, "Buffer ready. Press Play to continue.",
        Toast.LENGTH_SHORT).show();
    if (canResume && player != null) {
      pausedAtElapsedMs = 0;
      restartPlayerAtPosition(reservePositionMs);
      if (!firstFrameSeen) armStartDeadline();
    }
  }

  /**
   * Records when compatible playback starts needing data and clears the stamp to 0 when it does
   * not; the paced playlist tracker reads it.
   */
  private void updateCompatibleDataDemand() {
    if (usingCompatibleVideo && player != null &&
        NativeVodBufferingPolicy.needsCompatibleData(
            player.getPlayWhenReady(), switchingCompatibleVideo,
            firstFrameSeen, player.getPlaybackState() == Player.STATE_BUFFERING,
            player.getTotalBufferedDuration())) {
      if (compatibleDataNeededSinceMs == 0L) {
        compatibleDataNeededSinceMs = SystemClock.elapsedRealtime();
      }
      return;
    }
    compatibleDataNeededSinceMs = 0L;
  }

  /**
   * Replaces the media source with an HLS source for the compatible stream. The demand stamp is
   * set to now, so the paced tracker fetches the first playlist at once. The same cookie and
   * transfer listener are used as for direct playback.
   */
  private void prepareCompatibleStream(String streamUrl) {
    player.stop();
    compatibleDataNeededSinceMs = SystemClock.elapsedRealtime();
    DefaultHttpDataSource.Factory http = new DefaultHttpDataSource.Factory()
        .setConnectTimeoutMs(15_000).setReadTimeoutMs(75_000)
        .setTransferListener(loadingTransfer)
        .setDefaultRequestProperties(Collections.singletonMap("Cookie", cookie));
    // The default tracker is wrapped in PacedHlsPlaylistTracker, which is given
    // compatibleDataNeededSinceMs through a supplier.
    HlsMediaSource.Factory source = new HlsMediaSource.Factory(http)
        .setPlaylistTrackerFactory((http2, loadErrorHandlingPolicy,
            playlistParserFactory, cmcdConfiguration) -> new PacedHlsPlaylistTracker(
                new DefaultHlsPlaylistTracker(http2, loadErrorHandlingPolicy,
                    playlistParserFactory, cmcdConfiguration, Double.POSITIVE_INFINITY),
                () -> compatibleDataNeededSinceMs));
    // The URL has no .m3u8 suffix, so the HLS MIME type is set explicitly.
    MediaItem item = new MediaItem.Builder()
        .setUri(streamUrl).setMimeType(MimeTypes.APPLICATION_M3U8)
        // Playback speed stays fixed at 1x.
        .setLiveConfiguration(new MediaItem.LiveConfiguration.Builder()
            .setMinPlaybackSpeed(1f)
            .setMaxPlaybackSpeed(1f)
            .build())
        .build();
    player.setMediaSource(source.createMediaSource(item));
  }

  /**
   * Restores the maxVideoBitrate saved by capCompatibleStartup; it does nothing when no cap is
   * active.
   */
  private void releaseCompatibleStartupCap() {
    if (!compatibleStartupCapped || player == null) return;
    compatibleStartupCapped = false;
    player.setTrackSelectionParameters(player.getTrackSelectionParameters().buildUpon()
        .setMaxVideoBitrate(compatiblePreviousMaxBitrate).build());
  }

  /**
   * -1 means no explicit position, so the saved resume point is chosen.
   */
  private void playCurrent() { playCurrent(-1); }
  private void playCurrent(long explicitResumeMs) {
    playCurrent(explicitResumeMs, false);
  }
  /**
   * Starts the payload in playback from scratch. It resets every per-stream flag, counter and
   * limit, shows the loader, then starts either the direct file or, when recovering a source
   * failure, a compatible-stream request at the resume point.
   */
  private void playCurrent(long explicitResumeMs, boolean resumeCompatibleVideo) {
    // A payload with a different streamKey drops all reserve state and any reserve dialog from the
    // previous stream.
    if (!reserveStreamKey.equals(playback.optString("streamKey"))) {
      reserveGeneration++;
      reserveStreamKey = playback.optString("streamKey");
      reserveWait.reset();
      reservePlan = null;
      reserveBypassUntil = 0;
      reserveNextPoll = 0;
      if (reserveDialog != null) {
        reserveDialog.dismiss();
        reserveDialog = null;
      }
    }
    dismissCaughtUp();
    dismissInfo();
    releaseCompatibleStartupCap();
    compatibleDecoderPolicy.reset();
    hideUpNext();
    droppedFrames.session(playback.optString("streamKey"));
    // Size limits from earlier decoder caps are lifted for the new stream.
    player.setTrackSelectionParameters(player.getTrackSelectionParameters().buildUpon()
        .setMaxVideoSize(Integer.MAX_VALUE, Integer.MAX_VALUE).build());
    hideFact();
    firstFrameSeen = false;
    usingCompatibleVideo = false;
    switchingCompatibleVideo = false;
    compatibleAttempted = false;
    networkFallback = false;
    recentLongStalls = 0;
    stallWindowSinceMs = 0;
    recentDroppedFrames = 0;
    droppedFrameWindowMs = 0;
    compatibleDurationMs = 0;
    compatibleOffsetMs = 0;
    compatibleTimelineStartMs = 0;
    lastLocalCheckpointMs = 0;
    pendingCompatibleSeekMs = -1;
    compatibleControls.setVisibility(View.GONE);
    handler.removeCallbacks(hideCompatibleControls);
    stalePlayback = false;
    validatingResume = false;
    pausedAtElapsedMs = 0;
    loadingOverlay.setVisibility(View.VISIBLE);
    if (cameoTravel != null && !cameoTravel.isRunning()) cameoTravel.start();
    if (cameoFrames != null && !cameoFrames.isRunning()) cameoFrames.start();
    playerView.setUseController(false);
    bufferingPolicy.reset();
    sendMetric("start_attempt", 0L, "");
    prepareInfoCache(playback);
    updateHeading(playback);
    updateNextControls();
    // An explicit position wins; otherwise resume is in seconds and scaled to ms before
    // bestSavedResume compares it with the local checkpoint.
    long resumeMs = explicitResumeMs >= 0 ? explicitResumeMs :
        bestSavedResume((long) (playback.optDouble("resume", 0) * 1000));
    lastPositionMs = Math.max(0, resumeMs);
    if (resumeCompatibleVideo) {
      compatibleDurationMs = Math.round(playback.optDouble("duration", 0) * 1000.0);
      requestCompatibleVideo(resumeMs, "");
    } else {
      // The direct stream always uses the same path on origin, with a time-based query so each
      // start is a new URL.
      String streamUrl = origin + "/media/vod.mp4?v=" + System.currentTimeMillis();
      player.setMediaItem(MediaItem.fromUri(streamUrl));
      player.prepare();
      // Positions under five seconds start from the beginning.
      if (resumeMs >= 5000) player.seekTo(resumeMs);
      player.play();
    }
  }

  /**
   * Checks the session with a keepalive before resuming after a pause. Stale sessions, or a player
   * that failed in the meantime, reconnect without a toast. A pause long enough for
   * shouldRecreateAfterPause rebuilds the player. Otherwise playback resumes.
   */
  private void validateResume() {
    validatingResume = true;
    intentStartMs = SystemClock.elapsedRealtime();
    handler.removeCallbacks(showPausedFact);
    hideFact();
    long resumeMs = NativeVodRecovery.resumePosition(playbackPositionMs(), lastPositionMs);
    JSONObject current = playback;
    // The pause length is measured now, before the request, so network time does not count toward
    // it.
    boolean expiredPaused = NativeVodRecovery.shouldRecreateAfterPause(pausedAtElapsedMs == 0 ? 0 :
        SystemClock.elapsedRealtime() - pausedAtElapsedMs);
    // Stay paused while the session is checked.
    player.pause();
    recoveryNetwork.execute(() -> {
      // A session already known to be stale skips the keepalive.
      boolean stale = stalePlayback;
      if (!stale) {
        try {
          JSONObject body = new JSONObject();
          body.put("streamKey", current.getString("streamKey"));
          post("/api/play/keepalive", body);
        } catch (HttpStatusException httpError) {
          // Only the HTTP statuses that isStaleSessionStatus accepts mark the session stale; other
          // statuses are logged and resume goes on.
          stale = NativeVodRecovery.isStaleSessionStatus(httpError.status);
          if (!stale) Log.w("dkTV Native VOD", "Resume check failed: " + httpError.status);
        } catch (Exception networkError) {
          // A failed check alone does not mark the session stale.
          Log.w("dkTV Native VOD", "Resume check unavailable", networkError);
        }
      }
      boolean result = stale;
      handler.post(() -> {
        if (isFinishing() || player == null || playback != current) return;
        validatingResume = false;
        if (result || stalePlayback || player.getPlayerError() != null) {
          recoverPlayback(resumeMs, false);
          return;
        }
        if (expiredPaused) {
          restartPlayerAtPosition(resumeMs);
          return;
        }
        pausedAtElapsedMs = 0;
        if (!backgrounded || keepPlayingInPip()) player.play();
      });
    });
  }

  /**
   * Reconnects with the user-visible "Reconnecting" toast.
   */
  private void recoverPlayback(long resumeMs) {
    recoverPlayback(resumeMs, true);
  }

  /**
   * Asks /api/play/vod for a fresh session for the same episode, at most three times, waiting 1.5
   * s and then 3 s between attempts. Success hands the response to applyRecoveredPlayback; failure
   * shows the failure dialog with the last error's reason.
   */
  private void recoverPlayback(long resumeMs, boolean reconnecting) {
    // Decided before the request, while the compatible flags still describe the failed stream.
    final boolean sourceFailure = NativeVodRecovery.keepCompatibleOnRecovery(
        usingCompatibleVideo, compatibleAttempted, networkFallback);
    recovering = true;
    if (reconnecting) Toast.makeText(this, "Reconnecting video…", Toast.LENGTH_SHORT).show();
    JSONObject current = playback;
    int generation = startupFailureGeneration;
    recoveryNetwork.execute(() -> {
      Exception failure = null;
      // Up to three attempts, stopping once this recovery has been superseded.
      for (int attempt = 0; attempt < 3 && !destroyed && !isFinishing() && playback == current &&
          generation == startupFailureGeneration; attempt++) {
        try {
          JSONObject body = new JSONObject();
          body.put("type", current.getInt("type"));
          body.put("did", current.getInt("did"));
          body.put("episode", current.getInt("episode"));
          body.put("token", current.getString("accessToken"));
          JSONObject response = post("/api/play/vod", body);
          // NativeVodActivityRunnable is given the captured generation and payload, so a response
          // that arrives late is dropped by applyRecoveredPlayback.
          handler.post(new NativeVodActivityRunnable(NativeVodActivity.this, generation, current,
              response, resumeMs, sourceFailure));
          return;
        } catch (Exception attemptFailure) {
          failure = attemptFailure;
          Log.w("dkTV Native VOD", "Reconnect attempt " + (attempt + 1) + " failed", failure);
          if (attempt < 2) {
            try {
              // An interrupt ends the attempts at once, restores the interrupt flag and shows no
              // dialog.
              Thread.sleep(1500L * (attempt + 1));
            } catch (InterruptedException ignored) {
              Thread.currentThread().interrupt();
              return;
            }
          }
        }
      }
      Exception lastFailure = failure;
      handler.post(() -> {
        if (generation != startupFailureGeneration || !NativeVodRecovery.acceptsResponse(
            current, playback, destroyed || isFinishing() || isDestroyed(), player != null)) return;
        recovering = false;
        if (lastFailure != null) failureReason = reasonFor(lastFailure);
        showPlaybackFailure(resumeMs);
      });
    });
  }

  /**
   * Static entry point through which NativeVodActivityRunnable calls the private
   * applyRecoveredPlayback.
   */
  static void dispatchRecoveredPlayback(NativeVodActivity activity, int generation,
      JSONObject current, JSONObject response, long resumeMs, boolean sourceFailure) {
    activity.applyRecoveredPlayback(generation, current, response, resumeMs, sourceFailure);
  }

  /**
   * Installs a fresh session payload and player and restarts at resumeMs, through the compatible
   * path when sourceFailure is set. It is ignored once the generation or payload has changed or
   * the activity is going away.
   */
  private void applyRecoveredPlayback(int generation, JSONObject current,
      JSONObject response, long resumeMs, boolean sourceFailure) {
    if (generation != startupFailureGeneration || !NativeVodRecovery.acceptsResponse(
        current, playback, destroyed || isFinishing() || isDestroyed(), player != null)) return;
    playback = response;
    recreatePlayer();
    recovering = false;
    playCurrent(resumeMs, sourceFailure);
    if (backgrounded && !keepPlayingInPip()) player.pause();
  }

  /**
   * Maps a request failure to the reason code that failureReason carries. Timeouts count as I/O.
   */
  private static int reasonFor(Exception failure) {
    if (failure instanceof HttpStatusException) return NativeVodRecovery.REASON_SERVER;
    if (failure instanceof SocketTimeoutException || failure instanceof IOException) {
      return NativeVodRecovery.REASON_SLOW_SOURCE;
    }
    return NativeVodRecovery.REASON_GENERIC;
  }

  /**
   * Carries the status of a non-200 response, so callers can tell server refusals from network
   * failures.
   */
  private static final class HttpStatusException extends Exception {
    final int status;

    HttpStatusException(int status) {
      super("HTTP " + status);
      this.status = status;
    }
  }

  /**
   * Switches to the compatible stream for stall fallback or, on one device product string, for a
   * software AVC or MPEG-4 decoder. Each switch is tried once per stream. The reason sent with the
   * metric follows a fixed order: stall, MPEG-4 decoder, large frame, then frame drops.
   */
  private void maybeUseCompatibleVideo() {
    boolean force = networkFallback || "EliteX5".equalsIgnoreCase(Build.PRODUCT);
    boolean allowed = force &&
        (networkFallback || softwareAvcDecoder || allwinnerMpeg4Decoder) &&
        !usingCompatibleVideo && !switchingCompatibleVideo && !compatibleAttempted &&
        !recovering && !loadingNext && player != null && playback != null;
    if (!allowed) return;
    // Frames larger than 1280x720 count as large.
    boolean software1080p = (long) videoWidth * videoHeight > 921600L;
    // A software AVC decoder alone is not enough: it also needs a large frame or at least 24
    // dropped frames in the current window. Example: 1920 × 1080 = 2073600, above the limit, so it
    // switches.
    if (!networkFallback && !allwinnerMpeg4Decoder && !software1080p &&
        recentDroppedFrames < 24) return;
    requestCompatibleVideo(NativeVodRecovery.resumePosition(
            playbackPositionMs(), lastPositionMs),
        networkFallback ? "source_stall" : allwinnerMpeg4Decoder ?
        "allwinner_mpeg4_decoder" : software1080p ?
        "software_avc_large_frame" : "software_avc_frame_drops");
  }

  /**
   * Checks whether any hardware H.264 decoder reports support for 1920 × 1080 at the current frame
   * rate (30 when unknown), then lets CompatibleDecoderPolicy pick the height. Errors while
   * probing count as no HD hardware.
   */
  private int bestCompatibleHeight() {
    boolean hdHardware = false;
    if (!"EliteX5".equalsIgnoreCase(Build.PRODUCT) && !softwareAvcDecoder) {
      try {
        Format video = player == null ? null : player.getVideoFormat();
        double frameRate = video != null && video.frameRate > 0 ? video.frameRate : 30;
        for (MediaCodecInfo codec : MediaCodecSelector.DEFAULT.getDecoderInfos(
            MimeTypes.VIDEO_H264, false, false)) {
          if (codec.hardwareAccelerated && !codec.softwareOnly &&
              codec.isVideoSizeAndRateSupportedV21(1920, 1080, frameRate)) {
            hdHardware = true;
            break;
          }
        }
      } catch (Exception ignored) {}
    }
    return CompatibleDecoderPolicy.preferredHeight(
        "EliteX5".equalsIgnoreCase(Build.PRODUCT), softwareAvcDecoder, hdHardware);
  }

  /**
   * Asks the server for a compatible stream at resumeMs; the attempt is marked even if it fails.
   * On failure, direct playback continues (after reconnecting if it had failed) when
   * canResumeDirectAfterCompatibleFailure allows it; otherwise the failure dialog shows.
   */
  private void requestCompatibleVideo(long resumeMs, String reason) {
    if (switchingCompatibleVideo || player == null || playback == null) return;
    switchingCompatibleVideo = true;
    compatibleAttempted = true;
    compatibleQualityHeight = bestCompatibleHeight();
    int height = compatibleQualityHeight;
    // The direct player's duration is kept as a fallback when the server does not return one.
    long playerDurationMs = player.getDuration();
    if (playerDurationMs > 0) compatibleDurationMs = playerDurationMs;
    JSONObject current = playback;
    int generation = startupFailureGeneration;
    player.pause();
    loadingOverlay.setVisibility(View.VISIBLE);
    playerView.setUseController(false);
    sendMetric("codec_fallback", 0L, reason);
    recoveryNetwork.execute(() -> {
      try {
        JSONObject body = new JSONObject();
        body.put("streamKey", current.getString("streamKey"));
        body.put("position", resumeMs / 1000.0);
        body.put("quality", "auto");
        body.put("tvMaxHeight", height);
        JSONObject response = post("/api/play/vod-compatible", body);
        handler.post(() -> {
          if (generation != startupFailureGeneration || isFinishing() || player == null ||
              playback != current) {
            return;
          }
          if (response.optBoolean("resumeUnavailable", false)) {
            failureReason = NativeVodRecovery.REASON_SERVER;
            lastPositionMs = resumeMs;
            showPlaybackFailure(resumeMs);
            return;
          }
          // offset and duration arrive in seconds and are stored in milliseconds; a missing
          // duration keeps the earlier value.
          compatibleOffsetMs = Math.round(response.optDouble("offset", 0) * 1000);
          compatibleTimelineStartMs = response.optLong("timelineStartMs", 0);
          long duration = Math.round(response.optDouble("duration", 0) * 1000);
          if (duration > 0) compatibleDurationMs = duration;
          usingCompatibleVideo = true;
          switchingCompatibleVideo = false;
          pausedAtElapsedMs = 0;
          firstFrameSeen = false;
          bufferingPolicy.reset();
          String streamUrl = origin + response.optString("stream") + "?v=" + System.currentTimeMillis();
          capCompatibleStartup();
          prepareCompatibleStream(streamUrl);
          player.prepare();
          player.play();
        });
      } catch (Exception error) {
        Log.w("dkTV Native VOD", "Compatible playback unavailable", error);
        handler.post(() -> {
          if (generation != startupFailureGeneration || isFinishing() || player == null ||
              playback != current) return;
          switchingCompatibleVideo = false;
          loadingOverlay.setVisibility(View.GONE);
          playerView.setUseController(!keepPlayingInPip());
          pausedAtElapsedMs = 0;
          if (!NativeVodRecovery.canResumeDirectAfterCompatibleFailure(
              networkFallback, softwareAvcDecoder, allwinnerMpeg4Decoder)) {
            failureReason = reasonFor(error);
            lastPositionMs = resumeMs;
            showPlaybackFailure(resumeMs);
            return;
          }
          // Continue the direct stream, reconnecting first if it has failed.
          if (player.getPlayerError() != null) recoverPlayback(resumeMs);
          else player.play();
        });
      }
    });
  }

  // Starting the next episode resets all retry and recovery counters.
  private void playNext() {
    // Ignored while anything else is replacing or checking the stream, so only one next-episode
    // request runs at a time.
    if (destroyed || isFinishing() || isDestroyed() || player == null || !hasNext() ||
        loadingNext || recovering || validatingResume || switchingCompatibleVideo) return;
    showHeading();
    hideUpNext();
    intentStartMs = SystemClock.elapsedRealtime();
    loadingNext = true;
    updateNextControls();
    updateNextEpisodeOverlay();
    JSONObject current = playback;
    // Built now on the main thread so it reports the finished episode's final position with ended
    // set, before playback is replaced.
    Runnable finalProgress = progressTask(true);
    clearLocalCheckpoint();
    // The control queue runs the final progress report before requesting the next episode, so the
    // server sees the old episode end first.
    network.control(() -> {
      if (destroyed) return;
      // The finished episode's progress is sent before the next episode is requested.
      if (finalProgress != null) finalProgress.run();
      if (destroyed) return;
      try {
        JSONObject body = new JSONObject();
        body.put("type", current.getInt("type"));
        body.put("did", current.getInt("did"));
        body.put("episode", current.getInt("episode") + 1);
        body.put("token", current.getString("accessToken"));
        JSONObject response = post("/api/play/vod", body);
        handler.post(() -> {
          // If the payload changed, the player is gone or the activity is closing, the new session
          // is dropped.
          if (!NativeVodRecovery.acceptsResponse(current, playback,
              destroyed || isFinishing() || isDestroyed(), player != null)) return;
          playback = response;
          loadingNext = false;
          recoveryAttempts = 0;
          localRetryAttempts = 0;
          decoderRecoveryAttempts = 0;
          lastRecoveryMs = 0;
          nextEpisodeStarting = true;
          updateNextEpisodeOverlay();
          playCurrent();
          armStartDeadline();
        });
      } catch (Exception ignored) {
        handler.post(() -> {
          if (!NativeVodRecovery.acceptsResponse(current, playback,
              destroyed || isFinishing() || isDestroyed(), player != null)) return;
          loadingNext = false;
          nextEpisodeOverlay.setVisibility(View.GONE);
          updateNextControls();
          Toast.makeText(this, "Next episode is unavailable", Toast.LENGTH_LONG).show();
        });
      }
    });
  }

  /**
   * Opens the episode info dialog: it pauses playback, saves a checkpoint and progress, and
   * fetches details that are not cached yet. On dismissal, playback resumes only if it was playing
   * before and nothing has changed since.
   */
  private void showInfo() {
    if (infoDialog != null || playback == null || player == null || loadingNext || recovering ||
        switchingCompatibleVideo || isFinishing()) return;
    JSONObject current = playback;
    // Read before the pause below, so dismissal knows whether to resume.
    boolean resumePlayback = player.getPlayWhenReady();
    prepareInfoCache(current);
    hideFact();
    lastInputMs = System.currentTimeMillis();
    handler.removeCallbacks(hideHeading);
    handler.removeCallbacks(hideCompatibleControls);

    LinearLayout content = new LinearLayout(this);
    content.setOrientation(LinearLayout.VERTICAL);
    content.setPadding(dp(24), dp(12), dp(24), dp(8));
    ScrollView scroller = new ScrollView(this);
    scroller.setId(View.generateViewId());
    scroller.setFocusable(true);
    infoDetails = new TextView(this);
    infoDetails.setTextColor(Color.WHITE);
    infoDetails.setTextSize(18);
    infoDetails.setLineSpacing(dp(4), 1);
    scroller.addView(infoDetails);
    content.addView(scroller, new LinearLayout.LayoutParams(
        ViewGroup.LayoutParams.MATCH_PARENT, Math.min(dp(300),
            Math.round(getResources().getDisplayMetrics().heightPixels * 0.55f))));
    LinearLayout loadingRow = new LinearLayout(this);
    loadingRow.setGravity(Gravity.CENTER_VERTICAL);
    loadingRow.setPadding(0, dp(12), 0, 0);
    loadingRow.addView(new ProgressBar(this),
        new LinearLayout.LayoutParams(dp(24), dp(24)));
    TextView loadingText = new TextView(this);
    loadingText.setText("Loading details…");
    loadingText.setTextColor(0xffcebfe8);
    loadingText.setPadding(dp(10), 0, 0, 0);
    loadingRow.addView(loadingText);
    infoLoading = loadingRow;
    content.addView(loadingRow);

    TextView title = new TextView(this);
    title.setText(current.optString("title", "dkTV"));
    title.setTextColor(Color.WHITE);
    title.setTextSize(22);
    title.setPadding(dp(24), dp(20), dp(24), dp(8));
    AlertDialog dialog = new AlertDialog.Builder(this)
        .setCustomTitle(title)
        .setView(content)
        .setPositiveButton("Close", null)
        .create();
    infoDialog = dialog;
    infoPending = 0;
    dialog.setOnDismissListener(shown -> {
      // Ignore dismissals of a dialog that has already been replaced.
      if (infoDialog != dialog) return;
      infoDialog = null;
      lastInputMs = System.currentTimeMillis();
      if (backgrounded || isFinishing() || isDestroyed() || playback != current || player == null) return;
      // Stays paused and schedules the paused fact when playback was not running, or when the
      // state changed into loading, recovery, staleness, an error or the end.
      if (!resumePlayback || loadingNext || recovering || switchingCompatibleVideo || stalePlayback ||
          player.getPlayerError() != null || player.getPlaybackState() == Player.STATE_ENDED) schedulePausedFact();
      else player.play();
      showPlaybackControls(false);
      (usingCompatibleVideo ? compatibleInfoButton : infoButton).requestFocus();
    });
    player.pause();
    // Forced so the checkpoint is written at once while the dialog pauses playback.
    saveLocalCheckpoint(true);
    saveProgress(false);
    dialog.show();
    if (dialog.getWindow() != null) {
      dialog.getWindow().setBackgroundDrawable(new ColorDrawable(0xff15242f));
      dialog.getWindow().setLayout(Math.min(dp(760),
          Math.round(getResources().getDisplayMetrics().widthPixels * 0.86f)),
          WindowManager.LayoutParams.WRAP_CONTENT);
    }
    Button close = dialog.getButton(AlertDialog.BUTTON_POSITIVE);
    close.setTextColor(Color.WHITE);
    close.setBackgroundTintList(ColorStateList.valueOf(0xff655086));
    // Keep vertical focus movement inside the dialog.
    close.setNextFocusUpId(scroller.getId());
    scroller.setNextFocusDownId(close.getId());
    View dialogContent = dialog.getWindow() == null ? close :
        dialog.getWindow().getDecorView();
    if (dialogContent.hasWindowFocus()) close.requestFocus();
    else {
      dialogContent.getViewTreeObserver().addOnWindowFocusChangeListener(
          new ViewTreeObserver.OnWindowFocusChangeListener() {
        @Override public void onWindowFocusChanged(boolean hasFocus) {
          if (!hasFocus) return;
          if (infoDialog == dialog && dialog.isShowing()) close.requestFocus();
          dialogContent.getViewTreeObserver().removeOnWindowFocusChangeListener(this);
        }
      });
    }
    // Each request adds to infoPending, so the loading row shows until both have answered.
    if (infoTitleDetail == null) requestInfoDetails(current, dialog, false);
    if (current.optInt("type") == 2 && infoEpisodeNames == null) requestInfoDetails(current, dialog, true);
    renderInfo(current);
  }

  /**
   * The field is cleared before dismiss, so the dismiss listener sees a replaced dialog and does
   * not resume playback.
   */
  private void dismissInfo() {
    AlertDialog dialog = infoDialog;
    infoDialog = null;
    if (dialog != null) dialog.dismiss();
  }

  /**
   * Cached details belong to one title; a change of type or did clears them.
   */
  private void prepareInfoCache(JSONObject current) {
    String key = current.optInt("type") + ":" + current.optInt("did");
    if (!key.equals(infoCacheTitle)) {
      infoCacheTitle = key;
      infoEpisodeNames = null;
      infoTitleDetail = null;
    }
  }

  /**
   * After the first frame of a series, prefetches the title details and episode names so the
   * heading and next-episode overlay can show names without opening info. It does nothing when
   * both are cached or a fetch for this title is running.
   */
  private void warmEpisodeLabels(JSONObject current) {
    if (current == null || current.optInt("type") != 2 ||
        (infoEpisodeNames != null && infoTitleDetail != null) ||
        isFinishing() || isDestroyed()) return;
    String key = current.optInt("type") + ":" + current.optInt("did");
    if (key.equals(labelLoadingTitle)) return;
    labelLoadingTitle = key;
    boolean needDetail = infoTitleDetail == null;
    boolean needEpisodes = infoEpisodeNames == null;
    infoNetwork.execute(() -> {
      JSONObject detail = null;
      JSONObject names = null;
      try {
        String query = "?type=" + current.optInt("type") + "&did=" + current.optInt("did") +
            "&token=" + URLEncoder.encode(
                current.optString("accessToken", ""), "UTF-8");
        if (needDetail) {
          try {
            detail = getInfo("/api/detail" + query);
          } catch (Exception ignored) {}
          // Details for a different title are discarded.
          if (detail != null &&
              !PlaybackInfoContent.matchesTitle(current.optInt("did"), detail.optInt("did"))) {
            detail = null;
          }
        }
        if (needEpisodes) {
          try {
            names = getInfo("/api/episode-names" + query);
          } catch (Exception ignored) {}
        }
      } catch (Exception ignored) {}
      JSONObject loadedDetail = detail;
      JSONObject loadedNames = names;
      handler.post(() -> {
        // The in-flight marker is cleared first, so a failed fetch can be retried on a later first
        // frame.
        if (key.equals(labelLoadingTitle)) labelLoadingTitle = "";
        if (isFinishing() || isDestroyed() || !key.equals(infoCacheTitle)) return;
        if (loadedDetail != null) infoTitleDetail = loadedDetail;
        if (loadedNames != null) infoEpisodeNames = loadedNames;
        updateHeading(playback);
        if (nextEpisodeOverlay.getVisibility() == View.VISIBLE) updateNextEpisodeOverlay();
        if (infoDialog != null) renderInfo(playback);
      });
    });
  }

  /**
   * Shows the current episode's heading built by PlaybackInfoContent from the payload title and
   * cached details.
   */
  private void updateHeading(JSONObject current) {
    if (current != null && titleView != null) {
      titleView.setText(infoContent(current).heading(current.optString("title", "dkTV")));
    }
  }

  private TextView infoDetails;
  private View infoLoading;

  private PlaybackInfoContent infoContent(JSONObject current) {
    return infoContent(current, current.optInt("episode"));
  }

  /**
   * Layers three sources for episode index. The payload's episodeInfo (current episode only) comes
   * first, then the detail's episodes array at that index, then the episode-names entry keyed
   * "season:episode", such as "2:5", which overrides name, release and synopsis when present.
   */
  private PlaybackInfoContent infoContent(JSONObject current, int index) {
    PlaybackInfoContent content = new PlaybackInfoContent(
        current.optInt("type") == 2, index);
    // The playback payload's own episode info applies only to the current episode.
    JSONObject navigationEpisode = index == current.optInt("episode") ?
        current.optJSONObject("episodeInfo") : null;
    if (infoTitleDetail != null) {
      content.titleSynopsis = infoTitleDetail.optString("desc", "");
      content.actors = infoTitleDetail.optString("actors", "");
      content.director = infoTitleDetail.optString("director", "");
      if (!content.series) content.released = infoTitleDetail.optString("rdate", "");
      JSONArray episodes = infoTitleDetail.optJSONArray("episodes");
      // The array is indexed by the zero-based episode index, the same index used in the payload.
      JSONObject listed = episodes == null ? null : episodes.optJSONObject(content.index);
      if (listed != null) navigationEpisode = listed;
    }
    if (navigationEpisode != null) {
      content.name = navigationEpisode.optString("name", "");
      content.season = navigationEpisode.optInt("season");
      content.episode = navigationEpisode.optInt("episode");
      if (content.series) {
        content.released = navigationEpisode.optString("released", "");
        content.synopsis = navigationEpisode.optString("synopsis", "");
      }
    }
    JSONObject details = infoEpisodeNames == null ? null : infoEpisodeNames.optJSONObject("details");
    JSONObject episode = details == null ? null :
        details.optJSONObject(content.season + ":" + content.episode);
    if (episode != null) {
      if (!episode.optString("name", "").isEmpty()) content.name = episode.optString("name");
      content.released = episode.optString("released", content.released);
      content.synopsis = episode.optString("synopsis", content.synopsis);
    }
    return content;
  }

  /**
   * Redraws the dialog text and heading and shows the loading row while requests are still
   * pending.
   */
  private void renderInfo(JSONObject current) {
    infoDetails.setText(infoContent(current).format(Locale.getDefault()));
    updateHeading(current);
    infoLoading.setVisibility(infoPending > 0 ? View.VISIBLE : View.GONE);
  }

  /**
   * Loads title details or episode names for the dialog. The result is stored, even when null
   * after a failure, only if the same dialog and payload are still current, so a later dialog asks
   * again.
   */
  private void requestInfoDetails(JSONObject current, AlertDialog dialog, boolean episodes) {
    infoPending++;
    infoNetwork.execute(() -> {
      JSONObject result = null;
      try {
        String query = "?type=" + current.optInt("type") + "&did=" + current.optInt("did") +
            "&token=" + URLEncoder.encode(current.optString("accessToken", ""), "UTF-8");
        result = getInfo((episodes ? "/api/episode-names" : "/api/detail") + query);
        // Title details must belong to the requested title.
        if (!episodes && !PlaybackInfoContent.matchesTitle(
            current.optInt("did"), result.optInt("did"))) result = null;
      } catch (Exception ignored) {}
      JSONObject loaded = result;
      handler.post(() -> {
        if (infoDialog != dialog || playback != current || isFinishing() || isDestroyed()) return;
        // infoPending is not decremented for a replaced dialog; showInfo resets it to zero for
        // each new one.
        if (episodes) infoEpisodeNames = loaded; else infoTitleDetail = loaded;
        infoPending--;
        renderInfo(current);
      });
    });
  }

  /**
   * GET with the session cookie and no redirect following. Any non-200 status throws
   * HttpStatusException, and a body over 1 MiB is rejected before JSON parsing.
   */
  private JSONObject getInfo(String url) throws Exception {
    HttpURLConnection connection = (HttpURLConnection) new URL(origin + url).openConnection();
    try {
      connection.setInstanceFollowRedirects(false);
      connection.setRequestProperty("Cookie", cookie);
      connection.setRequestProperty("Origin", origin);
      connection.setRequestProperty("User-Agent", "dkTV Android TV");
      connection.setConnectTimeout(10000);
      connection.setReadTimeout(15000);
      int status = connection.getResponseCode();
      if (status != 200) throw new HttpStatusException(status);
      try (InputStream input = connection.getInputStream()) {
        ByteArrayOutputStream body = new ByteArrayOutputStream();
        byte[] buffer = new byte[4096];
        for (int read; (read = input.read(buffer)) != -1;) {
          body.write(buffer, 0, read);
          if (body.size() > 1048576) throw new Exception("Information response too large");
        }
        return new JSONObject(body.toString("UTF-8"));
      }
    } finally {
      connection.disconnect();
    }
  }

  /**
   * Queues the report on the progress queue; after destroy it is skipped, because onDestroy sends
   * its own final report.
   */
  private void saveProgress(final boolean ended) {
    if (!destroyed) network.progress(progressTask(ended));
  }

  /**
   * Snapshots position and duration now and returns a task that sends them later, or null when
   * nothing is reportable: no player, no duration, recovering, stale or failed. The task gives up
   * if the payload changes before it runs.
   */
  private Runnable progressTask(final boolean ended) {
    if (player == null || playback == null || player.getDuration() <= 0 ||
        (usingCompatibleVideo && compatibleDurationMs <= 0) || recovering ||
        stalePlayback || player.getPlayerError() != null) return null;
    long currentPosition = playbackPositionMs();
    if (currentPosition > 0) lastPositionMs = currentPosition;
    // The compatible duration is preferred, because in compatible mode the player sees only the
    // transcoded part.
    long duration = compatibleDurationMs > 0 ? compatibleDurationMs : player.getDuration();
    // Positions under five seconds are only reported when the episode has ended.
    if (!ended && currentPosition < 5000) return null;

    JSONObject current = playback;
    return () -> {
      if (playback != current) return;
      try {
        JSONObject body = new JSONObject();
        body.put("type", current.getInt("type"));
        body.put("did", current.getInt("did"));
        body.put("episode", current.getInt("episode"));
        body.put("streamKey", current.getString("streamKey"));
        body.put("position", currentPosition / 1000.0);
        body.put("duration", duration / 1000.0);
        body.put("ended", ended);
        post("/api/progress", body, 5000);
      } catch (HttpStatusException failure) {
        // A stale-session status marks playback stale, so the next resume validates and recovers
        // instead of playing.
        if (NativeVodRecovery.isStaleSessionStatus(failure.status)) {
          handler.post(() -> {
            if (!destroyed && playback == current) stalePlayback = true;
          });
        }
      } catch (Exception failure) {
        Log.w("dkTV Native VOD", "Progress update failed", failure);
      }
    };
  }

  /**
   * Gathers metric fields on the main thread and posts them on metricsNetwork; the metric is
   * skipped without a payload streamKey. Buffered time is clamped to the reporter's maximum.
   */
  private void sendMetric(String event, long valueMs, String category) {
    JSONObject current = playback;
    if (destroyed || current == null || !current.has("streamKey")) return;
    long bufferedMs = player == null ? 0 : Math.min(PlaybackMetricReporter.MAX_DURATION_MS,
        Math.max(0L, player.getTotalBufferedDuration()));
    String playPath = usingCompatibleVideo ? "compatible_hls" : "direct";
    String decoder = decoderCategory;
    String streamKey = current.optString("streamKey");
    // Dropped frames are tied to the stream key, and take() hands over the count gathered since
    // the last metric.
    droppedFrames.session(streamKey);
    int dropped = droppedFrames.take();
    String destination = origin;
    String session = cookie;
    metricsNetwork.execute(() -> {
      try {
        PlaybackMetricReporter.post(destination, session, PlaybackMetricReporter.body(
            streamKey, event, valueMs, category, playPath, bufferedMs, decoder,
            dropped));
      } catch (Exception ignored) {}
    });
  }

  /**
   * Uses the read timeout NativeVodRecovery gives for the route.
   */
  private JSONObject post(String route, JSONObject body) throws Exception {
    return post(route, body, NativeVodRecovery.requestTimeoutMs(route));
  }

  /**
   * POSTs the JSON with the cookie; the connect timeout is the read timeout but at most ten
   * seconds. Any non-200 status throws HttpStatusException, and the parsed JSON body is returned.
   */
  private JSONObject post(String route, JSONObject body, int readTimeoutMs) throws Exception {
    HttpURLConnection connection = (HttpURLConnection) new URL(origin + route).openConnection();
    try {
      connection.setRequestMethod("POST");
      connection.setRequestProperty("Cookie", cookie);
      connection.setRequestProperty("Origin", origin);
      connection.setRequestProperty("User-Agent", "SKMedia Android TV");
      connection.setRequestProperty("Content-Type", "application/json");
      connection.setConnectTimeout(Math.min(10000, readTimeoutMs));
      connection.setReadTimeout(readTimeoutMs);
      connection.setDoOutput(true);
      try (OutputStream output = connection.getOutputStream()) {
        output.write(body.toString().getBytes(StandardCharsets.UTF_8));
      }
      int status = connection.getResponseCode();
      if (status != 200) throw new HttpStatusException(status);
      try (InputStream input = connection.getInputStream()) {
        // Responses larger than 64 KiB are rejected.
        ByteArrayOutputStream output = new ByteArrayOutputStream();
        byte[] chunk = new byte[4096];
        for (int read; (read = input.read(chunk)) != -1;) {
          output.write(chunk, 0, read);
          if (output.size() > 65536) throw new Exception("Response too large");
        }
        return new JSONObject(output.toString("UTF-8"));
      }
    } finally {
      connection.disconnect();
    }
  }

  /**
   * Handles keys in priority order. Swallowed key-ups come first, then reserve media keys,
   * cancelling a pending seek, up-next, still-connecting, fact dismissal and back handling, and
   * finally the first direction press that opens the controls. Consumed key-downs record their
   * code so the matching key-up is dropped.
   */
  @Override public boolean dispatchKeyEvent(KeyEvent event) {
    // Swallow the key-up of a key whose key-down was already consumed here.
    if (event.getAction() == KeyEvent.ACTION_UP &&
        event.getKeyCode() == consumedControlKey) {
      consumedControlKey = -1;
      return true;
    }
    if (event.getAction() == KeyEvent.ACTION_UP &&
        event.getKeyCode() == dismissedFactKey) {
      dismissedFactKey = -1;
      return true;
    }
    // Reserve media keys are handled before anything else and do not count as user input.
    if (event.getAction() == KeyEvent.ACTION_DOWN) {
      if (reserveWait.held && event.getKeyCode() == KeyEvent.KEYCODE_MEDIA_PAUSE) {
        reserveWait.stayPaused();
        return true;
      }
      if (reserveWait.held && (event.getKeyCode() == KeyEvent.KEYCODE_MEDIA_PLAY ||
          event.getKeyCode() == KeyEvent.KEYCODE_MEDIA_PLAY_PAUSE)) {
        finishSourceReserve(true);
        return true;
      }
      lastInputMs = System.currentTimeMillis();
      // Back first cancels a pending seek.
      if (playerView != null && event.getKeyCode() == KeyEvent.KEYCODE_BACK) {
        if (!usingCompatibleVideo) {
          RemoteSeekTimeBar timeBar = playerView.findViewById(androidx.media3.ui.R.id.exo_progress);
          if (timeBar.isRemoteScrubbing()) {
            timeBar.cancelRemoteSeek();
            consumedControlKey = event.getKeyCode();
            return true;
          }
        } else if (pendingCompatibleSeekMs >= 0 &&
            compatibleControls.getVisibility() == View.VISIBLE) {
          pendingCompatibleSeekMs = -1;
          updateCompatibleControls();
          consumedControlKey = event.getKeyCode();
          return true;
        }
      }
      if (isUpNextVisible()) {
        if (event.getKeyCode() == KeyEvent.KEYCODE_BACK) {
          cancelUpNext();
          consumedControlKey = event.getKeyCode();
          return true;
        }
        return super.dispatchKeyEvent(event);
      }
      // While Keep waiting and Back are shown, keys other than Back go straight to those buttons.
      if (stillConnectingShown && event.getKeyCode() != KeyEvent.KEYCODE_BACK) return super.dispatchKeyEvent(event);
      // Any key only closes the fact and reopens the controls; its key-up is swallowed, and the
      // fact timer starts again.
      if (factVisible) {
        dismissedFactKey = event.getKeyCode();
        hideFact();
        showPlaybackControls(true);
        schedulePausedFact();
        return true;
      }
      if (event.getKeyCode() == KeyEvent.KEYCODE_BACK && dismissOverlayForBack()) {
        consumedControlKey = event.getKeyCode();
        return true;
      }
      // Back with nothing to dismiss tries picture-in-picture before the default back handling.
      if (event.getKeyCode() == KeyEvent.KEYCODE_BACK && enterNativePip()) {
        consumedControlKey = event.getKeyCode();
        return true;
      }
      // In compatible mode the first direction key opens the panel; once it is open, keys on
      // controls pass through and restart the hide timer.
      if (usingCompatibleVideo && !switchingCompatibleVideo) {
        if (compatibleControls.getVisibility() != View.VISIBLE) {
          if (isControlDirection(event.getKeyCode())) {
            showPlaybackControls(true);
            consumedControlKey = event.getKeyCode();
            return true;
          }
        } else {
          scheduleCompatibleControlsHide();
          if (!playerView.isFocused() || !isControlDirection(event.getKeyCode())) {
            showHeading();
            return super.dispatchKeyEvent(event);
          }
          showPlaybackControls(true);
          consumedControlKey = event.getKeyCode();
          return true;
        }
      } else if (firstFrameSeen && !switchingCompatibleVideo && infoDialog == null &&
          (!playerView.isControllerFullyVisible() || playerView.isFocused()) &&
          isControlDirection(event.getKeyCode())) {
        showPlaybackControls(true);
        consumedControlKey = event.getKeyCode();
        return true;
      }
      showHeading();
    }
    return super.dispatchKeyEvent(event);
  }

  /**
   * Closes, in order, the up-next card, the compatible panel or the media3 controller; returns
   * false when nothing was closed.
   */
  @Override protected boolean dismissOverlayForBack() {
    if (playerView == null) return false;
    if (isUpNextVisible()) {
      cancelUpNext();
      return true;
    }
    if (usingCompatibleVideo && !switchingCompatibleVideo && compatibleControls != null &&
        compatibleControls.getVisibility() == View.VISIBLE) {
      hideCompatibleControls.run();
      return true;
    }
    if (!usingCompatibleVideo && firstFrameSeen && !switchingCompatibleVideo &&
        infoDialog == null && playerView.isControllerFullyVisible()) {
      playerView.hideController();
      // Move focus off the hidden controls.
      playerView.requestFocus();
      return true;
    }
    return false;
  }

  /**
   * Picture-in-picture needs a rendered frame with a real video width, in a state other than ended
   * or idle.
   */
  @Override protected boolean hasVideoForPip() {
    return player != null && firstFrameSeen && player.getVideoSize().width > 0 &&
        player.getPlaybackState() != Player.STATE_ENDED && player.getPlaybackState() != Player.STATE_IDLE;
  }

  @Override protected Player nativePlayer() { return player; }

  @Override protected View pipVideoView() { return playerView; }

  @Override protected String nativeMode() { return "vod"; }

  /**
   * Picture-in-picture events go out as player_ui metrics, with the event name as the category.
   */
  @Override protected void pipMetric(String event, long elapsedMs) {
    sendMetric("player_ui", elapsedMs, event);
  }

  /**
   * Entering picture-in-picture removes every overlay and dialog; leaving it re-offers the
   * caught-up dialog when the last episode had ended.
   */
  @Override protected void pipControls(boolean inPip) {
    if (playerView == null) return;
    playerView.setUseController(!inPip && !usingCompatibleVideo);
    if (inPip) {
      playerView.hideController();
      hideCompatibleControls.run();
      hideHeading.run();
      hideFact();
      dismissInfo();
      dismissCaughtUp();
    } else showCaughtUp();
  }

  /**
   * Saves a forced checkpoint and progress, closes overlays and pauses unless picture-in-picture
   * keeps playing. A held reserve is told to stay paused.
   */
  @Override protected void onPause() {
    reserveWait.stayPaused();
    backgrounded = true;
    dismissCaughtUp();
    updateScreenAwake();
    dismissInfo();
    hideFact();
    saveLocalCheckpoint(true);
    saveProgress(false);
    // Picture-in-picture keeps playing.
    if (player != null && !keepPlayingInPip()) player.pause();
    super.onPause();
  }

  /**
   * A pause that happened in the background starts being timed now, so resuming later can validate
   * the session.
   */
  @Override protected void onResume() {
    super.onResume();
    backgrounded = false;
    showCaughtUp();
    updateScreenAwake();
    if (firstFrameSeen && player != null && !player.getPlayWhenReady() && pausedAtElapsedMs == 0) {
      pausedAtElapsedMs = SystemClock.elapsedRealtime();
    }
    schedulePausedFact();
  }

  /**
   * Tears down in order: dialogs and animations, timers, a forced checkpoint, then the final
   * progress task built while the player still exists. The player is then released, pending
   * handler messages are removed and the executors are stopped.
   */
  @Override protected void onDestroy() {
    destroyed = true;
    updateScreenAwake();
    if (reserveDialog != null) reserveDialog.dismiss();
    if (playbackFailureDialog != null) playbackFailureDialog.dismiss();
    if (stillWatchingDialog != null) stillWatchingDialog.dismiss();
    dismissCaughtUp();
    dismissInfo();
    if (bathroomLoadingView != null) bathroomLoadingView.close();
    if (ctsvLoadingView != null) ctsvLoadingView.close();
    if (cameoTravel != null) cameoTravel.cancel();
    if (cameoFrames != null) cameoFrames.stop();
    handler.removeCallbacks(progressTick);
    handler.removeCallbacks(compatibleTimeTick);
    handler.removeCallbacks(hideCompatibleControls);
    handler.removeCallbacks(hideHeading);
    hideFact();
    saveLocalCheckpoint(true);
    Runnable finalProgress = progressTask(false);
    // The key is read now, because the queued final task runs after the payload may be cleared.
    String stopKey = playback == null ? "" : playback.optString("streamKey");
    // The server stream is stopped only when the activity is finishing.
    boolean sendStop = isFinishing() && validatedPlayback;
    // closeWithFinal runs the final progress report and, when finishing, the stop request as the
    // queue's last work.
    network.closeWithFinal(() -> {
      if (finalProgress != null) finalProgress.run();
      if (sendStop && !stopKey.isEmpty()) {
        try { post("/api/play/stop", new JSONObject()
            .put("streamKey", stopKey), 5000); }
        catch (Exception ignored) {}
      }
    });
    if (player != null) {
      player.release();
      player = null;
    }
    // Removes every message, including posted results from background tasks, so none runs after
    // destroy.
    handler.removeCallbacksAndMessages(null);
    metricsNetwork.shutdownNow();
    recoveryNetwork.shutdownNow();
    reserveNetwork.shutdownNow();
    factsNetwork.shutdownNow();
    infoNetwork.shutdownNow();
    super.onDestroy();
  }

  /**
   * Resets the flags to "no known decoder", so rules based on the decoder do not act until a new
   * one is recorded.
   */
  private void clearVideoDecoderIdentity() {
    activeVideoDecoderName = "";
    softwareAvcDecoder = false;
    allwinnerMpeg4Decoder = false;
    decoderCategory = "other";
  }

  /**
   * OK and Enter count as control keys along with the four directions, so they also open the
   * controls.
   */
  private static boolean isControlDirection(int keyCode) {
    return keyCode == KeyEvent.KEYCODE_DPAD_LEFT ||
        keyCode == KeyEvent.KEYCODE_DPAD_RIGHT ||
        keyCode == KeyEvent.KEYCODE_DPAD_UP ||
        keyCode == KeyEvent.KEYCODE_DPAD_DOWN ||
        keyCode == KeyEvent.KEYCODE_DPAD_CENTER ||
        keyCode == KeyEvent.KEYCODE_ENTER;
  }
}
