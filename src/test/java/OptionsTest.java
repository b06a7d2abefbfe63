import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import javax.microedition.rms.RecordStore;
import org.junit.Test;

public class OptionsTest {

    /**
     * Opens the existing store without creating it, so this fails if nothing was saved yet; record
     * 1 holds every saved byte checked below.
     */
    private static byte[] record() throws Exception {
        return RecordStore.openRecordStore("AMA_MBJ", false).getRecord(1);
    }

    /** Text id of the popup (slot 4) on screen. */
    private static int popup() {
        // Returns the text id of the first type-3 element in slot 4's layer, or -1 when no popup
        // is up.
        for (UiElement e : ElementRegistry.layers[Toolkit.findSlot(4)]) {
            if (e != null && e.type == 3) {
                return e.textId;
            }
        }
        return -1;
    }

    /** The layer of the board id holds elements, all of them visible. */
    private static boolean shown(int id) {
        UiElement[] layer = ElementRegistry.layers[Toolkit.findSlot(id)];
        for (UiElement e : layer) {
            if (e != null && !e.visible) {
                return false;
            }
        }
        // An empty layer counts as not shown, so a board that lost its elements fails here.
        return layer.length > 0;
    }

    @Test
    public void soundResetAndLanguageWithTheirCancels() throws Exception {
        Toolkit canvas = Host.toMainMenu();
        Host.pressIdle(Host.RIGHT);
        Host.pressIdle(Host.FIRE);
        // Right then fire on the main menu opens the options (state 26) on row 0, the sound.
        assertTrue(Host.reach(26, 0, 5000));
        assertEquals(0, canvas.selectedItem);

        // sound: fire edits, right switches it off, the right soft key cancels the edit
        Host.pressIdle(Host.FIRE);
        Host.pressIdle(Host.RIGHT);
        assertEquals(0, Toolkit.soundLevel);
        Host.pressIdle(Host.SOFT_RIGHT);
        // One update runs before the level is read back as 1.
        Host.tick();
        assertEquals(1, Toolkit.soundLevel);
        // fire again ends the edit and saves the new setting
        Host.pressIdle(Host.FIRE);
        Host.pressIdle(Host.RIGHT);
        Host.pressIdle(Host.FIRE);
        // Byte 21 of the record holds the sound level.
        assertEquals(0, record()[21]);

        // reset: No keeps the progress, Yes clears the saved scores and flags and shows a notice
        Toolkit.score = 1234;
        Toolkit.saveStats();
        Toolkit.saveFlags = 7;
        Toolkit.saveData();
        // Left steps down the rows: row 1 is the reset.
        Host.pressIdle(Host.LEFT);
        assertEquals(1, canvas.selectedItem);
        Host.pressIdle(Host.FIRE);
        assertTrue(Toolkit.paused);
        // The fire before it opened the question; the right soft key answers No.
        Host.pressIdle(Host.SOFT_RIGHT);
        assertFalse(Toolkit.paused);
        assertEquals(1234, Toolkit.savedScore);
        // The first fire opens the question again, the second answers Yes.
        Host.pressIdle(Host.FIRE);
        Host.pressIdle(Host.FIRE);
        assertTrue(Toolkit.paused);
        assertEquals(26, popup());
        byte[] saved = record();
        // Bytes 0 to 15 hold the saved scores and byte 20 the flags; Yes zeroes all of them.
        for (int i = 0; i < 16; i++) {
            assertEquals(0, saved[i]);
        }
        assertEquals(0, saved[20]);
        assertEquals(0, Toolkit.score);
        Host.pressIdle(Host.SOFT_RIGHT);
        assertFalse(Toolkit.paused);
        // the menu shows again and turns: the right key throws if its rows are gone
        assertTrue(shown(41) && shown(1));
        // Right wraps from row 1 back to row 0; the left after it returns to row 1.
        Host.pressIdle(Host.RIGHT);
        assertEquals(0, canvas.selectedItem);
        Host.pressIdle(Host.LEFT);

        // language: the cancel of its popup keeps Spanish, the confirm switches to French
        Host.pressIdle(Host.LEFT);
        assertEquals(2, canvas.selectedItem);
        Host.pressIdle(Host.FIRE);
        Host.pressIdle(Host.RIGHT);
        // The language in use is 1; right moves the pick to 2 before it is confirmed.
        assertEquals(2, Toolkit.languageIndex);
        // both arrows stand on the screen while the language is picked
        for (int i = 0; i < 2; i++) {
            assertTrue(ElementRegistry.elements[i].visible);
            // Each arrow lies inside the 128-pixel-wide screen.
            assertTrue(ElementRegistry.elements[i].bounds.left >= 0 && ElementRegistry.elements[i].bounds.right <= 128);
        }
        Host.pressIdle(Host.FIRE);
        assertTrue(Toolkit.paused);
        assertEquals(27, popup());
        // The cancel puts both the pick and the language in use back to 1.
        Host.pressIdle(Host.SOFT_RIGHT);
        assertEquals(1, Toolkit.languageIndex);
        assertEquals(1, Toolkit.currentLanguage);
        Host.pressIdle(Host.FIRE);
        Host.pressIdle(Host.RIGHT);
        Host.pressIdle(Host.FIRE);
        Host.pressIdle(Host.FIRE);
        // State 27 is the loading, reached within two seconds of the confirm.
        assertTrue(Host.reach(27, 0, 2000));
        // the loading reloads the 99 texts, one a tick
        assertTrue(Host.reach(26, 0, 20000));
        assertEquals(2, Toolkit.currentLanguage);
        // Byte 16 of the record holds the language.
        assertEquals(2, record()[16]);
        assertEquals("Langue", ResourceCache.getText(22));
        // the options open again with the notice that the language changed
        assertTrue(Toolkit.paused);
        // One idle pass lets the notice popup come up before its text is read.
        Host.idle();
        assertEquals(28, popup());
    }
}
