import java.util.Hashtable;
import java.util.Random;
import javax.microedition.rms.RecordStore;

/**
 * Static table of up to 20 board slots. Each slot has a frame counter, its cards and a timer, plus
 * one bit per slot in startY, endX, endY and pausedMask.
 */
public final class Toolkit extends BaseCanvas {

    private static int[][] slotCells = new int[20][5];
    public static final int[] effectIds;
    public static final int[] columnOffsets;
    public static final int[] effectIdsE;
    public static boolean active;
    public static int score;
    public static String labelText;
    public static int labelLength;
    public static int[] primaryValues;
    public static int[] secondaryValues;
    public static boolean[] stateFlags;
    public static int stateIndex;
    public static boolean stateToggle;
    public static int[][] valueGrid;
    public static int cursorPos2;
    public static int cursorPos;
    public static int rowOffset;
    public static boolean busy2;
    public static boolean dirty;
    public static boolean skipFlag;
    public static UiElement labelTemplate;
    public int[] defaultMenu = {12, 15, 16, 14, 94, 13};
    public int lastSlot;
    public static GameFont itemSink;
    public static GameFont bonusFont;
    public static byte endReason;
    public byte baseState;
    public int flashTimer;
    public int lastAction;
    public int bonusTimer;
    public int comboCount;
    public int animationTimer;
    public static int difficulty;
    private boolean dragging;
    public UiElement[] cardStack;
    private boolean cardMatched;
    private boolean animating3;
    public static int lastPressedKey;
    public int errorStreak;
    public int hintX;
    public int animStep;
    public boolean animating4;
    public boolean hintBlinking;
    public byte nextStage;
    public byte downKey;
    public int cursor;
    public int fadeOut;
    public boolean confirmed;
    public static int lastScreenId;
    private boolean busy3;
    public boolean bonusReady;
    public boolean allMatched;
    public int anchor;
    public int anchorAlt;
    public boolean buttonPressed;
    public static int buttonFocus;
    public int clipLeft;

    public Toolkit(ElementRegistry registry, ResourceCache cache, Toolkit parent) {
        new Random();
        baseState = -1;
        flashTimer = -1;
        lastAction = -1;
        bonusTimer = 0;
        comboCount = 0;
        animationTimer = 50;
        dragging = true;
        cardStack = null;
        cardMatched = false;
        animating3 = false;
        errorStreak = 0;
        hintX = -1;
        animStep = 0;
        animating4 = false;
        hintBlinking = false;
        nextStage = -1;
        downKey = -1;
        cursor = -1;
        fadeOut = -1;
        confirmed = false;
        busy3 = false;
        bonusReady = false;
        allMatched = false;
        anchor = -1;
        anchorAlt = -1;
        buttonPressed = false;
        clipLeft = -1;
        // These statics are shared by every static method. Each new instance replaces the
        // registry, cache and instance those methods use.
        boardSink = registry;
        currentScreen = cache;
        instance = parent;
        initArrays();
    }

    /**
     * Resets every slot array. A slotIds value of -10 marks a free slot.
     */
    public final void initArrays() {
        slotCounters = new short[20];
        slotLimits = new short[20];
        slotHandles = new int[20];
        slotResets = new short[20];
        slotIds = new byte[20];
        slotX = new short[20];
        slotY = new short[20];
        slotActive = new byte[20];
        pausedMask = 0;
        endY = 0;
        startY = 0;
        endX = 0;
        for (int i = 0; i < 20; i++) {
            slotIds[i] = -10;
        }

        boardCards = new UiElement[20][];
        boardIds = new int[20];
        boardCount = 0;
    }
    public static short[] slotCounters;
    public static short[] slotLimits;
    public static int[] slotHandles;
    public static short[] slotResets;
    public static byte[] slotIds;
    public static short[] slotX;
    public static short[] slotY;
    public static byte[] slotActive;
    public static short pausedMask;
    public static short startY;
    public static short endX;
    public static short endY;
    public static UiElement[][] boardCards;
    public static int[] boardIds;
    public static int boardCount;

