/*
 * Keeps a fixed pool of sprites, each in state 0 (free), 1 (taken but neither updated nor drawn)
 * or 2 (moved, animated and drawn). Positions and velocities are fixed point with 8 fractional
 * bits: pixel values are shifted left by 8 on entry and right by 8 for drawing and aiming. update
 * moves every state-2 sprite by its velocity and steps its animation, and draw paints them in
 * index order.
 */
package unnamed;

import app.App;

import javax.microedition.lcdui.Graphics;

public final class SpriteManager
{
	public int count;
	public Sprite[] sprites;
	
	public SpriteManager(int count)
	{
		this.count = count;
		sprites = new Sprite[count];
		for(int i = 0; i < count; i++)
		{
			sprites[i] = new Sprite();
			sprites[i].state = 0;
		}
	}
	
	public final short acquireAnimated(AnimationSet animSet, int index, int sequence, int x, int y, int flip, int kind, int scale)
	{
		// Takes the slot with frame 0, then replaces that frame with the animation; a full pool
		// returns -1, which stays -1 as a short.
		index = acquire(animSet.spriteSet, index, 0, x, y, 0, kind);
		if(index != -1)
			setAnimation(index, animSet, sequence, flip, kind, scale);
		return (short)index;
	}
	
	public final int acquire(SpriteSet s, int index, int frame, int x, int y, int anchor, int kind)
	{
		// With -1, takes the first free slot or returns -1 if none is free; any other index is
		// reused whatever its state.
		if(index == -1)
		{
			for(index = 0; index < count && sprites[index].state != 0; index++) {}
			
			if (index >= count)
				index = -1;
		}
		if (index != -1)
		{
			Sprite sprite = sprites[index];
			// Frame -1 only reserves the slot in state 1.
			if(frame == -1)
			{
				sprite.state = 1;
				sprite.frame = -1;
			}
			else
			{
				sprite.state = 2;
				sprite.frame = (short)s.indexOfFrame(frame);
			}
			sprite.set = s;
			sprite.animation = null;
			sprite.offsetY = sprite.offsetX = 0;
			sprite.x = x << 8;
			sprite.y = y << 8;
			sprite.vy = 0;
			sprite.vx = 0;
			sprite.anchor = (byte)anchor;
			sprite.kind = (short)kind;
		}
		return index;
	}
	
	public final void reset()
	{
		for(int i = 0; i < count; i++)
			sprites[i].state = 0;
	}
	
	public final void setVelocity(int index, int vx, int vy)
	{
		sprites[index].vx = vx;
		sprites[index].vy = vy;
	}
	
	//moves with speed pixels per tick 
	
	public final void aimAt(int index, int x, int y, int speed)
	{
		// Zero distances are forced to 1 to avoid dividing by zero. For a sprite at (0,0), target
		// (10,5) and speed 2: vx = 512 * App.sign(10) and vy = (1280 / 10) * 2 = 256.
		int dx = x - (sprites[index].x >> 8);
		int dy = y - (sprites[index].y >> 8);
		if(dx == 0)
			dx = 1;
		if(dy == 0)
			dy = 1;
		//take the longest length on the screen and constrain it to speed
		if(Math.abs(dx) > Math.abs(dy))
		{
			sprites[index].vx = ((speed) << 8) * App.sign(dx);
			sprites[index].vy = ((dy << 8) / Math.abs(dx)) * speed; 
		}
		else
		{
			sprites[index].vx = ((dx << 8) / Math.abs(dy)) * speed;
			sprites[index].vy = ((speed) << 8) * App.sign(dy);
		}
	}
	
	public final void setPosition(int index, int x, int y)
	{
		sprites[index].x = x << 8;
		sprites[index].y = y << 8;
	}
	
