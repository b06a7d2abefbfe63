import com.nokia.mid.sound.Sound;
import java.util.Random;
import javax.microedition.lcdui.Graphics;

public final class Toolkit extends BaseCanvas {
    private static int[][] slotCells = new int[20][5];
    private static boolean[] slotActive2 = new boolean[20];
    public static final int[] bonusLimits;
    public static final int[] baseLengths;
    public static final int[] bonusLengths;
    public static final int[] pointTable;
    public static int score;
    public static boolean fastMode;
    public static String labelText;
    public static int attemptsLeft;
    public static int[] counters;
    public static int[] cardIds;
    public static int[] cardSlots;
    public static boolean[] cardMatchable;
    public static boolean[] keyHeld;
    public static int displayNumber;
    public static int roundNumber;
    public static int[][] cardValues;
    public static short cardTotal;
    public static int cursorPos2;
    public static int firstPick;
    public static int hintCost;
    public static int cursorPos;
    public static int lives;
    public static int attemptsLeft2;
    public static int livesLeft;
    public static int mistakeCount;
    public static boolean busy2;
    private static byte[][][] glyphData;
    public static ElementRegistry boardSink;
    public static ResourceCache currentScreen;
    public static Toolkit instance;
    public static short[] slotCounters;
    public static short[] slotLimits;
    public static short[] slotResets;
    public static byte[] slotActive;
    public static UiElement[][] boardCards;
    public static int boardCount;
    public static boolean dirty;
    private static final long[] recordTimes;
    private static long[] recordScores;
    public static UiElement builder;
    public static ElementRegistry battlefield;
    public ResourceCache assetLoader = null;
    public static final Rect defaultRect;
    public static final Rect borderTemplate;
    public int[] keyCodes = { 12, 15, 16, 14, 94, 13 };
    public static boolean muteAll;
    public static int refreshCount;
    public int lastSlot;
    public static boolean animating2;
    public byte baseState;
    public int flashTimer;
    public int lastAction;
    public int bonusTimer;
    public int comboCount;
    public int animationTimer;
    public static UiElement dragCard;
    private boolean dragging;
    public UiElement[] cardStack;
    private boolean cardMatched;
    private boolean animating3;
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
    private boolean busy3;
    public boolean bonusReady;
    public boolean allMatched;
    public int anchor;
    public int anchorAlt;
    public boolean buttonPressed;
    public int clipLeft;
    public static Sound clickSound;
    public static int soundState;
    public static int soundLevel;

