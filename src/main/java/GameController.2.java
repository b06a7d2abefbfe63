import javax.microedition.lcdui.Display;

public final class GameController extends StateController {

    private static int[][] slotCells = new int[20][5];
    private static boolean[] slotActive2 = new boolean[20];
    private static boolean[] slotDone = new boolean[20];
    private static int frameCounter;
    private static int frameCount;
    public static final int[] firstLetterBonus;
    public static final int[] pointTable;
    public static boolean active;
    public static int baseScore;
    public static int hintsUsed;
    public static byte lastChoice;
    public static int labelLength;
    public static int[] counters;
    public static int[] cardSlots;
    public static boolean[] keyHeld;
    public static int cardCount;
    public static byte stage;
    public static int roundNumber;
    public static int[][] cardIndex;
    public static int firstPick;
    public static int lives;
    public static final int[] costTable;
    public static byte saveFlags;
    public static short[] slotCounters;
    public static int cooldown;
    public static UiElement builder;
    public static ElementRegistry battlefield;
    public static final Rect defaultRect;
    public int[] menuItemsA = {12, 15, 16, 14, 13};
    public int[] keyCodes = {12, 15, 16, 14, 94, 13};
    public int lastSlot;
    public static boolean paused;
    public static byte buttonHeld;
    public static int animMode;
    public static byte endReason;
    public byte baseState;
    public int comboCount;
    public int animationTimer;
    private int cardIndexTemp;
    public static int lastPressedKey;
    private int[] digits;
    public int animStep;
    public byte nextStage;
    public int cursor;
    public static int lastScreenId;
    public static int buttonFocus;
    public int clipTop;
    public UiElement[] gameCardStack;
    public short[][] boardCoords;
    public int boardOffsetX;
    public int boardOffsetY;
    public int barOffset;
    public int barPercent;
    public int alphaLevel;

    public final void processInput() {
        if (slotCounters[findSlot(42)] == 6 && !paused) {
            configureSprites(1, 65, 7, 66);
            setDisplayNumber(65);
        }
        if (isSlotFlagged(79)) {
            setHidden(42, false);
        }
        updateSlots();
        if (isSlotFlagged(65)) {
            if (paused) {
                endReview();
                startAnimation((byte) 7);
            } else {
                animMode = 0;
                // An endReason outside 1 to 3 starts no animation. Each case stores 72 in a
                // different static.
                switch (endReason) {
                    case 1:
                        lastPressedKey = 72;
                        startAnimation((byte) 15);
                        break;
                    case 2:
                        lastScreenId = 72;
                        startAnimation((byte) 20);
                        break;
                    case 3:
                        buttonFocus = 72;
                        startAnimation((byte) 30);
                        break;
                }
            }
        }
        if (isSlotFlagged(66)) {
            if (paused) {
                endReview();
            } else {
                startReview();
            }
        }
        ElementRegistry.repaint = true;
    }

    public final void startLevel2() {
        stopAllTimers();
        battlefield.clear();
        clearAllSlots();
        // The sound only starts when the current displayable is shown.
        if (Display.getDisplay(CMIDlet.instance).getCurrent().isShown()) {
            SoundPlayer.play(8, true, 1);
        }
        scheduleScreen(43, 200, -1);
        configureSprites(91, 65, 7, 66);
        setDisplayNumber(65);
    }

    public final void processTurn() {
        if (isSlotFlagged(80)) {
            setHidden(43, false);
        }
        updateSlots();
        if (isSlotFlagged(65)) {
            startAnimation((byte) 34);
        }
        if (isSlotFlagged(66)) {
            if (paused) {
                endReview();
            } else {
                startReview();
            }
        }
        ElementRegistry.repaint = true;
    }

    public final void openMenu() {
        enterState(76, 1, (byte) 5, -1, (byte) 5, 3);
    }

    public final void resumeGame() {
        paused = false;
        resetAfterPause();
    }

