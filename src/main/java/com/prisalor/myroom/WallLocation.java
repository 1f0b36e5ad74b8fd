/*
 * Models one straight wall of a room as a two-point segment in the floor plane, with height,
 * thickness and material, and keeps its 3D render meshes in step with that segment. The segment's
 * x is world X and its y is world Z. Five Plane objects are rebuilt from the endpoints and
 * thickness, and loadWalls turns them into meshes: a plain Mesh for a plane without holes and a
 * Door mesh for a plane with holes, plus one top mesh per hole and ten build-mode marker meshes.
 * Doors and windows are held as parallel hole lists on the left and right planes at matching
 * indices, so each edit updates both lists before the meshes are repositioned. The wall also saves
 * to XML, a binary stream and a Parcel, and links itself to walls in the house that touch its
 * endpoints.
 */
package com.prisalor.myroom;

import android.app.Activity;
import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.Color;
import android.graphics.PointF;
import android.graphics.RectF;
import android.os.Parcel;
import android.os.Parcelable;
import android.support.v4.content.ContextCompat;
import android.util.Log;

import com.prisalor.myroom.Viewer3D.Constants;
import com.prisalor.myroom.Viewer3D.Door;
import com.prisalor.myroom.Viewer3D.DoorInfo;
import com.prisalor.myroom.Viewer3D.HoleInfo;
import com.prisalor.myroom.Viewer3D.Mesh;
import com.prisalor.myroom.Viewer3D.MyApplication;
import com.prisalor.myroom.Viewer3D.Room;
import com.prisalor.myroom.Viewer3D.WindowInfo;
import com.prisalor.myroom.util.Utils;
import com.prisalor.objloader.Number3d;

import java.io.IOException;
import java.io.ObjectInputStream;
import java.io.ObjectOutputStream;
import java.util.ArrayList;
import java.util.ConcurrentModificationException;
import java.util.HashMap;
import java.util.Vector;

import junit.framework.Assert;

import org.xmlpull.v1.XmlSerializer;

public class WallLocation implements Parcelable {

	/**
	 * wallKind selects the mesh layout that loadWalls documents. WITHOUT_HOLES keeps every plane
	 * in meshWalls. WITH_HOLES moves the two side planes into meshDoors.
	 */
	public static final int WALL_KIND_WITHOUT_HOLES = 0;
	public static final int WALL_KIND_WITH_HOLES = 1;
	private final String TAG = "MyRoom";
	/**
	 * Always reset to 0 by LoadXMLData, and reset by LoadData when the archive version is above 8.
	 */
	int m_color = 0;
	/**
	 * Material codes stored in m_material. Every constructor here that sets a material uses
	 * iRegular.
	 */
	public static final int iRegular = 0;
	public static final int iGypsum = 1;
	/**
	 * Always two endpoints, where x holds world X and y holds world Z. The array is public and
	 * setWallCoordinates changes it in place, so anyone holding it sees the new coordinates.
	 */
	public PointF[] m_points;
	private float m_height;
	private float m_thick;
	private int m_material;
	private int ID;
	private boolean isIntersected = false;
	private boolean isConnected = false;
	/**
	 * Starts at -1. This class only stores and returns it.
	 */
	private int movingType = -1;
	private boolean isHorizontal = false;
	private float mouseLeftRightToCenter = 0;
	private int wallKind = WALL_KIND_WITHOUT_HOLES;
	private boolean isHidden = false;
	/**
	 * Drawn on every call to draw. Index positions matter, because the top mesh and the per-hole
	 * top meshes are found by index.
	 */
	Vector<Mesh> meshWalls = new Vector<Mesh>();
	/**
	 * Holds either nothing or two Door meshes: index 0 for the left plane side and index 1 for the
	 * right plane side (see addHoleMeshs).
	 */
	Vector<Door> meshDoors = new Vector<Door>();
	/**
	 * Ten marker meshes: indices 0 to 4 sit at the start point and 5 to 9 at the end point.
	 * setPositionForMarkers depends on this exact order.
	 */
	Vector<Mesh> meshMarkers = new Vector<Mesh>();
	/**
	 * Fixed plane order: 0 left, 1 right, 2 front, 3 back, 4 top. Holes are kept only on planes 0
	 * and 1, at the same index on both, and getTopPlanePoints reads index 4.
	 */
	private Plane[] mPlanes = { new LeftPlane(), new RightPlane(),
			new FrontPlane(), new BackPlane(), new TopPlane() };
	private Context context;
	private int roomID;

	private boolean isSelected;
	private boolean isClashed;
	private float wallLength;
	/**
	 * Set by calculateWallMarkerSize to half the configured thickness plus 0.01. For example, a
	 * thickness of 0.2 gives 0.11.
	 */
	private float wallMarkerSquareSize;
	/**
	 * Starts at -1. The copy constructor carries it over and toString prints it.
	 */
	private int stickedWithRoomID = -1;
	/**
	 * myApp and app below are the same application singleton. myApp is read only by putTexture.
	 */
	MyApplication myApp = MyApplication.getInstance();
	// index 0: neighbour wall touching m_points[0], index 1: neighbour wall
	// touching m_points[1]
	private WallLocation[] neighbourWalls = { null, null };
	/**
	 * Starts at -1. This class only stores and returns it.
	 */
	private int childOfWall = -1;
	
	MyApplication app = MyApplication.getInstance();

	@Override
	public String toString() {
		// Reads m_points[0] and m_points[1], so it needs an instance whose points were set by a
		// constructor.
		return "roomId: " + roomID + ", wallId:" + ID + ", Points:"
				+ m_points[0] + ", " + m_points[1] + ","
				+ "Is Hidden? : " + this.isHidden() + " sticked with room "
				+ this.getStickedWithRoomID();

	}

	/**
	 * update the hole position in different data structures and meshDoors
	 * 
	 * @param intersectedHole
	 *            -             int describes which hole to update
	 * @param pos
	 *            -                new position (center)
	 */
	public void updateHolePosition(int intersectedHole, PointF pos) {
		// Needs a wall with holes: meshDoors must hold both side meshes, and meshWalls from index
		// 3 must hold one top mesh per hole.
		Log.d(TAG, "new position of hole = " + pos);
		HoleInfo holeInfo = getHolesInfo().get(intersectedHole);
		PointF prevPoint;

		// The neighbours bound the move: the previous hole's centre, or the start point for the
		// first hole. For example, hole 0 of two is bounded by m_points[0] and the centre of hole
		// 1.
		if (intersectedHole > 0) {
			prevPoint = getHolesInfo().get(intersectedHole - 1)
					.getCenterPosition();
		} else {
			prevPoint = this.m_points[0];
		}
		PointF nextPoint;
		if (intersectedHole < getHolesInfo().size() - 1) {
			nextPoint = getHolesInfo().get(intersectedHole + 1)
					.getCenterPosition();
		} else {
			nextPoint = this.m_points[1];
		}
		PointF[] boundaries = { prevPoint, nextPoint };

		// Clamps the new centre into the span between the two bounds, taking the hole width into
		// account, so the hole cannot jump past a neighbour or the wall end.
		pos = Utils
				.clampToBoundaries(boundaries, pos, holeInfo.getHoleWidth());

		// The clamped centre is turned into each side plane's own relative coordinates, and both
		// parallel HoleInfo entries at this index are updated.
		PointF relativeDoorPositionLeft = mPlanes[0]
				.calcRelativePositionOfDoor(pos);
		holeInfo.updatePosition(pos, relativeDoorPositionLeft);

		HoleInfo rightMeshHole = mPlanes[1].getHoles().get(intersectedHole);
		PointF relativeDoorPositionRight = mPlanes[1]
				.calcRelativePositionOfDoor(pos);
		rightMeshHole.updatePosition(pos, relativeDoorPositionRight);

		// update the coordinates in the mesh
		for (int i = 3; i < meshWalls.size(); i++) {
			setTopDoorCoordinates(meshWalls.get(i), mPlanes[0].getHoles()
					.get(i - 3).getRelativePosition(),
					mPlanes[1].getHoles().get(i - 3).getRelativePosition(),
					context);
		}

		// The side meshes sit half the thickness out on either side of the centre line: +1 for
		// meshDoors 0 and -1 for meshDoors 1. The last argument 0 is the flag that
		// setDoorCoordinates calls "both moving".
		float[] offsetCordsN = calculateParallelXZ(m_points[0].x,
				m_points[0].y, m_points[1].x, m_points[1].y, 1,
				m_thick / 2);
		this.meshDoors.get(0).updateDoorsInMesh(mPlanes[0].getHoles(),
				mPlanes[0].getWallPoints());
		this.meshDoors.get(0).setPositionVertical(offsetCordsN[0], m_height,
				offsetCordsN[1], offsetCordsN[2], m_height, offsetCordsN[3], 0);
		float[] offsetCordsS = calculateParallelXZ(m_points[0].x,
				m_points[0].y, m_points[1].x, m_points[1].y, -1,
				m_thick / 2);
		this.meshDoors.get(1).updateDoorsInMesh(mPlanes[1].getHoles(),
				mPlanes[1].getWallPoints());

		this.meshDoors.get(1).setPositionVertical(offsetCordsS[0], m_height,
				offsetCordsS[1], offsetCordsS[2], m_height, offsetCordsS[3], 0);

		// Recomputes each hole's ratio along the wall, so a later resize in
		// updateDoorsInWallLocation keeps the hole where it was just dropped. The vertex buffers
		// are refreshed only after all geometry is updated.
		updateHolesRatio();
		this.meshDoors.get(0).updateVertexBuffer();
		this.meshDoors.get(1).updateVertexBuffer();
	}

	
	 /**
	  * A wall key made of a wall ID and a room ID. equals compares both fields and casts its
	  * argument, so it must be given a WallIDInfo.
	  */
	 public static class WallIDInfo{
		  private int wallID = -1;
		  private int roomID = -1;
		  
		  public WallIDInfo(int wallID, int roomID){
			  this.wallID = wallID;
			  this.roomID = roomID;
		  }
		
		  @Override
		  public boolean equals(Object o) {
			  WallIDInfo otherWallID = (WallIDInfo) o;
			  return (this.getWallID() == otherWallID.getWallID() && this.getRoomID() == otherWallID.getRoomID());
		  }
		  
		public int getWallID() {
			return wallID;
		}
		
		public int getRoomID() {
			return roomID;
		}
		  
	  }
	
	

	/**
	 * Height and thickness come from Settings. Both endpoints start at the origin, so the planes
	 * and the markers built here are made from a zero-length segment until coordinates are set.
	 */
	public WallLocation(Activity context, int ID, int roomID) {
		this.context = context;
		m_points = new PointF[2];
		m_points[0] = new PointF();
		m_points[1] = new PointF();
		this.ID = ID;
		this.roomID = roomID;
		m_rect = new RectF();
		m_height = Settings.getHeight(context);
		m_thick = Settings.getThickness(context);
		m_material = iRegular;
		this.m_texture = new TextureContent();
		CreatePlanes(context);
		meshMarkers = this.createMarkers();
	}

	/**
	 * Sets only m_rect and m_texture. m_points, context, the planes' geometry and all meshes are
	 * left at their defaults.
	 */
	public WallLocation(Context context, int ID, RectF boundBox) {
		this.m_rect = new RectF(boundBox);
		this.m_texture = new TextureContent();
	}

	/**
	 * The context is cast to Activity, so callers must pass one. Points and m_rect are copied,
	 * while m_texture is the same object as the copy's.
	 */
	public WallLocation(Context context, WallLocation copy) {
		this.context = (Activity) context;
		this.m_color = copy.m_color;
		int nEdges = copy.m_points.length;
		this.m_points = new PointF[nEdges];
		for (int i = 0; i < nEdges; i++) {
			this.m_points[i] = new PointF(copy.m_points[i].x,
					copy.m_points[i].y);
		}
		this.meshDoors.clear();
		this.meshWalls.clear();
		this.m_rect = new RectF(copy.m_rect);
		this.m_texture = copy.m_texture;

		this.m_height = copy.m_height;
		this.m_thick = copy.m_thick;
		this.m_material = copy.m_material;
		this.isHidden = copy.isHidden;
		this.stickedWithRoomID = copy.stickedWithRoomID;
		this.CreatePlanes(context);
		// Each hole is copied by its exact class. A DoorInfo stays a DoorInfo, and anything else
		// is copied as a WindowInfo.
		int nDoor = copy.mPlanes[0].getHoles().size();
		for (int i = 0; i < nDoor; i++) {
			// copy doors to both sides
			if (copy.getPlanes()[0].getHoles().get(i).getClass() == DoorInfo.class) {
				mPlanes[0].setDoor(new DoorInfo((DoorInfo) copy.mPlanes[0]
						.getHoles().get(i)));
				mPlanes[1].setDoor(new DoorInfo((DoorInfo) copy.mPlanes[1]
						.getHoles().get(i)));
			} else {
				mPlanes[0].setDoor(new WindowInfo((WindowInfo) copy.mPlanes[0]
						.getHoles().get(i)));
				mPlanes[1].setDoor(new WindowInfo((WindowInfo) copy.mPlanes[1]
						.getHoles().get(i)));
			}

		}
		// From here on, this wall uses the copy's own Plane array. Later plane and hole edits on
		// either wall act on the same objects.
		this.mPlanes = copy.mPlanes;
		this.m_texture = copy.m_texture;

		// Meshes are built from the shared planes. calculateWallMarkerSize then reads this wall's
		// context.
		loadWalls(context);
		calculateWallMarkerSize();
		// The markers are built by the source wall, from its points and context, and appended to
		// this wall's empty marker list.
		meshMarkers.addAll(copy.createMarkers());
		// Links this wall to touching walls in every room of the house, and writes itself into
		// their neighbour slots as well.
		this.setNeighbourWalls();
	}

