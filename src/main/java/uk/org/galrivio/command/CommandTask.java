/*
 * Runs one command line as a process, reads its combined output to the end, waits for it to exit,
 * and queues an audit log line with the exit code and the trimmed output. A failure while
 * starting, reading or waiting is queued as an error line instead. The calling thread blocks until
 * the process ends.
 */
package uk.org.galrivio.command;

import android.content.Context;

import com.google.common.io.ByteStreams;

import java.io.InputStream;
import java.nio.charset.StandardCharsets;

import uk.org.galrivio.log.LogMessage;
import uk.org.galrivio.xmds.ErrorLogger;

/**
 * Runs a command line and logs its exit code and output; a command that cannot run is logged too.
 */
public class CommandTask implements Runnable {
    private final Context context;
    private final String command;

    public CommandTask(Context context, String command) {
        this.context = context;
        this.command = command;
    }

    @Override
    public void run() {
        try {
            // Splitting on runs of whitespace after trim allows no quoting, so "cp a b c" gives
            // four arguments. Merging stderr into stdout leaves only one stream to drain.
            Process process = new ProcessBuilder(command.trim().split("\\s+")).redirectErrorStream(true).start();
            String output;
            // The output is read to the end before waitFor, so the process cannot stall on a full
            // pipe while this thread waits for it.
            try (InputStream in = process.getInputStream()) {
                output = new String(ByteStreams.toByteArray(in), StandardCharsets.UTF_8);
            }
            int exit = process.waitFor();
            ErrorLogger.queue(new LogMessage(context, LogMessage.AUDIT, "CommandTask", command + " exited " + exit + ": " + output.trim()));
        } catch (Exception e) {
            ErrorLogger.queue(new LogMessage(context, LogMessage.ERROR, "CommandTask", "Cannot run " + command + ": " + e.getMessage()));
        }
    }
}
