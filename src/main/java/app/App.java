/*
 * Holds the game's shared state as static fields: settings, high scores, font, loaded texts and
 * helper routines used by the screens. startApp reads the sine table and font, launches
 * GameCanvas, builds both screens, loads the texts and saved settings, then shows the menu.
 * loadTextLines reads and word-wraps text resources. setLines and drawScrolling render centred,
 * vertically scrolling text through two off-screen images that swap roles after each change of
 * offset. showTutorial and drawTutorial show each tutorial popup once, tracked by a bitmask that
 * saveSettings stores.
 */
package app;

import java.io.DataInputStream;
import java.io.EOFException;
import java.io.IOException;
import java.io.InputStream;
import java.util.Random;
import java.util.Vector;

import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;
import javax.microedition.midlet.MIDlet;
import javax.microedition.midlet.MIDletStateChangeException;

import unnamed.BitmapFont;
import unnamed.GameCanvas;
import unnamed.GameScreen;
import unnamed.MenuScreen;

public class App extends MIDlet {
    public static boolean musicEnabled = true;
    public static boolean soundEnabled = true;

    public static byte difficulty = 0;
    public static byte newScoreRank = -1;
    public static int finalScore = 0;

    public static int[] highScores = new int[] { 50000, 20000, 5000 };
    /**
     * saveSettings copies exactly three bytes from each name, so every name must encode to at
     * least three bytes.
     */
    public static String[] highScoreNames = new String[] { "ses", "ses", "ses" };
    public static byte stagesUnlocked = 0;

    public static MenuScreen menuScreen;
    public static GameScreen gameScreen;

    public static BitmapFont font;

    public static String[] texts;

    public static Random random = new Random(System.currentTimeMillis());

    public static Object musicHandle = null;
    /**
     * Name of the track now playing, so playMusic can skip restarting it; stopMusic resets it to
     * null.
     */
    private static String currentMusic = null;

    public static boolean loading = false;

    /**
     * Filled with 450 entries by startApp from the /st resource.
     */
    public static short[] sinTable;

    public static short lineCount = 0;
    /**
     * Per-line x offsets that centre each line; setLines reuses the array and only replaces it
     * when it is too short.
     */
    public static short[] lineOffsets = null;
    public static String[] lines = null;

    public static int viewWidth, viewHeight;
    /**
     * Vertical offset the front buffer was last drawn for; setLines sets it to Integer.MAX_VALUE
     * so the next drawScrolling redraws the whole view.
     */
    public static int scrollY;

    public static Image bufferA = null;
    private static Graphics bufferGraphicsA = null;
    public static Image bufferB = null;
    private static Graphics bufferGraphicsB = null;

    public static boolean tutorialVisible = false;
    /**
     * Bitmask with one bit per tutorial id; saved and restored with the settings.
     */
    public static int tutorialsSeen = 0;
    public static String[] tutorialLines = null;

    /**
     * Does nothing while music is disabled, and leaves the current track playing if the same name
     * is asked for again.
     */
    public static final void playMusic(String musicName, int loops) {
        if (!musicEnabled) return;
        if (!musicName.equals(currentMusic)) {
            stopMusic();
            currentMusic = musicName;
            musicHandle = GameCanvas.instance.loadSound(musicName, "audio/midi");
            GameCanvas.instance.playSound(musicHandle, loops);
        }
    }

    public static final void stopMusic() {
        if (musicHandle != null) {
            // Clearing the name lets a later playMusic with the same name start the track again.
            currentMusic = null;
            GameCanvas.instance.stopSound(musicHandle);
            musicHandle = null;
        }
    }

    public static final void drawLoading(Graphics g) {
        int w = GameCanvas.instance.getWidth();
        int h = GameCanvas.instance.getHeight();
        g.setColor(0x352F81);
        g.fillRect(0, 0, w, h);
        App.font.drawString(g, "Loading", w >> 1, h >> 1, Graphics.HCENTER | Graphics.TOP);
    }

    public static int sign(int v) {
        if (v < 0) return -1;
        if (v > 0) return 1;
        return 0;
    }

    /**
     * Bounds may be given in either order: clamp(12, 10, 0) swaps them to 0..10 and returns 10.
     */
    public static int clamp(int v, int a, int b) {
        if (a > b) { int t = a; a = b; b = t; }
        if (v < a) v = a;
        if (v > b) v = b;
        return v;
    }
    
