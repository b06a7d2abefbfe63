import com.nokia.mid.sound.Sound;
import javax.microedition.rms.RecordStore;

/**
 * Game controller: sets up rounds, handles the player's input during a round,
 * keeps the score and opens the result screens.
 */
   public final class Toolkit extends BaseCanvas 
{

    public static long lastSaveTime = -1L;

    private static int[][] slotCells = new int[20][5];
    private static boolean slotActive2[] = new boolean[20];
    private static boolean slotDone[] = new boolean[20];

    private static int frameCounter;
    private static int frameCount;
    public static final int stageCounts[];
    public static final int bonusLimits[];
    public static final int easyTargets[];
    public static final int gridSizesB[];
    public static final int difficultyScores[];
    public static final int tierScoresAlt[];
    public static final int baseLengths[];
    public static final int hintLimits[];
    public static final int bonusLengths[];
    public static boolean active;
    public static int baseScore;
    public static int clearedBlocks;
    public static int score;
    public static boolean fastMode;
    public static String labelText;
    public static byte difficulty2;
    public static byte lastChoice;
    public static int counters[];
    public static int cardIndices[];
    public static int cardIds[];
    public static int cardSlots[];
    public static boolean cardMatchable[];
    public static int cursorIndex;
    public static boolean keyHeld[];
    public static int hiddenCount;
    public static int displayNumber;
    public static int cardCount;
    public static byte stage;
    public static int roundNumber;
    public static boolean isLoading;
    public static boolean hintShown;
    public static int cardIndex[][];
    public static int mistakeCount;
    public static RecordStore recordStore;
    public static byte saveFlags;
    public static ResourceCache currentScreen;
    public static Toolkit instance;
    public static short slotCounters[];
    public static int slotHandles[];
    public static int cooldown;
    public static String dialogTitle;
    public static String dialogMessage;
    public static boolean skipFlag;
    public static UiElement builder;
    public static ElementRegistry battlefield;
    public static final Rect defaultRect;
    public static final Rect borderTemplate;
    public int keyCodes[] =
    {
        12, 15, 16, 14, 94, 13
    };
    public int targetPos;
    public static boolean paused;
    public static int animMode;
    public static byte phase;
    public static boolean optionFlagB;
    public static boolean bonusAwarded;
    public byte baseState;
    public int comboCount;
    public int animationTimer;
    public UiElement activeTile;
    public static UiElement dragCard;
    public int cardLevel;
    public static int lastPressedKey;
    private int internalCounter;
    public int errorStreak;
    public int logoX;
    public int hintCount;
    public static boolean restartAllowed;
    private boolean choiceMade;
    public int hintX;
    public int animStep;
    public boolean animating4;
    public boolean hintBlinking;
    public UiElement hintCard;
    public byte nextStage;
    public byte downKey;
    public int cursor;
    public int fadeOut;
    public boolean confirmed;
    public static int lastScreenId;
    public int boardOffsetY;
    public int alphaLevel;
    public static Sound clickSound;
    public static int soundState;
    public static int soundLevel;

    /**
     * Opens the screen for lastPressedKey. Keys without a case leave only paused cleared.
     */
    public final void showKeyScreen()
    {
        paused = false;
        int actionKey = lastPressedKey;
        // screens 40..48 share one handler
        if ((lastPressedKey >= 40) && (lastPressedKey < 49))
        {
            actionKey = 40;
        }
        switch (actionKey)
        {
            case 35:
                SoundPlayer.play(9, true, 1);
                enterState(lastPressedKey, 1, (byte) 9, 7, (byte) 7, -1);
                return;
            case 37:
            case 38:
            case 39:
                SoundPlayer.play(10, true, 1);
                enterState(lastPressedKey, 1, (byte) 10, 7, (byte) 7, 0);
                return;
            case 40:
                SoundPlayer.play(12, true, 1);
                enterState(lastPressedKey, 1, (byte) 10, 7, (byte) 7, 0);
                return;
            case 87:
                SoundPlayer.play(9, true, 1);
                enterState(lastPressedKey, 1, (byte) 8, 7, (byte) 7, -1);
                return;
            case 72:
                SoundPlayer.play(7, true, 1);
                enterState(72, 4, (byte) 9, 5, (byte) 7, -1);
                return;
            case 86:
                SoundPlayer.play(9, true, 1);
                enterState(lastPressedKey, -1, (byte) -1, 8, (byte) 7, 0);
        }
    }

