package app.governance.scheduler;

import android.util.Log;

import java.util.concurrent.ScheduledExecutorService;

/**
 * Holds the shared scheduler.
 */
public class SchedulerHolder {
    /**
     * Shared mutable state with no synchronization; whoever assigns it owns its lifecycle, and
     * shutdownScheduler only stops it, never clears it.
     */
    public static ScheduledExecutorService executor;

    /**
     * Shuts down the scheduler if it is active. This method checks if the scheduler is initialized
     * and not already shut down. If conditions are met, it issues a shutdown command on the scheduler.
     * It also logs the status before and after the shutdown operation.
     */
    public static void shutdownScheduler(){
        // Logs before the guard so a null executor is still visible in the log, even though
        // nothing is shut down then.
        Log.d("SES GOVERNANCE", new StringBuilder("UNSCHEDULE BEFORE SHUTDOWN Is ScheduledThreadPool Null? : ")
                .append(SchedulerHolder.executor == null).toString());
        // Skips a null executor and one already shut down, so calling this twice is harmless.
        if (SchedulerHolder.executor!=null && !SchedulerHolder.executor.isShutdown()) {
            // shutdown lets already submitted tasks finish but accepts no new ones; it does not
            // wait for them.
            SchedulerHolder.executor.shutdown();
            Log.d("SES GOVERNANCE", "UNSCHEDULE AFTER SHUTDOWN Is ScheduledThreadPool shutting down? " + SchedulerHolder.executor.isShutdown());
        }
    }
}
