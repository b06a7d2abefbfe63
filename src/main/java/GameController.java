import javax.microedition.lcdui.Display;
import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;
import javax.microedition.midlet.MIDlet;
import javax.microedition.rms.RecordStore;

// Game state and flow controller: drives the menus, options, loading and dialog screens.
public final class GameController extends BaseController {

    public static long lastSaveTime = -1L;
    private static int[][] slotCells = new int[20][5];
    private static boolean[] slotActive = new boolean[20];
    private static long slotClock;
    private static int slotCount;
    public static final int[] cardPoints;
    public static final int[] effectIds;
    public static final int[] effectIdsE;
    public static final int[] goldCaps;
    public static final int[] bonusLimits;
    public static final int[] baseLengths;
    public static final int[] bonusLengths;
    public static int baseScore;
    public static int clearedBlocks;
    public static int score;
    public static boolean promptOptions;
    public static byte difficulty;
    public static byte optionC;
    public static int roundNumber;
    public static int attemptsLeft;
    public static int[] stageValues;
    public static int[] stageLimits;
    public static int stageIndex;
    public static boolean[] unlocked;
    public static int totalScore;
    public static byte optionA;
    public static int frameCounter;
    public static int optionB;
    public static int ticks;
    public static final int[] costTable;
    public static final int[] effectIdsE2;
    public static RecordStore recordStore;
    public static int language;
    public static byte saveFlags;
    public static byte soundSetting;
    public static GameController instance;
    public static int popupText;
    public static String dialogTitle;
    public static String dialogMessage;
    public static Sprite builder;
    public static Scene battlefield;
    public ResourceLoader assetLoader = null;
    public static final Rect defaultRect;
    public int[] menuItemsA = {12, 15, 16, 14, 13};
    public int[] keyCodes = {12, 15, 16, 14, 94, 13};
    public int[] alternateMenu = {18, 19, 17};
    public int[] savedMenuCursor = {0, 0, 0, 0};
    public int menuCursorIndex;
    public int[] activeMenu = null;
    public int lastSlot;
    public static boolean animating;
    public static int animationType;
    public static boolean choosingOptionC;
    public static boolean choosingOptionA;
    public static boolean choosingOptionB;
    public static boolean isReadyA;
    public static boolean bonusAwarded;
    public static boolean finalWarningShown;
    public byte previousMode;
    public int confirmAction;
    public int cancelAction;
    public int loadProgress;
    public int loadTotal;
    public static String linkUrl;
    public static final String[] languageCodes;
    public int menuTop;
    public static int selectedLanguage;
    public static boolean languageFocused;
    public Sprite activeTile;
    private boolean progressReset;
    private byte confirmKey;
    private byte backKey;
    private byte extraKey;
    private byte cancelKey;
    public static int lastTimerIndex;
    public static boolean imageReady;
    public static int optionIndex;
    public static Image fadeImage;
    public byte nextStage;
    public boolean confirmed;
    private int languageBackup;
    public int boardOffsetX;
    public int barOffset;
    public int barPercent;
    public static int soundLevel;

    // Saves the current soft-key setup on a stack of at most five entries.
    public static final void pushState() {
        if (Scene.leftLabelStack == null) {
            Scene.leftLabelStack = new int[5];
            Scene.rightLabelStack = new int[5];
            Scene.leftActionStack = new int[5];
            Scene.rightActionStack = new int[5];
            Scene.fireActionStack = new int[5];
            Scene.stackTop = -1;
        }
        // Once the stack holds five entries, stackTop stays at 4 and each further push overwrites
        // the top entry instead of growing.
        if (Scene.stackTop < 4) {
            Scene.stackTop++;
        }
        Scene.leftLabelStack[Scene.stackTop] = Scene.softLeftLabel;
        Scene.rightLabelStack[Scene.stackTop] = Scene.softRightLabel;
        Scene.leftActionStack[Scene.stackTop] = Scene.softLeftAction;
        Scene.rightActionStack[Scene.stackTop] = Scene.softRightAction;
        Scene.fireActionStack[Scene.stackTop] = Scene.fireAction;
    }