    public final void onRestart()
    {
        if ((lastPressedKey == 36) && (!paused))
        {
            if (isSlotFlagged(14)
                    || isSlotFlagged(15))
            {
                // Flips difficulty2 between 0 and 1. This assumes it only ever holds those two
                // values.
                difficulty2 = (byte) (1 - difficulty2);
            }
            ElementRegistry.modeChanged = true;
        }
        ElementRegistry.exitRequested = true;
        leaveScreen();
    }

    public final void startRound()
    {
        Flags.busy = false;
        hiddenCount = 3;
        baseState = super.currentState;
        animMode = 0;
        confirmed = true;
        if (difficulty2 == 0)
        {
            enterState(49, 1, (byte) 29, 7, (byte) 7, 1);
        } else
        {
            enterState(50, 1, (byte) 17, 7, (byte) 7, 1);
        }
        Flags.restartMusic = false;
    }

    public final void handleCancel()
    {
        // Bit 1 of saveFlags sends cancel to state 17 instead of leaving.
        if ((saveFlags & 2) == 0)
        {
            leaveScreen();
            if (Flags.restartMusic)
            {
                Flags.restartMusic = false;
                SoundPlayer.play(3, true, 1);
            }
        } else
        {
            changeState((byte) 17);
        }
    }

    public final void startLevel()
    {
        // The sound plays only on even card counts, and only when clickSound is absent or its
        // state is not 0.
        if (cardCount % 2 == 0)
        {
            if (clickSound != null)
            {
                new StringBuffer().append("Playing objects sound: ").append(clickSound.getState()).toString();
            }
            if ((clickSound == null) || (clickSound.getState() != 0))
            {
                SoundPlayer.play(6, true, 1);
            }
        }
        stopAllTimers();
        battlefield.clear();
        clearAllSlots();
        if (difficulty2 == 1)
        {
            buildDeckOrder();
        }
        hintCount = 0;
        activeTile = builder.createLabel(new Rect(0, 0, 0, 0), new StringBuffer().append("").append(getTotalScore()).toString(), 8);
        battlefield.add(activeTile);
        displayNumber = cardCount;
        addSlot(23, 0, -1);
        addSlot(21, 50, -1);
        addSlot(25, getScore('O', cardCount, stage, 5000, 15000), -1);
        setHidden(25, true);
        skipFlag = true;
        configureSprites(-1, -1, 7, 66);
        setDisplayNumber(-1);
        choiceMade = false;
    }

    public final void handleInput2()
    {
        // hintCount stays 0 until the first pick, then holds 1 or 2 for the chosen side.
        if (hintCount != 0
                && getSlotMode(findSlot(25)) == 0 && !paused && !Flags.suspended)
        {
            moveGroups();
        }

        if (!paused && isSlotFlagged(59))
        {
            // Same outcome as the flag 65 branch below. With 3 cards the result screen opens;
            // otherwise state 18 is offered once per round, then state 19.
            if (cardCount == 3)
            {
                if ((difficulty2 != 0) && (restartAllowed))
                {
                    restartAllowed = false;
                    lastScreenId = 53;
                    changeState((byte) 20);
                } else
                {
                    lastScreenId = difficulty2 == 0 ? 51 : 54;
                    changeState((byte) 20);
                }
            } else if ((restartAllowed) && (difficulty2 == 1))
            {
                changeState((byte) 18);
                restartAllowed = false;
            } else
            {
                changeState((byte) 19);
            }
        } else
        {
            updateSlots();

            if (!paused && isSlotFlagged(12)
                    && !Flags.locked)
            {
                if (hintCount == 0)
                {
                    setHidden(25, false);
                }
                hintCount = 1;
                setActive(21, true);
                setHidden(21, false);
                // choiceMade keeps the confirm sprites from being set up twice in one level.
                if (!choiceMade)
                {
                    configureSprites(1, 65, 7, 66);
                    setDisplayNumber(65);
                    choiceMade = true;
                }
            }
            if (!paused && isSlotFlagged(13))
            {
                if (hintCount == 0)
                {
                    setHidden(25, false);
                }
                hintCount = 2;
                setActive(21, false);
                setHidden(21, false);
                if (!choiceMade)
                {
                    configureSprites(1, 65, 7, 66);
                    setDisplayNumber(65);
                    choiceMade = true;
                }
            }
            if (paused && isSlotFlagged(65))
            {
                endReview();
                changeState((byte) 7);
            }
            if (isSlotFlagged(66))
            {
                if (paused)
                {
                    endReview();
                } else {
                    startReview();
                }
            }
            if ((!paused) && (choiceMade) && (isSlotFlagged(65)))
            {
                if (cardCount == 3)
                {
                    if ((difficulty2 != 0) && (restartAllowed))
                    {
                        restartAllowed = false;
                        lastScreenId = 53;
                        changeState((byte) 20);
                    } else
                    {
                        lastScreenId = difficulty2 == 0 ? 51 : 54;
                        changeState((byte) 20);
                    }
                } else if ((restartAllowed) && (difficulty2 == 1))
                {
                    changeState((byte) 18);
                    restartAllowed = false;
                } else
                {
                    changeState((byte) 19);
                }
            }
            if ((!paused) && (isSlotFlagged(58)) && (hintCount == 0))
            {
                setHidden(21, false);
            }
        }
    }