    /**
     * Moves v toward target by step without overshooting: approach(3, 10, 4) gives 7, and a second
     * call gives 10 rather than 11.
     */
    public static int approach(int v, int target, int step) {
        if (v != target) {
            if (v < target) {
                v += step;
                if (v > target) v = target;
            } else {
                v -= step;
                if (v < target) v = target;
            }
        }
        return v;
    }

    public static int randomBelow(int n) {
        // Masking clears the sign bit, so the result is 0..n-1; n must be positive.
        return (random.nextInt() & Integer.MAX_VALUE) % n;
    }

    public static int randomBetween(int a, int b) {
        // Both ends are inclusive: randomBetween(2, 5) takes the value modulo 4 and returns 2 to
        // 5.
        return a + (random.nextInt() & Integer.MAX_VALUE) % (b - a + 1);
    }

    /**
     * Record layout: byte 0 holds difficulty in bits 0-1, music in bit 2 and sound in bit 3. Byte
     * 1 is stagesUnlocked, then three 3-byte names at offsets 2, 5 and 8, then ints at 11, 15, 19
     * and 23. It must match saveSettings.
     */
    public static void loadSettings() {
        byte[][] records = GameCanvas.readRecords("PUZZMANIAC");
        // With no stored record, the defaults in the field initialisers stay in effect.
        if (records != null) {
            byte[] data = records[0];
            difficulty = (byte)(data[0] & 3);
            musicEnabled = (data[0] & 4) != 0;
            soundEnabled = (data[0] & 8) != 0;
            stagesUnlocked = data[1];
            highScoreNames[0] = new String(data, 2, 3);
            highScoreNames[1] = new String(data, 5, 3);
            highScoreNames[2] = new String(data, 8, 3);
            highScores[0] = GameCanvas.readInt(data, 11);
            highScores[1] = GameCanvas.readInt(data, 15);
            highScores[2] = GameCanvas.readInt(data, 19);
            tutorialsSeen = GameCanvas.readInt(data, 23);
        }
    }

    public static void saveSettings() {
        // 27 bytes: flags, stages, three 3-byte names and four ints.
        byte[] data = new byte[1 + 1 + 3 + 3 + 3 + 4 + 4 + 4 + 4];
        // Difficulty is stored unmasked here; loadSettings keeps only its low two bits.
        data[0] = difficulty;
        if (musicEnabled) data[0] |= 4;
        if (soundEnabled) data[0] |= 8;
        data[1] = stagesUnlocked;
        System.arraycopy(highScoreNames[0].getBytes(), 0, data, 2, 3);
        System.arraycopy(highScoreNames[1].getBytes(), 0, data, 5, 3);
        System.arraycopy(highScoreNames[2].getBytes(), 0, data, 8, 3);
        GameCanvas.writeInt(highScores[0], data, 11);
        GameCanvas.writeInt(highScores[1], data, 15);
        GameCanvas.writeInt(highScores[2], data, 19);
        GameCanvas.writeInt(tutorialsSeen, data, 23);
        GameCanvas.writeRecords("PUZZMANIAC", new byte[][] { data });
    }
    
    public void startApp() throws MIDletStateChangeException {
        // startApp can be called again after a pause, so setup only runs while no canvas exists.
        if (GameCanvas.instance == null) {
            try {
                // read the big-endian 16-bit table from the /st resource
                sinTable = new short[450];
                InputStream st = getClass().getResourceAsStream("/st");
                for (int i = 0; i < 450; i++) {
                    sinTable[i] = (short)(((st.read() & 0xff) << 8) | (st.read() & 0xff));
                }
                st.close();
                font = new BitmapFont("/fnt.f");
            } catch (Exception e) {
            }
            // Must come before anything that uses GameCanvas.instance, including loadTextLines
            // below.
            GameCanvas.launch(this);
            GameCanvas.instance.frameDelay = 50;
            menuScreen = new MenuScreen();
            gameScreen = new GameScreen();
            // A width of 0 splits lines only at newline characters.
            texts = loadTextLines("/texts.txt", null, 0);
            loadSettings();
            GameCanvas.instance.setScene(menuScreen);
        }
    }

    public void pauseApp() {
    }

