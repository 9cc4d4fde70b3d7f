/*
 * Clears the last stage, 5-6, by forcing its goal, then checks that the ending text runs and that
 * the back key leads to the menu.
 */
package app;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;

import org.junit.BeforeClass;
import org.junit.Test;

import unnamed.GameCanvas;
import unnamed.GameScreen;

/** Clearing stage 5-6 leads to the ending, and the back key returns to the menu. */
public class EndingTest {
    @BeforeClass
    public static void startMidlet() throws Exception {
        Emulator.start();
    }

    @Test
    public void afterStage5_6TheEndingRunsAndReturnsToTheMenu() {
        GameScreen game = App.gameScreen;
        // newGame raises stagesUnlocked to at least 29 so the preview can reach stage index 29,
        // which is level 5, sub-level 6.
        Emulator.newGame(29);
        assertEquals(5, game.level);
        assertEquals(6, game.subLevel);
        game.progress = 100;
        Emulator.tick(1);
        // Presses SELECT until the time bonus has counted timeLeft down to 0, at most 300 times;
        // the next press brings phase 7 with the ending's lines loaded.
        for (int i = 0; i < 300 && game.timeLeft != 0; i++) {
            Emulator.press(Emulator.SELECT);
        }
        Emulator.press(Emulator.SELECT);
        Emulator.tick(3);
        assertEquals(7, game.phase);
        assertTrue(App.lineCount > 3);
        assertEquals("Well done!", App.lines[0]);
        Emulator.tick(101);
        Emulator.draw();
        // Enough ticks for the text's full height in pixels plus two lines and 300 more; the game
        // stays the scene until SOFT_RIGHT.
        Emulator.tick((App.lineCount + 2) * App.font.lineHeight + 300);
        Emulator.draw();
        assertSame(game, GameCanvas.instance.currentScene);
        Emulator.press(Emulator.SOFT_RIGHT);
        Emulator.tick(3);
        assertSame(App.menuScreen, GameCanvas.instance.currentScene);
        assertEquals(0, App.lineCount);
        assertEquals(36, App.stagesUnlocked);
    }
}
