/*
 * Adapts the playback height for software AVC decoding on a compatible path, using a ladder of
 * three rungs: rung 0 (720), rung 1 (480) and rung 2 (270). dropped moves down one rung once 24
 * dropped frames fall inside a 10-second window, and healthy moves up one rung after playback
 * stays well buffered for the upgrade delay. Each returns the new height, or 0 for no change. A
 * downgrade within 30 seconds of an upgrade doubles the upgrade delay, up to ten minutes.
 */
package net.calmelia.torbox;

final class CompatibleDecoderPolicy {
  private static final long WINDOW_MS = 10_000;
  private static final int DROPS_PER_WINDOW = 24;

  /**
   * All timestamps use -1 for "not set".
   */
  private long windowSince = -1;
  private long changedAt = -1;
  private long healthySince = -1;
  private long lastUpgrade = -1;
  private long upgradeDelay = 60_000;
  private int rung;
  private int drops;

  // Steps down one quality rung when too many frames drop within a window.
  int dropped(boolean compatible, boolean softwareDecoder, int count, long elapsed) {
    if (!compatible || !softwareDecoder || count <= 0) return 0;
    healthySince = -1;
    if (rung >= 2) return 0;
    // No step down within 10 seconds of the last rung change.
    if (changedAt >= 0 && elapsed - changedAt < WINDOW_MS) return 0;
    if (windowSince < 0 || elapsed - windowSince > WINDOW_MS) {
      windowSince = elapsed;
      drops = 0;
    }
    // Capping each report keeps the running sum from overflowing.
    drops += Math.min(count, 1_000_000);
    if (drops < DROPS_PER_WINDOW) return 0;
    windowSince = -1;
    drops = 0;
    changedAt = elapsed;
    // Example: upgrade at 100000, drops trip at 120000, delay goes 60000 to 120000; clearing
    // lastUpgrade limits it to one doubling per upgrade.
    if (lastUpgrade >= 0 && elapsed - lastUpgrade <= 30_000) {
      upgradeDelay = Math.min(600_000, upgradeDelay * 2);
      lastUpgrade = -1;
    }
    rung++;
    return rung == 1 ? 480 : 270;
  }

  static boolean isSoftwareDecoder(String name) {
    return name != null
        && ("c2.android.avc.decoder".equals(name) || name.startsWith("OMX.google."));
  }

  static String category(String name) {
    if (name == null || name.isEmpty()) return "other";
    if (isSoftwareDecoder(name)) return "software_avc";
    // Other "c2.android." codecs count as neither software AVC nor hardware.
    return name.startsWith("c2.android.") ? "other" : "hardware";
  }

  static int preferredHeight(boolean eliteX5, boolean softwareDecoder, boolean hdHardware) {
    return eliteX5 || softwareDecoder || !hdHardware ? 720 : 1_080;
  }

  static int startupBitrate(int height) {
    return height >= 1_080 ? 9_000_000 : 5_000_000;
  }

  // Steps back up one rung once playback has stayed healthy for the upgrade delay.
  int healthy(boolean compatible, boolean softwareDecoder, boolean playing, long bufferedMs,
      long now) {
    if (!compatible || !softwareDecoder || !playing || bufferedMs < 12_000 || rung == 0) {
      healthySince = -1;
      return 0;
    }
    // A clock earlier than the streak start restarts the streak.
    if (healthySince < 0 || now < healthySince) {
      healthySince = now;
      return 0;
    }
    // Both the healthy streak and the time since the last change must reach the delay.
    if (now - healthySince < upgradeDelay || now - changedAt < upgradeDelay) return 0;
    rung--;
    drops = 0;
    windowSince = -1;
    changedAt = now;
    lastUpgrade = now;
    healthySince = -1;
    return rung == 0 ? 720 : 480;
  }

  void reset() {
    rung = 0;
    drops = 0;
    windowSince = -1;
    changedAt = -1;
    healthySince = -1;
    lastUpgrade = -1;
    upgradeDelay = 60_000;
  }
}
