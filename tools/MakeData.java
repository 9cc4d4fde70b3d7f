/*
 * Generates the game's resource files: a sine table, a key map, a bitmap font, texts, flat-colour
 * PNGs, palette-indexed sprite sheets with animation sets, cover images with per-stage palettes,
 * bonus positions and short MIDI tunes. main calls each generator in turn. Each generator
 * assembles big-endian bytes in memory through DataOutputStream and hands them to write, which
 * stores them under OUT. Sprite frames go through Sheet, which gathers a shared palette and
 * compressed frames and emits its header only in Sheet.write, so every frame must be added first.
 * Pixel rows for sprites and covers share rows and zlib, and glyph pixels for the font and the
 * digit sprites share glyphImage and FONT.
 */
import java.awt.Color;
import java.awt.Font;
import java.awt.FontMetrics;
import java.awt.Graphics2D;
import java.awt.RenderingHints;
import java.awt.image.BufferedImage;
import java.io.ByteArrayOutputStream;
import java.io.DataOutputStream;
import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.util.ArrayList;
import java.util.List;
import java.util.zip.Deflater;

import javax.imageio.ImageIO;

/**
 * Writes the game's placeholder data files into src/main/resources: plain filled shapes in one
 * colour each, a font and digits drawn from a system font, the texts and short MIDI tunes.
 * Run from the project folder: java tools/MakeData.java
 */
public class MakeData {
    /**
     * Every file name is appended to this relative path, so the tool must run from the project
     * folder, and the trailing slash is needed because write concatenates directly.
     */
    static final String OUT = "src/main/resources/";
    /**
     * Shared by glyphImage and font(), so the font file's metrics, its glyph sheet and the digit
     * sprites in g.s all come from one face and size.
     */
    static final Font FONT = new Font(Font.SANS_SERIF, Font.BOLD, 10);

    public static void main(String[] args) throws IOException {
        // The folder is created first because FileOutputStream does not create missing
        // directories. The boolean result is ignored, so a folder that cannot be made surfaces
        // later as an IOException from write.
        new File(OUT).mkdirs();
        table();
        keymap();
        font();
        texts();
        pictures();
        menuSprites();
        gameSprites();
        for (int level = 1; level <= 5; level++) {
            monster(level);
            stageLayers(level);
            bonusMarkers(level);
        }
        // Frame 0 is the same full 176 by 300 rectangle that stageLayers writes as layer 0, with
        // one box set per frame.
        Sheet other = new Sheet(1);
        other.rect(0, 176, 300, 0, 0, 0x2E5E3A);
        other.write("t0.s");
        // A single oval frame whose anchor values equal half its width and its full height.
        Sheet end = new Sheet(1);
        end.oval(0, 160, 120, 80, 120, 0xC8A040);
        end.write("end.s");
        covers();
        music();
    }

    /**
     * Replaces any existing file of that name under OUT.
     */
    static void write(String name, byte[] data) throws IOException {
        FileOutputStream out = new FileOutputStream(OUT + name);
        out.write(data);
        out.close();
    }

    static void writeText(String name, String text) throws IOException {
        // ISO-8859-1 stores one byte per character. No newline is appended, so only the \n inside
        // the text separates entries.
        write(name, text.getBytes("ISO-8859-1"));
    }

    // sin(i degrees) x 256 for i = 0..449
    static void table() throws IOException {
        ByteArrayOutputStream bytes = new ByteArrayOutputStream();
        DataOutputStream out = new DataOutputStream(bytes);
        // 450 entries cover 0 to 449 degrees, so reading index i + 90 gives cos(i) for i up to
        // 359. For example, i = 30 gives 0.5 × 256 = 128, i = 90 gives 256 and i = 270 gives -256.
        // The file is 900 bytes.
        for (int i = 0; i < 450; i++) {
            out.writeShort((int) Math.round(Math.sin(Math.toRadians(i)) * 256));
        }
        write("st", bytes.toByteArray());
    }

