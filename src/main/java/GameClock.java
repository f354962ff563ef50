/*
 * Keeps a game timer shown as MM:SS with glyphs from a 10×16 strip over a background image, plus
 * two two-digit counters with icons along the bottom edge that flash for four seconds after each
 * change. load must succeed first, because draw uses the glyph player and background it creates;
 * layout then centres the clock and zeroes every digit, counter and stamp. tick, called once per
 * frame, recomputes the digits and the counters' visibility, and draw only reads those fields.
 */
import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

public final class GameClock {
    private AnimationPlayer font;
    private Image background;
    private Image leftIcon;
    private Image rightIcon;

    private int drawX;
    private int drawY = 0;

    private long startTime;
    private int tensMinutes;
    private int onesMinutes;
    private int tensSeconds;
    private int onesSeconds;

    private int tickCount;

    private int leftTens;
    private int leftOnes;
    private int rightTens;
    private int rightOnes;

    private boolean leftVisible;
    private boolean rightVisible;

    /**
     * Times the counters last changed; while still zero, isBlinking returns false, so the counters
     * stay hidden until first set.
     */
    private long leftStamp;
    private long rightStamp;

    public GameClock() {
        drawX = 0;
        startTime = 0;
        onesMinutes = 0;
        tensMinutes = 0;
        onesSeconds = 0;
        tensSeconds = 0;
        tickCount = 0;
        leftOnes = 0;
        leftTens = 0;
        rightOnes = 0;
        rightTens = 0;
        rightVisible = false;
        leftVisible = false;
        rightStamp = 0;
        leftStamp = 0;
    }

    public final boolean load(String frameStrip, String backgroundImage, Image leftSymbol, Image rightSymbol) {
        font = new AnimationPlayer();
        font.allocate(1);
        if (!font.setSingleFrame(frameStrip, 0, 0, 10, 16)) {
            return false;
        }
        if (leftSymbol != null) {
            leftIcon = leftSymbol;
        }
        if (rightSymbol != null) {
            rightIcon = rightSymbol;
        }
        try {
            background = Image.createImage(backgroundImage);
        } catch (Exception ex) {
            return false;
        }
        return true;
    }

    public final void layout(int screenWidth) {
        // The clock runs from drawX to the end of the last digit at drawX + 66, so subtracting 33
        // centres it; a 240-pixel screen gives drawX 87.
        drawX = (screenWidth >> 1) - 33;
        drawY = 0;
        startTime = 0;
        tensMinutes = 0;
        onesMinutes = 0;
        tensSeconds = 0;
        onesSeconds = 0;
        tickCount = 0;
        leftTens = 0;
        leftOnes = 0;
        rightTens = 0;
        rightOnes = 0;
        leftVisible = false;
        rightVisible = false;
        leftStamp = 0;
        rightStamp = 0;
    }

    public final void setStartTime(long time) {
        startTime = time;
    }

    /**
     * stamp is a time taken when a pause began; adding the time since then moves the base forward
     * so the pause is not counted. Example: base 2,000, paused at 10,000, resumed at 13,000 gives
     * base 5,000, and elapsed stays 8,000.
     */
    public final void adjustStartTime(long stamp) {
        long now = System.currentTimeMillis();
        startTime += now - stamp;
    }

    public final long getElapsed() {
        long now = System.currentTimeMillis();
        return now - startTime;
    }

    // Encode 2-digit value as tens/ones digits and update its blink timer.
    public final void setLeftCounter(int value) {
        // Examples: 42 gives 4 and 2, 137 gives 9 and 9, and -3 gives 0 and 0.
        int capped = (value < 0) ? 0 : ((value > 99) ? 99 : value);
        leftTens = capped / 10;
        leftOnes = capped - (leftTens * 10);
        leftStamp = System.currentTimeMillis();
        leftVisible = true;
    }

