/*
 * Plays a muted bundled video once on a TextureView as a loading animation, unless animator
 * duration scale is zero. Playback needs both a visible view and an available SurfaceTexture, so
 * startIfVisible is called from the visibility hooks and from the texture callback, whichever
 * comes last. The texture stays fully transparent until the first frame renders, at which point
 * ready runs. An open or prepare failure, a player error, or 4.5 seconds without a first frame
 * releases the player and runs fallback if the view is still visible. Hiding releases and re-arms;
 * close disposes for good.
 */
package net.calmelia.torbox;

import android.content.Context;
import android.content.res.AssetFileDescriptor;
import android.graphics.Matrix;
import android.graphics.SurfaceTexture;
import android.media.MediaPlayer;
import android.os.Handler;
import android.os.Looper;
import android.provider.Settings;
import android.view.Surface;
import android.view.TextureView;
import android.view.View;
import android.widget.FrameLayout;

final class CtsvLoadingView extends FrameLayout implements TextureView.SurfaceTextureListener {
  private final Handler timer = new Handler(Looper.getMainLooper());
  private final TextureView texture;
  private final Runnable ready;
  private final Runnable fallback;
  private boolean disposed;
  /**
   * Read once here; any exception leaves it false, so the video still plays.
   */
  private boolean reduced;
  private boolean attempted;
  private MediaPlayer film;
  private SurfaceTexture availableTexture;
  private Surface surface;

  CtsvLoadingView(Context context, Runnable ready, Runnable fallback) {
    super(context);
    this.ready = ready;
    this.fallback = fallback;
    setFocusable(false);
    setClickable(false);
    setImportantForAccessibility(IMPORTANT_FOR_ACCESSIBILITY_NO_HIDE_DESCENDANTS);
    try {
      reduced = Settings.Global.getFloat(
              context.getContentResolver(), Settings.Global.ANIMATOR_DURATION_SCALE, 1f)
          == 0f;
    } catch (Exception ignored) {
    }
    texture = new TextureView(context);
    texture.setOpaque(true);
    // Hidden until MEDIA_INFO_VIDEO_RENDERING_START, so no blank texture shows before the first
    // frame.
    texture.setAlpha(0f);
    texture.setFocusable(false);
    texture.setClickable(false);
    texture.setSurfaceTextureListener(this);
    addView(texture, new LayoutParams(LayoutParams.MATCH_PARENT, LayoutParams.MATCH_PARENT));
  }

  private boolean visible() {
    return !disposed && !reduced && isAttachedToWindow() && isShown() && getWindowVisibility() == VISIBLE;
  }

  private boolean current(MediaPlayer player) {
    // Callbacks from a player that was released are dropped because film no longer points at it.
    return film == player && visible();
  }

  private void startIfVisible() {
    if (!visible() || availableTexture == null || film != null || attempted) return;
    attempted = true;
    MediaPlayer player = new MediaPlayer();
    film = player;
    // The descriptor is closed when this block exits, after prepareAsync has been called.
    try (AssetFileDescriptor descriptor = getContext().getAssets().openFd("ctsv-rookie-v1.mp4")) {
      surface = new Surface(availableTexture);
      player.setSurface(surface);
      player.setDataSource(descriptor.getFileDescriptor(), descriptor.getStartOffset(), descriptor.getLength());
      player.setVolume(0f, 0f);
      player.setLooping(false);
      player.setOnVideoSizeChangedListener((value, width, height) -> {
        if (current(value)) fit(width, height);
      });
      player.setOnPreparedListener(value -> {
        if (!current(value)) return;
        try {
          fit(value.getVideoWidth(), value.getVideoHeight());
          value.start();
        } catch (RuntimeException ignored) {
          release();
          if (visible()) fallback.run();
        }
      });
      player.setOnInfoListener((value, what, extra) -> {
        if (what == MediaPlayer.MEDIA_INFO_VIDEO_RENDERING_START && current(value)) {
          // Cancels the 4.5-second timeout, along with anything else posted on this handler.
          timer.removeCallbacksAndMessages(null);
          texture.setAlpha(1f);
          ready.run();
        }
        return false;
      });
      player.setOnErrorListener((value, what, extra) -> {
        if (film == value) { release(); if (visible()) fallback.run(); }
        // Returning true marks the error handled, so MediaPlayer does not go on to report
        // completion.
        return true;
      });
      player.prepareAsync();
      // Alpha still zero means no frame rendered yet, so the attempt is abandoned.
      timer.postDelayed(() -> { if (film == player && texture.getAlpha() == 0f) { release(); if (visible()) fallback.run(); } }, 4500L);
    } catch (Exception | OutOfMemoryError error) {
      release();
      if (visible()) fallback.run();
    }
  }

