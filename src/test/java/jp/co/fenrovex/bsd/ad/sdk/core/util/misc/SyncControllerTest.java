/*
 * Tests SyncController.execute, which must run the tasks of one group name one at a time, ordered
 * by priority. Every call goes through start, which runs it on its own daemon thread and drops
 * runtime exceptions, so a task that throws or never gets its turn neither fails nor holds the
 * test. The tests judge order and exclusion through latches with timeouts.
 */
package jp.co.fenrovex.bsd.ad.sdk.core.util.misc;

import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import java.util.concurrent.CountDownLatch;
import java.util.concurrent.TimeUnit;

import org.junit.Test;

public class SyncControllerTest {

    /** Runs execute on a daemon thread, so a task that never gets its turn does not hold the test. */
    private static Thread start(String group, SyncController.Priority priority, SyncController.Task task) {
        Thread thread = new Thread(() -> {
            try {
                // A RuntimeException thrown by the task ends only this thread, and the test sees
                // it only as what runs after it.
                SyncController.execute(group, priority, task);
            } catch (RuntimeException ignored) {
            }
        });
        thread.setDaemon(true);
        thread.start();
        return thread;
    }

    @Test
    public void aTaskThatThrowsDoesNotHoldBackTheGroup() throws Exception {
        SyncController.Task failing = () -> {
            throw new IllegalStateException("task failed");
        };
        // One group name per priority, so a group held by one case cannot hide the result of the
        // next.
        for (SyncController.Priority first : SyncController.Priority.values()) {
            String group = "throwing-" + first;
            // Waits up to two seconds for the throwing call to return before the next callers
            // start.
            start(group, first, failing).join(2000);

            CountDownLatch ran = new CountDownLatch(2);
            // A HIGH and a NONE task must both run within two seconds after the failure; a group
            // still held by the thrown task would let neither run.
            start(group, SyncController.Priority.HIGH, ran::countDown);
            start(group, SyncController.Priority.NONE, ran::countDown);
            assertTrue("after a " + first + " task threw", ran.await(2, TimeUnit.SECONDS));
        }
    }

    @Test
    public void aCallerWaitingToRegisterKeepsTheGroupTogether() throws Exception {
        String group = "waiting-caller";
        CountDownLatch highRunning = new CountDownLatch(1);
        CountDownLatch releaseHigh = new CountDownLatch(1);
        CountDownLatch noneRunning = new CountDownLatch(1);
        CountDownLatch releaseNone = new CountDownLatch(1);
        CountDownLatch thirdRan = new CountDownLatch(1);

        // Holds the group until releaseHigh is counted down.
        Thread high = start(group, SyncController.Priority.HIGH, () -> {
            highRunning.countDown();
            await(releaseHigh);
        });
        assertTrue(highRunning.await(2, TimeUnit.SECONDS));
        // This caller has the group's controller and waits for the high-priority task to end
        // before it registers.
        Thread none = start(group, SyncController.Priority.NONE, () -> {
            noneRunning.countDown();
            await(releaseNone);
        });
        // Gives the NONE caller time to reach its wait while the HIGH task still holds the group.
        Thread.sleep(200);
        releaseHigh.countDown();
        high.join(2000);
        // Once the HIGH task ends, the waiting NONE task must run.
        assertTrue(noneRunning.await(2, TimeUnit.SECONDS));

        // A third task of the group while the NONE task still runs must not start within 300 ms,
        // and must start within two seconds once releaseNone lets the NONE task end.
        Thread third = start(group, SyncController.Priority.NONE, thirdRan::countDown);
        assertFalse("ran beside another task of its group", thirdRan.await(300, TimeUnit.MILLISECONDS));
        releaseNone.countDown();
        assertTrue(thirdRan.await(2, TimeUnit.SECONDS));
        none.join(2000);
        third.join(2000);
    }

    /**
     * Waits at most five seconds, so a task never released still ends; an interrupt is put back on
     * the thread instead of being lost.
     */
    private static void await(CountDownLatch latch) {
        try {
            latch.await(5, TimeUnit.SECONDS);
        } catch (InterruptedException e) {
            Thread.currentThread().interrupt();
        }
    }
}