    // kind >= 2000 and kind >= 1000 select the slot mode; the rest is the slot code
    public static final void addSlot(int kind, int effectId, int value) {
        int slot;
        for (slot = 0; slot < 20 && slotIds[slot] != -10; slot++) {
        }
        if (slot >= 20) {
            return;
        }
        byte code;
        if (kind >= 1000) {
            if (kind >= 2000) {
                code = (byte) (kind - 2000);
                startY |= 1 << slot;
                endX |= 1 << slot;
            } else {
                code = (byte) (kind - 1000);
                startY |= 1 << slot;
                endX &= ~(1 << slot);
            }
        } else {
            code = (byte) kind;
            startY &= ~(1 << slot);
        }
        slotActive[slot] = 1;
        slotIds[slot] = code;
        // findSlot searches boardIds, not slotIds. Lookups by code therefore only find this slot
        // when value is negative. Otherwise it must be looked up by value.
        boardIds[slot] = value < 0 ? code : value;
        // slotLimits is filled before getSlotValue, and boardIds and the mode bits before that,
        // because getSlotValue finds the slot by code and reads its mode bits and its limit.
        slotLimits[slot] = (short) ResourceCache.getFrameCount(code);
        slotCounters[slot] = getSlotValue(code);
        // -10 means there is no reset frame, so reaching the end runs the slot's action instead of
        // looping.
        slotResets[slot] = -10;
        pausedMask &= ~(1 << slot);
        endY &= ~(1 << slot);
        if (effectId > 0) {
            // The effect gets channel 50 plus the slot index. Without an effect, the handle is -10
            // and updateSlots never advances the slot.
            slotHandles[slot] = spawnEffect(effectId, 50 + slot, true);
            unpauseTimer(slotHandles[slot]);
        } else {
            slotHandles[slot] = -10;
        }
        boardCount++;
        boardCards[slot] = buildCommands(code, slot, -10);
        for (int index = 0; index < boardCards[slot].length; index++) {
            boardSink.addElement(slot, boardCards[slot][index]);
        }
        // The slot's end action fires at once only when skipFlag is clear, the code has the flag,
        // and the slot is in mode 0 or 1.
        if (!skipFlag && hasFlag(code) && (getSlotMode(code) == 0 || getSlotMode(code) == 1)) {
            performSlotAction(code, slotCounters[slot]);
        }
        // updateSlots does nothing while dirty is set. Adding a slot clears it.
        dirty = false;
    }

    // 0, 1 or 2, from the slot's bits in startY and endX
    public static final short getSlotMode(int id) {
        int slot = findSlot(id);
        if ((startY & 1 << slot) == 0) {
            return 0;
        }
        if ((endX & 1 << slot) == 0) {
            return 1;
        }
        return 2;
    }

    public static final void markVisible(int id) {
        int slot;
        if ((slot = findSlot(id)) < 0) {
            return;
        }
        startY |= 1 << slot;
        endX &= ~(1 << slot);
    }

    /**
     * Codes 6 through 19 share the rule for 6. Modes 1 and 2 start on the last frame, so a frame
     * count of 8 starts at 7.
     */
    public static final short getSlotValue(byte code) {
        byte key = code;
        if (code >= 6 && key <= 19) {
            key = 6;
        }
        switch (key) {
            case 6:
            case 27:
                if (getSlotMode(code) != 0) {
                    return (short) (slotLimits[findSlot(code)] - 1);
                }
                return 0;
            case 22:
                return (short) (slotLimits[findSlot(code)] - 1);
            case 25:
                if (getSlotMode(code) != 0) {
                    return (short) instance.cardLevel;
                }
                return 0;
            default:
                return 0;
        }
    }

    public static final void setHidden(int id, boolean hidden) {
        int slot;
        if ((slot = findSlot(id)) < 0) {
            return;
        }
        if (hidden) {
            endY |= 1 << slot;
            return;
        }
        // handleSlotKey runs before the hidden bit is cleared, while the slot is still skipped by
        // updateSlots.
        handleSlotKey(id);
        endY &= ~(1 << slot);
    }

    public static final void setActive(int id, boolean active) {
        int slot;
        if ((slot = findSlot(id)) < 0) {
            return;
        }
        if (!active) {
            pausedMask &= ~(1 << slot);
            return;
        }
        // A set pausedMask bit makes advanceSlot count backwards, and isSlotVisible then returns
        // false.
        pausedMask |= 1 << slot;
    }

    public static final UiElement[] buildCommands(int code, int slotIndex, int state) {
        UiElement[] sprites;
        dispatchEvent(sprites = ResourceCache.getSprites(boardIds[slotIndex], slotCounters[slotIndex]), boardIds[slotIndex], state);
        return sprites;
    }

