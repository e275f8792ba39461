/*
 * Runs a native player activity that can move into picture-in-picture, mirrors the player's
 * play/pause state into a MediaSession and reports picture-in-picture metrics through an
 * overridable hook. onCreate reads the stream key from the "playback" JSON extra, registers the
 * instance as the static active one and creates the session, whose callbacks drive the subclass's
 * Player. Back presses and user-leave hints call enterNativePip, which sets enteringPip until
 * onPictureInPictureModeChanged clears it. That callback also starts periodic metric sampling and
 * notifies MainActivity. finish returns the handoff key and mode as the result, and onDestroy
 * releases the session and unregisters the instance.
 */
package net.calmelia.torbox;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.PictureInPictureParams;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.content.res.Configuration;
import android.graphics.Color;
import android.graphics.Rect;
import android.graphics.drawable.ColorDrawable;
import android.graphics.drawable.GradientDrawable;
import android.graphics.drawable.StateListDrawable;
import android.media.session.MediaSession;
import android.media.session.PlaybackState;
import android.os.Build;
import android.os.Bundle;
import android.os.Handler;
import android.os.Looper;
import android.os.SystemClock;
import android.util.Rational;
import android.view.View;
import android.widget.Button;
import android.widget.TextView;

import androidx.media3.common.Player;

import java.lang.ref.WeakReference;

import org.json.JSONObject;

