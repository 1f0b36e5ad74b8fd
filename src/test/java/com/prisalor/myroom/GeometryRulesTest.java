/*
 * Checks the wall, face, hole, contour, picking, neighbour, crossing, merge and helper-line
 * geometry through the app's real classes. Each test starts its own designer, puts down rooms
 * through the house or builds walls by hand, and measures the results with the Utils distance and
 * projection helpers. The tests share only the field a and the application's house. Any helper
 * that reads a needs the test to have set it first.
 */
package com.prisalor.myroom;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;

import android.graphics.PointF;
import android.util.Pair;

import com.prisalor.myroom.Viewer3D.Constants.BUILD_MODE;
import com.prisalor.myroom.Viewer3D.DoorInfo;
import com.prisalor.myroom.Viewer3D.GLExteriorActivity;
import com.prisalor.myroom.Viewer3D.GLView;
import com.prisalor.myroom.Viewer3D.HoleInfo;
import com.prisalor.myroom.Viewer3D.House;
import com.prisalor.myroom.Viewer3D.IntersectingLines;
import com.prisalor.myroom.Viewer3D.IntersectionValidation;
import com.prisalor.myroom.Viewer3D.LineHelperMesh;
import com.prisalor.myroom.Viewer3D.Room;
import com.prisalor.myroom.util.Utils;

import java.util.ArrayList;
import java.util.PriorityQueue;
import java.util.Vector;
import java.util.concurrent.FutureTask;

import org.junit.Test;

/**
 * The geometry rules of the walls, faces, holes, contours and picking (issue 3), through the
 * classes that use them.
 */
public class GeometryRulesTest extends AppTestBase {
	/**
	 * The designer the running test started; roomAt and assertHolesAbreast read it, so each test
	 * assigns it before calling them.
	 */
	private GLExteriorActivity a;

	/** Room template 1 (8 by 6: walls south, north, west, east) put down at (x, z), as GLView.addRoom does. */
	private Room roomAt(float x, float z) {
		House house = myApp.getHouse();
		house.addWholeRoom(a, 0, new PointF(x, z));
		// addWholeRoom appends to the room list, so the last entry is the room just put down.
		return house.getRooms().get(house.getRooms().size() - 1);
	}

	@Test
	public void aWallKeepsItsTwoFacesHalfItsThicknessOnEitherSide() {
		a = startDesigner();
		Room room = roomAt(0, 0);
		// Turns the south wall into a slanting line from (-4, -3) to (2, 5), 10 long, so the face
		// offsets are also checked off the axes.
		room.getWalls().get(0).setWallCoordinates(-4, -3, 2, 5, a, "");
		float half = Settings.getThickness(a) / 2;
		for (WallLocation w : room.getWalls()) {
			PointF[] left = w.getmPlanes()[0].getWallPoints(), right = w.getmPlanes()[1].getWallPoints();
			for (int end = 0; end < 2; end++) {
				assertEquals(half, Utils.distancePointToLine(w.getM_points(), left[end], false), 1e-4);
				assertEquals(half, Utils.distancePointToLine(w.getM_points(), right[end], false), 1e-4);
				// getPointSide gives opposite signs for the two faces' ends, so their product is
				// negative only when the faces lie on opposite sides of the centre line.
				assertTrue(WallLocation.getPointSide(w, left[end].x, left[end].y)
						* WallLocation.getPointSide(w, right[end].x, right[end].y) < 0);
				// The left face's end projects onto the centre line exactly at the centre's
				// matching end, so the face is shifted straight across the wall and not along it.
				assertEquals(0, Utils.getDistance(w.getM_points()[end],
						Utils.projPointToLine(w.getM_points(), left[end])), 1e-4);
			}
			// the faces drawn (meshes 0 and 1) lie on the faces the holes and textures use
			for (int face = 0; face < 2; face++)
				for (float[] v : w.getmWalls().get(face).getVertices())
					assertEquals(0, Utils.distancePointToLine(w.getmPlanes()[face].getWallPoints(),
							new PointF(v[0], v[2]), false), 1e-4);
		}
	}

