/*
 * Plays one validated live HLS stream full-screen with ExoPlayer and sends cookie-authenticated
 * requests and playback metrics to the same origin. onCreate checks the intent extras, builds the
 * view and player, then play() loads the live item while the half-second tick runnable tracks
 * healthy playing time, stall durations and the buffering indicator. Player errors go through
 * recover(): LiveRecoveryPolicy picks an in-place rejoin, a retune through a server request on the
 * network executor, or the failure dialog. Retune results are applied back on the main thread.
 * Metrics use their own bounded executor, and onDestroy releases the player and queues a stop
 * request.
 */
package net.calmelia.torbox;

import android.app.AlertDialog;
import android.graphics.Color;
import android.os.Bundle;
import android.os.Handler;
import android.os.Looper;
import android.os.SystemClock;
import android.view.Gravity;
import android.view.KeyEvent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.FrameLayout;

import androidx.media3.common.AudioAttributes;
import androidx.media3.common.C;
import androidx.media3.common.MediaItem;
import androidx.media3.common.MimeTypes;
import androidx.media3.common.PlaybackException;
import androidx.media3.common.Player;
import androidx.media3.datasource.DataSource;
import androidx.media3.datasource.DataSpec;
import androidx.media3.datasource.DefaultDataSource;
import androidx.media3.datasource.DefaultHttpDataSource;
import androidx.media3.datasource.TransferListener;
import androidx.media3.exoplayer.DefaultLoadControl;
import androidx.media3.exoplayer.ExoPlayer;
import androidx.media3.exoplayer.analytics.AnalyticsListener;
import androidx.media3.exoplayer.source.DefaultMediaSourceFactory;
import androidx.media3.ui.PlayerView;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.nio.charset.StandardCharsets;
import java.util.Collections;
import java.util.concurrent.ArrayBlockingQueue;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;
import java.util.concurrent.ThreadPoolExecutor;
import java.util.concurrent.TimeUnit;
import java.util.concurrent.atomic.AtomicLong;

import org.json.JSONObject;

/**
 * Supplies the player, video view, mode and picture-in-picture hooks that NativePipActivity asks
 * for through its overridable methods.
 */
public class NativeLiveActivity extends NativePipActivity {
    /**
     * Main-thread handler for the tick loop and delayed rejoins; onDestroy removes every callback
     * posted to it.
     */
    private final Handler handler = new Handler(Looper.getMainLooper());
    /**
     * One thread runs retune and stop requests in submission order, so a stop queued in onDestroy
     * runs after any retune already waiting.
     */
    private final ExecutorService network = Executors.newSingleThreadExecutor();
    // Separate single-thread worker with a small bounded queue; metrics beyond
    // the queue are discarded instead of delaying playback requests.
    private final ExecutorService metricsNetwork = new ThreadPoolExecutor(1, 1, 0L, TimeUnit.MILLISECONDS,
        new ArrayBlockingQueue<>(8), new ThreadPoolExecutor.DiscardPolicy());
    /**
     * Reset by each play(); a non-negative result from update() is reported as a stall metric with
     * that duration.
     */
    private final NativeVodBufferingPolicy stallPolicy = new NativeVodBufferingPolicy();
    /**
     * Filled from the analytics listener and sampled by sendMetric, so each metric carries the
     * frames dropped since the previous one.
     */
    private final DroppedFrameDelta droppedFrames = new DroppedFrameDelta();
    /**
     * Empty until a video decoder is initialized; every later metric carries the latest category.
     */
    private String decoderCategory = "";
    /**
     * Running total of network bytes, atomic because the transfer listener adds to it off the main
     * thread while tick reads it.
     */
    private final AtomicLong receivedBytes = new AtomicLong();
    /**
     * Turns successive byte totals from tick into the bytes-per-second rate shown while buffering.
     */
    private final LoadingProgress transfer = new LoadingProgress();
    private PlayerView playerView;
    private ExoPlayer player;
    private PlaybackStatusView loading;
    private JSONObject playback;
    private String origin;
    private String cookie;
    /**
     * True while a retune request is outstanding; recover() and pending local rejoins do nothing
     * meanwhile.
     */
    private boolean recovering;
    private boolean destroyed;
    private AlertDialog failureDialog;
    /**
     * Counts in-place rejoins, while recoveries counts retunes; both go to LiveRecoveryPolicy and
     * return to zero after 60 s of continuous playing or a manual retry.
     */
    private int localRecoveries;
    private int recoveries;
    /**
     * Start time of the current unbroken playing spell, 0 when not playing.
     */
    private long healthySince;
    /**
     * Set when a Back press was handled here, so its matching key-up is swallowed too.
     */
    private boolean backConsumed;
    /**
     * Baseline for the first_frame latency metric; reset on a manual retry.
     */
    private long intentStartMs;
    /**
     * Allows one first_frame metric per launch or retry, while firstFrame stays true once any
     * frame has rendered.
     */
    private boolean firstFrameReported;
    private boolean firstFrame;
    /**
     * Set only after the extras pass validation, because the early finish() path still reaches
     * onDestroy.
     */
    private boolean authorizedPlayback;

