import javax.microedition.lcdui.Display;
import org.microemu.app.Headless;

/** Starts the MIDlet CMIDlet once in MicroEmulator's headless host and presses keys on its canvas. */
final class Host {
    /**
     * Arrow, fire and soft keys as negative key codes; digit keys use the Canvas.KEY_NUM codes.
     */
    static final int UP = -1, DOWN = -2, LEFT = -3, RIGHT = -4, FIRE = -5, SOFT_LEFT = -6, SOFT_RIGHT = -7;
    static Toolkit canvas;

    static synchronized Toolkit start() {
        // Only one host per JVM, shared by every test class; synchronized so it starts once.
        if (canvas == null) {
            Headless.main(new String[] {"--usesystemclassloader", "--resizableDevice", "128", "160",
                    "--propertiesjad", new java.io.File("src/main/jad/game.jad").getAbsolutePath(), "CMIDlet"});
            long end = System.currentTimeMillis() + 20000;
            // Waits up to 20 s for the MIDlet to show its canvas.
            while (canvas == null && System.currentTimeMillis() < end) {
                sleep(50);
                if (CMIDlet.instance != null) {
                    canvas = (Toolkit) Display.getDisplay(CMIDlet.instance).getCurrent();
                }
            }
        }
        return canvas;
    }

    /** Starts the game and goes through the first-run setup and the intro screens to the main menu. */
    static Toolkit toMainMenu() {
        start();
        reach(1, 0, 5000);
        press(FIRE);
        press(FIRE);
        // This wait is the longest one, up to 40 s.
        reach(28, 0, 40000);
        press(FIRE);
        // Keeps pressing SOFT_RIGHT until the main menu, state 5, is shown.
        reach(5, SOFT_RIGHT, 20000);
        return canvas;
    }

    /**
     * Presses a key between two ticks, where the loop sleeps, and lets it run the update that reads
     * it (a key pressed during a tick's flush is dropped with that tick's flags).
     */
    static void press(int key) {
        tick();
        // Lands the key inside the loop's sleep rather than in a tick.
        sleep(20);
        canvas.keyPressed(key);
        tick();
        tick();
    }

    /** Waits until the loop starts its next tick. */
    static void tick() {
        try {
            java.lang.reflect.Field frameTime = Toolkit.class.getDeclaredField("frameTime");
            frameTime.setAccessible(true);
            long start = frameTime.getLong(null);
            // Never returns if the loop has stopped ticking.
            while (frameTime.getLong(null) == start) {
                sleep(2);
            }
        } catch (ReflectiveOperationException e) {
            throw new RuntimeException(e);
        }
    }

    static void press(int key, int times) {
        for (int i = 0; i < times; i++) {
            press(key);
        }
    }

    /**
     * Presses a key in a menu (states 5, 7, 26) when its carousel (slot 1) and popup (slot 4) rest,
     * since keys are dropped while they move, and waits until they rest again.
     */
    static void pressIdle(int key) {
        idle();
        press(key);
        idle();
    }

    static void idle() {
        long end = System.currentTimeMillis() + 5000;
        while (!(rests(1) && rests(4)) && System.currentTimeMillis() < end) {
            sleep(10);
        }
    }

    private static boolean rests(int id) {
        // A slot that does not exist counts as resting.
        return Toolkit.findSlot(id) < 0 || Toolkit.isSlotHidden((byte) id);
    }

    /** Waits until the canvas is in the state, pressing the key (0 for none) now and then. */
    static boolean reach(int state, int key, long ms) {
        long end = System.currentTimeMillis() + ms;
        while (System.currentTimeMillis() < end) {
            if (canvas.currentState == state) {
                // the enter action runs in the tick that changed the state; an update follows
                tick();
                tick();
                return true;
            }
            // With key 0 it only waits, polling every 50 ms.
            if (key != 0) {
                press(key);
            } else {
                sleep(50);
            }
        }
        // Returns false on time-out instead of failing; callers assert.
        return canvas.currentState == state;
    }

    static void sleep(long ms) {
        try {
            Thread.sleep(ms);
        } catch (InterruptedException e) {
            throw new RuntimeException(e);
        }
    }
}