	/**
	 * Copies the coordinates of the first two points rather than keeping the caller's array.
	 * Thickness is read from Settings through the application context.
	 */
	public WallLocation(Context context, PointF[] points, float height,
			int wallId, int roomID) {
		this.context = context;
		this.ID = wallId;
		this.roomID = roomID;
		m_points = new PointF[2];
		m_points[0] = new PointF();
		m_points[1] = new PointF();
		for (int i = 0; i < 2; i++) {
			m_points[i].x = points[i].x;
			m_points[i].y = points[i].y;
		}

		m_rect = new RectF();
		m_height = height;
		m_thick = Settings.getThickness(app.getApplicationContext());
		m_material = iRegular;
		this.CreatePlanes(context);
		this.m_texture = new TextureContent();
		meshMarkers = this.createMarkers();
	}

	/**
	 * coordinate is 0 for the start point or 1 for the end point, matching neighbourWalls.
	 */
	public boolean hasNeighbourWallInCoordinate(int coordinate) {
		return this.getNeighbourWalls()[coordinate] != null;
	}

	/**
	 * Check if the ray intersect with the door. if not return -1 else return
	 * door index
	 * 
	 * @return
	 */
	public int getIntersectedHoleInfo() {
		// The application's selected plane index picks both the Door mesh that was hit and the
		// plane whose holes are tested, so it must be 0 or 1.
		Door intersectedHole = this.getMeshDoors().get(
				app.getSelectedPlaneIndex());

		// get the intersection ray on the mesh (x, 0, z)
		Number3d intersectionPointWithMesh = intersectedHole
				.getIntersectionRayWithMesh();

		// The hit point is projected to the floor as (x, z), the same space as the hole positions.
		PointF intersectionPoint = new PointF(intersectionPointWithMesh.x,
				intersectionPointWithMesh.z);

		Log.d("removehole", "Intersection Point " + intersectionPointWithMesh);

		// the holes of the plane whose door mesh was hit, on the same face line as the hit
		Vector<HoleInfo> intersectedWallHoleInfos = mPlanes[app.getSelectedPlaneIndex()].getHoles();
		for (int i = 0; i < intersectedWallHoleInfos.size(); i++) {
			float holeWidth = intersectedWallHoleInfos.get(i).getHoleWidth();
			// calculate the hole position
			PointF holeCenterPosition = intersectedWallHoleInfos.get(i)
					.getRelativePosition();
			float wallDirectionX = this.getWallDirection().x;
			float wallDirectionZ = this.getWallDirection().y;
			// The hole's span runs half its width either way along the wall direction from its
			// relative centre. For example, centre (2, 0), width 0.8 and direction (1, 0) give
			// (1.6, 0) to (2.4, 0).
			PointF holeStartCoordinates = new PointF(holeCenterPosition.x
					- (holeWidth / 2) * wallDirectionX, holeCenterPosition.y
					- (holeWidth / 2) * wallDirectionZ);
			PointF holeEndCoordinates = new PointF(holeCenterPosition.x
					+ (holeWidth / 2) * wallDirectionX, holeCenterPosition.y
					+ (holeWidth / 2) * wallDirectionZ);
			Log.d("removehole", "Hole : " + holeStartCoordinates + "/"
					+ holeEndCoordinates);
			// if the intersection point is within the bounding box return the
			// hole info
			PointF[] bBoxCoordinates = { holeStartCoordinates, holeEndCoordinates };
			// Uses zero tolerance, and the first hole whose span box contains the hit wins.
			if (Utils.isPointInBoundingBox(bBoxCoordinates,
					intersectionPoint, 0)) {
				Log.d("removehole", "found");
				return i;
			}
		}
		return -1;
	}
	
	public int getClosestIntersectedHoleInfo() {
		// Unlike getIntersectedHoleInfo, this needs no containment. It returns the left-plane hole
		// whose span lies nearest the hit point, and -1 only when the wall has no holes.
		Door intersectedHole = this.getMeshDoors().get(
				app.getSelectedPlaneIndex());

		// get the intersection ray on the mesh (x, 0, z)
		Number3d intersectionPointWithMesh = intersectedHole
				.getIntersectionRayWithMesh();

		PointF intersectionPoint = new PointF(intersectionPointWithMesh.x,
				intersectionPointWithMesh.z);

		Log.d("removehole", "Intersection Point " + intersectionPointWithMesh);

		// Starts at the largest float, so the first hole is always taken. The strict < keeps the
		// earlier index on a tie.
		double minDist = Float.MAX_VALUE;
		int argmin = -1;
		
		Vector<HoleInfo> intersectedWallHoleInfos = this.getHolesInfo();
		float wallDirectionX = this.getWallDirection().x;
		float wallDirectionZ = this.getWallDirection().y;
		for (int i = 0; i < intersectedWallHoleInfos.size(); i++) {
			float holeWidth = intersectedWallHoleInfos.get(i).getHoleWidth();
			// calculate the hole position
			PointF holeCenterPosition = intersectedWallHoleInfos.get(i)
					.getRelativePosition();
			PointF holeStartCoordinates = new PointF(holeCenterPosition.x
					- (holeWidth / 2) * wallDirectionX, holeCenterPosition.y
					- (holeWidth / 2) * wallDirectionZ);
			PointF holeEndCoordinates = new PointF(holeCenterPosition.x
					+ (holeWidth / 2) * wallDirectionX, holeCenterPosition.y
					+ (holeWidth / 2) * wallDirectionZ);
			Log.d("removehole", "Hole : " + holeStartCoordinates + "/"
					+ holeEndCoordinates);
			// keep the hole closest to the intersection point
			PointF[] holeBBoxCoordinates = { holeStartCoordinates, holeEndCoordinates };
			double currDist = Utils.distancePointToSegment(holeBBoxCoordinates, intersectionPoint);
			if (currDist < minDist) {
				minDist = currDist;
				argmin = i;
			}
		}
		return argmin;
	}

	public void setStickedWithRoomID(int stickedWithRoomID) {
		this.stickedWithRoomID = stickedWithRoomID;

	}
	
	public void setChildOfWall(int wallID) {
		this.childOfWall = wallID;
	}
	
	public int getChildOfWall() {
		return this.childOfWall;
	}
	
	
	public int getStickedWithRoomID() {
		return stickedWithRoomID;
	}

	/**
	 * Saved in both formats. UpdateRect stores the caller's RectF itself, and getRect returns that
	 * same object.
	 */
	public RectF m_rect;

	/**
	 * The wall-level texture. SaveXMLData writes it in place of plane data for the 400 and 500
	 * entries.
	 */
	TextureContent m_texture;

	public Vector<Mesh> getmWalls() {
		return meshWalls;
	}

	public void setID(int id) {
		ID = id;
	}

	public PointF[] getM_points() {
		return m_points;
	}

	public int getMovingType() {
		return movingType;
	}

	public void setMovingType(int movingType) {
		this.movingType = movingType;
	}

	public void setIntersected(boolean isIntersected) {
		this.isIntersected = isIntersected;
		this.updateMeshColors();
	}

	public void setisHidden(boolean isHidden) {
		this.isHidden = isHidden;
	}

	public boolean isHidden() {
		return isHidden;
	}

	public void setConnected(boolean isConnected) {
		this.isConnected = isConnected;
	}

	public void setROOMID(int roomID) {
		this.roomID = roomID;
	}

	/**
	 * Endpoints are rounded to 4 decimals and matched in either order, so a wall equals its
	 * reversed copy. IDs, room and height are ignored, and the argument must be a WallLocation.
	 */
	@Override
	public boolean equals(Object o) {
		WallLocation other = (WallLocation) o;

		PointF[] thisRoundedPoints = Utils
				.getRoundedPointsXDecPoints(this.m_points, 4);
		PointF[] otherRoundedPoints = Utils.getRoundedPointsXDecPoints(
				other.m_points, 4);

		return (((Utils.myPointFComp.compare(thisRoundedPoints[0],
				otherRoundedPoints[0]) == 0) && (Utils.myPointFComp.compare(
				thisRoundedPoints[1], otherRoundedPoints[1]) == 0)) || ((Utils.myPointFComp
				.compare(thisRoundedPoints[0], otherRoundedPoints[1]) == 0) && (Utils.myPointFComp
				.compare(thisRoundedPoints[1], otherRoundedPoints[0]) == 0)));

	}

	public boolean isIntersected() {
		return isIntersected;
	}

	/**
	 * Returns the top plane's point array itself, not a copy.
	 */
	public PointF[] getTopPlanePoints() {
		return this.mPlanes[4].mPoints;
	}

	public void setClashed(boolean isClashed) {
		this.isClashed = isClashed;
		updateMeshColors();
	}

	/**
	 * Selection or intersection takes priority over a clash. In either case the top face gets a
	 * third of each RGB channel of the highlight: green (0, 255, 0) becomes (0, 85, 0). With
	 * neither state set, the body is grey and white and the top is black.
	 */
	public void updateMeshColors() {

		int ambientColor = android.graphics.Color.argb(255, 178, 178, 178);
		int specularColor = Color.argb(255, 178, 178, 178);
		int diffuseColor = Color.WHITE;
		int farendColorBothSizeTop = Color.BLACK;
		
		int selectedBoundBoxColor = Color.GREEN;
		
		int clashedColor = ContextCompat.getColor(app.getBaseContext(), R.color.collidedWallColor);
		
		int buildMarkersColor = ContextCompat.getColor(app.getBaseContext(), R.color.buildingMarkersColor);
		

		if (isSelected || isIntersected) {
			diffuseColor = selectedBoundBoxColor;
			ambientColor = selectedBoundBoxColor;
			specularColor = selectedBoundBoxColor;
			farendColorBothSizeTop = Color.argb(Color.alpha(selectedBoundBoxColor),
                    Color.red(selectedBoundBoxColor) / 3,
                    Color.green(selectedBoundBoxColor) / 3,
                    Color.blue(selectedBoundBoxColor) / 3);
		} else{
			if (isClashed){
				diffuseColor = clashedColor;
				ambientColor = clashedColor;
				specularColor = clashedColor;
				farendColorBothSizeTop = Color.argb(Color.alpha(diffuseColor),
                        Color.red(diffuseColor) / 3,
                        Color.green(diffuseColor) / 3,
                        Color.blue(diffuseColor) / 3);
			}
		}

		// Plain layout: every mesh gets the body colour, then the top mesh at index 4 is
		// overwritten with the top colour.
		if (wallKind != WALL_KIND_WITH_HOLES) {
			for (Mesh meshWall : meshWalls) {
				meshWall.setColor(specularColor, ambientColor, diffuseColor);
			}
			int topPlaneIndex = this.getTopPlaneIndex();
			
			// JUnit's assertEquals throws AssertionFailedError when the top index is not below the
			// mesh count.
			Assert.assertEquals(true, topPlaneIndex < meshWalls.size());
			if (topPlaneIndex < meshWalls.size()){ // in case we deleted the wall or something
				meshWalls.get(topPlaneIndex).setColor(farendColorBothSizeTop,
						farendColorBothSizeTop, farendColorBothSizeTop);
			}
			
		} else {
			for (Mesh meshWall : meshWalls) {
				meshWall.setColor(specularColor, ambientColor, diffuseColor);
			}
			
			// This branch runs only for WALL_KIND_WITH_HOLES, so the index here is 2, the same
			// value getTopPlaneIndex gives.
			int topPlaneIndex;
			if (this.getWallKind() == WALL_KIND_WITH_HOLES)
				topPlaneIndex = 2;
			else
				topPlaneIndex = 4; // index of the top wall mesh
			Log.d("plain", "top plain Index = " + topPlaneIndex
					+ " meshWalls.size() = " + meshWalls.size());
			Assert.assertEquals(true, topPlaneIndex < meshWalls.size());
			if (topPlaneIndex < meshWalls.size()){ // in case we deleted the wall or something
				meshWalls.get(topPlaneIndex).setColor(farendColorBothSizeTop,
						farendColorBothSizeTop, farendColorBothSizeTop);
			}
			// The per-hole top meshes after the top face are painted white. This replaces the
			// brown colour loadWalls gave them.
			for (int i = topPlaneIndex + 1; i < meshWalls.size(); i++) {
				meshWalls.get(i).setColor(Color.WHITE, Color.WHITE, Color.WHITE);
			}

			// Both side Door meshes take the body colour, so a selected or clashed wall with holes
			// is highlighted on both faces.
			for (Door meshDoor : meshDoors) {
				meshDoor.setColor(specularColor, ambientColor, diffuseColor);
			}
		}

		// Markers always use the building-marker colour, whatever the selection or clash state.
		for (Mesh marker : meshMarkers) {
			marker.setColor(buildMarkersColor, buildMarkersColor, buildMarkersColor);
		}

	}

	/**
	 * Matches the layouts described at loadWalls: index 2 when the side planes are Door meshes,
	 * otherwise index 4.
	 */
	public int getTopPlaneIndex() {
		if (this.getWallKind() == WallLocation.WALL_KIND_WITH_HOLES)
			return 2;
		else
			return 4; // index of the top wall mesh
		
	}

	public boolean isClashed() {
		return isClashed;
	}

	/**
	 * Shifts both endpoints by the same vector and applies them through setWallCoordinates, so
	 * meshes, planes, markers and holes follow. For example, (0,0)-(2,0) moved by (1,1) becomes
	 * (1,1)-(3,1).
	 */
	public void moveWall(PointF moveVector, Context context) {

		PointF currentStart = new PointF(this.m_points[0].x + moveVector.x,
				this.m_points[0].y + moveVector.y);
		PointF currentEnd = new PointF(this.m_points[1].x + moveVector.x,
				this.m_points[1].y + moveVector.y);

		setWallCoordinates(new PointF[] { currentStart, currentEnd }, context,
				"");
	}

