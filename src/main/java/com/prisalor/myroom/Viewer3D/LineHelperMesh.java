/*
 * Builds flat helper strips along lines that cross the whole world through each endpoint of a
 * wall. The strips are drawn at height 0.1 in the helper line colour. The calculate*Lines methods
 * turn a wall's two points into lines of fixed y or fixed x, and calculateMesh widens each line by
 * the wall's thickness into a four-corner quad. The create* factories return these strips in pairs
 * per wall. Each mesh keeps its unwidened line in a LineHash, which sets equality and hashing by
 * line direction and constant coordinate, and getHash builds the same key from a wall.
 */
package com.prisalor.myroom.Viewer3D;

import android.app.Activity;
import android.content.Context;
import android.graphics.PointF;
import android.support.v4.content.ContextCompat;

import com.prisalor.myroom.R;
import com.prisalor.myroom.TextureContent;
import com.prisalor.myroom.WallLocation;

public class LineHelperMesh extends Mesh {
	/**
	 * Resolved once, when the class is first loaded, so MyApplication.getInstance() must already
	 * return an instance by then.
	 */
	final static int LINE_COLOR = ContextCompat.getColor(MyApplication.getInstance().getBaseContext(), R.color.helperLineColor);

	/**
	 * The two-slot array is replaced by the constructor's extendedLine, the unwidened line the
	 * strip was built around.
	 */
	PointF[] line = new PointF[2];
	private boolean isTransparent = true;
	/**
	 * Built from extendedLine, not the widened corners, so identity depends only on the line's
	 * direction and constant coordinate.
	 */
	private LineHash hash;

	public LineHelperMesh(Context context, PointF[] points, TextureContent textureContent, int iWall, int iPlane, float height, int material, PointF[] extendedLine) {
		super(context, points, textureContent, iWall, iPlane, height, material);
		line = extendedLine;
		hash = new LineHash(line);
	}

	public boolean isHorizontal() {
		return hash.isHorizontal();
	}

	public void setIsTransparent(boolean isTransparent) {
		this.isTransparent = isTransparent;
	}

	public boolean isTransparent() {
		return isTransparent;
	}

    public PointF[] getLine() {
        return line;
    }

    @Override
	public boolean equals(Object object) {
		// Thickness, wall id and transparency play no part; only the LineHash values are compared.
		return hash.equals(((LineHelperMesh)object).hash);
	}

	@Override
	public int hashCode() {
		return hash.hashCode();
	}

	/**
	 * Gives one strip through each wall endpoint, each as wide as the wall.
	 */
	public static LineHelperMesh[] createLineHelpersVerticalMesh(WallLocation wallLocation, Activity context) {
		float halfThickness = wallLocation.getThickness() / 2.0f;

		PointF[][] verticalLines = calculateVerticalLines(wallLocation);

		LineHelperMesh verticalMesh0 = calculateMesh(wallLocation, context, verticalLines[0], halfThickness);
		LineHelperMesh verticalMesh1 = calculateMesh(wallLocation, context, verticalLines[1], halfThickness);

		return new LineHelperMesh[] {verticalMesh0, verticalMesh1};
	}

	public static LineHelperMesh[] createLineHelpersHorizontalMesh(WallLocation wallLocation, Activity context) {
		float halfThickness = wallLocation.getThickness() /  2.0f;

		PointF[][] horizontalLines = calculateHorizontalLines(wallLocation);

		LineHelperMesh horizontalMesh0 = calculateMesh(wallLocation, context, horizontalLines[0], halfThickness);
		LineHelperMesh horizontalMesh1 = calculateMesh(wallLocation, context, horizontalLines[1], halfThickness);

		return new LineHelperMesh[] {horizontalMesh0, horizontalMesh1};
	}

	/**
	 * Returns the two fixed-x strips first, then the two fixed-y strips.
	 */
	public static LineHelperMesh[] createLineHelpersMesh(WallLocation wallLocation, Activity context) {
		float halfThickness = wallLocation.getThickness() /  2.0f;

		PointF[][] horizontalLines = calculateHorizontalLines(wallLocation);
		PointF[][] verticalLines = calculateVerticalLines(wallLocation);

		LineHelperMesh horizontalMesh0 = calculateMesh(wallLocation, context, horizontalLines[0], halfThickness);
		LineHelperMesh horizontalMesh1 = calculateMesh(wallLocation, context, horizontalLines[1], halfThickness);

		LineHelperMesh verticalMesh0 = calculateMesh(wallLocation, context, verticalLines[0], halfThickness);
		LineHelperMesh verticalMesh1 = calculateMesh(wallLocation, context, verticalLines[1], halfThickness);

		return new LineHelperMesh[] {horizontalMesh0, horizontalMesh1, verticalMesh0, verticalMesh1};
	}

