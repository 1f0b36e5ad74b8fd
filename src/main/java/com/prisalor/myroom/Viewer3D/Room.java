/*
 * Keeps one room of a house as an ordered list of wall locations, plus the sets of room and object
 * IDs it is stuck to or clashes with. The clash sets drive each wall's clashed flag: adding any ID
 * marks every wall, and the walls are cleared only once both sets are empty. Sticking is resolved
 * through the application's house: when this room leaves, the rooms it was stuck to show again,
 * and free, the walls that recorded this room's ID. Walls are merged, renumbered, moved and drawn
 * through the list, and the room center is recomputed from the distinct wall end points after each
 * move.
 */
package com.prisalor.myroom.Viewer3D;

import android.content.Context;
import android.graphics.PointF;
import android.util.Log;

import com.prisalor.myroom.Settings;
import com.prisalor.myroom.WallLocation;
import com.prisalor.myroom.util.Utils;

import java.nio.FloatBuffer;
import java.util.ArrayList;
import java.util.Collections;
import java.util.Comparator;
import java.util.HashSet;
import java.util.Set;

import javax.microedition.khronos.opengles.GL10;

public class Room
{
	private Set<Integer> stickedWithRoomIDS = new HashSet<Integer>();
	private Set<Integer> clashedWithRoomIDS = new HashSet<Integer>();
	private Set<Integer> clashedWithObjectsIDS = new HashSet<Integer>();
	FloatBuffer textureBuffer;
	private ArrayList<WallLocation> mWallLocations = new ArrayList<WallLocation>();
	private ArrayList<Integer> childRoomsIDS = new ArrayList<Integer>();
	int[] textureIds;
	Floor[] m_floor = new Floor[2];
	Floor m_ceiling;
	GLContour[] m_floorContour = new GLContour[2];
	GLContour m_ceilingContour;
	private Segment structurDirections[];
	private ArrayList<PointF> polyGone;
	private float centerX;
	private float centerZ;
	private boolean isSticked = false;

	private int ID;
	private MyApplication mApp;
	Context mContext;
	private boolean isScalable = true;
	static final String TAG = "MyRoom";
	int intersectedWallID;

	/**
	 * Copies only the ID and the stuck state of the other room; walls, clash sets and child IDs
	 * are not copied, so the new room starts with no walls.
	 */
	public Room(Room copyRoom, Context c)
	{
		mContext = c;
		ID = copyRoom.getID();
		mApp = MyApplication.getInstance();

		stickedWithRoomIDS.addAll(copyRoom.getStickedWithRoomIDS());
		setIsSticked(copyRoom.isSticked(), false, c);
		loadTexture(null, true);
	}

	public int getID()
	{
		return ID;
	}

	/**
	 * Compares walls position by position, so the same walls in another order count as different;
	 * o must be a Room or the cast throws ClassCastException.
	 */
	public boolean areWallsEquals(Object o)
	{
		Room otherRoom = (Room) o;
		if (otherRoom.getWalls().size() == this.getWalls().size())
		{
			for (int i = 0; i < this.getWalls().size(); i++)
			{
				if (!this.getWalls().get(i).equals(otherRoom.getWalls().get(i)))
					return false;
			}
			return true;
		} else
			return false;

	}

	public Room(Context c, int ID)
	{
		mContext = c;
		this.ID = ID;
		mApp = MyApplication.getInstance();

		loadTexture(null, true);
	}

	public Set<Integer> getStickedWithRoomIDS()
	{
		return stickedWithRoomIDS;
	}

	/**
	 * WallID is used as the list index, which holds only while wall IDs match list positions;
	 * addWallLocation and resetWallIDS keep them so.
	 */
	public WallLocation getWallLocation(int WallID)
	{
		return mWallLocations.get(WallID);
	}

	/**
	 * -1 means no wall is intersected, and only then are all walls' intersected flags cleared; any
	 * other ID leaves the flags as they are.
	 */
	public void setIntersectedWallID(int ID)
	{
		intersectedWallID = ID;
		if (ID == -1)
		{
			for (int i = 0; i < mWallLocations.size(); i++)
				mWallLocations.get(i).setIntersected(false);

		}
	}

