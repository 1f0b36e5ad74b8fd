/*
 * Stateless static helpers used across the app: 2D geometry on the floor plane, where PointF.y
 * carries world z; a few 3D vector and GL helpers; bitmap loading and saving; and file deletion
 * and unpacking. Most line tests go through LineIntersection, which returns each line's crossing
 * parameter so callers can decide whether a crossing lies inside their segments. Distance tests
 * share distancePointToSegment and the 0.001 tolerance EPS. isQuadsIntersect2D builds convex hulls
 * and applies a separating-axis test to them.
 */
package com.prisalor.myroom.util;

import android.animation.TimeInterpolator;
import android.animation.ValueAnimator;
import android.app.Activity;
import android.app.ActivityManager;
import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Matrix;
import android.graphics.PointF;
import android.net.Uri;
import android.util.Log;
import android.widget.Toast;

import com.prisalor.myroom.ZipUtility;
import com.prisalor.myroom.Viewer3D.CompPoints;
import com.prisalor.myroom.Viewer3D.HoleInfo;
import com.prisalor.objloader.Number3d;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.nio.ByteBuffer;
import java.nio.ByteOrder;
import java.util.Arrays;
import java.util.Comparator;

import javax.microedition.khronos.opengles.GL10;

/**
 * Static helpers: geometry on the floor plane (PointF.y holds the z coordinate), small 3D and GL
 * helpers, and bitmap and file helpers.
 */
public class Utils
{
	/**
	 * Log tag for the getBitmapFromUri, availMem and unpackZipFile messages.
	 */
	private static final String TAG = "Utils";

	// Tolerance for points on lines, shared end points and axis-aligned lines (world units).
	private static final float EPS = 0.001f;

	// Line parameters this close to 0 or 1 count as an end point, not as an inner crossing.
	private static final double PARAM_EPS = 0.0001;

	// Largest distance from an edge that still touches it (as PlanView's edge magnet).
	private static final float EDGE_TOUCH_TOLERANCE = 20;

	// Longest side decodeFile returns.
	private static final int DECODE_MAX_SIDE = 1024;

	/**
	 * Orders points by y, then by x, with 0.001 tolerance; 0 means the same point.
	 */
	public static final Comparator<PointF> myPointFComp = new CompPoints();

	/**
	 * Orders holes along the wall by their ratio, as HoleInfo.compareTo does, so the left and
	 * right plane lists keep the same indices.
	 */
	public static final Comparator<HoleInfo> DoorInfoComparator = new Comparator<HoleInfo>() {
		@Override
		public int compare(HoleInfo h1, HoleInfo h2) {
			return h1.compareTo(h2);
		}
	};

	// GEOMETRY ON THE FLOOR PLANE

	public static float getDistance(PointF p1, PointF p2) {
		return getLength(p2.x - p1.x, p2.y - p1.y);
	}

	/**
	 * The squares are summed in double before the root, so large coordinates keep their precision;
	 * dx = 3, dy = 4 gives 5.
	 */
	public static float getLength(float dx, float dy) {
		return (float) Math.sqrt((double) dx * dx + (double) dy * dy);
	}

	/**
	 * Foot of the perpendicular from p on the infinite line through line[0] and line[1].
	 */
	public static PointF projPointToLine(PointF[] line, PointF p) {
		float dx = line[1].x - line[0].x;
		float dy = line[1].y - line[0].y;
		double len2 = (double) dx * dx + (double) dy * dy;
		// A zero-length line has no direction, so its single point is returned instead of dividing
		// by zero.
		if (len2 == 0)
			return new PointF(line[0].x, line[0].y);
		// t is p's position along the line in line lengths, not clamped because the line is
		// infinite: line (0,0)-(2,0) and p = (3,5) give t = 1.5 and the foot (3,0).
		double t = ((p.x - line[0].x) * (double) dx + (p.y - line[0].y) * (double) dy) / len2;
		return new PointF((float) (line[0].x + t * dx), (float) (line[0].y + t * dy));
	}

	/**
	 * Distance from p to the closest point of the segment, end points included.
	 */
	public static double distancePointToSegment(PointF[] segment, PointF p) {
		double dx = segment[1].x - segment[0].x;
		double dy = segment[1].y - segment[0].y;
		double len2 = dx * dx + dy * dy;
		double t = 0;
		if (len2 > 0)
			t = Math.max(0, Math.min(1, ((p.x - segment[0].x) * dx + (p.y - segment[0].y) * dy) / len2));
		return Math.hypot(segment[0].x + t * dx - p.x, segment[0].y + t * dy - p.y);
	}

