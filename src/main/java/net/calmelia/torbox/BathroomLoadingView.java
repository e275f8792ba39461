/*
 * Plays a one-shot animated image standing on a "floor" line near the bottom of this view, at most
 * once per visible period. When the view is attached, shown and its window visible, startIfVisible
 * decodes a bundled animated WebP on a background thread (API 28 and up only) and posts the result
 * back to the main thread. The generation counter, bumped by every attempt and every release, lets
 * the main thread discard decode results and completion tasks that belong to an attempt already
 * released. The ready callback runs just before playback starts; finished runs once when a shown
 * clip is released, whether by timeout, hiding, detach or close.
 */
package net.calmelia.torbox;

import android.content.Context;
import android.graphics.Canvas;
import android.graphics.ImageDecoder;
import android.graphics.drawable.AnimatedImageDrawable;
import android.graphics.drawable.Drawable;
import android.os.Build;
import android.os.Handler;
import android.os.Looper;
import android.os.Process;
import android.view.View;

final class BathroomLoadingView extends View {
  /**
   * Playback is ended by a delayed task after this fixed time; nothing here listens for the
   * animation's own end.
   */
  private static final long CLIP_DURATION_MS = 6042L;

  private final Handler main = new Handler(Looper.getMainLooper());
  private final Runnable ready;
  private final Runnable finished;
  private Drawable animation;
  private Runnable completionTask;
  private boolean attempted;
  private boolean preparing;
  private boolean showingClip;
  private boolean disposed;
  /**
   * Token for the current attempt; any posted result or task holding a different value is stale.
   */
  private int generation;
  /**
   * A value of zero or less means the bottom of the view is the floor.
   */
  private int floorTop = -1;

  BathroomLoadingView(Context context, Runnable onReady, Runnable onFinished) {
    super(context);
    ready = onReady;
    finished = onFinished;
    setImportantForAccessibility(View.IMPORTANT_FOR_ACCESSIBILITY_NO);
    setFocusable(false);
    setClickable(false);
  }

  /**
   * Sets the floor line in this view's local coordinates; updateBounds clamps it to the view
   * height.
   */
  void setFloorTop(int fullLocalTop) {
    floorTop = fullLocalTop;
    updateBounds();
    invalidate();
  }

  private boolean active() {
    return !disposed && isAttachedToWindow() && isShown() && getWindowVisibility() == VISIBLE;
  }

  private void startIfVisible() {
    // attempted is set before the SDK check, so below API 28 nothing is retried until
    // release(true) clears it.
    if (!active() || attempted) return;
    attempted = true;
    if (Build.VERSION.SDK_INT < 28) return;
    preparing = true;
    int token = ++generation;
    Context appContext = getContext().getApplicationContext();
    new Thread(
            () -> {
              Process.setThreadPriority(Process.THREAD_PRIORITY_BACKGROUND);
              Drawable decoded = null;
              try {
                // Any exception or OutOfMemoryError leaves the result null, which the main thread
                // treats as "show nothing".
                decoded = Api28.decode(appContext);
              } catch (Exception | OutOfMemoryError ignored) {
              }
              final Drawable result = decoded;
              main.post(
                  () -> {
                    // Stale or no longer visible: stop the decoded drawable since no one will own
                    // it.
                    if (token != generation || !active()) {
                      if (result != null) Api28.release(result);
                      return;
                    }
                    preparing = false;
                    if (result == null) return;
                    animation = result;
                    // Registering this view as callback lets the drawable's frame updates
                    // invalidate and schedule on this view.
                    result.setCallback(this);
                    updateBounds();
                    showingClip = true;
                    // ready may change visibility or call close, which bumps generation, so the
                    // start condition is checked again afterwards.
                    ready.run();
                    if (animation == result && token == generation && active()) {
                      Api28.start(result);
                      completionTask = () -> {
                        // Checks both drawable and token so a leftover task never releases a later
                        // attempt's clip.
                        if (animation == result && token == generation) release(false);
                      };
                      main.postDelayed(completionTask, CLIP_DURATION_MS);
                      invalidate();
                    }
                  });
            },
            "dkTV-cameo-art")
        .start();
  }

