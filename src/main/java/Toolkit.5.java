import com.nokia.mid.sound.Sound;
import javax.microedition.rms.RecordStore;

public final class Toolkit extends BaseCanvas {
    public static long startTime = -1L;
    private static int[][] slotCells = new int[20][5];
    private static boolean[] slotActive2 = new boolean[20];
    private static boolean[] slotDone = new boolean[20];
    public static int bonusCount = 0;
    private static int baseScore;
    private static long lastTime;
    private static int tickCount;
    public static final int[] goldCaps;
    public static final int[] firstLetterBonus;
    public static final int[] laterLetterBonus;
    public static final int[] bonusLimits;
    public static final int[] baseLengths;
    public static final int[] hintLimits;
    public static final int[] bonusLengths;
    public static final int[] pointTable;
    public static boolean active;
    public static int points;
    public static int clearedBlocks;
    public static int score;
    public static boolean fastMode;
    public static String labelText;
    public static String inputText;
    public static boolean hintsDisabled;
    public static byte difficulty2;
    public static byte tier;
    public static int labelLength;
    public static int attemptsLeft;
    public static boolean gameOver;
    public static int[] counters;
    public static int[] cursorPositions;
    public static int[] cardIds;
    public static int[] cardSlots;
    public static boolean[] cardMatchable;
    public static boolean[] keyHeld;
    public static byte stage;
    public static int roundNumber;
    public static boolean isLoading;
    public static int[][] cardIndex;
    public static short cardTotal;
    public static int firstPick;
    public static int mistakeCount;
    public static final int[] baseScores;
    private static byte[][][] glyphData;
    public static RecordStore recordStore;
    public static byte cursorStyle;
    public static ResourceCache currentScreen;
    public static Toolkit instance;
    public static short[] slotCounters;
    public static String dialogTitle;
    public static String dialogMessage;
    public static boolean reviewing;
    public static UiElement builder;
    public static ElementRegistry battlefield;
    public static final Rect defaultRect;
    public int[] keyCodes = {12, 15, 16, 14, 94, 13};
    public static boolean paused;
    public static Rect workRect;
    public static int animMode;
    public static byte endReason;
    public static boolean animating2;
    public static boolean isReadyA;
    public int flashTimer;
    public int lastAction;
    public int stepCount;
    public UiElement activeTile;
    public UiElement[] cardStack;
    public int cardLevel;
    private int cardFlipCount;
    private int letterIndex;
    private boolean cardMatched;
    private boolean animating3;
    public static int lastPressedKey;
    private int keyRepeatCount;
    public boolean firstTurn;
    // per-letter reveal step; negative means the letter is not animating
    private int[] digits;
    private boolean animatingLetters;
    private int flashCount;
    public int errorStreak;
    public int hintCount;
    public int boardScore;
    public int boardScoreMax;
    public int boardLevel;
    public int boardOffsetY;
    public static Sound sound;
    public static int soundState;
    public static int soundMode;
    public boolean gameStarted;

    public final void startLevel3() {
        GameState.redraw = false;
        active = true;
        if (!fastMode) {
            // Outside fast mode the tier is recomputed each level: 0 while points are below the
            // first bonus limit, otherwise 1.
            tier = points < bonusLimits[0] ? (byte) 0 : (byte) 1;
        }
        animating2 = false;
        resetBoard();
        if (cardStack == null) {
            cardStack = new UiElement[3];
            int rows = 0;
            int cols = 0;
            while (cols < 3) {
                UiElement card;
                // Scans sprite frames until one has image 22 and takes three such frames in order;
                // the extra rows++ after each pick makes the next search start past the last one.
                // If fewer than three frames carry image 22, this never ends. The stack is built
                // only once, while cardStack is null.
                for (card = ResourceCache.buildSprite(20, 0, rows); card.imageId != 22; card = ResourceCache.buildSprite(20, 0, rows)) {
                    rows++;
                }
                cardStack[cols] = card;
                cols++;
                rows++;
            }
        }
        initScreen(34, 9, (byte) 10, 7, (byte) 7, -1);
        GameState.musicPending = false;
    }

