package unnamed;

import javax.microedition.lcdui.Image;

/**
 * One picture of a SpriteSet, as read by SpriteSet.parseSprites. A reference frame shares the
 * image of another frame and shows the part at srcX, srcY.
 */
public final class Frame
{
	public short number;
	public short anchorX, anchorY;
	public boolean isReference;
	public short srcX, srcY;
	public short width, height;
	public Image image;
	public Image mirrorImage;
	// per box set, 4 shorts a box: x1, y1, x2, y2 relative to the anchor
	public short[][] collisionBoxes;
	// bit 0: a mirrored image follows
	public byte flags;
}