	@Test
	public void aDoorAndAWindowOnAWallLandOnBothFacesAtTheSamePlace() {
		a = startDesigner();
		WallLocation w = roomAt(0, 0).getWalls().get(0);
		// The window is centred at x = 2 and the door at x = -2 on the south wall, which runs from
		// (-4, -3) to (4, -3).
		w.setWindow(new PointF(2, -3), Settings.getHeight(a) * 0.45f);
		w.setDoor(new PointF(-2, -3), "from gl render");
		assertHolesAbreast(w);
		// Hole 0 is the door, added second, yet it comes first: its centre (-2, -3) lies 2 from
		// the wall's start (-4, -3).
		assertEquals(2, Utils.getDistance(w.getM_points()[0], w.getHolesInfo().get(0).getCenterPosition()), 1e-4);
		// Stretches the wall to end at (6, -3); the holes must still sit abreast on the two faces
		// afterwards.
		w.setWallCoordinates(-4, -3, 6, -3, a, "");
		assertHolesAbreast(w);
	}

	/**
	 * Both faces must list the door first and the window second, with equal ratios. Each copy must
	 * lie on its own face's line, the two copies must be one wall thickness apart, and both must
	 * project onto the hole's centre on the wall line.
	 */
	private void assertHolesAbreast(WallLocation w) {
		float thickness = Settings.getThickness(a);
		Vector<HoleInfo> left = w.getmPlanes()[0].getHoles(), right = w.getmPlanes()[1].getHoles();
		assertEquals(2, left.size());
		assertEquals(2, right.size());
		for (int k = 0; k < 2; k++) {
			HoleInfo l = left.get(k), r = right.get(k);
			assertEquals(k == 0, l instanceof DoorInfo);
			assertEquals(k == 0, r instanceof DoorInfo);
			assertEquals(l.getRatio(), r.getRatio(), 1e-6);
			assertEquals(0, Utils.distancePointToLine(w.getmPlanes()[0].getWallPoints(), l.getRelativePosition(), false), 1e-4);
			assertEquals(0, Utils.distancePointToLine(w.getmPlanes()[1].getWallPoints(), r.getRelativePosition(), false), 1e-4);
			// The face positions lie on lines half a thickness either side, so a gap of exactly
			// one thickness means the pair lies straight across the wall.
			assertEquals(thickness, Utils.getDistance(l.getRelativePosition(), r.getRelativePosition()), 1e-4);
			assertEquals(0, Utils.getDistance(l.getCenterPosition(),
					Utils.projPointToLine(w.getM_points(), l.getRelativePosition())), 1e-4);
			assertEquals(0, Utils.getDistance(l.getCenterPosition(),
					Utils.projPointToLine(w.getM_points(), r.getRelativePosition())), 1e-4);
		}
	}

	@Test
	public void aRectangularRoomsContourTriangulatesIntoTwoTrianglesCoveringIt() {
		a = startDesigner();
		Room room = roomAt(0, 0);
		Contour contour = new Contour();
		// (1, 1) is inside the 8 by 6 room; the call returns true when the walk around the walls
		// closes into a contour.
		assertTrue(contour.CalcInnerContour(new ArrayList<WallLocation>(room.getWalls()),
				room.getWalls().size(), new PointF(1, 1)));
		assertEquals(4, contour.size());
		PointF[][] triangles = contour.triaContour();
		assertEquals(2, triangles.length);
		double area = 0;
		for (PointF[] t : triangles)
			area += Math.abs((t[1].x - t[0].x) * (t[2].y - t[0].y) - (t[2].x - t[0].x) * (t[1].y - t[0].y)) / 2;
		assertEquals(48, area, 1e-3);
		// a point on any of the four walls, the closing one included, lies on the contour's edge
		for (PointF p : new PointF[] { new PointF(0, -3), new PointF(4, 0), new PointF(0, 3), new PointF(-4, 0) })
			assertTrue(contour.PointIntersectsEdge(p, 0.01f));
	}

	@Test
	public void theWallNearestTheTapComesFirst() {
		a = startDesigner();
		Room room = roomAt(0, 0);
		// For a tap at (3.5, 1) the distances are 0.5 to the east wall (x = 4), 2 to the north (z
		// = 3), 4 to the south (z = -3) and 7.5 to the west (x = -4). That gives the polled order
		// of walls 3, 1, 0 and 2.
		PriorityQueue<WallLocation> sorted = a.m_view.sortWalls(new float[] { 3.5f, 1 });
		assertSame(room.getWalls().get(3), sorted.poll());
		assertSame(room.getWalls().get(1), sorted.poll());
		assertSame(room.getWalls().get(0), sorted.poll());
		assertSame(room.getWalls().get(2), sorted.poll());
	}