    public final void resumeMusic() {
        if (GameState.musicPending) {
            GameState.musicPending = false;
            SoundPlayer.play(1, true, 1);
        }
        restartTurn();
    }

    public final void showResult() {
        // The sound plays when labelLength is a multiple of 3, including 0.
        if (labelLength % 3 == 0) {
            SoundPlayer.play(6, true, 1);
        }
        stopAllTimers();
        battlefield.clear();
        clearAllSlots();
        addSprite(20, 0, -1);
        addSprite(25, getScore('L', labelLength, tier, 5000, 15000), -1);
        addSprite(stageSpeed(), 100, -1);
        if (stageSpeed() == 27) {
            // Needs labelLength of at least 1, since it reads the cursor position of the last
            // finished label.
            short[] position = ResourceCache.getSpritePosition(26, 0, cursorPositions[labelLength - 1]);
            addSprite(stageSpeed(), position[0], position[1]);
        }
        configureSprites(-1, -1, 7, 66);
        setDisplayNumber(-1);
    }

    public final void updateStart() {
        // The clock runs only while the card in slot 25 is in mode 0 and nothing is paused or
        // suspended.
        if (getSlotMode(findSlot(25)) == 0 && !paused && !GameState.suspended) {
            advanceClock();
        }
        if (!paused && SoundPlayer.player == null) {
            SoundPlayer.play(1, true, 1);
        }
        if (isSlotFlagged(62)) {
            if (!paused && !GameState.suspended) {
                configureSprites(1, 59, 7, 66);
                setDisplayNumber(75);
            } else {
                // keep the soft-key setup so it is restored once the overlay closes
                ElementRegistry.savedMode[ElementRegistry.stackDepth] = 1;
                ElementRegistry.savedStyle[ElementRegistry.stackDepth] = 7;
                ElementRegistry.savedLeftAction[ElementRegistry.stackDepth] = 59;
                ElementRegistry.savedRightAction[ElementRegistry.stackDepth] = 66;
                ElementRegistry.savedDisplay[ElementRegistry.stackDepth] = 75;
            }
        }
        updateSlots();
        if (isSlotFlagged(59)) {
            setState((byte) 11);
        }
        if (paused && isSlotFlagged(65)) {
            endReview();
            setState((byte) 7);
        }
        if (!paused && (isSlotFlagged(65) || isSlotFlagged(75))) {
            setState((byte) 11);
        }
        if (isSlotFlagged(66)) {
            if (paused) {
                endReview();
                return;
            }
            startReview();
        }
    }

    public final void startRound() {
        animMode = 0;
        if (labelLength < 3) {
            initScreen(32, 1, (byte) 12, 7, (byte) 7, 0);
        }
        int extra;
        // Only tier 1 adds extra: 20 at difficulty 0, 40 otherwise.
        if (tier == 1) {
            if (difficulty2 == 0) {
                extra = 20;
            } else {
                extra = 40;
            }
        } else {
            extra = 0;
        }
        prepareWord(labelLength, extra);
    }

    public final void updateRound() {
        if (labelLength >= 3) {
            setState((byte) 12);
            return;
        }
        restartTurn();
    }

