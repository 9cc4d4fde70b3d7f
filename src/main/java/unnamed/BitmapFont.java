package unnamed;

import java.io.DataInputStream;
import java.io.IOException;
import java.io.InputStream;

import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

/**
 * A font drawn from one picture. File layout, big-endian: line height and glyph count (shorts),
 * then for each glyph its character and 6 metrics (shorts): srcX, srcY, width, height, y offset
 * and advance; then the length (int) and bytes of the PNG picture. glyphIndex maps a character
 * to the offset of its metrics; a character the font lacks gets the first glyph.
 * Anchors: 1 centres, 2 right-aligns, 32 puts y at the bottom; otherwise x, y is the top left.
 */
public final class BitmapFont
{
	public int lineHeight;
	public Image image;
	/**
	 * Characters the file never sets stay at 0, which is the offset of the first glyph.
	 */
	public short[] glyphIndex = new short[256];
	public short[] metrics;
	// offsets of the glyphs laid over the next character for the marker characters
	public short acuteAccent, circumflexAccent, graveAccent, tildeAccent, diaeresisAccent;

	public BitmapFont(String path) throws IOException
	{
		InputStream in = getClass().getResourceAsStream(path);
		DataInputStream stream = new DataInputStream(in);
		lineHeight = stream.readShort();
		metrics = new short[stream.readShort() * 6];
		for (int k = 0; k < metrics.length; k += 6)
		{
			// Only the low byte of the character is kept, so characters 256 apart share a slot,
			// and a later glyph overwrites an earlier one.
			glyphIndex[stream.readShort() & 0xFF] = (short)k;
			for (int i = 0; i < 6; i++)
				metrics[k + i] = stream.readShort();
		}
		byte[] png = new byte[stream.readInt()];
		GameCanvas.readFully(stream, png, 0, png.length);
		stream.close();
		image = Image.createImage(png, 0, png.length);
		// If the font lacks one of these characters, its accent offset is 0, the first glyph.
		acuteAccent = glyphIndex[180];
		circumflexAccent = glyphIndex[94];
		graveAccent = glyphIndex[96];
		tildeAccent = glyphIndex[126];
		diaeresisAccent = glyphIndex[168];
	}

	public final int charWidth(char ch)
	{
		return metrics[glyphIndex[ch & 0xFF] + 5];
	}

	public final int stringWidth(String s)
	{
		int width = 0;
		for (int i = s.length() - 1; i >= 0; i--)
			width += charWidth(s.charAt(i));
		return width;
	}

	public final void drawChar(Graphics g, char ch, int x, int y, int anchor)
	{
		int glyph = glyphIndex[ch & 0xFF];
		int clipX = g.getClipX(), clipY = g.getClipY(), clipWidth = g.getClipWidth(), clipHeight = g.getClipHeight();
		// The clip is cut to the glyph's cell so only that part of the shared picture shows. The
		// caller's clip is restored right after the draw.
		g.clipRect(x, y + metrics[glyph + 4], metrics[glyph + 2], metrics[glyph + 3]);
		// Shifts the picture so that its pixel at srcX, srcY lands on x, at y plus the glyph's y
		// offset.
		g.drawImage(image, x - metrics[glyph], y + metrics[glyph + 4] - metrics[glyph + 1], 0);
		g.setClip(clipX, clipY, clipWidth, clipHeight);
	}

	public final void drawString(Graphics g, String s, int x, int y, int anchor)
	{
		if ((anchor & 1) != 0)
			x -= stringWidth(s) >> 1;
		else if ((anchor & 2) != 0)
			x -= stringWidth(s);
		if ((anchor & 32) != 0)
			y -= lineHeight;
		for (int i = 0; i < s.length(); i++)
		{
			drawChar(g, s.charAt(i), x, y, 0);
			x += charWidth(s.charAt(i));
		}
	}
}
