import com.nokia.mid.sound.Sound;

import javax.microedition.lcdui.Display;
import javax.microedition.rms.RecordStore;

/**
 * Game-flow screens for the option menu, a card-matching round and the dialogs between boards.
 * State is mostly static, so a new instance resumes where the last one stopped.
 */
public final class Toolkit extends BaseCanvas {
    public static long lastSaveTime = -1L;
    private static int[][] slotCells = new int[20][5];
    private static boolean[] slotDone = new boolean[20];
    private static boolean[] slotActive = new boolean[20];
    private static int frameCounter;
    private static int frameCount;
    public static final byte SEPARATOR;
    public static final int[] bonusLimits;
    public static final int[] easyTargets;
    public static final int[] baseLengths;
    public static final int[] hintLimits;
    public static final int[] bonusLengths;
    public static final int[] pointTable;
    public static boolean roundActive;
    public static int baseScore;
    public static int clearedBlocks;
    public static int score;
    public static boolean fastMode;
    public static String labelText;
    public static byte difficulty;
    public static byte gameMode;
    public static int stageCounter;
    public static int[] counters;
    public static int[] cursorPositions;
    public static int[] cardSlots;
    public static boolean[] keyHeld;
    public static int selectedCard;
    public static int frameTick;
    public static boolean updatePending;
    public static int[][] cardGrid;
    public static short cardTotal;
    public static int boardLayout;
    public static int firstPick;
    public static int secondPick;
    public static int missCount;
    public static int bonusSetting;
    public static int targetScore;
    public static int livesLeft;
    public static int mistakeCount;
    public static int roundCount;
    public static int tickCount;
    public static RecordStore recordStore;
    public static int currentLanguage;
    public static byte saveFlags;
    public static byte savedSoundLevel;
    public static ResourceCache resources;
    public static short[] slotCounters;
    public static int[] slotHandles;
    public static String dialogTitle;
    public static String dialogMessage;
    public static UiElement builder;
    public static ElementRegistry battlefield;
    public static final Rect defaultRect;
    public int[] keyCodes = {12, 15, 16, 14, 94, 13};
    public int[] optionItems = {20, 21, 22};
    public int[] menuChoices = {0, 0, 0, 0};
    public int menuIndex;
    public int[] activeMenu = null;
    public int selectedOption;
    public static boolean paused;
    public static int animMode;
    public static byte endReason;
    public static boolean busy;
    public static boolean finalWarningShown;
    public byte baseState;
    public static final String[] languageCodes;
    public static final String[][] languageNames;
    public int optionIndex;
    public static int languageIndex;
    public UiElement scoreLabel;
    public static UiElement targetLabel;
    public static int retryCount;
    public int timerFrame;
    public boolean flawless;
    public byte leftSoftKeyScreen;
    public byte rightSoftKeyScreen;
    public int leftSoftKeyLabel;
    public int rightSoftKeyLabel;
    public boolean confirmed;
    private boolean editingSound;
    private boolean editingLanguage;
    private boolean soundChanged;
    private int savedLanguageIndex;
    private int previousSoundLevel;
    public boolean bonusReady;
    public boolean allMatched;
    public int effectTimer;
    public int effectFrame;
    public boolean buttonPressed;
    public static int dialogTextId;
    public int roundTimer;
    public static Sound currentSound;
    public static int currentTrack;
    public static int soundLevel;

