package unnamed;

import app.App;

/**
 * The player. It walks the border of the path and cuts into the part not yet claimed, leaving
 * its trail behind it; reaching the border again keeps the side that holds the boss.
 */
public final class Player
{
	/** Camera step in pixels a tick. */
	public static final int approachSpeed = 4;

	/** Lives left. */
	public byte lives;
	/** Item mode: 0 none, 1 fast, 2 shield, 3 monsters frozen. */
	public byte mode;
	/** Ticks left in the item mode. */
	public int modeTimer;
	/** true while the player stands on the border. */
	public boolean onBorder;
	/** true when the player moved this tick. */
	public boolean moving;
	/** On easy the cut goes on by itself in its last direction. */
	public boolean autoMode;
	/** Segment of the path the player stands on. */
	public int pathIndex;
	/** The trail from the border to the player. */
	public Polygon trail = new Polygon();

	private Polygon path;
	private int x, y;
	// direction of the trail's last segment
	private int dirX, dirY;
	/**
	 * Scratch space for transformBox, shared by every player. It holds the box's corners after
	 * each call.
	 */
	private static short[] bounds = new short[4];

	public final void setPath(Polygon path)
	{
		this.path = path;
	}

	public final short getX()
	{
		return (short)x;
	}

	public final short getY()
	{
		return (short)y;
	}

	public final void setAutoMode(boolean on)
	{
		autoMode = on;
	}

	/** Puts the player in the middle of the bottom border with no trail and no item mode. */
	public final void reset()
	{
		// Halfway across, rounded down: minX 0 and maxX 239 give 119.
		x = (path.minX + path.maxX) >> 1;
		y = path.maxY;
		pathIndex = path.hitSegment(x, y);
		trail.reset();
		onBorder = true;
		moving = false;
		mode = 0;
		// Auto mode is on only on easy, difficulty 0.
		setAutoMode(App.difficulty == 0);
		// Slot 0 of group 1 is the sprite that update moves to x, y.
		GameScreen.unitGroups[1].acquire(GameScreen.spriteBank, 0, 1, x, y, 0, 0);
	}

	public final void setMode(byte mode, int ticks)
	{
		// Mode 4 is an extra life and leaves the current mode as it is.
		if (mode == 4)
			App.gameScreen.livesText = new StringBuffer().append('x').append(++lives).toString();
		else
		{
			this.mode = mode;
			modeTimer = ticks;
		}
	}

	public final void onHit()
	{
		// The shield of mode 2 keeps the life.
		if (mode != 2)
			loseLife();
	}

	/** Loses a life: the trail is cleared and the player goes back to where it left the border. */
	public final void loseLife()
	{
		// With no lives left nothing changes, and no shield is given either.
		if (lives == 0)
			return;
		App.gameScreen.livesText = new StringBuffer().append('x').append(--lives).toString();
		if (!onBorder)
		{
			// The trail's first point is where the player left the border.
			x = trail.points[0];
			y = trail.points[1];
			trail.reset();
			onBorder = true;
			pathIndex = path.hitSegment(x, y);
		}
		// Two seconds of shield, so the same touch does not take the next life at once.
		setMode((byte)2, 40);
	}

	public final void update()
	{
		// The mode runs out when its ticks do, and this count goes on even at zero lives.
		if (mode != 0 && --modeTimer <= 0)
			mode = 0;
		moving = false;
		if (lives == 0)
			return;
		int keys = GameCanvas.instance.keyState;
		int dx = 0, dy = 0;
		// The first direction that matches wins, so a tick never moves diagonally.
		if ((keys & 0x404) != 0)
			dx = -1;
		else if ((keys & 0x808) != 0)
			dx = 1;
		else if ((keys & 0x101) != 0)
			dy = -1;
		else if ((keys & 0x202) != 0)
			dy = 1;
		else if (autoMode && !onBorder)
		{
			// With no key pressed, auto mode goes on in the trail's last direction.
			dx = dirX;
			dy = dirY;
		}
		// 2 pixels a tick, 1 while cutting on hard, twice as many in mode 1
		int steps = !onBorder && App.difficulty == 2 ? 1 : 2;
		if (mode == 1)
			steps <<= 1;
		// Stops at the first refused step, so a blocked or closing move ends the tick early.
		// moving is true if at least one pixel was taken.
		while ((dx != 0 || dy != 0) && steps-- > 0 && step(dx, dy))
			moving = true;
		GameScreen.unitGroups[1].setPosition(0, x, y);
		// Hits are tested at the new position and against the trail as it stands after the move.
		checkHits();
	}

