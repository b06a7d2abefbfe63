import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import java.util.List;
import java.util.concurrent.CopyOnWriteArrayList;
import org.junit.Test;
import org.microemu.app.ui.Message;

public class MainMenuTest {

    @Test
    public void entriesCycleAndEachOneOpensItsScreen() {
        // the headless host answers platformRequest with an info message that names the URL
        final List<String> requests = new CopyOnWriteArrayList<String>();
        // Registered before the host starts so no message is missed.
        Message.addListener((level, title, text, error) -> requests.add(text));
        Toolkit canvas = Host.toMainMenu();
        // the descriptor has Link, so the menu has six entries; right turns back, left forward
        assertEquals(6, canvas.activeMenu.length);
        assertEquals(0, canvas.selectedItem);
        // RIGHT from entry 0 wraps to 5 and then counts down.
        int[] back = {5, 4, 3, 2, 1, 0};
        for (int slot : back) {
            Host.pressIdle(Host.RIGHT);
            assertEquals(slot, canvas.selectedItem);
        }
        // LEFT from 0 goes to 1, the quit entry.
        Host.pressIdle(Host.LEFT);
        assertEquals(1, canvas.selectedItem);

        // 1: the quit popup (Yes / No); No closes it
        Host.press(Host.FIRE);
        assertTrue(Toolkit.paused);
        // Text ids of the soft key labels: yes on the left, no on the right.
        assertEquals(4, ElementRegistry.softLeftLabel);
        assertEquals(5, ElementRegistry.softRightLabel);
        Host.press(Host.SOFT_RIGHT);
        assertFalse(Toolkit.paused);
        assertEquals(5, canvas.currentState);

        // 2: help, a scrolling text (up and down) that the soft key closes
        Host.pressIdle(Host.LEFT);
        Host.press(Host.FIRE);
        assertTrue(Host.reach(21, 0, 5000));
        assertEquals(59, Toolkit.scrollTextId);
        // The focused element is the scrolling content.
        UiElement content = ElementRegistry.elements[ElementRegistry.focusIndex];
        Host.press(Host.DOWN, 2);
        assertTrue(content.scrollPercent > 0);
        Host.press(Host.UP, 2);
        // Two UP presses undo two DOWN presses exactly, back to the top.
        assertEquals(0, content.scrollPercent);
        Host.press(Host.SOFT_RIGHT);
        assertTrue(Host.reach(5, 0, 5000));

        // 3: about, the same dialog with its own text
        Host.pressIdle(Host.LEFT);
        Host.press(Host.FIRE);
        assertTrue(Host.reach(21, 0, 5000));
        assertEquals(60, Toolkit.scrollTextId);
        Host.press(Host.SOFT_RIGHT);
        assertTrue(Host.reach(5, 0, 5000));

        // 4: the link state asks the phone to open the descriptor's Link, then the menu is back
        Host.pressIdle(Host.LEFT);
        assertEquals(4, canvas.selectedItem);
        Host.press(Host.FIRE);
        long end = System.currentTimeMillis() + 5000;
        // Waits for the return to the menu from state 35; end also bounds the wait below, 5 s for
        // both.
        while (!(canvas.currentState == 5 && canvas.previousState == 35) && System.currentTimeMillis() < end) {
            Host.sleep(10);
        }
        assertEquals(35, canvas.previousState);
        // The info message ends with the URL from the descriptor's Link.
        while (requests.stream().noneMatch(t -> t.endsWith(" http://localhost:8080/")) && System.currentTimeMillis() < end) {
            Host.sleep(10);
        }
        assertTrue(requests.toString(), requests.stream().anyMatch(t -> t.endsWith(" http://localhost:8080/")));

        // 5: options
        Host.pressIdle(Host.LEFT);
        Host.press(Host.FIRE);
        assertTrue(Host.reach(26, 0, 5000));
        Host.press(Host.SOFT_RIGHT);
        assertTrue(Host.reach(5, 0, 5000));

        // 0: the game menu
        Host.pressIdle(Host.LEFT);
        assertEquals(0, canvas.selectedItem);
        Host.press(Host.FIRE);
        assertTrue(Host.reach(7, 0, 5000));
    }
}