	public static PointF[][] calculateVerticalLines(WallLocation wallLocation) {
        MyApplication app = MyApplication.getInstance();

		PointF[] wallPoints = wallLocation.getM_points();

		// Both ends share the endpoint's y and x spans -worldSize to worldSize, so LineHash treats
		// this line as horizontal.
		PointF[] verticalLineInPoint0 = { new PointF(-app.getWorldSize(), wallPoints[0].y), new PointF(app.getWorldSize(), wallPoints[0].y) };
		PointF[] verticalLineInPoint1 = { new PointF(-app.getWorldSize(), wallPoints[1].y), new PointF(app.getWorldSize(), wallPoints[1].y) };

		return new PointF[][] {verticalLineInPoint0, verticalLineInPoint1};
	}

	public static PointF[][] calculateHorizontalLines(WallLocation wallLocation) {
        MyApplication app = MyApplication.getInstance();

		PointF[] wallPoints = wallLocation.getM_points();

		// Both ends share the endpoint's x, so LineHash reports this line as not horizontal.
		PointF[] horizontalLineInPoint0 = { new PointF(wallPoints[0].x, -app.getWorldSize()), new PointF(wallPoints[0].x, app.getWorldSize()) };
		PointF[] horizontalLineInPoint1 = { new PointF(wallPoints[1].x, -app.getWorldSize()), new PointF(wallPoints[1].x, app.getWorldSize()) };

		return new PointF[][] {horizontalLineInPoint0, horizontalLineInPoint1};
	}

	/**
	 * Offsets both line ends along the unit normal by halfThickness. Example: line (0,-10)-(0,10)
	 * gives A=20, B=0, N=(1,0); with halfThickness 0.5 the corners are (-0.5,-10), (-0.5,10),
	 * (0.5,-10), (0.5,10). A zero-length line gives 0/0, so every corner is NaN.
	 */
	private static LineHelperMesh calculateMesh(WallLocation wallLocation, Context context, PointF[] extendedLine, float halfThickness) {
		//calculate nx and ny (a normal unit vector)
		float A = extendedLine[1].y - extendedLine[0].y;
		float B = extendedLine[0].x - extendedLine[1].x;
		float Nx = (float)(A / Math.sqrt(A * A + B * B));
		float Ny = (float)(B / Math.sqrt(A * A + B * B));

		PointF[] mPoints = {
			new PointF(extendedLine[0].x - Nx * halfThickness, extendedLine[0].y - Ny * halfThickness),
			new PointF(extendedLine[1].x - Nx * halfThickness, extendedLine[1].y - Ny * halfThickness),
			new PointF(extendedLine[0].x + Nx * halfThickness, extendedLine[0].y + Ny * halfThickness),
			new PointF(extendedLine[1].x + Nx * halfThickness, extendedLine[1].y + Ny * halfThickness)
		};

		TextureContent textureContent = new TextureContent();

		// The widened corners become the mesh shape with plane 0 and material 0, while
		// extendedLine is kept for hashing.
		LineHelperMesh parallelLine = new LineHelperMesh(context, mPoints, textureContent, wallLocation.getID(), 0, 0.1f, 0, extendedLine);
		// Each 2D corner is passed as (x, 0.1, y), so the quad lies flat at the same 0.1 height
		// given to the constructor.
		parallelLine.setPositionHorizontal(mPoints[0].x, 0.1f, mPoints[0].y, mPoints[1].x, 0.1f, mPoints[1].y, mPoints[2].x, 0.1f, mPoints[2].y, mPoints[3].x, 0.1f, mPoints[3].y);
		parallelLine.setColor(LINE_COLOR, LINE_COLOR, LINE_COLOR);

		return parallelLine;
	}

	/**
	 * A wall whose two points share y gives a key equal to a fixed-y helper at that y.
	 */
	public static LineHash getHash(WallLocation wl) {
		return new LineHash(wl.getM_points());
	}

	public static class LineHash {
		private final boolean isHorizontal;
		private final PointF point;

        public boolean isHorizontal() {
            return isHorizontal;
        }

        public LineHash(PointF[] line) {
			// Only exact float equality counts: (0,1)-(5,1.0001) is not horizontal.
			isHorizontal = line[0].y == line[1].y;
			point = new PointF(line[0].x, line[0].y);
		}

		@Override
		public int hashCode() {
			// The conditional binds before the cast, so worldSize*2 is added only for
			// non-horizontal lines. With worldSize 100, x=3.7 gives (int)203.7 = 203, times 1000 =
			// 203000; a horizontal line at y=3.7 gives 3000.
			return (int)(isHorizontal ? point.y : point.x + (MyApplication.getInstance().getWorldSize()) * 2) * 1000;
		}

		@Override
		public boolean equals(Object object) {
			LineHash hash = (LineHash)object;
			// Lines of different direction never match, even when their coordinates agree.
			if (isHorizontal != hash.isHorizontal) return false;

			// Only the constant coordinate is compared, so lines at one y with different x extents
			// are equal.
			if (isHorizontal) {
				return point.y == hash.point.y;
			}
			else {
				return point.x == hash.point.x;
			}
		}
	}
}
