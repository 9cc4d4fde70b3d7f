package unnamed;

import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

/**
 * Points form an open polyline; segment k joins point k to point k+1, and closing the shape needs
 * the last point to repeat the first.
 */
public final class Polygon
{
	public short pointCount;			// the number of points in the polygon
	public short points[] = new short[32];	// the points, each point is stored as two successive elements
									// the points are added to and read [0,pointCount * 2)

	public Polygon() {
		reset();
	}

	/**
	 * Capacity grows by 16 points per call, keeping the existing coordinates in place.
	 */
	private void grow() {
		short newPoints[] = new short[this.points.length + 32];
		System.arraycopy(this.points, 0, newPoints, 0, this.points.length);
		this.points = newPoints;
	}
	
	public final void addPoint(int x, int y)
	{
		// before adding the point, make sure there is enough space allocated for it
		// and if not grow the points array
		if ( pointCount == (points.length >> 1) ) {
			grow();
		}

		final int index = pointCount << 1;
		// make sure that we don't allow the same point to be added twice in a row
		if ( pointCount == 0 || x != points[index - 2] || y != points[index - 1] ) {
			// Coordinates are narrowed to short, so values outside -32768..32767 wrap.
			points[index] = (short) x;
			points[index + 1] = (short) y;
			
			// A repeated point is dropped without updating the bounding box, so a point repeated
			// in a row adds no zero-length segment.
			++pointCount;

			// keep track of the bounding box of all the points
			if ( x < minX ) {
				minX = (short) x;
			}
			if ( x > maxX ) {
				maxX = (short) x;
			}
			if ( y < minY ) {
				minY = (short) y;
			}
			if ( y > maxY ) {
				maxY = (short) y;
			}
		}
	}
	
	public final void reset() {
		pointCount = 0;

		// reset the bounding box
		minX = minY = (short) 32767;
		maxX = maxY = (short) -32768;
	}
	
	// Shoelace formula over consecutive points. The sign depends on the
	// winding direction of the points, so the absolute value is returned.
	public final int area() {
		int area = 0;

		// Only segments between consecutive points are summed; the closing term from the last
		// point back to the first is absent, so the polygon must repeat its first point at the
		// end.
		for ( int offset = 0, a = pointCount - 1; a > 0; --a )
		{
			area += points[offset] * points[offset + 3];
			area -= points[offset + 1] * points[offset + 2];
			offset += 2;
		}

		// only return positive areas, halved after the sign is dropped so both windings agree
		return ( ( area < 0 ) ? -area : area ) >> 1;
	}
	
	
	/**
	 * Edges are inclusive: a point on the rectangle border counts as inside.
	 */
	public static final boolean containsInRect(int testX, int testY, int r0x, int r0y, int r1x, int r1y)
	{
		// if the two corners passed in do not in fact make up
		// the top left and bottom right of the rectangle
		// then we must fix it and swap some points around
		int temp;
		if ( r0x > r1x )
		{
			temp = r0x;
			r0x = r1x;
			r1x = temp;
		}
		if ( r0y > r1y )
		{
			temp = r0y;
			r0y = r1y;
			r1y = temp;
		}
		
		if ( ( testX < r0x ) || ( testX > r1x ) || ( testY < r0y ) || ( testY > r1y ) )
			return false;
		
		return true;
	}
	
	// finds the segment lying under a single point
	public final short hitSegment(int x, int y)
	{
		// A zero-length phantom makes both phantomHoriz true and only rectangles containing (x,y)
		// match.
		return findSegment(x, y, x, y, 1);
	}
	
	// phantom segment method for finding the segment under the mouse

	public short crossX;		// where the phantom segment meets
	public short crossY;		// the segment that was found
	public short minX,minY;	// mins,maxes of all the points
	public short maxX,maxY;