    // up, down, left, right, fire, 3 unused, 2 8 4 6, 5, left soft, right soft, 1 3 7 9
    static void keymap() throws IOException {
        // 19 bytes, one per slot in the comment above, in the same order. Slots 5 to 7 are zero.
        write("keymap.bin", new byte[] { -1, -2, -3, -4, -5, 0, 0, 0, '2', '8', '4', '6', '5', -6, -7, '1', '3', '7', '9' });
    }

    static byte[] zlib(byte[] data) {
        // Without nowrap, Deflater emits the zlib header and Adler-32 trailer around the level-9
        // deflate stream.
        Deflater deflater = new Deflater(9);
        deflater.setInput(data);
        // finish() must come before the loop; otherwise finished() does not become true and the
        // loop does not end.
        deflater.finish();
        ByteArrayOutputStream out = new ByteArrayOutputStream();
        byte[] buffer = new byte[4096];
        while (!deflater.finished()) {
            // deflate returns how many bytes it put in buffer, so each pass appends exactly the
            // new output.
            out.write(buffer, 0, deflater.deflate(buffer));
        }
        return out.toByteArray();
    }

    // 8-bit palette indices, each row led by filter byte 0, compressed
    static byte[] rows(byte[] pixels, int w, int h) {
        // Each row takes w + 1 bytes, and the leading filter byte stays 0 from array
        // initialisation. For w = 3 and h = 2 the result before compression is
        // 0,p0,p1,p2,0,p3,p4,p5. pixels must hold at least w × h bytes.
        byte[] data = new byte[(w + 1) * h];
        for (int y = 0; y < h; y++) {
            System.arraycopy(pixels, y * w, data, y * (w + 1) + 1, w);
        }
        return zlib(data);
    }

    static BufferedImage glyphImage(char ch, int w, int h) {
        // ARGB starts fully transparent, so only pixels the glyph covers become opaque.
        BufferedImage image = new BufferedImage(w, h, BufferedImage.TYPE_INT_ARGB);
        Graphics2D g = image.createGraphics();
        // With text antialiasing off, glyph pixels are either opaque or untouched, which keeps the
        // alpha test in Sheet.glyph a plain on/off choice.
        g.setRenderingHint(RenderingHints.KEY_TEXT_ANTIALIASING, RenderingHints.VALUE_TEXT_ANTIALIAS_OFF);
        g.setFont(FONT);
        g.setColor(Color.WHITE);
        // The baseline sits at the ascent, so the glyph's top lines up with the image's top.
        // Anything wider than w or taller than h is clipped.
        g.drawString(String.valueOf(ch), 0, g.getFontMetrics().getAscent());
        g.dispose();
        return image;
    }