    /**
     * Rewrites the three menu rows of a slot. Code -10 rebuilds them from the stored menu choice.
     * Other codes copy rows from boardCards[index]; a hidden slot with code 3 shows the entries
     * around lastSlot instead.
     */
    public static final void refreshSlots(UiElement[] elements, int slot, int code, int index) {
        if (code == -10) {
            // Choices deeper than the current menu level are zeroed so they are not read later.
            instance.lastSlot = instance.menuChoices[instance.menuIndex];
            for (int k = instance.menuIndex + 1; k < instance.menuChoices.length; k++) {
                instance.menuChoices[k] = 0;
            }
            // Rows are filled walking backwards from lastSlot+1, wrapping at both ends. With 5
            // entries and lastSlot 4, the rows use entries 0, 4, 3.
            int next = instance.lastSlot + 1;
            for (int n = 0; n < elements.length; n++) {
                if (((UiElement)elements[n]).type == 3) {
                    elements[n].pendingRemoval = true;
                    if (next >= instance.activeMenu.length) {
                        next = 0;
                    }
                    if (next < 0) {
                        next = instance.activeMenu.length - 1;
                    }
                    // Only the row holding lastSlot gets font 11; every other row gets font 10.
                    elements[n].fontId = (next != instance.lastSlot) ? 10 : 11;
                    // On the selected row a menu id of 94 is shown as 93.
                    if (instance.activeMenu[next] == 94 && next == instance.lastSlot) {
                        elements[n].setTextId(instance.activeMenu[next] - 1);
                    }
                    else {
                        elements[n].setTextId(instance.activeMenu[next]);
                    }
                    --next;
                }
            }
            setHidden(slot, true);
        }
        else if (isSlotVisible(index)) {
            if (code == 0) {
                elements[ElementRegistry.slotIndex[0][1]].setTextId(boardCards[index][ElementRegistry.slotIndex[0][1]].textId);
                elements[ElementRegistry.slotIndex[1][1]].fontId = 11;
                elements[ElementRegistry.slotIndex[1][1]].setTextId(boardCards[index][ElementRegistry.slotIndex[1][1]].textId);
                elements[ElementRegistry.slotIndex[2][1]].setTextId(boardCards[index][ElementRegistry.slotIndex[2][1]].textId);
            }
            else {
                elements[ElementRegistry.slotIndex[0][1]].setTextId(boardCards[index][ElementRegistry.slotIndex[0][1]].textId);
                // Here a row id of 93 is shown as 94, the reverse of hidden case 0 below.
                elements[ElementRegistry.slotIndex[1][1]].setTextId(boardCards[index][ElementRegistry.slotIndex[1][1]].textId + ((boardCards[index][ElementRegistry.slotIndex[1][1]].textId == 93) ? 1 : 0));
                elements[ElementRegistry.slotIndex[2][1]].setTextId(boardCards[index][ElementRegistry.slotIndex[2][1]].textId);
            }
        }
        else {
            switch (code) {
                case 0: {
                    elements[ElementRegistry.slotIndex[0][1]].fontId = 10;
                    elements[ElementRegistry.slotIndex[0][1]].setTextId(boardCards[index][ElementRegistry.slotIndex[0][1]].textId);
                    elements[ElementRegistry.slotIndex[1][1]].fontId = 11;
                    elements[ElementRegistry.slotIndex[1][1]].setTextId(boardCards[index][ElementRegistry.slotIndex[1][1]].textId - ((boardCards[index][ElementRegistry.slotIndex[1][1]].textId == 94) ? 1 : 0));
                    elements[ElementRegistry.slotIndex[2][1]].setTextId(boardCards[index][ElementRegistry.slotIndex[2][1]].textId);
                    ElementRegistry.elementAt(0).textId = -10;
                    ElementRegistry.elementAt(1).textId = -10;
                    ElementRegistry.elementAt(2).textId = -10;
                    break;
                }
                case 3: {
                    // Three rows centred on lastSlot, with wrap. With 5 entries and lastSlot 0
                    // they show entries 1, 0, 4.
                    int next = (instance.lastSlot + 1) % instance.activeMenu.length;
                    int current = instance.lastSlot;
                    int prev = (instance.lastSlot == 0) ? (instance.activeMenu.length - 1) : (instance.lastSlot - 1);
                    elements[ElementRegistry.slotIndex[0][1]].fontId = 11;
                    elements[ElementRegistry.slotIndex[0][1]].setTextId(instance.activeMenu[next]);
                    elements[ElementRegistry.slotIndex[1][1]].setTextId(instance.activeMenu[current]);
                    elements[ElementRegistry.slotIndex[2][1]].setTextId(instance.activeMenu[prev]);
                    ElementRegistry.elementAt(0).textId = -10;
                    ElementRegistry.elementAt(1).textId = -10;
                    ElementRegistry.elementAt(2).textId = -10;
                    break;
                }
                default: {
                    elements[ElementRegistry.slotIndex[0][1]].setTextId(boardCards[index][ElementRegistry.slotIndex[0][1]].textId);
                    elements[ElementRegistry.slotIndex[1][1]].setTextId(boardCards[index][ElementRegistry.slotIndex[1][1]].textId);
                    elements[ElementRegistry.slotIndex[2][1]].setTextId(boardCards[index][ElementRegistry.slotIndex[2][1]].textId);
                    break;
                }
            }
        }
    }

