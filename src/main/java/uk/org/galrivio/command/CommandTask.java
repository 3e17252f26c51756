package uk.org.galrivio.command;

import android.content.Context;

// TODO(#5)
public class CommandTask implements Runnable {
    public CommandTask(Context context, String command) {
    }

    @Override
    public void run() {
    }
}
