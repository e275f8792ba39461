/*
 * Checks which file names the update-file pruning claims, and how it prunes them in the given
 * folders. It removes files below the installed version code and keeps only the newest few within
 * a byte budget. Protected paths are neither counted nor removed. Files are made with a chosen
 * size and a modification time measured back from a fixed now.
 */
package net.calmelia.torbox;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import java.io.File;
import java.io.RandomAccessFile;
import java.util.Arrays;
import java.util.Collections;
import java.util.Set;
import java.util.TreeSet;

import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;

public class UpdateArtifactPolicyTest {
  private static final long NOW = 1_800_000_000_000L;
  private static final long MIB = 1024L * 1024L;
  @Rule public final TemporaryFolder folder = new TemporaryFolder();

  private File artifact(String name, long bytes, long ageMs) throws Exception {
    File file = new File(folder.getRoot(), name);
    // setLength gives the file its size without writing any data.
    try (RandomAccessFile data = new RandomAccessFile(file, "rw")) { data.setLength(bytes); }
    // Ages are measured from NOW, the same instant passed to prune, so the outcome does not depend
    // on the real clock.
    file.setLastModified(NOW - ageMs);
    return file;
  }

  private Set<String> left() { return new TreeSet<>(Arrays.asList(folder.getRoot().list())); }

  @Test public void keepsTheTwoNewestAndDeletesInstalledAndOldArtifacts() throws Exception {
    artifact("skmedia-update-vc30.apk", 10, 1_000);
    artifact("skmedia-update-vc31-http.apk", 10, 2_000);
    artifact("skmedia-webview-update.apk", 10, 3_000);
    artifact("skmedia-update-vc20.apk", 10, 500);
    artifact("skmedia-update-vc40.apk", 10, 24 * 3_600_000L);
    // notes.apk is not an owned name, so it stays even though it is 48 hours old.
    artifact("notes.apk", 10, 48 * 3_600_000L);
    // The array holds a null folder as well, and the test expects prune to pass over it without
    // failing.
    UpdateArtifactPolicy.prune(new File[] { folder.getRoot(), null }, 25, Collections.emptySet(), NOW);
    // vc20 is below the installed 25 and is removed; of the rest, only the two newest, vc30 and
    // vc31-http, remain.
    assertEquals(new TreeSet<>(Arrays.asList("notes.apk", "skmedia-update-vc30.apk", "skmedia-update-vc31-http.apk")), left());
  }

  @Test public void protectedTargetsStayOutsideTheBudgetAndBytesAreCapped() throws Exception {
    File target = artifact("skmedia-update-vc50.apk", 10, 0);
    artifact("skmedia-update-vc51.apk", 40 * MIB, 1_000);
    artifact("skmedia-update-vc52.apk", 30 * MIB, 2_000);
    artifact("skmedia-webview-update-7.apk", 10, 3_000);
    // Installed version 1 protects nothing by version; the target path is kept even though it is
    // the newest file.
    UpdateArtifactPolicy.prune(new File[] { folder.getRoot() }, 1, Collections.singleton(target.getAbsolutePath()), NOW);
    // The test expects vc51 (40 MiB) to be kept and vc52 (30 MiB), which would bring the total to
    // 70 MiB, to be removed, while the 10-byte webview file still fits as a second kept file.
    assertEquals(new TreeSet<>(Arrays.asList("skmedia-update-vc50.apk", "skmedia-update-vc51.apk", "skmedia-webview-update-7.apk")), left());
  }

  @Test public void ownsOnlyItsOwnNames() {
    assertTrue(UpdateArtifactPolicy.owns("skmedia-update-vc7.apk"));
    assertTrue(UpdateArtifactPolicy.owns("skmedia-update-vc7-http.apk"));
    assertTrue(UpdateArtifactPolicy.owns("skmedia-webview-update-3.apk"));
    // A version number must follow vc, and the skmedia prefix must match.
    assertFalse(UpdateArtifactPolicy.owns("skmedia-update-vc.apk"));
    assertFalse(UpdateArtifactPolicy.owns("other-update-vc7.apk"));
  }
}