	/** Moves one pixel; returns false when the way is shut or the cut was just closed. */
	private boolean step(int dx, int dy)
	{
		int nx = x + dx, ny = y + dy;
		// A point lying on any segment of the border counts as reaching it.
		boolean reachesBorder = path.hitSegment(nx, ny) != -1;
		if (onBorder)
		{
			if (!reachesBorder)
			{
				// The player may leave the border only into the inside of the path.
				if (!path.containsPoint(nx, ny))
					return false;
				// leaving the border starts the trail
				onBorder = false;
				trail.reset();
				// The trail starts with the border point and the first point inside.
				trail.addPoint(x, y);
				trail.addPoint(nx, ny);
			}
		}
		else
		{
			// the trail may not run over itself
			if (trail.hitSegment(nx, ny) != -1)
				return false;
			// Going straight on moves the trail's last point instead of adding one, so the trail
			// keeps only its corners.
			if (dx == dirX && dy == dirY)
			{
				// (pointCount << 1) - 2 is the x of the last point: 3 points give index 4.
				trail.points[(trail.pointCount << 1) - 2] = (short)nx;
				trail.points[(trail.pointCount << 1) - 1] = (short)ny;
			}
			else
				trail.addPoint(nx, ny);
		}
		x = nx;
		y = ny;
		dirX = dx;
		dirY = dy;
		// Reaching the border from the trail closes the cut. Returning false stops further steps,
		// so the rest of the tick works on the new path.
		if (reachesBorder && !onBorder)
		{
			cut();
			return false;
		}
		if (reachesBorder)
			pathIndex = path.hitSegment(x, y);
		return true;
	}

	/** Closes the trail: the path becomes the side that holds the boss, the other side is claimed. */
	private void cut()
	{
		// The border's last point repeats its first, so n counts its distinct corners.
		int n = path.pointCount - 1;
		int sx = trail.points[0], sy = trail.points[1];
		// i and j are the border segments where the trail starts and where it ends.
		int i = path.hitSegment(sx, sy), j = path.hitSegment(x, y);
		// the border's corners with the trail's two ends put in their place, s and e their indices
		int[] lx = new int[n + 2], ly = new int[n + 2];
		int m = 0, s = 0, e = 0;
		for (int k = 0; k < n; k++)
		{
			int vx = lx[m] = path.points[k << 1];
			int vy = ly[m++] = path.points[(k << 1) + 1];
			// When both ends lie on one segment, the end nearer its first corner goes first,
			// measured as x plus y distance. With the corner at 0, 0, an end at 10, 0 comes before
			// a start at 40, 0.
			boolean endFirst = k == j && Math.abs(x - vx) + Math.abs(y - vy) < Math.abs(sx - vx) + Math.abs(sy - vy);
			if (k == j && (k != i || endFirst))
			{
				e = m;
				lx[m] = x;
				ly[m++] = y;
			}
			if (k == i)
			{
				s = m;
				lx[m] = sx;
				ly[m++] = sy;
			}
			if (k == j && k == i && !endFirst)
			{
				e = m;
				lx[m] = x;
				ly[m++] = y;
			}
		}
		// The side walked forward is tried first. If the boss is not inside it, the other side is
		// kept.
		Polygon keep = side(lx, ly, m, s, e, 1);
		Sprite boss = GameScreen.unitGroups[3].sprites[App.gameScreen.monsters.bodyIndex];
		// Sprite positions are 24.8 fixed point, hence the >> 8.
		if (!keep.containsPoint(boss.x >> 8, boss.y >> 8))
			keep = side(lx, ly, m, s, e, -1);
		path.reset();
		for (int k = 0; k < keep.pointCount; k++)
			path.addPoint(keep.points[k << 1], keep.points[(k << 1) + 1]);
		GameScreen screen = App.gameScreen;
		int area = path.area();
		// Score is a tenth of the area claimed: 1200 square pixels give 120.
		screen.addScore((screen.pathArea - area) / 10);
		screen.pathArea = area;
		// the share only grows, and the key sequence's 100 stays
		screen.progress = Math.max(screen.progress, (screen.startArea - area) * 100 / screen.startArea);
		screen.progressText = new StringBuffer().append(screen.progress).append('%').toString();
		// bonus markers and the item in the claimed part are collected, minions there vanish
		for (int k = GameScreen.unitGroups[0].count - 1; k >= 0; k--)
		{
			Sprite unit = GameScreen.unitGroups[0].sprites[k];
			// Only shown sprites of kind 40 and up, left outside the new path, are collected.
			if (unit.state == 2 && unit.kind >= 40 && !path.containsPoint(unit.x >> 8, unit.y >> 8))
			{
				if (k == screen.itemIndex)
					screen.applyPendingItem(true);
				else
				{
					screen.addScore(500);
					GameScreen.unitGroups[0].setAnimation(k, GameScreen.animationBank, 20, 0, 0, 2);
				}
			}
		}
		for (int k = GameScreen.unitGroups[2].count - 1; k >= 0; k--)
		{
			Sprite unit = GameScreen.unitGroups[2].sprites[k];
			// Only kinds 12 and 21 of group 2 vanish, and each one lowers summonCount.
			if (unit.state != 0 && (unit.kind == 12 || unit.kind == 21) && !path.containsPoint(unit.x >> 8, unit.y >> 8))
			{
				GameScreen.unitGroups[2].setVelocity(k, 0, 0);
				GameScreen.unitGroups[2].setAnimation(k, GameScreen.animationBank, 20, 0, 0, 2);
				screen.monsters.summonCount--;
			}
		}
		trail.reset();
		onBorder = true;
		// Segments are numbered anew on the new path, so the index is looked up again.
		pathIndex = path.hitSegment(x, y);
		screen.updateTarget(true);
		screen.renderWorld(true, false);
	}

