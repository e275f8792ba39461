/*
 * Recognizes downloaded update APKs by file name and deletes the ones not worth keeping. prune
 * gathers owned, unprotected files from every root and sorts them newest first. It deletes a file
 * whose version is already installed, that is at least a day old, or that would exceed the
 * two-file or 64 MiB budget. Files that survive, or whose deletion fails, count toward that
 * budget.
 */
package net.calmelia.torbox;

import java.io.File;
import java.util.ArrayList;
import java.util.Collections;
import java.util.Set;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

/** Bounded ownership policy: keep protected update targets and at most two recent artifacts. */
final class UpdateArtifactPolicy {
  private static final int MAX_RETAINED_FILES = 2;
  private static final long MAX_RETAINED_BYTES = 64L * 1024L * 1024L;
  private static final long MAX_AGE_MS = 24L * 60L * 60L * 1000L;

  /**
   * Group 1 captures the version code, and an optional -http suffix is accepted.
   */
  private static final Pattern VERSIONED = Pattern.compile("skmedia-update-vc([0-9]+)(?:-http)?\\.apk");
  private static final Pattern RECEIVED = Pattern.compile("skmedia-webview-update(?:-[0-9]+)?\\.apk");

  private UpdateArtifactPolicy() {}

  static boolean owns(String name) {
    return VERSIONED.matcher(name).matches() || RECEIVED.matcher(name).matches();
  }

  static void prune(File[] roots, int currentVersion, Set<String> protectedPaths, long now) {
    ArrayList<File> candidates = new ArrayList<>();
    for (File root : roots) {
      File[] files = root == null ? null : root.listFiles();
      if (files == null) continue;
      for (File file : files) {
        // Protection matches the exact absolute path string.
        if (file.isFile() && owns(file.getName()) && !protectedPaths.contains(file.getAbsolutePath())) candidates.add(file);
      }
    }
    // Newest first
    Collections.sort(candidates, (first, second) -> Long.compare(second.lastModified(), first.lastModified()));

    int kept = 0;
    long keptBytes = 0L;
    for (File file : candidates) {
      Matcher versioned = VERSIONED.matcher(file.getName());
      boolean installed = false;
      if (versioned.matches()) {
        try {
          // Version codes at or below currentVersion count as installed; a digit run too long for
          // a long throws and is treated as not installed.
          installed = Long.parseLong(versioned.group(1)) <= currentVersion;
        } catch (NumberFormatException ignored) { installed = false; }
      }
      boolean expired = now - file.lastModified() >= MAX_AGE_MS;
      // Example: with 40 MiB already kept, a 30 MiB file exceeds the remaining 24 MiB and is
      // deleted even though only one file has been kept.
      boolean overBudget = kept >= MAX_RETAINED_FILES || file.length() > MAX_RETAINED_BYTES - keptBytes;
      boolean delete = installed || expired || overBudget;
      // A failed delete still counts toward the budget, which makes older files later in the list
      // more likely to be removed.
      if (!delete || !file.delete()) {
        kept++;
        keptBytes += file.length();
      }
    }
  }
}
