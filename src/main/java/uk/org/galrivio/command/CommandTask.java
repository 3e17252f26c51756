package uk.org.galrivio.command;

import android.content.Context;

import java.io.ByteArrayOutputStream;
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
            Process process = new ProcessBuilder(command.trim().split("\\s+")).redirectErrorStream(true).start();
            ByteArrayOutputStream output = new ByteArrayOutputStream();
            try (InputStream in = process.getInputStream()) {
                byte[] buffer = new byte[4096];
                int read;
                while ((read = in.read(buffer)) != -1)
                    output.write(buffer, 0, read);
            }
            int exit = process.waitFor();
            ErrorLogger.queue(new LogMessage(context, LogMessage.AUDIT, "CommandTask", command + " exited " + exit + ": " + output.toString(StandardCharsets.UTF_8.name()).trim()));
        } catch (Exception e) {
            ErrorLogger.queue(new LogMessage(context, LogMessage.ERROR, "CommandTask", "Cannot run " + command + ": " + e.getMessage()));
        }
    }
}