    // BitmapFont's layout: line height, glyph count, per glyph its char and 6 metrics, the PNG
    static void font() throws IOException {
        // The 1 by 1 image exists only to obtain a Graphics from which to read FontMetrics.
        FontMetrics metrics = glyphImage('A', 1, 1).createGraphics().getFontMetrics(FONT);
        int lineHeight = metrics.getAscent() + metrics.getDescent();
        List<Character> chars = new ArrayList<>();
        // Codes 32 to 126 give 95 glyphs; the two added below make 97.
        for (char ch = 32; ch < 127; ch++) {
            chars.add(ch);
        }
        chars.add((char) 168);
        chars.add((char) 180);
        // The sheet width is the sum of all advances, so glyphs sit side by side with no gap, and
        // x below marks each glyph's left edge.
        int width = 0;
        for (char ch : chars) {
            width += metrics.charWidth(ch);
        }
        BufferedImage sheet = new BufferedImage(width, lineHeight, BufferedImage.TYPE_INT_ARGB);
        Graphics2D g = sheet.createGraphics();
        ByteArrayOutputStream bytes = new ByteArrayOutputStream();
        DataOutputStream out = new DataOutputStream(bytes);
        // The stored line height is one more than the sheet's height.
        out.writeShort(lineHeight + 1);
        out.writeShort(chars.size());
        int x = 0;
        for (char ch : chars) {
            int advance = metrics.charWidth(ch);
            g.drawImage(glyphImage(ch, advance, lineHeight), x, 0, null);
            // Each glyph takes 7 shorts (14 bytes): code, x, y 0, width, height, 0, and advance +
            // 1. For example, a glyph of advance 7 at x 100 writes code, 100, 0, 7, lineHeight, 0,
            // 8.
            out.writeShort(ch);
            out.writeShort(x);
            out.writeShort(0);
            out.writeShort(advance);
            out.writeShort(lineHeight);
            out.writeShort(0);
            out.writeShort(advance + 1);
            x += advance;
        }
        g.dispose();
        ByteArrayOutputStream png = new ByteArrayOutputStream();
        ImageIO.write(sheet, "png", png);
        // The PNG is length-prefixed with an int so a reader can find where it ends within fnt.f.
        out.writeInt(png.size());
        png.writeTo(out);
        write("fnt.f", bytes.toByteArray());
    }

    static void texts() throws IOException {
        // Seventeen newline-separated entries with no trailing newline. The empty ones count as
        // entries too, so removing one shifts every later line.
        writeText("texts.txt", "Stage \n\nPaused\nThe boss hunts you!\nHurry up!\nGoal \nGame over\nPress a key\n\n\n"
                + "Enter your name\nPicture \nStage clear!\nTime bonus \nHigh scores\nChoose a stage\nTime up!");
        writeText("menu.txt", "New game\nContinue\nOptions\nHigh scores\nGallery\nHelp\nAbout\nExit\n\n"
                + "Music: \nSound: \nDifficulty: \nReset tips\nBack\n\non\noff\neasy\nnormal\nhard");
        // 36 characters: A to Z, then 0 to 9.
        writeText("chname", "ABCDEFGHIJKLMNOPQRSTUVWXYZ0123456789");
        writeText("help.txt", "Claim the picture of each stage.\n\nWalk the border with the arrows or 2 4 6 8. "
                + "Step off it into the covered part to cut, and come back to the border to claim the side "
                + "the boss is not in.\n\nThe boss, its minions and its shots must not touch you or your trail: "
                + "each touch costs a life. The time running out costs one too.\n\nClaim the goal share before "
                + "the time is up. Bonus marks in a claimed part give points, and so do items:\n"
                + "speed, shield, frozen monsters and an extra life.\n\nKeep away from the runner on the border: "
                + "it brings the other picture, and the stage must be played again.\n\n"
                + "Right soft key: pause.");
        writeText("about.txt", "A game of cutting pictures\n\nFive levels of six stages\n\nMade with care\n\nThanks for playing");
        writeText("ending.txt", "Well done!\n\nAll five bosses are beaten\nand every picture is claimed.\n\n"
                + "Thanks for playing\n\nThe end");
        writeText("tut0", "The runner caught you: the other picture covers this stage, which must be played again.");
        writeText("tut1", "Easy: once off the border, you keep going by yourself until you turn or reach the border.");
        writeText("tut2", "Hard: you cut at half speed.");
        writeText("tut5", "An item! Claim the part it is in to get it.");
    }

    static void png(String name, int w, int h, int color) throws IOException {
        // TYPE_INT_RGB has no alpha, so these images are fully opaque.
        BufferedImage image = new BufferedImage(w, h, BufferedImage.TYPE_INT_RGB);
        Graphics2D g = image.createGraphics();
        g.setColor(new Color(color));
        g.fillRect(0, 0, w, h);
        g.dispose();
        ByteArrayOutputStream png = new ByteArrayOutputStream();
        ImageIO.write(image, "png", png);
        write(name, png.toByteArray());
    }

