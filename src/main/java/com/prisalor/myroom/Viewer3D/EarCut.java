/*
 * Splits a polygon outline into triangles by ear clipping. run orders the vertex indices
 * counter-clockwise by the sign of signedArea, then repeatedly cuts a corner that isEar accepts
 * and records its triangle, until three indices remain. All tests read the shared m_polygon rows,
 * and only the output becomes float points.
 */
package com.prisalor.myroom.Viewer3D;

import android.graphics.PointF;

import java.util.ArrayList;

/**
 * Triangulates a simple polygon by cutting ears. The polygon is given as n rows of {x, y} in
 * outline order, clockwise or counter-clockwise.
 */
public class EarCut {

	/**
	 * Held by reference, so edits to the rows before run change the result.
	 */
	private final double[][] m_polygon;

	public EarCut(double[][] polygon) {
		m_polygon = polygon;
	}

	/**
	 * Returns n - 2 triangles of three points each; fewer than three points give none.
	 */
	public PointF[][] run() {
		ArrayList<PointF[]> triangles = new ArrayList<PointF[]>();
		int n = m_polygon.length;
		if (n < 3)
			return new PointF[0][];

		// Work on vertex indices in counter-clockwise order.
		ArrayList<Integer> remaining = new ArrayList<Integer>();
		// Shoelace sign: the square (0,0), (1,0), (1,1), (0,1) gives +1 and keeps the index order.
		boolean counterClockwise = signedArea() >= 0;
		for (int i = 0; i < n; i++)
			remaining.add(counterClockwise ? i : n - 1 - i);

		while (remaining.size() > 3) {
			int m = remaining.size();
			int ear = -1;
			for (int i = 0; i < m && ear == -1; i++) {
				// Neighbours wrap around: with m = 5 and i = 0, the previous index is (0 + 4) % 5
				// = 4.
				if (isEar(remaining.get((i + m - 1) % m), remaining.get(i), remaining.get((i + 1) % m), remaining))
					ear = i;
			}
			// A degenerate outline (all remaining points on one line) has no ear; its first
			// vertex is cut anyway so the loop ends.
			if (ear == -1)
				ear = 0;
			triangles.add(triangle(remaining.get((ear + m - 1) % m), remaining.get(ear), remaining.get((ear + 1) % m)));
			// Each pass removes one index, so n points yield n - 3 triangles here plus the final
			// one.
			remaining.remove(ear);
		}
		triangles.add(triangle(remaining.get(0), remaining.get(1), remaining.get(2)));
		return triangles.toArray(new PointF[triangles.size()][]);
	}

	private double signedArea() {
		double area = 0;
		for (int i = 0, j = m_polygon.length - 1; i < m_polygon.length; j = i++)
			area += m_polygon[j][0] * m_polygon[i][1] - m_polygon[i][0] * m_polygon[j][1];
		return area / 2;
	}

	private double cross(int o, int a, int b) {
		return (m_polygon[a][0] - m_polygon[o][0]) * (m_polygon[b][1] - m_polygon[o][1])
				- (m_polygon[a][1] - m_polygon[o][1]) * (m_polygon[b][0] - m_polygon[o][0]);
	}

	// A convex corner b whose triangle a, b, c holds no other remaining vertex.
	private boolean isEar(int a, int b, int c, ArrayList<Integer> remaining) {
		if (cross(a, b, c) <= 0)
			return false;
		for (int p : remaining) {
			if (p == a || p == b || p == c || samePoint(p, a) || samePoint(p, b) || samePoint(p, c))
				continue;
			// >= 0 counts points on the ear's edges as inside, so a vertex touching the diagonal
			// also blocks the ear.
			if (cross(a, b, p) >= 0 && cross(b, c, p) >= 0 && cross(c, a, p) >= 0)
				return false;
		}
		return true;
	}

	private boolean samePoint(int p, int q) {
		return m_polygon[p][0] == m_polygon[q][0] && m_polygon[p][1] == m_polygon[q][1];
	}

	private PointF[] triangle(int a, int b, int c) {
		return new PointF[] { point(a), point(b), point(c) };
	}

	private PointF point(int i) {
		return new PointF((float) m_polygon[i][0], (float) m_polygon[i][1]);
	}
}
