/*
 * Checks the rules of game 1 by calling Toolkit's static methods directly inside the running host,
 * not by pressing keys. Each test sets static Toolkit fields, calls one method and reads its
 * results back from other static fields. The host and Toolkit state are shared by every test in
 * this class.
 */
import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import java.util.Arrays;
import org.junit.BeforeClass;
import org.junit.Test;

/** The rules game 1 rests on, called directly once the host has started the game. */
public class LettersRulesTest {

    @BeforeClass
    public static void startHost() {
        Host.start();
        // the first state opens the record store
        assertTrue(Host.reach(1, 0, 5000));
    }

    @Test
    public void sequencesUseAFewSymbolsNeverThriceInARowAndAlternateToLettersAtDifficulty1() {
        Toolkit.difficulty = 0;
        Toolkit.tier = 0;
        for (int n = 0; n < 30; n++) {
            // Starting from -1 shows that generateTargetText sets the attempts to 3 itself.
            Toolkit.attemptsLeft = -1;
            Toolkit.generateTargetText();
            String s = Toolkit.labelText;
            assertEquals(7, s.length());
            assertEquals(2, Toolkit.labelLength);
            assertEquals(3, Toolkit.attemptsLeft);
            StringBuffer symbols = new StringBuffer();
            for (int i = 0; i < s.length(); i++) {
                char c = s.charAt(i);
                assertTrue(s, c >= '0' && c <= '9');
                // Each index from 2 onward is compared with its two predecessors, so no symbol
                // repeats three times in a row.
                assertFalse(s, i >= 2 && c == s.charAt(i - 1) && c == s.charAt(i - 2));
                if (symbols.toString().indexOf(c) == -1) symbols.append(c);
            }
            assertTrue(s, symbols.length() <= 3);
        }
        Toolkit.difficulty = 1;
        Toolkit.useLetters = false;
        // With useLetters false and active set, a difficulty-1 sequence is 15 capital letters. The
        // next call, with active set again, gives digits, so the kind alternates.
        Toolkit.active = true;
        Toolkit.generateTargetText();
        assertEquals(15, Toolkit.labelText.length());
        assertTrue(Toolkit.labelText, Toolkit.labelText.matches("[A-Z]+"));
        Toolkit.active = true;
        Toolkit.generateTargetText();
        assertTrue(Toolkit.labelText, Toolkit.labelText.matches("[0-9]+"));
        // Puts difficulty back to 0, since the static state is shared with the other tests.
        Toolkit.difficulty = 0;
    }

    @Test
    public void typingOrderIsInOrderAtTier0AndPartlyShuffledAbove() {
        Toolkit.shuffleTypingOrder(5, 0);
        assertArrayEquals(new int[] {0, 1, 2, 3, 4}, Toolkit.typingOrder);
        // a share under one entry still moves one, and with two cells that swaps them
        Toolkit.shuffleTypingOrder(2, 20);
        assertArrayEquals(new int[] {1, 0}, Toolkit.typingOrder);
        // With 6 cells and a share of 40, the result is still a permutation of 0..5 but not the
        // identity order.
        Toolkit.shuffleTypingOrder(6, 40);
        int[] sorted = Toolkit.typingOrder.clone();
        Arrays.sort(sorted);
        assertArrayEquals(new int[] {0, 1, 2, 3, 4, 5}, sorted);
        assertFalse(Arrays.equals(sorted, Toolkit.typingOrder));
    }

    @Test
    public void pointsAndTheTutorialBitSurviveARestart() {
        Toolkit.baseScore = 4321;
        Toolkit.saveFlags |= 1;
        Toolkit.saveStats();
        Toolkit.saveData();
        // Clearing the in-memory values means the later assertions can only pass if loadStats
        // reads them back from the reopened store.
        Toolkit.savedBaseScore = 0;
        Toolkit.saveFlags = 0;
        Toolkit.baseScore = 0;
        // what the first state does on the next start, then what the menus do
        Toolkit.openRecordStore();
        Toolkit.loadStats();
        assertEquals(4321, Toolkit.baseScore);
        assertEquals(1, Toolkit.saveFlags & 1);
    }
}