    public final void confirmAction() {
        // A soft-key label of -1 also clears that key's action, so a hidden key cannot fire.
        if (isSlotFlagged(62) || super.screenState == 31 && !paused) {
            setSoftKeys(leftSoftKeyLabel, leftSoftKeyLabel == -1 ? -1 : 65, rightSoftKeyLabel, rightSoftKeyLabel == -1 ? -1 : 66);
            setDefaultKey(leftSoftKeyLabel == -1 ? -1 : 65);
        }
        if (containsFlag((byte) (4 + animMode)) || containsFlag((byte) 40)) {
            if (isSlotFlagged(65) || isSlotFlagged(75)) {
                if (paused) {
                    endReview();
                    switchScreen((byte) 7);
                } else if (leftSoftKeyScreen != -1) {
                    setHidden((byte) (4 + animMode), false);
                    setHidden(40, false);
                }
            }
            if (isSlotFlagged(66) && rightSoftKeyScreen != -1) {
                if (paused) {
                    endReview();
                } else if (rightSoftKeyScreen == 7 && ElementRegistry.lastScreen == 7) {
                    startReview();
                } else if (rightSoftKeyScreen == 7) {
                    enterScreen(rightSoftKeyScreen);
                } else {
                    switchScreen(rightSoftKeyScreen);
                }
            }
        }
        updateSlots();
    }

    public final void initOptions() {
        SoundPlayer.play(11, true, 1);
        battlefield.clear();
        clearAllSlots();
        stopAllTimers();
        activeMenu = optionItems;
        menuIndex = 3;
        soundChanged = true;
        addSprite(41, 100, -1);
        addSprite(1, 75, -1);
        addSprite(4, 150, -1);
        setHidden(4, true);
        UiElement prompt = null;
        prompt = builder.createImageItem((short) 0, (short) 0, (short) 77, (byte) 0);
        prompt.setVisible(false);
        battlefield.addElement(prompt);
        prompt = builder.createImageItem((short) 0, (short) 0, (short) 78, (byte) 0);
        prompt.setVisible(false);
        battlefield.addElement(prompt);
        prompt = builder.createBar(0, 0, 60, 11, (byte) 0, (byte) 2);
        // soundLevel is 0 or 1 here, so the bar starts at 0 or 100.
        prompt.progress = (short) (soundLevel * 100);
        prompt.bounds.alignTo(defaultRect, false);
        prompt.bounds.fitTo(defaultRect);
        prompt.bounds.shift(0, -14);
        prompt.setVisible(false);
        battlefield.addElement(prompt);
        prompt = builder.createPanel(133);
        prompt.visible = false;
        battlefield.addElement(prompt);
        editingSound = false;
        editingLanguage = false;
        setDefaultKey(75);
        setSoftKeys(6, 75, 3, 66);
        ElementRegistry.focusIndex = findSlot(1);
        savedLanguageIndex = languageIndex;
        if (Flags.introPending) {
            Flags.introPending = false;
            query(28, -1, -1, 8, 66);
        }
        // Effect 76 first fires after 15000, then updateOptions re-arms it every 6000.
        unpauseTimer(spawnEffect(15000, 76, false));
    }

