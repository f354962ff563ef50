import java.io.IOException;

import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

/**
 * Holds images cut from one sheet, plus a selected index and an average per-frame duration.
 */
public final class FrameAnimation {
    // ===== Animation frames =====
    // Ordered list of animation frames.
    private Image[] frames                          = null;      
    
    // Current frame state and duration.
    private int frameCount = 0, selected = 0;
    private long totalTime = 0, avgDuration = 0;


    public FrameAnimation() {
        frameCount = 0;
        avgDuration = 0;
        totalTime = 0;
    }

    /**
     * With no frames the total time is returned instead of dividing by zero.
     */
    private long getAverageDuration() {
        if (frameCount != 0) {
            return totalTime / frameCount;
        }
        return totalTime;
    }

    public final void setFrames(int frames, long time) {
        frameCount = frames;
        totalTime = time;
        // E.g. 4 frames over 1000 ms give 250 ms each.
        avgDuration = getAverageDuration();
        selected = 0;
    }

    /** Gets the frame count. */
    public final int getFrameCount() {
        return frameCount;
    }

    /** Sets the current frame index. */
    public final void setCurrentFrame(int frame) {
        // Indices at or beyond the count are ignored, keeping the previous selection.
        if (frame < getFrameCount()) {
            selected = frame;
        }
    }

    /** Gets the current frame index. */
    public final int getCurrentFrame() {
        return selected;
    }

    /** Gets the frame duration. */
    public final long getFrameDuration() {
        return avgDuration;
    }

    /** Gets a specific frame instance. */
    public final Image getFrame(int index) {
        if (index >= 0 && index < getFrameCount()) {
            return frames[index];
        } else {
            return null;
        }
    }

    /** Cuts getFrameCount() frames from a sheet, moving down a row whenever the right edge is passed. */
    public final boolean loadStrip(String path, int x, int y, int w, int h, boolean resetX) {
        Image img;
        int srcY                = y;
        int rgb[]               ;
        int column       = 0;      
        int count;
        int srcX;

        count = getFrameCount();
        try {
            img = Image.createImage(path);

            frames = new Image[count];
            // One pixel buffer serves every frame. Each createRGBImage call builds a separate
            // image from the buffer's current contents, with alpha kept.
            rgb = new int[w * h];
            for (int k = 0; k < count; k++) {
                srcX = column++ * w + x;

                if (srcX >= img.getWidth()) {
                    if (resetX) {
                        srcX -= img.getWidth();
                        x = 0;
                    } else {
                        srcX = x;
                    }
                    srcY += h;
                    // The wrapped cell is column 0 of the new row, so the next one is column 1.
                    column = 1;
                }

                img.getRGB(rgb, 0, w, srcX, srcY, w, h);
                frames[k] = Image.createRGBImage(rgb, w, h, true);
            }
            return true;
        } catch (IOException e) {
            return false;
        }
    }

    /** Cuts every cell of a grid sheet into frames and sets the frame count. */
    public final boolean loadGrid(String path, int x, int y, int w, int h) {
        Image img;
        int rgb[];
        int columns             = 0;      
        int srcX;

        try {
            img = Image.createImage(path);

            // Only whole cells count: a 64x32 sheet with 16x16 cells gives 4 * 2 = 8 frames. This
            // replaces the count from setFrames, and the frame duration keeps its earlier value.
            frameCount = (img.getWidth() / w) * (img.getHeight() / h);
            frames = new Image[frameCount];
            rgb = new int[w * h];

            for (int k = 0; k < frameCount; k++) {
                srcX = columns++ * w + x;

                // When the row is full, wrap to the next row and reset columns.
                if (srcX >= img.getWidth()) {
                    srcX -= img.getWidth();
                    y += h;
                    columns = 1;
                    x = 0;
                }

                img.getRGB(rgb, 0, w, srcX, y, w, h);
                frames[k] = Image.createRGBImage(rgb, w, h, true);
            }
            return true;
        } catch (IOException e) {
            return false;
        }
    }



    /** Draws the current frame at the specified position. */
    public final void drawCurrent(Graphics g, int x, int y) {
        g.drawImage(frames[getCurrentFrame()], x, y, Graphics.LEFT | Graphics.TOP);
    }

    /** Draws a specific frame at the given position. */
    public final void drawFrame(Graphics g, int frame, int x, int y) {
        g.drawImage(frames[frame], x, y, Graphics.LEFT | Graphics.TOP);
    }

    /** Draws the current frame using a transform. */
    public final void drawTransformed(Graphics g, int x, int y, int transform) {
        g.drawRegion(frames[getCurrentFrame()], 
        		     0, 0, frames[getCurrentFrame()].getWidth(), frames[getCurrentFrame()].getHeight(), 
        		     transform, 
        		     x, y, Graphics.LEFT | Graphics.TOP);
    }
}
