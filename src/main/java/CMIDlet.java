/*
 * Shows the Toolkit canvas, asks for state 1 on the first start, and runs a thread that ticks,
 * repaints and paints the canvas about every 50 ms.
 */
import javax.microedition.lcdui.Display;
import javax.microedition.midlet.MIDlet;

/** The MIDlet: shows the game canvas, enters the first state and runs the loop that ticks and repaints it. */
public class CMIDlet extends MIDlet implements Runnable {

    public static CMIDlet instance;
    private Toolkit canvas;
    private volatile boolean running;

    protected void startApp() {
        // A resumed MIDlet keeps its canvas and state; only the first start builds them.
        if (canvas == null) {
            instance = this;
            canvas = new Toolkit();
            Display.getDisplay(this).setCurrent(canvas);
            canvas.changeState((byte) 1);
        }
        // pauseApp and destroyApp clear running, which ends the loop; each start spawns a new
        // thread.
        running = true;
        new Thread(this).start();
    }

    protected void pauseApp() {
        running = false;
    }

    protected void destroyApp(boolean unconditional) {
        running = false;
    }

    public void run() {
        while (running) {
            long start = System.currentTimeMillis();
            canvas.tick();
            canvas.repaint();
            canvas.serviceRepaints();
            if (ElementRegistry.quitConfirmed) {
                destroyApp(true);
                notifyDestroyed();
                return;
            }
            // Pads each pass to 50 ms, sleeping at least 1 ms when a pass runs long.
            long rest = 50 - (System.currentTimeMillis() - start);
            try {
                Thread.sleep(rest > 0 ? rest : 1);
            } catch (InterruptedException e) {
                return;
            }
        }
    }
}
