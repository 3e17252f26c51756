/*
 * Holds the Layout file, Layout id, campaign id and timestamp for a jump of the normal sequence.
 * All are set once and only read back through the getters, and nothing here checks them.
 */
package uk.org.galrivio.events;

/**
 * Jumps the normal sequence to a Layout at a time.
 */
public class SequenceJumpEvent {
    private final String layoutFile;
    private final int layoutId;
    private final int campaignId;
    private final long timestamp;

    public SequenceJumpEvent(String layoutFile, int layoutId, int campaignId, long timestamp) {
        this.layoutFile = layoutFile;
        this.layoutId = layoutId;
        this.campaignId = campaignId;
        this.timestamp = timestamp;
    }

    public String getLayoutFile() {
        return layoutFile;
    }

    public int getLayoutId() {
        return layoutId;
    }

    public int getCampaignId() {
        return campaignId;
    }

    public long getTimestamp() {
        return timestamp;
    }
}