	/**
	 * Only computes and changes nothing: the same length and direction, recentred. For example,
	 * (0,0)-(4,0) with new centre (5,5) gives DX=3, DZ=5 and returns (3,5)-(7,5).
	 */
	public PointF[] calculateNewWallCoordinates(PointF newCenter) {
		PointF currentStart = new PointF(this.m_points[0].x,
				this.m_points[0].y);
		PointF currentEnd = new PointF(this.m_points[1].x, this.m_points[1].y);

		float currentCenterx = (currentStart.x + currentEnd.x) / 2;
		float currentCenterz = (currentStart.y + currentEnd.y) / 2;
		float DX = newCenter.x - currentCenterx;
		float DZ = newCenter.y - currentCenterz;
		float xNew1 = currentStart.x + DX;
		float zNew1 = currentStart.y + DZ;
		float xNew2 = currentEnd.x + DX;
		float zNew2 = currentEnd.y + DZ;
		PointF start = new PointF(xNew1, zNew1);
		PointF end = new PointF(xNew2, zNew2);
		return (new PointF[] { start, end });
	}

	/**
	 * Counts every hole on the left plane, windows included.
	 */
	public int getNumberDoors() {
		return mPlanes[0].getHoles().size();
	}

	/**
	 * Keeps the centre and the angle and rescales to length l. For example, centre (2,0), angle 0
	 * and l=6 give (-1,0)-(5,0). A zero-length wall has atan2(0,0)=0, so it is laid along +X.
	 */
	public void setWallLength(float l, Context context) {
		this.wallLength = l;

		float wallAngle = (float) Math.atan2(m_points[1].y - m_points[0].y,
				m_points[1].x - m_points[0].x);

		// The new endpoints are the centre plus and minus half of l, times the unit direction
		// taken from the angle.
		float startX = this.getCenterX() - (l / 2)
				* (float) Math.cos(wallAngle);
		float startZ = this.getCenterZ() - (l / 2)
				* (float) Math.sin(wallAngle);

		float endX = this.getCenterX() + (l / 2)
				* (float) Math.cos(wallAngle);
		float endZ = this.getCenterZ() + (l / 2)
				* (float) Math.sin(wallAngle);

		// The stored wallLength is only recorded; getWallLength always recomputes from m_points.
		setWallCoordinates(startX, startZ, endX, endZ, context, "set length");

	}

	public float getWallLength() {
		return (float) Math.sqrt(Math.pow(m_points[1].x - m_points[0].x, 2)
				+ Math.pow(m_points[1].y - m_points[0].y, 2));
	}

	/**
	 * Builds the ten marker meshes in the order setPositionForMarkers expects. At each end: two
	 * side faces, two caps, then a horizontal top. The wall must have non-zero length, because the
	 * direction is divided by it.
	 */
	public Vector<Mesh> createMarkers() {
		Vector<Mesh> meshMarkers = new Vector<Mesh>();

		// Refreshes the marker size from the current configured thickness before any geometry uses
		// it.
		calculateWallMarkerSize();
		float wallDx = m_points[1].x - m_points[0].x;
		float wallDy = m_points[1].y - m_points[0].y;
		// Normalize the wallDx and wallDy
		float wallLength = getWallLength();
		wallDx = wallDx / wallLength;
		wallDy = wallDy / wallLength;

		// The start markers span from one marker size behind m_points[0] to one marker size ahead
		// of it, along the wall.
		float nLeftStartX = m_points[0].x - this.getWallDirection().x
				* this.wallMarkerSquareSize;
		float nLeftStartZ = m_points[0].y - this.getWallDirection().y
				* this.wallMarkerSquareSize;
		float nLeftEndX = m_points[0].x + wallMarkerSquareSize * wallDx;
		float nLeftEndZ = m_points[0].y + wallMarkerSquareSize * wallDy;
		// Offset to one side (-1) by the marker size. Meshes are created at the configured height
		// plus 0.2.
		float[] offsetCordsNwallLeftMeshMarkers = calculateParallelXZ(
				nLeftStartX, nLeftStartZ, nLeftEndX, nLeftEndZ, -1.0f,
				wallMarkerSquareSize);
		meshMarkers
				.add(new Mesh(
						context,
						new PointF[] {
								new PointF(offsetCordsNwallLeftMeshMarkers[0],
										offsetCordsNwallLeftMeshMarkers[1]),
								new PointF(offsetCordsNwallLeftMeshMarkers[2],
										offsetCordsNwallLeftMeshMarkers[3]) },
						mPlanes[0].getTextureContent(), roomID, 0,
						Settings.getHeight(context) + 0.2f, m_material));

		float sLeftStartX = m_points[0].x - this.getWallDirection().x
				* wallMarkerSquareSize;
		float sLeftStartZ = m_points[0].y - this.getWallDirection().y
				* wallMarkerSquareSize;
		float sLeftEndX = m_points[0].x + wallMarkerSquareSize * wallDx;
		float sLeftEndZ = m_points[0].y + wallMarkerSquareSize * wallDy;
		// Unlike its partner, this side is offset by half the wall thickness.
		// setPositionForMarkers later places both sides at the marker size.
		float[] offsetCordsSwallleftMarkers = calculateParallelXZ(sLeftStartX,
				sLeftStartZ, sLeftEndX, sLeftEndZ, 1.0f, this.m_thick / 2);
		meshMarkers
				.add(new Mesh(
						context,
						new PointF[] {
								new PointF(offsetCordsSwallleftMarkers[0],
										offsetCordsSwallleftMarkers[1]),
								new PointF(offsetCordsSwallleftMarkers[2],
										offsetCordsSwallleftMarkers[3]) },
						mPlanes[1].getTextureContent(), roomID, 0,
						Settings.getHeight(context) + 0.2f, m_material));
		// Do not forget to change the indexes of the next lines if you change
		// something before..
		meshMarkers
				.add(new Mesh(
						context,
						new PointF[] {
								new PointF(offsetCordsSwallleftMarkers[2],
										offsetCordsSwallleftMarkers[3]),
								new PointF(offsetCordsNwallLeftMeshMarkers[2],
										offsetCordsNwallLeftMeshMarkers[3]) },
						mPlanes[1].getTextureContent(), roomID, 0,
						Settings.getHeight(context) + 0.2f, m_material));
		// The fourth and fifth meshes are built from the same corner pair. The fifth is then
		// reshaped below into the horizontal top.
		meshMarkers
				.add(new Mesh(
						context,
						new PointF[] {
								new PointF(offsetCordsSwallleftMarkers[0],
										offsetCordsSwallleftMarkers[1]),
								new PointF(offsetCordsNwallLeftMeshMarkers[0],
										offsetCordsNwallLeftMeshMarkers[1]) },
						mPlanes[1].getTextureContent(), roomID, 0,
						Settings.getHeight(context) + 0.2f, m_material));
		meshMarkers
				.add(new Mesh(
						context,
						new PointF[] {
								new PointF(offsetCordsSwallleftMarkers[0],
										offsetCordsSwallleftMarkers[1]),
								new PointF(offsetCordsNwallLeftMeshMarkers[0],
										offsetCordsNwallLeftMeshMarkers[1]) },
						mPlanes[1].getTextureContent(), roomID, 0,
						Settings.getHeight(context) + 0.2f, m_material));
		// Turns mesh 4 into a horizontal quad through the outer corners of both side offsets, at
		// m_height.
		meshMarkers
				.get(4)
				.setPositionHorizontal(offsetCordsSwallleftMarkers[0],
						m_height, offsetCordsSwallleftMarkers[1],
						offsetCordsSwallleftMarkers[0], m_height,
						offsetCordsSwallleftMarkers[1],
						offsetCordsNwallLeftMeshMarkers[0],
						m_height,
						offsetCordsNwallLeftMeshMarkers[1],
						offsetCordsNwallLeftMeshMarkers[0],
						m_height,
						offsetCordsNwallLeftMeshMarkers[1]);

		// The end markers mirror the start: from one marker size beyond m_points[1] back toward
		// the wall.
		float nRightStartX = m_points[1].x + this.getWallDirection().x
				* wallMarkerSquareSize;
		float nRightStartZ = m_points[1].y + this.getWallDirection().y
				* wallMarkerSquareSize;
		float nRightEndX = m_points[1].x - wallMarkerSquareSize * wallDx;
		float nRightEndZ = m_points[1].y - wallMarkerSquareSize * wallDy;
		// Unlike the start markers, both end sides here are offset by the marker size.
		float[] offsetCordsNwallRightMarkers = calculateParallelXZ(nRightStartX,
				nRightStartZ, nRightEndX, nRightEndZ, -1.0f, wallMarkerSquareSize);
		meshMarkers
				.add(new Mesh(
						context,
						new PointF[] {
								new PointF(offsetCordsNwallRightMarkers[0],
										offsetCordsNwallRightMarkers[1]),
								new PointF(offsetCordsNwallRightMarkers[2],
										offsetCordsNwallRightMarkers[3]) },
						mPlanes[0].getTextureContent(), roomID, 0,
						Settings.getHeight(context) + 0.2f, m_material));

		float sRightStartX = m_points[1].x + this.getWallDirection().x
				* wallMarkerSquareSize;
		float sRightStartZ = m_points[1].y + this.getWallDirection().y
				* wallMarkerSquareSize;
		float sRightEndX = m_points[1].x - wallMarkerSquareSize * wallDx;
		float sRightEndZ = m_points[1].y - wallMarkerSquareSize * wallDy;
		float[] offsetCordsSwallRightMarkers = calculateParallelXZ(
				sRightStartX, sRightStartZ, sRightEndX, sRightEndZ, 1.0f,
				wallMarkerSquareSize);
		meshMarkers
				.add(new Mesh(
						context,
						new PointF[] {
								new PointF(offsetCordsSwallRightMarkers[0],
										offsetCordsSwallRightMarkers[1]),
								new PointF(offsetCordsSwallRightMarkers[2],
										offsetCordsSwallRightMarkers[3]) },
						mPlanes[1].getTextureContent(), roomID, 0,
						Settings.getHeight(context) + 0.2f, m_material));
		// Do not forget to change the indexes of the next lines if you change
		// something before..
		meshMarkers
				.add(new Mesh(
						context,
						new PointF[] {
								new PointF(offsetCordsSwallRightMarkers[2],
										offsetCordsSwallRightMarkers[3]),
								new PointF(offsetCordsNwallRightMarkers[2],
										offsetCordsNwallRightMarkers[3]) },
						mPlanes[1].getTextureContent(), roomID, 0,
						Settings.getHeight(context) + 0.2f, m_material));
		meshMarkers
				.add(new Mesh(
						context,
						new PointF[] {
								new PointF(offsetCordsSwallRightMarkers[0],
										offsetCordsSwallRightMarkers[1]),
								new PointF(offsetCordsNwallRightMarkers[0],
										offsetCordsNwallRightMarkers[1]) },
						mPlanes[1].getTextureContent(), roomID, 0,
						Settings.getHeight(context) + 0.2f, m_material));

		meshMarkers
				.add(new Mesh(
						context,
						new PointF[] {
								new PointF(offsetCordsSwallRightMarkers[0],
										offsetCordsSwallRightMarkers[1]),
								new PointF(offsetCordsNwallRightMarkers[0],
										offsetCordsNwallRightMarkers[1]) },
						mPlanes[1].getTextureContent(), roomID, 0,
						Settings.getHeight(context) + 0.2f, m_material));

		// The last mesh added is index 9, the horizontal top of the end marker.
		meshMarkers
				.get(meshMarkers.size() - 1)
				.setPositionHorizontal(offsetCordsSwallRightMarkers[0],
						m_height, offsetCordsSwallRightMarkers[1],
						offsetCordsSwallRightMarkers[0], m_height,
						offsetCordsSwallRightMarkers[1],
						offsetCordsNwallRightMarkers[0],
						m_height,
						offsetCordsNwallRightMarkers[1],
						offsetCordsNwallRightMarkers[0],
						m_height,
						offsetCordsNwallRightMarkers[1]);

		// Returns a new list. Callers replace or extend meshMarkers with it.
		return meshMarkers;
	}

	/**
	 * Markers are drawn only in BUILD edit mode.
	 */
	public void drawMarkers() {
		if (app.getEditMode() == Constants.EDIT_MODE.BUILD) {
			for (int i = 0; i < this.meshMarkers.size(); i++) {
				meshMarkers.get(i).draw(this.ID, roomID, false);
			}
		}
	}

	/**
	 * Only the planes are rebuilt with the new thickness. The meshes are rebuilt later by
	 * loadWalls, which re-creates the planes from m_thick.
	 */
	public void setThickness(Context context, float thick) {
		m_thick = thick;
		for (Plane aPlane : mPlanes) {
			aPlane.Create(context, this.m_points, thick);
		}

	}

	public float getThickness() {
		return (m_thick);
	}

	public void setMaterial(int material) {
		m_material = material;
	}

	public int getMaterial() {
		return (m_material);
	}

	/**
	 * Each plane recomputes its geometry from the current endpoints and m_thick. Hole positions on
	 * the planes are relative to this geometry, so it is called after every coordinate change.
	 */
	public void CreatePlanes(Context context) {

		for (Plane aPlane : mPlanes) {
			aPlane.Create(context, this.m_points, m_thick);
		}

	}

	public Vector<Mesh> getMeshMarkers() {
		return meshMarkers;
	}

	/**
	 * Returns fresh copies, unlike getM_points, which returns the live array.
	 */
	public PointF[] getLocation() {
		return new PointF[] { new PointF(m_points[0].x, m_points[0].y),
				new PointF(m_points[1].x, m_points[1].y) };

	}

	/**
	 * Same length as getWallLength, computed in float.
	 */
	public float getWidth() {
		float dx = m_points[1].x - m_points[0].x;
		float dy = m_points[1].y - m_points[0].y;
		return (float) Math.sqrt(dx * dx + dy * dy);
	}

	public void UpdateRect(RectF rect) {
		m_rect = rect;
	}

	public RectF getRect() {
		return m_rect;
	}

	/**
	 * Returns null when no texture object exists.
	 */
	public Bitmap getTexture(Context context) {
		return m_texture != null ? m_texture.getBitmap(context) : null;
	}