    public final void updateOptions() {
        if (isSlotFlagged(76)) {
            unpauseTimer(spawnEffect(6000, 76, false));
        }
        if (!editingSound && !editingLanguage && !paused) {
            setDefaultKey(75);
            setSoftKeys(6, 75, 3, 66);
        }
        // Once sound editing ends, a pending refresh restores the level saved when editing began.
        // This undoes a cancelled edit.
        if (!editingSound) {
            if (Flags.menuRefresh) {
                Flags.menuRefresh = false;
                soundLevel = previousSoundLevel;
                ElementRegistry.elements[2].setProgress(soundLevel * 100 / 1);
                soundChanged = false;
            }
            // A changed level restarts the menu music so the new level is heard at once.
            if (soundChanged) {
                if (soundLevel != previousSoundLevel) {
                    previousSoundLevel = soundLevel;
                    SoundPlayer.stop();
                    SoundPlayer.play(11, true, 1);
                }
                soundChanged = false;
            }
        }
        if (!paused && editingSound) {
            if (isSlotFlagged(71)) {
                int slot = findSlot(1);
                editingSound = false;
                // On cancel, the refresh flag makes the non-editing branch restore
                // previousSoundLevel on the next update.
                Flags.menuRefresh = true;
                ElementRegistry.elements[2].dirty = true;
                resetGroup(slot);
                ElementRegistry.elements[0].setVisible(editingSound);
                ElementRegistry.elements[1].setVisible(editingSound);
                return;
            }
            if (isSlotFlagged(15)) {
                // Both arrow keys only toggle between 0 and 1, so the bar shows 0 or 100.
                if (soundLevel == 0) {
                    soundLevel = 1;
                } else {
                    soundLevel = 0;
                }
                // soundChanged is true only while the level differs from the one at the start of
                // the edit. Toggling twice clears it.
                if (soundLevel != previousSoundLevel) {
                    soundChanged = true;
                } else {
                    soundChanged = false;
                }
                ElementRegistry.elements[2].setProgress(soundLevel * 100 / 1);
            }
            if (isSlotFlagged(14)) {
                if (soundLevel == 0) {
                    soundLevel = 1;
                } else {
                    soundLevel = 0;
                }
                if (soundLevel != previousSoundLevel) {
                    soundChanged = true;
                } else {
                    soundChanged = false;
                }
                ElementRegistry.elements[2].setProgress(soundLevel * 100 / 1);
            }
        } else if (!paused && editingLanguage) {
            if (isSlotFlagged(71)) {
                Flags.menuRefresh = true;
                editingLanguage = false;
                // Cancelling drops any browsing and returns to the language in use when the menu
                // opened.
                languageIndex = savedLanguageIndex;
                ElementRegistry.elements[0].setVisible(editingLanguage);
                ElementRegistry.elements[1].setVisible(editingLanguage);
                ElementRegistry.elements[3].setShowSelector(editingLanguage);
                return;
            }
            if (isSlotFlagged(15)) {
                // The language index wraps at both ends of languageCodes.
                if (++languageIndex >= languageCodes.length) {
                    languageIndex = 0;
                }
                ElementRegistry.elements[3].clipBehindOthers((byte) 56);
            }
            if (isSlotFlagged(14)) {
                if (--languageIndex < 0) {
                    languageIndex = languageCodes.length - 1;
                }
                ElementRegistry.elements[3].clipBehindOthers((byte) 56);
            }
        } else if (!paused && isSlotFlagged(66)) {
            enterScreen((byte) 5);
        } else {
            handleKeys();
        }
        updateSlots();
        // The sound bar shows only while option 0 is highlighted, and the language list only while
        // option 2 is.
        if (containsFlag((byte) 1) && selectedOption == 0) {
            ElementRegistry.elements[2].setVisible(true);
        } else {
            ElementRegistry.elements[2].setVisible(false);
        }
        if (containsFlag((byte) 1) && selectedOption == 2) {
            ElementRegistry.elements[3].setVisible(true);
            ElementRegistry.setPhase(1);
        } else {
            ElementRegistry.elements[3].setVisible(false);
        }
        if (isSlotFlagged(75)) {
            Flags.menuRefresh = false;
            // Confirm acts only when flag 4 is present; otherwise the key press is dropped.
            if (!containsFlag((byte) 4)) {
                return;
            }
            // menuIndex is 3 for this menu (see initOptions), the last entry of menuChoices.
            menuChoices[menuIndex] = selectedOption;
            switch (selectedOption) {
                case 0:
                    if (containsFlag((byte) 1)) {
                        editingSound = !editingSound;
                        if (editingSound) {
                            UiElement slider = ElementRegistry.elements[2];
                            ElementRegistry.elements[0].bounds
                                    .setPosition(slider.bounds.right - ElementRegistry.elements[0].bounds.getWidth() - 2,
                                    slider.bounds.y + (slider.bounds.getHeight() - ElementRegistry.elements[0].bounds.getHeight() + 5) / 2);
                            ElementRegistry.elements[1].bounds.setPosition(slider.bounds.x + 2, slider.bounds.y + (slider.bounds.getHeight() - ElementRegistry.elements[0].bounds.getHeight() + 5) / 2);
                            previousSoundLevel = soundLevel;
                            Flags.menuRefresh = false;
                        } else if (soundLevel != savedSoundLevel) {
                            savedSoundLevel = (byte) soundLevel;
                            writeSaveData();
                            // restart the current track if it is still playing
                            if (currentSound != null && currentSound.getState() == 0) {
                                SoundPlayer.stop();
                                SoundPlayer.play(currentTrack, true, 1);
                            }
                        }
                        ElementRegistry.elements[0].setVisible(editingSound);
                        ElementRegistry.elements[1].setVisible(editingSound);
                        setDefaultKey(75);
                        setSoftKeys(6, 75, 3, 71);
                        return;
                    }
                    break;
                case 1:
                    // The background sprites are removed before the query dialog opens.
                    ElementRegistry.removeElement(41);
                    ElementRegistry.removeElement(1);
                    query(25, 4, 72, 5, 66);
                    return;
                case 2:
                    if (containsFlag((byte) 1)) {
                        editingLanguage = !editingLanguage;
                        if (editingLanguage) {
                            UiElement list = ElementRegistry.elements[3];
                            ElementRegistry.elements[0].bounds
                                    .setPosition(42 - ElementRegistry.elements[0].bounds.getWidth() - 10,
                                    list.bounds.y + (list.bounds.getHeight() - ElementRegistry.elements[0].bounds.getHeight() + 3) / 2);
                            ElementRegistry.elements[1].bounds.setPosition(list.bounds.x - 42 + 10, list.bounds.y + (list.bounds.getHeight() - ElementRegistry.elements[0].bounds.getHeight() + 3) / 2);
                            setDefaultKey(75);
                            setSoftKeys(6, 75, 3, 71);
                        } else if (languageIndex != currentLanguage) {
                            dialogTitle = "%";
                            // The dialog shows the chosen language's name as spelled in the
                            // current language.
                            dialogMessage = languageNames[currentLanguage][languageIndex];
                            query(27, 4, 74, 5, 66);
                        }
                        ElementRegistry.elements[0].setVisible(editingLanguage);
                        ElementRegistry.elements[1].setVisible(editingLanguage);
                        ElementRegistry.elements[3].setShowSelector(editingLanguage);
                    }
                    break;
                default:
                    break;
            }
        }
    }

