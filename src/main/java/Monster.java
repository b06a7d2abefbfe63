import javax.microedition.lcdui.Graphics;

/**
 * Flashing frame drawn over a cell or card. Callers start it with idle = false, running = true.
 * After delay ms it draws an outline whose colour alternates between the two colours every
 * interval ms; after duration ms more it erases itself and becomes idle again.
 */
public class Monster extends UiElement {
    public boolean idle = true;
    public boolean running = false;
    public int duration = 500;
    public int interval = 100;
    public int delay;
    private int color1;
    private int color2;
    /**
     * -1 means not started: the first update while running stores the clock, so delay counts from
     * that update.
     */
    private long startTime = -1;
    /**
     * -1 means no outline drawn yet, so render draws nothing during the delay.
     */
    private int step = -1;

    public Monster(Rect r) {
        this(r, 0);
    }

    public Monster(Rect r, int delay) {
        super(r);
        type = 10;
        this.delay = delay;
    }

    public final void setColors(int c1, int c2) {
        color1 = c1;
        color2 = c2;
    }

    public void update() {
        if (!running) return;
        long now = System.currentTimeMillis();
        if (startTime < 0) startTime = now;
        long t = now - startTime - delay;
        if (t < 0) return;
        if (t >= duration) {
            running = false;
            idle = true;
            startTime = -1;
            step = -1;
            // Repaints what lies underneath, which erases the frame.
            invalidate((byte) 0x38);
            return;
        }
        // Example: interval 100, t 250 gives step 2, which is even, so color1 is used.
        int s = (int) (t / interval);
        // Repaints only when the step changes, which is once per interval.
        if (s != step) {
            step = s;
            invalidate((byte) 0x38);
        }
    }

    public void render(Graphics g) {
        if (visible && running && step >= 0) {
            paint(g, null);
            g.setColor((step & 1) == 0 ? color1 : color2);
            g.drawRect(bounds.left, bounds.top, bounds.width() - 1, bounds.height() - 1);
            // The inner rect is inset one pixel, so the frame is two pixels thick inside the
            // bounds.
            g.drawRect(bounds.left + 1, bounds.top + 1, bounds.width() - 3, bounds.height() - 3);
        }
        // Cleared even when nothing was drawn, so a hidden or idle frame is not repainted again.
        dirty = false;
        dirtyCount = 0;
    }
}