    public final void popState() {
        // Restores the soft keys saved by the latest pushState and drops that entry, so each
        // enterScene must be matched by exactly one pop.
        setSoftKeys(Scene.leftLabelStack[Scene.stackTop], Scene.leftActionStack[Scene.stackTop],
                Scene.rightLabelStack[Scene.stackTop], Scene.rightActionStack[Scene.stackTop]);
        setFireAction(Scene.fireActionStack[Scene.stackTop--]);
    }

    public final void handleKeys() {
        if (!animating) {
            if (isSlotFlagged(15)) { setActive(1, true); setHidden(1, false); }
            if (isSlotFlagged(14)) { setActive(1, false); setHidden(1, false); }
            if (super.currentMode == 7 && isSlotFlagged(66)) { setMode((byte) 5); return; }
        } else {
            // While a popup is up, keys go only to it; flag 75 is cleared afterwards so the same
            // fire press does not also select a menu item.
            handleConfirm();
            clearSlotFlag(75);
        }
    }

    public final void handleConfirm() {
        // Input is ignored while a slot for popup 4 + animationType exists and its flag is not yet
        // set.
        if (findSlot(4 + animationType) != -10 && !hasFlag((byte) (4 + animationType))) return;
        if (isSlotFlagged(confirmAction) || isSlotFlagged(75)) {
            animating = false;
            // In mode 5 the saved soft keys are left on the stack; the cancel path there calls
            // endReview instead of popState.
            if (super.currentMode != 5) popState();
            setHidden(4 + animationType, false);
            animationType = 0;
            switch (super.currentMode) {
                case 5: saveStats(); writeSaveData(); Scene.statsChanged = true; break;
                case 26:
                    // Confirming a reset wipes the save and opens a second notice with only a
                    // right key (8 → 65); progressReset makes enterResults list what is still
                    // missing afterwards.
                    if (confirmAction == 72) {
                        progressReset = true;
                        resetSaveData(); updateStats(); writeSaveData();
                        isReadyA = false; bonusAwarded = false; finalWarningShown = false;
                        enterScene(26, -1, -1, 8, 65);
                    } else if (confirmAction == 74) {
                        // The language is written and reloaded only when it really changed, then
                        // mode 26 is re-entered.
                        if (selectedLanguage != language) { GameFlags.languageChanged = true; language = selectedLanguage; writeSaveData(); assetLoader.setLanguage(selectedLanguage); }
                        setMode((byte) 26); return;
                    }
                    break;
            }
            clearSlotFlag(confirmAction);
        } else if (isSlotFlagged(cancelAction)) {
            animating = false;
            setHidden(4 + animationType, false);
            animationType = 0;
            switch (super.currentMode) {
                case 5: endReview(); break;
                // Cancelling reverts the language picked on this screen to the value saved when
                // the prompt opened.
                case 26: popState(); selectedLanguage = languageBackup; Scene.items[3].clipBehindOthers((byte) 56); break;
                default: popState();
            }
            clearSlotFlag(cancelAction);
        }
    }

    public final void enterScene(int textId, int leftLabel, int confirmAction, int rightLabel, int cancelAction) {
        animating = true;
        pushState();
        this.confirmAction = confirmAction;
        this.cancelAction = cancelAction;
        popupText = textId;
        setSoftKeys(leftLabel, confirmAction, rightLabel, cancelAction);
        // Fire is bound to 75, which handleConfirm accepts as confirm; a popup without a left
        // label gets no fire action.
        if (leftLabel != -1) setFireAction(75); else setFireAction(-1);
        setHidden(4, false);
    }

    public final void loadLevel() {
        battlefield.clear();
        ResourceLoader.loadSection((byte) 3);
        updateStats();
        // The constant part is 99 - 65 = 34. With 10 pending and a section size of 4: 5 * 14 + 34
        // = 104.
        loadTotal = 5 * (ResourceLoader.pendingCount(-1) + ResourceLoader.sectionSize(2)) + 99 - 65;
        startTimer(0, 0, -1);
        Sprite.clipArea = new Rect(36, 132, 92, 142);
        for (int i = 0; i < Scene.layerSizes[0]; i++) {
            // The sprite with image 98 is the loading bar; its starting x becomes the 0% position.
            if (Scene.layers[0][i].imageId == 98) {
                battlefield.select(0, i);
                Scene.layers[0][i].selected = true;
                barOffset = Scene.layers[0][i].bounds.x;
            }
        }
        // The property is read from the MIDlet descriptor; when it is absent, getAppProperty
        // returns null and the menu without the link entry is used.
        linkUrl = ((MIDlet) CMIDlet.instance).getAppProperty("Link");
        GameFlags.hasLink = linkUrl != null;
    }

