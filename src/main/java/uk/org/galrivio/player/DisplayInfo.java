package uk.org.galrivio.player;

/**
 * The full screen size, measured when the display manager starts.
 */
public class DisplayInfo {
    public static int screenWidth = 0;
    public static int screenHeight = 0;
}