	// returns the index of the first segment whose bounds overlap the phantom
	// segment (x0,y0)-(x1,y1), or -1 if there is none; with findOption 1 the
	// corners are normalized and the crossing point is stored
	public final short findSegment(int x0, int y0, int x1, int y1, final int findOption)
	{
		if ( pointCount == 0 )
			return -1;

		if ( findOption == 1 )
		{
			int temp;
			if ( x0 > x1 )
			{
				temp = x0;
				x0 = x1;
				x1 = temp;
			}
			if ( y0 > y1 )
			{
				temp = y0;
				y0 = y1;
				y1 = temp;
			}
		}
		// Compared after normalization, so a single point counts as horizontal.
		final boolean phantomHoriz = ((y0 == y1) ? true : false);

		short p0x = points[0], p0y = points[1];
		short p1x; 
		short p1y;
		boolean segHoriz;

		// p0 is reloaded from points[c] after c has advanced, so the swaps made on p0/p1 below do
		// not carry over to the next segment.
		for ( int c = 2, a = pointCount - 1; a > 0; --a, p0x = points[c], p0y = points[c + 1], c += 2 )
		{
			p1x = points[c];
			p1y = points[c + 1];
			
			// find the min and max for each rectangle
			short temp;
			if ( p0x > p1x )
			{
				temp = p0x;
				p0x = p1x;
				p1x = temp;
			}
			if ( p0y > p1y )
			{
				temp = p0y;
				p0y = p1y;
				p1y = temp;
			}
			// determine if this segment is horizontal
			segHoriz = ((p0y == p1y) ? true : false);
			
			// skip the segment unless its rectangle intersects the phantom rectangle
			if ( x0 > p1x || x1 < p0x || y0 > p1y || y1 < p0y )
				continue;
			
			if ( findOption == 1 )
			{
				if ( phantomHoriz != segHoriz)
				{
					if ( phantomHoriz )
					{
						// the phantom line is horizontal, while the actual line is vertical
						this.crossY = (short) y0;
						// After the swaps p0x is the segment's smaller x; for a vertical segment
						// both x values are equal.
						this.crossX = p0x;
					}
					else
					{
						// the phantom line is vertical while the actual line is horizontal
						this.crossX = (short) x0;
						this.crossY = p0y;
					}
				}
				else
				{
					if ( phantomHoriz )
					{
						// both are horizontal => phantom is on top of segment
						this.crossY = (short) y0;
						// Overlapping horizontals: the crossing is the segment's left end if the
						// phantom starts left of it, else the phantom's own start.
						this.crossX = (x0 < p0x) ? p0x : (short) x0;
					}
					else
					{
						this.crossX = (short) x0;
						this.crossY = (y0 < p0y) ? p0y : (short) y0;
					}
				}
			}
			// c was advanced past p1, so segment index is (c-2)/2; e.g. c=4 gives segment 1.
			return (short) ((c - 2) >> 1);
		}

		// none were found
		return -1;
	}
	
	// given an x,y value determine if the point is inside the polygon or on one
	// of its segments
	public final boolean containsPoint(final int cx, final int cy)
	{
		// iterate through the segments and count how many times a ray cast
		// from the point crosses them. If it is an odd number then the polygon
		// contains the point, if it is an even number it does not.
		int cross = 0;

		// Walks segments from last to first; with fewer than two points c is negative and the loop
		// is skipped.
		int c = (pointCount - 2) << 1;
		for ( short cx0,cy0,cx1,cy1; c >= 0; )
		{
			// get segment p0 and p1
			cx0 = this.points[c]; cy0 = this.points[++c]; ++c;
			cx1 = this.points[c]; cy1 = this.points[++c]; c -= 3;
			
			// if the point lies on the segment itself then it is contained
			if ( cx0 == cx1 )
			{
				// A segment with equal x is treated as vertical; any other is tested as
				// horizontal, so only axis-aligned polygons are handled exactly.
				if ( cx == cx0 && ((cy >= cy0 && cy <= cy1) || (cy >= cy1 && cy <= cy0)) )
					return true;
			}
			else
			{
				if ( cy == cy0 &&((cx >= cx0 && cx <= cx1) || (cx >= cx1 && cx <= cx0)) )
					return true;
			}

			// count the segment if it lies to the right of the point
			// and spans its y coordinate
			if ( cx < cx0 || cx < cx1 )
			{
				// Half-open in y so a ray through a shared vertex is counted once, not twice.
				if ( ( cy0 <= cy && cy1 > cy ) || ( cy0 > cy && cy1 <= cy ) )
					++cross;
			}

			// move onto the next point in the list
			c -= 2;
		}
		if ( (cross & 1) != 0)
		{
			return true;
		}
		return false;
	}
	
	// this will draw a set of line around the polygon
	public final void draw(final Graphics g)
	{
		// Draws open; the outline closes only if the last point equals the first.
		if ( pointCount < 2 ) return;
		// draw the lines around the polygon to show it's connectivity
		short p0x = this.points[0], p0y = this.points[1];

		for ( int c = 2, a = this.pointCount - 1; a > 0; --a )
		{
			g.drawLine(p0x, p0y, this.points[c], this.points[c + 1]);
			p0x = this.points[c];
			p0y = this.points[c + 1];
			c += 2;
		}
	}
	