    /**
     * Steps the card image shown in a slot. Code -10 resets to the first card. Other codes compare
     * the slot counter with its range, and on a wrap move logoX to the next card whose keyHeld
     * entry is false.
     */
    public static final void stepSlotSelection(UiElement[] elements, int slot, int code, int index) {
        if (code == -10) {
            // The reset value is the last counter position, where mode 1 restarts.
            slotResets[index] = (short)(slotLimits[index] - 1);
            instance.logoX = 0;
            for (int k = 0; k < elements.length; ++k) {
                if (elements[k].imageIndex == 25) {
                    final Rect rect2;
                    // rect and rect2 are the same object, so both names edit one Rect, which then
                    // becomes sprite 1's bounds.
                    final Rect rect = rect2 = new Rect(elements[k].bounds);
                    // Starts right of the slot, shifted by the width of displayNumber drawn in
                    // font 7.
                    rect2.left = rect.right + getStringWidth(new StringBuffer().append("").append(Toolkit.displayNumber).toString(), 7);
                    rect.bottom = rect.top + getFontLineHeight(7) + 2;
                    rect.assignFrom(elements[k].bounds, false);
                    ElementRegistry.sprites[1].bounds = rect;
                }
                else if (elements[k].imageIndex == 26) {
                    elements[k].clipToGlobal = true;
                    // Card images start at index 26, so card id 3 shows image 29.
                    elements[k].imageIndex = (short)(cardIds[0] + 26);
                    elements[k].fitToImage();
                }
            }
        }
        else {
            slotActive[index] = 1;
            // hintCount 0 and 2 make the slot inactive and 1 makes it active; any other value
            // leaves it as it was.
            if (instance.hintCount == 0 || instance.hintCount == 2) {
                setActive(slot, false);
            }
            else if (instance.hintCount == 1) {
                setActive(slot, true);
            }
            // At counter 8 the slot is retired: it gets state 3 and slot 25 is shown. The last
            // element of type 0 with image 26 becomes hintCard.
            if (slotCounters[index] == 8) {
                setHidden(slot, true);
                slotActive[index] = 3;
                setHidden(25, false);
                for (int k = 0; k < elements.length; ++k) {
                    if (((UiElement)elements[k]).type == 0 && elements[k].imageIndex == 26) {
                        instance.hintCard = elements[k];
                    }
                }
            }
            // A wrap happens when mode 1 is at 0, or any other mode is at limit-1. The resets
            // below match this: mode 1 restarts at slotResets and the other modes restart at 0.
            if ((instance.hintCount == 1 || slotCounters[index] != slotLimits[index] - 1) && (instance.hintCount != 1 || slotCounters[index] != 0)) {
                for (int k = 0; k < elements.length; ++k) {
                    if (elements[k].imageIndex == 26) {
                        elements[k].clipToGlobal = true;
                        elements[k].imageIndex = (short)(cardIds[instance.logoX] + 26);
                        elements[k].fitToImage();
                    }
                    else if (((UiElement)elements[k]).type == 3) {
                        elements[k].fontId = 7;
                        elements[k].setText(new StringBuffer().append("").append(Toolkit.displayNumber).toString());
                    }
                }
            }
            else {
                // Reached the end of the range: wrap around to the next selectable card
                UiElement.globalClip = new Rect(Toolkit.borderTemplate);
                switch (instance.hintCount) {
                    case 0:
                    case 2: {
                        slotCounters[index] = 0;
                        // Steps backwards through cardIds, skipping held entries. At least one
                        // keyHeld entry must be false or this loop does not end.
                        do {
                            --instance.logoX;
                            if (instance.logoX < 0) {
                                instance.logoX = Toolkit.cardIds.length - 1;
                            }
                        } while (Toolkit.keyHeld[instance.logoX]);
                        break;
                    }
                    case 1: {
                        slotCounters[index] = slotResets[index];
                        // Same search, forwards.
                        do {
                            ++instance.logoX;
                            if (instance.logoX > Toolkit.cardIds.length - 1) {
                                instance.logoX = 0;
                            }
                        } while (Toolkit.keyHeld[instance.logoX]);
                        break;
                    }
                }
                for (int k = 0; k < elements.length; ++k) {
                    if (elements[k].imageIndex == 26) {
                        elements[k].clipToGlobal = true;
                        elements[k].imageIndex = (short)(cardIds[instance.logoX] + 26);
                        elements[k].fitToImage();
                    }
                    else {
                        // After a wrap, only the card image keeps the global clip.
                        elements[k].clipToGlobal = false;
                        if (((UiElement)elements[k]).type == 3) {
                            elements[k].fontId = 7;
                            elements[k].setText(new StringBuffer().append("").append(Toolkit.displayNumber).toString());
                        }
                    }
                }
            }
        }
    }