	/**
	 * Distance from p to the infinite line, or to the segment when isSegment is true.
	 */
	public static double distancePointToLine(PointF[] line, PointF p, boolean isSegment) {
		if (isSegment)
			return distancePointToSegment(line, p);
		double dx = line[1].x - line[0].x;
		double dy = line[1].y - line[0].y;
		double len = Math.hypot(dx, dy);
		if (len == 0)
			return Math.hypot(p.x - line[0].x, p.y - line[0].y);
		// Cross product over length is the perpendicular distance: line (0,0)-(2,0) and p = (3,4)
		// give |2 * 4 - 0| / 2 = 4.
		return Math.abs(dx * (p.y - line[0].y) - dy * (p.x - line[0].x)) / len;
	}

	/**
	 * A line through p, perpendicular to line, as two points of the same spacing as line.
	 */
	public static PointF[] calcPerpendicular(PointF[] line, PointF p) {
		float dx = line[1].x - line[0].x;
		float dy = line[1].y - line[0].y;
		// (-dy, dx) is the direction turned 90 degrees counter-clockwise, so the second point is
		// one line length from p; a zero-length line gives two equal points.
		return new PointF[] { new PointF(p.x, p.y), new PointF(p.x - dy, p.y + dx) };
	}

	/**
	 * Crossing of the two infinite lines. Parallel lines give a point at (Float.MAX_VALUE,
	 * Float.MAX_VALUE), which is farther than any real crossing.
	 */
	public static PointF getLineCrossingPoint(PointF[] line1, PointF[] line2) {
		PointF point = new PointF();
		float[] t1 = new float[1], t2 = new float[1];
		// The crossing parameters are dropped because both lines are treated as infinite here.
		if (!LineIntersection(toArray(line1), toArray(line2), t1, t2, point))
			return new PointF(Float.MAX_VALUE, Float.MAX_VALUE);
		return point;
	}

	/**
	 * Direction angle of line1 minus that of line2, in radians.
	 */
	public static double angleBetween2Lines(PointF[] line1, PointF[] line2) {
		double angle1 = Math.atan2(line1[1].y - line1[0].y, line1[1].x - line1[0].x);
		double angle2 = Math.atan2(line2[1].y - line2[0].y, line2[1].x - line2[0].x);
		// The difference is not wrapped, so it ranges over (-2 PI, 2 PI); directions of 170 and
		// -170 degrees give 340 degrees.
		return angle1 - angle2;
	}

	public static double convertRadiansToDegress(double radians) {
		return Math.toDegrees(radians);
	}

	/**
	 * Signed angle in radians that turns v1 onto v2, in (-PI, PI]; positive turns from x toward
	 * y.
	 */
	public static float getAngle2D(float[] v1, float[] v2) {
		double cross = v1[0] * v2[1] - v1[1] * v2[0];
		double dot = v1[0] * v2[0] + v1[1] * v2[1];
		// atan2(cross, dot) needs no normalised input: v1 = (1,0) and v2 = (0,1) give cross 1 and
		// dot 0, so PI / 2.
		return (float) Math.atan2(cross, dot);
	}

	/**
	 * Rotates p in place by degrees: x' = x cos - y sin, y' = x sin + y cos.
	 */
	public static void rotate2d(PointF p, float degrees) {
		double rad = Math.toRadians(degrees);
		double cos = Math.cos(rad);
		double sin = Math.sin(rad);
		// Both results are computed from the old x and y before either is written; (1,0) turned by
		// 90 degrees gives (0,1) up to rounding.
		float x = (float) (p.x * cos - p.y * sin);
		float y = (float) (p.x * sin + p.y * cos);
		p.x = x;
		p.y = y;
	}

	/**
	 * WallLocation.getPointSide for a bare line: the sign tells the side of (pX, pZ), 0 is on the
	 * line.
	 */
	public static float getPointSide(float x1, float z1, float x2, float z2, float pX, float pZ) {
		// 2D cross product of the line direction and the vector to the point: line (0,0)-(1,0)
		// gives 1 for point (0,1) and -1 for (0,-1).
		return (x2 - x1) * (pZ - z1) - (z2 - z1) * (pX - x1);
	}

	/**
	 * True when both are positive or both are negative; 0 has no sign.
	 */
	public static boolean sameSign(float a, float b) {
		return (a > 0 && b > 0) || (a < 0 && b < 0);
	}

	public static boolean isPointOnSegment(PointF start, PointF end, PointF p) {
		return isPointOnSegment(start, end, p, EPS);
	}

	/**
	 * True when p lies within eps of the segment, end points included.
	 */
	public static boolean isPointOnSegment(PointF start, PointF end, PointF p, float eps) {
		return distancePointToSegment(new PointF[] { start, end }, p) <= eps;
	}

