/*
 * Runs one speech-recognition request at a time and sends partial text and one final outcome per
 * request to the Sink. Each start increments a generation counter that the request's listener and
 * its 30 s timeout capture. finish ignores any caller whose captured generation no longer matches,
 * so late callbacks from a finished engine cannot end a newer request.
 */
package net.calmelia.torbox;

/** One utterance at a time; stale engine callbacks cannot resolve a later request. */
final class VoiceSearchSession {
  interface Sink {
    void partial(String requestId, String text);
    void done(String requestId, String text, String error);
  }
  interface Listener {
    void partial(String text);
    void result(String text);
    void error(String code);
  }
  interface Engine {
    void start(Listener listener);
    void close();
  }
  interface Scheduler {
    void after(Runnable task, long delayMs);
    void remove(Runnable task);
  }

  private final Scheduler scheduler;
  private final Sink sink;
  private String id;
  private Engine engine;
  private long generation;
  private Runnable deadline;

  VoiceSearchSession(Scheduler scheduler, Sink sink) {
    this.scheduler = scheduler;
    this.sink = sink;
  }

  boolean start(String requestId, Engine newEngine) {
    // While a request runs, the new engine is closed and rejected, not queued.
    if (active()) {
      newEngine.close();
      return false;
    }
    id = requestId;
    engine = newEngine;
    long marker = ++generation;
    deadline = () -> finish(marker, "", "timeout");
    scheduler.after(deadline, 30_000L);
    try {
      newEngine.start(new Listener() {
        @Override public void partial(String text) {
          if (generation == marker && active()) sink.partial(id, text);
        }
        @Override public void result(String text) { finish(marker, text == null ? "" : text.trim(), ""); }
        @Override public void error(String code) { finish(marker, "", code); }
      });
    } catch (Exception ignored) {
      // If engine start throws, the request ends at once with "audio-capture", yet start still
      // returns true.
      finish(marker, "", "audio-capture");
    }
    return true;
  }

  void cancel(String code) {
    // Passes the current generation, so it always matches the active request.
    if (active()) finish(generation, "", code);
  }

  boolean active() { return engine != null; }

  private void finish(long marker, String text, String error) {
    if (generation != marker || !active()) return;
    Engine current = engine;
    String currentId = id;
    // State is cleared and the generation moved on before close, so callbacks fired during close
    // are rejected.
    engine = null;
    id = null;
    generation++;
    scheduler.remove(deadline);
    deadline = null;
    try { current.close(); } finally {
      // Empty text with no error is reported as "no-speech"; done runs even if close throws.
      sink.done(currentId, text, error.isEmpty() && text.isEmpty() ? "no-speech" : error);
    }
  }
}
