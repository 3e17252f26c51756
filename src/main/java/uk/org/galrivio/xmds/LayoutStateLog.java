package uk.org.galrivio.xmds;

import java.util.ArrayList;

/**
 * Keeps the last few layout states of the normal and the interrupt layout manager.
 */
public class LayoutStateLog {
    private static final int KEPT = 5;
    private static final ArrayList<String> normal = new ArrayList<>();
    private static final ArrayList<String> interrupt = new ArrayList<>();

    public static synchronized void record(boolean isInterrupt, String state) {
        ArrayList<String> states = isInterrupt ? interrupt : normal;
        states.add(state);
        if (states.size() > KEPT)
            states.remove(0);
    }

    public static synchronized String getStates(boolean isInterrupt) {
        return String.join(", ", isInterrupt ? interrupt : normal);
    }
}