    // the splash picture and the figure that drops onto it
    static void pictures() throws IOException {
        png("m.png", 176, 160, 0x303060);
        png("p.png", 30, 40, 0xF0E0A0);
    }

    static void menuSprites() throws IOException {
        // With zero box sets, add writes no box lists for any frame, so rect's optional box
        // arguments are ignored here.
        Sheet s = new Sheet(0);
        s.oval(2, 150, 80, 75, 0, 0xE0A020);
        // Frames 11 and 12 differ only in anchor x (4 against 0), and frames 21 and 22 only in
        // anchor y.
        s.rect(11, 4, 10, 4, 5, 0xFFFF40);
        s.rect(12, 4, 10, 0, 5, 0xFFFF40);
        s.rect(21, 176, 2, 0, 0, 0x8080FF);
        s.rect(22, 176, 2, 0, 1, 0x8080FF);
        s.oval(100, 176, 110, 88, 110, 0x507040);
        s.write("menu.s");
    }

    static void gameSprites() throws IOException {
        // One box set per frame: frame 200 is the only one given a box, and every other frame
        // writes a box count of 0.
        Sheet s = new Sheet(1);
        s.oval(1, 7, 7, 3, 3, 0xFFFFFF);
        s.rect(20, 32, 32, 0, 0, 0x202020);
        s.oval(30, 6, 6, 3, 3, 0xFFFFC0);
        s.oval(31, 9, 9, 4, 4, 0xFFE080);
        s.oval(32, 12, 12, 6, 6, 0xFFC040);
        s.oval(33, 14, 14, 7, 7, 0xFF8020);
        s.oval(40, 9, 9, 4, 4, 0xFF3030);
        s.oval(41, 7, 7, 3, 3, 0xFF8080);
        s.rect(100, 176, 20, 88, 0, 0x1A1850);
        // Negative anchors are allowed; add writes them as signed shorts.
        s.rect(101, 54, 5, -20, -8, 0x40E040);
        for (int n = 102; n <= 105; n++) {
            s.rect(n, 3, 3, 0, 0, 0x58B2FF);
        }
        s.rect(106, 3, 9, 0, 4, 0xFFFFFF);
        s.rect(107, 9, 3, 4, 0, 0xFFFFFF);
        s.rect(109, 40, 20, 10, 0, 0x1A1850);
        s.rect(110, 31, 20, 0, 0, 0x1A1850);
        s.oval(111, 8, 8, 0, 0, 0xFFFFFF);
        s.oval(115, 10, 10, 5, 5, 0xFFFF00);
        for (int digit = 0; digit <= 9; digit++) {
            s.glyph(120 + digit, (char) ('0' + digit), 7, 11, 0xFFFFFF);
        }
        int[] itemColors = { 0x40C0FF, 0x40FF80, 0x80FFFF, 0xFF60C0 };
        for (int mode = 0; mode < 4; mode++) {
            s.oval(150 + mode, 12, 12, 6, 6, itemColors[mode]);
        }
        for (int n = 155; n <= 157; n++) {
            // The step is added to the low (blue) byte, giving 0xE0C000, 0xE0C030 and 0xE0C060 for
            // frames 155 to 157.
            s.rect(n, 10, 10, 5, 5, 0xE0C000 + (n - 155) * 0x30);
        }
        // The four values form one box, so its count byte is 1.
        s.oval(200, 6, 6, 3, 3, 0xC060FF, -3, -3, 3, 3);
        s.write("g.s");

        Anims a = new Anims();
        // Arguments are the animation id, the loop start, the ticks per frame and the sprite frame
        // numbers of g.s, in play order.
        a.add(20, -1, 2, 30, 31, 32);
        a.add(21, -1, 2, 32, 31, 30);
        a.add(22, -1, 2, 33, 32);
        a.add(40, -1, 2, 33, 30);
        a.add(41, -1, 2, 31, 30);
        a.add(50, 0, 2, 40, 41);
        a.write("g.a");
    }