    public final void startNewGame() {
        SoundPlayer.stop();
        ElementRegistry.enabled = true;
        stopAllTimers();
        battlefield.clear();
        clearAllSlots();
        addSprite(20, 0, -1);
        addSprite(25, getScore('E', labelLength, tier, 5000, 15000), -1);
        addSprite(stageSpeed() + 1000, 150, -1);
        TextInput input;
        if (stageSpeed() == 27) {
            // In layout 27 the letter cells are the first registry elements, and the input sits
            // right after them at elements[labelLength]. In the other layout the cells are reached
            // through get(3 + index) and the input is elements[0]. Every branch on stageSpeed()
            // below depends on this split.
            input = TextInput.create(ElementRegistry.elements[counters[0]], 1, 2, (byte) 0);
        } else {
            input = TextInput.create(ElementRegistry.get(3 + counters[0]), 1, 2, (byte) 0);
        }
        if (!hintsDisabled) {
            ((TextInput) input).setMode(2);
        }
        battlefield.add(input);
        // The input was just added, so it is the last element and takes focus.
        battlefield.setFocus(ElementRegistry.count - 1);
        inputText = "";
        // letterIndex is 1-based: the cell being typed into is counters[letterIndex - 1].
        letterIndex = 1;
        configureSprites(1, 65, 7, 66);
        setDisplayNumber(75);
        paused = false;
        unpauseTimer(spawnEffect(500, 62, false));
    }

    public final void startReview() {
        paused = true;
        reviewing = true;
        pauseTimers();
        ResourceCache.resetPending();
        UiElement frame = builder.createImageItem((short) 0, (short) 0, (short) 93, (byte) 0);
        UiElement backdrop = builder.createImageItem((short) 0, (short) 0, (short) 94, (byte) 0);
        frame.bounds.set(defaultRect);
        Rect textArea = new Rect(frame.bounds);
        int textId;
        switch (super.currentState) {
            case 5:
                textId = 24;
                break;
            default:
                textId = 23;
                break;
        }
        textArea.grow(-17, -8);
        textArea.offset(2, 0);
        UiElement text = builder.createText(textArea.x, textArea.y, textArea.width(), textArea.height(), (byte) 0, textId, 3);
        // Exactly three elements are appended, and endReview drops the last three. So nothing else
        // may be added to the registry while the review is open.
        battlefield.add(backdrop);
        battlefield.add(frame);
        battlefield.add(text);
        ElementRegistry.refresh();
        if (text.focusable) {
            battlefield.setFocus(ElementRegistry.count - 1);
        }
        pushState();
        configureSprites(4, 65, 5, 66);
        setDisplayNumber(65);
        flashTimer = 65;
        lastAction = 66;
        ElementRegistry.enabled = false;
    }

    public final void endReview() {
        // Undoes startReview by removing the backdrop, frame and text it appended last.
        ElementRegistry.elements[ElementRegistry.count - 1].clipBehindOthers((byte) 56);
        ElementRegistry.elements[ElementRegistry.count - 2].clipBehindOthers((byte) 56);
        ElementRegistry.elements[ElementRegistry.count - 3].clipBehindOthers((byte) 56);
        ElementRegistry.count -= 3;
        paused = false;
        reviewing = false;
        ElementRegistry.enabled = true;
        popState();
        if (super.currentState == 12) {
            battlefield.setFocus(ElementRegistry.focusIndex);
        }
        resumeTimers();
        ElementRegistry.restore();
    }

