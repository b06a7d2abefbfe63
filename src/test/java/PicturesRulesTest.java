/*
 * Checks the pictures game's dealing and round logic by calling Toolkit's static generators
 * directly and inspecting the arrays they fill: cardIndices for the first showing, choiceCards for
 * the second, cardSlots for the order the pictures are shown, and cardIds with cardMatchable and
 * itemUsed for the recall grid. The setup starts the host and waits in state 1, where the game
 * leaves these fields alone, so each test sets difficulty, fastMode, clearedBlocks and stage
 * itself before the step it checks. The helpers count distinct pictures, occurrences and
 * positions, and fail on any picture outside 0 to 24.
 */
import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;

import java.util.Arrays;
import org.junit.BeforeClass;
import org.junit.Test;

/** Rules of game 2 (pictures): the pictures dealt, the recall grid, the choice cards and the rounds. */
public class PicturesRulesTest {

    @BeforeClass
    public static void startHost() {
        // the game waits on its first setup screen, which leaves the game-2 fields alone
        Host.start();
        // The loop keeps running but stays parked on this screen for the whole class.
        assertTrue(Host.reach(1, 0, 5000));
    }

    @Test
    public void sequenceIsFiveDifferentPicturesAndTheGridHidesTheShownOnesAmongPicturesNeverShown() {
        // Difficulty 0 deals five different pictures, and with no cleared blocks the stage stays
        // at 0 while bit 2 of saveFlags gets set.
        Toolkit.difficulty = 0;
        Toolkit.fastMode = false;
        Toolkit.clearedBlocks = 0;
        Toolkit.stage = 0;
        Toolkit.saveFlags = 0;
        Toolkit.generateCardSequence();
        assertEquals(5, distinctPictures(Toolkit.cardIndices));
        assertTrue((Toolkit.saveFlags & 2) != 0);
        assertEquals(0, Toolkit.stage);

        for (int stage = 0; stage < 2; stage++) {
            Toolkit.stage = (byte) stage;
            Toolkit.cardCount = 4;
            // With four pictures shown the grid holds 4 * (stage + 2) different pictures, 8 at
            // stage 0 and 12 at stage 1; each of the four shown appears once, and the fifth dealt
            // picture, never shown, not at all.
            Toolkit.buildGrid();
            assertEquals(4, Toolkit.cardsToFind);
            assertEquals(4 * (stage + 2), distinctPictures(Toolkit.cardIds));
            for (int i = 0; i < Toolkit.cardIndices.length; i++) {
                assertEquals(i < 4 ? 1 : 0, count(Toolkit.cardIds, Toolkit.cardIndices[i]));
            }
        }

        // past the first threshold the pictures come from the harder stage
        Toolkit.stage = 0;
        // Reaching the first limit exactly is enough to move the sequence to stage 1.
        Toolkit.clearedBlocks = Toolkit.clearedBlocksLimits[0];
        Toolkit.generateCardSequence();
        assertEquals(1, Toolkit.stage);
    }

    @Test
    public void secondShowingChangesOneOfTheFirstTwoPicturesAndOneOrBothOfTheNextTwo() {
        // Difficulty 1 deals seven pictures; the second showing swaps in pictures absent from the
        // first, changing one of positions 0 and 1, stage + 1 of positions 2 and 3, and none of 4
        // to 6.
        Toolkit.difficulty = 1;
        Toolkit.fastMode = false;
        Toolkit.clearedBlocks = 0;
        for (int stage = 0; stage < 2; stage++) {
            Toolkit.stage = (byte) stage;
            Toolkit.generateChoiceCards();
            assertEquals(7, distinctPictures(Toolkit.cardIndices));
            int[] changed = new int[7];
            for (int i = 0; i < 7; i++) {
                if (Toolkit.choiceCards[i] != Toolkit.cardIndices[i]) {
                    changed[i] = 1;
                    assertEquals(0, count(Toolkit.cardIndices, Toolkit.choiceCards[i]));
                }
            }
            assertEquals(7, distinctPictures(Toolkit.choiceCards));
            assertEquals(1, changed[0] + changed[1]);
            assertEquals(stage + 1, changed[2] + changed[3]);
            assertEquals(0, changed[4] + changed[5] + changed[6]);
        }
    }