	@Test
	public void aLineFromTheTapCrossesAWallOnlyInsideItNotAlongItNorAtItsEnd() {
		a = startDesigner();
		Room room = roomAt(0, 0);
		GLView view = a.m_view;
		Pair<ArrayList<WallLocation>, Integer> inside = view.wallLocationRadar(
				new Pair<PointF, PointF>(new PointF(0, 0), new PointF(0, -250)),
				view.sortWalls(new float[] { 0, 0 }));
		// The ray from (0, 0) to (0, -250) crosses the south wall once, at (0, -3), well inside
		// its ends.
		assertEquals(1, (int) inside.second);
		assertSame(room.getWalls().get(0), inside.first.get(0));
		// down the east wall: along it, and through the south wall's end point
		Pair<ArrayList<WallLocation>, Integer> edge = view.wallLocationRadar(
				new Pair<PointF, PointF>(new PointF(4, 0), new PointF(4, -250)),
				view.sortWalls(new float[] { 4, 0 }));
		// The ray down x = 4 runs along the east wall and through the south wall's end at (4, -3),
		// so no crossing is counted. The list still holds all four walls, so the count, not the
		// list's size, gives the crossings.
		assertEquals(0, (int) edge.second);
		assertEquals(4, edge.first.size());
	}

	@Test
	public void wallsMeetingAtAnEndOrEndingOnAnotherAreNeighboursButAGapIsNot() {
		a = startDesigner();
		House house = myApp.getHouse();
		Room room = new Room(a, 0);
		// Wall 1 starts at wall 0's end, and wall 2 starts at (2, 0), midway along wall 0. Wall 3
		// starts 0.01 above wall 0's start, which leaves a gap.
		room.addWallLocation(a, new PointF[] { new PointF(0, 0), new PointF(4, 0) }, 2, 0);
		room.addWallLocation(a, new PointF[] { new PointF(4, 0), new PointF(4, 3) }, 2, 0);
		room.addWallLocation(a, new PointF[] { new PointF(2, 0), new PointF(2, -3) }, 2, 0);
		room.addWallLocation(a, new PointF[] { new PointF(0, 0.01f), new PointF(-3, 0.01f) }, 2, 0);
		house.addRoomToList(room);
		// Neighbours are linked here, after the room is in the house; index 0 of getNeighbourWalls
		// is the wall met at the start.
		house.updateWalls();
		ArrayList<WallLocation> w = room.getWalls();
		assertSame(w.get(0), w.get(1).getNeighbourWalls()[0]);
		assertSame(w.get(0), w.get(2).getNeighbourWalls()[0]);
		assertNull(w.get(3).getNeighbourWalls()[0]);
		// the wall met at its start has no neighbour at its end
		assertNull(w.get(1).getNeighbourWalls()[1]);
	}

	// a wall dangling into a closed loop that does not pass its far end: the walk from it gives up
	@Test(timeout = 20000)
	public void aContourWalkIntoALoopAwayFromItsStartEnds() throws Exception {
		// Wall 0 runs from (-1, 1) into (0, 0). The other four walls close a 2 by 2 square through
		// (0, 0), (0, -2), (-2, -2) and (-2, 0), with (-1, -1) inside it.
		float[][] ends = { { -1, 1, 0, 0 }, { 0, 0, 0, -2 }, { 0, -2, -2, -2 }, { -2, -2, -2, 0 }, { -2, 0, 0, 0 } };
		final ArrayList<WallLocation> walls = new ArrayList<WallLocation>();
		for (int i = 0; i < ends.length; i++)
			walls.add(new WallLocation(app, new PointF[] { new PointF(ends[i][0], ends[i][1]), new PointF(ends[i][2], ends[i][3]) }, 2, i, 0));
		final Contour contour = new Contour();
		// The walk runs on its own thread, so get() blocks until it returns and the test's timeout
		// bounds the wait.
		FutureTask<Boolean> walk = new FutureTask<Boolean>(() -> contour.CalcInnerContour(walls, 1, new PointF(-1, -1)));
		Thread t = new Thread(walk);
		t.setDaemon(true); // should it walk on for ever, the timeout ends the test and the JVM drops it
		t.start();
		// false: the walk from wall 0 did not close a contour.
		assertFalse(walk.get());
	}