	/**
	 * Writes the bitmap to a temporary path chosen by the application from the wall and room
	 * indices. If writing throws IOException, the trace is printed and the texture path is left as
	 * it was.
	 */
	public void putTexture(Context context, Bitmap bitmap, int iRoom, int iWall) {
		String bmpPath = myApp.getTempTextureContentPath(context, iWall, iRoom, -1);
		try {
			Utils.writeBitmap(bitmap, bmpPath, null);
			if (m_texture == null)
				m_texture = new TextureContent();
			m_texture.putBmpPath(bmpPath, TextureContent.BmpType.SDCARD);
		} catch (IOException e) {
			e.printStackTrace();
		}
	}

	public Plane[] getmPlanes() {
		return mPlanes;
	}

	public void setmPlanes(Plane[] mPlanes) {
		this.mPlanes = mPlanes;
	}

	/**
	 * Rebuilds every mesh from the planes, in plane order left, right, front, back, top. A plane
	 * without holes becomes a Mesh in meshWalls. A plane with holes becomes a Door in meshDoors
	 * instead. So a plain wall has meshWalls 0..4 with the top at 4. A holed wall has front, back
	 * and top at 0..2, then one top mesh per hole from index 3, with hole k at index 3 + k.
	 * getTopPlaneIndex, setDoorCoordinates, updateHolePosition and removeHoleInfo all depend on
	 * this layout.
	 */
	public void loadWalls(Context context) {
		// The planes are rebuilt first, so the meshes take the current endpoints and thickness.
		this.CreatePlanes(context);
		this.meshWalls.clear();
		this.meshDoors.clear();
		boolean isWallWithDoors = false;
		for (int iPlane = 0; iPlane < mPlanes.length; iPlane++) {
			Plane aPlane = mPlanes[iPlane];
			TextureContent textureContent = aPlane.getTextureContent();
			Vector<HoleInfo> holes = aPlane.getHoles();
			PointF[] points = aPlane.getWallPoints();
			// A plane without holes becomes a plain Mesh. In the shown code holes are added only
			// to planes 0 and 1, so front, back and top always take this branch.
			if (holes.isEmpty()) {
				Mesh w = new Mesh(context, points, textureContent, ID, iPlane,
						m_height, m_material);
				w.setRoomID(roomID);
				w.setWallID(ID);
				this.meshWalls.add(w);
			} else {
				isWallWithDoors = true;
				Door door;
				// Door side 0 is used for plane 0 and side 1 for any other holed plane. Door
				// thickness comes from Settings, not m_thick.
				if (iPlane == 0)
					door = new Door(context, points, textureContent, ID, 0,
							m_height, holes, Settings.getThickness(context),
							m_material);
				else
					door = new Door(context, points, textureContent, ID, 1,
							m_height, holes, Settings.getThickness(context),
							m_material);
				door.setRoomID(roomID);
				door.setWallID(ID);
				this.meshDoors.add(door);
			}

		}

		// One top mesh per hole, appended in hole order, so hole k's top lands at meshWalls index
		// 3 + k once the side planes have moved to meshDoors.
		for (int i = 0; i < mPlanes[0].getHoles().size(); i++) {

			int resID = mPlanes[0].getHoles().get(i).getTopResource();

			TextureContent textureContent = new TextureContent();
			textureContent
					.putDrawableId(resID, TextureContent.BmpType.DRAWABLE);
			int color = Color.argb(255, 179, 113, 27);
			Mesh topMesh = new Mesh(context, mPlanes[0].getWallPoints(),
					textureContent, 0, 0, this.m_height, this.m_material);
			topMesh.setColor(color, color, color);
			// The top mesh spans between the hole's relative positions on the two side planes,
			// that is, across the wall's thickness.
			PointF left = mPlanes[0].calcRelativePositionOfDoor(mPlanes[0]
					.getHoles().get(i).getCenterPosition());

			PointF right = mPlanes[1].calcRelativePositionOfDoor(mPlanes[1]
					.getHoles().get(i).getCenterPosition());
			this.setTopDoorCoordinates(topMesh, left, right, context);
			topMesh.updateVertexBuffer();
			meshWalls.add(topMesh);

		}

		// The kind is only ever raised to WITH_HOLES here. removeHoleInfo lowers it before it
		// calls this.
		if (isWallWithDoors) {
			this.setWallKind(WALL_KIND_WITH_HOLES);
		}
		// Recolouring runs after all meshes exist, so the brown top colour set above is replaced
		// by updateMeshColors.
		this.updateMeshColors();
		for (int i = 0; i < this.meshMarkers.size(); i++) {
			meshMarkers.get(i).setIsTextureLoaded(false);
		}

	}

	public void setWallKind(int wallKind) {
		this.wallKind = wallKind;
	}

	public void draw(int ID, Context context) {
		// Overwrites this wall's ID with the caller's value on every draw.
		this.ID = ID;
		// If drawing throws ConcurrentModificationException, it is logged and the remaining wall
		// and door meshes are skipped for this call. The markers are still drawn.
		try {
			for (int i = 0; i < meshWalls.size(); i++){
				meshWalls.get(i).draw(this.ID, roomID, false);
			}
			
			for (int i = 0; i < meshDoors.size(); i++){
				meshDoors.get(i).draw(this.ID, context);
			}
		} catch (ConcurrentModificationException c) {
			Log.w("concurrent", "ConcurrentModificationException");
			c.printStackTrace();
		}

		this.drawMarkers();

	}

	public Vector<Door> getMeshDoors() {
		return meshDoors;
	}

	/**
	 * Returns the left plane's live hole list. The right plane holds a parallel list at the same
	 * indices.
	 */
	public Vector<HoleInfo> getHolesInfo() {
		return mPlanes[0].getHoles();
	}

	public void putTextureDrawableId(Context context, int resId) {
		if (m_texture == null)
			m_texture = new TextureContent();
		m_texture.putDrawableId(resId, TextureContent.BmpType.DRAWABLE);
	}

	/**
	 * Copies only the non-null side bitmaps from w, into this wall's left and right planes,
	 * passing w's IDs.
	 */
	public void copyTexture(Context context, WallLocation w) {
		Bitmap leftBitmap = w.getmPlanes()[0].getTextureBitmap(context);
		Bitmap rightBitmap = w.getmPlanes()[1].getTextureBitmap(context);
		if (leftBitmap != null)
			mPlanes[0].putTexture(context, leftBitmap, w.getID(), w.getRoomID(), 0);
		if (rightBitmap != null)
			mPlanes[1].putTexture(context, rightBitmap, w.getID(), w.getRoomID(), 1);
	}

	public TextureContent getTextureContent() {
		return this.m_texture;
	}

	public int getColor() {
		return this.m_color;
	}

	public void setColor(int color) {
		m_color = color;
	}

	public float getHeight() {
		return this.m_height;
	}

	public void setHeight(float height) {
		this.m_height = height;
	}

	/**
	 * Clears the texture content of all five planes.
	 */
	public void ZeroPlanesTexture() {
		for (int iPlane = 0; iPlane < mPlanes.length; iPlane++) {
			Plane plane = mPlanes[iPlane];
			plane.ZeroTextureContent();
		}
	}

	public void SaveXMLData(Activity context, XmlSerializer serializer,
			int iWall, String folderPath) throws Exception {
		// Writes a dict of key/value tags that LoadXMLData reads back under the same keys.
		MyXML.startTag(serializer, "dict");

		MyXML.writeKeyTag(serializer, "iWall");
		MyXML.writeValueTag(serializer, "integer", String.valueOf(iWall));

		MyXML.writeKeyTag(serializer, "isHidden");
		MyXML.writeValueTag(serializer, "string", String.valueOf(isHidden));

		MyXML.writeKeyTag(serializer, "points");
		MyXML.startTag(serializer, "array");
		// Entries 400 and 500 are written with an empty point list. Further down they also write
		// the wall texture in place of the two planes.
		int nPoints = 0;
		if (m_points != null && (iWall != 400) && (iWall != 500))
			nPoints = m_points.length;
		for (int i = 0; i < nPoints; i++) {
			MyXML.startTag(serializer, "array");

			MyXML.writeValueTag(serializer, "real", String.valueOf(m_points[i].x));
			MyXML.writeValueTag(serializer, "real", String.valueOf(m_points[i].y));

			MyXML.endTag(serializer, "array");
		}
		MyXML.endTag(serializer, "array");

		MyXML.writeKeyTag(serializer, "rect");
		MyXML.startTag(serializer, "array");
		MyXML.writeValueTag(serializer, "real", String.valueOf(m_rect.left));
		MyXML.writeValueTag(serializer, "real", String.valueOf(m_rect.top));
		MyXML.writeValueTag(serializer, "real", String.valueOf(m_rect.right));
		MyXML.writeValueTag(serializer, "real", String.valueOf(m_rect.bottom));
		MyXML.endTag(serializer, "array");

		MyXML.writeKeyTag(serializer, "color");
		MyXML.writeValueTag(serializer, "integer", String.valueOf(m_color));

		MyXML.writeKeyTag(serializer, "height");
		MyXML.writeValueTag(serializer, "real", String.valueOf(m_height));

		MyXML.writeKeyTag(serializer, "thick");
		MyXML.writeValueTag(serializer, "real", String.valueOf(m_thick));

		MyXML.writeKeyTag(serializer, "material");
		MyXML.writeValueTag(serializer, "integer", String.valueOf(m_material));

		// Holes are split by exact class name: DoorInfo centres go under "doors" and WindowInfo
		// centres under "windows". Widths are not saved, and LoadXMLData uses the configured door
		// width for both kinds.
		Vector<HoleInfo> holeinfo = mPlanes[0].getHoles();

		MyXML.writeKeyTag(serializer, "doors");
		MyXML.startTag(serializer, "array");
		int nDoor = this.mPlanes[0].getHoles().size();
		for (int i = 0; i < nDoor; i++) {
			if ((holeinfo.get(i).getClass().getName() == DoorInfo.class
					.getName())) {
				PointF pt = mPlanes[0].getHoles().get(i).getCenterPosition();
				MyXML.startTag(serializer, "array");
				MyXML.writeValueTag(serializer, "real", String.valueOf(pt.x));
				MyXML.writeValueTag(serializer, "real", String.valueOf(pt.y));
				MyXML.endTag(serializer, "array");
			}
		}
		MyXML.endTag(serializer, "array");

		// save windows //
		MyXML.writeKeyTag(serializer, "windows");
		MyXML.startTag(serializer, "array");
		int nWindow = this.mPlanes[0].getHoles().size();
		for (int i = 0; i < nWindow; i++) {
			if ((holeinfo.get(i).getClass().getName() == WindowInfo.class
					.getName())) {
				PointF pt = mPlanes[0].getHoles().get(i).getCenterPosition();
				MyXML.startTag(serializer, "array");
				MyXML.writeValueTag(serializer, "real", String.valueOf(pt.x));
				MyXML.writeValueTag(serializer, "real", String.valueOf(pt.y));
				MyXML.endTag(serializer, "array");
			}
		}
		MyXML.endTag(serializer, "array");

		// Regular walls save both side planes. Entries 400 and 500 save m_texture instead.
		if ((iWall != 400) && (iWall != 500)) {
			MyXML.writeKeyTag(serializer, "leftPlane");
			mPlanes[0].SaveXMLData(context, serializer, iWall, this.getRoomID(), 0, folderPath);

			MyXML.writeKeyTag(serializer, "rightPlane");
			mPlanes[1].SaveXMLData(context, serializer, iWall, this.getRoomID(), 1, folderPath);
		} else
			m_texture.SaveXMLData(context, serializer, iWall, this.getRoomID(), -1, folderPath);

		MyXML.endTag(serializer, "dict");
	}

	/**
	 * Binary format, as LoadData reads it: iWall, point count and points, rect, colour, height,
	 * thickness, material, plane data (only when iWall is neither 400 nor 500), then hole count
	 * and hole centres. Only hole centres are written, not their kind.
	 */
	public void SaveData(Context context, ObjectOutputStream out, int iWall,
			int arcVersion) throws IOException {
		// Must stay in step with LoadData field by field, because the reader has no keys to
		// resynchronise on.
		out.writeInt(iWall);
		// Entries 400 and 500 write a point count of zero.
		int nPoints = 0;
		if (m_points != null && (iWall != 400) && (iWall != 500))
			nPoints = m_points.length;
		out.writeInt(nPoints);
		for (int i = 0; i < nPoints; i++) {
			out.writeFloat(m_points[i].x);
			out.writeFloat(m_points[i].y);
		}
		out.writeFloat(m_rect.left);
		out.writeFloat(m_rect.top);
		out.writeFloat(m_rect.right);
		out.writeFloat(m_rect.bottom);
		out.writeInt(m_color);
		out.writeFloat(m_height);
		out.writeFloat(m_thick);
		out.writeInt(m_material);
		if ((iWall != 400) && (iWall != 500)) {
			mPlanes[0].SaveData(context, out, iWall, this.getRoomID(), 0, arcVersion);
			mPlanes[1].SaveData(context, out, iWall, this.getRoomID(), 1, arcVersion);
		}
		// Windows are counted and written too. LoadData re-creates every entry as a DoorInfo.
		int nDoor = this.mPlanes[0].getHoles().size();
		out.writeInt(nDoor);
		for (int i = 0; i < nDoor; i++) {
			PointF pt = mPlanes[0].getHoles().get(i).getCenterPosition();
			out.writeFloat(pt.x);
			out.writeFloat(pt.y);
		}
	}

