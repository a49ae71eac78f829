package app.governance.scheduler;

import android.util.Log;

/**
 * Runnable that logs the shutdown state of the scheduler.
 */
public final class ShutdownStateLogger implements Runnable {
    @Override
    public void run() {
        // Reads the shared executor directly, so this throws if SchedulerHolder.executor is still
        // null when the task runs.
        Log.d("SES GOVERNANCE", new StringBuilder("RUN Is ScheduledThreadPool shutting down? ")
                .append(SchedulerHolder.executor.isShutdown()).toString());
    }
}
