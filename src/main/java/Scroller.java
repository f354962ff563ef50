import javax.microedition.lcdui.Graphics;

public final class Scroller {
    // ===== Bar layout =====
    // Height of the bar, drawn centred on the y given to draw().
    private static final int BAR_HEIGHT = 12;

    // Range of positions and the screen span the bar fills.
    private int min = 0, max = 0, x = 0, width = 0;

    // Current position within the range.
    private int position = 0;


    /** Sets the range and the span; the bar fills from left to right (the only form the loading screen uses). */
    public final void init(int min, int max, int x, int width, boolean horizontal, boolean reverse) {
        this.min = min;
        this.max = max;
        this.x = x;
        this.width = width;
        position = min;
    }

    /** Sets the current position. */
    public final void setPosition(int position) {
        this.position = position;
    }

    /** Draws the filled part of the bar in the current colour, full at the maximum position. */
    public final void draw(Graphics g, int x, int y) {
        int length = (position - min) * width / (max - min);

        g.fillRect(this.x + x, y - (BAR_HEIGHT >> 1), length, BAR_HEIGHT);
    }
}
