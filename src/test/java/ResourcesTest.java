/*
 * Checks the loaded resources and the text layout after driving the host from its first screen
 * through loading into state 3. One test requires every sound, image, text and animation part to
 * be present in each of the three languages; the other lays out each text with the box, font and
 * substitution value it is shown with, and checks line widths and line count. setLanguage changes
 * the texts in ResourceCache that both tests read, so each test sets every language it checks
 * itself.
 */
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;

import org.junit.BeforeClass;
import org.junit.Test;

public class ResourcesTest {

    @BeforeClass
    public static void load() {
        Host.start();
        Host.reach(1, 0, 5000);
        // Two fire presses leave the first setup screens; the loading that follows can take up to
        // 40 seconds.
        Host.press(Host.FIRE);
        Host.press(Host.FIRE);
        // the loading state reads the animations, every image, the texts and the sounds
        assertTrue(Host.reach(3, 0, 40000));
    }

    @Test(timeout = 90000)
    public void theLoadingReadsEverySectionAndEveryAnimationBuildsInEveryLanguage() {
        for (int i = 0; i < 16; i++) {
            // Sixteen sounds must each hold data; the 171 images are then loaded one by one with
            // variant 0 before their presence is checked.
            assertTrue("sound " + i, ResourceCache.soundData[i].length > 0);
        }
        for (int i = 0; i < 171; i++) {
            ResourceCache.loadImage(i, 0);
            assertNotNull("image " + i, ResourceCache.images[i]);
        }
        assertEquals(37, ResourceCache.usageBits.length);
        for (int language = 0; language < 3; language++) {
            Host.canvas.assetLoader.setLanguage(language);
            for (int i = 0; i < 99; i++) {
                assertTrue("text " + i + " in language " + language, ResourceCache.getText(i).length() > 0);
            }
            for (int anim = 0; anim < 44; anim++) {
                // Every frame of all 44 animations is rebuilt in each language and must have no
                // missing part.
                for (int frame = 0; frame < ResourceCache.getFrameCount(anim); frame++) {
                    UiElement[] parts = ResourceCache.getSprites(anim, frame);
                    for (int part = 0; part < parts.length; part++) {
                        assertNotNull("anim " + anim + " frame " + frame + " part " + part, parts[part]);
                    }
                }
            }
        }
    }

    /**
     * Each text laid out by the program in the box that shows it (the narrowest where there are
     * several): no line wider than the box, no more lines than it holds unless it scrolls. A word
     * wider than its box hangs the layout, hence the timeout.
     */
    @Test(timeout = 20000)
    public void everyTextFitsTheBoxThatShowsItInEveryLanguage() {
        // Each row pairs a box with the ids of the texts shown in it; the narrowest box stands for
        // texts shown in several.
        Object[][] boxes = {
            // popups of slot 5, and the game-over lines
            {Toolkit.topRightTextRect, new int[] {37, 38, 39, 76, 80, 81, 82, 83, 84, 85}},
            // popups of slot 4, notices and prompts
            {Toolkit.topTextRect, new int[] {25, 26, 27, 28, 32, 33, 34, 35, 40, 41, 42, 43, 44, 45, 46, 47, 48,
                51, 52, 53, 54, 56, 58, 72, 73, 86, 87, 92, 95}},
            // game intros (slot 40) and tutorial pages
            {Toolkit.gameRect, new int[] {30, 31, 49, 50, 55, 61, 62, 63, 64, 65}},
            // the quit questions, the pause overlay
            {new Rect(19, 8, 113, 152), new int[] {23, 24}},
            {new Rect(20, 0, 118, 160), new int[] {68}},
        };
        // Text 86 is checked once per pair of texts 88, 89 and 90 joined by text 69, and text 92
        // once with all three.
        int[][] pairs = {{88, 89}, {89, 90}, {88, 90}};
        for (int language = 0; language < 3; language++) {
            Host.canvas.assetLoader.setLanguage(language);
            for (int b = 0; b < boxes.length; b++) {
                Rect box = (Rect) boxes[b][0];
                int[] ids = (int[]) boxes[b][1];
                for (int i = 0; i < ids.length; i++) {
                    String[] values = {null};
                    if (ids[i] == 27) {
                        // Text 27 is laid out once for each of the language names.
                        values = Toolkit.languageNames[language];
                    } else if (ids[i] == 86) {
                        values = new String[pairs.length];
                        for (int p = 0; p < pairs.length; p++) {
                            values[p] = ResourceCache.getText(pairs[p][0]) + " " + ResourceCache.getText(69) + " "
                                    + ResourceCache.getText(pairs[p][1]);
                        }
                    } else if (ids[i] == 92) {
                        values[0] = ResourceCache.getText(88) + ", " + ResourceCache.getText(89) + " "
                                + ResourceCache.getText(69) + " " + ResourceCache.getText(90);
                    }
                    for (int v = 0; v < values.length; v++) {
                        fits(box, 3, ids[i], values[v], "text " + ids[i] + " in language " + language);
                    }
                }
            }
            // the dialogs scroll; the menu rows are one line
            for (int id = 59; id <= 60; id++) {
                fits(new Rect(20, 20, 108, 20), 3, id, null, "dialog " + id + " in language " + language);
            }
            int[] rows = {12, 13, 14, 15, 16, 17, 18, 19, 20, 21, 22, 93, 94};
            for (int i = 0; i < rows.length; i++) {
                fits(new Rect(0, 0, 128, 10), 11, rows[i], null, "menu row " + rows[i] + " in language " + language);
            }
        }
    }

    /** A box of height 0 scrolls. */
    private static void fits(Rect box, int font, int id, String value, String where) {
        // The box is copied because laying out the text may change the element's bounds.
        UiElement text = new UiElement(new Rect(box));
        text.fontId = font;
        if (value != null) {
            // Every "%" in the text is replaced by the value before the layout.
            text.replaceFrom = "%";
            text.replaceTo = value;
        }
        text.setTextId(id);
        assertTrue(where, text.bounds.width() <= box.width());
        for (int k = 0; k < text.lines.length; k++) {
            String line = new String(text.lines[k]).trim();
            // Each trimmed line must carry no error marker and fit the box width in the given
            // font.
            assertTrue(where + ": " + line, line.indexOf("!ERROR") < 0 && Toolkit.getStringWidth(line, font) <= box.width());
        }
        // A line takes the font height plus that font's spacing; a box of height 0 skips the count
        // check, while a menu row 10 pixels high fails once its lines need more than that.
        int lineHeight = Toolkit.getFontHeight(font) + Toolkit.fontLineSpacings[font];
        assertFalse(where + " has " + text.lines.length + " lines", box.height() > 0 && text.lines.length * lineHeight > box.height());
    }
}