    /**
     * Runs every 500 ms on the main thread from onCreate and stops rescheduling once destroyed or
     * the player is gone.
     */
    private final Runnable tick = new Runnable() {
        @Override public void run() {
            if (destroyed || player == null) return;
            if (player.isPlaying()) {
                if (healthySince == 0) healthySince = SystemClock.elapsedRealtime();
                // If playing began at 10000 ms, both counters clear at 70000 ms, which gives a
                // long healthy stretch a fresh recovery budget.
                if (SystemClock.elapsedRealtime() - healthySince >= 60000) {
                    localRecoveries = 0;
                    recoveries = 0;
                }
            } else {
                // Any pause, buffering or error restarts the 60 s window.
                healthySince = 0;
            }
            int playbackState = player.getPlaybackState();
            // The policy sees buffering, ready, play intent, first-frame state and the clock; a
            // stall counts only when it ends.
            long duration = stallPolicy.update(playbackState == Player.STATE_BUFFERING,
                    playbackState == Player.STATE_READY, player.getPlayWhenReady(),
                    firstFrame, SystemClock.elapsedRealtime());
            if (duration >= 0) sendMetric("stall", duration, "");
            if (player.getPlaybackState() == Player.STATE_BUFFERING) {
                if (loadingSince == 0) loadingSince = SystemClock.elapsedRealtime();
                double bytesPerSecond = transfer.sample(SystemClock.elapsedRealtime(), receivedBytes.get());
                // Marked stalled only after some network bytes arrived at all and buffering has
                // lasted 4 s, for example from 20000 ms until 24000 ms.
                boolean stalled = transferSeen
                    && SystemClock.elapsedRealtime() - loadingSince >= 4000;
                // Progress is the total buffered duration measured against 3000 ms.
                loading.showProgress(LoadingProgress.percent(player.getTotalBufferedDuration(), 3000, false), bytesPerSecond, stalled);
            } else {
                loadingSince = 0;
                loading.setVisibility(View.GONE);
            }
            handler.postDelayed(this, 500);
        }
    };
    /**
     * Start of the current buffering spell; 0 when not buffering.
     */
    private long loadingSince;

    // Written by the transfer-listener thread, read on the main thread.
    private volatile boolean transferSeen;

