/*
 * Checks the pairs game's rules by calling Toolkit's board, cursor, clock, slot and sprite
 * routines directly instead of going through key presses. The class setup walks the host to the
 * main menu so the animations are loaded, then pauses the MIDlet so the game loop stops changing
 * the shared static fields while the tests set and read them. Each test sets the static inputs it
 * relies on, such as difficulty, playMode, boardLayout or cursor, before the call it checks,
 * because all tests share one Toolkit state and may run in any order.
 */
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import java.util.Arrays;
import java.util.HashSet;
import java.util.Set;
import org.junit.BeforeClass;
import org.junit.Test;

public class PairsRulesTest {

    /** Loads the animations on the way to the main menu, then stops the loop so the rules run alone. */
    @BeforeClass
    public static void startAndStopTheLoop() {
        Host.toMainMenu();
        CMIDlet.instance.pauseApp();
        // The short sleep gives a loop pass already under way time to finish before the first test
        // writes the fields.
        Host.sleep(300);
    }

    @Test
    public void boardsGrowWithLayoutAndModeDealEachValueTwiceAndUseAllFourSetsInARound() {
        Toolkit.difficulty = 1;
        // Difficulty 1 gives 8, 8, 12, 12 cards over layouts 0 to 3 in mode 0 and 16, 16, 20, 20
        // in mode 1.
        int[][] totals = {{8, 8, 12, 12}, {16, 16, 20, 20}};
        for (int mode = 0; mode < 2; mode++) {
            Toolkit.playMode = mode;
            Set<Integer> sets = new HashSet<Integer>();
            for (int layout = 0; layout < 4; layout++) {
                Toolkit.boardLayout = layout;
                Toolkit.setupBoard();
                int total = totals[mode][layout];
                assertEquals(total, Toolkit.cardTotal);
                assertEquals(total / 2, Toolkit.pairsLeft);
                // The limit is looked up by rows of four, index total / 4 - 2: 8 cards give index
                // 0 and 10 turns, 20 cards give index 3 and 20 turns.
                assertEquals(new int[] {10, 14, 17, 20}[total / 4 - 2], Toolkit.turnLimit);
                assertEquals(-1, Toolkit.pickState);
                sets.add((int) Toolkit.cardSet);
                // Each card set owns ten values from this base, so set 2 deals from 111 to 120;
                // the buckets then check each value occurs twice or not at all.
                int low = new int[] {60, 80, 111, 101}[Toolkit.cardSet];
                int[] counts = new int[10];
                for (int card = 0; card < total; card++) {
                    int value = Toolkit.getCardValue(card);
                    assertTrue(value >= low && value < low + 10);
                    counts[value - low]++;
                    assertEquals(-1, Toolkit.getCardState(card));
                }
                for (int count : counts) {
                    assertTrue(count == 0 || count == 2);
                }
            }
            // Four layouts of one mode use all four set numbers, so no set repeats within that
            // round.
            assertEquals(4, sets.size());
        }
        assertEquals(4, Toolkit.saveFlags & 4);
    }

    @Test
    public void theCursorWrapsWithinTheRowSidewaysAndOverTheBoardUpAndDown() {
        // This 12-card board has rows of four and the cursor wraps: left from 0 lands on 3, right
        // from 7 on 4, down from 1 gives 1 - 4 + 12 = 9, up adds four so 10 gives 14 - 12 = 2 and
        // 4 gives 8.
        Toolkit.difficulty = 0;
        Toolkit.playMode = 1;
        Toolkit.setupBoard();
        assertEquals(12, Toolkit.cardTotal);
        assertEquals(3, move(0, 'L'));
        assertEquals(4, move(7, 'R'));
        assertEquals(9, move(1, 'D'));
        assertEquals(2, move(10, 'U'));
        assertEquals(8, move(4, 'U'));

        // the 20-card board (slot 31) has rows of 5
        Toolkit.difficulty = 1;
        Toolkit.boardLayout = 3;
        Toolkit.setupBoard();
        // Slot 31 on screen makes moveCursor use rows of five: 2 down gives 2 - 5 + 20 = 17, 18 up
        // gives 23 - 20 = 3; the slots are cleared afterwards so the board does not carry into
        // later tests.
        Toolkit.addSlot(31, 0, -1);
        assertEquals(9, move(5, 'L'));
        assertEquals(15, move(19, 'R'));
        assertEquals(17, move(2, 'D'));
        assertEquals(3, move(18, 'U'));
        Toolkit.clearAllSlots();
    }

    @Test
    public void theClockGivesMoreTimeToBiggerBoardsAndLessPerPairInTheSecondMode() {
        // The expected times grow in step with the second argument: 2187.5 per unit in mode 0 (4
        // gives 8750, 6 gives 13125) and 1125 in mode 1 (8 gives 9000, 10 gives 11250).
        assertEquals(8750, Toolkit.computeFrameTime('P', 4, 0, 5000, 15000));
        assertEquals(13125, Toolkit.computeFrameTime('P', 6, 0, 5000, 15000));
        assertEquals(9000, Toolkit.computeFrameTime('P', 8, 1, 5000, 15000));
        assertEquals(11250, Toolkit.computeFrameTime('P', 10, 1, 5000, 15000));
    }

    @Test
    public void aMatchedLabelLeftWobblingGoesBackToItsPlace() {
        Host.canvas.allocateFourUnits();
        UiElement label = new UiElement(new Rect(40, 50, 60, 60));
        Host.canvas.addUnit(label);
        // The label is pushed one pixel each way; removing the unit must put it back at its
        // rectangle's origin 40, 50.
        label.moveBy(1, -1);
        Host.canvas.removeUnit(null);
        assertEquals(40, label.bounds.left);
        assertEquals(50, label.bounds.top);
    }

    @Test
    public void everyOneOfTheTwentySlotsHidesAndShows() {
        // Starting from no slots in use leaves room for all twenty ids added below.
        Toolkit.clearAllSlots();
        // ids 1033, 2033 and so on all show animation 33, as the game's second copy 1033 does
        for (int k = 0; k < 20; k++) {
            Toolkit.addSlot(33, 0, 1033 + 1000 * k);
        }
        for (int k = 0; k < 20; k++) {
            Toolkit.setHidden(1033 + 1000 * k, true);
            // Each id maps through findSlot to its own bit in hiddenMask, which must be set and
            // cleared in turn for all twenty slots.
            assertTrue("slot " + k, (Toolkit.hiddenMask & 1 << Toolkit.findSlot(1033 + 1000 * k)) != 0);
            Toolkit.setHidden(1033 + 1000 * k, false);
            assertEquals(0, Toolkit.hiddenMask & 1 << Toolkit.findSlot(1033 + 1000 * k));
        }
        Toolkit.clearAllSlots();
    }

    @Test
    public void aPartWhoseImageWasDroppedBuildsAsNoPart() {
        // The image is dropped just for the build and loaded again at once so later tests still
        // find it; the frame's part list must then hold null for the part that needs it.
        ResourceCache.images[22] = null;
        UiElement[] parts = ResourceCache.getSprites(20, 0);
        ResourceCache.loadImage(22, 0);
        assertTrue(Arrays.asList(parts).contains(null));
    }

    private static int move(int from, char direction) {
        // Places the cursor, applies one move (L, R, U or D) and returns where it ends up.
        Toolkit.cursor = from;
        Toolkit.moveCursor(direction);
        return Toolkit.cursor;
    }
}