    /**
     * Resolves a timed slot. While the slot is visible, the counter is forced to its last value
     * and the tap is answered at once. Once it is hidden, code 1033 scores or penalises the pair
     * firstPick/hintCost, and the slot is then parked.
     */
    public static final void handleSlotTap(int slot, int code, int extra, int index) {
        if (isSlotVisible(index)) {
            slotCounters[index] = (short)(slotLimits[index] - 1);
            if (code == 1033) {
                unpauseTimer(spawnEffect(1000, 64, false));
                if (getCardValue(firstPick) == getCardValue(hintCost)) {
                    instance.bonusReady = true;
                    instance.anchor = spawnEffect(100, 45, true);
                    unpauseTimer(instance.anchor);
                    instance.anchorAlt = 0;
                }
                else {
                    if (soundLevel > 0) {
                        // Other playback is stopped unless clickSound exists, reports state 0, and
                        // soundState is 1, 2 or 6.
                        if (clickSound == null || clickSound.getState() != 0 || (soundState != 2 && soundState != 1 && soundState != 6)) {
                            SoundPlayer.stopAll();
                        }
                        SoundPlayer.play(13, true, 1);
                    }
                    int slotA = findSlot(33);
                    int slotB = findSlot(1033);
                    // The loop runs over slot 33's layer length, so slot 1033's layer must be at
                    // least as long.
                    for (int k = 0; k < ElementRegistry.layers[slotA].length; ++k) {
                        instance.addUnit(ElementRegistry.layers[slotA][k]);
                        instance.addUnit(ElementRegistry.layers[slotB][k]);
                    }
                }
            }
            else {
                if (soundLevel > 0) {
                    if (clickSound == null || clickSound.getState() != 0 || (soundState != 2 && soundState != 1 && soundState != 6)) {
                        SoundPlayer.stopAll();
                    }
                    SoundPlayer.play(15, true, 1);
                }
                cursorPos = 1;
                busy2 = false;
            }
        }
        else {
            if (code == 1033) {
                if (getCardValue(firstPick) == getCardValue(hintCost)) {
                    ElementRegistry.elementAt(firstPick).setImage(54);
                    // The card under the cursor gets its own image (92 here, 73 below) instead of
                    // the one used for the other card.
                    if (cursorPos2 == hintCost) {
                        ElementRegistry.elementAt(hintCost).setImage(92);
                    }
                    else {
                        ElementRegistry.elementAt(hintCost).setImage(54);
                    }
                    setCardState(firstPick, 2);
                    setCardState(hintCost, 2);
                    // The index is half of cardTotal minus lives. With 16 cards and lives 6 this
                    // adds pointTable[2]. pointTable must cover every index reached before lives
                    // hits 0.
                    score += pointTable[(Toolkit.cardTotal >> 1) - lives];
                    ElementRegistry.sprites[0].charStep = 0;
                    ElementRegistry.sprites[0].setValue(getTotalScore());
                    // lives drops by one per match; at 0 the board counts as complete.
                    --lives;
                    if (lives == 0) {
                        instance.allMatched = true;
                        instance.anchor = spawnEffect(100, 45, true);
                        unpauseTimer(instance.anchor);
                        instance.anchorAlt = 0;
                    }
                }
                else {
                    ElementRegistry.elementAt(firstPick).setImage(75);
                    Toolkit.dragCard.charStep = 0;
                    // The counter keeps falling below zero on every mistake, but the display is
                    // clamped at 0.
                    Toolkit.dragCard.setValue((--attemptsLeft2 < 0) ? 0 : attemptsLeft2);
                    if (attemptsLeft2 < 0) {
                        // Once attempts are used up, every further mistake costs a life.
                        // attemptsLeft2 is then -1, -2 and so on, so the marked element is at
                        // boardOffset-1, then boardOffset-2.
                        if (--livesLeft >= 0) {
                            ElementRegistry.elementAt(Toolkit.boardSink.boardOffset + Toolkit.attemptsLeft2).setImage(22);
                            instance.firstTurn = false;
                            ++Toolkit.mistakeCount;
                        }
                        else {
                            // With no lives left, effect 700/59 is started instead.
                            Toolkit.unpauseTimer(Toolkit.spawnEffect(700, 59, false));
                        }
                    }
                    if (cursorPos2 == hintCost) {
                        ElementRegistry.elementAt(hintCost).setImage(73);
                    }
                    else {
                        ElementRegistry.elementAt(hintCost).setImage(75);
                    }
                    setCardState(firstPick, 1);
                    setCardState(hintCost, 1);
                }
                ElementRegistry.elementAt(firstPick).setVisible(true);
                ElementRegistry.elementAt(hintCost).setVisible(true);
                // -1 means no pick. Both picks are cleared whether or not they matched.
                firstPick = -1;
                hintCost = -1;
                cursorPos = 0;
                busy2 = false;
            }
            moveSlot(slot, (short)300, (short)300);
            slotCounters[index] = 0;
        }
        // Every path ends with the slot hidden.
        setHidden(slot, true);
    }

