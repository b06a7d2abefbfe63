import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import javax.microedition.rms.RecordStore;
import org.junit.Test;
import org.microemu.MIDletBridge;

public class ExitTest {

    @Test
    public void quitPopupConfirmSavesAndEndsTheMidlet() throws Exception {
        Toolkit canvas = Host.toMainMenu();
        // LEFT from entry 0 moves to entry 1, the quit entry.
        Host.pressIdle(Host.LEFT);
        assertEquals(1, canvas.selectedItem);
        Host.press(Host.FIRE);
        assertTrue(Toolkit.paused);
        // a score made in a game is saved on the way out
        Toolkit.score = 1234;
        // FIRE answers the open popup with yes.
        canvas.keyPressed(Host.FIRE);
        long end = System.currentTimeMillis() + 5000;
        // Polls for up to 5 s until the MIDlet is gone.
        while (MIDletBridge.getMIDletContext(CMIDlet.instance) != null && System.currentTimeMillis() < end) {
            Host.sleep(10);
        }
        // notifyDestroyed removed the MIDlet (the headless host does not exit the JVM)
        assertNull(MIDletBridge.getMIDletContext(CMIDlet.instance));
        assertTrue(ElementRegistry.quitConfirmed);
        byte[] record = RecordStore.openRecordStore("AMA_MBJ", false).getRecord(1);
        // The score is stored little-endian from byte 8 of record 1.
        assertEquals(1234, ResourceCache.readIntLE(record, 8));
        // the loop has ended: no more ticks
        java.lang.reflect.Field frameTime = Toolkit.class.getDeclaredField("frameTime");
        frameTime.setAccessible(true);
        long last = frameTime.getLong(null);
        Host.sleep(300);
        // frameTime unchanged after 300 ms means no tick ran.
        assertEquals(last, frameTime.getLong(null));
    }
}