    // Goblin King, Wizard, Necromancer, Demon Lord, Grimlock
    static final int[] BOSS_COLORS = { 0x40A040, 0x6060FF, 0x9040A0, 0xE03030, 0xA08040 };

    static void monster(int level) throws IOException {
        // level runs from 1 to 5; any other value throws ArrayIndexOutOfBoundsException.
        int color = BOSS_COLORS[level - 1];
        // Two box sets per frame: ovals given a box fill set 0 and leave set 1 empty.
        Sheet s = new Sheet(2);
        s.oval(1, 24, 24, 12, 12, color, -10, -10, 10, 10);
        s.oval(2, 24, 22, 12, 11, color, -10, -9, 10, 9);
        s.oval(3, 24, 24, 12, 12, 0xFF4040, -10, -10, 10, 10);
        s.oval(4, 26, 26, 13, 13, 0xFFFF80, -11, -11, 11, 11);
        // OR-ing 0x808080 sets the top bit of each channel, for example 0x40A040 becomes 0xC0A0C0.
        s.oval(210, 10, 10, 5, 5, color | 0x808080, -4, -4, 4, 4);
        s.oval(211, 10, 8, 5, 4, color | 0x808080, -4, -3, 4, 3);
        Anims a = new Anims();
        a.add(10, 0, 4, 1, 2);
        a.add(20, 0, 2, 3, 3, 3, 3);
        a.add(30, 0, 2, 4, 4, 4);
        a.add(300, 0, 3, 210, 211);
        a.add(301, 0, 3, 211, 210);
        // Level 2 matches no case and gets only the shared frames.
        switch (level) {
        case 1:
            s.rect(110, 12, 6, 6, 18, 0xFFD000);
            s.rect(120, 12, 6, 6, 18, 0xFF8000);
            s.oval(200, 4, 4, 2, 2, 0xA0A0A0);
            s.oval(201, 6, 6, 3, 3, 0xC0C0C0);
            s.oval(202, 8, 8, 4, 4, 0xE0E0E0);
            break;
        case 3:
            // frame is called directly because rect and oval can fill only the first box set. Here
            // set 0 is empty and the box goes into set 1.
            s.frame(105, 40, 16, 20, 8, 0x604080, false, new short[0], new short[] { -20, -8, 20, 8 });
            s.oval(106, 16, 10, 8, 20, 0xC0A0E0);
            s.oval(107, 16, 10, 8, 20, 0xFFA0FF);
            a.add(100, 0, 4, 106);
            break;
        case 4:
            s.rect(108, 40, 8, 20, 14, 0x802020);
            s.oval(220, 8, 8, 4, 4, 0xFF8000, -3, -3, 3, 3);
            s.oval(221, 8, 6, 4, 3, 0xFFC000, -3, -2, 3, 2);
            s.oval(222, 12, 12, 6, 6, 0xFFFF00);
            a.add(100, 0, 4, 108);
            a.add(200, 0, 2, 220, 221);
            a.add(201, -1, 2, 222);
            break;
        case 5:
            s.oval(230, 6, 10, 3, 5, 0xC0C0C0, -2, -4, 2, 4);
            s.oval(231, 6, 8, 3, 4, 0xE0E0E0, -2, -3, 2, 3);
            a.add(100, 0, 2, 230, 231);
            break;
        }
        s.write("e" + level + ".s");
        a.write("e" + level + ".a");
    }

    // picture layers of the six stages: the whole picture, then five shapes over it
    static final int[] LEVEL_COLORS = { 0x3A7A3A, 0x3A5A9A, 0x7A3A7A, 0x9A4A2A, 0x7A6A3A };