    /**
     * Shows the focused card's value on image-60 elements. cursorPos -1 shows 53, cursorPos 0
     * shows the card under the cursor, and cursorPos 1 shows the first pick for slot 33 and the
     * second pick otherwise. Any other cursorPos shows 0.
     */
    public static final void updateCursorCode(UiElement[] elements, int slot, int code, int index) {
        int value = 0;
        switch (cursorPos) {
            case -1: {
                value = 53;
                break;
            }
            case 0: {
                // Positions are row-major in rows of 4, so position 6 is row 1, column 2.
                value = cardValues[cursorPos2 / 4][cursorPos2 % 4];
                break;
            }
            case 1: {
                if (slot == 33) {
                    value = cardValues[firstPick / 4][firstPick % 4];
                }
                else {
                    value = cardValues[hintCost / 4][hintCost % 4];
                }
                break;
            }
        }
        for (int k = 0; k < elements.length; ++k) {
            if (elements[k].imageIndex == 60) {
                elements[k].setImage(value);
                if (value == 65) {
                    // Images 65 and 87 are drawn 1 pixel further right.
                    elements[k].bounds.move(1, 0);
                }
                if (value == 87) {
                    elements[k].bounds.move(1, 0);
                }
            }
        }
    }

    /**
     * Converts the first attemptsLeft image-22 elements to image 21, places the score bar and
     * writes the score text.
     */
    public static final void updateProgressBar(UiElement[] elements, int slot, int code, int index) {
        int count = 0;
        for (int k = 0; k < elements.length; ++k) {
            if (elements[k].imageIndex == 22) {
                elements[k].pendingRemoval = true;
                // count grows only on image-22 elements, so with attemptsLeft 2 exactly the first
                // two are converted.
                if (++count <= attemptsLeft) {
                    elements[k].imageIndex = 21;
                }
            }
            else if (elements[k].imageIndex == 51) {
                if (!fastMode) {
                    int value = getTotalScore();
                    // maxValue must be nonzero. The offset is width * value / maxValue: width 40,
                    // maximum 200 and score 50 give 10.
                    int maxValue = baseLengths[1] + bonusLengths[1] + bonusLimits[1];
                    if (value > maxValue) {
                        value = maxValue;
                    }
                    if (value < 0) {
                        value = 0;
                    }
                    // The element moves right while its bounds move left by the same amount.
                    elements[k].moveBy(ResourceCache.images[51].getWidth() * value / maxValue, 0);
                    elements[k].bounds.nudge(-ResourceCache.images[51].getWidth() * value / maxValue, 0);
                }
                else {
                    elements[k].moveBy(ResourceCache.images[51].getWidth(), 0);
                    elements[k].bounds.nudge(-ResourceCache.images[51].getWidth(), 0);
                }
            }
            // This is not an else-branch: any type-3 element gets the score text, whatever its
            // image.
            if (((UiElement)elements[k]).type == 3) {
                elements[k].fontId = 8;
                elements[k].setText(new StringBuffer().append("").append(getTotalScore()).toString());
                Rect rect = new Rect(elements[k].bounds);
                rect.copyFrom(Toolkit.defaultRect, true);
                rect.move(12, 0);
                // With an active tile, the tile takes the text rectangle and the element is moved
                // 400 to the right.
                if (instance.activeTile != null) {
                    instance.activeTile.bounds = rect;
                    elements[k].bounds.move(400, 0);
                }
            }
        }
    }

