package net.calmelia.torbox;

/** Decides whether an update may be installed. */
final class UpdateInstallPolicy {
  private UpdateInstallPolicy() {}

  static boolean mayInstall(boolean enabled, boolean inProgress, boolean pendingMarker, String setting) {
    // The setting must be exactly "false"; null or any other value blocks installation.
    return enabled && !inProgress && !pendingMarker && "false".equals(setting);
  }
}
