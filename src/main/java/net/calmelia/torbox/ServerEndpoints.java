/*
 * Pins every server lookup to the one DKTV base, so candidate lists, saved preferences, health
 * checks and labels all resolve to that single value. pickBest probes DKTV's health route and, on
 * HTTP 200, stores it through saveBase so that getSavedBase returns it afterwards. Any other base
 * passed in or found in storage is ignored or rejected.
 */
package net.calmelia.torbox;

import android.content.Context;
import android.content.SharedPreferences;
import android.util.Log;

import java.net.HttpURLConnection;
import java.net.URL;
import java.util.ArrayList;
import java.util.List;

/** All media routes go to a single dkTV server. */
public final class ServerEndpoints {
  private static final String TAG = "SKMediaServer";
  private static final String PREFS = "skmedia_server";
  private static final String KEY_BASE = "server_base";
  private static final String KEY_LABEL = "server_label";

  public static final String DKTV = "https://tv.streaming.example";
  public static final String NETBIRD_STUDIO = DKTV;

  private ServerEndpoints() {}

  /**
   * savedBase is never read, and the list always holds exactly DKTV.
   */
  public static List<String> orderedCandidates(String savedBase) {
    List<String> out = new ArrayList<>();
    out.add(DKTV);
    return out;
  }

  public static String normalizeBase(String base) {
    if (base == null) return DKTV;
    String trimmed = base.trim();
    while (trimmed.endsWith("/")) trimmed = trimmed.substring(0, trimmed.length() - 1);
    if (trimmed.startsWith("http://") || trimmed.startsWith("https://")) return trimmed;
    return "https://" + trimmed;
  }

  public static String getSavedBase(Context ctx) {
    try {
      SharedPreferences prefs = ctx.getSharedPreferences(PREFS, Context.MODE_PRIVATE);
      String saved = normalizeBase(prefs.getString(KEY_BASE, ""));
      // Any stored value that does not normalize to DKTV gives the empty string, as does any
      // exception while reading preferences.
      return DKTV.equals(saved) ? DKTV : "";
    } catch (Exception e) { return ""; }
  }

  public static void saveBase(Context ctx, String base, String label) {
    // Only a base that normalizes to DKTV is stored, and the caller's label is replaced by the
    // fixed one; apply() writes asynchronously.
    if (!DKTV.equals(normalizeBase(base))) return;
    try {
      SharedPreferences prefs = ctx.getSharedPreferences(PREFS, Context.MODE_PRIVATE);
      prefs.edit().putString(KEY_BASE, DKTV).putString(KEY_LABEL, "dkTV").apply();
    } catch (Exception ignored) {}
  }

  public static boolean isLan(String base) { return false; }

  /**
   * A non-DKTV base fails at once without any network call.
   */
  public static boolean isHealthy(String base, int timeoutMs) {
    if (!DKTV.equals(normalizeBase(base))) return false;
    HttpURLConnection conn = null;
    try {
      conn = (HttpURLConnection) new URL(DKTV + "/health").openConnection();
      conn.setConnectTimeout(timeoutMs);
      conn.setReadTimeout(timeoutMs);
      conn.setRequestMethod("GET");
      // Redirects are not followed, so a 3xx counts as unhealthy; only an exact 200 passes.
      conn.setInstanceFollowRedirects(false);
      return conn.getResponseCode() == 200;
    } catch (Exception e) {
      Log.d(TAG, "dkTV health check failed: " + e.getMessage());
      return false;
    } finally {
      if (conn != null) conn.disconnect();
    }
  }

  /**
   * Returns null when the probe fails, so callers must handle null; on success the base is saved
   * as a side effect.
   */
  public static String pickBest(Context ctx, int timeoutMs) {
    if (isHealthy(DKTV, timeoutMs)) {
      saveBase(ctx, DKTV, "dkTV");
      return DKTV;
    }
    return null;
  }

  public static String labelFor(String base) { return "dkTV"; }
}