    public final void handleInput() {
        gameStarted = false;
        if (isSlotFlagged(62)) {
            setHidden(25, false);
        }
        if (!paused) {
            SoundPlayer.update();
        }
        updateSlots();
        if (!GameState.suspended && !paused) {
            advanceClock();
        }
        if (cardMatched) {
            TextInput input;
            if (stageSpeed() != 27) {
                // Set after a step back. On the next frame the input text is refreshed from its
                // entry, once it has moved to the previous cell.
                input = (TextInput) (TextInput) ElementRegistry.elements[0];
            } else {
                input = (TextInput) (TextInput) ElementRegistry.elements[labelLength];
            }
            input.setText(input.entry);
            cardMatched = false;
        }
        if (isSlotFlagged(59)) {
            cardLevel = slotCounters[findSlot(25)];
            TextInput input;
            if (stageSpeed() == 27) {
                input = (TextInput) (TextInput) ElementRegistry.elements[labelLength];
            } else {
                input = (TextInput) (TextInput) ElementRegistry.elements[0];
            }
            // Adds the entry still in the input, which was never committed as a label, before
            // leaving for state 13.
            inputText = new StringBuffer().append(inputText).append(input.entry).toString();
            TextInput.reset();
            setState((byte) 13);
        }
        if (paused && isSlotFlagged(65)) {
            endReview();
            setState((byte) 7);
        }
        // After a step back, animating3 stays set until a new letter is committed, so each press
        // can undo only one letter. letterIndex > 1 keeps the first cell from being undone.
        if (!paused && isSlotFlagged(14) && letterIndex > 1 && !animating3) {
            TextInput input;
            if (stageSpeed() != 27) {
                input = (TextInput) (TextInput) ElementRegistry.elements[0];
            } else {
                input = (TextInput) (TextInput) ElementRegistry.elements[labelLength];
            }
            UiElement current;
            if (stageSpeed() != 27) {
                current = ElementRegistry.get(3 + counters[letterIndex - 1]);
            } else {
                current = ElementRegistry.elements[counters[letterIndex - 1]];
            }
            current.setImage(14);
            // Read the last committed letter before removing its label; it goes back into the
            // input so it can be edited.
            String lastLetter = ElementRegistry.elements[ElementRegistry.count - 1].text;
            battlefield.removeLast();
            inputText = inputText.substring(0, inputText.length() - 1);
            UiElement previous;
            if (stageSpeed() != 27) {
                previous = ElementRegistry.get(3 + counters[letterIndex - 2]);
            } else {
                previous = ElementRegistry.elements[counters[letterIndex - 2]];
            }
            previous.setImage(19);
            input.attachTo(previous);
            input.setText(lastLetter);
            cardMatched = true;
            animating3 = true;
            letterIndex--;
        }
        if (!paused) {
            try {
                if (isSlotFlagged(65) || isSlotFlagged(15) || isSlotFlagged(75) || isSlotFlagged(81)) {
                    TextInput input;
                    if (stageSpeed() != 27) {
                        input = (TextInput) (TextInput) ElementRegistry.elements[0];
                    } else {
                        input = (TextInput) (TextInput) ElementRegistry.elements[labelLength];
                    }
                    // Before the last cell, a non-empty entry is committed and the input moves to
                    // the next cell. At the last cell, a non-empty entry raises flag 59 and
                    // re-runs this method, so the submit branch runs in the same frame. The return
                    // keeps the rest from running twice.
                    if (letterIndex < labelLength) {
                        // An empty entry commits nothing and leaves the input where it is.
                        if (input.entry.length() > 0) {
                            animating3 = false;
                            UiElement current;
                            if (stageSpeed() != 27) {
                                current = ElementRegistry.get(3 + counters[letterIndex - 1]);
                            } else {
                                current = ElementRegistry.elements[counters[letterIndex - 1]];
                            }
                            current.setImage(14);
                            UiElement letter = builder.createLabel(current, (byte) 0, input.entry, input.font);
                            battlefield.add(letter);
                            inputText = new StringBuffer().append(inputText).append(input.entry).toString();
                            UiElement next;
                            if (stageSpeed() != 27) {
                                next = ElementRegistry.get(3 + counters[letterIndex]);
                            } else {
                                next = ElementRegistry.elements[counters[letterIndex]];
                            }
                            next.setImage(19);
                            input.attachTo(next);
                            letterIndex++;
                        }
                    } else if (input.entry.length() > 0) {
                        setSlotFlag(59);
                        handleInput();
                        return;
                    }
                }
            } catch (Exception ignored) {
            }
        }
        if (isSlotFlagged(66)) {
            if (paused) {
                endReview();
                configureSprites(1, 65, 7, 66);
                setDisplayNumber(65);
                return;
            }
            startReview();
        }
    }

    public final void startNextLevel() {
        paused = false;
        animMode = 0;
        if (labelLength < 3) {
            initScreen(33, 1, (byte) 14, 7, (byte) 7, 0);
        }
        unpauseTimer(spawnEffect(2000, 45, false));
    }