  private void updateBounds() {
    if (animation == null) return;
    // Scales to fit the width and the space above the floor, centers horizontally and puts the
    // bottom on the floor. Example: view 1000x600, floor 500, image 400x100: scale = min(2.5, 5) =
    // 2.5, size 1000x250, bounds (0, 250, 1000, 500).
    int top = floorTop > 0 ? Math.min(getHeight(), floorTop) : getHeight();
    float scale =
        Math.min(
            (float) getWidth() / animation.getIntrinsicWidth(),
            (float) top / animation.getIntrinsicHeight());
    int width = Math.round(animation.getIntrinsicWidth() * scale);
    int height = Math.round(animation.getIntrinsicHeight() * scale);
    int left = (getWidth() - width) / 2;
    top -= height;
    animation.setBounds(left, top, left + width, top + height);
  }

  private void release(boolean allowRetry) {
    // Bumping generation makes any in-flight decode result be dropped when it arrives.
    generation++;
    preparing = false;
    Drawable drawable = animation;
    animation = null;
    if (completionTask != null) main.removeCallbacks(completionTask);
    completionTask = null;
    if (drawable != null) {
      Api28.release(drawable);
      unscheduleDrawable(drawable);
      drawable.setCallback(null);
    }
    // Only a retryable release re-arms; completion and close leave attempted set so the clip is
    // not replayed.
    if (allowRetry) attempted = false;
    // finished runs only if ready ran, pairing each ready with one finished.
    if (showingClip) {
      showingClip = false;
      finished.run();
    }
    invalidate();
  }

  private void visibilityChanged() {
    if (active()) startIfVisible();
    else release(true);
  }

  @Override
  protected void onAttachedToWindow() {
    super.onAttachedToWindow();
    startIfVisible();
  }

  @Override
  protected void onVisibilityChanged(View changedView, int visibility) {
    super.onVisibilityChanged(changedView, visibility);
    // Visibility callbacks can arrive before attachment; they are ignored until then.
    if (isAttachedToWindow()) visibilityChanged();
  }

  @Override
  protected void onWindowVisibilityChanged(int visibility) {
    super.onWindowVisibilityChanged(visibility);
    if (isAttachedToWindow()) visibilityChanged();
  }

  @Override
  protected void onSizeChanged(int w, int h, int oldw, int oldh) {
    super.onSizeChanged(w, h, oldw, oldh);
    updateBounds();
  }

  @Override
  protected boolean verifyDrawable(Drawable drawable) {
    // Without this the drawable's invalidation requests would not be honored by this view.
    return drawable == animation || super.verifyDrawable(drawable);
  }

  @Override
  protected void onDraw(Canvas canvas) {
    super.onDraw(canvas);
    if (animation != null) animation.draw(canvas);
  }

  @Override
  protected void onDetachedFromWindow() {
    // Marks the view disposed so no later visibility change can start another attempt.
    close();
    super.onDetachedFromWindow();
  }

  void close() {
    disposed = true;
    release(false);
  }

  /**
   * Keeps the API 28 classes in one place so they are reached only after the SDK check.
   */
  private static final class Api28 {
    static Drawable decode(Context context) throws Exception {
      ImageDecoder.Source source =
          ImageDecoder.createSource(
              context.getAssets(), "easter-egg/dk-walk-v5.webp");
      Drawable decoded =
          ImageDecoder.decodeDrawable(
              source, (decoder, info, src) -> decoder.setAllocator(ImageDecoder.ALLOCATOR_SOFTWARE));
      // A still image is not shown at all.
      if (!(decoded instanceof AnimatedImageDrawable)) return null;
      AnimatedImageDrawable drawable = (AnimatedImageDrawable) decoded;
      // Repeat count zero plays the animation once.
      drawable.setRepeatCount(0);
      drawable.setAutoMirrored(false);
      return drawable;
    }

    static void start(Drawable drawable) {
      ((AnimatedImageDrawable) drawable).start();
    }

    static void release(Drawable drawable) {
      ((AnimatedImageDrawable) drawable).stop();
    }
  }
}