    public final void buildBoard()
    {
        stopAllTimers();
        battlefield.clear();
        clearAllSlots();
        logoX = 0;
        // restartAllowed lets state 18 be offered once before falling back to state 19.
        hintCount = 1;
        restartAllowed = true;
        buildGrid();
        ElementRegistry.boardShown = true;
        activeTile = builder.createLabel(new Rect(0, 0, 0, 0), new StringBuffer().append("").append(getTotalScore()).toString(), 8);
        battlefield.add(activeTile);
        dragCard = builder.createLabel(new Rect(0, 0, 0, 0), new StringBuffer().append("").append(displayNumber).toString(), 7);
        battlefield.add(dragCard);
        addSlot(23, 0, -1);
        addSlot(25, getScore('S', cardCount, stage, 5000, 15000), -1);
        addSlot(37, 0, -1);
        addSlot(22, 50, -1);
        int i;
        for (i = 0; i < ElementRegistry.layerCounts[0]; i++)
        {
            if (((UiElement) ElementRegistry.layers[0][i]).type == 3)
            {
                // Only the first type-3 element in layer 0 is removed. The next loop removes every
                // element with image 21.
                battlefield.remove(0, i);
                break;
            }
        }
        for (i = 0; i < ElementRegistry.layerCounts[0]; i++)
        {
            if (ElementRegistry.layers[0][i].imageIndex == 21)
            {
                battlefield.remove(0, i);
            }
        }
        for (i = 0; i < ElementRegistry.layerCounts[2]; i++)
        {
            if (((UiElement) ElementRegistry.layers[2][i]).type == 3)
            {
                battlefield.remove(2, i);
            }
        }
        UiElement unit;
        (unit = builder.createElement(0, 0, 0, 0, (byte) 0, 0, 9)).visible = false;
        battlefield.add(unit);
        UiElement.globalClip = new Rect(borderTemplate);
        allocateOneSlot();
        Rect area;
        (area = new Rect(0, 0, 40, 40)).centerOn(defaultRect);
        Monster effect;
        (effect = new Monster(area, 200)).duration = 860;
        effect.setColors(16079617, 16642359);
        battlefield.add(effect);
        configureSprites(6, 65, 7, 66);
        setDisplayNumber(75);
        mistakeCount = 0;
    }

