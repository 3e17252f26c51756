package uk.org.galrivio.player;

import android.content.Context;

import java.util.ArrayList;

import uk.org.galrivio.events.LayoutChangeAction;

// TODO(#3)
public class ScheduleManager {
    public ScheduleManager(Context context) {
    }

    public void assessSchedule(ArrayList<ScheduleItem> normal, ArrayList<ScheduleItem> overlays, ArrayList<LayoutChangeAction> actions, int currentLayoutId, ArrayList<ScheduleItem> interrupts) {
    }
}