    public void destroyApp(boolean unconditional) throws MIDletStateChangeException {
        // Asks the game loop to stop, then waits for its thread to end before the MIDlet is
        // destroyed.
        GameCanvas.instance.requestStop(false);
        try {
            if (GameCanvas.instance.thread.isAlive()) {
                GameCanvas.instance.thread.join();
            }
        } catch (Exception e) {
        }
    }

    /**
     * If the first byte is 0xFE, one more byte is skipped and the rest is read as two-byte chars;
     * otherwise every byte is one char, the first byte included. Returns null if the resource is
     * missing or a read fails other than at end of stream. Each pending line must fit in the
     * 256-char buffer.
     */
    public static String[] loadTextLines(String file, BitmapFont font, int maxWidth) {
        char[] buffer = new char[256];
        int pos = 0;
        Vector lineVec = new Vector();
        boolean doubleChars = false;
        boolean newLine = false;
        char ch;
        String[] result = null;
        int lastLineSize = 0;
        int lastSpace = -1;
        int len;
        DataInputStream in;
        InputStream inStream = GameCanvas.instance.getClass().getResourceAsStream(file);
        if (inStream != null) {
            in = new DataInputStream(inStream);
            try {
                len = in.readByte() & 0xff;
                if (len == 0xfe) {
                    len = in.readByte();
                    doubleChars = true;
                    ch = in.readChar();
                } else {
                    ch = (char)len;
                }
            } catch (Exception e) {
                // An empty or unreadable start is treated as a single space.
                ch = ' ';
            } 
            while (true) {
                try {
                    buffer[pos] = ch;
                    if ((ch == ' ') || (ch == '\n')) 
                        lastSpace = pos;
                    if (maxWidth != 0) {
                        len = font.charWidth(ch);
                    } else {
                        len = 0;
                    }
                    // With maxWidth 0, len and lastLineSize stay 0, so only a newline breaks a
                    // line.
                    newLine = (ch == '\n') || ((lastLineSize + len) > maxWidth);
                    if (newLine) {
                        // The line is cut at the last space or newline, so that char is dropped.
                        // If none was seen, a word too long for the line is cut where it
                        // overflows.
                        if (lastSpace < 0)
                            lastSpace = pos;
                        lineVec.addElement(new String(buffer, 0, lastSpace));
                        // Nothing follows the break when the cut is at the current char; otherwise
                        // the word after the last space moves to the buffer start.
                        if (maxWidth == 0 || lastSpace >= pos) {
                            pos = 0;
                            lastLineSize = 0;
                        } else {
                            lastLineSize = 0;
                            int k = 0;
                            lastSpace++;
                            // Example: buffer "ab cd", space at 2, the char at 5 overflows; "ab"
                            // is emitted, "cd" moves to 0..1, pos becomes 2 and lastLineSize is
                            // the width of "cd".
                            while (lastSpace < pos) {
                                buffer[k] = buffer[lastSpace];
                                lastLineSize += font.charWidth(buffer[k]);
                                k++;
                                lastSpace++;

                            }
                            pos = k;

                        }
                        lastSpace = -1;
                    } else {
                        pos++;
                        lastLineSize += len;
                    }
                    // a wrapped character is processed again on the next line
                    if (!newLine || ch == '\n') {
                        if (doubleChars) {
                            ch = in.readChar();
                        } else {
                            ch = (char)(in.readByte() & 0xff);
                        }
                    }
                } catch (EOFException e) {
                    // End of stream ends the text: whatever is buffered becomes the last line,
                    // even if empty.
                    lineVec.addElement(new String(buffer, 0, pos));
                    result = new String[lineVec.size()];
                    lineVec.copyInto(result);
                    break;
                } catch (IOException e) {
                    break;
                }
            }
            try {
                in.close();
            } catch (IOException e) {
            }
        }
        lineVec.removeAllElements();
        return result;
    }

    /**
     * Must be called before drawScrolling; each line's offset centres it within width w.
     */
    public static void setLines(String[] lines, int w, int h) {
        scrollY = Integer.MAX_VALUE;
        viewWidth = w;
        viewHeight = h;
        App.lines = lines;
        App.lineCount = (short)lines.length;
        if (lineOffsets == null || lineOffsets.length < lines.length) {
            lineOffsets = new short[lineCount];
        }
        for (int i = 0; i < lineCount; i++) {
            lineOffsets[i] = (short)((w - font.stringWidth(App.lines[i])) >> 1);
        }
    }