    public final void moveGroups() {
        if (!isSlotFlagged(67)) {
            return;
        }
        int newDx = 0;
        int newDy = 0;
        int oldDx = 0;
        int oldDy = 0;
        if (clipTop != -1) {
            if (clipTop > 0 && clipTop < 4) oldDx = 1;
            else if (clipTop > 4) oldDx = -1;
            if (clipTop > 2 && clipTop < 6) oldDy = 1;
            else if (clipTop > 6 && clipTop < 2) oldDy = -1;
        }
        // Advances the phase by 3 mod 8, so from 0 it visits 3, 6, 1, 4, 7, 2, 5 and back to 0. A
        // clipTop of -1 counts as a zero old offset and steps to 2.
        clipTop = (clipTop + 3) % 8;
        if (clipTop > 0 && clipTop < 4) newDx = 1;
        else if (clipTop > 4) newDx = -1;
        if (clipTop > 2 && clipTop < 6) newDy = 1;
        else if (clipTop > 6 && clipTop < 2) newDy = -1;
        int layer = findSlot(25);
        for (int i = 0; i < ElementRegistry.layers[layer].length; i++) {
            if (ElementRegistry.layers[layer][i] != null) {
                // Moves by the difference between the new and old offsets, so the layer never
                // drifts more than one pixel from where it started. For example, going from phase
                // 3 (dx 1, dy 1) to phase 6 (dx -1, dy 0) moves it by (-2, -1).
                ElementRegistry.layers[layer][i].moveSilently(newDx - oldDx, newDy - oldDy);
            }
        }
    }

    public final void allocateSlots() {
        // Capacity is twice labelLength. Units added beyond it are not tracked.
        gameCardStack = new UiElement[labelLength * 2];
        boardCoords = new short[2][labelLength * 2];
        boardOffsetX = 0;
        // The value from spawnEffect is kept in boardOffsetY and handed to unpauseTimer.
        // boardOffsetX is reset to 0 so the step phase starts fresh.
        boardOffsetY = spawnEffect(50, 69, true);
        unpauseTimer(boardOffsetY);
    }

    public final void allocateOneSlot() {
        gameCardStack = new UiElement[1];
        boardCoords = new short[2][1];
        boardOffsetX = 0;
        boardOffsetY = spawnEffect(50, 69, true);
        unpauseTimer(boardOffsetY);
    }

    public final void allocateFourSlots() {
        gameCardStack = new UiElement[4];
        boardCoords = new short[2][4];
        boardOffsetX = 0;
        boardOffsetY = spawnEffect(50, 69, true);
        unpauseTimer(boardOffsetY);
    }

    /**
     * Takes the first free slot and records the unit's current position as its origin. When every
     * slot is taken, the unit is not tracked.
     */
    public final void addUnit(UiElement unit) {
        for (int i = 0; i < gameCardStack.length; i++) {
            if (gameCardStack[i] == null) {
                boardCoords[0][i] = (short) unit.bounds.x;
                boardCoords[1][i] = (short) unit.bounds.y;
                gameCardStack[i] = unit;
                return;
            }
        }
    }

    public final void removeUnit(UiElement unit) {
        for (int i = 0; i < gameCardStack.length; i++) {
            // A null unit clears every slot and passes each held unit its recorded origin.
            // Otherwise only the first matching slot is released.
            if (unit == null) {
                if (gameCardStack[i] != null) {
                    gameCardStack[i].moveBy(boardCoords[0][i], boardCoords[1][i]);
                }
                gameCardStack[i] = null;
            } else if (gameCardStack[i] == unit) {
                gameCardStack[i] = null;
                unit.nudgeBy(boardCoords[0][i], boardCoords[1][i]);
                return;
            }
        }
    }

    public final void stepUnits() {
        if (isSlotFlagged(69)) {
            int dx = 0;
            int dy = 0;
            // steps through eight offset positions around each unit's stored origin
            boardOffsetX = (boardOffsetX + 3) % 8;
            // Phase 1 to 3 gives dx 1 and phase 5 to 7 gives dx -1. Phase 3 to 5 gives dy 1. Phase
            // 3, for instance, places each unit at its origin plus (1, 1).
            if (boardOffsetX > 0 && boardOffsetX < 4) dx = 1;
            else if (boardOffsetX > 4) dx = -1;
            if (boardOffsetX > 2 && boardOffsetX < 6) dy = 1;
            else if (boardOffsetX > 6 && boardOffsetX < 2) dy = -1;
            for (int i = 0; i < gameCardStack.length; i++) {
                if (gameCardStack[i] != null) {
                    // Places each unit relative to its recorded origin rather than its current
                    // position, so repeated steps do not accumulate.
                    gameCardStack[i].nudgeBy(boardCoords[0][i] + dx, boardCoords[1][i] + dy);
                }
            }
        }
    }