	public void resetWallsStickedRoomsIDS()
	{
		for (int i = 0; i < mWallLocations.size(); i++)
			mWallLocations.get(i).setStickedWithRoomID(-1);
	}

	/**
	 * A moving room drops all its stuck-with IDs, while a room that is not moving keeps them and
	 * only the flag changes.
	 */
	public void setIsSticked(boolean b, boolean isMoving, Context c)
	{
		isSticked = b;
		if (isMoving)
			stickedWithRoomIDS.clear();
	}

	/**
	 * For each room this one is stuck to, looks that room up in the house by ID and asks it to
	 * show again the walls it hid against this room.
	 */
	public void unhideOtherRoomsWallsThatStickedWithThisRoom(Context c)
	{
		for (Integer roomID : getStickedWithRoomIDS())
		{

			Log.d("unhide", "check for unhide walllocation with other sticked room ");

			mApp.getHouse().getRooms().get(roomID).findWallToUnHideByUnstickedRoomID(ID, c);
		}
	}

	/**
	 * Each wall stuck to unstickedRoomID is shown again and reset to -1, the value the rest of the
	 * class treats as stuck to nothing.
	 */
	public void findWallToUnHideByUnstickedRoomID(int unstickedRoomID, Context c)
	{
		for (int i = 0; i < mWallLocations.size(); i++)
		{
			if (mWallLocations.get(i).getStickedWithRoomID() == unstickedRoomID)
			{

				mWallLocations.get(i).setisHidden(false);
				mWallLocations.get(i).setStickedWithRoomID(-1);
				
				Log.d("unhide",
						"found wall to unhide : room id : " + ID + " wall id "
								+ mWallLocations.get(i).getID());
			}
		}
	}

	public boolean isSticked()
	{
		return isSticked;
	}

	public void addStickedWithRoomID(int id)
	{
		stickedWithRoomIDS.add(id);
	}

	/**
	 * Any clash, with a room or an object, marks all walls clashed at once; the set ignores a
	 * repeated ID.
	 */
	public void addClashedWithRoomID(int id)
	{
		clashedWithRoomIDS.add(id);
		for (int i = 0; i < mWallLocations.size(); i++)
		{
			mWallLocations.get(i).setClashed(true);
		}
	}

	public void addClashedWithObjectID(int id)
	{
		clashedWithObjectsIDS.add(id);
		for (int i = 0; i < mWallLocations.size(); i++)
		{
			mWallLocations.get(i).setClashed(true);
		}
	}

	/**
	 * Walls are cleared only when neither set has an entry left: clashing with room 3 and object
	 * 7, removing room 3 leaves every wall clashed until object 7 is removed too.
	 */
	public void removeClashedWithRoomID(int id)
	{
		clashedWithRoomIDS.remove(id);
		if (!isClashed())
		{
			for (int i = 0; i < mWallLocations.size(); i++)
			{
				mWallLocations.get(i).setClashed(false);
			}
		}
	}

	public void removeClashdWithObjectID(int id)
	{
		clashedWithObjectsIDS.remove(id);
		if (!isClashed())
		{
			for (int i = 0; i < mWallLocations.size(); i++)
			{
				mWallLocations.get(i).setClashed(false);
			}
		}
	}

	public Set<Integer> getClashedWithObjectsIDS()
	{
		return clashedWithObjectsIDS;
	}

	public Set<Integer> getClashedWithRoomIDS()
	{
		return clashedWithRoomIDS;
	}

	public void removeStickedWithRoomID(int roomID)
	{
		stickedWithRoomIDS.remove(roomID);

	}

