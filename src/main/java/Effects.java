import javax.microedition.lcdui.Graphics;

final class Effects {
    // Whether the effect is currently running.
    private boolean active                          = false; 

    // Visual: maximum amount and current displayed effect step.
    private int total, actual;
    // Timing: last update time and per-step interval in milliseconds.
    private long startTime, interval;
    // Sprite strip used to draw one effect icon at a time.
    private AnimationPlayer sprite;
    // Blink flag used to pulse the icon on the last step.
    private boolean flash = true;

    Effects(Player2 player) {
        actual = 0;
        total = 0;
        interval = 0;
        startTime = 0;
    }

    private void clamp(int amount) {
        if (amount < 0 || amount > total) {
            if (amount < 0) {
                actual = 0;
            } else {
                actual = total;
            }
        } else {
            actual = amount;
        }
    }

    /**
     * Refill adds and restarts the step timer; otherwise subtracts. The result is clamped to
     * 0..total, but the return tests the unclamped sum, so reaching exactly 0 reports false
     * (actual 1, unit 1 gives false).
     */
    final boolean step(int unit, boolean refill) {
        int result;
        if (refill) {
            result = actual + unit;

            startTime = System.currentTimeMillis();
        } else {
            result = actual + -unit;
        }
        clamp(result);
        return result > 0;
    }

    private void resetCurrent() {
        clamp(total);
    }

    public final void reset(int totalEffect, int seconds) {
        // Reset all effect state.
        active = false;
        flash = true;
        total = totalEffect;
        // total must be assigned first because clamp bounds against it, so the effect starts full.
        clamp(totalEffect);
        startTime = 0;
        // Milliseconds per step, e.g. 5 steps over 10 s gives 2000 ms. totalEffect must be
        // non-zero or this long division throws ArithmeticException.
        interval = (seconds * 1000L) / totalEffect;
    }

    public final boolean loadSprite(String path) {
        // Allocate strip and configure single frame size.
        sprite = new AnimationPlayer();
        sprite.allocate(1);
        if (!sprite.setSingleFrame(path, 0, 0, 16, 16)) {
            return false;
        }
        return true;
    }

    public final void drain() {
        step(total, false);
    }

    public final void shiftLastTime() {
        startTime = System.currentTimeMillis();
    }

    /**
     * While active, one step is taken each time interval passes. False means the count ran out,
     * and active is then left unchanged. Turning it off refills to total.
     */
    public final boolean setActive(boolean on) {
        if (active && on) {
            long now = System.currentTimeMillis();
            // After reset startTime is 0, so the first active call steps at once unless
            // shiftLastTime or a refill has run.
            if (now > startTime + interval) {
                if (!step(1, false)) {
                    return false;
                }
                startTime = System.currentTimeMillis();
            }

            // On the last step, toggle visibility each call; otherwise keep it visible.
            if (actual == 1) {
                flash = !flash;
            } else {
                if (!flash) {
                    flash = true;
                }
            }
        } else if (active && !on) {
            resetCurrent();
        }
        active = on;
        return true;
    }

    public final void draw(Graphics g, int x, int y) {
        if (active) {
            if (!flash) {
                // Blink pulse: hide this frame.
            } else {
                if (actual > -1) {
                    // The step count is the frame index, drawn 20 px above y.
                    sprite.drawFrameAt(g, actual, x, y - 20);
                }
            }
        }
    }

    final boolean isActive() {
        return active;
    }
}
