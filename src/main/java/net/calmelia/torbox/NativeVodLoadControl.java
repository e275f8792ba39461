/*
 * Configures ExoPlayer's DefaultLoadControl with the VOD buffer thresholds and strips any live
 * offset target before the start-playback decision.
 */
package net.calmelia.torbox;

import androidx.annotation.NonNull;
import androidx.annotation.OptIn;
import androidx.media3.common.C;
import androidx.media3.common.util.UnstableApi;
import androidx.media3.exoplayer.DefaultLoadControl;
import androidx.media3.exoplayer.LoadControl;
import androidx.media3.exoplayer.upstream.DefaultAllocator;

/**
 * Load control for VOD playback. The startup decision ignores any live target
 * offset so the startup/rebuffer thresholds are not inflated by it.
 */
@OptIn(markerClass = UnstableApi.class)
final class NativeVodLoadControl extends DefaultLoadControl {
    /**
     * Uses the 96 MiB target; the other constructor takes a caller-chosen size such as the 48 MiB
     * low-memory target.
     */
    NativeVodLoadControl() { this(NativeVodBufferingPolicy.TARGET_BUFFER_BYTES); }

    NativeVodLoadControl(int targetBufferBytes) {
        // Buffers between 15s and 120s, starts after 3s and resumes after a rebuffer at 6s. Size
        // thresholds are not overridden by time thresholds, and no back buffer is kept.
        super(
                new DefaultAllocator(true, C.DEFAULT_BUFFER_SEGMENT_SIZE),
                NativeVodBufferingPolicy.MIN_BUFFER_MS,
                NativeVodBufferingPolicy.MAX_BUFFER_MS,
                NativeVodBufferingPolicy.START_BUFFER_MS,
                NativeVodBufferingPolicy.REBUFFER_MS,
                targetBufferBytes,
                false,
                0,
                false);
    }

    @Override
    public boolean shouldStartPlayback(@NonNull LoadControl.Parameters parameters) {
        // The original parameters are reused when no live offset is set; otherwise a copy with
        // every field kept except the offset, which is unset.
        LoadControl.Parameters vodParameters = parameters.targetLiveOffsetUs == C.TIME_UNSET
                ? parameters
                : new LoadControl.Parameters(
                        parameters.playerId,
                        parameters.timeline,
                        parameters.mediaPeriodId,
                        parameters.playbackPositionUs,
                        parameters.bufferedDurationUs,
                        parameters.playbackSpeed,
                        parameters.playWhenReady,
                        parameters.rebuffering,
                        C.TIME_UNSET,
                        parameters.lastRebufferRealtimeMs);
        return super.shouldStartPlayback(vodParameters);
    }
}