    public final void checkLevelEnd() {
        if (isSlotFlagged(45) && !paused) {
            setState((byte) 14);
        }
        if (labelLength < 3 && !gameOver) {
            restartTurn();
            return;
        }
        setState((byte) 14);
    }

    public final void buildWordBoard() {
        stopAllTimers();
        battlefield.clear();
        clearAllSlots();
        // counters maps typing order to board position; unfilled positions become '_'. Example:
        // counters {2,0,1} and inputText "ab" give "b_a".
        char[] letters = new char[counters.length];
        for (int pos = 0; pos < inputText.length(); pos++) {
            letters[counters[pos]] = inputText.charAt(pos);
        }
        for (int pos = 0; pos < letters.length; pos++) {
            if (letters[pos] == '\0') {
                letters[pos] = '_';
            }
        }
        inputText = new String(letters);
        activeTile = builder.createAnimatedText(new Rect(0, 0, 0, 0), new StringBuffer().append("").append(getTotalScore()).toString(), 8);
        battlefield.add(activeTile);
        addSprite(20, 0, -1);
        if (cardLevel < ResourceCache.getFrameCount(25)) {
            addSprite(1025, 50, -1);
            setHidden(25, true);
        }
        addSprite(stageSpeed() + 2000, 150, -1);
        mistakeCount = 0;
        // Uppercased before comparing with labelText. Both strings must be at least labelLength
        // long, or charAt throws.
        inputText = inputText.toUpperCase();
        for (int pos = 0; pos < labelLength; pos++) {
            if (inputText.charAt(pos) != labelText.charAt(pos)) {
                mistakeCount++;
            }
        }
        if (stageSpeed() != 27) {
            for (int pos = 0; pos <= battlefield.size() - 3; pos++) {
                if (inputText.length() > pos) {
                    battlefield.add(builder.createLabel(ElementRegistry.get(pos + 3), (byte) ElementRegistry.labelStyle, inputText.substring(pos, pos + 1), 2));
                }
            }
        } else {
            for (int pos = 0; pos < labelLength; pos++) {
                if (inputText.length() > pos) {
                    battlefield.add(builder.createLabel(ElementRegistry.elements[pos], (byte) 0, inputText.substring(pos, pos + 1), 2));
                }
            }
        }
        firstTurn = true;
        configureSprites(1, 65, 7, 66);
        setDisplayNumber(65);
        // The id of the repeating 100 ms timer that fires flag 45 and drives the reveal animation.
        // -1 later marks the reveal as finished.
        keyRepeatCount = spawnEffect(100, 45, true);
        // Per-letter states: -1 waiting, 0 highlight, 1 judge, then counting up while animating,
        // -3 done.
        digits = new int[labelLength];
        for (int pos = 0; pos < labelLength; pos++) {
            digits[pos] = -1;
            UiElement scoreText;
            (scoreText = builder.createText(0, -20, 0, 0, (byte) 0, 0, 9)).visible = false;
            battlefield.add(scoreText);
        }
        // The sparkles must be the last elements; animateLetters looks for a free one at count-2
        // through count-4.
        for (int sparkle = 0; sparkle < 4; sparkle++) {
            battlefield.add(new Monster(new Rect(0, 0, 1, 1)));
            ((Monster) ElementRegistry.elements[ElementRegistry.count - 1]).setColors(65280, 16777215);
        }
        // Only the first letter starts; each letter starts the next one when it reaches step 3.
        digits[0] = 0;
        allocateSlots();
        unpauseTimer(keyRepeatCount);
    }