	/**
	 * On the segment and away from both end points.
	 */
	public static boolean isPointInsideSegment(PointF start, PointF end, PointF p) {
		// A point within 0.001 of either end counts as an end point, not as inside.
		return isPointOnSegment(start, end, p) && getDistance(start, p) > EPS && getDistance(end, p) > EPS;
	}

	/**
	 * True when segments a1-a2 and b1-b2 cross at a point inside both of them; the point is put
	 * into out. Touching at an end point or parallel segments do not count.
	 */
	public static boolean innerLinesIntersect(PointF a1, PointF a2, PointF b1, PointF b2, PointF out) {
		float[] t1 = new float[1], t2 = new float[1];
		PointF point = new PointF();
		float[][] l1 = { { a1.x, a1.y }, { a2.x, a2.y } };
		float[][] l2 = { { b1.x, b1.y }, { b2.x, b2.y } };
		// Parallel or zero-length lines have no single crossing, so they never count.
		if (!LineIntersection(l1, l2, t1, t2, point))
			return false;
		// PARAM_EPS trims both parameter ranges, so a crossing at t = 0.00005 counts as touching
		// an end; this bound scales with each segment's length, unlike EPS.
		if (t1[0] > PARAM_EPS && t1[0] < 1 - PARAM_EPS && t2[0] > PARAM_EPS && t2[0] < 1 - PARAM_EPS) {
			out.x = point.x;
			out.y = point.y;
			return true;
		}
		return false;
	}

	public static boolean innerSegmentsIntersect(PointF a1, PointF a2, PointF b1, PointF b2, PointF out) {
		return innerLinesIntersect(a1, a2, b1, b2, out);
	}

	/**
	 * Proper crossing of two segments; touching or a shared corner is not a crossing.
	 */
	public static boolean isLinesIntersect(PointF[] line1, PointF[] line2) {
		// The crossing point goes into a throwaway PointF because only the yes or no answer is
		// needed.
		return innerLinesIntersect(line1[0], line1[1], line2[0], line2[1], new PointF());
	}

	public static boolean isLinesParallel(PointF[] line1, PointF[] line2) {
		double dx1 = line1[1].x - line1[0].x, dy1 = line1[1].y - line1[0].y;
		double dx2 = line2[1].x - line2[0].x, dy2 = line2[1].y - line2[0].y;
		double len = Math.hypot(dx1, dy1) * Math.hypot(dx2, dy2);
		if (len == 0)
			return false;
		// |cross| / (|d1| |d2|) is the sine of the angle between the directions, so below 0.001
		// means under about 0.057 degrees; a zero-length line is never parallel.
		return Math.abs(dx1 * dy2 - dy1 * dx2) / len < EPS;
	}

	/**
	 * True when the segments share an end point.
	 */
	public static boolean isLinesHaveCommonEdges(PointF[] line1, PointF[] line2) {
		for (PointF p1 : line1) {
			for (PointF p2 : line2) {
				// Compared with myPointFComp, so end points within its 0.001 tolerance count as
				// the same corner.
				if (myPointFComp.compare(p1, p2) == 0)
					return true;
			}
		}
		return false;
	}

	/**
	 * Collinear segments that overlap by more than a point. A piece of a wall matches the wall; a
	 * segment that only touches it at an end does not.
	 */
	public static boolean isSegmentsCongruent(PointF[] segment1, PointF[] segment2) {
		float length = getDistance(segment1[0], segment1[1]);
		// A segment1 shorter than EPS has no usable direction for the projections below.
		if (length <= EPS)
			return false;
		// Both ends of segment2 must lie on segment1's infinite line, or the two cannot be
		// collinear.
		if (distancePointToLine(segment1, segment2[0], false) > EPS
				|| distancePointToLine(segment1, segment2[1], false) > EPS)
			return false;
		float dirX = (segment1[1].x - segment1[0].x) / length;
		float dirY = (segment1[1].y - segment1[0].y) / length;
		float t0 = (segment2[0].x - segment1[0].x) * dirX + (segment2[0].y - segment1[0].y) * dirY;
		float t1 = (segment2[1].x - segment1[0].x) * dirX + (segment2[1].y - segment1[0].y) * dirY;
		// t0 and t1 are segment2's ends measured along segment1 from its start; the overlap is the
		// shared part of [0, length] and their span. With length 10, a span from 8 to 15 overlaps
		// by 2, and one from 10 to 15 overlaps by 0 and fails.
		float overlap = Math.min(length, Math.max(t0, t1)) - Math.max(0, Math.min(t0, t1));
		return overlap > EPS;
	}

	public static boolean isLineHorizontal(PointF[] line) {
		// On the floor plane y is world z, so horizontal here means parallel to the x axis within
		// 0.001.
		return Math.abs(line[1].y - line[0].y) < EPS;
	}

