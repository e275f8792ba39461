package net.calmelia.torbox;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.pm.PackageInstaller;
import android.util.Log;
import android.widget.Toast;

/**
 * Receives the PackageInstaller status after a self-update is handed to the
 * system installer.
 *
 * On STATUS_PENDING_USER_ACTION we launch the system confirm UI (needs a
 * FLAG_ACTIVITY_NEW_TASK hop). On success we relaunch our own activity so the
 * freshly installed build comes back up. On any failure we surface a toast.
 */
public class InstallResultReceiver extends BroadcastReceiver {

    public static final String ACTION = "net.calmelia.torbox.UPDATE_INSTALL_RESULT";

    private static final String TAG = "SKMediaUpdate";

    @Override
    public void onReceive(Context context, Intent intent) {
        if (intent == null) return;

        // A missing status extra defaults to STATUS_FAILURE, so it falls into the failure toast
        // below.
        int status = intent.getIntExtra(PackageInstaller.EXTRA_STATUS,
                PackageInstaller.STATUS_FAILURE);
        String message = intent.getStringExtra(PackageInstaller.EXTRA_STATUS_MESSAGE);
        Log.i(TAG, "install result status=" + status + " msg=" + message);

        switch (status) {
            case PackageInstaller.STATUS_PENDING_USER_ACTION: {
                // If the installer supplied no confirm intent, nothing is shown and the session
                // stays pending.
                Intent confirm = intent.getParcelableExtra(Intent.EXTRA_INTENT);
                if (confirm != null) {
                    // Receiver context -> must add NEW_TASK to hop out of task.
                    confirm.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
                    try {
                        context.startActivity(confirm);
                    } catch (Exception e) {
                        Log.e(TAG, "confirm UI failed", e);
                        // Fallback when the confirm UI cannot start. It only asks the user and
                        // does not retry the launch.
                        Toast.makeText(context, "Please confirm the update",
                                Toast.LENGTH_LONG).show();
                    }
                }
                break;
            }
            case PackageInstaller.STATUS_SUCCESS: {
                Toast.makeText(context, "Update installed — restarting…",
                        Toast.LENGTH_LONG).show();
                // Relaunch our activity so the new build comes back up.
                try {
                    // getLaunchIntentForPackage returns null when there is no launcher entry. Then
                    // no restart happens, only the toast.
                    Intent launch = context.getPackageManager()
                            .getLaunchIntentForPackage(context.getPackageName());
                    if (launch != null) {
                        // CLEAR_TOP makes the launch reuse an existing activity on the task stack
                        // instead of stacking a second copy.
                        launch.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK
                                | Intent.FLAG_ACTIVITY_CLEAR_TOP);
                        context.startActivity(launch);
                    }
                } catch (Exception e) {
                    Log.e(TAG, "relaunch failed", e);
                }
                break;
            }
            case PackageInstaller.STATUS_FAILURE:
            case PackageInstaller.STATUS_FAILURE_ABORTED:
            case PackageInstaller.STATUS_FAILURE_BLOCKED:
            case PackageInstaller.STATUS_FAILURE_CONFLICT:
            case PackageInstaller.STATUS_FAILURE_INCOMPATIBLE:
            case PackageInstaller.STATUS_FAILURE_INVALID:
            case PackageInstaller.STATUS_FAILURE_STORAGE: {
                // The installer's own message wins. Otherwise show the numeric status, e.g.
                // "Install failed (1)".
                String text = message != null ? message : "Install failed (" + status + ")";
                Toast.makeText(context, text, Toast.LENGTH_LONG).show();
                break;
            }
            // Any other status code is ignored without feedback.
            default:
                break;
        }
    }
}