    /**
     * Dropping the buffers makes drawScrolling create new ones at the next view size.
     */
    public static void clearLines() {
        if (lineCount != 0) {
            for (int i = 0; i < lineCount; i++) {
                lines[i] = null;
            }
            lines = null;
            bufferA = bufferB = null;
            bufferGraphicsA = bufferGraphicsB = null;
            lineCount = 0;
        }
    }

    /**
     * sy is where the text top sits relative to the view, so line i is drawn at sy + i *
     * lineHeight. When sy changes, the old image is shifted by the change into the back buffer and
     * only the newly exposed strip is cleared and redrawn.
     */
    public static void drawScrolling(Graphics g, int x, int y, int sy, int bgColor) {
        int lineY;
        if (lineCount == 0) return;
        if (sy != scrollY) {
            // create both buffers on first use
            if (bufferA == null) {
                bufferA = Image.createImage(viewWidth, viewHeight);
                bufferGraphicsA = bufferA.getGraphics();
                bufferB = Image.createImage(viewWidth, viewHeight);
                bufferGraphicsB = bufferB.getGraphics();
            }
            // blit leftover buffer A into buffer B
            int scrollDist = Math.min(Math.abs(scrollY - sy), viewHeight);
            int yTop;
            int yBottom;
            
            if (sy < scrollY) {
                yBottom = - sy + viewHeight - 1;
                yTop = yBottom - scrollDist + 1;
            } else {
                yTop = -sy;
                yBottom = yTop + scrollDist - 1; 
            }
            // Lines that only partly fall in the strip are drawn whole, repainting the same text
            // over pixels the shift already placed.
            int line0 = yTop / font.lineHeight;
            int line1 = yBottom / font.lineHeight;
            line0 = clamp(line0, 0, lineCount - 1);
            line1 = clamp(line1, 0, lineCount - 1);
            bufferGraphicsB.drawImage(bufferA,
                0, sy - scrollY, 0);
            scrollY = sy;
            // clear the newly exposed strip
            bufferGraphicsB.setColor(bgColor);
            bufferGraphicsB.fillRect(0, yTop + sy, viewWidth, yBottom - yTop + 1);
            // draw the lines that fall into the exposed strip
            lineY = sy + line0 * font.lineHeight;
            for (int i = line0; i <= line1; i++) {
                font.drawString(bufferGraphicsB, lines[i], lineOffsets[i], lineY, 0);
                lineY += font.lineHeight;
            }
            // swap the buffers
            Image tmpImage = bufferA;
            bufferA = bufferB;
            bufferB = tmpImage;
            Graphics tmpGraphics = bufferGraphicsA;
            bufferGraphicsA = bufferGraphicsB;
            bufferGraphicsB = tmpGraphics;
        }
        // Draw it
        g.drawImage(bufferA, x, y, 0);
    }

    /**
     * Each id is shown at most once, and never while another popup is open; ids must stay below 32
     * to fit the int mask. Wrapping at 151 keeps the text inside the 156-pixel box.
     */
    public static void showTutorial(int id) {
        if (tutorialVisible || ((tutorialsSeen & (1 << id)) != 0)) return;
        System.gc();
        tutorialLines = loadTextLines("/tut" + id, font, 151);
        tutorialsSeen |= (1 << id);
        // The game is paused here; hideTutorial only clears the visible flag.
        GameCanvas.instance.paused = true;
        tutorialVisible = true;
    }

    public static void hideTutorial() {
        tutorialVisible = false;
    }

    public static void drawTutorial(Graphics g) {
        if (tutorialVisible) {
            // Box height is the lines plus a 5-pixel margin above and below; the box is centred
            // vertically and the text is centred at x + 78, half the box width.
            int h = tutorialLines.length * font.lineHeight + 10;
            int x = 10;
            int y = (GameCanvas.instance.getHeight() - h) >> 1;
            g.setColor(0x0);
            g.fillRect(x, y, 156, h);
            g.setColor(0xffffff);
            g.drawRect(x, y, 156, h);
            y += 5;
            for (int i = 0; i < tutorialLines.length; i++) {
                font.drawString(g, tutorialLines[i], x + 78, y, Graphics.HCENTER);
                y += font.lineHeight;
            }
        } else if (tutorialLines != null) {
            for (int i = 0; i < tutorialLines.length; i++) {
                tutorialLines[i] = null;
            }
            tutorialLines = null;
        }
    }
}