	public static boolean isLineVertical(PointF[] line) {
		return Math.abs(line[1].x - line[0].x) < EPS;
	}

	/**
	 * True when (x, y) projects inside the edge and lies within the touch tolerance of it.
	 * distOut[0] gets the distance from the edge.
	 */
	public static boolean isEdgeTouched(PointF[] edge, float x, float y, float[] distOut) {
		float dx = edge[1].x - edge[0].x;
		float dy = edge[1].y - edge[0].y;
		double len2 = (double) dx * dx + (double) dy * dy;
		// A zero-length edge cannot be touched.
		if (len2 == 0)
			return false;
		double t = ((x - edge[0].x) * (double) dx + (y - edge[0].y) * (double) dy) / len2;
		// A point past either end is rejected even when close to that end, unlike
		// distancePointToSegment.
		if (t < 0 || t > 1)
			return false;
		float dist = (float) Math.hypot(edge[0].x + t * dx - x, edge[0].y + t * dy - y);
		// distOut is written only when the point projects inside the edge; the early returns leave
		// its old value.
		distOut[0] = dist;
		return dist < EDGE_TOUCH_TOLERANCE;
	}

	/**
	 * The box spanned by the two points, grown by tolerance on each side.
	 */
	public static boolean isPointInBoundingBox(PointF[] box, PointF p, int tolerance) {
		// EPS is added on top of tolerance, so tolerance 0 still accepts points up to 0.001
		// outside the box.
		float d = tolerance + EPS;
		return p.x >= Math.min(box[0].x, box[1].x) - d && p.x <= Math.max(box[0].x, box[1].x) + d
				&& p.y >= Math.min(box[0].y, box[1].y) - d && p.y <= Math.max(box[0].y, box[1].y) + d;
	}

	/**
	 * Ray casting: a point is inside when a ray from it crosses the outline an odd number of
	 * times.
	 */
	public static boolean isPointInPolygon(PointF p, PointF[] polygon) {
		boolean inside = false;
		for (int i = 0, j = polygon.length - 1; i < polygon.length; j = i++) {
			PointF a = polygon[i];
			PointF b = polygon[j];
			// The first test picks edges that straddle the horizontal through p, which also rules
			// out horizontal edges and so a zero divisor; the second asks whether the crossing
			// lies right of p. For the unit square and p = (0.5, 0.5) only the right edge at x = 1
			// counts, so p is inside.
			if ((a.y > p.y) != (b.y > p.y)
					&& p.x < (b.x - a.x) * (p.y - a.y) / (b.y - a.y) + a.x)
				inside = !inside;
		}
		return inside;
	}

	/**
	 * True when p (x, y, z) lies in the axis-aligned box of the vertices, grown by dx on every
	 * axis. For a point already on the quad's plane this is the quad itself.
	 */
	public static boolean isPointInRectangle(float[] p, float[][] vertices, double dx) {
		// Each axis is checked against the vertices' min and max on its own, so a tilted quad is
		// tested by its larger axis-aligned box.
		for (int axis = 0; axis < 3; axis++) {
			float min = Float.MAX_VALUE;
			float max = -Float.MAX_VALUE;
			for (float[] v : vertices) {
				min = Math.min(min, v[axis]);
				max = Math.max(max, v[axis]);
			}
			if (p[axis] < min - dx || p[axis] > max + dx)
				return false;
		}
		return true;
	}

	/**
	 * Distance in x-z from p to a quad given in strip order (outline 0, 1, 3, 2): 0 inside it, else
	 * the distance to its outline.
	 */
	public static float pointToPolygonDistance(PointF p, float[][] quad) {
		// Strip order 0, 1, 2, 3 zig-zags across the quad; reading 0, 1, 3, 2 walks its outline so
		// the polygon does not cross itself.
		int[] outline = { 0, 1, 3, 2 };
		PointF[] polygon = new PointF[outline.length];
		for (int i = 0; i < outline.length; i++)
			polygon[i] = new PointF(quad[outline[i]][0], quad[outline[i]][2]);
		if (isPointInPolygon(p, polygon))
			return 0;
		double min = Double.MAX_VALUE;
		for (int i = 0; i < outline.length; i++) {
			PointF[] edge = { polygon[i], polygon[(i + 1) % outline.length] };
			// Outside the quad the nearest point lies on one of its four edges, so the smallest
			// edge distance is the answer.
			min = Math.min(min, distancePointToSegment(edge, p));
		}
		return (float) min;
	}

