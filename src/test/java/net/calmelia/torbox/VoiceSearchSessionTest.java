/*
 * Drives the voice search session with a fake engine, a scheduler that records timers in a map
 * instead of running them, and a sink that logs partial and done calls as strings. Each test
 * checks which callbacks reach the sink, how many times each engine is closed, and which timers
 * remain.
 */
package net.calmelia.torbox;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

import org.junit.Test;

public class VoiceSearchSessionTest {
  private final List<String> heard = new ArrayList<>();
  /**
   * Insertion order is kept, so a test can take the first timer scheduled.
   */
  private final Map<Runnable, Long> timers = new LinkedHashMap<>();
  private final VoiceSearchSession session = new VoiceSearchSession(new VoiceSearchSession.Scheduler() {
    @Override public void after(Runnable task, long delayMs) { timers.put(task, delayMs); }
    @Override public void remove(Runnable task) { timers.remove(task); }
  }, new VoiceSearchSession.Sink() {
    @Override public void partial(String requestId, String text) { heard.add("partial " + requestId + " " + text); }
    // In the expected lines, an empty text or error leaves a double or trailing space; for
    // example, "done a  timeout" has empty text and the error timeout.
    @Override public void done(String requestId, String text, String error) { heard.add("done " + requestId + " " + text + " " + error); }
  });

  private static final class Engine implements VoiceSearchSession.Engine {
    VoiceSearchSession.Listener listener;
    int closed;
    boolean failStart;
    /**
     * The listener is stored before the optional throw, so a test can still reach it after a
     * failed start.
     */
    @Override public void start(VoiceSearchSession.Listener listener) {
      this.listener = listener;
      if (failStart) throw new IllegalStateException("no microphone");
    }
    @Override public void close() { closed++; }
  }

  @Test public void staleCallbacksFromAnEarlierEngineAreIgnored() {
    Engine first = new Engine();
    assertTrue(session.start("a", first));
    first.listener.partial("hel");
    // The final text reaches done trimmed, so "  hello " becomes hello; the trailing space in the
    // expected line comes from the empty error.
    first.listener.result("  hello ");
    Engine second = new Engine();
    // Session a ended with its result, so a new start is accepted.
    assertTrue(session.start("b", second));
    // Calls from the first engine's listener after the second start never reach the sink.
    first.listener.partial("late");
    first.listener.result("late");
    first.listener.error("network");
    second.listener.result("world");
    assertEquals(List.of("partial a hel", "done a hello ", "done b world "), heard);
    // Each engine is closed exactly once, and each finished session's timeout timer has been
    // removed.
    assertEquals(1, first.closed);
    assertEquals(1, second.closed);
    assertTrue(timers.isEmpty());
  }

  @Test public void aSecondStartIsRefusedAndTheTimeoutEndsTheSession() {
    Engine first = new Engine();
    session.start("a", first);
    Engine second = new Engine();
    // While a is active, b is refused and its engine is closed at once.
    assertFalse(session.start("b", second));
    assertEquals(1, second.closed);
    // The session schedules a 30000 ms timeout.
    assertEquals(Long.valueOf(30_000L), timers.values().iterator().next());
    // Running that timer by hand ends session a with the error timeout.
    timers.keySet().iterator().next().run();
    assertEquals(List.of("done a  timeout"), heard);
    assertFalse(session.active());
  }

  @Test public void emptyResultsThrowingEnginesAndCancelsReportTheirCodes() {
    Engine quiet = new Engine();
    session.start("a", quiet);
    // A null result ends the session with no-speech.
    quiet.listener.result(null);
    Engine broken = new Engine();
    broken.failStart = true;
    // start still returns true when the engine throws, and reports audio-capture through done.
    assertTrue(session.start("b", broken));
    session.start("c", new Engine());
    session.cancel("aborted");
    // A second cancel with nothing active adds no line.
    session.cancel("again");
    assertEquals(List.of("done a  no-speech", "done b  audio-capture", "done c  aborted"), heard);
  }
}