    // Flags are kept as a bitset, 64 per long
    public static final void setSlotFlag(final int n) {
        // -1 means no flag and is ignored. Flag 70 is stored in word 1, bit 6.
        if (n == -1) {
            return;
        }
        if ((Toolkit.recordTimes[n / 64] & 1L << n % 64) == 0x0L) {
            final long[] memento = Toolkit.recordTimes;
            final int n2 = n / 64;
            memento[n2] |= 1L << n % 64;
        }
    }

    public static final void clearSlotFlag(final int i) {
        final long[] recordTimes = Toolkit.recordTimes;
        final int n = i / 64;
        // << binds before ^, so this ANDs the word with the complement of the bit.
        recordTimes[n] &= (1L << i % 64 ^ -1L);
        int count = 0;
    }

    public static final boolean isSlotFlagged(final int i) {
        if ((Toolkit.recordTimes[i / 64] & 1L << i % 64) != 0x0L) {
            return true;
        }
        return false;
    }

    /**
     * Only words 0 and 1 are copied, so save and restore cover flags 0 to 127.
     */
    public static final void saveSlotFlags() {
        for (int k = 0; k < 2; ++k) {
            Toolkit.recordScores[k] = Toolkit.recordTimes[k];
        }
    }

    // Clears the flags that were already set at the last save
    public static final void restoreSlotFlags(final int n) {
        // Only mode 0 does anything. Flags set after the save survive. Flags already set at the
        // save are cleared, even if they were set again in between.
        switch (n) {
            case 0: {
                for (byte b = 0; b < 2; ++b) {
                    final long[] recordTimes = Toolkit.recordTimes;
                    final byte b2 = b;
                    recordTimes[b2] &= (Toolkit.recordScores[b] ^ -1L);
                }
                break;
            }
        }
    }

    /**
     * Only a set source flag is moved; otherwise nothing changes and false is returned. An n2 of
     * -1 just clears n.
     */
    public static final boolean moveSlotFlag(final int n, final int n2) {
        if (isSlotFlagged(n)) {
            clearSlotFlag(n);
            setSlotFlag(n2);
            return true;
        }
        return false;
    }

