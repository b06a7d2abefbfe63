import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;

import org.junit.FixMethodOrder;
import org.junit.Test;
import org.junit.runners.MethodSorters;

/** One game for both tests: the first ends in the game menu, where the second starts. */
@FixMethodOrder(MethodSorters.NAME_ASCENDING)
public class PauseAndSuspendTest {

    /** From the game menu, the sequence game: its first prompt (state 8). */
    private static Toolkit toSequencePrompt() {
        Toolkit canvas = Host.canvas;
        // Expects row 2 of the game menu; the first test leaves it there for the second, hence the
        // fixed name order.
        assertEquals(2, canvas.selectedItem);
        Host.pressIdle(Host.FIRE);
        assertTrue(Host.reach(8, 0, 5000));
        long end = System.currentTimeMillis() + 5000;
        // Waits up to five seconds for slot 40 to hide, without failing if it does not.
        while (!Toolkit.isSlotHidden((byte) 40) && System.currentTimeMillis() < end) {
            Host.sleep(10);
        }
        return canvas;
    }

    @Test
    public void pausePopupContinuesOrLeavesToTheGameMenu() {
        Host.toMainMenu();
        Host.pressIdle(Host.FIRE);
        assertTrue(Host.reach(7, 0, 5000));
        // the game menu greets with a notice first
        Host.pressIdle(Host.SOFT_RIGHT);
        Host.pressIdle(Host.RIGHT);
        Toolkit canvas = toSequencePrompt();
        // Label 7 is the "Menu" soft key during play; it reads 5 while the popup is up.
        assertEquals(7, ElementRegistry.softRightLabel);
        // the right soft key ("Menu") opens the pause popup; its No continues the game
        Host.press(Host.SOFT_RIGHT);
        assertTrue(Toolkit.paused);
        assertEquals(5, ElementRegistry.softRightLabel);
        Host.press(Host.SOFT_RIGHT);
        assertFalse(Toolkit.paused);
        assertEquals(8, canvas.currentState);
        // its Yes leaves to the game menu
        Host.press(Host.SOFT_RIGHT);
        assertTrue(Toolkit.paused);
        Host.press(Host.FIRE);
        assertTrue(Host.reach(7, 0, 5000));
        assertFalse(Toolkit.paused);
    }

    @Test
    public void suspendAndResumeKeepTheBoardAndItsClock() {
        Toolkit canvas = toSequencePrompt();
        // through the prompts to the board whose clock (slot 25) runs
        assertTrue(Host.reach(10, Host.FIRE, 30000));
        int clock = Toolkit.findSlot(25);
        UiElement board = ElementRegistry.elements[0];
        int before = Toolkit.slotCounters[clock];
        canvas.hideNotify();
        // hideNotify suspends the game into state 31.
        assertTrue(Host.reach(31, 0, 2000));
        assertTrue(Flags.suspended);
        assertEquals(67, ElementRegistry.softLeftLabel);
        int hidden = Toolkit.slotCounters[clock];
        // At most one clock tick may land between the reading and the suspend.
        assertTrue(hidden - before <= 1);
        Host.sleep(1500);
        // Over 1.5 s of suspend the clock does not move.
        assertEquals(hidden, Toolkit.slotCounters[clock]);
        canvas.showNotify();
        assertFalse(Flags.suspended);
        Host.press(Host.FIRE);
        assertTrue(Host.reach(10, 0, 2000));
        // the same board, not built again, with the clock where it stopped
        assertEquals(31, canvas.previousState);
        // The very same element object, so the board was not rebuilt.
        assertSame(board, ElementRegistry.elements[0]);
        assertTrue(Toolkit.slotCounters[clock] - hidden <= 1);
        assertEquals(7, ElementRegistry.softRightLabel);
        // Yes on the pause popup of this board leaves to the game menu, not on to the input (11)
        Host.press(Host.SOFT_RIGHT);
        assertTrue(Toolkit.paused);
        Host.press(Host.FIRE);
        assertTrue(Host.reach(7, 0, 5000));
    }
}
