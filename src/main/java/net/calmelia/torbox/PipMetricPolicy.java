package net.calmelia.torbox;

/**
 * Names the picture-in-picture metric phases and caps periodic in-picture-in-picture reports at
 * MAX_SAMPLES, one per SAMPLE_INTERVAL_MS.
 */
final class PipMetricPolicy {
    static final String ATTEMPT = "pip_attempt";
    static final String ENTERED = "pip_native";
    static final String FAILED = "pip_failed";
    static final long SAMPLE_INTERVAL_MS = 10_000L;
    static final int MAX_SAMPLES = 30;

    private PipMetricPolicy() {}

    static boolean shouldSample(int completedSamples) {
        // Negative counts are also rejected.
        return completedSamples >= 0 && completedSamples < MAX_SAMPLES;
    }
}