	public void LoadXMLData(Activity context,
			HashMap<String, Object> xmlWall, int modelType, boolean isOldModel) {
		// Needs m_points with room for every saved point and a non-null m_rect, as the main
		// constructors provide.
		int iWall = MyXML.getInt(xmlWall, "iWall");

		ArrayList<Object> xmlPoints = (ArrayList<Object>) xmlWall
				.get("points");

		// Only the exact strings "false" and "true" change the hidden flag. Anything else leaves
		// it unchanged.
		String isHidden = MyXML.getString(xmlWall, "isHidden");
		if (isHidden != null) {
			if (isHidden.equals("false")) {
				this.setisHidden(false);
			} else {
				if (isHidden.equals("true")) {
					this.setisHidden(true);
				}
			}
		}

		if (xmlPoints != null) {
			int nPoints = xmlPoints.size();
			float x, y;

			for (int i = 0; i < nPoints; i++) {
				ArrayList<Object> xmlPoint = (ArrayList<Object>) xmlPoints.get(i);
				x = MyXML.getFloatAt(xmlPoint, 0);
				y = MyXML.getFloatAt(xmlPoint, 1);

				// Old models store Z with the opposite sign, so it is negated for points here and
				// for holes below.
				if (isOldModel) {
					y = -y;
				}

				m_points[i] = new PointF(x, y);
			}
		}

		ArrayList<Object> xmlRect = (ArrayList<Object>) xmlWall.get("rect");
		if (xmlRect != null) {
			m_rect.left = MyXML.getFloatAt(xmlRect, 0);
			m_rect.top = MyXML.getFloatAt(xmlRect, 1);
			m_rect.right = MyXML.getFloatAt(xmlRect, 2);
			m_rect.bottom = MyXML.getFloatAt(xmlRect, 3);
		}

		// The saved colour is read nowhere; it always becomes 0.
		m_color = 0;
		m_height = MyXML.getFloat(xmlWall, "height");
		m_thick = MyXML.getFloat(xmlWall, "thick");
		
		m_material = MyXML.getInt(xmlWall, "material");

		HashMap<String, Object> xmlLeftPlane;
		HashMap<String, Object> xmlRightPlane;
		// Entries 400 and 500 carry no plane data and keep their current planes.
		if ((iWall != 400) && (iWall != 500)) {

			// In old models the saved left and right planes are swapped, so each is loaded into
			// the opposite side.
			if (isOldModel) {
				// swap left and right planes, old model is opposite to the
				// solid one.
				xmlLeftPlane = (HashMap<String, Object>) xmlWall
						.get("leftPlane");
				if (xmlLeftPlane != null)
					mPlanes[1].LoadXMLData(context, xmlLeftPlane, modelType,
							isOldModel);

				xmlRightPlane = (HashMap<String, Object>) xmlWall
						.get("rightPlane");
				if (xmlRightPlane != null)
					mPlanes[0].LoadXMLData(context, xmlRightPlane, modelType,
							isOldModel);

			} else {
				xmlLeftPlane = (HashMap<String, Object>) xmlWall
						.get("leftPlane");
				if (xmlLeftPlane != null)
					mPlanes[0].LoadXMLData(context, xmlLeftPlane, modelType,
							isOldModel);

				xmlRightPlane = (HashMap<String, Object>) xmlWall
						.get("rightPlane");
				if (xmlRightPlane != null)
					mPlanes[1].LoadXMLData(context, xmlRightPlane, modelType,
							isOldModel);
			}

			// Plane geometry is rebuilt from the loaded points and thickness before the holes
			// below are converted to plane-relative positions.
			for (Plane aPlane : mPlanes) {
				aPlane.Create(context, m_points, m_thick);
			}
		}
		
		// Holes are always cleared, so a file without "doors" or "windows" leaves the wall with no
		// holes.
		mPlanes[0].clearDoors();
		mPlanes[1].clearDoors();

		// Loads the doors
		ArrayList<Object> xmlDoors = (ArrayList<Object>) xmlWall.get("doors");
		if (xmlDoors != null) {
			int nDoors = xmlDoors.size();
			PointF pt;
			// Every loaded door uses the configured door width, as do the windows below.
			float doorWidth = Settings.getDoorWidth(context);
			for (int i = 0; i < nDoors; i++) {
				ArrayList<Object> xmlPoint = (ArrayList<Object>) xmlDoors
						.get(i);
				float x = MyXML.getFloatAt(xmlPoint, 0);
				float y = MyXML.getFloatAt(xmlPoint, 1);

				if (isOldModel) {
					y = -y;
				}

				pt = new PointF(x, y);

				// The same world centre is stored on both planes, each with its own relative
				// position, keeping the two lists parallel.
				PointF leftDoorRelative = mPlanes[0]
						.calcRelativePositionOfDoor(pt);
				PointF rightDoorRelative = mPlanes[1]
						.calcRelativePositionOfDoor(pt);

				DoorInfo doorinfoLeft = new DoorInfo(pt, leftDoorRelative,
						m_points[0], doorWidth, getWallLength());
				DoorInfo doorinfoRight = new DoorInfo(pt, rightDoorRelative,
						m_points[0], doorWidth, getWallLength());

				mPlanes[0].setDoor(doorinfoLeft);
				mPlanes[1].setDoor(doorinfoRight);

				// Each door sets the kind to WITHOUT_HOLES. Windows are handled afterward, so a
				// wall with any window ends up WITH_HOLES and one with only doors ends up
				// WITHOUT_HOLES.
				this.setWallKind(WallLocation.WALL_KIND_WITHOUT_HOLES);

			}

		}

		// Loads windows
		ArrayList<Object> xmlwindows = (ArrayList<Object>) xmlWall
				.get("windows");
		if (xmlwindows != null) {
			int nwindows = xmlwindows.size();
			float x, y;
			PointF pt;
			float windowWidth = Settings.getDoorWidth(context);
			for (int i = 0; i < nwindows; i++) {
				ArrayList<Object> xmlPoint = (ArrayList<Object>) xmlwindows
						.get(i);
				x = MyXML.getFloatAt(xmlPoint, 0);
				y = MyXML.getFloatAt(xmlPoint, 1);

				if (isOldModel) {
					y = -y;
				}

				pt = new PointF(x, y);

				PointF leftwindowRelative = mPlanes[0]
						.calcRelativePositionOfDoor(pt);
				PointF rightwindowRelative = mPlanes[1]
						.calcRelativePositionOfDoor(pt);

				WindowInfo windowinfoLeft = new WindowInfo(pt,
						leftwindowRelative, m_points[0], windowWidth, getWallLength());

				WindowInfo windowinfoRight = new WindowInfo(pt,
						rightwindowRelative, m_points[0], windowWidth, getWallLength());

				mPlanes[0].setDoor(windowinfoLeft);
				mPlanes[1].setDoor(windowinfoRight);

				// Each window raises the kind to WITH_HOLES.
				this.setWallKind(WallLocation.WALL_KIND_WITH_HOLES);
			}

		}
	}

	/**
	 * Empties both parallel hole lists together, keeping them the same length.
	 */
	public void clearPlanesDoors() {
		mPlanes[0].clearDoors();
		mPlanes[1].clearDoors();
	}

	public void LoadData(Context ctx, ObjectInputStream in, int arcVersion,
			int modelType) throws IOException {
		// Needs m_points with room for nPoints entries, and reads fields in the exact order
		// SaveData writes them.
		int iWall = in.readInt();
		int nPoints = in.readInt();
		for (int i = 0; i < nPoints; i++) {
			float x = in.readFloat();
			float y = in.readFloat();
			m_points[i] = new PointF(x, y);
		}
		m_rect.left = in.readFloat();
		m_rect.top = in.readFloat();
		m_rect.right = in.readFloat();
		m_rect.bottom = in.readFloat();
		m_color = in.readInt();
		// From archive version 9 on, the stored colour is ignored and set to 0.
		if (arcVersion > 8)
			m_color = 0;
		m_height = in.readFloat();
		// Archives before version 11 store thickness as integer thousandths. For example, 200
		// becomes 0.2.
		if (arcVersion < 11) {
			float fVal = in.readInt();
			m_thick = fVal / 1000;
		} else {
			m_thick = in.readFloat();
		}
		m_material = in.readInt();

		// Plane geometry is rebuilt before the planes read their own data, so that data is applied
		// to planes matching the loaded segment.
		if ((iWall != 400) && (iWall != 500)) {
			for (Plane aPlane : mPlanes) {
				aPlane.Create(ctx, m_points, m_thick);
			}

			mPlanes[0].LoadData(ctx, in, iWall, arcVersion, modelType);
			mPlanes[1].LoadData(ctx, in, iWall, arcVersion, modelType);

		}
		// With a count of zero, the existing holes are left untouched.
		int nDoor = in.readInt();

		// Every saved hole comes back as a DoorInfo with the configured door width, whatever kind
		// it was when saved.
		if (nDoor > 0) {
			mPlanes[0].clearDoors();
			mPlanes[1].clearDoors();

			PointF pt;
			// Uses the wall's stored context field, not the ctx argument.
			float doorWidth = Settings.getDoorWidth(context);
			for (int i = 0; i < nDoor; i++) {
				float x = in.readFloat();
				float y = in.readFloat();
				pt = new PointF(x, y);

				PointF leftDoorRelative = mPlanes[0]
						.calcRelativePositionOfDoor(pt);
				PointF rightDoorRelative = mPlanes[1]
						.calcRelativePositionOfDoor(pt);

				DoorInfo doorinfoLeft = new DoorInfo(pt, leftDoorRelative,
						m_points[0], doorWidth, getWallLength());
				DoorInfo doorinfoRight = new DoorInfo(pt, rightDoorRelative,
						m_points[0], doorWidth, getWallLength());

				mPlanes[0].setDoor(doorinfoLeft);
				mPlanes[1].setDoor(doorinfoRight);
			}
		}
	}

	public int getID() {
		return ID;
	}

	/**
	 * Set the window by the center position and by the width.
	 * 
	 * @param pos
	 *            - the center position
	 * @param size
	 *            - the size of the window.
	 */
	public void setWindow(PointF pos, float size) {
		// change the wall kind to hole, since we added a hole to the wall
		this.changeWallKindFromWallToWallWithHoles();

		// Side planes are rebuilt with the configured thickness, so relative positions are
		// computed on current geometry.
		this.reCreateLeftRightPlanes();

		// calc relative position on the left and right planes.
		PointF relativeDoorPositionLeft = mPlanes[0]
				.calcRelativePositionOfDoor(pos);
		// The window gets the caller's width and the same world centre on both planes.
		WindowInfo windowInfoLeft = new WindowInfo(pos,
				relativeDoorPositionLeft, m_points[0], size, getWallLength());
		mPlanes[0].setDoor(windowInfoLeft);

		PointF relativeDoorPositionRight = mPlanes[1]
				.calcRelativePositionOfDoor(pos);
		WindowInfo windowInfoRight = new WindowInfo(pos,
				relativeDoorPositionRight, m_points[0], size, getWallLength());
		mPlanes[1].setDoor(windowInfoRight);

		
		Vector<HoleInfo> leftPlaneDoors = mPlanes[0].getHoles();
		PointF[] leftPlanePoints = mPlanes[0].getWallPoints();

		Vector<HoleInfo> rightPlaneDoors = mPlanes[1].getHoles();
		PointF[] rightPlanePoints = mPlanes[1].getWallPoints();

		// create the hole meshes of both sides
		float thickness = Settings.getThickness(context);
		// Fresh Door meshes are built from each side's complete hole list, so the new window is
		// cut together with any existing holes.
		Door dLeft = new Door(context, leftPlanePoints,
				mPlanes[0].getTextureContent(), ID, 0, m_height, leftPlaneDoors,
				thickness, m_material);
		Door dRight = new Door(context, rightPlanePoints,
				mPlanes[1].getTextureContent(), ID, 1, m_height,
				rightPlaneDoors, thickness, m_material);

		// The top texture comes from the window's top resource.
		TextureContent textureContent = new TextureContent();
		textureContent.putDrawableId(windowInfoRight.getTopResource(),
				TextureContent.BmpType.DRAWABLE);
		// The top mesh of the window, it gets the real dimensions in the next
		// call.
		Mesh topDoor = new Mesh(context, leftPlanePoints, textureContent, 0, 0,
				m_height, m_material);
		Log.d(TAG, "height when adding door = " + m_height);
		// The top mesh is sized by the configured door width, not the window width passed in.
		this.setTopDoorCoordinates(topDoor, relativeDoorPositionLeft,
				relativeDoorPositionRight, context);
		dLeft.setRoomID(roomID);
		dRight.setRoomID(roomID);
		// Replaces the two side meshes, or inserts them for the first hole. The top mesh is
		// appended so it follows the earlier hole tops.
		this.addHoleMeshs(dLeft, dRight);
		meshWalls.add(topDoor);

	}

	/**
	 * When the first hole is added to a plain wall, the left and right plane meshes are dropped
	 * from meshWalls. The rest then moves to the holed layout: [L,R,F,B,T] becomes [F,B,T] with
	 * the top at 2.
	 */
	public void changeWallKindFromWallToWallWithHoles() {
		// The guard stops a second removal when the wall already has Door meshes or is already
		// marked as holed.
		if(meshDoors.size() == 0 && this.wallKind == WallLocation.WALL_KIND_WITHOUT_HOLES && meshWalls.size() > 2){
			meshWalls.remove(0);
			meshWalls.remove(0);
		}
		
		this.setWallKind(WallLocation.WALL_KIND_WITH_HOLES);
	}

	/**
	 * Uses the configured thickness rather than m_thick. Only the two side planes are rebuilt.
	 */
	public void reCreateLeftRightPlanes() {
		// recreate the left and right planes of the wall
		mPlanes[0].Create(context, m_points, Settings.getThickness(context));
		mPlanes[1].Create(context, m_points, Settings.getThickness(context));
	}

	/**
	 * Through this method meshDoors always holds either zero or two entries: index 0 for the left
	 * side and index 1 for the right.
	 */
	public void addHoleMeshs(Door holeMeshLeft, Door holeMeshRight) {
		if(this.meshDoors.size() == 0){
			meshDoors.add(0, holeMeshLeft);
			meshDoors.add(1, holeMeshRight);
		}
		else{
			meshDoors.set(0, holeMeshLeft);
			meshDoors.set(1, holeMeshRight);
		}
	}