    /**
     * Returns -10 when no slot holds the id.
     */
    public static final int findSlot(int id) {
        int index;
        for (index = 0; index < 20 && boardIds[index] != id; index++) {
        }
        if (index == 20) {
            return -10;
        }
        return index;
    }

    public static final int getSlotX(int id) {
        int slot;
        if ((slot = findSlot(id)) < 0) {
            return 0;
        }
        return slotX[slot];
    }

    public static final int getSlotY(int id) {
        int slot;
        if ((slot = findSlot(id)) < 0) {
            return 0;
        }
        return slotY[slot];
    }

    public static final void updateSlots() {
        if (dirty) {
            return;
        }
        long mask = 0;
        // This walks boardIds[0..boardCount), so it assumes slots are filled from index 0 without
        // gaps. Slots without a timer (-10) or with their endY bit set never advance.
        for (int i = 0; i < boardCount; i++) {
            int slot;
            if ((slot = findSlot(boardIds[i])) >= 0 && (endY & 1 << slot) == 0) {
                if (slotHandles[slot] != -10 && isSlotFlagged(timerState(slotHandles[slot]))) {
                    // The mask bit is the loop index i, not the slot. Both are the same only when
                    // each board id is unique.
                    mask |= (1 << i);
                    if (advanceSlot(slot) != -10) {
                        boardCards[slot] = buildCommands(boardIds[i], slot, slotCounters[slot]);
                    }
                }
            }
        }
        if (mask != 0) {
            fireSlotEvents(mask);
        }
    }

    public static final int advanceSlot(int slot) {
        // While the slot's pausedMask bit is set, the counter counts down by slotActive instead of
        // up. addSlot sets the step to 1.
        if ((pausedMask & 1 << slot) == 0) {
            slotCounters[slot] = (short) (slotCounters[slot] + slotActive[slot]);
        } else {
            slotCounters[slot] = (short) (slotCounters[slot] - slotActive[slot]);
        }
        switch (boardIds[slot]) {
            case 3:
                if (slotCounters[slot] >= slotLimits[slot]) {
                    break;
                }
                unpauseTimer(spawnEffect(effectIds[slotCounters[slot]], 77, false));
                // Hiding the slot stops it advancing until something shows it again.
                setHidden(3, true);
                break;
            case 38:
                {
                    // Frame 0 and the end frame spawn no effect.
                    if (slotCounters[slot] >= slotLimits[slot] || slotCounters[slot] == 0) {
                        break;
                    }
                    int first = 0;
                    int second = 0;
                    unpauseTimer(spawnEffect(250, 78, false));
                    setHidden(38, true);
                    break;
                }
            case 39:
                // Because && binds tighter than ||, save flag bit 1 alone is enough to make the
                // jump. Frame 8 then becomes 11.
                if (slotCounters[slot] == 8 && (instance.baseState == 22 && ((saveFlags & 2) != 0 || (saveFlags & 1) != 0) || instance.baseState == 16 && (saveFlags & 4) != 0 || (saveFlags & 1) != 0)) {
                    slotCounters[slot] += 3;
                }
                if (slotCounters[slot] == 7 && instance.nextStage == 9) {
                    slotCounters[slot]++;
                }
                break;
            case 42:
                {
                    if (slotCounters[slot] >= slotLimits[slot]) {
                        break;
                    }
                    // Difficulties 0 and 2 skip frame 2, and difficulty 1 skips frame 1. A skip
                    // can push the counter to the limit.
                    if ((difficulty == 0 || difficulty == 2) && slotCounters[slot] == 2) {
                        slotCounters[slot]++;
                    }
                    if (difficulty == 1 && slotCounters[slot] == 1) {
                        slotCounters[slot]++;
                    }
                    UiElement[] sprites = ResourceCache.getSprites(42, slotCounters[slot]);
                    for (int i = 0; i < sprites.length; i++) {
                        if (((UiElement) sprites[i]).type == 3) {
                            ResourceCache.pendingBounds = bonusFont;
                            ResourceCache.pendingSize = 3;
                            ResourceCache.pendingFlag = 0;
                            // Text ids start at 80 for frame 3. For example, frame 5 gives text
                            // 82.
                            sprites[i].setTextId(80 + (slotCounters[slot] - 3));
                        }
                    }
                    unpauseTimer(spawnEffect(columnOffsets[slotCounters[slot]], 79, false));
                    setHidden(42, true);
                    break;
                }
            case 43:
                {
                    if (slotCounters[slot] >= slotLimits[slot]) {
                        break;
                    }
                    // Skipped frames per difficulty: 0 goes 2→4, 1 goes 1→2 and 3→4, and 2 goes
                    // 1→3.
                    if (difficulty == 0 && slotCounters[slot] == 2) {
                        slotCounters[slot] += 2;
                    }
                    if (difficulty == 1 && (slotCounters[slot] == 1 || slotCounters[slot] == 3)) {
                        slotCounters[slot]++;
                    }
                    if (difficulty == 2 && slotCounters[slot] == 1) {
                        slotCounters[slot] += 2;
                    }
                    UiElement[] sprites = ResourceCache.getSprites(43, slotCounters[slot]);
                    for (int i = 0; i < sprites.length; i++) {
                        if (((UiElement) sprites[i]).type == 3) {
                            ResourceCache.pendingBounds = itemSink;
                            ResourceCache.pendingSize = 3;
                            ResourceCache.pendingFlag = 2;
                            ResourceCache.pendingImageId = 73;
                        }
                    }
                    unpauseTimer(spawnEffect(effectIdsE[slotCounters[slot]], 80, false));
                    setHidden(43, true);
                    break;
                }
            default:
                break;
        }
        // This is the end of the strip: forward play reached the limit, or reverse play went below
        // 0. When there is no reset frame (-10), the slot's action runs and -10 is returned, so
        // updateSlots does not rebuild its cards. Otherwise the counter jumps to the reset frame.
        if (slotCounters[slot] >= slotLimits[slot] || slotCounters[slot] < 0) {
            if (slotResets[slot] == -10) {
                performSlotAction(boardIds[slot], slotCounters[slot]);
                return -10;
            }
            slotCounters[slot] = slotResets[slot];
        }
        return 0;
    }

