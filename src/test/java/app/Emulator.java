package app;

import javax.microedition.lcdui.Image;

import org.microemu.app.Headless;

import unnamed.GameCanvas;

/**
 * Starts the MIDlet in MicroEmulator's headless mode inside the test's JVM and lets a test drive
 * the game loop one tick at a time, press keys and draw the current scene.
 */
public final class Emulator {
    /**
     * Game keys use negative codes. Tests pass number keys as their characters.
     */
    public static final int UP = -1, DOWN = -2, LEFT = -3, RIGHT = -4, SELECT = -5, SOFT_LEFT = -6, SOFT_RIGHT = -7;

    /** Starts the MIDlet and brings it from the splash to the main menu. */
    public static void start() throws Exception {
        // This machine has no sound device; the music would only fail to open.
        App.musicEnabled = false;
        // Record stores are kept in memory, so each test JVM starts without saved settings.
        Headless.main(new String[] { "--usesystemclassloader", "--rms", "memory", "--quiet", "app.App" });
        // Waits at most 200 times 20 ms, four seconds, for the menu.
        for (int i = 0; i < 200 && (GameCanvas.instance == null || GameCanvas.instance.currentScene != App.menuScreen); i++) {
            Thread.sleep(20);
        }
        // The game thread then sleeps, and the test runs the ticks itself.
        GameCanvas.instance.frameDelay = 3600000L;
        // Gives the game thread time to enter its long sleep, so it no longer ticks alongside the
        // test.
        Thread.sleep(300);
        // Two presses bring the menu to its main list, state 2, where the tests begin.
        press(SELECT);
        press(SELECT);
    }

    /** Runs n ticks of the game loop, as GameCanvas.run does. */
    public static void tick(int n) {
        GameCanvas canvas = GameCanvas.instance;
        while (n-- > 0) {
            // A paused canvas or one with no scene skips the tick.
            if (!canvas.paused && canvas.currentScene != null) {
                canvas.currentScene.update();
            }
        }
    }

    /** Presses and releases a key with one tick between, then runs one more tick. */
    public static void press(int keyCode) {
        GameCanvas.instance.keyPressed(keyCode);
        // The key is held for one update so the scene sees it down.
        tick(1);
        GameCanvas.instance.keyReleased(keyCode);
        tick(1);
    }

    /** Holds a key down for n ticks. */
    public static void hold(int keyCode, int n) {
        GameCanvas.instance.keyPressed(keyCode);
        tick(n);
        GameCanvas.instance.keyReleased(keyCode);
    }

    /** Draws the current scene into an image of the screen's size. */
    public static Image draw() {
        Image image = Image.createImage(GameCanvas.instance.getWidth(), GameCanvas.instance.getHeight());
        GameCanvas.instance.currentScene.draw(image.getGraphics());
        return image;
    }

    /** Moves the menu's selection down to item and confirms it. */
    public static void select(int item) {
        while (App.menuScreen.selectedItem != item) {
            press(DOWN);
            // Ten ticks after each step let the menu settle before the next.
            tick(10);
        }
        press(SELECT);
    }

    /** From the main menu: a new game on the given stage index (0 is 1-1), in play. */
    public static void newGame(int stageIndex) {
        // Makes sure the stage can be chosen, keeping a higher unlock if there is one.
        App.stagesUnlocked = (byte) Math.max(App.stagesUnlocked, stageIndex);
        App.tutorialsSeen = -1;
        select(0);
        // RIGHT steps through the stage previews until the wanted one shows.
        while (App.menuScreen.previewIndex != stageIndex) {
            press(RIGHT);
        }
        press(SELECT);
        tick(5);
        press(SELECT);
    }

    public static int pixel(Image image, int x, int y) {
        int[] rgb = new int[1];
        image.getRGB(rgb, 0, 1, x, y, 1, 1);
        // Alpha is dropped so callers compare plain RGB, such as 0xFFFFFF.
        return rgb[0] & 0xFFFFFF;
    }
}
