import com.nokia.mid.sound.Sound;

import java.util.Hashtable;
import java.util.Random;
import javax.microedition.lcdui.Image;
import javax.microedition.rms.RecordStore;

public final class GameCanvas
extends BaseCanvas {

    public static long lastSaveTime = -1L;
    // timer slots: [elapsed (-1 = stopped), deadline, action, duration, interval]
    private static int[][] slotCells = new int[20][5];
    private static boolean[] slotActive2 = new boolean[20];
    private static boolean[] slotDone = new boolean[20];
    public static int bonusCount = 0;
    private static int frameCounter;
    private static long lastTickTime;
    private static long frameTime;
    private static int frameCount;
    private static int tickDelta;

    public static final int[] cardPoints = new int[]{3, 0, 0, 2, 2, 0, 0, 0, 0, 0, 5, 3};
    public static final byte SEPARATOR = (byte)cardPoints.length; // 12

    public static final int[] effectIds = new int[]{500, 2500, 2500, 4000, 4000, 1000};
    public static final int[] columnOffsets = new int[]{500, 2000, 2000, 500, 2000, 2000, 2000, 500, 200};
    public static final int[] effectIdsE = new int[]{500, 2000, 2000, 500, 3000, 500, 200};
    public static final int[] stageCounts = new int[]{82, 93, 115, 125};
    public static final int[] goldCaps = new int[]{7, 15};
    public static final int[] gridDims = new int[]{3, 6};

    public static final int[] firstLetterBonus = new int[]{210, 360};
    public static final int[] laterLetterBonus = new int[]{180, 330};
    public static final int[] bonusLimits = new int[]{30000, 70000};
    public static final int[] easyTargets = new int[]{3, 4, 5};
    public static final int[] gridSizesB = new int[]{5, 6, 7};
    public static final int[] difficultyScores = new int[]{310, 340, 370};
    public static final int[] tierScoresAlt = new int[]{1060, 1240, 1360};
    public static final int[] baseLengths = new int[]{20000, 40000};
    public static final int[] hintLimits = new int[]{100, 125, 150};

    public static final int[] bonusLengths = new int[]{40000, 100000};

    public static final int[] pointTable = new int[]{450, 490, 530, 570, 610, 650, 690, 730, 770, 790};

    public static boolean active;

    public static int baseScore;
    public static int clearedBlocks;
    public static int score;
    public static boolean fastMode;
    public static int hintsUsed;

    public static String labelText;
    public static String inputText;
    public static boolean hintsDisabled = true;
    public static byte difficulty2;
    public static byte lastChoice;
    public static int labelLength;
    public static int attemptsLeft;
    public static boolean gameOver = false;

    public static int[] counters;
    public static int[] cursorPositions;
    public static int[] cardIndices;
    public static int[] cardIds;
    public static int[] choiceCards;
    public static int[] cardSlots;
    public static boolean[] cardMatchable;
    public static int cursorIndex;
    public static boolean[] keyHeld;
    public static int hiddenCount;
    public static int displayNumber;
    public static int cardCount;
    public static byte stage;
    public static int roundNumber;
    public static boolean isLoading;
    public static boolean hintShown = false;
    public static int[][] cardValues;
    public static int[][] cardIndex;
    public static short cardTotal;
    public static int boardLayout;
    public static byte bonusStage;
    public static int cursorPos2;
    public static int firstPick;

    public static int hintCost;
    public static int cursorPos;
    public static int lives;
    public static int bonusSetting;
    public static int attemptsLeft2;
    public static int livesLeft;
    public static boolean animating;
    public static int mistakeCount;
    public static boolean busy2 = false;

    public static int baseLevel = 1;

    /**
     * SEPARATOR (12) sizes these tables to match cardPoints.
     */
    public static final int[] costTable = new int[SEPARATOR];
    public static final int[] progressTable = new int[SEPARATOR];
    public static final int[] baseScores = new int[SEPARATOR];
    public static final int[] fontScales = new int[SEPARATOR];
    public static int animTicks = 0;
    public static final Hashtable[] glyphMaps = new Hashtable[SEPARATOR];
    private static byte[][][] glyphData = new byte[SEPARATOR][][];
    public static RecordStore recordStore;
    public static int savedBest;
    public static int savedPlays;
    public static int savedPoints;
    public static int savedHints;
    public static int savedLevel;
    public static byte saveFlags;
    public static byte stateFlags;
    public static Overlay overlay;
    public static GameApp app;
    public static GameCanvas instance;
    public static short[] spriteOffsets;
    public static short[] spriteWidths;
    public static int[] spriteData;
    public static short[] spriteHeights;
    public static byte[] spriteFlags;
    public static short[] frameStarts;
    public static short[] frameLengths;
    public static byte[] frameFlags;
    public static short spriteCount;
    public static short frameTotal;
    public static short offsetCount;
    public static short dataCount;
    public static UiElement[][] elementGroups;
    public static int[] groupSizes;
    public static int groupCount;

    public static int cooldown = -1;
    public static String dialogTitle = null;
    public static String dialogMessage = null;
    public static boolean dirty = false;
    public static int lockMask = 0;
    public static boolean skipFlag = true;

    private static final long[] recordTimes = new long[2];
    private static long[] recordScores = new long[2];
    public static UiElement selectedElement = null;
    public static Overlay pendingOverlay = null;
    public GameApp owner = null;
    public static final Rect defaultRect = new Rect(0, 0, 128, 160);
    public static final Rect borderTemplate = new Rect(46, 53, 86, 116);
    public static boolean muteAll = false;
    public static int refreshCount = 0;
    public static Image boardImage = Image.createImage(128, 160);
    public static Rect itemSink = new Rect(17, 6, 111, 50);
    public static Rect bonusFont = new Rect(59, 5, 124, 50);
    public static Rect gameRect = new Rect(23, 52, 109, 130);
    public static Rect cursorRect = new Rect(118, 30, 120, 120);

    static {
        int[] stepSizes = {6, 14, 24, 36};
        int[] bonusSteps = {2000, 4000};
        int[] bonusStepsB = {4000, 6000};
        int[] scoreSteps = {3000, 10000, 20000, 30000};
        int[] fadeSteps = {0, 10, 21, 75, 127};
        int[] alphaSteps = {0, 25, 100, 175, 255};
        new Rect(148, 20, 164, 46);
    }

    public static boolean animating2 = false;

    public static boolean optionFlagB = false;
    public static boolean busy = false;
    public static boolean isReadyA = false;
    public static boolean bonusAwarded = false;
    public static boolean finalWarningShown = false;

    public static final void updateTimers() {
        lastTickTime = frameTime;
        frameTime = System.currentTimeMillis();
        // A pending lastSaveTime is subtracted from this tick's span once and then cleared. For
        // example, frames 1000 ms apart with lastSaveTime 900 give a 100 ms span.
        if (lastSaveTime != -1L) {
            lastTickTime += lastSaveTime;
            lastSaveTime = -1L;
        }
        frameCount = (int)TimeUtil.elapsed(frameTime - lastTickTime);

        // Only slots below frameCounter are scanned. That is the high-water mark of slots ever
        // handed out, not the number running.
        for (int index = 0; index < frameCounter; ++index) {
            // A repeating slot advances by at most one interval per tick, so a long frame fires it
            // once instead of skipping several deadlines.
            if (slotCells[index][4] != 0 && frameCount > slotCells[index][4]) {
                tickDelta = slotCells[index][4];
            } else {
                tickDelta = frameCount;
            }

            // skip stopped or paused slots
            if (slotCells[index][0] < 0) continue;
            // slotActive2 means paused. setTimer leaves a new slot paused, so it does not advance
            // until it is unpaused.
            if (slotActive2[index]) continue;

            slotCells[index][0] += tickDelta;
            if (slotCells[index][0] < slotCells[index][1]) continue;

            // A repeating slot keeps accumulating elapsed time. Only its deadline moves, so its
            // schedule stays anchored to the first start.
            if (0 != slotCells[index][4]) {
                // repeating timer: push the deadline forward by one interval
                slotCells[index][1] += slotCells[index][4];
            } else {
                // A one-shot slot stops itself before its action fires, so the action may respawn
                // into this same slot.
                slotCells[index][0] = -1;
            }
            setSlotFlag(slotCells[index][2]);
        }
    }

    /**
     * Stops all 20 slots but keeps frameCounter, so spawnEffect reuses these slots before growing.
     */
    public static final void clearTimers() {
        for (int s = 0; s < 20; ++s) {
            slotCells[s][0] = -1;
        }
    }

    // allocates a timer slot with the given duration and action code; returns the slot index
    public static final int spawnEffect(int runtimeMs, int slotFlagType, boolean isInterval) {
        int idx = 0;
        int index;
        for (index = 0; index < frameCounter; ++index) {
            if (slotCells[index][0] >= 0) continue;
            idx = index;
            break;
        }
        if (index == frameCounter) {
            idx = frameCounter++;
        }
        // An interval timer gets a deadline of 0, so it fires on its first unpaused tick and then
        // every runtimeMs. A one-shot fires once after runtimeMs.
        if (isInterval) {
            setTimer(idx, 0, slotFlagType, runtimeMs);
        } else {
            setTimer(idx, runtimeMs, slotFlagType, 0);
        }
        return idx;
    }

    public static final int getTimerType(int index) {
        return slotCells[index][2];
    }

    /**
     * Column 3 keeps the original duration so resetTimer can restore the deadline. The slot starts
     * paused.
     */
    public static final void setTimer(int index, int duration, int action, int interval) {
        slotCells[index][0] = 0;
        slotCells[index][1] = duration;
        slotCells[index][2] = action;
        slotCells[index][3] = duration;
        slotCells[index][4] = interval;
        slotActive2[index] = true;
    }

    /**
     * Restarts the countdown but keeps the paused flag as it is.
     */
    public static final void resetTimer(int index) {
        slotCells[index][1] = slotCells[index][3];
        slotCells[index][0] = 0;
    }

    /**
     * Unlike resetTimer, this also unpauses the slot.
     */
    public static final void resetTimerIfFlagged(int index, boolean shouldReset) {
        if (!shouldReset) return;
        slotCells[index][1] = slotCells[index][3];
        slotCells[index][0] = 0;
        slotActive2[index] = false;
    }

    public static final void stopTimer(int index) {
        slotCells[index][0] = -1;
    }

    public static final void stopAllTimers() {
        for (int i = 0; i < 20; ++i) {
            slotCells[i][0] = -1;
        }
    }

    // clears the slot's paused flag so it runs again
    public static final void unpauseTimer(int index) {
        slotActive2[index] = false;
    }

    /**
     * bonusCount is a nesting depth, and only the outermost call marks slots. Each call must be
     * matched by one resumeTimers.
     */
    public static final void pauseTimers() {
        if (bonusCount == 0) {
            for (int index = 0; index < frameCounter; ++index) {
                switch (slotCells[index][2]) {
                    case 58:
                    case 59:
                    case 62:
                    case 64:
                    case 77:
                    case 78:
                    case 79:
                    case 80: {
                        // Slots already paused are not marked, so resumeTimers will not unpause
                        // timers someone else paused.
                        if (slotActive2[index]) break;
                        slotDone[index] = true;
                        slotActive2[index] = true;
                    }
                }
            }
        }
        ++bonusCount;
    }

    public static final void resumeTimers() {
        --bonusCount;
        // Only the final matching resume unpauses the slots this pause marked, and then clears
        // their marks.
        if (bonusCount == 0) {
            for (int index = 0; index < frameCounter; ++index) {
                if (!slotDone[index]) continue;
                slotActive2[index] = false;
                slotDone[index] = false;
            }
        }
    }

    /**
     * Each of the three flags only ever becomes true here. Dropping below a threshold later does
     * not clear it.
     */
    public static final void updateStats() {
        clearedBlocks = savedPlays;
        baseScore = savedBest;
        score = savedPoints;
        difficulty = savedLevel;
        hintsUsed = savedHints;
        if (baseScore >= bonusLimits[bonusLimits.length - 1]) {
            isReadyA = true;
        }
        if (clearedBlocks >= baseLengths[baseLengths.length - 1]) {
            bonusAwarded = true;
        }
        if (score >= bonusLengths[bonusLengths.length - 1]) {
            finalWarningShown = true;
        }
        // fastMode needs all three totals at their top threshold. Index 1 is also the last entry
        // of each two-element table.
        if (baseScore >= bonusLimits[1] && clearedBlocks >= baseLengths[1] && score >= bonusLengths[1]) {
            fastMode = true;
        } else {
            fastMode = false;
        }
    }

    /**
     * The level is not written back to savedLevel here.
     */
    public static final void saveStats() {
        savedBest = baseScore;
        savedPlays = clearedBlocks;
        savedPoints = score;
        savedHints = hintsUsed;
    }

    public static final void generateTargetText() {
        // Only when active at difficulty2 1 does the symbol set alternate between letters and
        // digits. Otherwise it is digits.
        if (active && difficulty2 == 1) {
            hintsDisabled = !hintsDisabled;
        } else {
            hintsDisabled = false;
        }

        saveFlags |= 1;
        labelText = "";
        String alphabet = hintsDisabled ? "ABCDEFGHIJKLMNOPQRSTUVWXYZ" : "0123456789";
        Random rng = new Random();
        String alphabet_selected = "";

        // The pool is the whole alphabet, or gridDims[difficulty2] distinct symbols (3 or 6). The
        // run rule below needs at least two symbols in the pool.
        if (lastChoice == 1) {
            alphabet_selected = new String(alphabet);
        } else {
            // difficulty2 indexes the two-element gridDims and goldCaps, so it must be 0 or 1
            // here.
            for (int v = 0; v < gridDims[difficulty2]; ++v) {
                while (true) {
                    // Masking to 16 bits keeps the value non-negative before the modulo, giving 0
                    // to length-1.
                    int r = (rng.nextInt() & 0xFFFF) % alphabet.length();
                    if ((alphabet_selected.length() == 0 || alphabet_selected.indexOf(alphabet.charAt(r)) == -1)) {
                        alphabet_selected = new StringBuffer().append(alphabet_selected).append(alphabet.charAt(r)).toString();
                        break;
                    }
                }
            }
        }

        // no symbol may appear three times in a row
        for (int j = 0; j < goldCaps[difficulty2]; ++j) {
            while (true) {
                int r = (rng.nextInt() & 0xFFFF) % alphabet_selected.length();
                if (j < 2 || labelText.charAt(j - 1) != alphabet_selected.charAt(r) || labelText.charAt(j - 2) != alphabet_selected.charAt(r)) {
                    labelText = new StringBuffer().append(labelText).append(alphabet_selected.charAt(r)).toString();
                    break;
                }
            }
        }

        labelLength = 2;
        attemptsLeft = 3;
        active = false;
        fillHints();
    }

    /**
     * Length 2 gives 6 and longer labels add one per character, e.g. 5 gives 9. At difficulty2 2
     * or above, lengths 6 and up jump to 27.
     */
    public static final byte stageSpeed() {
        switch (labelLength) {
            case 2: {
                return 6;
            }
            default: {
                if (difficulty2 >= 2 && labelLength >= 6) {
                    return (byte)27;
                }
                return (byte)(6 + labelLength - 2);
            }
        }
    }

    /**
     * Builds counters as a permutation of 0 to n-1. About percentage% of it is random and the rest
     * is in ascending order, e.g. n 10 at 25% gives 2 random entries.
     */
    public static final void shuffleBoardPairs(int n, int percentage) {
        int i;
        int j;
        counters = new int[n];
        boolean[] taken = new boolean[n];
        for (i = 0; i < counters.length; ++i) {
            counters[i] = -1;
            taken[i] = false;
        }
        int diff = n * percentage / 100;
        // A nonzero percentage always gets at least one random entry. Because i == j is rejected,
        // that needs n of at least 2.
        if (diff == 0 && percentage != 0) {
            diff = 1;
        }
        Random rng = new Random();
        while (diff > 0) {
            i = (rng.nextInt() & 0xFFFF) % n;
            j = (rng.nextInt() & 0xFFFF) % n;
            // Each accepted pick fills one slot and uses one value. The counts therefore match for
            // the fill loop below.
            if (counters[j] != -1 || taken[i] || i == j) continue;
            counters[j] = i;
            taken[i] = true;
            --diff;
        }
        i = 0;
        j = 0;
        while (i < counters.length) {
            if (counters[i] != -1) {
                ++i;
                continue;
            }
            // Empty slots take the smallest values not yet used, in order.
            while (j < counters.length && taken[j]) {
                ++j;
            }
            if (i >= counters.length) break;
            counters[i++] = j++;
        }
    }

    public static final void fillHints() {
        boolean leftHanded;
        int k;
        Random rng = new Random();
        // The array is 7 or 15 long. The first five entries are always 10 to 14.
        cursorPositions = new int[goldCaps[difficulty2]];
        for (int i = 0; i < 5; ++i) {
            cursorPositions[i] = i + 10;
        }
        int[] indices = new int[5];
        boolean[] taken = new boolean[5];
        // indices becomes a random permutation of 0 to 4.
        for (int v = 0; v < 5; ++v) {
            int j;
            while (taken[j = (rng.nextInt() & 0xFFFF) % 5]) {
            }
            indices[v] = j;
            taken[j] = true;
        }
        // taken is reused as a per-entry side flag. Entry value 2 is always flagged and value 0
        // never is.
        for (int i2 = 0; i2 < 5; ++i2) {
            leftHanded = (rng.nextInt() & 0xFFFF) % 2 != 0;
            if (indices[i2] == 2) {
                leftHanded = true;
            }
            if (indices[i2] == 0) {
                leftHanded = false;
            }
            taken[i2] = leftHanded;
        }
        k = 5;
        // Remaining entries are filled in pairs, so 7 uses one pair and 15 uses all five. All
        // values stay within 0 to 24.
        for (int m = 0; m < 5; ++m) {
            if (k == goldCaps[difficulty2]) return;
            cursorPositions[k++] = taken[m] ? indices[m] + 5 : indices[m] + 15;
            if (k == goldCaps[difficulty2]) return;
            cursorPositions[k++] = taken[m] ? indices[m] : indices[m] + 20;
        }
    }

    public static final void startStage() {
        if (difficulty2 == 0) {
            GameCanvas.generateCardSequence();
        } else {
            GameCanvas.generateChoiceCards();
        }
        // All three counts start at 3 for every stage.
        roundNumber = 3;
        hiddenCount = 3;
        cardCount = roundNumber;
        isLoading = true;
    }

    public static final void generateCardSequence() {
        Random rng = new Random();
        saveFlags = (byte)(saveFlags | 2);
        // Picks five distinct card indices from 0 to 24.
        cardIndices = new int[easyTargets[easyTargets.length - 1]];
        for (int n = 0; n < cardIndices.length; ++n) {
            int cardIdx;
            while (true) {
                cardIdx = (rng.nextInt() & 0xFFFF) % 25;
                if (n == 0) break;
                boolean found = false;
                for (int m = 0; m < n; ++m) {
                    if (cardIdx != cardIndices[m]) continue;
                    found = true;
                    break;
                }
                if (!found) break;
            }
            cardIndices[n] = cardIdx;
        }
        // This only ever raises stage to 1 and never lowers it back to 0.
        if (!fastMode && clearedBlocks >= baseLengths[difficulty2]) {
            stage = 1;
        }
    }

    public static final void generateChoiceCards() {
        Random rng = new Random();
        saveFlags = (byte)(saveFlags | 2);
        if (!fastMode && clearedBlocks >= baseLengths[difficulty2]) {
            stage = 1;
        }
        // Picks seven distinct indices. taken is kept so the replacements below are new cards.
        cardIndices = new int[gridSizesB[gridSizesB.length - 1]];
        boolean[] taken = new boolean[25];
        for (int i = 0; i < cardIndices.length; ++i) {
            int idx;
            while (taken[idx = (rng.nextInt() & 0xFFFF) % 25]) {
            }
            cardIndices[i] = idx;
            taken[idx] = true;
        }
        int[] ins = null;
        // Stage 0 swaps one of positions 0-1 and one of 2-3. Later stages also swap the other of
        // 2-3.
        switch (stage) {
            case 0: {
                ins = new int[2];
                ins[0] = (rng.nextInt() & 0xFFFF) % 2;
                ins[1] = 2 + (rng.nextInt() & 0xFFFF) % 2;
                break;
            }
            default: {
                ins = new int[3];
                ins[0] = (rng.nextInt() & 0xFFFF) % 2;
                ins[1] = 2 + (rng.nextInt() & 0xFFFF) % 2;
                do {
                    ins[2] = 2 + (rng.nextInt() & 0xFFFF) % 2;
                } while (ins[2] == ins[1]);
            }
        }
        for (int k = 0; k < ins.length; ++k) {
            System.out.print(new StringBuffer().append(ins[k]).append(" ").toString());
        }
        System.out.println("");
        choiceCards = new int[gridSizesB[gridSizesB.length - 1]];
        for (int m = 0; m < choiceCards.length; ++m) {
            choiceCards[m] = cardIndices[m];
        }
        // The replacements come from indices unused by both arrays, so 7 plus at most 3 of the 25
        // are needed.
        for (int k2 = 0; k2 < ins.length; ++k2) {
            int idx;
            while (taken[idx = (rng.nextInt() & 0xFFFF) % 25]) {
            }
            choiceCards[ins[k2]] = idx;
            taken[idx] = true;
        }
    }

    /**
     * Shuffles the first cardCount entries of the chosen array. cardCount must not exceed its
     * length, 5 or 7.
     */
    public static final void buildDeckOrder() {
        cardSlots = new int[cardCount];
        Random rng = new Random();
        boolean[] taken = new boolean[cardCount];
        for (int i = 0; i < cardCount; ++i) {
            int row;
            while (taken[row = (rng.nextInt() & 0xFFFF) % cardCount]) {
            }
            cardSlots[i] = restartAllowed ? cardIndices[row] : choiceCards[row];
            taken[row] = true;
        }
    }

    public static final void buildGrid() {
        if (difficulty2 == 0) {
            GameCanvas.displayNumber = GameCanvas.cardCount;
            GameCanvas.fillGridWithCards();
        } else {
            GameCanvas.refreshTotals();
            GameCanvas.displayNumber = cursorIndex;
        }
    }

    // fills the card grid: first places real card indices, then fills blanks.
    public static final void fillGridWithCards() {
        // There are two cells per card at stage 0 and three from stage 1, e.g. 3 cards give 6 or 9
        // cells.
        int totalCards = GameCanvas.cardCount * (GameCanvas.stage + 2);
        cardIds = new int[totalCards];
        GameCanvas.keyHeld = new boolean[totalCards];
        for (int n = 0; n < cardIds.length; ++n) {
            cardIds[n] = -1;
            GameCanvas.keyHeld[n] = false;
        }
        Random rng = new Random();
        for (int m = 0; m < GameCanvas.cardCount; ++m) {
            int slot;
            while (cardIds[slot = (rng.nextInt() & 0xFFFF) % cardIds.length] != -1) {
            }
            cardIds[slot] = cardIndices[m];
        }
        // Blanks avoid every picked index, not only the placed ones, and avoid earlier blanks. At
        // most 20 candidates remain for them.
        for (int n2 = 0; n2 < cardIds.length; ++n2) {
            if (cardIds[n2] != -1) continue;
            int candidate;
            while (true) {
                candidate = (rng.nextInt() & 0xFFFF) % 25;
                boolean found = false;
                for (int k = 0; k < cardIndices.length; ++k) {
                    if (cardIndices[k] != candidate) continue;
                    found = true;
                    break;
                }
                if (!found) {
                    for (int l = 0; l < n2; ++l) {
                        if (cardIds[l] == candidate) {
                            found = true;
                            break;
                        }
                    }
                }
                if (!found) break;
            }
            cardIds[n2] = candidate;
        }
    }




    public int[] menuItemsA = new int[]{12, 15, 16, 14, 13};
    public int[] keyCodes = new int[]{12, 15, 16, 14, 94, 13};
    public int[] matchOrder = new int[]{18, 19, 17};
    public int[] flipOrder = new int[]{20, 21, 22};
    public int[] menuChoices = new int[4];
    public int menuIndex;
    public int[] activeMenu = null;
    public int lastSlot;
    public static boolean paused;
    public static byte screenMode;
    public static int screenTimer;
    public static byte screenState;
    public byte baseState;
    public int flashTimer;
    public int lastAction;
    public int bonusTimer;
    public int comboCount;
    public static String appLink;
    /**
     * The inner index follows languageCodes order: EN, ES, FR.
     */
    public static final String[][] buttonLabels = new String[][]{{"SELECT", "SELECC.", "CHOISIR"}, {"START", "INICIO", "JOUER"}};
    public static final String[] languageCodes = new String[]{"EN", "ES", "FR"};
    /**
     * These are indexed [interface language][named language]. The diagonal is empty.
     */
    public static final String[][] languageNames = new String[][]{{"", "Spanish", "French"}, {"ingl\u00e9s", "", "franc\u00e9s"},
            {"anglais", "espagnol", ""}};

    public int animationTimer;
    public static int difficulty = 1;
    public static boolean firstRun = true;
    public UiElement activeTile;
    public static UiElement dragCard = null;
    private boolean dragging;
    public static int[][] pathTable;
    public static int pathLength;
    private byte confirmKey;
    private byte backKey;
    private byte extraKey;
    private byte cancelKey;
    public static int lastTimerIndex;
    public static boolean imageReady;
    public static int idleTicks = 0;
    public UiElement[] cardStack;
    public int cardLevel;
    private int cardFlipCount;
    private int cardIndexTemp;
    private boolean cardMatched;
    private boolean animating3;
    public static int lastPressedKey = -1;
    private int keyRepeatCount;
    public boolean firstTurn;
    private int[] digits;
    private boolean animatingLetters;
    private int flashCount;
    public int inSubMenu;
    public static Image fadeImage;
    public int logoX;
    public int hintCount;
    public static boolean restartAllowed;
    private boolean hintVisible;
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
    public static int lastScreenId = -1;


    private boolean boardDirty;
    private boolean inSubMenuFlag;
    private boolean busy3;
    private int displayWidth;
    private int displayHeight;
    public boolean bonusReady;
    public boolean allMatched;
    public int anchor;
    public int anchorAlt;
    public boolean buttonPressed;
    public static int buttonFocus;
    public int clipLeft;
    public int clipTop;
    public UiElement[] gameCardStack;
    public short[][] boardCoords;
    public int boardOffsetX;
    public int boardOffsetY;
    public int barOffset;
    public int barPercent;
    public int alphaLevel;

    public static Sound clickSound;
    public static int soundState = -1;
    public static int soundLevel = 1;
    public boolean gameStarted;


}