    static void stageLayers(int level) throws IOException {
        Sheet s = new Sheet(1);
        int color = LEVEL_COLORS[level - 1];
        // Layer 0 covers the full 176 by 300 area.
        s.rect(0, 176, 300, 0, 0, color);
        for (int layer = 1; layer <= 5; layer++) {
            // Sizes run from 40 to 80. For layer 1 the anchor is -(53 % 136) = -53 and -(97 % 260)
            // = -97. The colour sum can carry between channels: at level 1, layer 5 gives
            // 0x115D615, of which Sheet.write keeps only the low byte of each shift.
            int size = 30 + layer * 10;
            s.oval(layer, size, size, -((layer * 53) % (176 - size)), -((layer * 97) % (300 - size)),
                    0xFFFFFF - color + layer * 0x101010);
        }
        s.write("t" + level + ".s");
    }

    static void bonusMarkers(int level) throws IOException {
        ByteArrayOutputStream bytes = new ByteArrayOutputStream();
        DataOutputStream out = new DataOutputStream(bytes);
        // A count byte, then that many pairs of shorts.
        out.writeByte(3);
        for (int i = 0; i < 3; i++) {
            // For level 1 the pairs are (67, 47), (126, 137) and (69, 227). The first value stays
            // within 30 to 145 because of the modulo 116.
            out.writeShort(30 + ((level * 37 + i * 59) % 116));
            out.writeShort(40 + i * 90 + level * 7);
        }
        write("b" + level, bytes.toByteArray());
    }

    // cover pictures: a frame of index 0 round a panel of index 1, coloured by each stage's palette
    static void covers() throws IOException {
        // A 10-pixel border of index 0 surrounds a panel of index 1, so each palette below
        // supplies the border colour first and the panel colour second.
        int w = 176, h = 300;
        byte[] pixels = new byte[w * h];
        for (int y = 0; y < h; y++) {
            for (int x = 0; x < w; x++) {
                pixels[y * w + x] = (byte) (x >= 10 && x < w - 10 && y >= 10 && y < h - 10 ? 1 : 0);
            }
        }
        byte[] data = rows(pixels, w, h);
        ByteArrayOutputStream bytes = new ByteArrayOutputStream();
        DataOutputStream out = new DataOutputStream(bytes);
        out.writeShort(w);
        out.writeShort(h);
        out.writeInt(data.length);
        out.write(data);
        for (int level = 0; level <= 5; level++) {
            // The same image bytes go to 0b.i through 5b.i. Level 0 gets one palette file and
            // levels 1 to 5 get six each, so 31 palette files in all.
            write(level + "b.i", bytes.toByteArray());
            for (int stage = 1; stage <= (level == 0 ? 1 : 6); stage++) {
                // tone runs from 60 to 160. For level 2, stage 3: red 100, green 100 / 2 + 50 =
                // 100, blue 140, giving 0x64648C. Green peaks at 80 + 125 = 205, so it still fits
                // one byte.
                int tone = 40 + stage * 20;
                palette(level + "b." + stage, new int[] { 0x20 << 16 | 0x20 << 8 | 0x40, (tone << 16) | ((tone / 2 + level * 25) << 8) | 140 });
            }
        }
    }

    static void palette(String name, int[] colors) throws IOException {
        ByteArrayOutputStream bytes = new ByteArrayOutputStream();
        DataOutputStream out = new DataOutputStream(bytes);
        // Each palette file starts with the bytes FF FF, then a count byte and one RGB triplet per
        // colour. writeByte keeps the low 8 bits of each shift.
        out.writeShort(-1);
        out.writeByte(colors.length);
        for (int color : colors) {
            out.writeByte(color >> 16);
            out.writeByte(color >> 8);
            out.writeByte(color);
        }
        write(name, bytes.toByteArray());
    }

    // format 0 MIDI files of a few notes each
    static void music() throws IOException {
        tune("title", new int[] { 60, 64, 67, 72, 67, 64 });
        for (int level = 1; level <= 5; level++) {
            tune("play" + level, new int[] { 55 + level, 59 + level, 62 + level, 59 + level });
            tune("end" + level, new int[] { 67 + level, 64 + level, 60 + level });
        }
    }