    @Test
    public void firstShowingDealsThePicturesSecondTheChangedOnesAndOnlyPicturesShownTwiceAreToBeFound() {
        Toolkit.difficulty = 1;
        Toolkit.fastMode = false;
        Toolkit.clearedBlocks = 0;
        Toolkit.stage = 0;
        Toolkit.generateChoiceCards();
        Toolkit.cardCount = 4;
        // With restartAllowed set the shown order is a permutation of the first four dealt
        // pictures, without it of the first four second-showing pictures; sorting compares them as
        // multisets.
        Toolkit.restartAllowed = true;
        Toolkit.buildDeckOrder();
        assertArrayEquals(sorted(Arrays.copyOf(Toolkit.cardIndices, 4)), sorted(Toolkit.cardSlots));
        Toolkit.restartAllowed = false;
        Toolkit.buildDeckOrder();
        assertArrayEquals(sorted(Arrays.copyOf(Toolkit.choiceCards, 4)), sorted(Toolkit.cardSlots));

        // At stage 0 one picture of positions 0 and 1 and one of 2 and 3 change, so same ends at 2
        // and the grid holds 8 - 2 = 6 pictures with 2 to find; a changed picture's old and new
        // versions are both in the grid and neither is matchable.
        Toolkit.buildGrid();
        int same = 0;
        for (int i = 0; i < 4; i++) {
            int first = Toolkit.cardIndices[i], second = Toolkit.choiceCards[i];
            int at = indexOf(Toolkit.cardIds, first);
            assertTrue(at >= 0);
            assertEquals(first == second, Toolkit.cardMatchable[at]);
            if (first == second) {
                same++;
            } else {
                assertFalse(Toolkit.cardMatchable[indexOf(Toolkit.cardIds, second)]);
            }
        }
        assertEquals(8 - same, Toolkit.cardIds.length);
        assertEquals(same, Toolkit.cardsToFind);
        // itemUsed has one entry per grid picture, so a used flag can be kept for each.
        assertEquals(Toolkit.cardIds.length, Toolkit.itemUsed.length);
    }

    @Test
    public void nextRoundShowsOneMorePictureDealsNewOnesAndGivesALifeBackOnlyAfterAFlawlessRound() {
        Toolkit.difficulty = 0;
        // Difficulty 0 starts a stage with three pictures and three lives.
        Toolkit.startStage();
        assertEquals(3, Toolkit.cardCount);
        assertEquals(3, Toolkit.choiceLivesLeft);

        // After a flawless round one life comes back, 1 becoming 2, while the round number and
        // picture count both step to 4; at 3 lives the count stays at 3.
        Toolkit.choiceLivesLeft = 1;
        int[] dealt = Toolkit.cardIndices.clone();
        Toolkit.nextRound();
        assertEquals(4, Toolkit.roundNumber);
        assertEquals(4, Toolkit.cardCount);
        assertEquals(2, Toolkit.choiceLivesLeft);
        assertFalse(Arrays.equals(dealt, Toolkit.cardIndices));

        Toolkit.choiceLivesLeft = 3;
        Toolkit.nextRound();
        assertEquals(3, Toolkit.choiceLivesLeft);

        // a miss clears roundFlawless: no life back, and the next round starts flawless again
        Toolkit.roundFlawless = false;
        // Clearing choiceCards and raising difficulty checks that nextRound builds a fresh second
        // showing with seven pictures, after two more rounds have lifted the count to 6.
        Toolkit.choiceLivesLeft = 1;
        Toolkit.difficulty = 1;
        Toolkit.choiceCards = null;
        Toolkit.nextRound();
        assertEquals(6, Toolkit.cardCount);
        assertEquals(1, Toolkit.choiceLivesLeft);
        assertTrue(Toolkit.roundFlawless);
        assertNotNull(Toolkit.choiceCards);
        assertEquals(7, distinctPictures(Toolkit.cardIndices));
    }

    /** Counts the different values, each of which must be a picture 0..24. */
    private static int distinctPictures(int[] values) {
        // The range assertion runs before the array is indexed, so a bad picture fails cleanly
        // instead of throwing out of bounds.
        boolean[] seen = new boolean[25];
        int distinct = 0;
        for (int v : values) {
            assertTrue(v >= 0 && v < 25);
            if (!seen[v]) {
                seen[v] = true;
                distinct++;
            }
        }
        return distinct;
    }

    private static int count(int[] values, int value) {
        int n = 0;
        for (int v : values) {
            if (v == value) {
                n++;
            }
        }
        return n;
    }

    private static int indexOf(int[] values, int value) {
        for (int i = 0; i < values.length; i++) {
            if (values[i] == value) {
                return i;
            }
        }
        // Returns -1 when absent, which the callers assert against before indexing.
        return -1;
    }

    private static int[] sorted(int[] values) {
        // Works on a copy so the array under test keeps its order for later checks.
        int[] copy = values.clone();
        Arrays.sort(copy);
        return copy;
    }
}