	/**
	 * Merges pairs of shown, unstuck walls whose rounded end points meet and whose lines run
	 * parallel. After each merge the outer loop restarts over the changed list, so the search ends
	 * only when a full pass finds no pair. The house's walls are updated and this room's walls
	 * reloaded only if at least one merge happened.
	 */
	public void checkIfNeedToMergeWalls(Context c, String from)
	{
		boolean isMegeFound = false;
		for (int i = 0; i < mWallLocations.size(); i++)
		{

			WallLocation w1 = mWallLocations.get(i);
			// Rounding to three decimals lets end points that differ only past the third decimal
			// count as the same point.
			PointF[] line1 = Utils.getRoundedPointsXDecPoints(new PointF[]
			{ w1.getM_points()[0], w1.getM_points()[1] }, 3);

			for (int j = 0; j < mWallLocations.size(); j++)
			{
				WallLocation w2 = mWallLocations.get(j);
				if (w2 != w1)
				{

					PointF[] line2 = Utils.getRoundedPointsXDecPoints(new PointF[]
					{ w2.getM_points()[0], w2.getM_points()[1] }, 3);

					// parallel shown walls sharing an end point are joined into one wall; a
					// piece still stuck to a room stays
					if (Utils.isLinesHaveCommonEdges(line1, line2)
							&& Utils.isLinesParallel(line1, line2) && !w1.isHidden() && !w2.isHidden()
							&& w1.getStickedWithRoomID() == -1 && w2.getStickedWithRoomID() == -1)
					{

						Log.d("unhide", "merge back walls found : " + w1 + "|" + w2);

						ArrayList<WallLocation> wallocationsForMerge = new ArrayList<WallLocation>();
						wallocationsForMerge.add(w1);
						wallocationsForMerge.add(w2);
						mergeWallsToSingleWall(wallocationsForMerge, c);
						isMegeFound = true;
						// the list has changed: the scan starts again with the merged wall in it
						i = -1;
						// Leaves the inner loop; the outer loop's increment then turns i from -1
						// into 0.
						break;
					}
				}
			}

		}
		if (isMegeFound)
		{
			mApp.getHouse().updateWalls();

			loadWalls(c);
		}
	}

	/**
	 * Pushes the new room ID down to every wall so each wall keeps pointing to its room.
	 */
	public void setID(int iD)
	{
		ID = iD;
		for (int i = 0; i < mWallLocations.size(); i++)
		{
			mWallLocations.get(i).setROOMID(ID);
		}
	}

	public void setSelected(boolean b)
	{
		for (int i = 0; i < mWallLocations.size(); i++)
		{
			mWallLocations.get(i).setSelected(b);
		}

	}

	public ArrayList<WallLocation> getWalls()
	{
		return mWallLocations;
	}

	public void addWallLocation(WallLocation w)
	{
		// Numbers the wall by its list position before adding it, so its ID equals the index
		// getWallLocation uses.
		w.setID(mWallLocations.size());
		mWallLocations.add(w);

	}

	/**
	 * Measures from the given point to the center of the last hole in the wall's first plane; the
	 * wall must have at least one hole, since none gives index -1.
	 */
	public float getDistanceClosestDoorToWallLength(WallLocation w, PointF newWallCoordinates)
	{
		int nDoors = w.getmPlanes()[0].getHoles().size();
		return Utils
				.getDistance(w.getmPlanes()[0].getHoles().get(nDoors - 1).getCenterPosition(),
						newWallCoordinates);

	}

	/**
	 * Overwrites this room's ID with the one given, and registers the new wall both here and with
	 * the application; its wall ID is its list position.
	 */
	public void addWallLocation(Context c, PointF[] points, float height, int ID)
	{

		this.ID = ID;
		int size = mWallLocations.size();
		WallLocation w = new WallLocation(c, points, height, size, ID);
		mWallLocations.add(w);
		mApp.addWallLocation(w);
	}

	/**
	 * Overwrites the room ID with rid on every call; hidden walls are skipped, and each shown wall
	 * is drawn with its list index.
	 */
	public void draw(int rid, Context c)
	{
		ID = rid;

		for (int i = 0; i < mWallLocations.size(); i++)
		{
			if (mWallLocations.get(i).isHidden())
			{
				continue;
			}
			mWallLocations.get(i).draw(i, c);

		}
	}

	public void setScalable(boolean b)
	{
		isScalable = b;

	}

	public boolean isScalable()
	{
		return isScalable;
	}

