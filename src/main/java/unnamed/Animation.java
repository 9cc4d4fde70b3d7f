package unnamed;

/**
 * One animation of an AnimationSet. data holds 4 entries a frame: frame index, offset x, offset
 * y, and anchor (high byte) with duration (low byte).
 */
public final class Animation
{
	/**
	 * AnimationSet.getAnimationIndex searches from the end, so with duplicate ids the last one
	 * wins.
	 */
	public short id;
	public short[] data;
	// frame to go back to after the last one, or -1 to end
	public short loopStart;
}