    public Toolkit() {
        new Random();
        this.baseState = -1;
        this.flashTimer = -1;
        this.lastAction = -1;
        this.bonusTimer = 0;
        this.comboCount = 0;
        this.animationTimer = 50;
        this.dragging = true;
        this.cardStack = null;
        this.cardMatched = false;
        this.animating3 = false;
        this.errorStreak = 0;
        this.hintX = -1;
        this.animStep = 0;
        this.animating4 = false;
        this.hintBlinking = false;
        this.nextStage = -1;
        this.downKey = -1;
        this.cursor = -1;
        this.fadeOut = -1;
        this.confirmed = false;
        this.busy3 = false;
        this.bonusReady = false;
        this.allMatched = false;
        this.anchor = -1;
        this.anchorAlt = -1;
        this.buttonPressed = false;
        this.clipLeft = -1;
        // The registry and the cache must exist before the three-argument constructor below, which
        // receives both.
        Toolkit.builder = new UiElement(null);
        Toolkit.battlefield = new ElementRegistry(this);
        this.assetLoader = new ResourceCache();
        ResourceCache.loadSection((byte)4);
        final int[] array = new int[0];
        new StringBuffer().append("Lungimea: ").append(array.length).toString();
        new Toolkit(Toolkit.battlefield, this.assetLoader, this);
        Object holder = null;
    }

    @Override
    public final void tick() {
        // Timers advance before the base tick runs.
        updateTimers();
        super.tick();
        if (Toolkit.muteAll) {
            requestRefresh();
        }
        // Bracketing flush with save and restore means flags set before the save are cleared after
        // this flush. Flags set during the flush survive until after the next one.
        saveSlotFlags();
        Toolkit.battlefield.flush();
        restoreSlotFlags(0);
    }

    public final void requestRefresh() {
        ElementRegistry.refresh = true;
        // Counts refresh requests.
        ++Toolkit.refreshCount;
    }

    public final void drawScene(final Graphics graphics) {
        for (int layer = 0; layer < Toolkit.boardCount; ++layer) {
            // For each z level from highest down, only the first dirty element with that zOrder is
            // drawn. Lower zOrder therefore paints on top, and a zOrder at or above layerCounts is
            // never drawn.
            for (int i = ElementRegistry.layerCounts[layer] - 1; i >= 0; --i) {
                for (int k = 0; k < ElementRegistry.layerCounts[layer]; ++k) {
                    if (ElementRegistry.layers[layer][k] != null && ElementRegistry.layers[layer][k].zOrder == i && (((UiElement)ElementRegistry.layers[layer][k]).dirtyCount > 0 || ((UiElement)ElementRegistry.layers[layer][k]).dirty)) {
                        ElementRegistry.layers[layer][k].render(graphics);
                        break;
                    }
                }
            }
            // Sprites are drawn right after the active layer, or after the overlay layer on screen
            // 31, so later layers cover them.
            if (ElementRegistry.activeLayer == layer || (super.screen == 31 && ElementRegistry.overlayLayer == layer)) {
                for (int s = 0; s < ElementRegistry.spriteCount; ++s) {
                    if (((UiElement)ElementRegistry.sprites[s]).dirty || ((UiElement)ElementRegistry.sprites[s]).dirtyCount > 0) {
                        ElementRegistry.sprites[s].render(graphics);
                    }
                }
            }
        }
        // Without an active layer, sprites are drawn on top of all layers.
        if (ElementRegistry.activeLayer == -1 && ElementRegistry.spriteCount > 0) {
            for (int s = 0; s < ElementRegistry.spriteCount; ++s) {
                if (((UiElement)ElementRegistry.sprites[s]).dirty || ((UiElement)ElementRegistry.sprites[s]).dirtyCount > 0) {
                    ElementRegistry.sprites[s].render(graphics);
                }
            }
        }
        if (super.screen == 31 && super.nextScreen != 2) {
            int index;
            // On screen 31, sprites from the first image-94 one onward are forced dirty and
            // redrawn over everything, and the battlefield paints last. If no sprite has image 94,
            // none is redrawn here.
            for (index = 0; index < ElementRegistry.spriteCount && ElementRegistry.sprites[index].imageIndex != 94; ++index) {}
            while (index < ElementRegistry.spriteCount) {
                ((UiElement)ElementRegistry.sprites[index]).dirty = true;
                ElementRegistry.sprites[index].render(graphics);
                ++index;
            }
            Toolkit.battlefield.paint(graphics);
        }
    }