    public final void handleIntro() {
        Flags.confirmPending = false;
        Flags.quitRequested = false;
        baseState = super.previousScreen;
        animMode = 0;
        SoundPlayer.play(2, true, 1);
        confirmed = true;
        enterState(55, 1, (byte) 29, 7, (byte) 7, 2);
    }

    public final void handleBack() {
        // With save-flag bit 4 clear, the normal soft-key handling runs. With it set, screen 23 is
        // shown instead.
        if ((saveFlags & 4) == 0) {
            confirmAction();
            return;
        }
        switchScreen((byte) 23);
    }

    public final void startGame() {
        roundActive = true;
        Flags.quitRequested = false;
        if (!fastMode) {
            bonusSetting = score < bonusLengths[0] ? 0 : 1;
        }
        animMode = 0;
        busy = false;
        // This keeps boardLayout in 0..3 after it reaches 4 at the end of the last board.
        boardLayout %= 4;
        // confirmPending is set only by the between-board dialogs (37..48). Without it this is a
        // fresh game: 3 lives and layout 0. With it, a continuation keeps the lives and layout it
        // already has.
        if (!Flags.confirmPending) {
            SoundPlayer.play(4, true, 1);
            livesLeft = 3;
            boardLayout = 0;
            enterState(34, 9, (byte) 24, 7, (byte) 7, -1);
        }
        prepareBoard();
    }

    public final void handleResult() {
        // After a between-board dialog the flag is consumed here, so the next startGame counts as
        // a continuation only once.
        if (Flags.confirmPending) {
            Flags.confirmPending = false;
            switchScreen((byte) 24);
            return;
        }
        confirmAction();
    }