	public void loadTexture(GL10 gl, boolean isServerCordinatesSystem)
	{

		// Ceiling parts load only when isServerCordinatesSystem is false; floor 1 and both floor
		// contours load whenever present, and floor 0 is not loaded here.
		if (m_ceiling != null && !isServerCordinatesSystem)
			m_ceiling.loadTexture(false);

		if (m_floor[1] != null)
		{
			m_floor[1].loadTexture(true);

		}

		if (m_floorContour[0] != null)
		{
			m_floorContour[0].loadTexture();
		}
		if (m_floorContour[1] != null)
			m_floorContour[1].loadTexture();
		if (m_ceilingContour != null && !isServerCordinatesSystem)
			m_ceilingContour.loadTexture();

	}

	/**
	 * Builds the outline from wall start and end points as (x, z) pairs in wall order, adding each
	 * point once by exact PointF equality, so four closed walls give four corners.
	 */
	public void createPolygon()
	{
		polyGone = new ArrayList<PointF>();

		for (int i = 0; i < mWallLocations.size(); i++)
		{

			PointF pStart = new PointF(mWallLocations.get(i).getX1(), mWallLocations.get(i).getZ1());
			PointF pEnd = new PointF(mWallLocations.get(i).getX2(), mWallLocations.get(i).getZ2());
			if (!polyGone.contains(pStart))
				polyGone.add(pStart);
			if (!polyGone.contains(pEnd))
				polyGone.add(pEnd);

		}
	}

	public void updateHolesInAllWallsRatio()
	{
		for (int i = 0; i < mWallLocations.size(); i++)
		{
			if (mWallLocations.get(i).getWallKind() == WallLocation.WALL_KIND_WITH_HOLES)
				mWallLocations.get(i).updateHolesRatio();
		}
	}

	public void setSelectedWall(int selectedWallID, boolean selection)
	{
		// An index beyond the list is ignored; a negative index is not checked.
		if (mWallLocations.size() > selectedWallID)
			mWallLocations.get(selectedWallID).setSelected(selection);

	}

	public boolean isClashed()
	{
		// Clashed while at least one room or object ID remains in either set.
		return clashedWithRoomIDS.size() != 0 || clashedWithObjectsIDS.size() != 0;
	}

	/**
	 * The center is the plain average of the distinct outline points, not an area centroid:
	 * corners (0,0), (4,0), (4,2), (0,2) give (2,1). With no walls, pointCount is 0 and the float
	 * division yields NaN.
	 */
	public void calculateRoomCenter()
	{
		createPolygon();
		float x = 0;
		float z = 0;

		int pointCount = polyGone.size();

		for (int i = 0; i < pointCount; ++i)
		{

			PointF point = polyGone.get(i);
			x += point.x;
			z += point.y;

		}
		x /= pointCount;
		z /= pointCount;

		centerX = x;
		centerZ = z;
	}

	public void loadWalls(Context c)
	{
		for (int i = 0; i < mWallLocations.size(); i++)
		{
			mWallLocations.get(i).loadWalls(c);
		}
	}

	/**
	 * Appends the given IDs to the existing list without clearing it or checking for duplicates.
	 */
	public void setChildRoomsIDS(ArrayList<Integer> childRoomsIDS)
	{
		for (int i = 0; i < childRoomsIDS.size(); i++)
			this.childRoomsIDS.add(childRoomsIDS.get(i));
	}

	/**
	 * Builds one segment per wall, from the given point to that wall's center, indexed like the
	 * wall list.
	 */
	public void buildVectorsStructure(float x1, float z1)
	{

		structurDirections = new Segment[mWallLocations.size()];
		for (int i = 0; i < mWallLocations.size(); i++)
		{

			Segment s = new Segment(x1, z1, mWallLocations.get(i).getCenterX(), mWallLocations
					.get(i).getCenterZ());
			structurDirections[i] = s;
		}
	}