    public final void updateGame2()
    {
        ElementRegistry.boardShown = false;
        if (isSlotFlagged(66))
        {
            if (paused)
            {
                endReview();
            } else {
                startReview();
            }
            return;
        }

        if (getSlotMode(findSlot(25)) == 0
                && !paused && !Flags.suspended)
        {
            moveGroups();
        }
        updateSlots();
        if (!paused && animating4)
        {
            short spritePos[];
            int animLen;
            if (!hintBlinking)
            {
                stepUnits();
            }
            if (isSlotFlagged(45))
            {
                if (animStep == 0)
                {
                    if (hintBlinking)
                    {
                        spritePos = ResourceCache.getSpritePosition(35, animStep, 0);
                        ElementRegistry.elements[2].bounds.moveTo(hintCard.bounds.x + spritePos[0], hintCard.bounds.y + spritePos[1]);
                        ElementRegistry.elements[2].bounds.snapTo(hintCard.bounds, false);
                        ElementRegistry.elements[2].setVisible(true);
                    } else {
                        addUnit(hintCard);
                        if (hiddenCount >= 0)
                        {
                            ElementRegistry.get(hiddenCount + 1).setImage(22);
                        }
                    }
                } else if (animStep < 11)
                {
                    if (hintBlinking)
                    {
                        if (animStep < ResourceCache.getFrameCount(35))
                        {
                            spritePos = ResourceCache.getSpritePosition(35, animStep, 0);
                            ElementRegistry.elements[2].nudgeBy(0, hintCard.bounds.y + spritePos[1]);
                            ElementRegistry.elements[2].bounds.snapTo(hintCard.bounds, false);
                        } else
                        {
                            ElementRegistry.elements[2].setVisible(false);
                            // Clears the clip set from borderTemplate in buildBoard once the blink
                            // is over.
                            UiElement.globalClip = new Rect(0, 0, 0, 0);
                            hintCard.clipBehindOthers((byte) 56);
                            ((Monster) ElementRegistry.elements[ElementRegistry.elementCount - 1]).released = true;
                            ((Monster) ElementRegistry.elements[ElementRegistry.elementCount - 1]).held = false;
                        }
                    } else if (hiddenCount >= 0)
                    {
                        // Even steps show image 22 and odd steps show image 21, so the marker
                        // blinks for steps 1..10.
                        ElementRegistry.get(hiddenCount + 1).setImage(animStep % 2 == 0 ? 22 : 21);
                    }
                }
                animStep++;
                // Steps 0..10 run the blink. From step 11 the outcome is decided.
                if (animStep >= 11)
                {
                    if ((hiddenCount == -1) || (displayNumber == 0))
                    {
                        spritePos = ResourceCache.getSpritePosition(25, 0, 0);
                        if (displayNumber == 0)
                        {
                            if (animStep == 11)
                            {
                                int c = findSlot(25);
                                cardLevel = slotCounters[c];
                                resetTimer(slotHandles[c], 0, 50 + c, 20);
                                startTimer(slotHandles[c]);

                                markVisible(25);
                                // Bonus is paid only for frames of sprite 25 left past the card
                                // level. With 10 frames and cardLevel 3 that is 10 - 3 - 2 = 5,
                                // times hintLimits[difficulty2]. Zero or negative gives no bonus.
                                animLen = ResourceCache.getFrameCount(25) - cardLevel - 2;
                                int bonus = 0;
                                if (animLen > 0)
                                {
                                    bonus = animLen * hintLimits[difficulty2];
                                }
                                ElementRegistry.elements[2].setText(new StringBuffer().append("").append(bonus).toString());
                                clearedBlocks += bonus;
                                activeTile.setNumber(getTotalScore());
                                short offset[] = ResourceCache.getSpritePosition(35, animStep - 11, 0);
                                ElementRegistry.elements[2].nudgeBy(spritePos[0] + offset[0], spritePos[1] + offset[1]);
                                ElementRegistry.elements[2].setVisible(true);
                            } else {
                                short offset[] = ResourceCache.getSpritePosition(35, animStep - 11, 0);
                                ElementRegistry.elements[2].nudgeBy(spritePos[0] + offset[0], spritePos[1] + offset[1]);
                            }
                        }
                        // When displayNumber hit zero with hiddenCount not -1, wait until the
                        // popup has run every frame of sprite 35. With 6 frames the wrap-up runs
                        // at animStep 16. When hiddenCount is -1 it runs at once.
                        if ((hiddenCount != -1) && (animStep != 11 + ResourceCache.getFrameCount(35) - 1))
                        {
                            return;
                        }
                        stopTimer(hintX);
                        hintX = -1;
                        animating4 = false;
                        animStep = 0;
                        if (!hintBlinking)
                        {
                            removeUnit(hintCard);
                        }
                        setSlotFlag(59);
                        updateGame2();
                    } else
                    {
                        stopTimer(hintX);
                        hintX = -1;
                        animating4 = false;
                        animStep = 0;
                        if (!hintBlinking)
                        {
                            removeUnit(hintCard);
                        }
                        if (hintBlinking)
                        {
                            setSlotFlag(15);
                            updateGame2();
                        }
                    }
                }
            }
        } else if (!paused && isSlotFlagged(59))
        {
            // Any count still left on the board is taken from hiddenCount. hiddenCount starts at 3
            // in startRound, and going below zero ends via state 32.
            hiddenCount -= displayNumber;
            if (displayNumber > 0)
            {
                isLoading = false;
            }
            stopTimer(boardOffsetY);
            boardOffsetY = -1;
            // This is checked before the hiddenCount test, so reaching the last threshold in all
            // three tables wins even on the turn hiddenCount goes negative. fastMode then blocks
            // this branch from firing again.
            if (!fastMode && baseScore >= bonusLimits[bonusLimits.length - 1] && clearedBlocks >= baseLengths[baseLengths.length - 1] && score >= bonusLengths[bonusLengths.length - 1])
            {
                fastMode = true;
                changeState((byte) 33);
            } else if (hiddenCount < 0)
            {
                animMode = 0;
                phase = 2;
                changeState((byte) 32);
            } else if ((!fastMode && clearedBlocks >= baseLengths[baseLengths.length - 1]) && ((!bonusAwarded) || (bonusAwarded && roundNumber == 5)) && (baseScore < bonusLimits[bonusLimits.length - 1] || score < bonusLengths[bonusLengths.length - 1]))
            {
                bonusAwarded = true;
                animMode = 0;
                lastScreenId = 86;
                String t = "";
                if (score < bonusLengths[bonusLengths.length - 1])
                {
                    t = new StringBuffer().append(t).append(ResourceCache.getText(89)).append(", ").toString();
                }
                if (baseScore < bonusLimits[bonusLimits.length - 1])
                {
                    t = new StringBuffer().append(t).append(ResourceCache.getText(90)).append(", ").toString();
                }
                // The branch condition guarantees at least one entry was appended, so a comma is
                // always present here. This strips the trailing ", ". If a second comma is left,
                // the last comma becomes a space plus text 69. Example: "A, B, " becomes "A, B",
                // then "A " + text 69 + " B".
                t = t.substring(0, t.lastIndexOf(','));
                if (t.lastIndexOf(',') != -1)
                {
                    t = new StringBuffer().append(t.substring(0, t.lastIndexOf(','))).append(" ").append(ResourceCache.getText(69)).append(t.substring(t.lastIndexOf(',') + 1)).toString();
                }
                dialogTitle = "%";
                dialogMessage = t;
                changeState((byte) 20);
            } else if ((!fastMode && clearedBlocks >= baseLengths[0]) && stage == 0)
            {
                animMode = 0;
                stage = 1;
                lastScreenId = 50;
                changeState((byte) 20);
            } else if (((difficulty2 == 0) && (roundNumber < easyTargets[easyTargets.length - 1]))
                    || ((difficulty2 == 1) && (roundNumber < gridSizesB[gridSizesB.length - 1])))
            {

                // The post-increment compares the old value. Only a streak already above 3 is
                // clamped back to 3 after the increment.
                if (errorStreak++ > 3)
                {
                    errorStreak = 3;
                }
                if (isLoading)
                {
                    if (errorStreak == 3)
                    {
                        errorStreak = 0;
                    }
                    // Masking to 16 bits keeps the value non-negative before the modulo, so the id
                    // always falls in 40..48. That matches the shared handler range in
                    // showKeyScreen and showLastScreen.
                    lastScreenId = (byte) (40 + (RandomSource.next() & 0xFFFF) % 9);
                    animMode = 0;
                    changeState((byte) 20);
                } else {
                    errorStreak--;
                    animMode = 1;
                    lastScreenId = 37 + getMistakeIndex();
                    changeState((byte) 20);
                }
                // This runs after changeState, so the next round is prepared while the result
                // screen is queued.
                nextRound();
            } else
            {
                animMode = 0;
                lastScreenId = 52;
                changeState((byte) 20);
            }
        } else
        {
            if (!paused && isSlotFlagged(14) && hasFlag((byte) 22))
            {
                hintCount = 2;
                moveSlotFlag(14, 58);
                setHidden(22, false);
                setActive(22, false);
                updateGame2();
            }
            if (!paused && isSlotFlagged(15) && hasFlag((byte) 22))
            {
                hintCount = 1;
                moveSlotFlag(15, 58);
                setHidden(22, false);
                setActive(22, true);
                updateGame2();
            }
            if (!paused && isSlotFlagged(65)
                    && hasFlag((byte) 22))
            {
                moveSlotFlag(65, 75);
            }
            if (paused && isSlotFlagged(65))
            {
                endReview();
                animating4 = false;
                changeState((byte) 7);
            }
            if (!paused && isSlotFlagged(75) && hasFlag((byte) 22))
            {
                hintBlinking = false;
                int gain = 0;
                int i;
                if (difficulty2 == 0)
                {
                    for (i = 0; i < cardCount; i++)
                    {
                        // In difficulty 0 a pick matches when any of the first cardCount entries
                        // of cardIndices equals cardIds[logoX]. The gain tier comes from
                        // cardCount: above 4, exactly 4, or 3 and below.
                        if (cardIndices[i] == cardIds[logoX])
                        {
                            int pairCount;
                            if ((pairCount = cardCount) > 4)
                            {
                                gain = difficultyScores[2];
                            } else if (pairCount > 3)
                            {
                                gain = difficultyScores[1];
                            } else {
                                gain = difficultyScores[0];
                            }
                            new StringBuffer().append("SCORE: ").append(clearedBlocks).toString();
                            hintBlinking = true;
                            break;
                        }
                    }
                } else if (cardMatchable[logoX])
                {
                    hintBlinking = true;
                    // i is reused here. The tier comes from cursorIndex minus the count still
                    // left.
                    if ((i = cursorIndex - displayNumber) > 4)
                    {
                        gain = tierScoresAlt[2];
                    } else if (i > 3)
                    {
                        gain = tierScoresAlt[1];
                    }
                    else
                    {
                        gain = tierScoresAlt[0];
                    }
                    new StringBuffer().append("SCORE: ").append(clearedBlocks).toString();
                }

                if (hintBlinking)
                {
                    if (soundLevel != 0)
                    {
                        // Current playback is stopped unless clickSound exists with state 0 and
                        // soundState is 1, 2 or 6.
                        if ((clickSound == null) || (clickSound.getState() != 0) || ((soundState != 2) && (soundState != 1) && (soundState != 6)))
                        {
                            SoundPlayer.stop();
                        }
                        SoundPlayer.play(14, true, 1);
                    }

                    clearedBlocks += gain;
                    keyHeld[logoX] = true;

                    displayNumber -= 1;
                    // Indices 0 and 1 follow the add order in buildBoard: the score label first,
                    // then the count label. Index 2 is used below for the gain popup.
                    ElementRegistry.elements[0].setNumber(getTotalScore());
                    ElementRegistry.elements[1].setNumber(displayNumber);
                    ElementRegistry.elements[2].setText(new StringBuffer().append("").append(gain).toString());
                }
                if (!hintBlinking)
                {
                    // A miss costs one from hiddenCount and counts toward mistakeCount.
                    hiddenCount -= 1;
                    mistakeCount++;
                    new StringBuffer().append("RO MISTAKES: ").append(hiddenCount).toString();
                    isLoading = false;
                    if (soundLevel != 0)
                    {
                        if ((clickSound == null) || (clickSound.getState() != 0) || ((soundState != 2) && (soundState != 1) && (soundState != 6)))
                        {
                            SoundPlayer.stop();
                        }
                        SoundPlayer.play(13, true, 1);
                    }
                }
                animating4 = true;
                // The animation branch above only steps while slot flag 45 is set.
                hintX = createTimer(100, 45, true);
                startTimer(hintX);
            }
        }
    }

