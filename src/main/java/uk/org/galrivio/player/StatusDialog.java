/*
 * Builds the plain text of a status dialog from the player's display manager and from
 * LayoutStateLog, which keeps up to five recent states for each of the normal and interrupt
 * managers.
 */
package uk.org.galrivio.player;

import android.app.Dialog;

import uk.org.galrivio.xmds.LayoutStateLog;

/**
 * The status screen: the interrupt status, the schedule hash and the last Layout states.
 */
public class StatusDialog extends Dialog {
    private final Player player;

    public StatusDialog(Player player) {
        super(player);
        this.player = player;
    }

    public String getStatusText() {
        DisplayManager displayManager = player.actionHandler;
        // Four lines joined by newlines; each Layout line lists its kept states oldest first,
        // joined by ", ", so it reads "Normal Layouts: a, b" with two states or "Normal Layouts: "
        // with none.
        return "Interrupts: " + displayManager.interruptManager.getStatus() + "\n"
                + "Schedule: " + displayManager.scheduleHash + "\n"
                + "Normal Layouts: " + LayoutStateLog.getStates(false) + "\n"
                + "Interrupt Layouts: " + LayoutStateLog.getStates(true);
    }
}
