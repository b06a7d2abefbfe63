import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

/**
 * The display list. Every member is static; the canvas keeps the one instance in
 * Toolkit.registry. It holds three collections:
 * - layers[layer][k] with layerCounts[layer]: one row per board slot (layer index = slot index),
 *   drawn by Toolkit.drawScene. Rows are sized to their count and may hold null entries.
 * - elements[i] with elementCount: the free list, drawn in add order right after layer
 *   activeLayer, or after all layers while activeLayer is -1.
 * - slotIndex[k] with trackedCount: tracked layer entries as (layer, position), read by elementAt(k).
 * The rest are soft-key, overlay and screen flags that the canvas keeps here.
 */
public class ElementRegistry {

    public static Toolkit canvas;

    /**
     * Twenty layers, with rows that start empty and grow by one element per add.
     */
    public static UiElement[][] layers = new UiElement[20][0];
    public static int[] layerCounts = new int[20];
    /**
     * The free list holds 40 and slotIndex 64 entries; going past either throws
     * ArrayIndexOutOfBoundsException.
     */
    public static UiElement[] elements = new UiElement[40];
    public static int elementCount;
    /** Tracked entries: [k][0] is the layer, [k][1] the position in that layer. */
    public static int[][] slotIndex = new int[64][2];
    /** Number of tracked entries. */
    public static int trackedCount;
    public static int focusIndex;
    public static int activeLayer = -1;
    public static int overlayLayer = -1;

    /** Set by UiElement.invalidate: something must be repainted. */
    public static boolean dirty;
    /** Full redraw requested: flush marks every element dirty. */
    public static boolean refresh;
    public static boolean repaint;
    /** True while Toolkit.updateSlots rebuilds the layers; rebuilt elements are not tracked again. */
    public static boolean updating;

    public static boolean inputEnabled = true;
    public static boolean modal;
    public static boolean inputLocked;

    // Soft keys and fire: text ids of the labels (-1 none) and the slot flags the keys raise.
    public static int softLeftLabel = -1;
    public static int softLeftAction = -1;
    public static int softRightLabel = -1;
    public static int softRightAction = -1;
    public static int fireAction = -1;
    public static boolean softKeysChanged;
    public static boolean hidden;
    public static boolean noSoftKeys = true;
    public static int backgroundId = 140;
    // Soft-key stack of Toolkit.pushSoftKeys/popSoftKeys, allocated on the first push.
    public static int[] leftLabelStack;
    public static int[] rightLabelStack;
    public static int[] leftActionStack;
    public static int[] rightActionStack;
    public static int[] fireActionStack;
    public static int stackTop = -1;

    public static int splashState;
    public static int savedSplashState;
    /** A screen was built anew (set by clear): the next paint wipes what the screen showed before. */
    public static boolean screenRebuilt;
    public static boolean modeChanged;
    public static boolean exitRequested;
    public static boolean quitConfirmed;
    public static boolean loading;
    /** zOrder given to the letter labels placed over the cells. */
    public static int labelZOrder;

    public ElementRegistry(Toolkit owner) {
        canvas = owner;
    }

    /** The k-th tracked element (cards, icons, cells, menu rows, bars); not elements[k]. */
    public static final UiElement elementAt(int k) {
        return layers[slotIndex[k][0]][slotIndex[k][1]];
    }

    public static final UiElement getElement(int layer, int index) {
        return layers[layer][index];
    }

    public static final int size() {
        return trackedCount;
    }

    public static final int lastTrackedIndex() {
        return trackedCount - 1;
    }

    /** Tracks layers[layer][index] as the next entry. The element stays in its layer. */
    public static final void track(int layer, int index) {
        slotIndex[trackedCount][0] = layer;
        slotIndex[trackedCount][1] = index;
        trackedCount++;
    }

    /** Appends to a layer. An element flagged trackOnAdd is tracked, except during a rebuild. */
    public static final void addElement(int layer, UiElement e) {
        int n = layerCounts[layer];
        // Each add copies the row into one a slot longer, so a row's length always equals its
        // count.
        UiElement[] row = new UiElement[n + 1];
        System.arraycopy(layers[layer], 0, row, 0, n);
        row[n] = e;
        layers[layer] = row;
        layerCounts[layer] = n + 1;
        // A null entry takes a position and is counted but never tracked.
        if (e != null) {
            e.drawDepth = (byte) layer;
            // The tracked position is n, the index the element has just taken.
            if (e.trackOnAdd && !updating) {
                track(layer, n);
            }
        }
    }

    /** Drops the elements of a layer from position from onward; their areas are repainted. */
    public static final void truncateGroup(int from, int layer) {
        for (int k = from; k < layerCounts[layer]; k++) {
            if (layers[layer][k] != null) {
                layers[layer][k].invalidate((byte) 0x38);
            }
        }
        // from must be at most the layer's count.
        UiElement[] row = new UiElement[from];
        System.arraycopy(layers[layer], 0, row, 0, from);
        layers[layer] = row;
        layerCounts[layer] = from;
    }

