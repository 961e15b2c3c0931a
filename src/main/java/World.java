import javax.microedition.lcdui.Image;

/**
 * Per-object arrays, one slot for each unit or effect of the level, and the sprite drawing of the
 * view stand-in. No renderer is rebuilt: drawSprite draws the one blank placeholder image, a plain
 * box, at the size it is given.
 */
public final class World {
    public static final int SLOTS = 40;
    public static final int posXOffset = 0;
    public static final int posYOffset = SLOTS;
    public static final int frameOffset = 2 * SLOTS;
    public static final int sizeOffset = 3 * SLOTS;
    public static short[] data = new short[4 * SLOTS];
    public static int[] slotFlags = new int[SLOTS];
    public static int[] slotExtras = new int[SLOTS];
    /** The view's width: (scale << 16) / 32768 is the multiplier, on a 256 base, of 128 units. */
    public static int scale;
    public static int viewHeight;
    public static int particlesEnabled;
    public static int bonusCounter;
    public static Image placeholder;

    /**
     * Draws a sprite with its bottom centre at x and y pixels above the view's bottom edge, as a
     * box of 16 - 2 * depth pixels outlined in the shade colour when one is given; returns true
     * when the box lies outside the view, past its top or sides (one still below the bottom edge
     * has yet to rise into it).
     */
    public static final boolean drawSprite(int sprite, int frame, int x, int y, int depth, int flags, int mirror, int shade) {
        int size = 16 - 2 * depth;
        if (size < 2) {
            size = 2;
        }
        int top = viewHeight - y - size;
        if (x + size / 2 < 0 || x - size / 2 > Display.viewport[2] || top + size < 0) {
            return true;
        }
        Display.drawImageRegion(placeholder, 0, 0, size, size, x - size / 2, top, 0);
        if (shade != 0) {
            Display.setColor(shade);
            Display.graphics.drawRect(x - size / 2, top, size - 1, size - 1);
        }
        return false;
    }
}