	/**
	 * The index must be valid in both parallel lists, and the hole's top mesh must sit at
	 * meshWalls index 3 + index.
	 */
	public void removeHoleInfo(int holeInfoIndex, Context context) {
		Vector<HoleInfo> holeInfosL = mPlanes[0].getHoles();
		Vector<HoleInfo> holeInfosR = mPlanes[1].getHoles();
		holeInfosL.remove(holeInfosL.get(holeInfoIndex));
		holeInfosR.remove(holeInfosR.get(holeInfoIndex));
		meshWalls.remove(meshWalls.get(holeInfoIndex + 3));
		// When the last hole goes, the kind is lowered first, so the rebuild below yields five
		// plain meshes.
		if (holeInfosL.size() == 0)
			this.setWallKind(WallLocation.WALL_KIND_WITHOUT_HOLES);
		// A full rebuild re-creates every mesh and the top-mesh order from the remaining holes.
		this.loadWalls(context);
	}

	/**
	 * Adds a door of configured width, centred at pos, to both side planes, then rebuilds both
	 * side meshes and appends the door's top mesh. The from argument is not read.
	 */
	public void setDoor(PointF pos, String from) {

		this.changeWallKindFromWallToWallWithHoles();

		this.reCreateLeftRightPlanes();

		float doorWidth = Settings.getDoorWidth(context);

		// calc relative position on the left and right planes.
		PointF relativeDoorPositionLeft = mPlanes[0]
				.calcRelativePositionOfDoor(pos);
		DoorInfo doorInfoLeft = new DoorInfo(pos, relativeDoorPositionLeft,
				m_points[0], doorWidth, getWallLength());
		mPlanes[0].setDoor(doorInfoLeft);

		PointF relativeDoorPositionRight = mPlanes[1]
				.calcRelativePositionOfDoor(pos);
		DoorInfo doorInfoRight = new DoorInfo(pos, relativeDoorPositionRight,
				m_points[0], doorWidth, getWallLength());
		mPlanes[1].setDoor(doorInfoRight);

		
		Vector<HoleInfo> leftPlaneDoors = mPlanes[0].getHoles();
		PointF[] leftPlanePoints = mPlanes[0].getWallPoints();

		Vector<HoleInfo> rightPlaneDoors = mPlanes[1].getHoles();
		PointF[] rightPlanePoints = mPlanes[1].getWallPoints();

		// Both side meshes are rebuilt from the full hole lists, now including the new door.
		Door dLeft = new Door(context, leftPlanePoints,
				mPlanes[0].getTextureContent(), ID, 0, m_height, leftPlaneDoors,
				Settings.getThickness(context), m_material);
		Door dRight = new Door(context, rightPlanePoints,
				mPlanes[1].getTextureContent(), ID, 1, m_height,
				rightPlaneDoors, Settings.getThickness(context), m_material);

		TextureContent topTextureContent = new TextureContent();
		topTextureContent.putDrawableId(doorInfoRight.getTopResource(),
				TextureContent.BmpType.DRAWABLE);
		Mesh topDoor = new Mesh(context, leftPlanePoints, topTextureContent, 0,
				0, m_height, m_material);
		Log.d(TAG, "height when adding door = " + m_height);
		this.setTopDoorCoordinates(topDoor, relativeDoorPositionLeft,
				relativeDoorPositionRight, context);
		dLeft.setRoomID(roomID);
		dRight.setRoomID(roomID);
		this.addHoleMeshs(dLeft, dRight);
		// The top mesh is appended last, after the earlier hole tops.
		meshWalls.add(topDoor);
	}

	/**
	 * Places a horizontal quad just above the wall top, at m_height + 0.01. It spans the
	 * configured door width along the wall and the thickness between the two side centres. For
	 * example, direction (1,0), width 0.8, left (2, 0.1) and right (2, -0.1) give x 2.4 and 1.6 at
	 * z 0.1 and -0.1.
	 */
	private void setTopDoorCoordinates(Mesh topDoor,
			PointF relativeDoorPositionLeft, PointF relativeDoorPositionRight,
			Context context) {
		PointF wallDirection = this.getWallDirection();
		float doorWidth = Settings.getDoorWidth(context);
		float height = m_height + 0.01f;
		// Top mesh of the door
		topDoor.setPositionHorizontal(relativeDoorPositionLeft.x
				+ wallDirection.x * doorWidth / 2, height,
				relativeDoorPositionLeft.y + wallDirection.y * doorWidth / 2,
				relativeDoorPositionLeft.x - wallDirection.x * doorWidth / 2,
				height, relativeDoorPositionLeft.y - wallDirection.y
						* doorWidth / 2, relativeDoorPositionRight.x
						+ wallDirection.x * doorWidth / 2, height,
				relativeDoorPositionRight.y + wallDirection.y * doorWidth / 2,
				relativeDoorPositionRight.x - wallDirection.x * doorWidth / 2,
				height, relativeDoorPositionRight.y - wallDirection.y
						* doorWidth / 2);
	}

	/**
	 * A unit vector from start to end. For example, (0,0)-(3,4) gives (0.6, 0.8). A zero-length
	 * wall divides 0 by 0 and gives NaN.
	 */
	public PointF getWallDirection() {
		float wallDx = m_points[1].x - m_points[0].x;
		float wallDy = m_points[1].y - m_points[0].y;
		// Normalize the wallDx and wallDy
		float wallLength = getWallLength();
		wallDx = wallDx / wallLength;
		wallDy = wallDy / wallLength;
		return new PointF(wallDx, wallDy);
	}

	/**
	 * Same live list as getHolesInfo.
	 */
	public Vector<HoleInfo> getDoors() {
		return mPlanes[0].getHoles();
	}

	// The 2D plan's door list: door centres on the wall line, each with its distance from
	// m_points[0] at the same index. It starts from the wall's holes; PlanView.UpdateRoom puts it
	// back on the planes.
	private Vector<PointF> m_door;
	/**
	 * Kept the same length as m_door, so index i is the distance from m_points[0] to door i.
	 */
	private Vector<Float> m_doorDist = new Vector<Float>();

	/**
	 * Delegates to the context copy constructor, then deep-copies the copy's 2D door positions.
	 * Calling getDoor on the copy may first build its list. The distances are copied too.
	 */
	public WallLocation(WallLocation copy) {
		this(copy.context, copy);
		m_door = new Vector<PointF>();
		for (PointF p : copy.getDoor())
			m_door.add(new PointF(p.x, p.y));
		m_doorDist.addAll(copy.m_doorDist);
	}

	/**
	 * Built lazily from the left-plane holes. Each centre goes through setDoor(PointF), which also
	 * records its distance from the start. For example, a centre of (3,4) with start (0,0) records
	 * 5.
	 */
	public Vector<PointF> getDoor() {
		if (m_door == null) {
			m_door = new Vector<PointF>();
			for (HoleInfo h : getDoors())
				setDoor(new PointF(h.getCenterPosition().x, h.getCenterPosition().y));
		}
		return m_door;
	}

	/**
	 * Appends to both lists so they stay the same length. The distance is measured from the
	 * current start point.
	 */
	public void setDoor(PointF pos) {
		getDoor().add(pos);
		m_doorDist.add(Utils.getDistance(m_points[0], pos));
	}

	/**
	 * Removes index i from both lists. An index out of range throws from Vector.
	 */
	public void deleteDoor(int i) {
		getDoor().remove(i);
		m_doorDist.remove(i);
	}

	public Vector<Float> getDoorDist() {
		return m_doorDist;
	}

	public void clearDoorDist() {
		m_doorDist.clear();
	}

	public void addDoorDist(float dist) {
		m_doorDist.add(dist);
	}

	public void putDefaultCanvas(Bitmap bitmap) {
		int curW = bitmap.getWidth();
		int curH = bitmap.getHeight();
		CanvasItem canvasItem = new CanvasItem(bitmap, 0, 0, curW, curH);
		Vector<CanvasItem> canvasItems = new Vector<CanvasItem>();
		canvasItems.add(canvasItem);
	}

	public Plane[] getPlanes() {
		return mPlanes;
	}

	/**
	 * A 2D cross product of the wall vector and the start-to-point vector. Its sign tells which
	 * side of the line the point lies on, and 0 means on the line. For example, wall (0,0)-(1,0)
	 * and point (0,1) give 1.
	 */
	public static float getPointSide(WallLocation l, float pX, float pZ) {
		return (l.getX2() - l.getX1()) * (pZ - l.getZ1()) - (l.getZ2() - l.getZ1())
				* (pX - l.getX1());
	}

	/**
	 * No file descriptors are written into the parcel.
	 */
	@Override
	public int describeContents() {
		return 0;
	}

	/**
	 * Writes only the two endpoints and the left-plane holes. Height, thickness, IDs and textures
	 * are not written.
	 */
	@Override
	public void writeToParcel(Parcel dest, int flags) {
		for (int i = 0; i < 2; i++) {
			// copy points
			dest.writeFloat(m_points[i].x);
			dest.writeFloat(m_points[i].y);
		}
		int nDoors = this.mPlanes[0].getHoles().size();
		dest.writeInt(nDoors);
		for (int i = 0; i < nDoors; i++) {
			HoleInfo doorInfo = mPlanes[0].getHoles().get(i);
			dest.writeParcelable(doorInfo, 0);

		}
	}

	/**
	 * Pairs with the private Parcel constructor, which reads fields in the order writeToParcel
	 * writes them.
	 */
	public static final Parcelable.Creator<WallLocation> CREATOR = new Parcelable.Creator<WallLocation>() {

		@Override
		public WallLocation createFromParcel(Parcel in) {
			return new WallLocation(in);
		}

		@Override
		public WallLocation[] newArray(int size) {
			return new WallLocation[size];
		}
	};

	/**
	 * Height and thickness stay at their zero defaults here, and the context field is not set.
	 */
	private WallLocation(Parcel in) {
		m_points = new PointF[2];
		m_points[0] = new PointF();
		m_points[1] = new PointF();
		m_rect = new RectF();
		m_material = iRegular;
		this.m_texture = new TextureContent();
		for (int i = 0; i < 2; i++) {
			// copy points
			m_points[i].x = in.readFloat();
			m_points[i].y = in.readFloat();
		}
		// Each hole is read back with DoorInfo's class loader and re-added as a door at its
		// centre, which also rebuilds the side meshes and a top mesh for it.
		int nDoors = in.readInt();
		for (int i = 0; i < nDoors; i++) {
			DoorInfo doorInfo = in.readParcelable(DoorInfo.class
					.getClassLoader());
			this.setDoor(doorInfo.getCenterPosition(), "WallLocation");
		}

		// The planes and markers are built after the holes, from the restored endpoints.
		this.CreatePlanes(context);
		meshMarkers = this.createMarkers();

	}

	/**
	 * Both planes get their ratio from the left hole's centre and width and its distance from the
	 * start, so the parallel entries agree. updateDoorsInWallLocation reads this ratio back when
	 * the wall is resized.
	 */
	public void updateHolesRatio() {
		for (int j = 0; j < mPlanes[0].getHoles().size(); j++) {
			// update middle door position ratio
			PointF holeCenterPos = this.mPlanes[0].getHoles().get(j)
					.getCenterPosition();
			float holeSize = this.mPlanes[0].getHoles().get(j).getHoleWidth();
			mPlanes[0].getHoles().get(j)
					.updateWallRatio(m_points[0], holeSize,
							Utils.getDistance(this.m_points[0], holeCenterPos),
							this.getWallLength());
			mPlanes[1].getHoles().get(j)
					.updateWallRatio(m_points[0], holeSize,
							Utils.getDistance(this.m_points[0], holeCenterPos),
							this.getWallLength());
		}
	}