public abstract class NativePipActivity extends Activity {
    /**
     * Weak so the static hasPlayer, hasPip and closePlayer can reach the latest created instance
     * without keeping it alive; each onCreate replaces it.
     */
    private static WeakReference<NativePipActivity> active = new WeakReference<>(null);
    private final Handler pipHandler = new Handler(Looper.getMainLooper());
    /**
     * Reposts itself every SAMPLE_INTERVAL_MS while in picture-in-picture; with 30 samples at 10s,
     * the first report comes 10s after entry, the last about 300s after, and the run at 310s
     * stops.
     */
    private final Runnable pipSampler = new Runnable() {
        @Override
        public void run() {
            if (!keepPlayingInPip() || !PipMetricPolicy.shouldSample(pipSamples)) return;
            pipSamples++;
            // Each sample reports the ENTERED phase with the time elapsed since entry, for example
            // 20000 on the second sample.
            reportPipMetric(PipMetricPolicy.ENTERED, SystemClock.elapsedRealtime() - pipEnteredMs);
            pipHandler.postDelayed(this, PipMetricPolicy.SAMPLE_INTERVAL_MS);
        }
    };
    private MediaSession mediaSession;
    /**
     * True between the picture-in-picture request and the mode-changed callback, so
     * keepPlayingInPip and hasPip already count the transition as picture-in-picture.
     */
    private boolean enteringPip;
    private long pipEnteredMs;
    private int pipSamples;
    /**
     * Stays empty when the extra is missing, is not valid JSON or has no streamKey, and is
     * returned to the caller from finish.
     */
    private String handoffKey = "";

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // Any parse failure, including a missing extra, is swallowed so the activity still starts
        // with an empty key.
        try { handoffKey = new JSONObject(getIntent().getStringExtra("playback")).optString("streamKey"); }
        catch (Exception ignored) {}
        active = new WeakReference<>(this);
        mediaSession = new MediaSession(this, "dkTV native player");
        mediaSession.setFlags(MediaSession.FLAG_HANDLES_MEDIA_BUTTONS | MediaSession.FLAG_HANDLES_TRANSPORT_CONTROLS);
        mediaSession.setCallback(new MediaSession.Callback() {
            @Override public void onPlay() { if (nativePlayer() != null) nativePlayer().play(); }
            // The subclass hook runs before the player is paused, so it sees the player still in
            // its pre-pause state.
            @Override public void onPause() { onNativePauseRequest(); if (nativePlayer() != null) nativePlayer().pause(); }
            // A stop from media buttons or transport controls closes the activity instead of only
            // pausing.
            @Override public void onStop() { finish(); }
        });
        mediaSession.setActive(true);
    }

    /**
     * Runtime exceptions from a subclass's pipMetric are dropped so a metric failure cannot
     * interrupt a picture-in-picture transition.
     */
    private void reportPipMetric(String phase, long durationMs) { try { pipMetric(phase, durationMs); } catch (RuntimeException ignored) {} }

    /**
     * Subclasses call this once their Player exists; the immediate update publishes the current
     * state before any listener event fires.
     */
    protected final void connectNativeMediaSession(Player player) {
        player.addListener(new Player.Listener() {
            @Override public void onIsPlayingChanged(boolean ignored) { updateNativeMediaSession(); }
            @Override public void onPlaybackStateChanged(int ignored) { updateNativeMediaSession(); }
        });
        updateNativeMediaSession();
    }

    private void updateNativeMediaSession() {
        Player player = nativePlayer();
        if (mediaSession == null || player == null) return;
        // Position comes from the player, and the reported speed is 1 while playing and 0
        // otherwise, so the session can extrapolate position only during playback.
        mediaSession.setPlaybackState(new PlaybackState.Builder()
                .setActions(PlaybackState.ACTION_PLAY | PlaybackState.ACTION_PAUSE | PlaybackState.ACTION_PLAY_PAUSE | PlaybackState.ACTION_STOP)
                .setState(player.isPlaying() ? PlaybackState.STATE_PLAYING : PlaybackState.STATE_PAUSED, player.getCurrentPosition(), player.isPlaying() ? 1f : 0f)
                .build());
    }

    /**
     * False once the registered instance is finishing or destroyed, even before onDestroy clears
     * the reference.
     */
    public static boolean hasPlayer() { NativePipActivity current = active.get(); return current != null && !current.isFinishing() && !current.isDestroyed(); }

    public static boolean hasPip() {
        NativePipActivity current = active.get();
        // hasPlayer() is checked first, so current is known to be non-null before its fields are
        // read.
        return hasPlayer() && Build.VERSION.SDK_INT >= Build.VERSION_CODES.O
                && (current.enteringPip || current.isInPictureInPictureMode());
    }
    /**
     * Posts finish to the UI thread, so it can be called from any thread; it does nothing when no
     * instance is registered.
     */
    public static void closePlayer() { NativePipActivity current = active.get(); if (current != null) current.runOnUiThread(current::finish); }

    /**
     * Subclass hooks: the video view supplies the source rectangle hint, and pipControls switches
     * the on-screen controls for picture-in-picture or full-screen.
     */
    protected abstract boolean hasVideoForPip();
    protected abstract View pipVideoView();
    protected abstract Player nativePlayer();
    protected abstract void pipControls(boolean inPip);
    protected abstract String nativeMode();
    protected void onNativePauseRequest() {}

    /**
     * Also true during the pending request window, so onStop finishes the activity even if the
     * mode-changed callback has not arrived.
     */
    public final boolean keepPlayingInPip() {
        return enteringPip || (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O && isInPictureInPictureMode());
    }

    public final boolean enterNativePip() {
        // Returns false without side effects when the platform is below API 26, lacks the feature,
        // the activity is finishing or there is no video.
        if (Build.VERSION.SDK_INT < Build.VERSION_CODES.O || !getPackageManager().hasSystemFeature(PackageManager.FEATURE_PICTURE_IN_PICTURE) || isFinishing() || !hasVideoForPip()) return false;
        // Already in picture-in-picture counts as success and records no new attempt metric.
        if (isInPictureInPictureMode()) return true;
        reportPipMetric(PipMetricPolicy.ATTEMPT, 0L);
        PictureInPictureParams.Builder builder = new PictureInPictureParams.Builder().setAspectRatio(new Rational(16, 9));
        Rect hint = new Rect();
        View videoView = pipVideoView();
        // A hint is set only when the video view has a non-empty visible rectangle on screen.
        if (videoView != null && videoView.getGlobalVisibleRect(hint) && !hint.isEmpty()) builder.setSourceRectHint(hint);
        // State, controls and session are switched before the request so they already match
        // picture-in-picture when the system shrinks the window.
        enteringPip = true;
        pipControls(true);
        updateNativeMediaSession();
        try {
            // A false return or a runtime exception both fall through to the rollback below.
            if (enterPictureInPictureMode(builder.build())) return true;
        } catch (RuntimeException ignored) {}
        // Rollback restores full-screen controls and records the failure metric.
        enteringPip = false;
        pipControls(false);
        reportPipMetric(PipMetricPolicy.FAILED, 0L);
        return false;
    }

    /**
     * Converts dp to pixels with rounding; for example 8 at density 2.0 gives 16.
     */
    private int pipDp(int value) { return Math.round(value * getResources().getDisplayMetrics().density); }

    /**
     * Null buttons are skipped, and the message view is recolored only when the dialog already
     * contains it. The focused state gives D-pad focus a visible highlight, and the tint list is
     * cleared so it does not override the state drawable.
     */
    protected final void styleDialogButtons(AlertDialog dialog, Button... buttons) {
        for (Button button : buttons) if (button != null) {
            button.setFocusable(true);
            button.setFocusableInTouchMode(true);
            button.setTextColor(Color.WHITE);
            GradientDrawable focused = new GradientDrawable();
            focused.setColor(0xff655086);
            focused.setCornerRadius(pipDp(8));
            focused.setStroke(pipDp(2), 0xffffdea0);
            GradientDrawable normal = new GradientDrawable();
            normal.setColor(0xff233c49);
            normal.setCornerRadius(pipDp(8));
            normal.setStroke(pipDp(1), 0xff637c88);
            StateListDrawable state = new StateListDrawable();
            state.addState(new int[]{android.R.attr.state_focused}, focused);
            // Must be added after the focused state because a StateListDrawable uses the first
            // matching state, and the empty set matches everything.
            state.addState(new int[0], normal);
            button.setBackgroundTintList(null);
            button.setBackground(state);
            button.setPadding(pipDp(16), pipDp(10), pipDp(16), pipDp(10));
        }
        if (dialog.getWindow() != null) dialog.getWindow().setBackgroundDrawable(new ColorDrawable(0xff15242f));
        TextView message = dialog.findViewById(android.R.id.message);
        if (message != null) message.setTextColor(0xffd6e2e6);
    }

    protected final TextView playerDialogTitle(String text) {
        TextView title = new TextView(this);
        title.setText(text);
        title.setTextColor(Color.WHITE);
        title.setTextSize(22);
        title.setPadding(pipDp(24), pipDp(20), pipDp(24), pipDp(8));
        return title;
    }

    /**
     * Order: the subclass overlay is dismissed first, then picture-in-picture is tried, and
     * default back handling runs only if entry fails.
     */
    @Override public void onBackPressed() {
        if (dismissOverlayForBack()) return;
        if (!enterNativePip()) super.onBackPressed();
    }

    protected boolean dismissOverlayForBack() { return false; }

    @Override protected void onUserLeaveHint() {
        super.onUserLeaveHint();
        // Leaving with the home button also tries to enter picture-in-picture; the result is
        // ignored.
        enterNativePip();
    }

    @Override public void onPictureInPictureModeChanged(boolean inPip, Configuration newConfig) {
        super.onPictureInPictureModeChanged(inPip, newConfig);
        // The system callback ends the pending window whether the mode was entered or left.
        enteringPip = false;
        pipControls(inPip);
        // Removing earlier posts keeps a single sampling loop, which is stopped on exit and
        // restarted at zero on each entry.
        pipHandler.removeCallbacks(pipSampler);
        if (inPip) {
            pipEnteredMs = SystemClock.elapsedRealtime();
            pipSamples = 0;
            reportPipMetric(PipMetricPolicy.ENTERED, 0L);
            // Sampling stops after PipMetricPolicy.MAX_SAMPLES or once picture-in-picture ends.
            pipHandler.postDelayed(pipSampler, PipMetricPolicy.SAMPLE_INTERVAL_MS);
        }
        // MainActivity is notified on both entry and exit with the mode and handoff key.
        MainActivity.nativePlayerPipChanged(inPip, nativeMode(), handoffKey);
    }

    /**
     * No-op by default; subclasses override it to record metrics, and exceptions they throw are
     * caught by reportPipMetric.
     */
    protected void pipMetric(String phase, long durationMs) {}

    /**
     * Stopping while in or entering picture-in-picture finishes the activity rather than leaving a
     * stopped player behind.
     */
    @Override protected void onStop() { super.onStop(); if (keepPlayingInPip()) finish(); }

    /**
     * Every finish path, including closePlayer and the session stop callback, sets the handoff key
     * and mode as the result.
     */
    @Override public void finish() { setResult(RESULT_OK, new Intent().putExtra("handoffKey", handoffKey).putExtra("mode", nativeMode())); super.finish(); }

    @Override protected void onDestroy() {
        pipHandler.removeCallbacks(pipSampler);
        if (mediaSession != null) { mediaSession.release(); mediaSession = null; }
        // Clears the static reference only if it still points here, so a newer instance created
        // before this one is destroyed stays registered.
        if (active.get() == this) active.clear();
        super.onDestroy();
    }
}