    public final void beginPlay() {
        // With boardLayout in 0..3, this holds only for layout 2.
        if ((boardLayout & 1) == 0 && boardLayout != 0) {
            SoundPlayer.play(6, true, 1);
        }
        stopAllTimers();
        battlefield.clear();
        clearAllSlots();
        scoreLabel = builder.createAnimatedText(new Rect(0, 0, 0, 0), "" + getTotalScore(), 8);
        battlefield.addElement(scoreLabel);
        addSprite(34, 0, -1);
        if (difficulty == 0) {
            addSprite((byte) (28 + bonusSetting), 100, -1);
        } else if (bonusSetting == 0) {
            // Shifting right maps layouts 0,1 to 0 and 2,3 to 1. This picks sprite 28/29 without
            // the bonus and 30/31 with it.
            addSprite((byte) (28 + (boardLayout >> 1)), 100, -1);
        } else {
            addSprite((byte) (30 + (boardLayout >> 1)), 100, -1);
        }
        addSprite(25, getScore('P', missCount, bonusSetting, 5000, 15000), -1);
        moveSlot(33, (short) 330, (short) 30);
        addSprite(33, 1, -1);
        // Slot 1033 is a second copy of sprite 33 at another position. Both are hidden until slot
        // 64 fires.
        moveSlot(1033, (short) 430, (short) 30);
        addSprite(33, 1, 1033);
        setHidden(33, true);
        setHidden(1033, true);
        allocateFourSlots();
        UiElement element = builder.createText(0, 0, 1, 1, (byte) 0, 0, 9);
        element.visible = false;
        battlefield.addElement(element);
        element = builder.createText(0, 0, 1, 1, (byte) 0, 0, 9);
        element.visible = false;
        battlefield.addElement(element);
        battlefield.addElement(new Monster(new Rect(0, 0, 1, 1)));
        ((Monster) ElementRegistry.elements[ElementRegistry.count - 1]).setColor(255, 16777215);
        battlefield.addElement(new Monster(new Rect(0, 0, 1, 1), 50));
        ((Monster) ElementRegistry.elements[ElementRegistry.count - 1]).setColor(255, 16777215);
        ((Monster) ElementRegistry.elements[ElementRegistry.count - 1]).interval = 20;
        ((Monster) ElementRegistry.elements[ElementRegistry.count - 2]).interval = 20;
        targetLabel = builder.createAnimatedText(new Rect(0, 0, 0, 0), "" + targetScore, 7);
        battlefield.addElement(targetLabel);
        addSprite(37, -1, -1);
        setSoftKeys(6, 65, 7, 66);
        setDefaultKey(75);
        paused = false;
        flawless = true;
        bonusReady = false;
        allMatched = false;
        mistakeCount = 0;
        buttonPressed = false;
    }

