import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import javax.microedition.lcdui.Canvas;
import org.junit.Test;

public class LettersGameTest {

    @Test(timeout = 240000)
    public void roundsScoreCostAttemptsAndTheGameOverLeadsBackToTheMenu() {
        Toolkit canvas = Host.toMainMenu();
        Host.press(Host.FIRE);
        assertTrue(Host.reach(7, 0, 10000));
        // the first visit shows what is still missing; its only key closes it once it is open
        for (int i = 0; i < 50 && Toolkit.paused; i++) {
            Host.press(Host.SOFT_RIGHT);
            Host.sleep(200);
        }
        // Up to 6 LEFT presses, with a pause for the carousel, to reach entry 2.
        for (int i = 0; i < 6 && canvas.selectedItem != 2; i++) {
            Host.press(Host.LEFT);
            Host.sleep(500);
        }
        assertEquals(2, canvas.selectedItem);
        Host.press(Host.FIRE);
        // save bit 1 is clear: the intro, then the tutorial, then the start
        assertTrue(Host.reach(8, 0, 10000));
        assertTrue(Host.reach(29, Host.FIRE, 10000));
        assertTrue(Host.reach(9, Host.FIRE, 20000));
        // A new game shows 2 letters with 3 attempts.
        assertEquals(2, Toolkit.labelLength);
        assertEquals(3, Toolkit.attemptsLeft);
        int points = Toolkit.baseScore;

        // one wrong letter costs an attempt; the right one scores 210; the length still grows
        playRound(1);
        assertEquals(2, Toolkit.attemptsLeft);
        assertEquals(points + 210, Toolkit.baseScore);
        assertEquals(3, Toolkit.labelLength);

        // a round played right scores 210 a letter plus 100 a clock frame left, and gives the attempt back
        points = Toolkit.baseScore;
        playRound(0);
        int gained = Toolkit.baseScore - points;
        // Example: 830 gained is 630 for three letters plus 2 clock frames.
        assertTrue("gained " + gained, gained >= 3 * 210 && (gained - 3 * 210) % 100 == 0);
        assertEquals(3, Toolkit.attemptsLeft);
        assertEquals(4, Toolkit.labelLength);
        assertEquals(Toolkit.baseScore, Toolkit.savedBaseScore);

        // four wrong letters spend every attempt: game over, "play again?", no, the game menu
        playRound(4);
        assertTrue(Host.reach(32, 0, 15000));
        Host.press(Host.FIRE);
        assertTrue(Host.reach(15, 0, 5000));
        pressWhile(15, Host.SOFT_RIGHT);
        assertTrue(Host.reach(7, 0, 15000));
    }

    /** From the dialog or prompt before a round, types the shown sequence with the first letters wrong. */
    private static void playRound(int wrong) {
        assertTrue(Host.reach(12, Host.FIRE, 20000));
        // Only the first labelLength characters are asked for.
        String sequence = Toolkit.labelText.substring(0, Toolkit.labelLength);
        for (int i = 0; i < sequence.length(); i++) {
            int digit = sequence.charAt(i) - '0';
            // (digit + 1) % 10 always differs from the digit; 9 becomes 0.
            Host.press(Canvas.KEY_NUM0 + (i < wrong ? (digit + 1) % 10 : digit));
            // RIGHT moves to the next cell.
            Host.press(Host.RIGHT);
        }
        assertTrue(Host.reach(14, 0, 5000));
        int state = 14;
        long end = System.currentTimeMillis() + 15000;
        // Waits for the reveal to end: 15 starts the next round, 32 is the game over.
        while (state == 14 && System.currentTimeMillis() < end) {
            Host.sleep(50);
            state = Host.canvas.currentState;
        }
        assertTrue("after the reveal: " + state, state == 15 || state == 32);
    }

    private static void pressWhile(int state, int key) {
        long end = System.currentTimeMillis() + 15000;
        while (Host.canvas.currentState == state && System.currentTimeMillis() < end) {
            // Keeps pressing, because a key pressed while the screen moves is dropped.
            Host.press(key);
            Host.sleep(200);
        }
    }
}