    static void tune(String name, int[] notes) throws IOException {
        ByteArrayOutputStream track = new ByteArrayOutputStream();
        // Delta 0, then program change on channel 0 to program 0.
        track.write(new byte[] { 0, (byte) 0xC0, 0 });
        for (int note : notes) {
            // Each note is a note-on at velocity 96, then after a delta of 96 ticks a note-off.
            // With a division of 96 this is one quarter note. Delta times are variable-length
            // quantities, so a single byte holds only values below 128. Note numbers must stay
            // within 0 to 127; the highest used here is 72.
            track.write(new byte[] { 0, (byte) 0x90, (byte) note, 96, 96, (byte) 0x80, (byte) note, 0 });
        }
        // End-of-track meta event, required to close the track chunk.
        track.write(new byte[] { 0, (byte) 0xFF, 0x2F, 0 });
        ByteArrayOutputStream bytes = new ByteArrayOutputStream();
        DataOutputStream out = new DataOutputStream(bytes);
        out.writeBytes("MThd");
        out.writeInt(6);
        // Header fields: format 0, one track, 96 ticks per quarter note.
        out.writeShort(0);
        out.writeShort(1);
        out.writeShort(96);
        out.writeBytes("MTrk");
        out.writeInt(track.size());
        track.writeTo(out);
        write(name, bytes.toByteArray());
    }

    /** A .s sprite set in SpriteSet.parseSprites' layout, with one palette whose index 0 is clear. */
    static class Sheet {
        /**
         * Sets how many box lists add writes after each frame's pixels, whatever the caller
         * passes.
         */
        final int boxSets;
        /**
         * Index 0 is reserved in the constructor. A shape coloured 0x000000 therefore also maps to
         * index 0.
         */
        final List<Integer> colors = new ArrayList<>();
        final ByteArrayOutputStream frames = new ByteArrayOutputStream();
        final DataOutputStream out = new DataOutputStream(frames);
        /**
         * The number of frames added so far, written in the header by write.
         */
        int count;

        Sheet(int boxSets) {
            this.boxSets = boxSets;
            colors.add(0);
        }

        /**
         * Linear lookup that adds unseen colours at the end. Indices are stored as single bytes,
         * so a sheet holds at most 256 colours including index 0.
         */
        int colorIndex(int color) {
            if (!colors.contains(color)) {
                colors.add(color);
            }
            return colors.indexOf(color);
        }

        void rect(int number, int w, int h, int ax, int ay, int color, int... box) throws IOException {
            // The box varargs become a single short[], so frame always receives exactly one box
            // set. With no box arguments that set is empty and is written with count 0.
            frame(number, w, h, ax, ay, color, false, toShorts(box));
        }

        void oval(int number, int w, int h, int ax, int ay, int color, int... box) throws IOException {
            frame(number, w, h, ax, ay, color, true, toShorts(box));
        }

        static short[] toShorts(int[] box) {
            short[] shorts = new short[box.length];
            for (int i = 0; i < box.length; i++) {
                shorts[i] = (short) box[i];
            }
            return shorts;
        }

        void frame(int number, int w, int h, int ax, int ay, int color, boolean oval, short[]... boxes) throws IOException {
            byte index = (byte) colorIndex(color);
            byte[] pixels = new byte[w * h];
            for (int y = 0; y < h; y++) {
                for (int x = 0; x < w; x++) {
                    // Pixel centres are normalised to -0.5 to 0.5, and a pixel is inside the
                    // ellipse when dx² + dy² ≤ 0.25. In a 6 by 6 oval the corner pixel has dx = dy
                    // = -0.417, a sum of 0.347, so it stays 0 (clear).
                    double dx = (x + 0.5) / w - 0.5, dy = (y + 0.5) / h - 0.5;
                    if (!oval || dx * dx + dy * dy <= 0.25) {
                        pixels[y * w + x] = index;
                    }
                }
            }
            add(number, w, h, ax, ay, pixels, boxes);
        }

