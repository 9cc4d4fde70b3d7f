/*
 * Walks the main menu's items one by one on a single MIDlet started for the whole class. The
 * @Before check demands the main list, state 2, with firstItem 0, so each test must leave through
 * the item's own way back: SOFT_RIGHT, SELECT or the options' last entry. The exit test saves
 * settings through item 7, overwrites every field it set, then reads them back with loadSettings
 * and deletes the record store.
 */
package app;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import javax.microedition.rms.RecordStore;

import org.junit.Before;
import org.junit.BeforeClass;
import org.junit.Test;

import unnamed.GameCanvas;
import unnamed.MenuScreen;

/** The main menu's items: options, high scores, gallery, help, about and exit. */
public class MenuTest {
    static MenuScreen menu;

    @BeforeClass
    public static void startMidlet() throws Exception {
        Emulator.start();
        menu = App.menuScreen;
    }

    @Before
    public void onTheMainList() {
        assertEquals(2, menu.state);
        assertEquals(0, menu.firstItem);
    }

    @Test
    public void optionsChangeAndShowTheirValues() {
        // Item 2 opens the options, whose entries sit at indices 9 to 13, with the selection
        // landing on 9, the music toggle.
        Emulator.select(2);
        assertEquals(9, menu.selectedItem);
        // Emulator.start switched music off, so the first press turns it on and the second off
        // again, leaving no music handle.
        Emulator.press(Emulator.SELECT);
        assertTrue(App.musicEnabled);
        Emulator.press(Emulator.SELECT);
        assertFalse(App.musicEnabled);
        assertNull(App.musicHandle);

        Emulator.select(10);
        assertFalse(App.soundEnabled);
        Emulator.press(Emulator.SELECT);
        assertTrue(App.soundEnabled);

        Emulator.select(11);
        assertEquals(1, App.difficulty);
        // Difficulty starts on 1 and two presses bring it to 0, so the option cycles 1, 2, 0.
        Emulator.press(Emulator.SELECT);
        Emulator.press(Emulator.SELECT);
        assertEquals(0, App.difficulty);
        Emulator.draw();

        // Set to 5 first so that item 12's reset to 0 can be seen.
        App.tutorialsSeen = 5;
        Emulator.select(12);
        assertEquals(0, App.tutorialsSeen);

        // Item 13 leaves the options with the selection back on item 2, in the state @Before
        // expects.
        Emulator.select(13);
        assertEquals(0, menu.firstItem);
        assertEquals(2, menu.selectedItem);
    }

    @Test
    public void highScoresShowTheTableUntilAKey() {
        Emulator.select(3);
        assertEquals(3, menu.state);
        Emulator.draw();
        Emulator.press(Emulator.SOFT_RIGHT);
        assertEquals(2, menu.state);
    }

    @Test
    public void galleryBrowsesTheStagesReachedAndOnePastThem() {
        // With stagesUnlocked 2 the gallery shows indices 0 to 2: LEFT from 0 wraps to 2 and RIGHT
        // from 2 wraps back to 0. Index 0 shows a six-frame sprite, index 2 a picture whose
        // loading frees the sprite's frames, and going back frees the picture.
        App.stagesUnlocked = 2;
        Emulator.select(4);
        assertEquals(8, menu.state);
        assertEquals(0, menu.previewIndex);
        Emulator.draw();
        assertEquals(6, menu.previewSprite.frames.length);
        Emulator.press(Emulator.LEFT);
        assertEquals(2, menu.previewIndex);
        Emulator.draw();
        assertNotNull(menu.previewImage);
        assertNull(menu.previewSprite.frames);
        Emulator.press(Emulator.RIGHT);
        assertEquals(0, menu.previewIndex);
        assertNull(menu.previewImage);
        // the 300-pixel picture pans on the shorter screen
        Emulator.hold(Emulator.DOWN, 100);
        assertEquals(GameCanvas.instance.getHeight() - 300, menu.previewY);
        Emulator.press(Emulator.SOFT_RIGHT);
        assertEquals(2, menu.state);
        App.stagesUnlocked = 0;
    }

    @Test
    public void helpScrollsWithTheKeysAndAboutScrollsByItself() {
        Emulator.select(5);
        assertEquals(4, menu.state);
        assertTrue(App.lineCount > 20);
        // Four hundred ticks of DOWN reach the end, where the last line sits on the screen's
        // bottom edge.
        Emulator.hold(Emulator.DOWN, 400);
        assertEquals(GameCanvas.instance.getHeight() - App.lineCount * App.font.lineHeight, menu.textScroll);
        Emulator.draw();
        Emulator.press(Emulator.SELECT);
        assertEquals(2, menu.state);
        assertEquals(0, App.lineCount);

        Emulator.select(6);
        assertEquals(5, menu.state);
        // it starts a screen below the top: the press itself took two ticks
        int start = GameCanvas.instance.getHeight() - 2;
        assertEquals(start, menu.textScroll);
        Emulator.tick(10);
        // Ten more ticks move the text up ten pixels, one a tick.
        assertEquals(start - 10, menu.textScroll);
        Emulator.draw();
        Emulator.press(Emulator.SOFT_RIGHT);
        assertEquals(2, menu.state);
    }

    @Test
    public void exitSavesTheSettingsThatTheNextStartLoads() throws Exception {
        App.difficulty = 2;
        App.soundEnabled = false;
        App.stagesUnlocked = 13;
        App.highScores[1] = 30000;
        App.highScoreNames[1] = "ABC";
        App.tutorialsSeen = 6;
        Emulator.select(7);
        App.difficulty = 0;
        App.soundEnabled = true;
        App.stagesUnlocked = 0;
        App.highScores[1] = 20000;
        App.highScoreNames[1] = "ses";
        App.tutorialsSeen = 0;
        App.loadSettings();
        assertEquals(2, App.difficulty);
        assertFalse(App.soundEnabled);
        assertEquals(13, App.stagesUnlocked);
        assertEquals(30000, App.highScores[1]);
        assertEquals("ABC", App.highScoreNames[1]);
        // The top score is never set here, so 50000 is what the table held before saving.
        assertEquals(50000, App.highScores[0]);
        assertEquals(6, App.tutorialsSeen);
        // saving and loading leave the record store closed, so it can be deleted
        RecordStore.deleteRecordStore("PUZZMANIAC");
    }
}
