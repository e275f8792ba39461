package net.calmelia.torbox;

/**
 * Posted by the update download: hands the activity, the bytes so far and the total, in that
 * order, to MainActivity.dispatchUpdateProgress when run.
 */
public final class UpdateProgressRunnable implements Runnable {
    public final MainActivity activity;
    public final long bytes;
    public final long total;

    public UpdateProgressRunnable(MainActivity activity, long bytes, long total) {
        this.activity = activity;
        this.bytes = bytes;
        this.total = total;
    }

    @Override
    public final void run() {
        MainActivity.dispatchUpdateProgress(activity, bytes, total);
    }
}
