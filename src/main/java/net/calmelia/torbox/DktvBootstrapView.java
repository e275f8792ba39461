/*
 * A full-screen cover showing a bouncing logo while the app starts. restart, also run on attach,
 * restarts the bounce and a 15-second timer; if dismiss is not called first, showFailure stops the
 * bounce and reveals a message with a retry button. The button only runs onRetry; calling restart
 * again is up to the owner. Descendant focus is blocked while loading and unblocked on failure so
 * that only the retry button can take focus.
 */
package net.calmelia.torbox;

import android.animation.ObjectAnimator;
import android.content.Context;
import android.content.res.ColorStateList;
import android.graphics.Color;
import android.os.Handler;
import android.os.Looper;
import android.view.Gravity;
import android.view.View;
import android.view.ViewGroup;
import android.view.animation.AccelerateDecelerateInterpolator;
import android.widget.Button;
import android.widget.FrameLayout;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

final class DktvBootstrapView extends FrameLayout {
  static final int BACKGROUND = 0xFF0B1822;
  /**
   * Time the logo bounces before the failure message appears.
   */
  static final long MAX_WAIT_MS = 15_000;

  private final ImageView logo;
  private final LinearLayout failure;
  private final Button retry;
  private final ObjectAnimator bounce;
  private final Handler handler = new Handler(Looper.getMainLooper());
  private final Runnable timeout = this::showFailure;

  DktvBootstrapView(Context context, Runnable onRetry) {
    super(context);
    setTag("dktv-bootstrap");
    setBackgroundColor(BACKGROUND);
    setFocusable(false);
    setFocusableInTouchMode(false);
    setDescendantFocusability(ViewGroup.FOCUS_BLOCK_DESCENDANTS);
    // A clickable view consumes touches, so nothing beneath the cover receives them.
    setClickable(true);

    LinearLayout column = new LinearLayout(context);
    column.setOrientation(LinearLayout.VERTICAL);
    column.setGravity(Gravity.CENTER);
    column.setClipChildren(false);
    column.setClipToPadding(false);
    // 32dp in pixels, e.g. 64 px at density 2.0; used for the column, message and button padding.
    int padding = Math.round(32 * getResources().getDisplayMetrics().density);
    column.setPadding(padding, padding, padding, padding);
    addView(column, new FrameLayout.LayoutParams(FrameLayout.LayoutParams.MATCH_PARENT, FrameLayout.LayoutParams.WRAP_CONTENT, Gravity.CENTER));

    logo = new ImageView(context);
    logo.setImageResource(R.drawable.dktv_loader_logo);
    logo.setScaleType(ImageView.ScaleType.FIT_CENTER);
    int logoSize = Math.round(120 * getResources().getDisplayMetrics().density);
    column.addView(logo, new LinearLayout.LayoutParams(logoSize, logoSize));

    failure = new LinearLayout(context);
    failure.setTag("dktv-bootstrap-error");
    failure.setOrientation(LinearLayout.VERTICAL);
    failure.setGravity(Gravity.CENTER);
    TextView message = new TextView(context);
    message.setText("dkTV couldn’t finish loading.\nCheck your connection, then try again.");
    message.setTextColor(Color.WHITE);
    message.setTextSize(20);
    message.setGravity(Gravity.CENTER);
    message.setPadding(0, padding, 0, padding);
    failure.addView(message);
    retry = new Button(context);
    retry.setId(View.generateViewId());
    retry.setTag("dktv-bootstrap-retry");
    retry.setText("Try again");
    retry.setAllCaps(false);
    retry.setTextSize(20);
    retry.setTextColor(Color.WHITE);
    retry.setBackgroundTintList(ColorStateList.valueOf(0xFF665084));
    retry.setFocusableInTouchMode(true);
    // Pointing every direction at itself keeps D-pad focus on the button.
    retry.setNextFocusUpId(retry.getId());
    retry.setNextFocusDownId(retry.getId());
    retry.setNextFocusLeftId(retry.getId());
    retry.setNextFocusRightId(retry.getId());
    retry.setPadding(padding, 0, padding, 0);
    retry.setOnClickListener(view -> onRetry.run());
    failure.addView(retry);
    failure.setVisibility(GONE);
    column.addView(failure);

    // Moves the logo up 24dp and back, 600 ms each way, repeating until cancelled.
    bounce = ObjectAnimator.ofFloat(logo, View.TRANSLATION_Y, 0f, -24f * getResources().getDisplayMetrics().density);
    bounce.setDuration(600);
    bounce.setInterpolator(new AccelerateDecelerateInterpolator());
    bounce.setRepeatMode(ObjectAnimator.REVERSE);
    bounce.setRepeatCount(ObjectAnimator.INFINITE);
  }

  @Override protected void onAttachedToWindow() {
    super.onAttachedToWindow();
    restart();
  }

  void restart() {
    // Removing first keeps only one timeout pending when restart is called again.
    handler.removeCallbacks(timeout);
    failure.setVisibility(GONE);
    setDescendantFocusability(ViewGroup.FOCUS_BLOCK_DESCENDANTS);
    logo.setTranslationY(0f);
    bounce.start();
    handler.postDelayed(timeout, MAX_WAIT_MS);
  }

  void showFailure() {
    handler.removeCallbacks(timeout);
    bounce.cancel();
    logo.setTranslationY(0f);
    failure.setVisibility(VISIBLE);
    // Lets focus reach the retry button, which FOCUS_BLOCK_DESCENDANTS would prevent.
    setDescendantFocusability(ViewGroup.FOCUS_AFTER_DESCENDANTS);
    retry.requestFocus();
  }

  boolean isFailureVisible() {
    // isShown is false if this view or any ancestor is hidden or detached, not just the failure
    // layout.
    return failure.isShown();
  }

  void dismiss() {
    handler.removeCallbacks(timeout);
    bounce.cancel();
    // Removes itself from its parent, which also triggers onDetachedFromWindow.
    if (getParent() instanceof ViewGroup) ((ViewGroup) getParent()).removeView(this);
  }

  @Override protected void onDetachedFromWindow() {
    // Stops the timer and animation so neither fires on a detached view.
    handler.removeCallbacks(timeout);
    bounce.cancel();
    super.onDetachedFromWindow();
  }
}