	/**
	 * Picks the sort axis from the first wall: if its x span exceeds its z span, points sort by x,
	 * otherwise by y, which holds z. The distinct end points of all walls are sorted, and the
	 * first and last become one new wall at the configured height; for example, (0,0)-(2,0) and
	 * (2,0)-(5,0) give (0,0)-(5,0). The old walls are removed by reference and the new one is
	 * appended with ID -1, so IDs stop matching positions until resetWallIDS runs.
	 */
	public void mergeWallsToSingleWall(ArrayList<WallLocation> wallLocationsForMerge, Context c)
	{
		ArrayList<PointF> points;
		final boolean isHorizontal;

		if (Math.abs(wallLocationsForMerge.get(0).getM_points()[1].x
				- wallLocationsForMerge.get(0).getM_points()[0].x) > Math
				.abs(wallLocationsForMerge.get(0).getM_points()[1].y
						- wallLocationsForMerge.get(0).getM_points()[0].y))
			isHorizontal = true;
		else
			isHorizontal = false;

		points = new ArrayList<PointF>();
		for (int i = 0; i < wallLocationsForMerge.size(); i++)
		{
			WallLocation w = wallLocationsForMerge.get(i);
			if (!points.contains(w.getM_points()[0]))
				points.add(w.getM_points()[0]);
			if (!points.contains(w.getM_points()[1]))
				points.add(w.getM_points()[1]);

		}

		Collections.sort(points, new Comparator<PointF>()
		{
			@Override
			public int compare(PointF point1, PointF point2)
			{

				if (isHorizontal)
				{
					return Float.compare(point1.x, point2.x);
				} else
					return Float.compare(point1.y, point2.y);
			}
		});
		PointF[] mergedPoints = new PointF[2];

		mergedPoints[0] = new PointF(points.get(0).x, points.get(0).y);
		mergedPoints[1] = new PointF(points.get(points.size() - 1).x, points.get(points.size() - 1).y);

		WallLocation mergedWall = new WallLocation(c, mergedPoints, Settings.getHeight(c), -1, ID);
		for (int i = 0; i < wallLocationsForMerge.size(); i++)
			mWallLocations.remove(wallLocationsForMerge.get(i));

		mWallLocations.add(mergedWall);

	}

	public void addChildID(int id)
	{
		childRoomsIDS.add(id);

	}

	public float getCenterX()
	{
		return centerX;
	}

	public float getCenterZ()
	{
		return centerZ;
	}

	/**
	 * A segment on the floor plane from (x1, z1) to (x2, z2).
	 */
	class Segment
	{
		float x1, x2, z1, z2;

		public Segment(float x1, float z1, float x2, float z2)
		{
			this.x1 = x1;
			this.z1 = z1;
			this.x2 = x2;
			this.z2 = z2;
		}

		public float getX1()
		{
			return x1;
		}

		public float getX2()
		{
			return x2;
		}

		public float getZ1()
		{
			return z1;
		}

		public float getZ2()
		{
			return z2;
		}
	}

	/**
	 * Returns the index of the wall with the largest center z; on ties the first such wall wins,
	 * since only a strictly greater value replaces it, and with no walls it returns 0.
	 */
	public int getNorthernWallIndex()
	{

		float y = -Float.MAX_VALUE;
		int index = 0;
		for (int i = 0; i < mWallLocations.size(); i++)
		{
			if (mWallLocations.get(i).getCenterZ() > y)
			{
				index = i;
				y = mWallLocations.get(i).getCenterZ();
			}
		}

		return index;

	}

	@Override
	public String toString()
	{
		String s = "";
		for (WallLocation wl : getWalls())
		{
			s += wl.toString() + "\n";
		}
		return s;

	}

	/**
	 * Renumbers walls by list position and stamps the room ID again, restoring the rule that a
	 * wall's ID equals its index after merges or removals.
	 */
	public void resetWallIDS()
	{
		for (int i = 0; i < mWallLocations.size(); i++)
		{
			mWallLocations.get(i).setID(i);
			mWallLocations.get(i).setROOMID(ID);
		}

	}

	/**
	 * Shifts every wall by the offset using the context stored at construction, then recomputes
	 * the center from the moved walls.
	 */
	public void moveTo(float diffX, float diffZ)
	{
		for (int i = 0; i < mWallLocations.size(); i++)
			mWallLocations.get(i).moveWall(new PointF(diffX, diffZ), mContext);

		calculateRoomCenter();

	}
}
