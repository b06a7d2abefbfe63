import javax.microedition.lcdui.Canvas;
import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

/**
 * Base of the game canvas: the current and the previous state, the per-state dispatch (the enter
 * action once when a state starts, its update on every tick), painting and the keys.
 */
public abstract class BaseCanvas extends Canvas {

    public byte currentState;
    public byte previousState;
    /**
     * -1 means no change is requested, so state -1 can never be entered through changeState.
     */
    private byte requestedState = -1;
    private long hiddenAt = -1L;

    protected BaseCanvas() {
        setFullScreenMode(true);
    }

    /** Changes to the state on the next tick; when called twice in one tick, the last call wins. */
    public void changeState(byte state) {
        requestedState = state;
    }

    /** Returns from the overlay to the state it covered, without running that state's enter action. */
    public void resumeState(byte state) {
        // Any pending requestedState is left in place and still applies on the next tick.
        previousState = currentState;
        currentState = state;
    }

    public void tick() {
        // A tick that enters a state does not also run its update; the first update comes on the
        // next tick.
        if (requestedState != -1) {
            previousState = currentState;
            currentState = requestedState;
            requestedState = -1;
            enterCurrentState();
        } else {
            updateCurrentState();
        }
    }

    protected abstract void enterCurrentState();

    protected abstract void updateCurrentState();

    /**
     * A screen built anew shows nothing of the one before it. The setup screen stands on image 162,
     * loaded for it alone, with all its elements drawn again over it on every paint.
     */
    protected void paint(Graphics graphics) {
        Image background = ResourceCache.images[162];
        if (ElementRegistry.screenRebuilt || background != null) {
            ElementRegistry.screenRebuilt = false;
            // The clip is reset first so the wipe covers the whole screen.
            graphics.setClip(0, 0, getWidth(), getHeight());
            if (background != null) {
                graphics.drawImage(background, 0, 0, Graphics.TOP | Graphics.LEFT);
                for (int i = 0; i < ElementRegistry.elementCount; i++) ElementRegistry.elements[i].dirty = true;
            } else {
                graphics.setColor(0);
                graphics.fillRect(0, 0, getWidth(), getHeight());
            }
        }
        ((Toolkit) this).drawScene(graphics);
        Toolkit.registry.paint(graphics);
    }

    protected void keyPressed(int keyCode) {
        // Digit keys are checked before getGameAction, so a key that also maps to a direction
        // raises only its digit flag.
        if (keyCode >= KEY_NUM0 && keyCode <= KEY_NUM9) {
            Toolkit.setSlotFlag(keyCode - KEY_NUM0);
        } else if (keyCode == KEY_STAR) {
            Toolkit.setSlotFlag(16);
        } else if (keyCode == KEY_POUND) {
            Toolkit.setSlotFlag(17);
        } else if (keyCode == -6) {
            Toolkit.setSlotFlag(ElementRegistry.softLeftAction);
        } else if (keyCode == -7) {
            Toolkit.setSlotFlag(ElementRegistry.softRightAction);
        } else {
            switch (getGameAction(keyCode)) {
                case UP: Toolkit.setSlotFlag(12); break;
                case DOWN: Toolkit.setSlotFlag(13); break;
                case LEFT: Toolkit.setSlotFlag(14); break;
                case RIGHT: Toolkit.setSlotFlag(15); break;
                // Fire raises flag 18 and also the action bound to fire.
                case FIRE:
                    Toolkit.setSlotFlag(18);
                    Toolkit.setSlotFlag(ElementRegistry.fireAction);
                    break;
            }
        }
    }

    /** Hidden during a state: the overlay 31 covers it; during start-up the loading asks for it. */
    protected void hideNotify() {
        hiddenAt = System.currentTimeMillis();
        Flags.suspended = true;
        Flags.interrupted = true;
        Flags.musicPending = true;
        SoundPlayer.stop();
        // States 1 and 2 are not covered by the overlay; they set resumeRequested instead.
        if (currentState == 1 || currentState == 2) {
            Flags.resumeRequested = true;
        } else if (currentState != 31 && requestedState != 31) {
            changeState((byte) 31);
        }
    }

    /** Shown again: the time spent hidden is kept out of the timers. */
    protected void showNotify() {
        // A show without a preceding hide leaves hiddenSpan as it was.
        if (hiddenAt != -1L) {
            Toolkit.hiddenSpan = System.currentTimeMillis() - hiddenAt;
            hiddenAt = -1L;
        }
        Flags.suspended = false;
    }
}
