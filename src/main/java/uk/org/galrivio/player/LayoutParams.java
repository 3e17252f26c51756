/*
 * A plain, mutable screen rectangle.
 */
package uk.org.galrivio.player;

/**
 * An area of the screen in pixels.
 */
public class LayoutParams {
    public int top;
    public int left;
    public int width;
    public int height;

    /**
     * The arguments come as top, left, width, height, whereas AbsoluteLayout.LayoutParams takes
     * width, height, x, y.
     */
    public LayoutParams(int top, int left, int width, int height) {
        this.top = top;
        this.left = left;
        this.width = width;
        this.height = height;
    }

    /**
     * Copies the four ints, so later changes to either object leave the other alone.
     */
    public LayoutParams(LayoutParams other) {
        this(other.top, other.left, other.width, other.height);
    }

    public int getWidth() {
        return width;
    }

    public int getHeight() {
        return height;
    }
}