    @Override
    protected void onCreate(Bundle state) {
        super.onCreate(state);
        // Any failure while reading the extras, including a missing or malformed playback JSON, is
        // caught and ends the activity.
        try {
            playback = new JSONObject(getIntent().getStringExtra("playback"));
            origin = getIntent().getStringExtra("origin");
            cookie = getIntent().getStringExtra("cookie");
            // Accepts only one fixed origin, a non-null cookie, live mode and the fixed stream
            // path; anything else finishes before any player exists.
            if (!"https://media.example".equals(origin) || cookie == null || !"live".equals(playback.optString("mode")) || !"/media/live.m3u8".equals(playback.optString("stream"))) throw new IllegalArgumentException();
        } catch (Exception invalid) { finish(); return; }
        authorizedPlayback = true;
        // Latency baseline derived from the launch timestamp extra, which defaults to 0 when
        // absent.
        intentStartMs = NativeVodActivity.intentStart(getIntent().getLongExtra("intentElapsedMs", 0));
        getWindow().getDecorView().setSystemUiVisibility(View.SYSTEM_UI_FLAG_HIDE_NAVIGATION | View.SYSTEM_UI_FLAG_FULLSCREEN | View.SYSTEM_UI_FLAG_IMMERSIVE_STICKY);
        FrameLayout root = new FrameLayout(this);
        root.setBackgroundColor(Color.BLACK);
        setContentView(root);
        // Inflated against root for its layout parameters but attached explicitly below at full
        // size.
        playerView = (PlayerView) getLayoutInflater().inflate(R.layout.native_live_player, root, false);
        playerView.setShowFastForwardButton(false);
        playerView.setShowRewindButton(false);
        playerView.setShowNextButton(false);
        playerView.setShowPreviousButton(false);
        playerView.setControllerShowTimeoutMs(4000);
        root.addView(playerView, new FrameLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.MATCH_PARENT));
        // Added after the player view so the status overlay draws above the video in the
        // bottom-right corner.
        loading = new PlaybackStatusView(this);
        FrameLayout.LayoutParams loadingParams = new FrameLayout.LayoutParams(ViewGroup.LayoutParams.WRAP_CONTENT, ViewGroup.LayoutParams.WRAP_CONTENT, Gravity.RIGHT | Gravity.BOTTOM);
        loadingParams.setMargins(0, 0, 24, 24);
        root.addView(loading, loadingParams);
        // Every media request sends the cookie header, with a 15 s connect and 20 s read timeout.
        DefaultHttpDataSource.Factory httpFactory = new DefaultHttpDataSource.Factory()
                .setUserAgent("HomeTV Native Live")
                .setConnectTimeoutMs(15000)
                .setReadTimeoutMs(20000)
                .setDefaultRequestProperties(Collections.singletonMap("Cookie", cookie));
        httpFactory.setTransferListener(new TransferListener() {
            @Override public void onTransferStart(DataSource source, DataSpec dataSpec, boolean isNetwork) { }
            @Override public void onBytesTransferred(DataSource source, DataSpec dataSpec, boolean isNetwork, int bytes) {
                // Only network transfers count, so cached or local reads do not inflate the rate
                // or set transferSeen.
                if (isNetwork) {
                    transferSeen = true;
                    receivedBytes.addAndGet(bytes);
                }
            }
            @Override public void onTransferEnd(DataSource source, DataSpec dataSpec, boolean isNetwork) { }
            @Override public void onTransferInitializing(DataSource source, DataSpec dataSpec, boolean isNetwork) { }
        });
        // Buffers between 15 s and 45 s, starts playback after 2.5 s and resumes after a rebuffer
        // once 5 s are loaded.
        player = new ExoPlayer.Builder(this)
                .setMediaSourceFactory(new DefaultMediaSourceFactory(new DefaultDataSource.Factory(this, httpFactory)))
                .setLoadControl(new DefaultLoadControl.Builder().setBufferDurationsMs(15000, 45000, 2500, 5000).build())
                .build();
        // Passing true lets the player handle audio focus itself.
        player.setAudioAttributes(new AudioAttributes.Builder().setUsage(C.USAGE_MEDIA).setContentType(C.AUDIO_CONTENT_TYPE_MOVIE).build(), true);
        playerView.setPlayer(player);
        connectNativeMediaSession(player);
        player.addListener(new Player.Listener() {
            @Override public void onRenderedFirstFrame() {
                firstFrame = true;
                loading.setVisibility(View.GONE);
                // Later first frames after a retune do not report again unless retryFromFailure
                // cleared the flag.
                if (!firstFrameReported) {
                    firstFrameReported = true;
                    sendMetric("first_frame", SystemClock.elapsedRealtime() - intentStartMs, "");
                }
            }
            @Override public void onPlayerError(PlaybackException error) { recover(error); }
        });
        player.addAnalyticsListener(new AnalyticsListener() {
            @Override public void onVideoDecoderInitialized(EventTime eventTime, String decoderName, long initializedTimestampMs, long initializationDurationMs) {
                decoderCategory = CompatibleDecoderPolicy.category(decoderName);
            }
            @Override public void onDroppedVideoFrames(EventTime eventTime, int droppedFrames, long elapsedMs) {
                NativeLiveActivity.this.droppedFrames.add(droppedFrames);
            }
        });
        // Playback starts before the tick loop so the first tick already sees a prepared player.
        play(true);
        handler.post(tick);
        playerView.requestFocus();
    }

    /**
     * Each call restarts media loading for the current playback JSON; it is called at creation and
     * after a successful retune.
     */
    private void play(boolean playWhenReady) {
        if (destroyed || player == null) return;
        droppedFrames.session(playback.optString("streamKey"));
        stallPolicy.reset();
        // Each attempt sends start_attempt with the current streamKey and a fresh stall baseline.
        sendMetric("start_attempt", 0, "");
        player.setMediaItem(liveMediaItem());
        player.prepare();
        player.setPlayWhenReady(playWhenReady);
    }

    /**
     * Reads every value on the calling thread, then posts the report; it does nothing without a
     * streamKey, and send errors are swallowed.
     */
    private void sendMetric(String event, long valueMs, String detail) {
        final JSONObject current = playback;
        if (destroyed || current == null || origin == null || current.optString("streamKey").isEmpty()) return;
        final String streamKey = current.optString("streamKey");
        droppedFrames.session(streamKey);
        // The dropped-frame sample and buffered duration are taken now, so the report reflects
        // this moment rather than when the worker runs.
        final int droppedSample = droppedFrames.take();
        final long sampleBufferMs = player == null ? 0 : player.getTotalBufferedDuration();
        final String sampleDecoder = decoderCategory;
        final String sampleOrigin = origin;
        final String sampleCookie = cookie;
        // With one worker and eight queued reports, further reports are dropped silently.
        metricsNetwork.execute(() -> {
            try {
                PlaybackMetricReporter.post(sampleOrigin, sampleCookie, PlaybackMetricReporter.body(streamKey, event, valueMs, detail,
                        "live_hls", sampleBufferMs, sampleDecoder, droppedSample));
            } catch (Exception ignored) {
            }
        });
    }

    /**
     * Always the fixed path under origin, which validation ensured matches the playback stream,
     * and it aims to play 12 s behind the live edge.
     */
    protected MediaItem liveMediaItem() {
        return new MediaItem.Builder().setUri(origin + "/media/live.m3u8").setMimeType(MimeTypes.APPLICATION_M3U8)
                .setLiveConfiguration(new MediaItem.LiveConfiguration.Builder().setTargetOffsetMs(12000).build())
                .build();
    }

    /**
     * Ignores errors after destruction, during a pending retune, or when the viewer has paused
     * after the first frame.
     */
    private void recover(PlaybackException error) {
        if (destroyed || recovering || (firstFrame && player != null && !player.getPlayWhenReady())) return;
        healthySince = 0;
        String detail = "native_error_" + error.errorCode;
        // FAIL shows the failure dialog, LOCAL_REJOIN retries the same player in place, and RETUNE
        // asks the server for a fresh stream.
        int action = LiveRecoveryPolicy.action(error.errorCode, localRecoveries, recoveries);
        // A failure shows the dialog and sends media_error, but no recovered_error.
        if (action == LiveRecoveryPolicy.FAIL) { failure(detail); return; }
        sendMetric("recovered_error", 0, detail);
        if (action == LiveRecoveryPolicy.LOCAL_REJOIN) {
            localRecoveries++;
            ExoPlayer failed = player;
            // The delay grows with each rejoin: 500 ms for the first, 1000 ms for the second, and
            // so on.
            handler.postDelayed(() -> {
                // Rejoins only if the same player still holds an error and no retune began during
                // the delay.
                if (!destroyed && !recovering && player == failed && failed.getPlayerError() != null) {
                    failed.seekToDefaultPosition();
                    failed.prepare();
                }
            }, localRecoveries * 500L);
        } else {
            recoveries++;
            retune(detail);
        }
    }

    /**
     * Sets recovering on the main thread before the request, so new errors wait until the result
     * is handled.
     */
    private void retune(String detail) {
        recovering = true;
        network.execute(() -> {
            JSONObject fresh = null;
            // Asks the server to recover the current streamKey for the same category, channel and
            // id, allowing a 70 s read; any exception leaves the result null.
            try { fresh = request("/api/play/live", new JSONObject().put("category", playback.optString("liveCategory")).put("channel", playback.optString("title")).put("id", playback.optString("liveId")).put("recoverStreamKey", playback.optString("streamKey")), 70000); } catch (Exception ignored) {}
            JSONObject resolved = fresh;
            handler.post(() -> {
                if (destroyed) return;
                recovering = false;
                // The reply must pass the same mode and stream checks as the launch extras;
                // otherwise, or on a null result, the failure dialog appears.
                if (resolved != null && "live".equals(resolved.optString("mode")) && "/media/live.m3u8".equals(resolved.optString("stream"))) {
                    boolean autoplay = player.getPlayWhenReady();
                    // The new playback replaces the old one, so metrics and the final stop use the
                    // new streamKey.
                    playback = resolved;
                    play(autoplay);
                } else failure(detail);
            });
        });
    }

    /**
     * Shows at most one dialog at a time; Retry retunes, while Guide or cancelling ends the
     * activity.
     */
    private void failure(String detail) {
        if (destroyed || isFinishing() || (failureDialog != null && failureDialog.isShowing())) return;
        sendMetric("media_error", 0, detail);
        if (player != null) player.pause();
        AlertDialog dialog = new AlertDialog.Builder(this).setCustomTitle(playerDialogTitle("Channel unavailable"))
                .setMessage("The channel stopped responding and couldn’t resume. Retry, or return to the guide and try another channel.")
                .setPositiveButton("Retry", (ignored, which) -> retryFromFailure())
                .setNegativeButton("Guide", (ignored, which) -> finish())
                .setOnCancelListener(ignored -> finish())
                .create();
        failureDialog = dialog;
        dialog.setOnShowListener(ignored -> {
            Button retry = dialog.getButton(AlertDialog.BUTTON_POSITIVE);
            styleDialogButtons(dialog, retry, dialog.getButton(AlertDialog.BUTTON_NEGATIVE));
            retry.requestFocus();
        });
        dialog.show();
    }

    /**
     * Clears both recovery counts and the first-frame timing, so a manual retry gets a full budget
     * and its own first_frame metric.
     */
    private void retryFromFailure() {
        if (destroyed || isFinishing() || player == null) return;
        localRecoveries = 0;
        recoveries = 0;
        healthySince = 0;
        intentStartMs = SystemClock.elapsedRealtime();
        firstFrameReported = false;
        // Set before retuning because retune reads the play intent when it restarts playback.
        player.setPlayWhenReady(true);
        retune("hls_network_retune_failed");
    }

    /**
     * Blocking POST of a JSON body with the cookie; it runs only on the network executor, and
     * redirects are not followed.
     */
    protected JSONObject request(String path, JSONObject body, int readTimeout) throws Exception {
        HttpURLConnection connection = (HttpURLConnection) new URL(origin + path).openConnection();
        try {
            connection.setInstanceFollowRedirects(false);
            connection.setConnectTimeout(10000);
            connection.setReadTimeout(readTimeout);
            connection.setRequestProperty("Cookie", cookie);
            connection.setRequestMethod("POST");
            connection.setDoOutput(true);
            connection.setRequestProperty("Content-Type", "application/json");
            byte[] data = body.toString().getBytes(StandardCharsets.UTF_8);
            connection.setFixedLengthStreamingMode(data.length);
            try (OutputStream output = connection.getOutputStream()) { output.write(data); }
            // Any status other than 200, including a redirect, is treated as failure.
            if (connection.getResponseCode() != 200) throw new IOException("Playback request rejected");
            try (InputStream input = connection.getInputStream(); ByteArrayOutputStream output = new ByteArrayOutputStream()) {
                byte[] buffer = new byte[4096];
                for (int count; (count = input.read(buffer)) != -1;) {
                    // Replies are capped at 65536 bytes: with 64000 bytes stored, a further
                    // 4096-byte read totals 68096 and throws.
                    if (output.size() + count > 65536) throw new IOException("Oversized playback response");
                    output.write(buffer, 0, count);
                }
                return new JSONObject(new String(output.toByteArray(), StandardCharsets.UTF_8));
            }
        } finally { connection.disconnect(); }
    }

    @Override
    protected boolean dismissOverlayForBack() {
        // Back first hides a fully visible controller and returns focus to the player view.
        if (playerView != null && playerView.isControllerFullyVisible()) {
            playerView.hideController();
            playerView.requestFocus();
            return true;
        }
        return false;
    }

    @Override
    protected boolean hasVideoForPip() {
        // Picture-in-picture is offered only after a frame with nonzero width has rendered and
        // while the player is neither idle nor ended.
        return player != null && firstFrame && player.getVideoSize().width > 0
            && player.getPlaybackState() != Player.STATE_ENDED
            && player.getPlaybackState() != Player.STATE_IDLE;
    }

    @Override
    protected void pipMetric(String event, long value) { sendMetric("player_ui", value, event); }

    @Override
    protected Player nativePlayer() { return player; }

    @Override
    protected String nativeMode() { return "live"; }

    @Override
    protected View pipVideoView() { return playerView; }

    @Override
    protected void pipControls(boolean inPip) {
        if (playerView == null) return;
        // Controls are disabled while in picture-in-picture and enabled again when it ends.
        playerView.setUseController(!inPip);
        if (inPip) playerView.hideController();
    }

    @Override
    public boolean dispatchKeyEvent(KeyEvent event) {
        if (event.getKeyCode() == KeyEvent.KEYCODE_BACK) {
            // Swallows the key-up of a Back press already consumed on key-down, so the base class
            // never sees a lone key-up.
            if (event.getAction() == KeyEvent.ACTION_UP && backConsumed) {
                backConsumed = false;
                return true;
            }
            // On key-down, Back first dismisses the controller, then tries picture-in-picture, and
            // falls through to the base class when neither applies.
            if (event.getAction() == KeyEvent.ACTION_DOWN && (dismissOverlayForBack() || enterNativePip())) {
                backConsumed = true;
                return true;
            }
        }
        return super.dispatchKeyEvent(event);
    }

    @Override protected void onPause() {
        // Keeps playing only when the base class says playback continues in picture-in-picture.
        if (player != null && !keepPlayingInPip()) player.pause();
        super.onPause();
    }

    @Override protected void onDestroy() {
        // Set first so pending lambdas, rejoins and metrics all return early.
        destroyed = true;
        handler.removeCallbacksAndMessages(null);
        if (failureDialog != null) failureDialog.dismiss();
        if (playerView != null) playerView.setPlayer(null);
        if (player != null) {
            player.release();
            player = null;
        }
        // Only release a stream this activity was authorized to play.
        if (authorizedPlayback && playback != null && origin != null) {
            network.execute(() -> {
                // Queued before shutdown, which still runs tasks already submitted, so the stop
                // request is sent with a 5 s read timeout.
                try { request("/api/play/stop", new JSONObject().put("streamKey", playback.optString("streamKey")), 5000); } catch (Exception ignored) {}
            });
        }
        network.shutdown();
        metricsNetwork.shutdown();
        super.onDestroy();
    }
}
