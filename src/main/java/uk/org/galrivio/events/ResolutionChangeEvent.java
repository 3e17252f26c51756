package uk.org.galrivio.events;

/**
 * Shrinks the display to a square size percentage at a position such as "bottom-right".
 */
public class ResolutionChangeEvent {
    private final int squareSize;
    private final String position;

    public ResolutionChangeEvent(int squareSize, String position) {
        this.squareSize = squareSize;
        this.position = position;
    }

    public int getSquareSize() {
        return squareSize;
    }

    public String getPosition() {
        return position;
    }
}