    public final void updateProgress() {
        if (ResourceLoader.preloadNext()) {
            Sprite bar = Scene.get(0);
            // Each preloaded item counts 5 toward loadTotal; each section-2 step below counts 1.
            loadProgress += 5;
            barPercent = loadProgress * 100 / loadTotal;
            // The bar moves linearly from barOffset at 0% to x = 28 at 100%. With barOffset 8 at
            // 50%: 20 * 50 / 100 + 8 = 18.
            bar.nudgeBy((28 - barOffset) * barPercent / 100 + barOffset, bar.bounds.y);
        } else if (ResourceLoader.hasRemaining(2)) {
            Sprite bar = Scene.get(0);
            ResourceLoader.loadSection((byte) 2);
            loadProgress++;
            barPercent = loadProgress * 100 / loadTotal;
            bar.nudgeBy((28 - barOffset) * barPercent / 100 + barOffset, bar.bounds.y);
        } else {
            ResourceLoader.loadSection((byte) 0);
            // Resume and restore go to state 5 and need image 13 loaded first; otherwise state 3
            // follows.
            if (GameFlags.resumeRequested || GameFlags.restoreRequested) { ResourceLoader.loadImage(13, 0); changeState((byte) 5); }
            else changeState((byte) 3);
            Scene.loading = false;
        }
    }

    public final void setupGameScreen() {
        GameFlags.paused = GameFlags.resumeRequested = GameFlags.restoreRequested = false;
        Scene.optionsActive = true;
        // Blocks until loadSection reports 13 for section 1.
        while (ResourceLoader.loadSection((byte) 1) != 13) {}
        ResourceLoader.loadImage(98, 0);
        ResourceLoader.loadImage(77, 0);
        ResourceLoader.loadImage(78, 0);
        ResourceLoader.loadImage(127, 0);
        ResourceLoader.loadImage(128, 0);
        ResourceLoader.loadImage(138, 0);
        ResourceLoader.loadImage(139, 0);
        ResourceLoader.loadImage(137, 0);
        ResourceLoader.loadImage(168, 0);
        ResourceLoader.loadImage(135, 0);
        ResourceLoader.loadImage(136, 0);
        ResourceLoader.loadImage(167, 0);
        ResourceLoader.loadImage(162, 0);
        battlefield.clear();
        clearAllSlots();
        loadOrCreateSave();
        soundLevel = soundSetting;
        selectedLanguage = language;
        Sprite selector;
        (selector = builder.create(menuTop)).showSelector = true;
        battlefield.add(selector);
        battlefield.setFocus(0);
        Sprite soundBar;
        (soundBar = builder.create(0, 0, 20, 11, (byte) 0, (byte) 2)).bounds.centerHorizontally(defaultRect, false);
        // soundLevel is only ever 0 or 1 here, so the bar shows 0 or 100.
        soundBar.setProgress(soundLevel * 100 / 1);
        soundBar.bounds.translate(0, menuTop + 20);
        battlefield.add(soundBar);
        Sprite leftArrow = builder.create((short) 0, (short) 0, (short) 77, (byte) 0); battlefield.add(leftArrow);
        Sprite rightArrow = builder.create((short) 0, (short) 0, (short) 78, (byte) 0); battlefield.add(rightArrow);
        Sprite header;
        (header = builder.create((short) 0, (short) 0, (short) 127, (byte) 0)).bounds.centerHorizontally(defaultRect, false);
        header.bounds.translate(0, menuTop - header.bounds.getHeight() - 2);
        battlefield.add(header);
        Sprite footer;
        (footer = builder.create((short) 0, (short) 0, (short) 128, (byte) 0)).bounds.centerHorizontally(defaultRect, false);
        footer.moveBy(0, menuTop + 38 + 2 + 3);
        battlefield.add(footer);
        Scene.fullRedraw = true;
        setSoftKeys(6, 18, -1, -1);
        setFireAction(18);
    }

