/*
 * Shows a loading indicator made of a drawn ring with a spinning logo, a percentage label and an
 * optional throughput line. showProgress sets the ring's percent and both texts. showReserve calls
 * it, then replaces the label and rate line with a buffer-building message and a wait estimate.
 * The inner Orbit view reads the percent written by those methods and schedules its own redraw
 * every animation frame while animations are on and it is shown. The view is neither focusable nor
 * clickable, so it takes no remote input.
 */
package net.calmelia.torbox;

import android.animation.ValueAnimator;
import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.graphics.RectF;
import android.graphics.drawable.Drawable;
import android.os.Build;
import android.os.SystemClock;
import android.view.Gravity;
import android.view.View;
import android.widget.LinearLayout;
import android.widget.TextView;

import java.util.Locale;

/** The local player's calm orbit status; it contains no transport controls. */
final class PlaybackStatusView extends LinearLayout {

	private final Orbit orbit;
	private final TextView label;
	private final TextView speed;

	PlaybackStatusView(Context context) {
		super(context);
		setTag("dktv-buffer-status");
		setOrientation(VERTICAL);
		setGravity(Gravity.CENTER);
		setPadding(dp(10), dp(8), dp(10), dp(8));
		setFocusable(false);
		setClickable(false);

		orbit = new Orbit(context);
		addView(orbit, new LayoutParams(dp(86), dp(86)));

		label = new TextView(context);
		label.setTextColor(0xfff1f7f8);
		label.setTextSize(15);
		label.setGravity(Gravity.CENTER);
		label.setShadowLayer(dp(3), 0, dp(1), Color.BLACK);
		addView(label);

		speed = new TextView(context);
		speed.setTextColor(0xffc8d7dd);
		speed.setTextSize(12);
		speed.setGravity(Gravity.CENTER);
		speed.setShadowLayer(dp(3), 0, dp(1), Color.BLACK);
		addView(speed);
		// Starts at 0% with the rate line hidden, because the rate is negative.
		showProgress(0, -1, false);
	}

	void showProgress(int completion, double bytesPerSecond, boolean known) {
		// Clamped: 130 shows as 100 and -4 as 0.
		orbit.percent = Math.max(0, Math.min(100, completion));
		label.setText("Loading… " + orbit.percent + "%");
		boolean showRate = known && bytesPerSecond >= 0;
		speed.setVisibility(showRate ? VISIBLE : GONE);
		if (showRate) {
			// Example: 2,500,000 bytes/s × 8 / 1,000,000 = "20.0 Mbps".
			double megabitsPerSecond = bytesPerSecond * 8 / 1_000_000;
			speed.setText(String.format(Locale.US, "%.1f Mbps", megabitsPerSecond));
		}
		// The accessibility description repeats the label and, when shown, the rate.
		setContentDescription(label.getText() + (showRate ? ", " + speed.getText() : ""));
		setVisibility(VISIBLE);
		orbit.invalidate();
	}

	void showReserve(int completion, double bytesPerSecond, long waitSeconds) {
		// Sets the ring percent and makes the view visible; the label and rate text are then
		// overwritten below.
		showProgress(completion, bytesPerSecond, true);
		label.setText("Building playback buffer… "
				+ Math.max(0, Math.min(100, completion)) + "%");
		// Minutes round up: 61 s gives (61 + 59) / 60 = 2 minutes, and 60 s gives 1 minute; a
		// negative wait shows an estimating message.
		String wait = waitSeconds < 0 ? "Estimating wait…"
				: waitSeconds < 60 ? "About " + waitSeconds + " seconds"
				: "About " + ((waitSeconds + 59) / 60) + " minutes";
		double megabitsPerSecond = bytesPerSecond * 8 / 1_000_000;
		speed.setText(wait + " · " + String.format(Locale.US, "%.1f Mbps", megabitsPerSecond));
		// Here the rate line is always shown, whatever the rate value.
		speed.setVisibility(VISIBLE);
		setContentDescription(label.getText() + ", " + speed.getText());
	}

	private int dp(int value) {
		// Example: 86 at density 2.0 gives 172 pixels.
		return Math.round(value * getResources().getDisplayMetrics().density);
	}

	private final class Orbit extends View {
		final Paint paint = new Paint(Paint.ANTI_ALIAS_FLAG);
		final Drawable logo;
		int percent;

		Orbit(Context context) {
			super(context);
			logo = context.getDrawable(R.drawable.dktv_loader_logo);
			setFocusable(false);
		}

		@Override
		protected void onDraw(Canvas canvas) {
			super.onDraw(canvas);
			// Below API 26 there is no global animator check, so animation is always on; from API
			// 26 it follows the system setting.
			boolean animated = Build.VERSION.SDK_INT < Build.VERSION_CODES.O
					|| ValueAnimator.areAnimatorsEnabled();
			// phase runs from 0 to 1 every 4 seconds.
			float phase = animated ? (SystemClock.uptimeMillis() % 4000) / 4000f : 0;
			float cx = getWidth() / 2f, cy = getHeight() / 2f;
			// The 5 dp inset keeps the 3 dp stroke inside the view's bounds.
			float radius = Math.min(cx, cy) - dp(5);
			paint.setStyle(Paint.Style.STROKE);
			paint.setStrokeWidth(dp(3));
			paint.setColor(0x664f6570);
			RectF bounds = new RectF(cx - radius, cy - radius, cx + radius, cy + radius);
			canvas.drawOval(bounds, paint);

			paint.setStrokeCap(Paint.Cap.ROUND);
			paint.setColor(0xffa4ded1);
			// The arc starts at the top (-90°) and turns with phase; its sweep is proportional, so
			// 50% sweeps 180°.
			float start = -90 + phase * 360;
			canvas.drawArc(bounds, start, 360f * percent / 100, false, paint);
			if (percent == 0) {
				// No byte progress yet; rotate a short active segment.
				paint.setColor(0xffc7b5ee);
				// At 0% the progress arc has no sweep, so a 30° segment shows the motion.
				canvas.drawArc(bounds, start, 30, false, paint);
			}

			float scale = animated
					? (float) (0.94 + Math.sin(phase * Math.PI * 4) * 0.06) : 1;
			canvas.save();
			canvas.translate(cx, cy);
			canvas.rotate(animated ? phase * 360 : 0);
			canvas.scale(scale, scale);
			int logoSize = dp(25);
			// The canvas is translated to the centre, so these bounds centre a 50 dp square logo.
			logo.setBounds(-logoSize, -logoSize, logoSize, logoSize);
			logo.draw(canvas);
			canvas.restore();
			// Redraws stop once the view is hidden or animations are off; the invalidate in
			// showProgress starts them again.
			if (animated && isShown()) postInvalidateOnAnimation();
		}
	}
}
