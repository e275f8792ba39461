/*
 * Turns byte counts into a percentage held at 99 until complete, and a bytes-per-second rate
 * measured over windows of at least one second; the rate is -1 before the first window ends or
 * after bytes drop.
 */
package net.calmelia.torbox;

final class LoadingProgress {
    private long sampleAt = -1;
    private long sampleBytes;
    private double bytesPerSecond = -1;

    static int percent(long bytes, long total, boolean complete) {
        if (complete) return 100;
        return (int) Math.min(99, Math.max(0, bytes) * 100d / Math.max(1, total));
    }

    double sample(long now, long bytes) {
        if (sampleAt < 0 || bytes < sampleBytes) {
            sampleAt = now;
            sampleBytes = bytes;
            bytesPerSecond = -1;
        } else if (now - sampleAt >= 1_000) {
            bytesPerSecond = Math.max(0, bytes - sampleBytes) * 1000d / (now - sampleAt);
            sampleAt = now;
            sampleBytes = bytes;
        }
        return bytesPerSecond;
    }
}