    /**
     * Frees every slot and stops the timers of the first boardCount slots. A handle of -10 has no
     * timer.
     */
    public static final void clearAllSlots() {
        for (int i = 0; i < 20; i++) {
            slotIds[i] = -10;
            boardIds[i] = -10;
        }
        for (int i = 0; i < boardCount; i++) {
            boardCards[i] = null;
            if (slotHandles[i] >= 0) {
                stopTimer(slotHandles[i]);
            }
        }
        boardCount = 0;
        endY = 0;
        for (int i = 0; i < slotX.length; i++) {
            short[] slotXs = slotX;
            slotY[i] = 0;
            slotXs[i] = 0;
        }
    }

    /**
     * Assumes boardCount is above 0 and that the last slot sits at index boardCount-1.
     */
    public static final void removeLastSlot() {
        boardCount--;
        ElementRegistry.elementCounts[boardCount] = 0;
        slotIds[boardCount] = -10;
        boardIds[boardCount] = -10;
        boardCards[boardCount] = null;
        if (slotHandles[boardCount] >= 0) {
            stopTimer(slotHandles[boardCount]);
        }
    }

    public static final void moveSlot(int id, short x, short y) {
        int slot;
        // A locked group neither moves nor records a new position.
        if (isGroupLocked(slot = findSlot(id))) {
            return;
        }
        // An id not yet on the board stores its position at index boardCount. This lets a position
        // be set before the addSlot that will claim that index.
        if (slot < 0) {
            slot = boardCount;
        } else {
            for (int i = 0; i < boardCards[slot].length; i++) {
                if (boardCards[slot][i] != null) {
                    // Cards move by the difference from the stored position. For example, going
                    // from x 10 to x 30 moves them by 20. slotX and slotY must therefore match
                    // where the cards currently are.
                    boardCards[slot][i].moveBy(x - slotX[slot], y - slotY[slot]);
                }
            }
            resetGroup(slot);
        }
        slotX[slot] = x;
        slotY[slot] = y;
    }

