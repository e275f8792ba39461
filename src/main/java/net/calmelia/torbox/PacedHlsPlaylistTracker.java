/*
 * Wraps an HLS playlist tracker, forwarding every call and adding a progress check to the two
 * refresh-error methods. Each playlist URI keeps a Wait holding the last snapshot object and when
 * it was first seen. A new snapshot or demand timestamp restarts the wait. If the same snapshot is
 * still returned past the limit while playback is demanded, a PlaylistStuckException surfaces
 * through the normal refresh-error path. The primary playlist is captured by wrapping the listener
 * given to start, and start and stop clear all waits.
 */
package net.calmelia.torbox;

import android.net.Uri;
import android.os.SystemClock;

import androidx.media3.exoplayer.hls.playlist.HlsMediaPlaylist;
import androidx.media3.exoplayer.hls.playlist.HlsMultivariantPlaylist;
import androidx.media3.exoplayer.hls.playlist.HlsPlaylistTracker;
import androidx.media3.exoplayer.source.MediaSourceEventListener;

import java.io.IOException;
import java.util.HashMap;

/**
 * Delegating playlist tracker that reports a live playlist as stuck when it stops
 * advancing while playback demand is present.
 */
final class PacedHlsPlaylistTracker implements HlsPlaylistTracker {
    /**
     * Snapshot, time first seen and the demand timestamp in effect at that moment, for one
     * playlist URI.
     */
    private static final class Wait {
        final HlsMediaPlaylist snapshot;
        final long since, demandSince;
        Wait(HlsMediaPlaylist snapshot, long since, long demandSince) {
            this.snapshot = snapshot;
            this.since = since;
            this.demandSince = demandSince;
        }
    }
    interface TimestampSource { long get(); }

    private final HlsPlaylistTracker delegate;
    /**
     * demandSince reports when playback demand began, and zero or negative means none; clock is
     * injectable and defaults to elapsedRealtime.
     */
    private final TimestampSource demandSince, clock;
    private final HashMap<Uri, Wait> waits = new HashMap<>();
    /**
     * Latest primary playlist delivered through the wrapped listener, or null before the first
     * refresh.
     */
    private HlsMediaPlaylist primary;

    PacedHlsPlaylistTracker(HlsPlaylistTracker delegate, TimestampSource demandSince) {
        this(delegate, demandSince, SystemClock::elapsedRealtime);
    }
    PacedHlsPlaylistTracker(HlsPlaylistTracker delegate, TimestampSource demandSince, TimestampSource clock) {
        this.delegate = delegate;
        this.demandSince = demandSince;
        this.clock = clock;
    }

    @Override
    public void start(Uri initialPlaylistUri, MediaSourceEventListener.EventDispatcher eventDispatcher,
                      PrimaryPlaylistListener primaryPlaylistListener) {
        waits.clear();
        primary = null;
        // The wrapper records the primary playlist before forwarding it, so
        // maybeThrowPrimaryPlaylistRefreshError has a snapshot to check.
        delegate.start(initialPlaylistUri, eventDispatcher, playlist -> {
            primary = playlist;
            primaryPlaylistListener.onPrimaryPlaylistRefreshed(playlist);
        });
    }
    @Override public void stop() { delegate.stop(); waits.clear(); primary = null; }
    @Override public void addListener(PlaylistEventListener listener) { delegate.addListener(listener); }
    @Override public void removeListener(PlaylistEventListener listener) { delegate.removeListener(listener); }
    @Override public HlsMultivariantPlaylist getMultivariantPlaylist() { return delegate.getMultivariantPlaylist(); }
    @Override public HlsMediaPlaylist getPlaylistSnapshot(Uri playlistUri, boolean isForPlayback) {
        return delegate.getPlaylistSnapshot(playlistUri, isForPlayback);
    }
    @Override public long getInitialStartTimeUs() { return delegate.getInitialStartTimeUs(); }
    @Override public boolean isSnapshotValid(Uri playlistUri) { return delegate.isSnapshotValid(playlistUri); }
    @Override public void maybeThrowPrimaryPlaylistRefreshError() throws IOException {
        delegate.maybeThrowPrimaryPlaylistRefreshError();
        // The delegate's own error is thrown first; the primary playlist is then checked under its
        // base URI.
        if (primary != null) checkProgress(Uri.parse(primary.baseUri), primary);
    }
    @Override public void maybeThrowPlaylistRefreshError(Uri playlistUri) throws IOException {
        delegate.maybeThrowPlaylistRefreshError(playlistUri);
        checkProgress(playlistUri, delegate.getPlaylistSnapshot(playlistUri, false));
    }
    @Override public boolean excludeMediaPlaylist(Uri playlistUri, long exclusionDurationMs) {
        return delegate.excludeMediaPlaylist(playlistUri, exclusionDurationMs);
    }
    @Override public void refreshPlaylist(Uri playlistUri) { delegate.refreshPlaylist(playlistUri); }
    @Override public boolean isLive() { return delegate.isLive(); }
    @Override public void deactivatePlaylistForPlayback(Uri playlistUri) { delegate.deactivatePlaylistForPlayback(playlistUri); }

    // A live playlist whose snapshot stays unchanged for longer than max(7s, 3.5 target durations)
    // while playback is demanded is reported as stuck.
    private void checkProgress(Uri playlistUri, HlsMediaPlaylist playlist) throws IOException {
        long demand = demandSince.get();
        // Ended playlists, missing snapshots and no demand drop any wait, so a later check starts
        // over.
        if (playlist == null || playlist.hasEndTag || demand <= 0L) { waits.remove(playlistUri); return; }
        // A 6s target duration gives 21000 ms; a 2s target gives 7000 ms, which the 7s floor
        // keeps.
        long now = clock.get(), targetMs = Math.max(7_000L, (long) (playlist.targetDurationUs / 1000.0 * 3.5));
        Wait wait = waits.get(playlistUri);
        // The snapshot is compared by identity, so any new playlist object from the delegate
        // counts as progress.
        if (wait == null || wait.snapshot != playlist || wait.demandSince != demand) {
            waits.put(playlistUri, new Wait(playlist, now, demand));
        } else if (now - wait.since > targetMs) {
            // Thrown only when the unchanged period strictly exceeds the limit.
            throw new PlaylistStuckException(playlistUri);
        }
    }
}
