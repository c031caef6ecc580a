/*
 * Integer rectangle with an x,y corner and a width and height, used for clip areas. add and
 * intersect change this rectangle in place, while union and intersection return a new one.
 * Containment and overlap tests treat the right and bottom edges as exclusive.
 */
package com.tordetix.android.opengl;

public class GLRectangle
{
	public int x;
	public int y;
	public int width;
	public int height;

	public GLRectangle(int x, int y, int width, int height)
	{
		this.x = x;
		this.y = y;
		this.width = width;
		this.height = height;
	}

	/**
	 * In-place bounding box. (0,0,10,10) plus (5,5,10,10) becomes (0,0,15,15).
	 */
	public void add(GLRectangle rect)
	{
		int rx = x < rect.x ? x : rect.x;
		int ry = y < rect.y ? y : rect.y;
		int rx2 = (x + width) > (rect.x + rect.width)? (x + width) : (rect.x + rect.width);
		int ry2 = (y + height) > (rect.y + rect.height)? (y + height) : (rect.y + rect.height);
		x = rx;
		y = ry;
		width = rx2 - rx;
		height = ry2 - ry;
	}

	public boolean contains(int x, int y) {
		// The right and bottom edges are excluded. For a 10 wide rectangle at x 0, x 9 is inside
		// and x 10 is outside.
		return x >= this.x && y >= this.y && (x - this.x) < width && (y - this.y) < height;
	}

	public boolean contains(int x, int y, int width, int height) {
		return x >= this.x && y >= this.y && (x + width) <= (this.x + this.width) && (y + height) <= (this.y + this.height);
	}

	public boolean contains(GLRectangle rect) {
		return rect.x >= x && rect.y >= y
				&& (rect.x + rect.width) <= (x + width)
				&& (rect.y + rect.height) <= (y + height);
	}

	@Override
	public boolean equals(Object object) {
		if (object == this)
			return true;
		if (!(object instanceof GLRectangle))
			return false;
		GLRectangle r = (GLRectangle) object;
		return r.x == x && r.y == y && r.width == width && r.height == height;
	}

	@Override
	public int hashCode() {
		// Equal rectangles give equal XOR values, as equals requires.
		return x ^ y ^ width ^ height;
	}

	public void intersect(GLRectangle rect)
	{
		if (this == rect)
			return;
		int ra, rb;
		ra = x > rect.x ? x : rect.x;
		rb = (x + width) < (rect.x + rect.width) ? (x + width) : (rect.x + rect.width);
		// Without overlap, both the position and the size collapse to 0.
		x = rb < ra ? 0 : ra;
		width = rb < ra ? 0 : rb - ra;
		ra = y > rect.y ? y : rect.y;
		rb = (y + height) < (rect.y + rect.height) ? (y + height)
				: (rect.y + rect.height);
		y = rb < ra ? 0 : ra;
		height = rb < ra ? 0 : rb - ra;
	}

	/**
	 * Here rx2 and ry2 are the right and bottom edges, not sizes. Gives 0 size when the
	 * rectangles do not overlap.
	 */
	public GLRectangle intersection(GLRectangle rect)
	{
		if (this == rect)
			return new GLRectangle(x, y, width, height);
		int rx = x > rect.x ? x : rect.x;
		int ry = y > rect.y ? y : rect.y;
		int rx2 = (x + width) < (rect.x + rect.width) ? (x + width) : (rect.x + rect.width);
		int ry2 = (y + height) < (rect.y + rect.height) ? (y + height) : (rect.y + rect.height);
		return new GLRectangle((rx2 < rx) ? 0 : rx, (ry2 < ry) ? 0 : ry, (rx2 < rx) ? 0 : (rx2 - rx), (ry2 < ry) ? 0 : (ry2 - ry));
	}

	public boolean intersects(int x, int y, int width, int height) {
		// Edges that only touch do not count. (0,0,10,10) and (10,0,5,5) do not intersect.
		return (x < (this.x + this.width)) && (y < (this.y + this.height)) && ((x + width) > this.x) && ((y + height) > this.y); 
	}

	public boolean intersects(GLRectangle rect) {
		return rect == this || intersects(rect.x, rect.y, rect.width, rect.height);
	}

	public boolean isEmpty() {
		// Zero or negative sizes, such as those left by intersect, count as empty.
		return width <= 0 || height <= 0;
	}

	@Override
	public String toString()
	{
		return "Rectangle {" + x + ", " + y + ", " + width + ", " + height + "}";
	}

	public GLRectangle union(GLRectangle rect)
	{
		int rx = x < rect.x ? x : rect.x;
		int ry = y < rect.y ? y : rect.y;
		int rx2 = (x + width) > (rect.x + rect.width) ? (x + width) : (rect.x + rect.width);
		int ry2 = (y + height) > (rect.y + rect.height) ? (y + height) : (rect.y + rect.height);
		return new GLRectangle(rx, ry, rx2 - rx, ry2 - ry);
	}
}