    public final void updateOptions() {
        Scene.optionsActive = false;
        if (isSlotFlagged(18)) {
            if (languageFocused) {
                // Fire on the language row is turned into flag 13, so the toggle below moves focus
                // to the sound row instead of committing.
                moveSlotFlag(18, 13);
            } else {
                // Fire on the sound row commits both settings, saves them and changes to state 2
                // with loading set.
                assetLoader.setLanguage(selectedLanguage);
                ResourceLoader.images[162] = null;
                System.gc();
                language = selectedLanguage;
                soundSetting = (byte) soundLevel;
                writeSaveData();
                changeState((byte) 2);
                Scene.loading = true;
            }
        }
        System.out.println("LanguageorSound: " + languageFocused);
        if (languageFocused) {
            if (isSlotFlagged(15)) {
                // The language index wraps in both directions over languageCodes.
                if (++selectedLanguage >= languageCodes.length) selectedLanguage = 0;
                Scene.loading = true; Scene.items[0].clipBehindOthers((byte) 56);
            }
            if (isSlotFlagged(14)) {
                if (--selectedLanguage < 0) selectedLanguage = languageCodes.length - 1;
                Scene.loading = true; Scene.items[0].clipBehindOthers((byte) 56);
            }
        } else if (isSlotFlagged(15) || isSlotFlagged(14)) {
            // Left and right both toggle sound between 0 and 1.
            soundLevel = soundLevel == 0 ? 1 : 0;
            Scene.items[1].setProgress(soundLevel * 100);
        }
        if (isSlotFlagged(13) || isSlotFlagged(12)) languageFocused = !languageFocused;
        // Both arrows are centred vertically on the focused row: with row y 40, row height 20 and
        // arrow height 10, the arrow y is 40 + (20 - 10) / 2 = 45.
        Scene.items[2].nudgeBy(30 - Scene.items[2].bounds.getWidth() - 2,
            Scene.items[languageFocused ? 0 : 1].bounds.y + (Scene.items[languageFocused ? 0 : 1].bounds.getHeight() - Scene.items[2].bounds.getHeight()) / 2);
        Scene.items[3].nudgeBy(100,
            Scene.items[languageFocused ? 0 : 1].bounds.y + (Scene.items[languageFocused ? 0 : 1].bounds.getHeight() - Scene.items[3].bounds.getHeight()) / 2);
        ((Sprite) Scene.items[0]).dirty = true;
        ((Sprite) Scene.items[1]).dirty = true;
        ((Sprite) Scene.items[2]).dirty = true;
        ((Sprite) Scene.items[3]).dirty = true;
        ((Sprite) Scene.items[4]).dirty = true;
        ((Sprite) Scene.items[5]).dirty = true;
        Scene.repaintNeeded = true;
    }

    public final void startBriefing() {
        stopAllTimers();
        battlefield.clear();
        clearAllSlots();
        startTimer(4, 150, -1);
        setHidden(4, false);
        nextStage = 5;
        popupText = 95;
        setSoftKeys(-1, -1, 3, 66);
    }

    public final void handleBack() {
        updateSlots();
        if (isSlotFlagged(66)) setHidden(4, false);
    }

    public final void enterMainMenu() {
        GameFlags.soundAllowed = false;
        Sound.reset();
        battlefield.clear();
        clearAllSlots();
        ResourceLoader.resetPending();
        stopAllTimers();
        ResourceLoader.unloadUnused(5);
        // The linked menu has six entries, so lastSlot 5 only occurs when hasLink is true.
        activeMenu = GameFlags.hasLink ? keyCodes : menuItemsA;
        menuCursorIndex = 0;
        startTimer(41, 100, -1);
        startTimer(1, 75, -1);
        Sprite title;
        (title = builder.create((short) 0, (short) 0, (short) 165, (byte) 0)).bounds.centerHorizontally(defaultRect, false);
        title.bounds.centerVertically(defaultRect);
        title.bounds.translate(0, -12);
        // The title caption is shown only while the first entry is selected.
        if (lastSlot == 0) title.setVisible(true); else title.setVisible(false);
        battlefield.add(title);
        setSoftKeys(6, 75, -1, -1);
        setFireAction(75);
        // Menu music restarts each time flag 76 fires, and the 15000 effect is re-armed; on resume
        // neither happens.
        if (!GameFlags.resumeRequested) { Sound.play(11, true, 1); setMenuTimer(spawnEffect(15000, 76, false)); }
    }