	@Test
	public void theSweepFindsEveryCrossingOfTheWallsOnce() {
		a = startDesigner();
		// two rooms put down overlapping: their walls cross at two points and meet at their own corners
		roomAt(30, 0);
		roomAt(36, 1);
		float[][] walls = {
				// a wall crossed by a vertical one and a slanting one, which cross each other too
				{ 0, 0, 10, 0 }, { 3, -2, 3, 2 }, { 9, 3, 1, -3 },
				// two that meet only after a short one between them has ended
				{ 50, 0, 60, 10 }, { 51, 5, 53, 5 }, { 52, 10, 60, 0 },
				// two whose crossing brings each to a crossing with its new neighbour
				{ 70, -1, 80, 1 }, { 70, 1, 80, -1 }, { 71, 3, 80, -0.5f }, { 71, -3, 80, 0.5f },
				// two that are neighbours again when a short one between them ends, after and before
				// their crossing
				{ 90, -1, 100, 9 }, { 90, 1, 100, -9 }, { 93, 0, 94, 0 },
				{ 110, -5, 120, 5 }, { 110, 5, 120, -5 }, { 112, 0, 113, 0 },
				// two from one corner, and one crossing the lower of them
				{ 130, 0, 134, 4 }, { 130, 0, 134, -4 }, { 131, -3, 135, 3 } };
		Room room = new Room(a, 2);
		for (float[] w : walls)
			room.addWallLocation(a, new PointF[] { new PointF(w[0], w[1]), new PointF(w[2], w[3]) }, 2, 2);
		myApp.getHouse().addRoomToList(room);
		// For example, the slanting wall (9, 3)–(1, -3) has slope 0.75. It meets z = 0 at x = 9 -
		// 3 / 0.75 = 5, and it meets x = 3 at z = 3 - 6 × 0.75 = -1.5. Shared corners such as
		// (130, 0) are not in the list.
		float[][] crossings = { { 3, 0 }, { 5, 0 }, { 3, -1.5f }, { 34, -2 }, { 32, 3 }, { 55.5556f, 5.5556f },
				{ 75, 0 }, { 77.4528f, 0.4906f }, { 77.4528f, -0.4906f }, { 78.7143f, 0 }, { 91, 0 }, { 115, 0 },
				{ 131.8f, -1.8f } };
		ArrayList<IntersectingLines> found = new IntersectionValidation().Intersection(myApp.getHouse());
		// Equal counts, with every distinct expected point matched within 1e-3, mean each crossing
		// was found exactly once and no extras were reported.
		assertEquals(crossings.length, found.size());
		for (float[] c : crossings) {
			boolean seen = false;
			for (IntersectingLines crossing : found)
				seen |= Utils.getDistance(crossing.intersectionP, new PointF(c[0], c[1])) < 1e-3;
			assertTrue(c[0] + ", " + c[1], seen);
		}
	}

	@Test
	public void aChainOfWallsInLineMergesIntoOneWall() {
		a = startDesigner();
		Room room = new Room(a, 0);
		for (int x = 0; x < 8; x += 2)
			room.addWallLocation(a, new PointF[] { new PointF(x, 0), new PointF(x + 2, 0) }, 2, 0);
		myApp.getHouse().addRoomToList(room);
		room.checkIfNeedToMergeWalls(a, "");
		// Four 2-long walls laid end to end along z = 0 merge into one wall. Its ends are checked
		// by min and max, so the direction of the merged wall is left open.
		assertEquals(1, room.getWalls().size());
		PointF[] ends = room.getWalls().get(0).getM_points();
		assertEquals(0, Math.min(ends[0].x, ends[1].x), 1e-4);
		assertEquals(8, Math.max(ends[0].x, ends[1].x), 1e-4);
	}

	@Test
	public void helperLinesOnTheSameLineAreOneLine() {
		a = startDesigner();
		Room room = roomAt(0, 0);
		House house = myApp.getHouse();
		house.mapLines(a, new WallLocation.VertexInfo(-1, -1, 0), BUILD_MODE.PAINT_WALL);
		// the lines through the four corners, each once
		assertEquals(4, house.getHelperLines().size());
		// the south wall and a wall further along its line
		WallLocation along = new WallLocation(a, new PointF[] { new PointF(10, -3), new PointF(20, -3) }, 2, 0, 1);
		// The south wall (-4, -3)–(4, -3) and the wall (10, -3)–(20, -3) lie on the same line z =
		// -3. Both hashes must be equal under equals and must also agree in hashCode, as
		// hash-keyed lookups require.
		assertEquals(LineHelperMesh.getHash(room.getWalls().get(0)), LineHelperMesh.getHash(along));
		assertEquals(LineHelperMesh.getHash(room.getWalls().get(0)).hashCode(), LineHelperMesh.getHash(along).hashCode());
	}
}
