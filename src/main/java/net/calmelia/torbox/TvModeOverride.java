package net.calmelia.torbox;

/** Optional override of the TV-mode preference; once set it takes precedence. */
final class TvModeOverride {
  private volatile Boolean value;

  boolean resolve(boolean preference) {
    Boolean saved = value;
    return saved != null ? saved : preference;
  }

  /**
   * Null leaves the current override in place; once set it is never cleared.
   */
  void apply(Boolean requested) {
    if (requested != null) value = requested;
  }

  Boolean savedValue() {
    return value;
  }
}
