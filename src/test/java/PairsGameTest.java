import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import java.util.function.BooleanSupplier;
import javax.microedition.rms.RecordStore;
import org.junit.Test;

public class PairsGameTest {

    @Test
    public void missesTurnBackPairsScoreAClearedBoardLeadsOnAndGameOverReturnsToTheMenu() throws Exception {
        Host.toMainMenu();
        Host.press(Host.FIRE);
        assertTrue(Host.reach(7, 0, 10000));
        // the first visit lists the missing records in a popup that its right key closes
        until(() -> !Toolkit.paused, Host.SOFT_RIGHT, 10000);
        // Left steps the game menu until row 1 is selected.
        until(() -> Host.canvas.selectedItem == 1, Host.LEFT, 5000);
        Host.press(Host.FIRE);
        assertTrue(Host.reach(22, 0, 20000));
        assertTrue(Host.reach(29, Host.FIRE, 10000));
        assertTrue(Host.reach(23, Host.FIRE, 20000));
        // Bit 4 of saveFlags marks the intro as seen, which is why the last start skips it.
        assertEquals(4, Toolkit.saveFlags & 4);
        until(() -> Host.canvas.currentState == 24, Host.FIRE, 10000);
        waitForBoard();
        assertEquals(8, Toolkit.cardTotal);
        // A board of 8 cards allows 10 misses; each miss takes one.
        assertEquals(10, Toolkit.turnLimit);
        // up adds a row, so that row is drawn above
        assertTrue(ElementRegistry.elementAt(4).bounds.top < ElementRegistry.elementAt(0).bounds.top);

        // Each value is dealt twice, so some card differs from card 0 and the search stays within
        // the board.
        int other = 1;
        while (Toolkit.getCardValue(other) == Toolkit.getCardValue(0)) {
            other++;
        }
        int score = Toolkit.score;
        pick(0);
        pick(other);
        waitForBoard();
        assertEquals(9, Toolkit.turnLimit);
        // A miss leaves both cards at state 1 and the score as it was; a found pair goes to state
        // 2.
        assertEquals(1, Toolkit.getCardState(0));
        assertEquals(1, Toolkit.getCardState(other));
        assertEquals(score, Toolkit.score);

        for (int found = 0; found < 4; found++) {
            int first = 0;
            // Skips cards already matched; four passes clear all 8 cards.
            while (Toolkit.getCardState(first) == 2) {
                first++;
            }
            int second = first + 1;
            while (Toolkit.getCardValue(second) != Toolkit.getCardValue(first)) {
                second++;
            }
            pick(first);
            pick(second);
            waitForBoard();
            // The k-th pair found adds pointTable[k].
            score += Toolkit.pointTable[found];
            assertEquals(2, Toolkit.getCardState(second));
            // The last pair is not checked against the sum, as the cleared board adds the time
            // bonus at once.
            if (found < 3) {
                assertEquals(score, Toolkit.score);
            }
        }
        // the cleared board adds the time bonus, then the dialog between boards saves the score
        assertTrue(Host.reach(30, 0, 10000));
        assertTrue(Toolkit.score > score);
        assertTrue(Toolkit.dialogTextId >= 40 && Toolkit.dialogTextId <= 48);
        byte[] record = RecordStore.openRecordStore("AMA_MBJ", false).getRecord(1);
        // The score is stored little-endian at byte 8, the flags at byte 20.
        assertEquals(Toolkit.score, ResourceCache.readIntLE(record, 8));
        assertEquals(4, record[20] & 4);

        until(() -> Host.canvas.currentState == 23 || Host.canvas.currentState == 24, Host.FIRE, 10000);
        assertTrue(Host.reach(24, 0, 5000));
        waitForBoard();
        assertEquals(1, Toolkit.boardLayout);
        // The second board deals from the set whose values run 80 to 89.
        assertEquals(80, Toolkit.getCardValue(0) / 10 * 10);

        // with no misses and no lives left, the next miss ends the game
        Toolkit.turnLimit = 0;
        Toolkit.livesLeft = 0;
        other = 1;
        while (Toolkit.getCardValue(other) == Toolkit.getCardValue(0)) {
            other++;
        }
        pick(0);
        pick(other);
        assertTrue(Host.reach(32, 0, 10000));
        assertTrue(Host.reach(30, Host.FIRE, 10000));
        assertEquals(72, Toolkit.dialogTextId);
        until(() -> Host.canvas.currentState != 30, Host.SOFT_RIGHT, 10000);
        assertTrue(Host.reach(7, 0, 10000));
        // the intro has been seen: the game now starts at once
        Host.press(Host.FIRE);
        assertTrue(Host.reach(23, 0, 20000));
    }

    /** Moves the cursor to the card (up adds a row, right wraps within the row) and turns it. */
    private static void pick(int card) {
        // Rows hold 4 cards, so card / 4 is the row; up wraps over the board, so it reaches every
        // row.
        while (Toolkit.cursor / 4 != card / 4) {
            Host.press(Host.UP);
        }
        while (Toolkit.cursor != card) {
            Host.press(Host.RIGHT);
        }
        Host.press(Host.FIRE);
        // Key 0 only waits, here until the pick has been taken.
        until(() -> !Toolkit.selectionPending, 0, 10000);
    }

    /** Waits until the board takes a first pick. */
    private static void waitForBoard() {
        until(() -> Toolkit.pickState == 0 && Toolkit.firstPick == -1 && !Toolkit.selectionPending, 0, 10000);
    }

    private static void until(BooleanSupplier condition, int key, long ms) {
        long end = System.currentTimeMillis() + ms;
        while (!condition.getAsBoolean()) {
            // Fails once the time runs out.
            assertTrue(System.currentTimeMillis() < end);
            if (key != 0) {
                Host.press(key);
            }
            // Presses come half a second apart; plain waits poll every 50 ms.
            Host.sleep(key == 0 ? 50 : 500);
        }
    }
}