    public final void updateRound() {
        // A slot-64 event arriving while paused or input-locked is remembered. On resume it is
        // re-spawned, so it is not lost.
        if (isSlotFlagged(64) && (paused || Flags.lockInput)) {
            buttonPressed = true;
        }
        if (isSlotFlagged(66)) {
            if (paused) {
                endReview();
                if (buttonPressed) {
                    unpauseTimer(spawnEffect(1000, 64, false));
                    buttonPressed = false;
                }
                setSoftKeys(6, 75, 7, 66);
            } else {
                startReview();
            }
        }
        if (paused && isSlotFlagged(65)) {
            endReview();
            // When a game is left from review, the score is capped at 50000. fastMode is granted
            // if the second-level thresholds are met.
            if (!fastMode && score >= 50000) {
                score = 50000;
                if (baseScore >= bonusLimits[1] && clearedBlocks >= baseLengths[1]) {
                    fastMode = true;
                }
            }
            switchScreen((byte) 7);
            return;
        }
        if (paused) {
            return;
        }
        // Movement and unit steps are skipped while input is locked, but the key and timer
        // handling below still runs.
        if (!Flags.lockInput && !paused) {
            moveGroups();
        }
        if (!Flags.lockInput && !paused) {
            stepUnits();
        }
        if (!paused && isSlotFlagged(64)) {
            removeUnit(null);
            setActive(33, true);
            setActive(1033, true);
            setHidden(33, false);
            setHidden(1033, false);
        }
        if (!paused && bonusReady && isSlotFlagged(45)) {
            if (effectFrame == 0) {
                if (soundLevel > 0) {
                    // Music is stopped unless track 1, 2 or 6 is current and in state 0. Track 14
                    // is then started either way.
                    if (currentSound == null || currentSound.getState() != 0 || currentTrack != 2 && currentTrack != 1 && currentTrack != 6) {
                        SoundPlayer.stop();
                    }
                    SoundPlayer.play(14, true, 1);
                }
                // The index is the pair count less the misses. With cardTotal 16 and missCount 2,
                // pointTable[6] is used. Each of the two labels shows half of that entry, one
                // beside each picked card.
                ElementRegistry.elements[1].setText("" + (pointTable[(cardTotal >> 1) - missCount] >> 1));
                ElementRegistry.elements[2].setText("" + (pointTable[(cardTotal >> 1) - missCount] >> 1));
                short[] spritePos = ResourceCache.getSpritePosition(35, 0, 0);
                ElementRegistry.elements[1].bounds.setPosition(ElementRegistry.getElement(firstPick).bounds.right + spritePos[0], ElementRegistry.getElement(firstPick).bounds.y + spritePos[1]);
                ElementRegistry.elements[2].bounds.setPosition(ElementRegistry.getElement(secondPick).bounds.right + spritePos[0], ElementRegistry.getElement(secondPick).bounds.y + spritePos[1]);
                ElementRegistry.elements[1].setVisible(true);
                ElementRegistry.elements[2].setVisible(true);
                ElementRegistry.elements[3].bounds = new Rect(ElementRegistry.getElement(firstPick).bounds);
                ElementRegistry.elements[3].bounds.inflate(5, 5);
                ElementRegistry.elements[4].bounds = new Rect(ElementRegistry.getElement(secondPick).bounds);
                ElementRegistry.elements[4].bounds.inflate(5, 5);
                ((Monster) ElementRegistry.elements[3]).locked = true;
                ((Monster) ElementRegistry.elements[3]).filled = false;
                ((Monster) ElementRegistry.elements[4]).locked = true;
                ((Monster) ElementRegistry.elements[4]).filled = false;
            } else {
                short[] spritePos = ResourceCache.getSpritePosition(35, effectFrame, 0);
                ElementRegistry.elements[1].nudgeBy(ElementRegistry.getElement(firstPick).bounds.right + spritePos[0], ElementRegistry.getElement(firstPick).bounds.y + spritePos[1]);
                ElementRegistry.elements[2].nudgeBy(ElementRegistry.getElement(secondPick).bounds.right + spritePos[0], ElementRegistry.getElement(secondPick).bounds.y + spritePos[1]);
            }
            if (++effectFrame == ResourceCache.getFrameCount(35)) {
                bonusReady = false;
                stopTimer(effectTimer);
                new StringBuffer().append("Timer code: ").append(effectTimer).toString();
                effectTimer = -1;
                ElementRegistry.elements[1].setVisible(false);
                ElementRegistry.elements[2].setVisible(false);
            }
            return;
        }
        if (!paused && allMatched && isSlotFlagged(45)) {
            short[] spritePos = ResourceCache.getSpritePosition(25, 0, 0);
            if (effectFrame == 0) {
                int slotIndex = findSlot(25);
                timerFrame = slotCounters[slotIndex];
                setTimer(slotHandles[slotIndex], 0, 50 + slotIndex, 20);
                unpauseTimer(slotHandles[slotIndex]);
                markVisible(25);
                int points = 0;
                // Points go to frames left on sprite 25's timer beyond a margin of 2. With 20
                // frames and timerFrame 10, that is 8 frames times hintLimits[difficulty]. Zero or
                // fewer frames give no points.
                int extraFrames = ResourceCache.getFrameCount(25) - timerFrame - 2;
                if (extraFrames > 0) {
                    points = extraFrames * hintLimits[difficulty];
                }
                ElementRegistry.elements[1].setText("" + points);
                score += points;
                scoreLabel.setValue(getTotalScore());
                short[] pointsPos = ResourceCache.getSpritePosition(35, 0, 0);
                ElementRegistry.elements[1].nudgeBy(spritePos[0] + pointsPos[0], spritePos[1] + pointsPos[1]);
                ElementRegistry.elements[1].setVisible(true);
            } else {
                short[] pointsPos = ResourceCache.getSpritePosition(35, effectFrame, 0);
                ElementRegistry.elements[1].nudgeBy(spritePos[0] + pointsPos[0], spritePos[1] + pointsPos[1]);
            }
            if (++effectFrame == ResourceCache.getFrameCount(35)) {
                allMatched = false;
                stopTimer(effectTimer);
                new StringBuffer().append("Timer code: ").append(effectTimer).toString();
                effectTimer = -1;
                ElementRegistry.elements[1].setVisible(false);
                // Raising slot 59 lets the end-of-round block below run once the points effect has
                // finished.
                setSlotFlag(59);
            }
        }
        updateSlots();
        if (!paused && (isSlotFlagged(75) || isSlotFlagged(65))) {
            selectCard();
        }
        if (!paused && isSlotFlagged(15)) {
            handleKey('R');
        }
        if (!paused && isSlotFlagged(14)) {
            handleKey('L');
        }
        if (!paused && isSlotFlagged(12)) {
            handleKey('U');
        }
        if (!paused && isSlotFlagged(13)) {
            handleKey('D');
        }
        // end of round: settle lives and pick the next screen
        if (isSlotFlagged(59)) {
            stopTimer(roundTimer);
            roundTimer = -1;
            // Misses are charged before the flawless refund. A flawless board gives one life back,
            // capped at 3.
            livesLeft -= missCount;
            if (missCount > 0) {
                flawless = false;
            }
            if (flawless && livesLeft < 3) {
                livesLeft++;
            }
            // This is checked before the lives check, so meeting all three final thresholds wins
            // even when the misses would have pushed livesLeft below zero.
            if (!fastMode && baseScore >= bonusLimits[bonusLimits.length - 1] && clearedBlocks >= baseLengths[baseLengths.length - 1] && score >= bonusLengths[bonusLengths.length - 1]) {
                fastMode = true;
                switchScreen((byte) 33);
                return;
            }
            // Zero lives still allow another board; only a negative count ends the game.
            if (livesLeft < 0) {
                endReason = 3;
                switchScreen((byte) 32);
                return;
            }
            // The warning about unmet final thresholds shows once, and again only on board layout
            // 3.
            if (!fastMode && score >= bonusLengths[bonusLengths.length - 1] && (!finalWarningShown || finalWarningShown && boardLayout == 3)
                    && (clearedBlocks < baseLengths[baseLengths.length - 1] || baseScore < bonusLimits[bonusLimits.length - 1])) {
                finalWarningShown = true;
                dialogTextId = 86;
                String requirements = "";
                if (clearedBlocks < baseLengths[baseLengths.length - 1]) {
                    requirements = requirements + ResourceCache.getText(88) + ", ";
                }
                if (baseScore < bonusLimits[bonusLimits.length - 1]) {
                    requirements = requirements + ResourceCache.getText(90) + ", ";
                }
                // Each missing requirement was appended as "text, ", so cutting at the last comma
                // (char 44) drops the trailing separator. The check at line 586 guarantees at
                // least one requirement, so the comma is always found.
                String message = requirements.substring(0, requirements.lastIndexOf(44));
                // With two requirements, "A, B, " became "A, B" above. The last comma is then
                // replaced by a space, text 69 and the rest, giving "A" + " " + text69 + " B".
                // With one requirement no comma remains and the text is used as is.
                if (message.lastIndexOf(44) != -1) {
                    message = message.substring(0, message.lastIndexOf(44)) + " " + ResourceCache.getText(69)
                            + message.substring(message.lastIndexOf(44) + 1);
                }
                dialogTitle = "%";
                dialogMessage = message;
                switchScreen((byte) 30);
                return;
            }
            // This matches the threshold used in startGame. bonusSetting only goes from 0 to 1
            // here, once per game.
            if (!fastMode && score >= bonusLengths[0] && bonusSetting == 0) {
                bonusSetting = 1;
                dialogTextId = 56;
                switchScreen((byte) 30);
                return;
            }
            // Layouts run 0..3. After the fourth board the count reaches 4 and dialog 58 is shown.
            // startGame then wraps it with the modulo.
            boardLayout++;
            if (boardLayout < 4) {
                if (!flawless) {
                    animMode = 1;
                    // flawless is false only after a round with missCount >= 1, so the id starts
                    // at 37. For example, one miss and no mistakes gives 37, and two misses give
                    // 38.
                    dialogTextId = 37 + mistakeCount + missCount - 1;
                    switchScreen((byte) 30);
                    return;
                }
                animMode = 0;
                // Masking with 0xffff keeps the value non-negative before the modulo, so the id is
                // always in 40..48. For example, 0x1234 % 9 = 4 gives 44.
                dialogTextId = 40 + (Rng.next() & 0xffff) % 9;
                switchScreen((byte) 30);
                return;
            }
            dialogTextId = 58;
            switchScreen((byte) 30);
            return;
        }
    }