	/**
	 * True when the convex hulls of the two point sets overlap; the order of the points does not
	 * matter. Shapes that only touch do not overlap.
	 */
	public static boolean isQuadsIntersect2D(PointF[] quad1, PointF[] quad2) {
		PointF[] hull1 = convexHull(quad1);
		PointF[] hull2 = convexHull(quad2);
		// Two convex shapes are disjoint exactly when some edge normal of either one separates
		// their projections, so the edges of both hulls are tried.
		return !hasSeparatingAxis(hull1, hull1, hull2) && !hasSeparatingAxis(hull2, hull1, hull2);
	}

	// Andrew's monotone chain, counter-clockwise, without repeated points.
	private static PointF[] convexHull(PointF[] points) {
		// Sorted on a clone, so the caller's array keeps its order.
		PointF[] p = points.clone();
		Arrays.sort(p, new Comparator<PointF>() {
			@Override
			public int compare(PointF a, PointF b) {
				return a.x != b.x ? Float.compare(a.x, b.x) : Float.compare(a.y, b.y);
			}
		});
		PointF[] hull = new PointF[2 * p.length];
		int k = 0;
		for (int i = 0; i < p.length; i++) {
			// Lower chain: a point that does not turn left (cross <= 0) pops the previous one,
			// which also drops collinear points.
			while (k >= 2 && cross(hull[k - 2], hull[k - 1], p[i]) <= 0)
				k--;
			hull[k++] = p[i];
		}
		// The upper chain walks back from the right end; t = k + 1 keeps the finished lower chain
		// from being popped.
		for (int i = p.length - 2, t = k + 1; i >= 0; i--) {
			while (k >= t && cross(hull[k - 2], hull[k - 1], p[i]) <= 0)
				k--;
			hull[k++] = p[i];
		}
		// The last point repeats the first and is cut, and Math.max keeps a one-point input as one
		// point. The square's four corners end with k = 5 and give a 4-point hull.
		return Arrays.copyOf(hull, Math.max(1, k - 1));
	}

	private static double cross(PointF o, PointF a, PointF b) {
		// Widened to double so the product of two float differences keeps its precision.
		return (double) (a.x - o.x) * (b.y - o.y) - (double) (a.y - o.y) * (b.x - o.x);
	}

	// Tries the normals of the edges of axes as separating axes of the two hulls.
	private static boolean hasSeparatingAxis(PointF[] axes, PointF[] hull1, PointF[] hull2) {
		for (int i = 0; i < axes.length; i++) {
			PointF a = axes[i];
			PointF b = axes[(i + 1) % axes.length];
			// (a.y - b.y, b.x - a.x) is the edge turned 90 degrees; it need not be unit length
			// because only the order of projections is compared.
			double nx = a.y - b.y;
			double ny = b.x - a.x;
			// A repeated point or a one-point hull gives a zero edge, which cannot separate
			// anything.
			if (nx == 0 && ny == 0)
				continue;
			double[] range1 = project(hull1, nx, ny);
			double[] range2 = project(hull2, nx, ny);
			// <= makes ranges that meet at one value separated, which is how touching shapes end
			// up not overlapping.
			if (range1[1] <= range2[0] || range2[1] <= range1[0])
				return true;
		}
		return false;
	}

	private static double[] project(PointF[] hull, double nx, double ny) {
		double min = Double.MAX_VALUE;
		double max = -Double.MAX_VALUE;
		for (PointF p : hull) {
			double d = p.x * nx + p.y * ny;
			min = Math.min(min, d);
			max = Math.max(max, d);
		}
		return new double[] { min, max };
	}

	/**
	 * Projects pos on the line from boundaries[0] to boundaries[1] and keeps it at least width / 2
	 * from both ends. When the span is narrower than width, its middle is returned.
	 */
	public static PointF clampToBoundaries(PointF[] boundaries, PointF pos, float width) {
		PointF start = boundaries[0];
		float length = getDistance(boundaries[0], boundaries[1]);
		// With no span, the start point is the only position.
		if (length == 0)
			return new PointF(start.x, start.y);
		float dirX = (boundaries[1].x - start.x) / length;
		float dirY = (boundaries[1].y - start.y) / length;
		float d = (pos.x - start.x) * dirX + (pos.y - start.y) * dirY;
		// Span 10 and width 4: d = 1 is raised to 2 and d = 9 lowered to 8; a span of 3 with width
		// 4 gives d = 1.5 whatever pos is.
		if (length < width)
			d = length / 2;
		else
			d = Math.max(width / 2, Math.min(length - width / 2, d));
		return new PointF(start.x + dirX * d, start.y + dirY * d);
	}