	/**
	 * The argument order is (x1, x2, z1, z2), unlike setWallCoordinates. A zero-length target
	 * returns with no change.
	 */
	public void updateDoorsInWallLocation(float x1, float x2, float z1,
			float z2) {
		float Dx = x2 - x1;
		float Dy = z2 - z1;
		float wallLength = (float) Math.sqrt(Dx * Dx + Dy * Dy);
		if (wallLength == 0)
			return;

		Dx = Dx / wallLength;
		Dy = Dy / wallLength;

		// Equals wallLength above, because it is computed from the same differences.
		float newWallLength = (float) Math.sqrt(Math.pow(x2 - x1, 2)
				+ Math.pow(z2 - z1, 2));
		// All hole placement below uses the configured door width, whatever each hole's own width.
		float doorWidth = Settings.getDoorWidth(context);

		// Update the position of the doors
		if (mPlanes[0].getHoles().size() > 0) {

			// calculate the new position of the first hole
			HoleInfo firstDoorInfo = mPlanes[0].getHoles().get(0);
			float doorRatio = firstDoorInfo.getRatio();
			PointF newFirstDoorPosition = new PointF(firstDoorInfo
					.getCenterPosition().x, firstDoorInfo.getCenterPosition().y);
			// The first hole is placed at ratio * (L - w) + w/2 along the new direction. For
			// example, L=5, w=1 and ratio 0.5 give 2.5 from the start.
			newFirstDoorPosition.x = ((newWallLength - doorWidth) * doorRatio + doorWidth / 2)
					* Dx + x1;
			newFirstDoorPosition.y = ((newWallLength - doorWidth) * doorRatio + doorWidth / 2)
					* Dy + z1;

			float newDistanceFromStart = Utils.getDistance(new PointF(x1, z1),
					newFirstDoorPosition);
			// If the result is within half a door of the start, the hole is pinned at exactly w/2
			// from the start.
			if (newDistanceFromStart > Settings.getDoorWidth(context) / 2) {
				mPlanes[0].getHoles().get(0)
						.updatePosition(newFirstDoorPosition, mPlanes[0]
								.calcRelativePositionOfDoor(newFirstDoorPosition));
				mPlanes[1].getHoles().get(0)
						.updatePosition(newFirstDoorPosition, mPlanes[1]
								.calcRelativePositionOfDoor(newFirstDoorPosition));
			} else {

				newFirstDoorPosition.x = (doorWidth / 2) * Dx + x1;
				newFirstDoorPosition.y = (doorWidth / 2) * Dy + z1;

				mPlanes[0].getHoles().get(0)
						.updatePosition(newFirstDoorPosition, mPlanes[0]
								.calcRelativePositionOfDoor(newFirstDoorPosition));
				mPlanes[1].getHoles().get(0)
						.updatePosition(newFirstDoorPosition, mPlanes[1]
								.calcRelativePositionOfDoor(newFirstDoorPosition));
			}
		}

		// Each later hole is placed by its ratio, then checked against the previous hole, which
		// has already been moved in this pass. Holes must therefore be ordered along the wall.
		for (int i = 1; i < mPlanes[0].getHoles().size(); i++) {
			float previousDoorDistanceFromStart = mPlanes[0]
					.getHoles().get(i - 1).getDoorDistance(new PointF(x1, z1));
			PointF currentDoorPosition = new PointF(mPlanes[0].getHoles()
					.get(i).getCenterPosition().x, mPlanes[0].getHoles().get(i)
					.getCenterPosition().y);
			currentDoorPosition.x = mPlanes[0].getHoles().get(i)
					.getRatio() * (newWallLength - doorWidth)
					+ (doorWidth / 2);
			currentDoorPosition.x *= Dx;
			currentDoorPosition.x += x1;
			currentDoorPosition.y = mPlanes[0].getHoles().get(i)
					.getRatio() * (newWallLength - doorWidth)
					+ (doorWidth / 2);
			currentDoorPosition.y *= Dy;
			currentDoorPosition.y += z1;
			float newCurrentDistanceFromStart = Utils.getDistance(new PointF(
					x1, z1), currentDoorPosition);
			// The near edge must clear the previous hole's far edge. For example, previous at 1.0
			// and w=1 need the new distance minus 0.5 to exceed 1.5.
			if (newCurrentDistanceFromStart - doorWidth / 2 > doorWidth / 2
					+ previousDoorDistanceFromStart) {
				Log.d("DOORBUG", "3");
				PointF relativeCurrentDoorPositionLeft = mPlanes[0]
						.calcRelativePositionOfDoor(currentDoorPosition);
				PointF relativeCurrentDoorPositionRight = mPlanes[1]
						.calcRelativePositionOfDoor(currentDoorPosition);
				mPlanes[0].getHoles().get(i).updatePosition(
						currentDoorPosition, relativeCurrentDoorPositionLeft);
				mPlanes[1].getHoles().get(i).updatePosition(
						currentDoorPosition, relativeCurrentDoorPositionRight);
			} else {
				Log.d("DOORBUG", "4");
				// Otherwise the hole is placed exactly one door width past the previous one. For
				// example, 1.0 becomes 2.0.
				currentDoorPosition.x = previousDoorDistanceFromStart
						+ doorWidth;
				currentDoorPosition.x *= Dx;
				currentDoorPosition.x += x1;
				currentDoorPosition.y = previousDoorDistanceFromStart
						+ doorWidth;
				currentDoorPosition.y *= Dy;
				currentDoorPosition.y += z1;

				PointF relativeCurrentDoorPositionLeft = mPlanes[0]
						.calcRelativePositionOfDoor(currentDoorPosition);
				PointF relativeCurrentDoorPositionRight = mPlanes[1]
						.calcRelativePositionOfDoor(currentDoorPosition);
				mPlanes[0].getHoles().get(i).updatePosition(
						currentDoorPosition, relativeCurrentDoorPositionLeft);
				mPlanes[1].getHoles().get(i).updatePosition(
						currentDoorPosition, relativeCurrentDoorPositionRight);
			}
		}

	}

	/**
	 * At least 2.0, or enough room for every hole at the configured door width. For example, 3
	 * holes with width 0.9 give 2.7.
	 */
	public float getMinWallLength() {
		int nDoors = mPlanes[0].getHoles().size();
		float roomWidthWithDoors = nDoors * Settings.getDoorWidth(context);
		return Math.max(2.0f, roomWidthWithDoors);
	}

	/**
	 * Always false for a wall without holes. Otherwise the new hole's centre distance to every
	 * existing hole is tested against a threshold set by the build mode and the existing hole's
	 * class.
	 */
	public boolean isHoleColidWithOtherHole(PointF holePosition) {
		if (this.wallKind == WallLocation.WALL_KIND_WITH_HOLES) {
			Vector<HoleInfo> doors = this.getmPlanes()[0].getHoles();
			// ADD_DOOR mode is treated as adding a door, and any other mode as adding a window.
			if (app.getBuildModeNumber() == Constants.BUILD_MODE.ADD_DOOR) {
				for (int i = 0; i < doors.size(); i++) {
					float distanceBetweenHoles = Utils.getDistance(holePosition,
							doors.get(i).getCenterPosition());
					// compare against the door width since we add a door.
					if (doors.get(i).getClass() == DoorInfo.class) {
						// Door against door: too close under one door width. For example, w=0.9
						// gives 0.9. Door against window uses w/2 plus 0.45 * height / 2, which is
						// about 1.01 for height 2.5.
						if (distanceBetweenHoles < Settings.getDoorWidth(context)) {
							return true;
						}
					} else {
						if (distanceBetweenHoles < (Settings.getDoorWidth(context) / 2 + (Settings
								.getHeight(context) * 0.45f) / 2)) {
							return true;
						}
					}

				}
			} else {
				// Window
				for (int i = 0; i < doors.size(); i++) {
					// Window against door uses the same mixed threshold. Window against window
					// rejects below 0.45 * height, which is 1.125 for height 2.5.
					float distanceBetweenHoles = Utils.getDistance(holePosition,
							doors.get(i).getCenterPosition());

					if (doors.get(i).getClass() == DoorInfo.class) {
						if (distanceBetweenHoles < (Settings.getDoorWidth(context) / 2 + (Settings
								.getHeight(context) * 0.45f) / 2)) {
							Log.d("addwindow",
									"DoorInfo.class" + distanceBetweenHoles + "|"
											+ Settings.getDoorWidth(context) / 2 + (Settings
													.getHeight(context) * 0.45f)
													/ 2);
							return true;
						}
					} else {
						if (distanceBetweenHoles < (Settings.getHeight(context) * 0.45f)) {
							Log.d("addwindow", "WindowInfo.class" + distanceBetweenHoles
									+ "|" + ((Settings.getHeight(context) * 0.45f)));
							return true;
						}
					}

				}
			}

			// In order to make same logic than in door
			for (int i = 0; i < doors.size(); i++) {
				// Whatever the kinds, any centre closer than one door width is also rejected.
				float distanceBetweenDoors = Utils.getDistance(holePosition, doors
						.get(i).getCenterPosition());
				if (distanceBetweenDoors < Settings.getDoorWidth(context)) {
					return true;
				}
			}

			return false;
		}
		return false;
	}

	/**
	 * Subtracts one configured door width per hole. For example, 5 - 2 * 0.9 = 3.2. Walls without
	 * holes return their full length.
	 */
	public float getWallLengthNetoWithOutDoors(Context c) {
		if (wallKind == WallLocation.WALL_KIND_WITH_HOLES) {
			return (getWallLength() - mPlanes[0].getHoles().size()
					* Settings.getDoorWidth(c));
		} else
			return getWallLength();
	}

	/**
	 * The flag is passed to meshWalls only, not meshDoors. Both kinds of mesh are then recoloured.
	 */
	public void setSelected(boolean isSelected) {
		this.isSelected = isSelected;
		for (int i = 0; i < meshWalls.size(); i++)
			meshWalls.get(i).setSelected(isSelected);
		this.updateMeshColors();
	}

	public boolean isSelected() {
		return isSelected;
	}

	/**
	 * Always passes "" as the text, whatever the caller gives.
	 */
	public void setWallCoordinates(PointF[] newCoords, Context context, String text) {
		this.setWallCoordinates(newCoords[0].x, newCoords[0].y, newCoords[1].x,
				newCoords[1].y, context, "");
	}

	public void setWallCoordinates(float x1, float z1, float x2, float z2,
			Context context, String text) {

		// Any NaN coordinate makes JUnit's Assert throw before anything is changed.
		Assert.assertEquals(true, !Float.isNaN(x1) && !Float.isNaN(x2) 
				&& !Float.isNaN(z1) && !Float.isNaN(z2));
		// The plain layout needs meshWalls 0 to 4 to exist, as loadWalls creates them.
		if (this.wallKind == WallLocation.WALL_KIND_WITHOUT_HOLES) {
			m_points[0].x = x1;
			m_points[0].y = z1;
			m_points[1].x = x2;
			m_points[1].y = z2;

			// N - north side.
			float[] offsetCordsNmeshWalls = calculateParallelXZ(x1, z1, x2, z2,
					1.0f, this.m_thick / 2);
			// Mesh 0 is the +1 side and mesh 1 is the -1 side, each half the thickness from the
			// centre line.
			meshWalls.get(0).setPositionVertical(offsetCordsNmeshWalls[0],
					m_height, offsetCordsNmeshWalls[1],
					offsetCordsNmeshWalls[2], m_height,
					offsetCordsNmeshWalls[3]);

			// S - south side.
			float[] offsetCordsSmeshWalls = calculateParallelXZ(x1, z1, x2, z2,
					-1.0f, this.m_thick / 2);
			meshWalls.get(1).setPositionVertical(offsetCordsSmeshWalls[0],
					m_height, offsetCordsSmeshWalls[1],
					offsetCordsSmeshWalls[2], m_height,
					offsetCordsSmeshWalls[3]);

			// the "cap" mesh 1/2
			meshWalls.get(2).setPositionVertical(offsetCordsSmeshWalls[2],
					m_height, offsetCordsSmeshWalls[3],
					offsetCordsNmeshWalls[2], m_height,
					offsetCordsNmeshWalls[3]);

			// the "cap" mesh 2/2
			meshWalls.get(3).setPositionVertical(offsetCordsSmeshWalls[0],
					m_height, offsetCordsSmeshWalls[1],
					offsetCordsNmeshWalls[0], m_height,
					offsetCordsNmeshWalls[1]);

			// Top mesh
			meshWalls.get(4).setPositionHorizontal(offsetCordsSmeshWalls[0],
					m_height, offsetCordsSmeshWalls[1],
					offsetCordsSmeshWalls[2], m_height,
					offsetCordsSmeshWalls[3], offsetCordsNmeshWalls[0],
					m_height, offsetCordsNmeshWalls[1],
					offsetCordsNmeshWalls[2], m_height,
					offsetCordsNmeshWalls[3]);

			// Markers are placed after m_points is updated, because they read the wall direction
			// from it.
			this.setPositionForMarkers(x1, z1, x2, z2);

			// Planes follow the new points, so later hole positions are computed on matching
			// geometry.
			this.CreatePlanes(context);
		} else {
			// Holed walls go through setDoorCoordinates, which also moves the holes and the
			// per-hole top meshes.
			this.setDoorCoordinates(x1, z1, x2, z2, context, text);
		}

	}


	
	public int getWallKind() {
		return wallKind;
	}

	/**
	 * Depends only on the configured thickness, not m_thick. For example, 0.2 gives 0.11.
	 */
	public void calculateWallMarkerSize() {
		wallMarkerSquareSize = Settings.getThickness(context) / 2 + 0.01f;
	}