    public final void setMode(byte held) {
        buttonHeld = held;
        startAnimation((byte) 27);
    }

    public final void beginRound() {
        stopAllTimers();
        restoreMenuState();
        comboCount = ResourceCache.selectAllIndices(buttonHeld);
        // In state 21 the first two elements are raised and the top stack entry stops animating.
        if (super.state == 21) {
            ElementRegistry.element(0).zOrder++;
            ElementRegistry.element(1).zOrder++;
            ElementRegistry.stack[ElementRegistry.stackSize - 1].setAnimating(false);
        }
        if (Flags.debugMode) {
            // Forces a fixed step count, so the bar still advances on each loadSection call.
            comboCount = 99;
        }
        scheduleScreen(36, 0, -1);
        barOffset = ElementRegistry.element(battlefield.currentIndex()).bounds.x;
        barPercent = 0;
        alphaLevel = 0;
        configureSprites(-2, -1, -2, -1);
        setDisplayNumber(-1);
    }

    public final void advanceProgress() {
        if (Flags.debugMode) {
            if (ResourceCache.hasRemaining(2)) {
                ResourceCache.loadSection((byte) 2);
                UiElement unit = ElementRegistry.element(battlefield.currentIndex());
                alphaLevel++;
                // comboCount must be nonzero or this division throws. With alphaLevel 1 and
                // comboCount 4, barPercent is 25.
                barPercent = alphaLevel * 100 / comboCount;
                // Moves x from barOffset toward 32 in proportion to barPercent. With barOffset 8
                // and barPercent 25, x is (32 - 8) * 25 / 100 + 8 = 14.
                unit.nudgeBy((32 - barOffset) * barPercent / 100 + barOffset, unit.bounds.y);
                return;
            }
            startAnimation(buttonHeld);
            return;
        }
        if (ResourceCache.preloadNext()) {
            UiElement unit = ElementRegistry.element(battlefield.currentIndex());
            alphaLevel++;
            barPercent = alphaLevel * 100 / comboCount;
            unit.nudgeBy((32 - barOffset) * barPercent / 100 + barOffset, unit.bounds.y);
            return;
        }
        Flags.loadComplete = true;
        startAnimation(buttonHeld);
    }

    public final void startIntro() {
        stopAllTimers();
        battlefield.clear();
        clearAllSlots();
        scheduleScreen(38, 200, -1);
        setHidden(38, true);
        ElementRegistry.menuState = 1;
        configureSprites(1, 65, -2, -1);
        setDisplayNumber(65);
    }

    public final void handleSelection() {
        if (!Flags.suspended && !Flags.interrupted) {
            Flags.loadComplete = false;
            if (isSlotFlagged(78)) {
                setHidden(38, false);
            }
            // Slot 65 with a zero counter returns early, skipping updateSlots and the repaint.
            if (isSlotFlagged(65) && slotCounters[findSlot(38)] == 0) {
                SoundPlayer.play(0, true, 1);
                setHidden(38, false);
                configureSprites(-2, -1, 91, 66);
                setDisplayNumber(-1);
                return;
            }
            if (isSlotFlagged(66) && slotCounters[findSlot(38)] > 0) {
                ElementRegistry.menuState = -1;
                setMode((byte) 4);
            }
            if (isSlotFlagged(59)) {
                ElementRegistry.menuState = -1;
                setMode((byte) 4);
            }
            updateSlots();
            ElementRegistry.repaint = true;
        } else {
            // Suspended or interrupted play goes straight to mode 5.
            setMode((byte) 5);
        }
    }