  private void fit(int sourceWidth, int sourceHeight) {
    // Skips while sizes are unknown; the size-change callbacks call it again later.
    if (sourceWidth <= 0 || sourceHeight <= 0 || texture.getWidth() <= 0 || texture.getHeight() <= 0) return;
    float viewAspect = (float) texture.getWidth() / texture.getHeight();
    float mediaAspect = (float) sourceWidth / sourceHeight;
    Matrix matrix = new Matrix();
    // Center-crops: TextureView stretches the video to the view, and the extra scale restores
    // aspect on the longer axis. Example: view 1000x500 (2.0), video 1600x900 (about 1.78): Y is
    // scaled by about 1.125 around the center, cropping top and bottom.
    if (mediaAspect > viewAspect) matrix.setScale(mediaAspect / viewAspect, 1f, texture.getWidth() / 2f, texture.getHeight() / 2f);
    else matrix.setScale(1f, viewAspect / mediaAspect, texture.getWidth() / 2f, texture.getHeight() / 2f);
    texture.setTransform(matrix);
  }

  private void release() {
    timer.removeCallbacksAndMessages(null);
    MediaPlayer value = film;
    film = null;
    if (value != null) {
      // Listeners are cleared first so late callbacks from this player never reach the view.
      value.setOnPreparedListener(null); value.setOnInfoListener(null); value.setOnErrorListener(null); value.setOnVideoSizeChangedListener(null);
      try { value.reset(); } catch (Exception ignored) {}
      value.release();
    }
    if (surface != null) { surface.release(); surface = null; }
    if (texture != null) texture.setAlpha(0f);
  }

  private void sync() {
    if (texture == null) return;
    // Clearing attempted lets the video play again the next time the view is shown.
    if (!visible()) { release(); attempted = false; }
    else startIfVisible();
  }

  @Override protected void onAttachedToWindow() { super.onAttachedToWindow(); sync(); }
  @Override protected void onVisibilityChanged(View changedView, int visibility) { super.onVisibilityChanged(changedView, visibility); sync(); }
  @Override protected void onWindowVisibilityChanged(int visibility) { super.onWindowVisibilityChanged(visibility); sync(); }
  /**
   * Releases without setting disposed.
   */
  @Override protected void onDetachedFromWindow() { release(); super.onDetachedFromWindow(); }

  @Override public void onSurfaceTextureAvailable(SurfaceTexture value, int width, int height) {
    availableTexture = value;
    startIfVisible();
  }

  @Override public void onSurfaceTextureSizeChanged(SurfaceTexture value, int width, int height) {
    // Video size queries can throw in some player states; the fit is then skipped.
    if (film != null) try { fit(film.getVideoWidth(), film.getVideoHeight()); } catch (IllegalStateException ignored) {}
  }

  @Override public boolean onSurfaceTextureDestroyed(SurfaceTexture value) {
    release();
    availableTexture = null;
    // Returning true lets TextureView release the SurfaceTexture itself.
    return true;
  }

  @Override public void onSurfaceTextureUpdated(SurfaceTexture value) {}

  void close() {
    disposed = true;
    release();
    availableTexture = null;
  }
}