	/**
	 * Copies of the points rounded to decimalPoints decimals.
	 */
	public static PointF[] getRoundedPointsXDecPoints(PointF[] points, int decimalPoints) {
		double factor = Math.pow(10, decimalPoints);
		PointF[] rounded = new PointF[points.length];
		for (int i = 0; i < points.length; i++) {
			// Scales, rounds half up and scales back: 1.236 with 2 decimals becomes 123.6, then
			// 124, then 1.24, stored as the nearest float.
			rounded[i] = new PointF((float) (Math.round(points[i].x * factor) / factor),
					(float) (Math.round(points[i].y * factor) / factor));
		}
		return rounded;
	}

	public static PointF deepCopy(PointF p) {
		return new PointF(p.x, p.y);
	}

	/**
	 * Crossing of the infinite lines v1-v2 and line, or null when they are parallel.
	 */
	public static PointF vecIntersect(PointF v1, PointF v2, PointF[] line) {
		PointF point = new PointF();
		float[] t1 = new float[1], t2 = new float[1];
		float[][] l1 = { { v1.x, v1.y }, { v2.x, v2.y } };
		// Unlike getLineCrossingPoint, parallel lines give null here, so callers must check the
		// result.
		if (!LineIntersection(l1, toArray(line), t1, t2, point))
			return null;
		return point;
	}

	/**
	 * Crossing of two lines given as {{x0, y0}, {x1, y1}}. Returns false for parallel lines.
	 * Otherwise t1[0] and t2[0] get the crossing's parameter along each line (0 at its first
	 * point, 1 at its second), and out gets the point.
	 */
	public static boolean LineIntersection(float[][] l1, float[][] l2, float[] t1, float[] t2, PointF out) {
		double rx = l1[1][0] - l1[0][0], ry = l1[1][1] - l1[0][1];
		double sx = l2[1][0] - l2[0][0], sy = l2[1][1] - l2[0][1];
		double denom = rx * sy - ry * sx;
		// The parallel test is relative to both lengths, so it does not depend on scale; a
		// zero-length line gives 0 <= 0 and also returns false.
		if (Math.abs(denom) <= 1e-9 * Math.hypot(rx, ry) * Math.hypot(sx, sy))
			return false;
		double qx = l2[0][0] - l1[0][0], qy = l2[0][1] - l1[0][1];
		// Solves l1[0] + t r = l2[0] + u s with 2D cross products. Lines (0,0)-(2,0) and
		// (1,-1)-(1,1) give r = (2,0), s = (0,2), q = (1,-1) and denom 4, so t = 2 / 4 = 0.5, u =
		// 0.5 and the point (1,0).
		double t = (qx * sy - qy * sx) / denom;
		double u = (qx * ry - qy * rx) / denom;
		t1[0] = (float) t;
		t2[0] = (float) u;
		out.x = (float) (l1[0][0] + t * rx);
		out.y = (float) (l1[0][1] + t * ry);
		return true;
	}

	private static float[][] toArray(PointF[] line) {
		return new float[][] { { line[0].x, line[0].y }, { line[1].x, line[1].y } };
	}

	public static float[] Normalize2D(float[] v) {
		return Normalize(v);
	}

	// 3D AND GL

	/**
	 * Unit normal of the triangle v[0], v[1], v[2]: (v1 - v0) x (v2 - v0). A degenerate triangle
	 * gives 0.
	 */
	public static void calcNormal(float[][] v, float[] out) {
		float ax = v[1][0] - v[0][0], ay = v[1][1] - v[0][1], az = v[1][2] - v[0][2];
		float bx = v[2][0] - v[0][0], by = v[2][1] - v[0][1], bz = v[2][2] - v[0][2];
		// Vertex order sets the normal's side: (0,0,0), (1,0,0), (0,0,1) give (0,-1,0), and
		// swapping the last two gives (0,1,0).
		float[] n = { ay * bz - az * by, az * bx - ax * bz, ax * by - ay * bx };
		// Normalize returns a new array, so it is copied into out, letting callers reuse their own
		// buffer.
		float[] unit = Normalize(n);
		out[0] = unit[0];
		out[1] = unit[1];
		out[2] = unit[2];
	}

	/**
	 * A copy of v scaled to length 1; a zero vector stays zero.
	 */
	public static float[] Normalize(float[] v) {
		double len2 = 0;
		for (float c : v)
			len2 += c * c;
		// A fresh array is returned, so v is not changed.
		float[] res = new float[v.length];
		if (len2 == 0)
			return res;
		double len = Math.sqrt(len2);
		for (int i = 0; i < v.length; i++)
			res[i] = (float) (v[i] / len);
		return res;
	}

	public static float getDistance3D(Number3d v) {
		return (float) Math.sqrt((double) v.x * v.x + (double) v.y * v.y + (double) v.z * v.z);
	}