    public final void handleMenuSelect() {
        // A pending resume goes straight to state 31 once and clears the request.
        if (GameFlags.resumeRequested) { changeState((byte) 31); GameFlags.resumeRequested = false; return; }
        if (isSlotFlagged(76)) { Sound.play(11, true, 1); setMenuTimer(spawnEffect(15000, 76, false)); }
        handleKeys();
        updateSlots();
        if (hasFlag((byte) 1) && lastSlot == 0) {
            Scene.items[0].setVisible(true);
            Scene.items[0].bounds.centerHorizontally(defaultRect, false);
        }
        if (isSlotFlagged(75)) {
            savedMenuCursor[menuCursorIndex] = lastSlot;
            switch (lastSlot) {
                case 0: stopAllTimers(); changeState((byte) 7); break;
                case 1: startReview(); break;
                case 2: stopAllTimers(); setTransition(59, (byte) -1, (byte) -1, (byte) 3, super.currentMode); break;
                case 3: stopAllTimers(); setTransition(60, (byte) -1, (byte) -1, (byte) 3, super.currentMode); break;
                case 4:
                    // In the linked menu entry 4 opens the link state; in the plain menu it is the
                    // options screen.
                    if (GameFlags.hasLink) { changeState((byte) 35); break; }
                    stopAllTimers(); changeState((byte) 26); break;
                case 5: stopAllTimers(); changeState((byte) 26); break;
            }
        }
    }

    public final void enterResults() {
        GameFlags.soundAllowed = false;
        updateStats();
        battlefield.clear();
        clearAllSlots();
        ResourceLoader.resetPending();
        stopAllTimers();
        ResourceLoader.unloadUnused(5);
        if (ResourceLoader.images[13] == null) ResourceLoader.loadImage(13, 0);
        if (ResourceLoader.images[132] == null) ResourceLoader.loadImage(132, 0);
        activeMenu = alternateMenu;
        menuCursorIndex = 2;
        animationType = 0;
        Sound.play(11, true, 1);
        startTimer(41, 100, -1);
        startTimer(1, 75, -1);
        startTimer(4, 150, -1);
        setHidden(4, true);
        Sprite label;
        (label = builder.create(0, 0, 50, costTable[10], (byte) 0, 17, 10)).bounds.centerHorizontally(defaultRect, false);
        label.bounds.centerVertically(defaultRect);
        label.bounds.translate(0, -8);
        label.setVisible(false);
        battlefield.add(label);
        setSoftKeys(6, 75, 3, 66);
        setFireAction(75);
        // Shown only once after a reset, and only when promptOptions is off.
        if (!promptOptions && progressReset) {
            progressReset = false;
            String missing = "";
            if (clearedBlocks < baseLengths[baseLengths.length - 1]) missing = missing + ResourceLoader.getText(88) + ", ";
            if (score < bonusLengths[bonusLengths.length - 1]) missing = missing + ResourceLoader.getText(89) + ", ";
            if (baseScore < bonusLimits[bonusLimits.length - 1]) missing = missing + ResourceLoader.getText(90) + ", ";
            // Drops the trailing ", ", then replaces the last remaining comma with text 69. "A, B,
            // C, " becomes "A, B" + " " + text 69 + " C".
            String message = missing.substring(0, missing.lastIndexOf(','));
            if (message.lastIndexOf(',') != -1)
                message = message.substring(0, message.lastIndexOf(',')) + " " + ResourceLoader.getText(69) + message.substring(message.lastIndexOf(',') + 1);
            dialogTitle = "%"; dialogMessage = message;
            enterScene(92, -1, -1, 8, 65);
        }
        setMenuTimer(spawnEffect(15000, 76, false));
    }