	// adds an edge (seg, min, max) to an edge list
	// the edges are kept ordered by seg, so the later
	// elements are shifted up to make room for the new one
	private static void insertEdge(final short edges[], int edgeCount, int seg, int p0, int p1)
	{
		int remaining = edgeCount;
		int insert = 0;
		// Finds the first slot whose seg is not less than the new one, so equal keys keep
		// insertion order ahead of the new entry.
		while ( remaining > 0 && seg > edges[insert] )
		{
			// pass over this element
			--remaining;
			insert += 3;
		}

		// Shifts from the end backward so no element is overwritten before it is copied.
		int e = (edgeCount - 1) * 3;
		while ( remaining > 0 )
		{
			// copy this element one slot ahead
			edges[e + 3] = edges[e];
			edges[e + 4] = edges[e + 1];
			edges[e + 5] = edges[e + 2];
			// move back to the next element
			--remaining;
			e -= 3;
		}

		// we should now be able to enter this element
		edges[insert] = (short) seg;
		edges[insert + 1] = (short) Math.min(p0,p1);
		edges[insert + 2] = (short) Math.max(p0,p1);
	}
	
	/**
	 * Assumes an axis-aligned polygon whose edges alternate horizontal and vertical; each list is
	 * sized for half the segments.
	 */
	public final void fill(Graphics g, int drawX, int drawY, Image b, int bX, int bY)
	{
		// Fewer than three points enclose nothing.
		if ( pointCount < 3 ) return;
		int hEdges = 0;
		short yEdges[] = new short[((pointCount - 1) >> 1) * 3];	// edges for y lines
		int vEdges = 0;
		short xEdges[] = new short[((pointCount - 1) >> 1) * 3];	// edges for x lines

		// iterate over all of the points and determine which are x and which are y
		for ( int c = 0, a = pointCount - 1; a > 0; c += 2, --a )
		{
			// does it lie along an x or a y
			if ( points[c] == points[c + 2] )
			{
				insertEdge(xEdges, vEdges, points[c], points[c + 1], points[c + 3]);
				++vEdges;
			}
			else
			{
				insertEdge(yEdges, hEdges, points[c + 1], points[c], points[c + 2]);
				++hEdges;
			}
		}

		// need to remember the previous clip
		int clipx = g.getClipX();
		int clipy = g.getClipY();
		int clipw = g.getClipWidth();
		int cliph = g.getClipHeight();

		// go through all of the points that always lie along a horizontal
		// and fill between the points
		int x0=0,x1=0,	// the intersection points we find
			y0 = yEdges[0];
			
		// for each intersection fill between the pixels if they are inside the polygon
		for ( int e = 3, a = hEdges - 1, i = 0; a != 0; e += 3 )
		{
			final short y = yEdges[e];
			if ( y0 != y )
			{
				// start a new band between y0 and y
				i = 0;
				// find all of the intersections before adding them for consideration	
				for ( int x = 0, e0 = vEdges; e0 != 0; x += 3 )
				{
					// the edge must at least span the line
					if ( xEdges[x + 1] < y && xEdges[x + 2] > y0)
					{
						switch (i)
						{
						case 0:
							x0 = xEdges[x];
							break;
						case 1:
							x1 = xEdges[x];
							break;
						}
						++i;
						if ( i == 2 )
						{
							// we can now set this line of horizontal pixels to the correct color
							// if an image is found then draw the image instead of a color
							if ( b == null )
							{
								// The +1 sizes make the span inclusive of both edges, e.g. x0=2,
								// x1=5 fills width 4.
								g.fillRect(drawX + x0, drawY + y0, (x1 - x0) + 1, (y - y0) + 1);
							}
							else
							{
								// set the clip rectangle and blit the image into the clip rectangle
								g.setClip(drawX + x0, drawY + y0, (x1 - x0) + 1, (y - y0) + 1);
								// Anchor 0 places the image top-left at bX,bY; only the part
								// inside the clip is drawn.
								g.drawImage(b, bX, bY, 0);
							}
							i = 0;
						}
					}
					// move to the next x
					--e0;
				}
				y0 = y;
			}
			--a;
		}
		// The clip is only changed on the image path, so only then does it need restoring.
		if ( b != null )
		{
			// reset the graphics to the range
			g.setClip(clipx, clipy, clipw, cliph);
		}
	}
}
