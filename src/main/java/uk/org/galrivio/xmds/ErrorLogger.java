package uk.org.galrivio.xmds;

import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;

/**
 * Runs each queued log message or CMS task in order, on one background thread.
 */
public class ErrorLogger {
    private static final ExecutorService queue = Executors.newSingleThreadExecutor();

    public static void queue(Runnable task) {
        queue.execute(task);
    }
}
