/*
 * Drives the playback task queue by holding its worker in a first task on a latch, so that later
 * submissions pile up behind it. The tests then check which of those tasks run and in what order.
 * Exceptions thrown by tasks go to the handler given to the constructor, and are collected here in
 * a list.
 */
package net.calmelia.torbox;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;
import java.util.concurrent.CountDownLatch;
import java.util.concurrent.TimeUnit;

import org.junit.Test;

public class PlaybackTaskQueueTest {
  /**
   * Synchronized because tasks append from the worker thread while the test thread reads the size.
   */
  private final List<String> ran = Collections.synchronizedList(new ArrayList<>());
  private final List<RuntimeException> failures = Collections.synchronizedList(new ArrayList<>());
  private final PlaybackTaskQueue queue = new PlaybackTaskQueue(failures::add);
  private final CountDownLatch gate = new CountDownLatch(1);

  /** Holds the worker in a first task so that what follows queues up behind it. */
  private void block() throws InterruptedException {
    CountDownLatch started = new CountDownLatch(1);
    queue.progress(() -> {
      started.countDown();
      // The wait is bounded so a gate that is never opened cannot hold the worker for ever; an
      // interrupt is ignored and the task still records itself.
      try { gate.await(5, TimeUnit.SECONDS); } catch (InterruptedException ignored) {}
      ran.add("first");
    });
    // Without this wait, later submissions could reach the worker before it is held, and the
    // ordering checks would not hold.
    assertTrue(started.await(5, TimeUnit.SECONDS));
  }

  /** Lets the held task finish and waits until the worker has run the given number of tasks. */
  private void release(int tasks) throws InterruptedException {
    gate.countDown();
    // Polls at most 500 times every 10 ms, about five seconds; failures count toward the total, so
    // a task that throws still counts as run.
    for (int wait = 0; wait < 500 && ran.size() + failures.size() < tasks; wait++) Thread.sleep(10);
  }

  @Test public void controlRunsBeforeProgressAndReplacesItWhileOnlyTheLatestProgressRuns() throws Exception {
    block();
    queue.progress(() -> ran.add("progress 1"));
    queue.progress(() -> ran.add("progress 2"));
    // Only one control task can be pending: the first call returns true, and a second one while it
    // waits returns false.
    assertTrue(queue.control(() -> ran.add("control")));
    assertFalse(queue.control(() -> ran.add("second control")));
    queue.progress(() -> ran.add("progress 3"));
    queue.progress(() -> ran.add("progress 4"));
    release(3);
    // A null final task just closes the queue, so awaitTermination can return once the worker is
    // done.
    queue.closeWithFinal(null);
    assertTrue(queue.awaitTermination(5, TimeUnit.SECONDS));
    // The control runs right after the held task, and only the newest progress task, number 4,
    // runs; progress 1 to 3 are replaced, including the one sent after the control.
    assertEquals(List.of("first", "control", "progress 4"), ran);
  }

  @Test public void closingDropsAPendingControlButRunsTheFinalTask() throws Exception {
    block();
    queue.control(() -> ran.add("control"));
    // Closing drops the pending control task. Later progress is ignored, and a later control is
    // refused with false.
    queue.closeWithFinal(() -> ran.add("final"));
    queue.progress(() -> ran.add("late progress"));
    assertFalse(queue.control(() -> ran.add("late control")));
    gate.countDown();
    assertTrue(queue.awaitTermination(5, TimeUnit.SECONDS));
    assertEquals(List.of("first", "final"), ran);
  }

  @Test public void aFailingTaskIsReportedAndDrainingGoesOn() throws Exception {
    IllegalStateException broken = new IllegalStateException("broken");
    block();
    // The thrown exception goes to the failure handler, and the queue still runs the progress task
    // queued after it.
    queue.control(() -> { throw broken; });
    queue.progress(() -> ran.add("after"));
    release(3);
    queue.closeWithFinal(null);
    assertTrue(queue.awaitTermination(5, TimeUnit.SECONDS));
    assertEquals(List.of(broken), failures);
    assertEquals(List.of("first", "after"), ran);
  }
}
