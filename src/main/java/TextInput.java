import javax.microedition.lcdui.Graphics;

/**
 * One letter or digit typed with the phone keys into a letter cell. Digit keys arrive as flags
 * 0..9. In letter mode (1) keys 2-9 cycle through their letters (multi-tap); in digit mode (2)
 * a key gives its digit. Each accepted key restarts a one-shot timer that raises flag 81, which
 * the game reads as "commit the entry".
 */
public class TextInput extends UiElement {
    /**
     * Keys 0 and 1 have no letters and are skipped in letter mode.
     */
    private static final String[] KEY_LETTERS = {"", "", "ABC", "DEF", "GHI", "JKL", "MNO", "PQRS", "TUV", "WXYZ"};
    private static final int COMMIT_DELAY = 1000;

    private static int lastKey = -1;
    private static int tapCount;
    /**
     * These fields are static, so they follow only current, the input created last.
     */
    private static int commitTimer = -1;
    private static TextInput current;

    public String entry = "";
    public int mode;

    private TextInput(Rect r) {
        super(r);
    }

    public static final TextInput create(UiElement cell, int mode, int font, byte depth) {
        TextInput input = new TextInput(cell.bounds);
        input.type = 10;
        input.mode = mode;
        input.fontId = font;
        input.zOrder = depth;
        current = input;
        // Also stops a commit left pending by the previous input.
        reset();
        return input;
    }

    public final void setMode(int mode) {
        this.mode = mode;
    }

    /**
     * Replaces the entry. The bounds stay on the cell.
     */
    public void setText(String s) {
        entry = s;
        invalidate((byte) 0x38);
    }

    /**
     * Moves the input onto the cell with an empty entry.
     */
    public final void attachTo(UiElement cell) {
        // Repaints the old place before the move and the new place after it.
        invalidate((byte) 0x38);
        // A copy, so moving this input never moves the cell.
        bounds = new Rect(cell.bounds);
        entry = "";
        reset();
        invalidate((byte) 0x38);
    }

    /**
     * Empties the entry, forgets the multi-tap key and stops a pending commit.
     */
    public static final void reset() {
        if (current != null) current.entry = "";
        lastKey = -1;
        tapCount = 0;
        // Stopped only while the timer still carries flag 81; an id now holding another flag is
        // left alone.
        if (commitTimer != -1 && Toolkit.getTimerFlag(commitTimer) == 81) Toolkit.stopTimer(commitTimer);
        commitTimer = -1;
    }

    public void update() {
        // Keys are ignored while paused or not animating.
        if (!animating || Toolkit.paused) return;
        // The lowest flagged key wins; the return below handles one key per update.
        for (int key = 0; key <= 9; key++) {
            if (!Toolkit.isSlotFlagged(key)) continue;
            if (mode == 2) {
                // Replaces the entry with the digit; digits do not accumulate.
                entry = "" + key;
            } else {
                if (key < 2) continue;
                String letters = KEY_LETTERS[key];
                // Example: 7 pressed five times gives P, Q, R, S, then P again. Another key starts
                // at its first letter.
                tapCount = key == lastKey ? (tapCount + 1) % letters.length() : 0;
                lastKey = key;
                entry = letters.substring(tapCount, tapCount + 1);
            }
            invalidate((byte) 0x38);
            if (commitTimer != -1 && Toolkit.getTimerFlag(commitTimer) == 81) Toolkit.stopTimer(commitTimer);
            // Each key restarts the delay, so the commit comes 1000 ms after the last key.
            commitTimer = Toolkit.createTimer(COMMIT_DELAY, 81, false);
            Toolkit.unpauseTimer(commitTimer);
            return;
        }
    }

    /**
     * Draws the entry centred in the cell, where the committed letter label will sit.
     */
    public void render(Graphics g) {
        if (visible) {
            paint(g, null);
            // Example: a 20-pixel cell and an 8-pixel letter give x = left + 6.
            Toolkit.drawString(entry, bounds.left + (bounds.width() - Toolkit.getStringWidth(entry, fontId)) / 2,
                    bounds.top + (bounds.height() - Toolkit.getFontHeight(fontId)) / 2, g, fontId);
        }
        dirty = false;
        dirtyCount = 0;
    }
}