	/**
	 * Recomputes all ten markers in createMarkers' order, at the configured height plus 0.2. It
	 * reads the direction from m_points, so the endpoints must already be stored.
	 */
	public void setPositionForMarkers(float x1, float z1, float x2, float z2) {

		// Calculate the markers coordinates
		// first marker 1/2 on the wall marker
		float[] offsetCordsNmeshMarkersLeft = calculateParallelXZ(x1
				- this.getWallDirection().x * this.wallMarkerSquareSize, z1
				- this.getWallDirection().y * this.wallMarkerSquareSize, x1
				+ this.getWallDirection().x * this.wallMarkerSquareSize, z1
				+ this.getWallDirection().y * this.wallMarkerSquareSize, 1,
				wallMarkerSquareSize);
		// The start markers span one marker size either side of (x1, z1) along the wall, offset
		// one marker size to the +1 side here and to the -1 side next.
		meshMarkers.get(0).setPositionVertical(offsetCordsNmeshMarkersLeft[0],
				Settings.getHeight(context) + 0.2f, offsetCordsNmeshMarkersLeft[1],
				offsetCordsNmeshMarkersLeft[2],
				Settings.getHeight(context) + 0.2f, offsetCordsNmeshMarkersLeft[3]);

		float[] offsetCordsSmeshMarkersLeft = calculateParallelXZ(x1
				- this.getWallDirection().x * wallMarkerSquareSize, z1
				- this.getWallDirection().y * wallMarkerSquareSize, x1
				+ this.getWallDirection().x * wallMarkerSquareSize, z1
				+ this.getWallDirection().y * wallMarkerSquareSize, -1,
				wallMarkerSquareSize);
		// 2 marker on the wall 2/2 marker
		meshMarkers.get(1).setPositionVertical(offsetCordsSmeshMarkersLeft[0],
				Settings.getHeight(context) + 0.2f, offsetCordsSmeshMarkersLeft[1],
				offsetCordsSmeshMarkersLeft[2],
				Settings.getHeight(context) + 0.2f, offsetCordsSmeshMarkersLeft[3]);

		// 1/4 marker cap
		meshMarkers.get(2).setPositionVertical(offsetCordsSmeshMarkersLeft[2],
				Settings.getHeight(context) + 0.2f, offsetCordsSmeshMarkersLeft[3],
				offsetCordsNmeshMarkersLeft[2],
				Settings.getHeight(context) + 0.2f, offsetCordsNmeshMarkersLeft[3]);

		// 2/4 marker cap
		meshMarkers.get(3).setPositionVertical(offsetCordsSmeshMarkersLeft[0],
				Settings.getHeight(context) + 0.2f, offsetCordsSmeshMarkersLeft[1],
				offsetCordsNmeshMarkersLeft[0],
				Settings.getHeight(context) + 0.2f, offsetCordsNmeshMarkersLeft[1]);

		// The horizontal top marker.
		meshMarkers.get(4).setPositionHorizontal(offsetCordsSmeshMarkersLeft[0],
				Settings.getHeight(context) + 0.2f, offsetCordsSmeshMarkersLeft[1],
				offsetCordsSmeshMarkersLeft[2],
				Settings.getHeight(context) + 0.2f, offsetCordsSmeshMarkersLeft[3],
				offsetCordsNmeshMarkersLeft[0],
				Settings.getHeight(context) + 0.2f, offsetCordsNmeshMarkersLeft[1],
				offsetCordsNmeshMarkersLeft[2],
				Settings.getHeight(context) + 0.2f, offsetCordsNmeshMarkersLeft[3]);

		// North marker mesh for the right end of the wall
		float[] offsetCordsNmeshMarkersRight = calculateParallelXZ(x2
				+ this.getWallDirection().x * this.wallMarkerSquareSize, z2
				+ this.getWallDirection().y * this.wallMarkerSquareSize, x2
				- this.getWallDirection().x * this.wallMarkerSquareSize, z2
				- this.getWallDirection().y * this.wallMarkerSquareSize, 1,
				this.wallMarkerSquareSize);
		// End markers 5 to 9 repeat the start layout around (x2, z2), with the span reversed.
		meshMarkers.get(5).setPositionVertical(offsetCordsNmeshMarkersRight[0],
				Settings.getHeight(context) + 0.2f,
				offsetCordsNmeshMarkersRight[1],
				offsetCordsNmeshMarkersRight[2],
				Settings.getHeight(context) + 0.2f,
				offsetCordsNmeshMarkersRight[3]);

		// South marker mesh for the right end of the wall
		float[] offsetCordsSmeshMarkersRight = calculateParallelXZ(x2
				+ this.getWallDirection().x * this.wallMarkerSquareSize, z2
				+ this.getWallDirection().y * this.wallMarkerSquareSize, x2
				- this.getWallDirection().x * this.wallMarkerSquareSize, z2
				- this.getWallDirection().y * this.wallMarkerSquareSize, -1,
				this.wallMarkerSquareSize);
		meshMarkers.get(6).setPositionVertical(offsetCordsSmeshMarkersRight[0],
				Settings.getHeight(context) + 0.2f,
				offsetCordsSmeshMarkersRight[1],
				offsetCordsSmeshMarkersRight[2],
				Settings.getHeight(context) + 0.2f,
				offsetCordsSmeshMarkersRight[3]);

		meshMarkers.get(7).setPositionVertical(offsetCordsSmeshMarkersRight[2],
				Settings.getHeight(context) + 0.2f,
				offsetCordsSmeshMarkersRight[3],
				offsetCordsNmeshMarkersRight[2],
				Settings.getHeight(context) + 0.2f,
				offsetCordsNmeshMarkersRight[3]);

		meshMarkers.get(8).setPositionVertical(offsetCordsSmeshMarkersRight[0],
				Settings.getHeight(context) + 0.2f,
				offsetCordsSmeshMarkersRight[1],
				offsetCordsNmeshMarkersRight[0],
				Settings.getHeight(context) + 0.2f,
				offsetCordsNmeshMarkersRight[1]);

		// The horizontal marker. which hold the markers together.
		meshMarkers.get(9).setPositionHorizontal(offsetCordsSmeshMarkersRight[0],
				Settings.getHeight(context) + 0.2f,
				offsetCordsSmeshMarkersRight[1],
				offsetCordsSmeshMarkersRight[2],
				Settings.getHeight(context) + 0.2f,
				offsetCordsSmeshMarkersRight[3],
				offsetCordsNmeshMarkersRight[0],
				Settings.getHeight(context) + 0.2f,
				offsetCordsNmeshMarkersRight[1],
				offsetCordsNmeshMarkersRight[2],
				Settings.getHeight(context) + 0.2f,
				offsetCordsNmeshMarkersRight[3]);

	}

	/**
	 * Holed-layout counterpart of the plain branch of setWallCoordinates. meshDoors 0 and 1 are
	 * the sides, meshWalls 0 and 1 the end caps, 2 the top, and from 3 the hole tops.
	 */
	public void setDoorCoordinates(float x1, float z1, float x2, float z2,
			Context context, String text) {

		// 0 means both ends move. Below, 2 is set when the start is unchanged and 1 when the end
		// is unchanged. It is passed on to the Door meshes.
		int movingFlag = 0;// both moving flag
		//in case we are trying to switch a room side
		//We prevent the wall we are moving to change is doors size
		if (MyApplication.getInstance().getBuildModeNumber() == Constants.BUILD_MODE.MOVE_WALL_INSIDE_ROOM && app.getHouse().getIntersectedWallID() != ID) {
			Log.d("doorcoordinates", "change flag ");
			// Only when dragging a different wall inside a room: an exactly unchanged endpoint
			// marks which end stays fixed.
			if (m_points[0].x == x1 && m_points[0].y == z1) {
				movingFlag = 2;
			} else {
				if (m_points[1].x == x2 && m_points[1].y == z2) {
					movingFlag = 1;
				}
			}

		}

		// Update the doors in the new position.
		if (app.getBuildModeNumber() != Constants.BUILD_MODE.MOVE_WALL_INSIDE_ROOM || app.getHouse().getIntersectedWallID() == ID){
			// A wall that moves only because a neighbour is dragged keeps its hole positions.
			// Every other case repositions the holes for the new segment.
			this.updateDoorsInWallLocation(x1, x2, z1, z2);
		}
		
		// Save the new coordinates
		m_points[0].x = x1;
		// Points are stored only after the holes are repositioned, because that step takes the new
		// start explicitly.
		m_points[0].y = z1;
		m_points[1].x = x2;
		m_points[1].y = z2;

		// North doors
		float[] offsetCordsN = calculateParallelXZ(x1, z1, x2, z2, 1,
				m_thick / 2);
		// Each side Door mesh re-cuts its holes from the plane's hole list, then moves to its
		// half-thickness offset.
		this.meshDoors.get(0).updateDoorsInMesh(mPlanes[0].getHoles(),
				mPlanes[0].getWallPoints());
		this.meshDoors.get(0).setPositionVertical(offsetCordsN[0], m_height,
				offsetCordsN[1], offsetCordsN[2], m_height, offsetCordsN[3],
				movingFlag);
		this.meshDoors.get(0).updateVertexBuffer();

		// South Doors
		float[] offsetCordsS = calculateParallelXZ(x1, z1, x2, z2, -1,
				m_thick / 2);
		this.meshDoors.get(1).updateDoorsInMesh(mPlanes[1].getHoles(),
				mPlanes[1].getWallPoints());

		this.meshDoors.get(1).setPositionVertical(offsetCordsS[0], m_height,
				offsetCordsS[1], offsetCordsS[2], m_height, offsetCordsS[3],
				movingFlag);
		this.meshDoors.get(1).updateVertexBuffer();

		// End caps join the two side offsets at each end, and the top quad covers both.
		meshWalls.get(0).setPositionVertical(offsetCordsS[2], m_height,
				offsetCordsS[3], offsetCordsN[2], m_height, offsetCordsN[3]);

		meshWalls.get(1).setPositionVertical(offsetCordsS[0], m_height,
				offsetCordsS[1], offsetCordsN[0], m_height, offsetCordsN[1]);

		meshWalls.get(2).setPositionHorizontal(offsetCordsS[0], m_height,
				offsetCordsS[1], offsetCordsS[2], m_height, offsetCordsS[3],
				offsetCordsN[0], m_height, offsetCordsN[1], offsetCordsN[2],
				m_height, offsetCordsN[3]);

		// Hole top k sits at meshWalls index 3 + k, taken from the parallel hole entries on both
		// planes.
		for (int i = 3; i < meshWalls.size(); i++) {
			this.setTopDoorCoordinates(meshWalls.get(i), mPlanes[0].getHoles()
					.get(i - 3).getRelativePosition(),
					mPlanes[1].getHoles().get(i - 3).getRelativePosition(),
					this.context);
		}

		// Planes are rebuilt, and then the markers, which read the direction from the stored
		// points.
		this.CreatePlanes(context);

		this.setPositionForMarkers(x1, z1, x2, z2);

	}

	private void setPositionForInfoMesh(float x1, float z1, float x2, float z2,
			Context context) {
	}

	/**
	 * Offsets the segment sideways by offset along the unit normal (z1-z2, x2-x1)/length, with
	 * leftRight choosing the side. It returns x1', z1', x2', z2'. For example, (0,0)-(2,0) with
	 * sign 1 and offset 0.1 gives (0,0.1)-(2,0.1), and sign -1 gives z -0.1.
	 */
	private float[] calculateParallelXZ(float x1, float z1, float x2, float z2,
			float leftRight, float offset) {
		float[] newCords = new float[4];
		float wallLength = (float) Math.sqrt((x1 - x2) * (x1 - x2)
				+ (z2 - z1) * (z2 - z1));

		// Both endpoints get the same shift, so the result stays parallel and the same length.
		// Zero length divides by zero.
		newCords[0] = ((offset * leftRight * (z1 - z2)) / (wallLength)) + x1;
		newCords[1] = ((offset * leftRight * -(x1 - x2)) / (wallLength)) + z1;

		newCords[2] = ((offset * leftRight * (z1 - z2)) / (wallLength)) + x2;
		newCords[3] = ((offset * leftRight * -(x1 - x2)) / (wallLength)) + z2;

		return newCords;
	}

	public float getCenterX() {
		return (m_points[0].x + m_points[1].x) / 2;
	}

	public float getCenterZ() {
		return (m_points[0].y + m_points[1].y) / 2;
	}

	public float getX1() {
		return m_points[0].x;
	}
	
	public float getX2() {
		return m_points[1].x;
	}
	
	public float getZ1() {
		return m_points[0].y;
	}
	
	public float getZ2() {
		return m_points[1].y;
	}

	/**
	 * isHorizontal and mouseLeftRightToCenter are only stored and returned here.
	 */
	public void setHorizontal(boolean isHorizontal) {
		this.isHorizontal = isHorizontal;
	}

	public boolean isHorizontal() {
		return this.isHorizontal;
	}

	public float getMouseLeftRightToCenter() {
		return mouseLeftRightToCenter;

	}

	public void setMouseLeftRightToCenter(float mouseLeftRightToCenter) {
		this.mouseLeftRightToCenter = mouseLeftRightToCenter;
	}

	public int getRoomID() {
		return roomID;
	}

	public void setRoomID(int roomID) {
		this.roomID = roomID;
	}

	/**
	 * The midpoint as a new PointF in (x, z).
	 */
	public PointF getCenter() {
		return new PointF(getCenterX(), getCenterZ());
	}

	public WallLocation[] getNeighbourWalls() {
		return this.neighbourWalls;
	}

	/**
	 * Scans every room in the application's house, this wall's own room included.
	 */
	public void setNeighbourWalls() {
		for (Room room : app.getHouse().getRooms()) {
			this.setNeighbourWallsInRoom(room);
		}
	}

	/**
	 * A wall whose segment contains this wall's start point (within 0.0002) is stored at index 0.
	 * One containing the end point is stored at index 1. The other wall receives this wall at the
	 * index of its own end that meets it there (the same index when the point is not one of its
	 * ends). A later match in the loop overwrites an earlier one.
	 */
	public void setNeighbourWallsInRoom(Room room) {
		for (WallLocation otherWallLocation : room.getWalls()) {
			// Skips only this exact object. An equal wall elsewhere is still tested.
			if (otherWallLocation != this) {
				PointF[] otherWallCoordinates = otherWallLocation.getM_points();
				// A tolerance of 0.0002 counts the start point as touching even when it lies in
				// the middle of the other wall, not just at its ends.
				if (Utils.isPointOnSegment(otherWallCoordinates[0],
						otherWallCoordinates[1], this.m_points[0],
						0.0002f)) {
					this.neighbourWalls[0] = otherWallLocation;
					// The other wall takes index 1 when its end point is within tolerance of this
					// start point, and index 0 otherwise.
					otherWallLocation.neighbourWalls[Utils.getDistance(
							otherWallCoordinates[1], this.m_points[0]) < 0.0002f ? 1 : 0] = this;
				}

				if (Utils.isPointOnSegment(otherWallCoordinates[0],
						otherWallCoordinates[1], this.m_points[1],
						0.0002f)) {
					this.neighbourWalls[1] = otherWallLocation;
					// The other wall takes index 0 when its start point meets this end point, and
					// index 1 otherwise.
					otherWallLocation.neighbourWalls[Utils.getDistance(
							otherWallCoordinates[0], this.m_points[1]) < 0.0002f ? 0 : 1] = this;
				}

			}

		}
	}

	/**
	 * Names one endpoint (vertexIndex) of a wall in a room. equals compares all three fields, and
	 * its argument must be a VertexInfo.
	 */
	public static class VertexInfo {
		public int wallID;
		public int roomId;
		public int vertexIndex;

		public VertexInfo(int wallID, int roomId, int vertexIndex) {
			super();
			this.wallID = wallID;
			this.roomId = roomId;
			this.vertexIndex = vertexIndex;
		}

		@Override
		public boolean equals(Object o) {
			VertexInfo other = (VertexInfo) o;
			return (this.wallID == other.wallID
					&& this.roomId == other.roomId && this.vertexIndex == other.vertexIndex);
		}

		public int getRoomID() {
			return roomId;
		}

		public int getID() {
			return this.wallID;
		}

	}

}