    public final void startGame()
    {
        // The two cached images are released only once; later calls find index 143 already null
        // and skip the collection.
        if (ResourceCache.images[143] != null)
        {
            ResourceCache.images[143] = null;
            ResourceCache.images[142] = null;
            System.gc();
        }
        active = true;
        if (!fastMode)
        {
            // Unless fastMode is set, stage is recomputed from clearedBlocks on every start.
            stage = (byte) ((clearedBlocks < baseLengths[0]) ? 0 : 1);
        }
        optionFlagB = false;
        Flags.busy = false;
        restartAllowed = true;
        animMode = 0;
        startStage();
        SoundPlayer.play(3, true, 1);
        enterState(34, 9, (byte) 18, 7, (byte) 7, -1);
        Flags.restartMusic = false;
    }

    public final void leaveWithSound()
    {
        if (Flags.restartMusic)
        {
            Flags.restartMusic = false;
            SoundPlayer.play(3, true, 1);
        }

        leaveScreen();
    }

    /**
     * a becomes cursor, b nextStage, c fadeOut and d downKey. t picks the label and slot layout,
     * and any value other than 0..2, such as -1, adds none. Stats are saved on every screen
     * change.
     */
    private final void enterState(int key, int a, byte b, int c, byte d, int t)
    {
        Flags.busy = false;
        nextStage = b;
        downKey = d;
        cursor = a;
        fadeOut = c;
        stopAllTimers();
        battlefield.clear();
        clearAllSlots();
        saveStats();
        writeSaveData();
        switch (t)
        {
            case 0:
                activeTile = builder.createLabel(new Rect(0, 0, 0, 0), "", 8);
                battlefield.add(activeTile);
                addSlot(20, 150, -1);
                addSlot(25, 50, -1);
                setHidden(25, true);
                break;
            case 1:
                activeTile = builder.createLabel(new Rect(0, 0, 0, 0), "", 8);
                battlefield.add(activeTile);
                addSlot(23, 150, -1);
                addSlot(25, 50, -1);
                setHidden(25, true);
                break;
            case 2:
                activeTile = builder.createLabel(new Rect(0, 0, 0, 0), "", 8);
                battlefield.add(activeTile);
                addSlot(34, 150, -1);
                addSlot(25, 50, -1);
                setHidden(25, true);
                break;
        }
        // The screen key is kept in cooldown.
        cooldown = key;
        // confirmed is set by startRound, so only the first screen after it gets slot 40. Later
        // screens get slot 4 + animMode.
        if (confirmed)
        {
            confirmed = false;
            addSlot(40, 150, -1);
        } else {
            addSlot(4 + animMode, 150, -1);
        }
        // Passing -1 for a or c passes -1 in place of 65 or 66 for that side.
        configureSprites(a, a == -1 ? -1 : 65, c, c == -1 ? -1 : 66);
        setDisplayNumber(a == -1 ? -1 : 65);
    }