	public final void setFrame(int index, int frame, int anchor, int kind)
	{
		// Keeps position and velocity but drops any animation and its offsets.
		sprites[index].state = 2;
		sprites[index].frame = (short)sprites[index].set.indexOfFrame(frame);
		sprites[index].anchor = (byte)anchor;
		sprites[index].kind = (short)kind;
		sprites[index].animation = null;
		sprites[index].offsetY = sprites[index].offsetX = 0;
	}
	
	public final Frame getFrame(int index)
	{
		return sprites[index].set.frames[sprites[index].frame];
	}

	public final void setAnimation(int index, AnimationSet animSet, int sequence, int flip, int kind, int scale)
	{
		// Bits 0 and 1 of flip mirror the frame; bits 16 and 32 select what happens at the end of
		// a non-looping animation, which update handles. scale multiplies each frame's duration.
		sprites[index].state = 2;
		sprites[index].set = animSet.spriteSet;
		sprites[index].animation = animSet.animations[animSet.getAnimationIndex(sequence)];
		sprites[index].flip = (byte)flip;
		sprites[index].kind = (short)kind;
		sprites[index].scale = (byte)scale;
		sprites[index].animFrame = 0;
		applyAnimationFrame(sprites[index]);
	}
	
	//each animation frame is 4 entries: frame, offset x, offset y, anchor (high byte) and duration (low byte)
	
	private static void applyAnimationFrame(Sprite S)
	{
		final int INDEX = S.animFrame << 2;
		
		S.frame = (short)S.animation.data[INDEX];
		// The stored anchor is XORed with the flip bits, and each offset is negated on a mirrored
		// axis.
		S.anchor = (byte)((0xFF & (S.animation.data[INDEX + 3] >> 8))  ^ (0x3 & S.flip));
		S.offsetX = (byte)S.animation.data[INDEX + 1];
		S.offsetY = (byte)S.animation.data[INDEX + 2];
		if ((S.flip & 1) != 0) S.offsetX = (byte)-S.offsetX;
		if ((S.flip & 2) != 0) S.offsetY = (byte)-S.offsetY;
		// For example, a duration of 10 with scale 2 gives 20 ticks, cut to a byte.
		S.timer = (byte)((0xFF & S.animation.data[INDEX + 3]) * S.scale);
	}
	
	public final void update()
	{
		for(int i = count - 1; i >= 0; i--)
		{
			if(sprites[i].state == 2)
			{
				final Sprite S = sprites[i];
				S.x += S.vx;
				S.y += S.vy;
				if (S.animation != null)
				{
					// A timer of -1 neither counts down nor reaches 0, so a held last frame stays
					// frozen.
					if (S.timer > 0)
						S.timer--;
					if (S.timer == 0)
					{
						S.animFrame++;
						// The number of frames is the data length divided by 4, so 12 entries make
						// 3 frames.
						if(S.animFrame >= S.animation.data.length >> 2)
						{
							if(S.animation.loopStart == -1)
							{
								// Flip bit 16 keeps the slot but hides it, bit 32 holds the last
								// frame, and otherwise the slot is freed.
								switch (S.flip & 0xF0)
								{
									case 16:
										S.state = 1;
										break;
									
									case 32:
										S.animFrame--;
										S.timer = -1;
										break;
										
									default:
										S.state = 0;
										break;
								}
								// Skips applyAnimationFrame, because animFrame is past the end or
								// its frame is already applied.
								continue;
							}
							else
								S.animFrame = S.animation.loopStart;
						}
						applyAnimationFrame(S);
					}
				}
			}
		}
	}
	
	public final void draw(Graphics g)
	{
		Sprite sprite;
		
		// Painting in ascending index order puts higher slots on top of lower ones.
		for(int i = 0; i < count; i++)
		{
			if((sprite = sprites[i]).state == 2)
				sprite.set.drawFrame(g, sprite.frame, (sprite.x >> 8) + sprite.offsetX, (sprite.y >> 8) + sprite.offsetY, sprite.anchor);
		}
	}
}
