package unnamed;

/**
 * One slot of a SpriteManager. state is 0 when free, 1 when kept but hidden and 2 when shown.
 * Positions and velocities are in 24.8 fixed point.
 */
public final class Sprite
{
	public byte state;
	// index into set.frames, or -1 for none
	public short frame;
	public SpriteSet set;
	public Animation animation;
	/**
	 * x >> 8 gives pixels, so 100 << 8 is pixel 100.
	 */
	public int x, y;
	public int vx, vy;
	// mirror bits drawn now
	public byte anchor;
	// what the sprite is to its caller: a bonus mark, an item, a minion, a shot, the chaser
	public short kind;
	// mirror bits kept by the animation, and in the high nibble what happens at its end
	public byte flip;
	// multiplier of each animation frame's duration
	public byte scale;
	public int animFrame;
	public byte timer;
	/**
	 * In pixels, added to x >> 8 and y >> 8 when boxes are placed.
	 */
	public byte offsetX, offsetY;
}