    public final void configureSprites(final int cursorX, final int cursorY, final int onScreen, final int screen) {
        ElementRegistry.pointerX = cursorX;
        ElementRegistry.pointerCode = onScreen;
        ElementRegistry.pointerY = cursorY;
        ElementRegistry.pointerExtra = screen;
        ElementRegistry.configured = true;
        ElementRegistry.refresh = true;
        ElementRegistry.hidden = false;
        // Both values at -1 mark the pointer as idle, which leaves backgroundId unchanged.
        if (cursorX == -1 && onScreen == -1) {
            ElementRegistry.idle = true;
        }
        else {
            ElementRegistry.idle = false;
        }
        byte screen2 = super.screen;
        // useAltScreen chooses the next screen instead of the current one.
        if (Flags.useAltScreen) {
            screen2 = super.nextScreen;
        }
        if (!ElementRegistry.idle) {
            // Every listed case sets 140. Screen 29 with a nextStage other than 9, 17 or 23 leaves
            // backgroundId unchanged.
            switch (screen2) {
                case 5:
                case 6:
                case 7:
                case 21:
                case 26: {
                    ElementRegistry.backgroundId = 140;
                    break;
                }
                case 16:
                case 17:
                case 18:
                case 19:
                case 20: {
                    ElementRegistry.backgroundId = 140;
                    break;
                }
                case 22:
                case 23:
                case 24:
                case 25:
                case 30: {
                    ElementRegistry.backgroundId = 140;
                    break;
                }
                case 29: {
                    switch (this.nextStage) {
                        case 9: {
                            ElementRegistry.backgroundId = 140;
                            break;
                        }
                        case 17: {
                            ElementRegistry.backgroundId = 140;
                            break;
                        }
                        case 23: {
                            ElementRegistry.backgroundId = 140;
                            break;
                        }
                    }
                    break;
                }
                default: {
                    if (ResourceCache.images[140] != null) {
                        ElementRegistry.backgroundId = 140;
                        break;
                    }
                    if (ResourceCache.images[140] != null) {
                        ElementRegistry.backgroundId = 140;
                        break;
                    }
                    if (ResourceCache.images[140] != null) {
                        ElementRegistry.backgroundId = 140;
                        break;
                    }
                    ElementRegistry.backgroundId = 140;
                    break;
                }
            }
        }
    }

    public final void setDisplayNumber(final int n) {
        ElementRegistry.displayCode = n;
        ElementRegistry.configured = true;
        ElementRegistry.refresh = true;
        ElementRegistry.hidden = false;
        byte screen = super.screen;
        if (Flags.useAltScreen) {
            screen = super.nextScreen;
        }
        // Screen 1 uses background 168; every other screen uses 140.
        switch (screen) {
            case 1: {
                ElementRegistry.backgroundId = 168;
                break;
            }
            case 5:
            case 6:
            case 7:
            case 21:
            case 26: {
                ElementRegistry.backgroundId = 140;
                break;
            }
            case 16:
            case 17:
            case 18:
            case 19:
            case 20: {
                ElementRegistry.backgroundId = 140;
                break;
            }
            case 22:
            case 23:
            case 24:
            case 25: {
                ElementRegistry.backgroundId = 140;
                break;
            }
            case 29: {
                if (ResourceCache.images[140] != null) {
                    ElementRegistry.backgroundId = 140;
                    break;
                }
                if (ResourceCache.images[140] != null) {
                    ElementRegistry.backgroundId = 140;
                    break;
                }
                ElementRegistry.backgroundId = 140;
                break;
            }
            default: {
                if (ResourceCache.images[140] != null) {
                    ElementRegistry.backgroundId = 140;
                    break;
                }
                if (ResourceCache.images[140] != null) {
                    ElementRegistry.backgroundId = 140;
                    break;
                }
                if (ResourceCache.images[140] != null) {
                    ElementRegistry.backgroundId = 140;
                    break;
                }
                ElementRegistry.backgroundId = 140;
                break;
            }
        }
    }
}