	/**
	 * The closed polygon of the trail and the border walked from its end back to its start, in
	 * the direction dir of the border's order, with corners alternating horizontal and vertical.
	 */
	private Polygon side(int[] lx, int[] ly, int m, int s, int e, int dir)
	{
		// Room for every trail point and every border corner, which bounds q.
		int[] cx = new int[trail.pointCount + m], cy = new int[trail.pointCount + m];
		int q = 0;
		for (int k = 0; k < trail.pointCount; k++)
		{
			cx[q] = trail.points[k << 1];
			cy[q++] = trail.points[(k << 1) + 1];
		}
		// Walks from the corner after e to the one before s, stepping by dir and wrapping at m.
		// The trail already holds both of its ends.
		for (int k = (e + dir + m) % m; k != s; k = (k + dir + m) % m)
		{
			cx[q] = lx[k];
			cy[q++] = ly[k];
		}
		// Repeated points and the middle one of three in a line are dropped, round and round
		// until a whole round drops none.
		for (int k = 0, left = q; left > 0 && q > 2; )
		{
			int a = (k + q - 1) % q, b = (k + 1) % q;
			// Drops a point whose x or y matches both neighbours, or one that equals the next
			// point.
			if ((cx[a] == cx[k] && cx[k] == cx[b]) || (cy[a] == cy[k] && cy[k] == cy[b]) || (cx[k] == cx[b] && cy[k] == cy[b]))
			{
				System.arraycopy(cx, k + 1, cx, k, q - k - 1);
				System.arraycopy(cy, k + 1, cy, k, q - k - 1);
				// Removing the last point wraps k to 0. Otherwise k now holds the point that
				// followed.
				if (k == --q)
					k = 0;
				// Any drop restarts the count, so the loop ends only after q points in a row are
				// kept.
				left = q;
			}
			else
			{
				k = (k + 1) % q;
				left--;
			}
		}
		Polygon polygon = new Polygon();
		for (int k = 0; k < q; k++)
			polygon.addPoint(cx[k], cy[k]);
		// The first point is repeated to close the polygon, as the border is.
		polygon.addPoint(cx[0], cy[0]);
		return polygon;
	}

	/** A boss, minion or shot whose box set 0 touches the player or its trail costs a life. */
	private void checkHits()
	{
		// Only groups 2 and 3 can hurt the player.
		for (int g = 2; g <= 3; g++)
		{
			SpriteManager group = GameScreen.unitGroups[g];
			for (int i = group.count - 1; i >= 0; i--)
			{
				Sprite unit = group.sprites[i];
				short[] boxes;
				// Only a shown sprite with a frame is tested. A frame without box set 0 cannot
				// hit.
				if (unit.state == 2 && unit.frame >= 0 && (boxes = unit.set.frames[unit.frame].collisionBoxes[0]) != null)
					for (int k = 0; k < boxes.length; k += 4)
					{
						SpriteSet.transformBox(boxes, k, (unit.x >> 8) + unit.offsetX, (unit.y >> 8) + unit.offsetY, unit.anchor, bounds);
						if (Polygon.containsInRect(x, y, bounds[0], bounds[1], bounds[2], bounds[3])
							|| trail.findSegment(bounds[0], bounds[1], bounds[2], bounds[3], 2) != -1)
						{
							onHit();
							// At most one hit a tick: the first touching box ends the check.
							return;
						}
					}
			}
		}
	}
}
