/*
 * Runs the self-update flow in a Robolectric MainActivity: the offered package is downloaded into
 * the cache and committed to the package installer, and the installer's status broadcast is then
 * handled. It also checks that a paused-updates flag refuses the update and tells the page why,
 * and that old update files are pruned at start. Sessions and pending intents are read back from
 * Robolectric's package installer and shadows.
 */
package net.calmelia.torbox;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.app.PendingIntent;
import android.content.Intent;
import android.content.pm.PackageInstaller;

import java.io.File;
import java.nio.file.Files;
import java.nio.file.Paths;
import java.util.concurrent.atomic.AtomicInteger;

import org.json.JSONObject;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowToast;
import org.robolectric.util.ReflectionHelpers;

import standin.Host;

@RunWith(RobolectricTestRunner.class)
public class SelfUpdateTest {
  /**
   * The download is compared below with the size of the built package in target, so this URL
   * serves that file.
   */
  private static final String OFFER = "https://media.example/media/update.apk";
  private Application app;
  private PackageInstaller installer;

  @Before public void setUp() throws Exception {
    Host.signIn();
    app = RuntimeEnvironment.getApplication();
    installer = app.getPackageManager().getPackageInstaller();
    // Makes the package manager report that this app may request package installs.
    shadowOf(app.getPackageManager()).setCanRequestPackageInstalls(true);
  }

  /**
   * The broadcast that the system installer sends the status to, once the app's update job is
   * done: explicit to InstallResultReceiver, keyed by the session id.
   */
  private PendingIntent committed(MainActivity main, int index) {
    // The session is looked up only after the activity's updateJobs counter is back to zero, with
    // 20 as the limit given to Host.await.
    Host.await(() -> ReflectionHelpers.<AtomicInteger>getField(main, "updateJobs").get() == 0, 20);
    // FLAG_NO_CREATE returns an existing PendingIntent with this request code and intent, or null,
    // so getting one shows the app registered a receiver for that session id.
    return PendingIntent.getBroadcast(app, installer.getAllSessions().get(index).getSessionId(),
        new Intent(InstallResultReceiver.ACTION).setClass(app, InstallResultReceiver.class),
        PendingIntent.FLAG_NO_CREATE | PendingIntent.FLAG_MUTABLE);
  }

  private void installerSays(PendingIntent receiver, int status) throws Exception {
    // Acts as the installer: sends the status extra through the app's PendingIntent, then lets
    // Host run briefly so the receiver's work is done before the checks.
    receiver.send(app, 0, new Intent().putExtra(PackageInstaller.EXTRA_STATUS, status));
    Host.run(0.05);
  }

  @Test public void anOfferedUpdateIsDownloadedCommittedAndItsResultHandled() throws Exception {
    MainActivity main = Robolectric.buildActivity(MainActivity.class).setup().get();
    Host.call(main, "installUpdate", OFFER, 7, "false");
    PendingIntent session = committed(main, 0);
    // The cache file name carries the offered version code, here 7.
    File apk = new File(main.getCacheDir(), "skmedia-update-vc7.apk");
    assertEquals(Files.size(Paths.get("target/torbox.ap_")), apk.length());
    JSONObject progress = Host.lastEvent(main);
    assertEquals("update-progress", progress.getString("type"));
    // The last event sent to the page reports the download at 100 percent.
    assertEquals(100, progress.getInt("percent"));

    installerSays(session, PackageInstaller.STATUS_SUCCESS);
    // On success the app shows a toast and starts MainActivity again.
    assertTrue(ShadowToast.showedToast("Update installed — restarting…"));
    Intent relaunch = shadowOf(app).getNextStartedActivity();
    assertNotNull(relaunch);
    assertEquals(MainActivity.class.getName(), relaunch.getComponent().getClassName());

    // The system is done with the first session; a later offer goes through and fails.
    installer.abandonSession(installer.getAllSessions().get(0).getSessionId());
    // Version 8 is a second offer; the first session was abandoned, so index 0 is now the new
    // session.
    Host.call(main, "installUpdate", OFFER, 8, "false");
    installerSays(committed(main, 0), PackageInstaller.STATUS_FAILURE_STORAGE);
    // The failure toast shows the installer's numeric status code.
    assertTrue(ShadowToast.showedToast("Install failed (" + PackageInstaller.STATUS_FAILURE_STORAGE + ")"));
  }

  @Test public void aRefusedPolicyCommitsNothingAndTellsThePageWhy() throws Exception {
    MainActivity main = Robolectric.buildActivity(MainActivity.class).setup().get();
    // With "true" as the last argument, the update is refused before any session is created.
    Host.call(main, "installUpdate", OFFER, 9, "true");
    // lastEvent may throw before any event exists, which counts as not yet; polling stops at the
    // limit of 10.
    assertTrue(Host.until(() -> {
      try { return "update-refused".equals(Host.lastEvent(main).optString("type")); } catch (Exception e) { return false; }
    }, 10));
    assertEquals("updates-paused", Host.lastEvent(main).getString("reason"));
    assertTrue(installer.getAllSessions().isEmpty());
  }

  @Test public void startPrunesInstalledAndOlderArtifacts() throws Exception {
    File cache = app.getCacheDir();
    long now = System.currentTimeMillis();
    String[] names = { "skmedia-update-vc1.apk", "skmedia-update-vc20.apk", "skmedia-update-vc21.apk", "skmedia-update-vc22.apk" };
    for (int index = 0; index < names.length; index++) {
      File file = new File(cache, names[index]);
      Files.write(file.toPath(), new byte[16]);
      // The files are 4, 3, 2 and 1 minutes old, so vc1 is the oldest and vc22 the newest.
      file.setLastModified(now - (names.length - index) * 60_000L);
    }
    Robolectric.buildActivity(MainActivity.class).setup();
    // The test waits for vc20 to disappear before checking the rest, because pruning can finish
    // after setup returns.
    assertTrue(Host.until(() -> !new File(cache, names[1]).exists(), 10));
    // Both older files are removed, while the two newest, vc21 and vc22, stay.
    assertFalse(new File(cache, names[0]).exists());
    assertTrue(new File(cache, names[2]).exists());
    assertTrue(new File(cache, names[3]).exists());
  }
}