    public final void spawnUnit() {
        // Drops cached images 98 and 12 and requests garbage collection before image 126 is
        // created.
        ResourceCache.images[98] = null;
        ResourceCache.images[12] = null;
        System.gc();
        stopAllTimers();
        battlefield.clear();
        clearAllSlots();
        ResourceCache.images[12] = null;
        System.gc();
        UiElement unit = builder.createImageItem((short) 0, (short) 0, (short) 126, (byte) 0);
        battlefield.add(unit);
        unpauseTimer(spawnEffect(3000, 59, false));
        configureSprites(-2, -1, -2, -1);
        setDisplayNumber(-1);
    }

    public final void checkKeyPress() {
        if (isSlotFlagged(59) || isSlotFlagged(16) || isSlotFlagged(17) || isSlotFlagged(0) || isSlotFlagged(1) || isSlotFlagged(2) || isSlotFlagged(3) || isSlotFlagged(4) || isSlotFlagged(5) || isSlotFlagged(6) || isSlotFlagged(18) || isSlotFlagged(7) || isSlotFlagged(8) || isSlotFlagged(9)) {
            startAnimation((byte) 28);
        }
    }

    public final void finishSetup() {
        removeLastSlot();
        cooldown = 61;
        if (super.state == 8) {
            scheduleScreen(25, 0, -1);
        }
        switch (baseState) {
            // Each of stages 8, 16 and 22 sets its own bit in saveFlags. Any other baseState
            // leaves saveFlags and nextStage unchanged but still writes the save.
            case 8:
                saveFlags |= 1;
                nextStage = 9;
                break;
            case 16:
                saveFlags |= 2;
                nextStage = 17;
                scheduleScreen(37, 0, -1);
                break;
            case 22:
                saveFlags |= 4;
                nextStage = 23;
                scheduleScreen(37, 0, -1);
                break;
        }
        // Runs after the bit is set, so the completed stage is included in what is written.
        writeSaveData();
        scheduleScreen(39, 150, -1);
        scheduleScreen(25, getScore('O', cardCount, stage, 5000, 15000), -1);
        setHidden(25, true);
        // Frame 6 is shown when another of the three stages was already completed.
        if (baseState == 22 && ((saveFlags & 2) != 0 || (saveFlags & 1) != 0) || baseState == 16 && ((saveFlags & 4) != 0 || (saveFlags & 1) != 0)) {
            setFrame(6, 39);
        }
        if (baseState == 8 && lastChoice == 1) {
            setFrame(11, 39);
        }
        if (baseState == 8 && ((saveFlags & 2) != 0 || (saveFlags & 4) != 0)) {
            setFrame(11, 39);
        }
        configureSprites(1, 65, 7, 66);
        setDisplayNumber(65);
    }

    public final void handleCancel2() {
        if (isSlotFlagged(65)) {
            if (paused) {
                endReview();
                startAnimation((byte) 7);
            } else {
                setHidden(39, false);
            }
        }
        if (isSlotFlagged(66)) {
            if (paused) {
                endReview();
            } else {
                startReview();
            }
        }
        // Slots are updated only when no review is active after the checks above.
        if (!paused) {
            updateSlots();
        }
    }

    public final void beginTurn() {
        ElementRegistry.prepareOverlay();
        // The overlay is built only outside states 1, 2, 3 and 27 and when not paused. Otherwise
        // skipPopup makes runFrame just resume timers.
        if (super.state != 1 && super.state != 2 && super.state != 3 && super.state != 27 && !paused) {
            pushState();
            ElementRegistry.inputEnabled = false;
            Flags.skipPopup = false;
            ResourceCache.resetPending();
            UiElement unit = builder.createImageItem((short) 0, (short) 0, (short) 93, (byte) 0);
            UiElement secondary = builder.createImageItem((short) 0, (short) 0, (short) 94, (byte) 0);
            unit.bounds.set(defaultRect);
            Rect rect = new Rect(unit.bounds);
            // Narrows the text area horizontally and shifts it right by 5 so the label sits inside
            // the image.
            rect.inflate(-15, 0);
            rect.translate(5, 0);
            UiElement label = builder.createText(rect.x, rect.y, rect.width(), rect.height(), (byte) 0, 68, 3);
            // These three adds are the three stack entries that runFrame later clips and removes
            // together.
            battlefield.add(secondary);
            battlefield.add(unit);
            ElementRegistry.refresh = true;
            battlefield.add(label);
            Flags.silent = true;
            configureSprites(67, 65, -1, -1);
            setDisplayNumber(65);
            Flags.silent = false;
            // Hides the menu while the overlay is open. A second call before restoreMenuState
            // would overwrite the saved value.
            saveMenuState();
            Flags.timeoutPending = false;
        } else {
            if (super.state == 3) {
                ((UiElement) ElementRegistry.stack[ElementRegistry.stackSize - 1]).dirty = true;
                ElementRegistry.refresh = true;
            }
            Flags.skipPopup = true;
        }
    }

