/*
 * Starts the MIDlet once for the class and checks the main menu it lands on, the wrap-round of the
 * menu selection and the width-limited wrapping of the help text. All tests share that one running
 * MIDlet and its menu state, so the wrap test hands the selection back on item 0, where it found
 * it.
 */
package app;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;

import javax.microedition.lcdui.Image;

import org.junit.BeforeClass;
import org.junit.Test;

import unnamed.GameCanvas;

/** The MIDlet starts in MicroEmulator and reaches the main menu. */
public class AppTest {
    @BeforeClass
    public static void startMidlet() throws Exception {
        // Besides reaching the menu, start sets a frame delay of an hour, so the game thread
        // sleeps and only Emulator.tick moves the game on.
        Emulator.start();
    }

    @Test
    public void startsAndReachesTheMenuWithItsItemsLoaded() {
        assertSame(App.menuScreen, GameCanvas.instance.currentScene);
        assertEquals(2, App.menuScreen.state);
        assertEquals("New game", App.menuScreen.menuItems[0]);
        assertEquals("hard", App.menuScreen.menuItems[19]);
        assertEquals("Press a key", App.texts[7]);
        assertEquals(8, App.menuScreen.visibleItems);
        // the selected item is written in the font's white on the menu's blue
        Image screen = Emulator.draw();
        // Counts pure white pixels, alpha masked off by Emulator.pixel, from row 120 to the
        // bottom; more than 100 of them is taken as the selected item's text.
        int white = 0;
        for (int x = 0; x < screen.getWidth(); x++) {
            for (int y = 120; y < screen.getHeight(); y++) {
                if (Emulator.pixel(screen, x, y) == 0xFFFFFF) {
                    white++;
                }
            }
        }
        assertTrue(white > 100);
    }

    @Test
    public void upAndDownWrapRoundAtBothEnds() {
        assertEquals(0, App.menuScreen.selectedItem);
        Emulator.press(Emulator.UP);
        // Each press takes two ticks; the ten more let the scroll reach its target, which the
        // check on scrollPos below relies on.
        Emulator.tick(10);
        assertEquals(7, App.menuScreen.selectedItem);
        Emulator.press(Emulator.DOWN);
        Emulator.tick(10);
        assertEquals(0, App.menuScreen.selectedItem);
        Emulator.press(Emulator.DOWN);
        Emulator.tick(10);
        assertEquals(1, App.menuScreen.selectedItem);
        assertEquals(App.menuScreen.scrollTarget, App.menuScreen.scrollPos);
        Emulator.press(Emulator.UP);
        Emulator.tick(10);
    }

    @Test
    public void longTextIsWrappedToTheWidthAtSpaces() {
        String[] lines = App.loadTextLines("/help.txt", App.font, 100);
        StringBuffer words = new StringBuffer();
        for (int i = 0; i < lines.length; i++) {
            assertTrue(lines[i], App.font.stringWidth(lines[i]) <= 100);
            words.append(lines[i].trim()).append(' ');
        }
        assertEquals("Claim the", lines[0]);
        // The empty fourth line adds an extra space when the lines are joined, which gives the two
        // spaces after "stage." in the expected text.
        assertEquals("", lines[3]);
        assertTrue(words.toString().startsWith("Claim the picture of each stage.  Walk the border with"));
    }
}
