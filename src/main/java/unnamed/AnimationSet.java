package unnamed;

import java.io.DataInputStream;
import java.io.IOException;
import java.io.InputStream;

/**
 * Animations over the frames of one SpriteSet. File layout, big-endian: animation count
 * (short), then for each animation its id, loopStart and frame count (shorts) and per frame the
 * frame number (short), offset x, offset y, anchor and duration (bytes).
 */
public final class AnimationSet
{
	public SpriteSet spriteSet;
	public Animation[] animations;

	public final AnimationSet load(String path, SpriteSet spriteSet) throws IOException
	{
		this.spriteSet = spriteSet;
		InputStream in;
		// A missing resource returns this with animations left as they were, without any error.
		if ((in = getClass().getResourceAsStream(path)) != null)
		{
			DataInputStream stream = new DataInputStream(in);
			animations = new Animation[stream.readShort()];
			for (int i = 0; i < animations.length; i++)
			{
				Animation animation = animations[i] = new Animation();
				animation.id = stream.readShort();
				animation.loopStart = stream.readShort();
				// Four shorts a frame, so a frame count of 3 gives 12 entries.
				short[] data = animation.data = new short[stream.readShort() << 2];
				for (int k = 0; k < data.length; k += 4)
				{
					// Frame numbers become indices, so frames outside a loaded range give -1.
					data[k] = (short)spriteSet.indexOfFrame(stream.readShort());
					data[k + 1] = stream.readByte();
					data[k + 2] = stream.readByte();
					// The anchor byte and then the duration byte, each read unsigned: 0x02 and
					// 0x05 give 0x0205.
					data[k + 3] = (short)(((stream.readByte() & 0xFF) << 8) | (stream.readByte() & 0xFF));
				}
			}
			stream.close();
		}
		return this;
	}

	/**
	 * Returns -1 when no animation has the id.
	 */
	public final int getAnimationIndex(int id)
	{
		int i = animations.length - 1;
		while (i >= 0 && animations[i].id != id)
			i--;
		return i;
	}

	public final void release()
	{
		animations = null;
		spriteSet = null;
	}
}
