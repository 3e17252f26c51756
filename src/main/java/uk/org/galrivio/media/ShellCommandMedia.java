package uk.org.galrivio.media;

import android.view.View;

import uk.org.galrivio.command.CommandTask;
import uk.org.galrivio.xmds.ErrorLogger;
import uk.org.galrivio.xmds.XmdsConfig;

/**
 * Runs a command on the background queue when it starts: the command set for its "commandCode"
 * option (XmdsConfig.getCommand) when that option is given, else its "command" option. No view.
 */
public class ShellCommandMedia extends BaseMedia {
    @Override
    public boolean isReady() {
        return true;
    }

    @Override
    public boolean hasView() {
        return false;
    }

    @Override
    public View getView() {
        return null;
    }

    @Override
    public void start(int startPoint) throws Exception {
        String code = options.getValue("commandCode");
        String command = code.isEmpty() ? options.getValue("command") : XmdsConfig.getCommand(code);
        ErrorLogger.queue(new CommandTask(player.getApplicationContext(), command));
        super.start(startPoint);
    }
}