    public static final void add(UiElement e) {
        elements[elementCount++] = e;
    }

    public static final void removeLast() {
        // This throws when the free list is empty.
        elements[elementCount - 1].invalidate((byte) 0x38);
        elements[--elementCount] = null;
    }

    /** Empties the layers, the free list and the tracked entries before a screen is built anew. */
    public static final void clear() {
        // The arrays keep their sizes; only their contents are reset.
        for (int l = 0; l < layers.length; l++) {
            layers[l] = new UiElement[0];
            layerCounts[l] = 0;
        }
        for (int i = 0; i < elements.length; i++) {
            elements[i] = null;
        }
        elementCount = 0;
        trackedCount = 0;
        focusIndex = 0;
        activeLayer = -1;
        refresh = true;
        // screenRebuilt makes the next BaseCanvas.paint wipe the screen.
        screenRebuilt = true;
    }

    /** Shows again and repaints every element of the layer that holds the board id. */
    public static final void showLayer(int boardId) {
        int layer = Toolkit.findSlot(boardId);
        for (int k = 0; k < layerCounts[layer]; k++) {
            if (layers[layer][k] != null) {
                layers[layer][k].setVisible(true);
                layers[layer][k].invalidate((byte) 0x38);
            }
        }
    }

    /** Hides the elements of the layer that holds the board id; they stay in it, tracked, until showLayer. */
    public static final void hideLayer(int boardId) {
        int layer = Toolkit.findSlot(boardId);
        for (int k = 0; k < layerCounts[layer]; k++) {
            if (layers[layer][k] != null) {
                layers[layer][k].setVisible(false);
            }
        }
    }

    /** Key focus in the free list: the focused element animates (scrolls, takes keys). */
    public static final void setFocus(int i) {
        focusIndex = i;
        // The element that had focus before keeps animating.
        elements[i].setAnimating(true);
    }

    /** Draws the free list right after the layer that holds the board id. */
    public static final void setActiveLayer(int boardId) {
        activeLayer = Toolkit.findSlot(boardId);
    }

    public static final void refresh() {
        refresh = true;
    }

    public static final void prepareOverlay() {
        modal = true;
    }

    public static final void closeOverlay() {
        modal = false;
        refresh = true;
    }

    /** Once per tick: steps every element, then asks for a repaint if anything must be drawn. */
    public static final void flush() {
        // Flags set before this call still cause a repaint even if no element is dirty.
        boolean pending = dirty || refresh || repaint;
        // Only layers below Toolkit.groupCount are stepped and checked here.
        for (int l = 0; l < Toolkit.groupCount; l++) {
            for (int k = 0; k < layerCounts[l]; k++) {
                UiElement e = layers[l][k];
                if (e != null) {
                    // update runs before the dirty check, so a change made in update is repainted
                    // this tick.
                    e.update();
                    if (refresh) e.dirty = true;
                    if (e.visible && (e.dirty || e.dirtyCount > 0)) pending = true;
                }
            }
        }
        for (int i = 0; i < elementCount; i++) {
            UiElement e = elements[i];
            e.update();
            if (refresh) e.dirty = true;
            if (e.visible && (e.dirty || e.dirtyCount > 0)) pending = true;
        }
        // The flags are cleared only after the loops, so that refresh reaches every element first.
        dirty = false;
        refresh = false;
        repaint = false;
        if (pending) {
            canvas.repaint();
        }
    }

    /** Draws the soft-key bar: background image backgroundId at the bottom, then both labels. */
    public static final void paint(Graphics g) {
        // This is cleared even when nothing is drawn.
        softKeysChanged = false;
        if (hidden || noSoftKeys) {
            return;
        }
        // The bar assumes a 128 by 160 screen: the left label starts at x 2 and the right one ends
        // at x 126.
        g.setClip(0, 0, 128, 160);
        Image bar = ResourceCache.images[backgroundId];
        if (bar != null) {
            g.drawImage(bar, 0, 160 - bar.getHeight(), Graphics.TOP | Graphics.LEFT);
        }
        // Labels sit one pixel above the bottom edge.
        int y = 160 - Toolkit.getFontHeight(0) - 1;
        if (softLeftLabel >= 0) {
            Toolkit.drawString(label(softLeftLabel), 2, y, g, 0);
        }
        if (softRightLabel >= 0) {
            String s = label(softRightLabel);
            Toolkit.drawString(s, 126 - Toolkit.getStringWidth(s, 0), y, g, 0);
        }
    }

    /** The texts load after state 1: there the bar shows the built-in labels in the chosen language. */
    private static String label(int id) {
        if (canvas.currentState == 1) {
            // The first index is chosen by languageFocused and the second by languageIndex; id is
            // not used in this state.
            return Toolkit.buttonLabels[Toolkit.languageFocused ? 0 : 1][Toolkit.languageIndex];
        }
        return ResourceCache.getText(id);
    }
}
