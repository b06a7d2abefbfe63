import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import org.junit.Test;

public class StartTest {

    @Test
    public void startsThroughSetupLoadingLogoIntroAndBriefingToTheMainMenu() {
        Host.start();
        assertTrue(Host.reach(1, 0, 5000));
        Host.press(Host.FIRE);
        // A single fire keeps state 1; the second one starts the loading.
        assertEquals(1, Host.canvas.currentState);
        Host.press(Host.FIRE);
        assertTrue(Host.reach(2, 0, 2000));
        assertTrue(Host.reach(3, 0, 40000));
        // the logo leaves by itself when its timer raises flag 59
        assertTrue(Host.reach(28, 0, 5000));
        Host.press(Host.FIRE);
        assertTrue(Host.reach(4, 0, 5000));
        // the briefing stays until the right soft key lets its prompt run out
        assertTrue(Host.reach(5, Host.SOFT_RIGHT, 20000));
    }
}