    private final void animateTimeBonus(UiElement element) {
        // The time bonus runs only when attempts remain (or none remain with labelLength of at
        // least 2), after the letters finish, and while the card level is more than two frames
        // short of the end.
        if ((attemptsLeft > 0 || attemptsLeft == 0 && labelLength >= 2) && !animatingLetters && cardLevel < ResourceCache.getFrameCount(25) - 2) {
            UiElement bonusText = ElementRegistry.elements[0 + (stageSpeed() == 27 ? labelLength : 1) + inputText.length()];
            short[] origin = ResourceCache.getSpritePosition(25, 0, 0);
            if (hasFlag((byte) 25) && slotCounters[findSlot(25)] < ResourceCache.getFrameCount(25) - 2) {
                setHidden(25, false);
                int remaining;
                // Each frame left beyond the last two is worth hintLimits[difficulty2]. Example:
                // 10 frames and cardLevel 5 give 3 × hintLimits[difficulty2]. It is never
                // negative.
                int bonus = (remaining = ResourceCache.getFrameCount(25) - cardLevel - 2) > 0 ? remaining * hintLimits[difficulty2] : 0;
                bonusText.setText(new StringBuffer().append("").append(bonus).toString());
                points += bonus;
                activeTile.setNumber(getTotalScore());
                short[] offset = ResourceCache.getSpritePosition(35, 0, 0);
                bonusText.nudgeBy(origin[0] + offset[0], origin[1] + offset[1]);
                bonusText.setVisible(true);
                cardFlipCount = 0;
            } else if (cardFlipCount < ResourceCache.getFrameCount(35)) {
                short[] offset = ResourceCache.getSpritePosition(35, cardFlipCount, 0);
                bonusText.nudgeBy(origin[0] + offset[0], origin[1] + offset[1]);
            }
            // Keeps animatingLetters set while the bonus text still has frames to move through, so
            // updateGame does not close the round yet.
            if (++cardFlipCount < ResourceCache.getFrameCount(35)) {
                animatingLetters = true;
                return;
            }
            bonusText.setVisible(false);
        }
    }

