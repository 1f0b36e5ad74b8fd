/*
 * Takes a snapshot of a house's rooms and external objects. The constructor copies each room and
 * each of its walls, carrying over the hidden flag, stuck-room ID, texture, and the door and
 * window holes on both planes. It copies each object with its position, rotation and ID. The
 * getters return the snapshot lists themselves, and areWallsEquals compares two snapshots room by
 * room, in order.
 */
package com.prisalor.myroom.Viewer3D;

import android.app.Activity;
import android.content.Context;
import android.graphics.PointF;

import com.prisalor.myroom.ExternalObject;
import com.prisalor.myroom.Settings;
import com.prisalor.myroom.WallLocation;
import com.prisalor.objloader.Number3d;

import java.util.ArrayList;

public class HouseUndo_Redo {
	private ArrayList<Room> rooms = null;
	private ArrayList<ExternalObject> objects = null;

	public HouseUndo_Redo(Context context, ArrayList<Room> rooms,
			ArrayList<ExternalObject> objects) {
		this.rooms = new ArrayList<Room>();
		this.objects = new ArrayList<ExternalObject>();
		this.rooms.clear();
		
		// save copy of rooms
		for (int i = 0; i < rooms.size(); i++) {
			Room r = new Room(rooms.get(i), context);

			ArrayList<WallLocation> tempWalls = rooms.get(i).getWalls();

			for (int j = 0; j < tempWalls.size(); j++) {
				PointF[] mPoints = new PointF[] { new PointF(0, 0),
						new PointF(0, 0) };

				PointF[] points = rooms.get(i).getWallLocation(j).getM_points().clone();
				mPoints[0].x = points[0].x;
				mPoints[0].y = points[0].y;
				mPoints[1].x = points[1].x;
				mPoints[1].y = points[1].y;

				WallLocation sourceWall = rooms.get(i).getWallLocation(j);

				// The height comes from the current Settings, not from the source wall, and the
				// copy's current wall count is passed as its index.
				WallLocation wallCopy = new WallLocation(context, sourceWall.getM_points(),
						Settings.getHeight(context), r.getWalls().size(),
						r.getID());

				if (sourceWall.isHidden())
					wallCopy.setisHidden(true);
				
				wallCopy.setStickedWithRoomID(sourceWall.getStickedWithRoomID());
				r.addWallLocation(wallCopy);
				wallCopy.copyTexture(context, sourceWall);

				// For each hole k, plane 0 and plane 1 each get a copy of their own hole k. The
				// type is chosen from plane 0's hole: a DoorInfo is copied as a DoorInfo, and any
				// other class is cast to WindowInfo.
				if (tempWalls.get(j).getWallKind() == WallLocation.WALL_KIND_WITH_HOLES) { // copy planes

					r.getWallLocation(j).clearPlanesDoors();
					int nHoles = rooms.get(i).getWallLocation(j).getHolesInfo()
							.size();
					for (int k = 0; k < nHoles; k++)
					{	
						
						if(rooms.get(i).getWallLocation(j).getPlanes()[0].getHoles().get(k).getClass() == DoorInfo.class)
						{
							r.getWallLocation(j)
							.getmPlanes()[0]
							.setDoor(new DoorInfo((DoorInfo) rooms.get(i)
									.getWallLocation(j).getPlanes()[0].getHoles()
									.get(k)));
					r.getWallLocation(j)
							.getmPlanes()[1]
							.setDoor(new DoorInfo((DoorInfo) rooms.get(i)
									.getWallLocation(j).getPlanes()[1].getHoles()
									.get(k)));
						}
						else
						{
							r.getWallLocation(j)
							.getmPlanes()[0]
							.setDoor(new WindowInfo((WindowInfo) rooms.get(i)
									.getWallLocation(j).getPlanes()[0].getHoles()
									.get(k)));
					r.getWallLocation(j)
							.getmPlanes()[1]
							.setDoor(new WindowInfo((WindowInfo) rooms.get(i)
									.getWallLocation(j).getPlanes()[1].getHoles()
									.get(k)));
						}
					}
						

					// The wall kind is set again after the holes are added, so the copy ends up
					// with holes.
					r.getWallLocation(j).setWallKind(WallLocation.WALL_KIND_WITH_HOLES);
				}
			}

			this.rooms.add(r);
		}

		// save copy of objects;
		for (int i = 0; i < objects.size(); i++) {
			// The rotation and position are read before copying and set again on the copy, and the
			// ID is carried over as well.
			float[] positionOld = objects.get(i).getPosition();
			Number3d rotationOld = objects.get(i).rotation();
			ExternalObject o = new ExternalObject(objects.get(i), (Activity) context);
			o.rotation(rotationOld.x, rotationOld.y, rotationOld.z);
			o.position(positionOld[0], positionOld[1], positionOld[2]);
			o.setID(objects.get(i).getID());
			this.objects.add(o);

		}
	}

	public ArrayList<Room> getRooms() {
		return rooms;
	}

	public ArrayList<ExternalObject> getObjects() {
		return objects;
	}

/*
*  Compare 2 houses
*/
	public boolean areWallsEquals(Object obj) {
		HouseUndo_Redo house = (HouseUndo_Redo) obj;
		if (house.getRooms().size() == this.getRooms().size()) {
			for (int i = 0; i < this.rooms.size(); i++) {
				if (this.rooms.get(i).areWallsEquals(house.getRooms().get(i)) == false)
					return false;
			}

		} else
			return false;
		return true;

	}

}
