import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;

import org.junit.Test;

public class ResourcesTest {

    @Test(timeout = 90000)
    public void theLoadingReadsEverySectionAndEveryAnimationBuildsInEveryLanguage() {
        Host.start();
        Host.reach(1, 0, 5000);
        Host.press(Host.FIRE);
        Host.press(Host.FIRE);
        // the loading state reads the animations, every image, the texts and the sounds
        assertTrue(Host.reach(3, 0, 40000));
        for (int i = 0; i < 16; i++) {
            assertTrue("sound " + i, ResourceCache.backupChunks[i].length > 0);
        }
        for (int i = 0; i < 171; i++) {
            ResourceCache.loadImage(i, 0);
            assertNotNull("image " + i, ResourceCache.images[i]);
        }
        assertEquals(37, ResourceCache.usageBits.length);
        for (int language = 0; language < 3; language++) {
            Host.canvas.assetLoader.setMode(language);
            for (int i = 0; i < 99; i++) {
                assertTrue("text " + i + " in language " + language, ResourceCache.getText(i).length() > 0);
            }
            for (int anim = 0; anim < 44; anim++) {
                for (int frame = 0; frame < ResourceCache.getFrameCount(anim); frame++) {
                    UiElement[] parts = ResourceCache.getSprites(anim, frame);
                    for (int part = 0; part < parts.length; part++) {
                        assertNotNull("anim " + anim + " frame " + frame + " part " + part, parts[part]);
                    }
                }
            }
        }
    }
}
