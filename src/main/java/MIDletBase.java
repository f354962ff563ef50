/*
 * Application entry point: builds the game screen, loads its resources and, if that succeeds,
 * starts a thread that updates and repaints the screen at a fixed pace until destroyApp clears
 * running; if loading fails it destroys itself at once.
 */
import javax.microedition.lcdui.Display;
import javax.microedition.midlet.MIDlet;
import javax.microedition.midlet.MIDletStateChangeException;

public class MIDletBase extends MIDlet implements Runnable {
    private GameScreen canvas = null;
    private Thread thread = null;
    /**
     * volatile because destroyApp and setPaused write these flags from other threads while run
     * reads them.
     */
    private volatile boolean running = false;
    private volatile boolean paused = false;

    public MIDletBase() {
        running = false;
        canvas = new GameScreen(this);
        if (canvas.loadResources("/logo.png")) {
            running = true;
            thread = new Thread(this);
            thread.start();
        } else {
            quit();
        }
    }

    public final void setPaused(boolean p) {
        paused = p;
    }

    public final void run() {
        while (running) {
            if (!paused) {
                long start = System.currentTimeMillis();
                try {
                    canvas.updateState();
                    canvas.repaint();
                    canvas.serviceRepaints();
                } catch (Exception e) {
                    // Any exception from an update or paint moves the screen to state 16, and the
                    // loop carries on.
                    canvas.setState(16);
                }
                long end = System.currentTimeMillis();
                long elapsed = end - start;
                // Each frame gets 83 ms, about 12 per second: a frame that took 30 ms waits 53
                // more, and slower frames only yield.
                if (elapsed < 83) {
                    synchronized (this) {
                        try {
                            wait(83 - elapsed);
                        } catch (InterruptedException ex) {}
                    }
                } else {
                    Thread.yield();
                }
            }
        }
    }

    public final void quit() {
        try {
            destroyApp(true);
            notifyDestroyed();
        } catch (MIDletStateChangeException ex) {}
    }

    protected final void startApp() throws MIDletStateChangeException {
        Display.getDisplay(this).setCurrent(canvas);
    }

    protected final void pauseApp() {}

    protected final void destroyApp(boolean unconditional) throws MIDletStateChangeException {
        if (running) {
            running = false;
        }
    }
}
