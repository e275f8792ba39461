/*
 * Builds a JSON playback-metrics payload with clamped numbers and posts it once to the server's
 * metrics endpoint. body applies the clamp helpers, which bound duration and buffered time to 0
 * through five minutes and dropped frames to 0 through one million. post sends that object with
 * the given cookie and swallows every failure.
 */
package net.calmelia.torbox;

import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.nio.charset.StandardCharsets;

import org.json.JSONObject;

/** Bounded request builder and sender for playback metrics. */
final class PlaybackMetricReporter {

	/**
	 * 300,000 ms; for example, 400,000 clamps to 300,000 and -5 clamps to 0.
	 */
	static final int MAX_DURATION_MS = 5 * 60_000;
	static final int MAX_DROPPED_FRAMES = 1_000_000;

	private PlaybackMetricReporter() {}

	static long clampDuration(long milliseconds) {
		return Math.min(MAX_DURATION_MS, Math.max(0, milliseconds));
	}

	static long clampBuffered(long milliseconds) {
		return Math.min(MAX_DURATION_MS, Math.max(0, milliseconds));
	}

	static int clampDropped(int frames) {
		return Math.min(MAX_DROPPED_FRAMES, Math.max(0, frames));
	}

	static JSONObject body(String streamKey, String event, long durationMs, String code,
						   String pipeline, long bufferedMs, String decoder, int droppedFrames) throws Exception {
		JSONObject body = new JSONObject();
		body.put("streamKey", streamKey);
		body.put("event", event);
		body.put("durationMs", clampDuration(durationMs));
		// A null code is sent as an empty string; the other strings are put as given.
		body.put("code", code == null ? "" : code);
		JSONObject diagnostics = new JSONObject();
		diagnostics.put("pipeline", pipeline);
		// The cast cannot overflow, because the clamp caps the value at 300,000.
		diagnostics.put("bufferedMs", (int) clampBuffered(bufferedMs));
		diagnostics.put("decoder", decoder);
		diagnostics.put("droppedFrames", clampDropped(droppedFrames));
		body.put("clientDiagnostics", diagnostics);
		return body;
	}

	static void post(String base, String cookie, JSONObject body) {
		HttpURLConnection connection = null;
		try {
			connection = (HttpURLConnection) new URL(base + "/api/playback/metrics").openConnection();
			// Redirects are not followed, so a redirect response is simply read and dropped.
			connection.setInstanceFollowRedirects(false);
			connection.setRequestMethod("POST");
			connection.setRequestProperty("Cookie", cookie);
			connection.setRequestProperty("Origin", base);
			connection.setRequestProperty("User-Agent", "SKMedia Android TV");
			connection.setRequestProperty("Content-Type", "application/json");
			connection.setConnectTimeout(5000);
			connection.setReadTimeout(5000);
			connection.setDoOutput(true);
			try (OutputStream output = connection.getOutputStream()) {
				output.write(body.toString().getBytes(StandardCharsets.UTF_8));
			}
			// Reading the response code makes the request complete; the response body is ignored.
			connection.getResponseCode();
		} catch (Exception playbackMetricsAreBestEffort) {
		} finally {
			// Disconnect runs whether sending succeeded or threw.
			if (connection != null) connection.disconnect();
		}
	}
}