    private static final void handleSlotKey(int id) {
        int slot = findSlot(id);
        switch (id) {
            case 1:
                if (instance.menuIndex == 2) {
                    ElementRegistry.fixedElements[0].setVisible(false);
                } else if (instance.menuIndex == 0) {
                    ElementRegistry.fixedElements[0].setVisible(false);
                }
                // When a forward slot is back at frame 0, lastSlot steps back, wrapping to the
                // last menu entry, and the strip restarts at frame 4.
                if (!isSlotVisible(slot) && slotCounters[slot] == 0) {
                    instance.lastSlot--;
                    if (instance.lastSlot == -1) {
                        instance.lastSlot = instance.activeMenu.length - 1;
                    }
                    slotCounters[slot] = 4;
                }
                break;
            case 4:
            case 5:
                // On screen 23, ids 4 and 5 only play a sound.
                if (((BaseCanvas) instance).screenState == 23) {
                    SoundPlayer.play(5, true, 1);
                    return;
                }
                break;
            case 23:
                return;
            case 33:
            case 1033:
                return;
            default:
                break;
        }
    }

    private static final void performSlotAction(int id, short value) {
        int key = id;
        // Codes 6 through 19 share one action. Ids 1035 and 2035 fold to 35.
        if (id >= 6 && key <= 19) {
            key = 6;
        }
        if (key % 1000 == 35) {
            key %= 1000;
        }
        try {
            int slot = findSlot(id);
            switch (key) {
                case 1:
                    if (isSlotVisible(slot)) {
                        instance.lastSlot++;
                        if (instance.lastSlot == instance.activeMenu.length) {
                            instance.lastSlot = 0;
                        }
                        setHidden(id, true);
                        slotCounters[slot] = 0;
                        // The three menu labels show the entries after, at and before lastSlot,
                        // wrapping around. With 6 entries and lastSlot 5, next is 0 and prev is 4.
                        // Entry 94 is shown with text 93.
                        int next = (instance.lastSlot + 1) % instance.activeMenu.length;
                        int cur = instance.lastSlot;
                        int prev;
                        if (instance.lastSlot == 0) {
                            prev = instance.activeMenu.length - 1;
                        } else {
                            prev = instance.lastSlot - 1;
                        }
                        boardCards[slot] = buildCommands(id, slot, slotCounters[slot]);
                        boardCards[slot][ElementRegistry.menuLayout[0][1]].setTextId(instance.activeMenu[next]);
                        boardCards[slot][ElementRegistry.menuLayout[1][1]].setTextId(instance.activeMenu[cur] - (instance.activeMenu[cur] == 94 ? 1 : 0));
                        boardCards[slot][ElementRegistry.menuLayout[2][1]].setTextId(instance.activeMenu[prev]);
                        ElementRegistry.elementAt(0).textId = -10;
                        ElementRegistry.elementAt(1).textId = -10;
                        ElementRegistry.elementAt(2).textId = -10;
                        break;
                    }
                    slotCounters[slot] = 0;
                    setHidden(id, true);
                    break;
                case 3:
                    instance.setMode((byte) 5);
                    break;
                case 4:
                case 5:
                case 40:
                    switch (((BaseCanvas) instance).screenState) {
                        case 7:
                        case 26:
                            slotCounters[slot] = 0;
                            if (!paused) {
                                setHidden(id, true);
                                ElementRegistry.invalidate(1);
                                ElementRegistry.invalidate(41);
                                break;
                            }
                            if (((BaseCanvas) instance).screenState == 26) {
                            }
                            break;
                        default:
                            // Stage 5 is entered through setMode. Every other stage goes through
                            // enterScreen.
                            if (instance.nextStage == 5) {
                                instance.setMode(instance.nextStage);
                                break;
                            }
                            instance.enterScreen(instance.nextStage);
                            break;
                    }
                    break;
                case 6:
                    // Mode 2 slots take no action here. Other modes detach their type-0, image-14
                    // elements and park on the last frame, hidden.
                    if (getSlotMode(id) != 2) {
                        for (int i = 0; i < ElementRegistry.elementCounts[slot]; i++) {
                            UiElement item;
                            if (((UiElement) (item = boardSink.getElement(slot, i))).type == 0 && item.imageIndex == 14) {
                                item.visible = true;
                                boardSink.detachElement(slot, i);
                            }
                        }
                        if (getSlotMode(id) == 0) {
                            // Mode 0 also adds one label per character of labelText, placed on
                            // registry elements from index 3 onward.
                            for (int i = 0; i < labelLength; i++) {
                                UiElement item = labelTemplate.createLabel(ElementRegistry.elementAt(i + 3), (byte) ElementRegistry.labelStyle, labelText.substring(i, i + 1), 2);
                                boardSink.appendElement(item);
                            }
                        }
                        setHidden(25, false);
                        unpauseTimer(spawnEffect(500, 62, false));
                        slotCounters[slot] = (short) (slotLimits[slot] - 1);
                        setHidden(id, true);
                    }
                    break;
                case 25:
                    setHidden(id, true);
                    if (getSlotMode(id) == 0) {
                        setSlotFlag(59);
                    }
                    break;
                case 27:
                    {
                        int i;
                        // The first labelLength-1 characters go on the fixed elements. The last
                        // character goes on the slot's first type-0, image-14 element.
                        for (i = 0; i < labelLength - 1; i++) {
                            UiElement item = labelTemplate.createLabel(ElementRegistry.fixedElements[i], (byte) ElementRegistry.labelStyle, labelText.substring(i, i + 1), 2);
                            boardSink.appendElement(item);
                        }
                        for (int n = 0; n < ElementRegistry.elementCounts[slot]; n++) {
                            if (ElementRegistry.elements[slot][n].type == 0 && ElementRegistry.elements[slot][n].imageIndex == 14) {
                                UiElement item = labelTemplate.createLabel(ElementRegistry.elements[slot][n], (byte) ElementRegistry.labelStyle, labelText.substring(i, i + 1), 2);
                                boardSink.appendElement(item);
                                break;
                            }
                        }
                        setHidden(25, false);
                        unpauseTimer(spawnEffect(500, 62, false));
                        slotCounters[slot] = (short) (slotLimits[slot] - 1);
                        setHidden(id, true);
                        break;
                    }
                case 28:
                case 29:
                case 30:
                case 31:
                    {
                        for (int i = 0; i < ElementRegistry.elementCounts[slot]; i++) {
                            if (ElementRegistry.elements[slot][i].imageIndex == 73) {
                                boardSink.detachElement(slot, i);
                            }
                        }
                        for (int i = 0; i < ElementRegistry.elementCounts[slot]; i++) {
                            if (ElementRegistry.elements[slot][i].imageIndex == 53) {
                                boardSink.detachElement(slot, i);
                            }
                        }
                        // This also clears the type-0, image-21 elements from the slot of board id
                        // 34.
                        int otherSlot = findSlot(34);
                        for (int i = 0; i < ElementRegistry.elementCounts[otherSlot]; i++) {
                            if (ElementRegistry.elements[otherSlot][i].type == 0 && ElementRegistry.elements[otherSlot][i].imageIndex == 21) {
                                boardSink.detachElement(otherSlot, i);
                            }
                        }
                        cursorPos = 0;
                        cursorPos2 = 0;
                        busy2 = false;
                        slotCounters[slot] = (short) (slotLimits[slot] - 1);
                        setHidden(id, true);
                        setHidden(25, false);
                        break;
                    }
                case 33:
                case 1033:
                    handleSlotTap(id, key, value, slot);
                    break;
                case 38:
                    instance.enterScreen((byte) 4);
                    break;
                case 39:
                    ResourceCache.resetPending();
                    instance.enterScreen(instance.nextStage);
                    break;
                case 41:
                    break;
                case 42:
                    // Each end reason stores 72 in a different static field before it opens screen
                    // 15, 20 or 30.
                    switch (endReason) {
                        case 1:
                            lastPressedKey = 72;
                            instance.enterScreen((byte) 15);
                            break;
                        case 2:
                            lastScreenId = 72;
                            instance.enterScreen((byte) 20);
                            break;
                        case 3:
                            buttonFocus = 72;
                            instance.enterScreen((byte) 30);
                            break;
                        default:
                            break;
                    }
                    break;
                case 43:
                    instance.enterScreen((byte) 34);
                    break;
                default:
                    slotCounters[slot] = 0;
                    setHidden(id, true);
                    break;
            }
            return;
        } catch (Exception error) {
            error.printStackTrace();
            return;
        }
    }

    /**
     * Takes a slot index, not a board id. It returns true while the slot plays forward.
     */
    private static final boolean isSlotVisible(int id) {
        if ((pausedMask & 1 << id) == 0) {
            return true;
        }
        return false;
    }
    public static boolean paused;
    public static final Hashtable[] glyphMaps;
    private static byte[][][] glyphData;
    public static RecordStore recordStore;
    public static byte saveFlags;
    public static ElementRegistry boardSink;
    public static ResourceCache currentScreen;
    public static Toolkit instance;
}
