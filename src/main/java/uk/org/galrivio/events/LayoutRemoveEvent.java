package uk.org.galrivio.events;

/**
 * Drops the Layout of this id from the layout managers.
 */
public class LayoutRemoveEvent {
    private final int layoutId;

    public LayoutRemoveEvent(int layoutId) {
        this.layoutId = layoutId;
    }

    public int getLayoutId() {
        return layoutId;
    }
}