    public final void handleAction() {
        if (isSlotFlagged(76)) { Sound.play(11, true, 1); setMenuTimer(spawnEffect(15000, 76, false)); }
        handleKeys();
        updateSlots();
        if (hasFlag((byte) 1) && !animating && hasFlag((byte) 4)) {
            String caption = "" + ResourceLoader.getText(88 + lastSlot);
            // For language 1 the first six characters of the caption are dropped.
            if (language == 1) caption = caption.substring(6);
            Scene.items[0].setText(caption);
            Scene.items[0].setVisible(true);
            Scene.items[0].bounds.centerHorizontally(defaultRect, false);
        }
        if (isSlotFlagged(75)) {
            savedMenuCursor[menuCursorIndex] = lastSlot;
            switch (lastSlot) {
                case 0:
                    if (promptOptions) { stopAllTimers(); Sound.stop(); choosingOptionA = true; setTransition(36, (byte) 6, (byte) 17, (byte) 7, (byte) 7); return; }
                    if (difficulty == 1) {
                        // In difficulty 1, once the first threshold is reached, the intro mode is
                        // skipped and the music keeps playing.
                        if (clearedBlocks >= baseLengths[0]) { setMode((byte) 17); return; }
                        Sound.stop(); stopAllTimers();
                        // Save flag bit 2 marks entry 0 as already introduced; bits 4 and 1 do the
                        // same for entries 1 and 2.
                        if ((saveFlags & 2) == 0) setMode((byte) 16); else setMode((byte) 17);
                        return;
                    }
                    Sound.stop(); stopAllTimers();
                    if ((saveFlags & 2) == 0) setMode((byte) 16); else setMode((byte) 17);
                    return;
                case 1:
                    if (promptOptions) { stopAllTimers(); Sound.stop(); choosingOptionB = true; setTransition(36, (byte) 6, (byte) 23, (byte) 7, (byte) 7); return; }
                    if (difficulty == 1) {
                        if (score >= bonusLengths[0]) { setMode((byte) 23); return; }
                        Sound.stop(); stopAllTimers();
                        if ((saveFlags & 4) == 0) setMode((byte) 22); else setMode((byte) 23);
                        return;
                    }
                    Sound.stop(); stopAllTimers();
                    if ((saveFlags & 4) == 0) setMode((byte) 22); else setMode((byte) 23);
                    return;
                case 2:
                    // Unlike entries 0 and 1, this prompt keeps the sound running and returns to
                    // the current mode on cancel.
                    if (promptOptions) { stopAllTimers(); choosingOptionC = true; setTransition(36, (byte) 6, (byte) 9, (byte) 7, super.currentMode); return; }
                    if (difficulty == 1) {
                        if (baseScore >= bonusLimits[0]) { setMode((byte) 9); return; }
                        Sound.stop(); stopAllTimers();
                        if ((saveFlags & 1) == 0) setMode((byte) 8); else setMode((byte) 9);
                        return;
                    }
                    Sound.stop(); stopAllTimers();
                    if ((saveFlags & 1) == 0) setMode((byte) 8); else setMode((byte) 9);
                    break;
            }
        }
    }

    public final void enterSplash() {
        // The options screen opens with the language row focused.
        languageFocused = true;
        stopAllTimers();
        battlefield.clear();
        clearAllSlots();
        // Splash music starts only when the game is not paused and the current displayable is
        // actually on screen.
        if (!GameFlags.paused && Display.getDisplay(CMIDlet.instance).getCurrent().isShown()) {
            Sound.play(0, true, 1);
        }
        startTimer(3, 500, -1);
        Scene.splashState = 1;
        setSoftKeys(-2, -1, 91, 66);
        setFireAction(-1);
    }

    public final void handleDialog() {
        if (isSlotFlagged(77)) setHidden(3, false);
        updateSlots();
        // Both 66 and 59 leave the splash for mode 5 and mark it finished.
        if (isSlotFlagged(66)) { Scene.splashState = -1; setMode((byte) 5); }
        if (isSlotFlagged(59)) { Scene.splashState = -1; setMode((byte) 5); }
        Scene.repaintNeeded = true;
    }

    public final void setTransition(int timerIndex, byte confirmKey, byte extraKey, byte backKey, byte cancelKey) {
        // The parameter order differs from the fields: extraKey is the mode after confirm (65),
        // cancelKey the mode after back (66); -1 keeps the dialog open.
        this.confirmKey = confirmKey;
        this.backKey = backKey;
        this.extraKey = extraKey;
        this.cancelKey = cancelKey;
        lastTimerIndex = timerIndex;
        setMode((byte) 21);
    }