    private final void animateLetters() {
        animatingLetters = false;
        for (int pos = 0; pos < labelLength; pos++) {
            if (digits[pos] >= 0) {
                animatingLetters = true;
                UiElement cell = stageSpeed() == 27 ? ElementRegistry.elements[pos] : ElementRegistry.get(pos + 3);
                flashCount = 0;
                if (digits[pos] == 0) {
                    cell.setImage(19);
                } else if (digits[pos] == 1) {
                    if (pos < inputText.length() && labelText.charAt(pos) == inputText.toUpperCase().charAt(pos)) {
                        if (soundMode != 0) {
                            if (sound == null || sound.getState() != 0 || soundState != 2 && soundState != 1 && soundState != 6) {
                                SoundPlayer.stop();
                            }
                            if (!gameStarted) {
                                SoundPlayer.play(14, true, 1);
                            }
                        }
                        cell.setImage(23);
                        int bonus;
                        // The first six letters use firstLetterBonus and later letters use
                        // laterLetterBonus, both by difficulty.
                        if (pos < 6) {
                            bonus = firstLetterBonus[difficulty2];
                        } else {
                            bonus = laterLetterBonus[difficulty2];
                        }
                        points += bonus;
                        activeTile.setNumber(getTotalScore());
                        UiElement bonusText;
                        (bonusText = ElementRegistry.elements[pos + (stageSpeed() == 27 ? labelLength : 1) + inputText.length()])
                                .setText(new StringBuffer().append("").append(bonus).toString());
                        short[] offset = ResourceCache.getSpritePosition(35, 0, 0);
                        bonusText.nudgeBy(cell.bounds.x + offset[0], cell.bounds.y + offset[1]);
                        bonusText.setVisible(true);
                        bonusText.bounds.copyFrom(cell.bounds, false);
                        int fromEnd = 2;
                        while (true) {
                            if (fromEnd > 4) {
                                break;
                            }
                            Monster sparkle;
                            // Takes the first sparkle not in use; if none is free, no sparkle is
                            // shown.
                            if ((sparkle = (Monster) ElementRegistry.elements[ElementRegistry.count - fromEnd]).free) {
                                sparkle.bounds = new Rect(cell.bounds);
                                sparkle.bounds.grow(5, 5);
                                sparkle.free = false;
                                sparkle.running = true;
                                break;
                            }
                            fromEnd++;
                        }
                    } else {
                        if (soundMode != 0) {
                            if (sound == null || sound.getState() != 0 || soundState != 2 && soundState != 1 && soundState != 6) {
                                SoundPlayer.stop();
                            }
                            if (!gameStarted) {
                                SoundPlayer.play(13, true, 1);
                            }
                        }
                        flashCount++;
                        cell.setImage(24);
                        // Settles the current attempt icon, then spends an attempt and marks the
                        // next one. attemptsLeft can drop below 0, which ends the game once flag
                        // 59 is handled.
                        if (attemptsLeft < 3 && attemptsLeft >= 0) {
                            ElementRegistry.get(attemptsLeft).setImage(22);
                        }
                        attemptsLeft--;
                        if (attemptsLeft >= 0) {
                            ElementRegistry.get(attemptsLeft).setImage(22);
                        }
                        firstTurn = false;
                        addUnit(cell);
                        if (inputText.length() > pos) {
                            addUnit(ElementRegistry.elements[pos + (stageSpeed() == 27 ? labelLength : 1)]);
                        }
                    }
                } else if (cell.imageId == 23) {
                    if (digits[pos] - 1 < ResourceCache.getFrameCount(35)) {
                        short[] offset = ResourceCache.getSpritePosition(35, digits[pos] - 1, 0);
                        ElementRegistry.elements[pos + (stageSpeed() == 27 ? labelLength : 1) + inputText.length()].nudgeBy(cell.bounds.x + offset[0], cell.bounds.y + offset[1]);
                        ElementRegistry.elements[pos + (stageSpeed() == 27 ? labelLength : 1) + inputText.length()].bounds.copyFrom(cell.bounds, false);
                    } else {
                        ElementRegistry.elements[pos + (stageSpeed() == 27 ? labelLength : 1) + inputText.length()].setVisible(false);
                        digits[pos] = -3;
                    }
                } else {
                    if (attemptsLeft >= 0) {
                        // The attempt icon blinks by alternating images 21 and 22 on even and odd
                        // steps.
                        ElementRegistry.get(attemptsLeft).setImage(digits[pos] % 2 == 0 ? 21 : 22);
                    }
                    if (digits[pos] >= ResourceCache.getFrameCount(35)) {
                        removeUnit(cell);
                        if (inputText.length() > pos) {
                            removeUnit(ElementRegistry.elements[pos + (stageSpeed() == 27 ? labelLength : 1)]);
                        }
                        if (attemptsLeft >= 0) {
                            ElementRegistry.get(attemptsLeft).setImage(22);
                        }
                        digits[pos] = -3;
                    }
                }
                // start the next letter once this one is a few steps in
                if (digits[pos] == 3 && pos < labelLength - 1) {
                    digits[pos + 1]++;
                }
                // Negative states (waiting or done) do not advance.
                if (digits[pos] >= 0) {
                    digits[pos]++;
                }
            }
        }
    }