	/**
	 * Where the ray {near, far} meets the floor plane y = 0.
	 */
	public static Number3d FloorIntersect(float[][] ray) {
		// t is the fraction of the way from near to far where y reaches 0: near y = 2 and far y =
		// -2 give t = 0.5. t is not clamped, so a floor point beyond the far point is still
		// returned.
		float t = -ray[0][1] / (ray[1][1] - ray[0][1]);
		return new Number3d((ray[1][0] - ray[0][0]) * t + ray[0][0], 0,
				(ray[1][2] - ray[0][2]) * t + ray[0][2]);
	}

	/**
	 * Writes into out the matrix from world to the local space of an object at (x, y, z): the
	 * inverse of the translation.
	 */
	public static void calcLocalMatrix(float x, float y, float z, float[] out) {
		android.opengl.Matrix.setIdentityM(out, 0);
		// Translating by the negated position moves the object's origin to (0,0,0); there is no
		// rotation or scale.
		android.opengl.Matrix.translateM(out, 0, -x, -y, -z);
	}

	/**
	 * m * p for a column-major 4x4 matrix and a 4-component point.
	 */
	public static float[] TransformPoint(float[] m, float[] p) {
		float[] res = new float[4];
		for (int i = 0; i < 4; i++) {
			// Column-major: row i reads m[i], m[4 + i], m[8 + i], m[12 + i], so with p[3] = 1 the
			// translation in m[12..14] is added. The w result is not divided out.
			res[i] = m[i] * p[0] + m[4 + i] * p[1] + m[8 + i] * p[2] + m[12 + i] * p[3];
		}
		return res;
	}

	/**
	 * Reads the frame buffer rectangle into a bitmap, top row first.
	 */
	public static Bitmap SavePixels(int x, int y, int w, int h, GL10 gl) {
		// Four bytes per pixel for RGBA.
		ByteBuffer buffer = ByteBuffer.allocateDirect(w * h * 4);
		buffer.order(ByteOrder.nativeOrder());
		gl.glReadPixels(x, y, w, h, GL10.GL_RGBA, GL10.GL_UNSIGNED_BYTE, buffer);
		int[] pixels = new int[w * h];
		for (int row = 0; row < h; row++) {
			// GL rows start at the bottom, bitmap rows at the top.
			int dst = (h - 1 - row) * w;
			for (int col = 0; col < w; col++) {
				// Bytes are read by absolute index, so the buffer's position and byte order do not
				// affect the result.
				int i = (row * w + col) * 4;
				int r = buffer.get(i) & 0xff;
				int g = buffer.get(i + 1) & 0xff;
				int b = buffer.get(i + 2) & 0xff;
				int a = buffer.get(i + 3) & 0xff;
				// Repacked as ARGB ints, the layout the int[] form of Bitmap.createBitmap reads
				// for ARGB_8888.
				pixels[dst + col] = (a << 24) | (r << 16) | (g << 8) | b;
			}
		}
		return Bitmap.createBitmap(pixels, w, h, Bitmap.Config.ARGB_8888);
	}

	public static ValueAnimator getCameraAnimator(float from, float to, long duration, TimeInterpolator interpolator) {
		// Returned without being started; the caller adds its listeners and starts it.
		ValueAnimator animator = ValueAnimator.ofFloat(from, to);
		animator.setDuration(duration);
		animator.setInterpolator(interpolator);
		return animator;
	}

	// BITMAPS

	public static Bitmap getBitmapByResourceID(Context context, int resId) {
		return BitmapFactory.decodeResource(context.getResources(), resId);
	}

	/**
	 * Null when the file is missing or not an image.
	 */
	public static Bitmap readBitmap(String path) {
		return BitmapFactory.decodeFile(path);
	}

	public static Bitmap readBitmap(InputStream is) {
		return BitmapFactory.decodeStream(is);
	}

	/**
	 * Writes the bitmap to path, creating missing folders. A null format writes JPEG.
	 */
	public static void writeBitmap(Bitmap bitmap, String path, Bitmap.CompressFormat format) throws IOException {
		File file = new File(path);
		File parent = file.getParentFile();
		if (parent != null && !parent.exists())
			parent.mkdirs();
		OutputStream out = new FileOutputStream(file);
		try {
			// Quality 100 is the highest and PNG ignores it. A false from compress becomes an
			// IOException, and the stream is closed either way.
			if (!bitmap.compress(format != null ? format : Bitmap.CompressFormat.JPEG, 100, out))
				throw new IOException("cannot write bitmap " + path);
		} finally {
			out.close();
		}
	}

