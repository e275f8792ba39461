/*
 * Accumulates positive dropped-frame counts, capped at 1,000,000, for the current session key; a
 * new key clears the count, and take drains it.
 */
package net.calmelia.torbox;

final class DroppedFrameDelta {
    private static final int MAX = 1_000_000;

    private String sessionKey = "";
    private int pending;

    void session(String key) {
        if (key == null) key = "";
        if (key.equals(sessionKey)) return;
        sessionKey = key;
        pending = 0;
    }

    void add(int frames) {
        if (frames > 0) pending = (int) Math.min(MAX, (long) pending + frames);
    }

    int take() {
        int value = pending;
        pending = 0;
        return value;
    }
}