    // Encode 2-digit value as tens/ones digits and update its blink timer.
    public final void setRightCounter(int value) {
        int capped = (value < 0) ? 0 : ((value > 99) ? 99 : value);
        rightTens = capped / 10;
        rightOnes = capped - (rightTens * 10);
        rightStamp = System.currentTimeMillis();
        rightVisible = true;
    }

    // Visibility pattern of a counter during the four seconds after it changed.
    private static boolean isBlinking(long stamp) {
        // Visible from 0 to 400 ms, hidden to 600, visible to 800, hidden to 1200, visible to
        // 3600, hidden to 3800, visible to 4000, then hidden.
        long now = System.currentTimeMillis();
        if (now > stamp + 4000) return false;
        if (now > stamp + 1200 && now < stamp + 3600) return true;
        if (now > stamp + 800 && now < stamp + 1200) return false;
        if (now > stamp + 400 && now < stamp + 600) return false;
        if (now > stamp + 600 && now < stamp + 800) return true;
        if (now > stamp + 3600 && now < stamp + 3800) return false;
        if (now > stamp + 3800 && now < stamp + 4000) return true;
        if (now < stamp + 400) return true;
        return false;
    }

    /**
     * After layout the clock shows 00:00 for the first four calls, because tickCount only counts
     * up from 0 to 3 before the first refresh.
     */
    public final void tick() {
        // The digits are recomputed on every fifth tick only, and stop at 99:59.
        if (tickCount > 3) {
            // The 5999 cap keeps tensMinutes a single digit. Example: 754,300 ms gives 754 s, then
            // 754/600 = 1, 154/60 = 2, 34/10 = 3 and 4, shown as 12:34.
            int totalSec = (int)Math.min((System.currentTimeMillis() - startTime) / 1000, 5999);
            tensMinutes = totalSec / 600;
            onesMinutes = (totalSec - (tensMinutes * 600)) / 60;
            tensSeconds = (totalSec - (tensMinutes * 600) - (onesMinutes * 60)) / 10;
            onesSeconds = totalSec - (tensMinutes * 600) - (onesMinutes * 60) - (tensSeconds * 10);
            tickCount = 0;
        } else {
            tickCount++;
        }
        // Visibility is recomputed on every call, not on the five-call digit cycle, so the blink
        // pattern tracks time closely.
        leftVisible = isBlinking(leftStamp);
        rightVisible = isBlinking(rightStamp);
    }

    public final void draw(Graphics g, int screenHeight) {
        int x = drawX;
        int y = drawY;
        g.drawImage(background, x, y, Graphics.LEFT | Graphics.TOP);

        // Clock digits with the separator glyph (frame 10) between them.
        x += 16;
        font.drawFrameAt(g, tensMinutes, x, y);
        x += 10;
        font.drawFrameAt(g, onesMinutes, x, y);
        x += 10;
        font.drawFrameAt(g, 10, x, y);
        x += 10;
        font.drawFrameAt(g, tensSeconds, x, y);
        x += 10;
        font.drawFrameAt(g, onesSeconds, x, y);

        // First counter with its icon along the bottom edge.
        if (leftVisible) {
            // iy sets the 16-pixel-tall glyphs flush with the bottom edge; the icon given to load
            // for this side must be non-null before this counter is set.
            int iy = screenHeight - 16;
            g.drawImage(leftIcon, 0, iy, Graphics.LEFT | Graphics.TOP);
            font.drawFrameAt(g, leftTens, 16, iy);
            font.drawFrameAt(g, leftOnes, 16 + 10, iy);
        }

        // Second counter with its icon along the bottom edge.
        if (rightVisible) {
            int iy = screenHeight - 16;
            // The right group repeats the left layout shifted 41 pixels to the right.
            g.drawImage(rightIcon, 41, iy, Graphics.LEFT | Graphics.TOP);
            font.drawFrameAt(g, rightTens, 57, iy);
            font.drawFrameAt(g, rightOnes, 67, iy);
        }
    }
}