	/**
	 * Decodes an image file, halving its size until the longest side is at most 1024 pixels.
	 */
	public static Bitmap decodeFile(String path) {
		BitmapFactory.Options bounds = new BitmapFactory.Options();
		bounds.inJustDecodeBounds = true;
		// With inJustDecodeBounds only outWidth and outHeight are filled, and no pixels are
		// allocated.
		BitmapFactory.decodeFile(path, bounds);
		int scale = 1;
		// 3000 x 2000: 3000 / 1 and 3000 / 2 = 1500 exceed 1024, 3000 / 4 = 750 does not, so scale
		// 4 decodes about 750 x 500.
		while (Math.max(bounds.outWidth, bounds.outHeight) / scale > DECODE_MAX_SIDE)
			scale *= 2;
		BitmapFactory.Options options = new BitmapFactory.Options();
		options.inSampleSize = scale;
		return BitmapFactory.decodeFile(path, options);
	}

	/**
	 * Null when the content cannot be read.
	 */
	public static Bitmap getBitmapFromUri(Context context, Uri uri) {
		try {
			InputStream is = context.getContentResolver().openInputStream(uri);
			try {
				return BitmapFactory.decodeStream(is);
			} finally {
				is.close();
			}
		} catch (IOException e) {
			Log.e(TAG, "getBitmapFromUri " + uri + ": " + e);
			return null;
		}
	}

	/**
	 * A new bitmap turned by degrees; the source is left as it is.
	 */
	public static Bitmap RotateBitmap(Context context, Bitmap source, float degrees) {
		Matrix matrix = new Matrix();
		matrix.postRotate(degrees);
		// filter true smooths the turned pixels; the new bitmap is sized to hold the whole turned
		// image.
		return Bitmap.createBitmap(source, 0, 0, source.getWidth(), source.getHeight(), matrix, true);
	}

	public static boolean isPowerOfTwo(Bitmap bitmap) {
		int w = bitmap.getWidth();
		int h = bitmap.getHeight();
		// w & (w - 1) clears the lowest set bit, so it is 0 only for a power of two: 256 & 255 is
		// 0, 300 & 299 is 296.
		return w > 0 && h > 0 && (w & (w - 1)) == 0 && (h & (h - 1)) == 0;
	}

	/**
	 * A scaled copy whose sides are the largest powers of two not above the original sides.
	 */
	public static Bitmap alignBitmap(Bitmap bitmap) {
		// highestOneBit rounds down, so 300 becomes 256 and 1024 stays 1024; Math.max keeps a zero
		// side at 1.
		int w = Integer.highestOneBit(Math.max(1, bitmap.getWidth()));
		int h = Integer.highestOneBit(Math.max(1, bitmap.getHeight()));
		return Bitmap.createScaledBitmap(bitmap, w, h, true);
	}

	public static double log_base(double x, int base) {
		// Change of base: log_base(8, 2) gives 3 up to rounding.
		return Math.log(x) / Math.log(base);
	}

	/**
	 * Logs the memory the system has left.
	 */
	public static void availMem(Activity activity) {
		ActivityManager.MemoryInfo info = new ActivityManager.MemoryInfo();
		ActivityManager manager = (ActivityManager) activity.getSystemService(Context.ACTIVITY_SERVICE);
		manager.getMemoryInfo(info);
		Log.d(TAG, "availMem " + (info.availMem / 1048576L) + " MB, low memory: " + info.lowMemory);
	}

	public static void showToast(Context context, int resId) {
		Toast.makeText(context, resId, Toast.LENGTH_SHORT).show();
	}

	// FILES

	public static boolean AssetsFileExists(Context context, String path) {
		try {
			// The asset is opened and closed at once, and any IOException counts as not existing.
			context.getAssets().open(path).close();
			return true;
		} catch (IOException e) {
			return false;
		}
	}

	/**
	 * Deletes the file, or the folder with everything in it. True when it is gone.
	 */
	public static boolean DeleteRecursive(File file) {
		File[] children = file.listFiles();
		// listFiles is null for a plain file; children go first because a folder must be empty
		// before it can be deleted.
		if (children != null) {
			for (File child : children)
				DeleteRecursive(child);
		}
		// The children's results are ignored; a child that stays makes this delete fail and return
		// false.
		return file.delete();
	}

	/**
	 * Deletes everything inside the folder and keeps the folder.
	 */
	public static void DeleteContentOfDirectory(String dir) {
		File[] children = new File(dir).listFiles();
		// Null when dir does not exist or is not a folder, and then nothing is deleted.
		if (children != null) {
			for (File child : children)
				DeleteRecursive(child);
		}
	}

	/**
	 * Unpacks zipFile into destDir; a failure is logged.
	 */
	public static void unpackZipFile(String destDir, String zipFile) {
		try {
			// Note the argument order: this method takes destDir first, while ZipUtility.unzip
			// takes zipFile first.
			ZipUtility.unzip(zipFile, destDir);
		} catch (IOException e) {
			Log.e(TAG, "unpackZipFile " + zipFile + ": " + e);
		}
	}
}