    public final void handleRestart() {
        // The board sequence restarts from layout 0 only when flag 4 is set and slot 17 fired.
        if (containsFlag((byte) 4) && isSlotFlagged(17)) {
            boardLayout = 0;
        }
        confirmAction();
    }

    public final void showDialog() {
        int dialogGroup = dialogTextId;
        // Ids 38 and 39 share the handling of 37, and 40 to 48 share that of 40. These ranges must
        // cover every id that lines 617 and 622 can produce.
        if (dialogTextId > 37 && dialogTextId <= 39) {
            dialogGroup = 37;
        }
        if (dialogTextId >= 40 && dialogTextId < 49) {
            dialogGroup = 40;
        }
        switch (dialogGroup) {
            case 37:
            case 38:
            case 39:
                Flags.confirmPending = true;
                SoundPlayer.play(12, true, 1);
                enterState(dialogTextId, 1, (byte) 23, 7, (byte) 7, 2);
                return;
            case 40:
                Flags.confirmPending = true;
                SoundPlayer.play(12, true, 1);
                enterState(dialogTextId, 1, (byte) 23, 7, (byte) 7, 2);
                return;
            case 56:
                SoundPlayer.play(9, true, 1);
                enterState(dialogTextId, 1, (byte) 23, 7, (byte) 7, -1);
                break;
            case 58:
                Flags.confirmPending = false;
                SoundPlayer.play(9, true, 1);
                enterState(dialogTextId, 1, (byte) 23, 7, (byte) 7, -1);
                return;
            case 72:
                SoundPlayer.play(7, true, 1);
                enterState(72, 4, (byte) 23, 5, (byte) 7, -2);
                return;
            case 86:
                SoundPlayer.play(9, true, 1);
                enterState(dialogTextId, -1, (byte) -1, 8, (byte) 7, 0);
                return;
            default:
                break;
        }
    }

    public final void handleFire() {
        ElementRegistry.inputLocked = true;
        confirmAction();
    }

    public final void enterMenu() {
        stopAllTimers();
        battlefield.clear();
        clearAllSlots();
        // The menu music starts only if the current displayable is actually shown.
        if (Display.getDisplay(CMIDlet.midlet).getCurrent().isShown()) {
            SoundPlayer.play(7, true, 1);
        }
        addSprite(42, 200, -1);
        setSoftKeys(91, 65, 7, 66);
        setDefaultKey(65);
    }
}