    /**
     * Opens the result screen for lastScreenId. The 40..48 block and 37..39 both lead to stage 18.
     */
    public final void showLastScreen()
    {
        int p = lastScreenId;
        // screens 40..48 share one handler
        if ((lastScreenId >= 40) && (lastScreenId < 49))
        {
            p = 40;
        }
        switch (p)
        {
            case 50:
                SoundPlayer.play(9, true, 1);
                enterState(lastScreenId, 1, (byte) 17, 7, (byte) 7, -1);
                break;
            case 37:
            case 38:
            case 39:
                SoundPlayer.play(12, true, 1);
                enterState(lastScreenId, 1, (byte) 18, 7, (byte) 7, 1);
                break;
            case 40:
                SoundPlayer.play(12, true, 1);
                enterState(lastScreenId, 1, (byte) 18, 7, (byte) 7, 1);
                break;
            case 53:
                // With 3 cards and no hint shown the screen opens. Otherwise only nextStage is set
                // and the current screen stays.
                if ((cardCount == 3) && (!hintShown))
                {
                    enterState(lastScreenId, 1, (byte) 18, 7, (byte) 7, 1);
                } else {
                    nextStage = 18;
                }
                break;
            case 54:
            case 51:
                if ((cardCount == 3) && (!hintShown))
                {
                    enterState(lastScreenId, 1, (byte) 19, 7, (byte) 7, 1);
                } else {
                    nextStage = 19;
                }
                break;
            case 52:
                SoundPlayer.play(9, true, 1);
                enterState(lastScreenId, 1, (byte) 17, 7, (byte) 7, -1);
                break;
            case 72:
                paused = false;
                SoundPlayer.play(7, true, 1);
                enterState(72, 4, (byte) 17, 5, (byte) 7, -1);
                break;
            case 86:
                SoundPlayer.play(9, true, 1);
                enterState(lastScreenId, -1, (byte) -1, 8, (byte) 7, 0);
                break;
            case 36:
                enterState(lastScreenId, -1, (byte) -1, 7, (byte) 7, 1);
        }
    }

    public final void goBack()
    {
        leaveScreen();
    }
}