    public final void showDialog() {
        stopAllTimers();
        battlefield.clear();
        clearAllSlots();
        GameFlags.soundAllowed = false; Sound.stop(); GameFlags.soundAllowed = true;
        startTimer(2, 0, -1);
        ResourceLoader.pendingBounds = new Rect(20, 20, 108, 130);
        Sprite text = builder.create(0, 0, 160, 100, (byte) 0, lastTimerIndex, 3);
        // Dialog 36 is the option picker; the others are scrolling texts and get focus so they can
        // scroll.
        if (lastTimerIndex != 36) text.bounds.alignTo(defaultRect, false);
        else { text.bounds.centerHorizontally(defaultRect, false); text.bounds.translate(0, -27); }
        text.bounds.translate(4, -10);
        battlefield.add(text);
        if (lastTimerIndex != 36) battlefield.setFocus(Scene.itemCount - 1);
        if (lastTimerIndex == 36) {
            imageReady = true;
            // For the picker the first two items are hidden, and this filled image is drawn in
            // their place.
            fadeImage = Image.createImage(50, 10);
            Graphics graphics;
            (graphics = fadeImage.getGraphics()).setColor(16644870);
            graphics.fillRect(0, 0, 50, 10);
            Scene.get(0).setVisible(false); Scene.get(1).setVisible(false);
        }
        setSoftKeys(confirmKey, 65, backKey, 66);
        if (confirmKey != -1) setFireAction(65); else setFireAction(-1);
    }

    public final void updateDialog() {
        if (imageReady) { Scene.fullRedraw = true; imageReady = false; }
        if (lastTimerIndex != 36) {
            Sprite scrollBar = Scene.get(1); Sprite content = Scene.get(0);
            scrollBar.setProgress(Scene.items[Scene.focusIndex].scrollPercent);
            // The content follows the scroll bar: with bar y 20, bar height 100, content height 10
            // and 50%, y = 20 + 50 * 90 / 100 = 65.
            content.nudgeBy(content.bounds.x, scrollBar.bounds.y + scrollBar.progress * (scrollBar.bounds.getHeight() - content.bounds.getHeight()) / 100);
        } else {
            // optionIndex wraps over 0..3: the high bit sets difficulty and the low bit sets the
            // chosen option, so 2 means difficulty 1 with option 0.
            if (isSlotFlagged(13)) optionIndex = (optionIndex + 1) % 4;
            if (isSlotFlagged(12)) { optionIndex--; if (optionIndex < 0) optionIndex = 3; }
            difficulty = optionIndex < 2 ? (byte) 0 : (byte) 1;
            if (choosingOptionC) optionC = optionIndex % 2 == 0 ? (byte) 0 : (byte) 1;
            if (choosingOptionA) optionA = optionIndex % 2 == 0 ? (byte) 0 : (byte) 1;
            if (choosingOptionB) optionB = optionIndex % 2 == 0 ? 0 : 1;
            Scene.fullRedraw = true;
        }
        if (isSlotFlagged(66) && cancelKey != -1) setMode(cancelKey);
        if (isSlotFlagged(65) && extraKey != -1) setMode(extraKey);
    }

    public final void enterSettings() {
        attemptsLeft = 3;
        GameFlags.soundAllowed = false;
        activeTile = null;
        previousMode = super.currentMode;
        int textId = -1;
        // When optionC is neither 0 nor 1, textId stays -1.
        if (optionC == 0) textId = 30;
        else if (optionC == 1) textId = 31;
        confirmed = true;
        // Difficulty 0 continues to mode 29 after the prompt, difficulty 1 to mode 9.
        if (difficulty == 0) openPrompt(textId, 1, (byte) 29, 7, (byte) 7, 0);
        else openPrompt(textId, 1, (byte) 9, 7, (byte) 7, 0);
        GameFlags.musicPending = false;
    }

    public final void updateFrame() {
        // The queued music starts once, on the next frame that sees the flag.
        if (GameFlags.musicPending) { GameFlags.musicPending = false; Sound.play(1, true, 1); }
        updateGame();
    }
}