        void glyph(int number, char ch, int w, int h, int color) throws IOException {
            byte index = (byte) colorIndex(color);
            BufferedImage image = glyphImage(ch, w, h);
            byte[] pixels = new byte[w * h];
            for (int y = 0; y < h; y++) {
                for (int x = 0; x < w; x++) {
                    // Only the alpha byte is tested, so any pixel the glyph touched takes the
                    // single palette index.
                    if ((image.getRGB(x, y) >>> 24) != 0) {
                        pixels[y * w + x] = index;
                    }
                }
            }
            // The anchor is stored as (w, 0).
            add(number, w, h, w, 0, pixels);
        }

        /**
         * Per frame: number, anchor x and y, -1, a zero byte, width, height, the compressed
         * length, the data, then boxSets box lists, then two zero bytes. Sets beyond the boxes
         * given are written empty. Box arrays need lengths that are multiples of four, because the
         * count byte is length / 4 but every value is written.
         */
        void add(int number, int w, int h, int ax, int ay, byte[] pixels, short[]... boxes) throws IOException {
            byte[] data = rows(pixels, w, h);
            out.writeShort(number);
            out.writeShort(ax);
            out.writeShort(ay);
            out.writeShort(-1);
            out.writeByte(0);
            out.writeShort(w);
            out.writeShort(h);
            out.writeInt(data.length);
            out.write(data);
            for (int set = 0; set < boxSets; set++) {
                short[] box = set < boxes.length ? boxes[set] : new short[0];
                out.writeByte(box.length / 4);
                for (short v : box) {
                    out.writeShort(v);
                }
            }
            out.writeByte(0);
            out.writeByte(0);
            count++;
        }

        void write(String name) throws IOException {
            ByteArrayOutputStream bytes = new ByteArrayOutputStream();
            DataOutputStream file = new DataOutputStream(bytes);
            // The palette count byte is colors.size() - 1, yet every colour including index 0
            // follows it. This must run after the last add, since count and colors are read here.
            file.writeByte(4);
            file.writeByte(1);
            file.writeShort(count);
            file.writeByte(boxSets);
            file.writeByte(colors.size() - 1);
            for (int color : colors) {
                file.writeByte(color >> 16);
                file.writeByte(color >> 8);
                file.writeByte(color);
            }
            file.writeShort(0);
            frames.writeTo(file);
            MakeData.write(name, bytes.toByteArray());
        }
    }

    /** A .a animation set in AnimationSet's layout; every frame of one animation lasts ticks. */
    static class Anims {
        final ByteArrayOutputStream bytes = new ByteArrayOutputStream();
        final DataOutputStream out = new DataOutputStream(bytes);
        int count;

        /**
         * Each entry holds id, loop start, frame count, then 6 bytes per frame. For example,
         * add(20, -1, 2, 30, 31, 32) writes 6 + 3 × 6 = 24 bytes. ticks is cast to a byte.
         */
        void add(int id, int loopStart, int ticks, int... frames) throws IOException {
            out.writeShort(id);
            out.writeShort(loopStart);
            out.writeShort(frames.length);
            for (int frame : frames) {
                out.writeShort(frame);
                // offset x, offset y, anchor, duration
                out.write(new byte[] { 0, 0, 0, (byte) ticks });
            }
            count++;
        }

        void write(String name) throws IOException {
            ByteArrayOutputStream file = new ByteArrayOutputStream();
            // The file is the animation count followed by the entries, in the order they were
            // added.
            new DataOutputStream(file).writeShort(count);
            bytes.writeTo(file);
            MakeData.write(name, file.toByteArray());
        }
    }
}
