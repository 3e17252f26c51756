package uk.org.galrivio.player;

import android.app.Dialog;

// TODO(#5)
public class StatusDialog extends Dialog {
    public StatusDialog(Player player) {
        super(player);
    }

    public String getStatusText() {
        return "";
    }
}