    public final void runFrame() {
        if (isSlotFlagged(64)) {
            // Remembers that slot 64 fired while the overlay was up, so its 1000 timer can be
            // restarted on close.
            Flags.timeoutPending = true;
        }
        try {
            if (Flags.skipPopup) {
                resumeTimers();
                resetGroup(0);
                getSlotY(super.state);
                return;
            }
            // These states expect at least three entries on the stack. An index error here is
            // caught below.
            if (super.state == 19 || super.state == 14) {
                ((UiElement) ElementRegistry.stack[ElementRegistry.stackSize - 1]).dirty = true;
                ((UiElement) ElementRegistry.stack[ElementRegistry.stackSize - 2]).dirty = true;
                ((UiElement) ElementRegistry.stack[ElementRegistry.stackSize - 3]).dirty = true;
                ElementRegistry.repaint = true;
                ElementRegistry.refresh = true;
            }
            if (isSlotFlagged(65)) {
                ElementRegistry.inputEnabled = true;
                ElementRegistry.closeOverlay();
                // Removes exactly the three entries added in beginTurn.
                if (ElementRegistry.stackSize >= 3) {
                    ElementRegistry.stack[ElementRegistry.stackSize - 1].clipBehindOthers((byte) 56);
                    ElementRegistry.stack[ElementRegistry.stackSize - 2].clipBehindOthers((byte) 56);
                    ElementRegistry.stack[ElementRegistry.stackSize - 3].clipBehindOthers((byte) 56);
                    ElementRegistry.stackSize -= 3;
                }
                // popState runs with silent set and it is cleared right after, as around
                // configureSprites in beginTurn.
                Flags.silent = true;
                popState();
                Flags.silent = false;
                ElementRegistry.repaint = true;
                ElementRegistry.refresh = true;
                ElementRegistry.modal = false;
                Flags.loadComplete = false;
                resumeTimers();
                if (Flags.timeoutPending) {
                    unpauseTimer(spawnEffect(1000, 64, false));
                }
                if (ElementRegistry.currentTrack == 2 || ElementRegistry.currentTrack == 0 || ElementRegistry.currentTrack == 1 && super.state != 12 || ElementRegistry.currentTrack == 6 || ElementRegistry.currentTrack == 11 && super.state != 21) {
                    SoundPlayer.play(ElementRegistry.currentTrack, true, 1);
                }
                getSlotY(super.state);
                restoreMenuState();
            }
        } catch (Exception err) {
            err.printStackTrace();
        }
    }

    public final void saveMenuState() {
        ElementRegistry.savedMenuState = ElementRegistry.menuState;
        ElementRegistry.menuState = -1;
    }

    public final void restoreMenuState() {
        ElementRegistry.menuState = ElementRegistry.savedMenuState;
    }

    public final void nextCombination() {
        // Walks back over trailing -1 entries, setting each to 1. It stops at the first entry that
        // is not -1. If the entry before the current one is 3, the current one becomes 0 instead
        // and the walk ends. For example, [3, -1, -1] becomes [3, 0, 1]. digits must hold at least
        // labelLength entries.
        for (int i = labelLength - 1; i >= 0 && digits[i] == -1; i--) {
            if (i > 0 && digits[i - 1] == 3) {
                digits[i] = 0;
                return;
            }
            digits[i] = 1;
        }
    }

}
