package net.calmelia.torbox;

/**
 * Runnable holding the activity and two longs, passed in that order to the MainActivity method
 * when run.
 */
public final /* synthetic */ class MainActivity$$ExternalSyntheticLambda17 implements Runnable {
    public final /* synthetic */ MainActivity f$0;
    public final /* synthetic */ long f$1;
    public final /* synthetic */ long f$2;

    public /* synthetic */ MainActivity$$ExternalSyntheticLambda17(MainActivity mainActivity, long j, long j2) {
        this.f$0 = mainActivity;
        this.f$1 = j;
        this.f$2 = j2;
    }

    @Override
    public final void run() {
        MainActivity.$r8$lambda$5NsBbEa0RifceNKN_s7gx_QpACI(this.f$0, this.f$1, this.f$2);
    }
}