    public final void updateGame() {
        if (isSlotFlagged(66)) {
            if (paused) {
                endReview();
                return;
            }
            startReview();
            return;
        }
        if (paused && isSlotFlagged(65)) {
            endReview();
            setState((byte) 7);
        }
        if (!paused && isSlotFlagged(65)) {
            gameStarted = true;
        }
        if (!paused) {
            stepUnits();
            updateSlots();
        }
        if (!paused && isSlotFlagged(45)) {
            // gameStarted is set by flag 65 during the reveal and makes this tick skip ahead.
            if (gameStarted) {
                nextCombination();
            }
            gameStarted = false;
            Object placeholder = null;
            animateLetters();
            if (labelLength >= 2 && attemptsLeft != 2) {
                animateTimeBonus(null);
            }
            // All letters are done. labelLength advances only if attempts remain. A turn with no
            // miss gives back one attempt, capped at 3.
            if (!animatingLetters) {
                if (attemptsLeft >= 0) {
                    labelLength++;
                }
                stopTimer(boardOffsetY);
                boardOffsetY = -1;
                saveStats();
                writeSaveData();
                if (firstTurn) {
                    attemptsLeft++;
                    if (attemptsLeft > 3) {
                        attemptsLeft = 3;
                    }
                }
                activeTile = null;
                stopTimer(keyRepeatCount);
                keyRepeatCount = -1;
            }
        }
        // After the reveal ends, a 200 ms timer fires flag 59, and a pending flag 65 is moved to
        // 59.
        if (keyRepeatCount == -1) {
            unpauseTimer(spawnEffect(200, 59, true));
            moveSlotFlag(65, 59);
        }
        if (isSlotFlagged(59)) {
            // Fast mode is entered once all three final thresholds are met: points, cleared blocks
            // and score.
            if (!fastMode && points >= bonusLimits[bonusLimits.length - 1] && clearedBlocks >= baseLengths[bonusLimits.length - 1] && score >= bonusLengths[bonusLimits.length - 1]) {
                fastMode = true;
                setState((byte) 33);
                return;
            }
            if (attemptsLeft < 0) {
                endReason = 1;
                setState((byte) 32);
                return;
            }
            // Shown when points are at the final limit but another requirement is short. isReadyA
            // keeps it from showing again except at labelLength 8.
            if (!fastMode && points >= bonusLimits[bonusLimits.length - 1] && (!isReadyA || isReadyA && labelLength == 8)
                    && (clearedBlocks < baseLengths[baseLengths.length - 1] || score < bonusLengths[bonusLengths.length - 1])) {
                isReadyA = true;
                lastPressedKey = 86;
                String missing = "";
                if (clearedBlocks < baseLengths[baseLengths.length - 1]) {
                    missing = new StringBuffer().append(missing).append(ResourceCache.getText(88)).append(", ").toString();
                }
                if (score < bonusLengths[bonusLengths.length - 1]) {
                    missing = new StringBuffer().append(missing).append(ResourceCache.getText(89)).append(", ").toString();
                }
                String message;
                // 44 is ','. This drops the trailing ", " and turns the last remaining comma into
                // " " plus text 69. Example: "A, B, " becomes "A" + " " + text 69 + " B". A single
                // item stays as "A".
                if ((message = missing.substring(0, missing.lastIndexOf(44))).lastIndexOf(44) != -1) {
                    message = new StringBuffer().append(message.substring(0, message.lastIndexOf(44))).append(" ").append(ResourceCache.getText(69))
                            .append(message.substring(message.lastIndexOf(44) + 1)).toString();
                }
                dialogTitle = "%";
                dialogMessage = message;
                setState((byte) 15);
                return;
            }
            // The first time points reach the first bonus limit, the tier is raised to 1 and its
            // message is shown.
            if (!fastMode && points >= bonusLimits[0] && tier == 0) {
                tier = 1;
                lastPressedKey = 87;
                setState((byte) 15);
                return;
            }
            // errorStreak is capped at 3. On a turn with no miss it is reset to 0 when it reaches
            // 3.
            if (labelLength <= goldCaps[difficulty2]) {
                if (++errorStreak > 3) {
                    errorStreak = 3;
                }
                if (firstTurn) {
                    if (errorStreak == 3) {
                        errorStreak = 0;
                    }
                    // Picks one of the nine messages 40 to 48 at random.
                    lastPressedKey = (byte) (40 + (Randomizer.next() & 0xffff) % 9);
                    animMode = 0;
                    setState((byte) 15);
                    return;
                }
                errorStreak--;
                lastPressedKey = 37 + getMistakeIndex();
                animMode = 1;
                setState((byte) 15);
                return;
            }
            lastPressedKey = 35;
            setState((byte) 15);
        }
    }
}
