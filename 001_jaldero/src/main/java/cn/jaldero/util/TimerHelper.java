/*
 * Process-wide singleton that runs delayed one-shot tasks on a single scheduler thread, so tasks
 * run one at a time in order of their due time.
 */
package cn.jaldero.util;

import java.util.concurrent.Executors;
import java.util.concurrent.ScheduledExecutorService;
import java.util.concurrent.TimeUnit;

public class TimerHelper {
    public static final TimerHelper TIMER = new TimerHelper();

    private final ScheduledExecutorService executor = Executors.newSingleThreadScheduledExecutor(runnable -> {
        Thread thread = new Thread(runnable, "TimerHelper");
        // Daemon thread, so pending tasks do not keep the JVM alive at shutdown.
        thread.setDaemon(true);
        return thread;
    });

    public void schedule(Runnable task, long delayMillis) {
        executor.schedule(task, delayMillis, TimeUnit.MILLISECONDS);
    }
}
