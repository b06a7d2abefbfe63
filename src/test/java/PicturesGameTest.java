import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import javax.microedition.rms.RecordStore;
import org.junit.Test;

/** Game 2 (pictures): intro, tutorial, the pictures shown, the recall with right and wrong picks, game over. */
public class PicturesGameTest {

    @Test
    public void playsARoundWithRightAndWrongPicksThenTheNextRoundToGameOverAndBackToTheMenu() throws Exception {
        Toolkit game = Host.toMainMenu();
        Host.press(Host.FIRE);
        assertTrue(Host.reach(7, 0, 5000));
        // the first visit shows what is still missing; its right key closes it once the text is up
        long end = System.currentTimeMillis() + 10000;
        // Repeats the press for at most ten seconds; the test goes on either way.
        while (Toolkit.paused && System.currentTimeMillis() < end) {
            Host.press(Host.SOFT_RIGHT);
        }
        Host.press(Host.FIRE);
        assertTrue(Host.reach(16, 0, 10000));
        assertTrue(Host.reach(29, Host.FIRE, 10000));
        assertTrue(Host.reach(17, Host.FIRE, 30000));
        // Bit 2 of saveFlags marks the pictures intro as seen.
        assertTrue((Toolkit.saveFlags & 2) != 0);

        assertTrue(Host.reach(18, Host.FIRE, 10000));
        // The first round shows three pictures.
        assertEquals(3, Toolkit.cardCount);
        // down steps through the pictures by hand and offers the confirm
        Host.press(Host.DOWN);
        assertEquals(2, game.browseDirection);
        Host.press(Host.FIRE);
        assertTrue(Host.reach(20, 0, 5000));
        // Screen 51 is the confirm offered after browsing.
        assertEquals(51, Toolkit.lastScreenId);
        assertTrue(Host.reach(19, Host.FIRE, 10000));

        int[] shown = java.util.Arrays.copyOf(Toolkit.cardIndices, Toolkit.cardCount);
        // Here the grid holds twice as many entries as pictures shown: 3 give 6, and 4 give 8 in
        // the next round.
        assertEquals(6, Toolkit.cardIds.length);
        pick(game, shown, false);
        // A wrong pick costs one of the three lives and scores nothing.
        assertEquals(2, Toolkit.choiceLivesLeft);
        assertEquals(0, Toolkit.clearedBlocks);
        pick(game, shown, true);
        // A right pick scores 310 in this round and leaves 2 to find.
        assertEquals(310, Toolkit.clearedBlocks);
        assertEquals(2, Toolkit.cardsToFind);
        pick(game, shown, true);
        pick(game, shown, true);

        // the round dialog: one mistake, and the next round deals four new pictures
        assertTrue(Host.reach(20, 0, 5000));
        assertEquals(37, Toolkit.lastScreenId);
        assertEquals(4, Toolkit.cardCount);
        // The round had a miss, so no life comes back.
        assertEquals(2, Toolkit.choiceLivesLeft);
        assertFalse(java.util.Arrays.equals(shown, java.util.Arrays.copyOf(Toolkit.cardIndices, 3)));
        int score = Toolkit.clearedBlocks;
        // Three right picks at 310 each make at least 930.
        assertTrue(score >= 930);
        byte[] record = RecordStore.openRecordStore("AMA_MBJ", false).getRecord(1);
        // The pictures score is stored little-endian at byte 4, its flag bit 2 at byte 20.
        assertEquals(score, ResourceCache.readIntLE(record, 4));
        assertTrue((record[20] & 2) != 0);

        assertTrue(Host.reach(18, Host.FIRE, 10000));
        // with more than three pictures the recall follows without a dialog
        assertTrue(Host.reach(19, 0, 30000));
        shown = java.util.Arrays.copyOf(Toolkit.cardIndices, Toolkit.cardCount);
        assertEquals(8, Toolkit.cardIds.length);
        pick(game, shown, true);
        // A right pick in the second round scores 340.
        assertEquals(score + 340, Toolkit.clearedBlocks);
        // three misses take the last lives: game over, then "play again?" and no leads to the game menu
        pick(game, shown, false);
        pick(game, shown, false);
        pick(game, shown, false);
        assertTrue(Host.reach(32, 0, 5000));
        // End reason 2 follows the loss of the last life.
        assertEquals(2, Toolkit.endReason);
        assertTrue(Host.reach(20, Host.FIRE, 20000));
        assertEquals(72, Toolkit.lastScreenId);
        assertTrue(Host.reach(7, Host.SOFT_RIGHT, 10000));
    }

    /** Moves right to a card that was (or was not) shown and not yet found, picks it and waits for the pick to play out. */
    private static void pick(Toolkit game, int[] shown, boolean wanted) {
        long end = System.currentTimeMillis() + 15000;
        // Steps right until the carousel rests on an unused card whose having been shown matches
        // wanted.
        while (!ready(game) || Toolkit.itemUsed[game.shownCardIndex] || contains(shown, Toolkit.cardIds[game.shownCardIndex]) != wanted) {
            assertTrue("no card to pick", System.currentTimeMillis() < end);
            if (ready(game)) {
                int at = game.shownCardIndex;
                Host.press(Host.RIGHT);
                // Waits for the index to change so each press counts as one step.
                waitFor(game, () -> game.shownCardIndex != at && ready(game));
            } else {
                Host.sleep(10);
            }
        }
        int lives = Toolkit.choiceLivesLeft, left = Toolkit.cardsToFind;
        // the update that reads the key judges the pick; its blink then runs for about a second
        Host.press(Host.FIRE);
        assertEquals(wanted ? lives : lives - 1, Toolkit.choiceLivesLeft);
        assertEquals(wanted ? left - 1 : left, Toolkit.cardsToFind);
        // The next pick waits until the blink is over.
        waitFor(game, () -> !game.pickAnimating);
    }

    /** The answer carousel rests and no pick is being shown. */
    private static boolean ready(Toolkit game) {
        return !game.pickAnimating && Toolkit.isSlotHidden((byte) 22);
    }

    private static boolean contains(int[] values, int value) {
        for (int v : values) {
            if (v == value) {
                return true;
            }
        }
        return false;
    }

    private static void waitFor(Toolkit game, java.util.function.BooleanSupplier condition) {
        long end = System.currentTimeMillis() + 5000;
        while (!condition.getAsBoolean()) {
            assertTrue("still in state " + game.currentState, System.currentTimeMillis() < end);
            Host.sleep(10);
        }
    }
}
