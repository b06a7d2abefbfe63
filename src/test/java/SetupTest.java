import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import javax.microedition.lcdui.Image;
import javax.microedition.rms.RecordStore;
import org.junit.Test;

public class SetupTest {

    @Test
    public void firstRunLanguageAndSoundAreSavedLoadedAndKeptOverARestart() throws Exception {
        Host.start();
        assertTrue(Host.reach(1, 0, 5000));
        // a first run writes the default record: Spanish, sound on, language row focused
        assertEquals(1, Toolkit.languageIndex);
        assertEquals(1, Toolkit.soundLevel);
        assertTrue(Toolkit.languageFocused);
        // left and right wrap over EN, ES, FR
        Host.press(Host.LEFT);
        assertEquals(0, Toolkit.languageIndex);
        Host.press(Host.LEFT);
        assertEquals(2, Toolkit.languageIndex);
        Host.press(Host.RIGHT);
        assertEquals(0, Toolkit.languageIndex);
        // From 0, LEFT wraps to 2, so French is the language the fire further down saves.
        Host.press(Host.LEFT);
        // down moves to the sound row, where left and right switch the sound
        Host.press(Host.DOWN);
        assertFalse(Toolkit.languageFocused);
        Host.press(Host.RIGHT);
        assertEquals(0, Toolkit.soundLevel);
        // Switching the sound leaves the chosen language at 2.
        assertEquals(2, Toolkit.languageIndex);
        // each frame of the setup screen stands on its background with its header band, also the
        // second of two paints in a row, as the loop and the flush ask for them
        Image frame = Image.createImage(128, 160);
        Host.canvas.paint(frame.getGraphics());
        Host.canvas.paint(frame.getGraphics());
        int[] pixel = new int[2];
        // The first read puts pixel (2, 2) in slot 0, and the second puts pixel (64, 30) in slot
        // 1.
        frame.getRGB(pixel, 0, 1, 2, 2, 1, 1);
        frame.getRGB(pixel, 1, 1, 64, 30, 1, 1);
        // The mask drops the alpha byte so that only the colour is compared.
        assertEquals(0x24304A, pixel[0] & 0xFFFFFF);
        assertEquals(0x4BD8D0, pixel[1] & 0xFFFFFF);
        // up and back down, then fire on the sound row saves both and loads the French texts
        Host.press(Host.UP);
        assertTrue(Toolkit.languageFocused);
        Host.press(Host.DOWN);
        Host.press(Host.FIRE);
        assertTrue(Host.reach(2, 0, 2000));
        byte[] record = RecordStore.openRecordStore("AMA_MBJ", false).getRecord(1);
        // Bytes 16 to 19 hold 2 for French, low byte first.
        assertArrayEquals(new byte[] {2, 0, 0, 0}, java.util.Arrays.copyOfRange(record, 16, 20));
        // Byte 21 holds the sound setting, 0 for off.
        assertEquals(0, record[21]);
        // hidden during the loading: the main menu follows it at once, under the overlay
        Host.canvas.hideNotify();
        Host.canvas.showNotify();
        assertTrue(Host.reach(31, 0, 40000));
        assertEquals(5, Host.canvas.previousState);
        Host.press(Host.FIRE);
        assertTrue(Host.reach(5, 0, 2000));
        // Text ids 12 and 15 now come from the French set.
        assertEquals("Jouer", ResourceCache.getText(12));
        assertEquals("Quitter", ResourceCache.getText(15));

        // on the next start the statics begin with the first-run values and state 1 re-reads the record
        Toolkit.currentLanguage = 1;
        Toolkit.savedSoundLevel = 1;
        Toolkit.openRecordStore();
        assertEquals(2, Toolkit.currentLanguage);
        assertEquals(0, Toolkit.savedSoundLevel);
    }
}
