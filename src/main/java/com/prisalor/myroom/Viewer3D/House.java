/*
 * Keeps the 3D viewer's model: a list of rooms, each made of walls, plus a list of external
 * objects, with index-style IDs for the intersected and selected room, wall, plane and object (-1
 * meaning none). It picks objects with rays and walls by edge distance, tracks clashes between
 * rooms, walls and objects with 2D quad and line tests, and builds helper guide lines for snapping
 * while a wall or room moves. Rooms put against each other are stuck by slicing congruent walls at
 * each other's endpoints and hiding the overlapping pieces. An undo/redo list stores house
 * snapshots that setRooms and setObjects copy back in. Room and object IDs are used directly as
 * list positions, so removals renumber the remaining entries.
 */
package com.prisalor.myroom.Viewer3D;

import android.app.Activity;
import android.content.Context;
import android.graphics.PointF;
import android.support.annotation.Nullable;
import android.util.Log;

import com.prisalor.myroom.ExternalObject;
import com.prisalor.myroom.MyXML;
import com.prisalor.myroom.Settings;
import com.prisalor.myroom.WallLocation;
import com.prisalor.myroom.util.Utils;
import com.prisalor.objloader.Number3d;
import com.prisalor.utils.Scene;

import java.util.ArrayList;
import java.util.ConcurrentModificationException;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Iterator;
import java.util.List;
import java.util.Set;
import java.util.TreeSet;

import org.xmlpull.v1.XmlSerializer;

public class House
{
    private static final String TAG = House.class.getSimpleName();
    /**
     * Rooms are looked up throughout by ID (rooms.get(roomID)), so each room's ID has to equal its
     * position in this list.
     */
    private ArrayList<Room> rooms = new ArrayList<>();
    private HashMap<Integer, Room> roomsHashMap = new HashMap<>()    ;
    private ArrayList<ExternalObject> objects = new ArrayList<>();
    /**
     * Room size and the share of the floor usable by rooms feed calcMaxNumOfRooms only.
     */
    private int ROOMSIZE = 20;
    private double MAXROOMAREA = 0.6;
    /**
     * Each ID below is a position in rooms, a room's walls or objects, and -1 stands for nothing
     * intersected or selected.
     */
    private int intersectedRoomID = -1;
    private int intersectedWallID = -1;
    private int selectedRoomID = -1;
    private int selectedWallID = -1;
    private int selectedPlaneID = -1;
    private int intersectedObjectID = -1;
    private int selectedObjectID = -1;
    PointF intersectionOfRayWithWall = new PointF();
    /**
     * Snapshots for undo/redo. currentUndoIndex points at the snapshot the house currently matches
     * and is -1 while the list is empty.
     */
    private ArrayList<HouseUndo_Redo> undoRedoHouses = new ArrayList<>();
    private int currentUndoIndex = -1;
    /**
     * The list is trimmed by this many entries once it holds twice this many.
     */
    private int undoCapacity = 20;

    private Set<PointF> mapLineCrossing = new HashSet<>();
    /**
     * Guide line meshes rebuilt by mapLines, drawn by draw unless marked transparent, and emptied
     * by clearLines.
     */
    private HashSet<LineHelperMesh> helperLines = new HashSet<>();

    private int intersectedPlane;
    private float wallHihgt;
    private ExternalObject rotator;
    float floorH;
    /**
     * Computed by calcMaxNumOfRooms from floorSize.
     */
    private int maxNumOfRooms;
    private int nRooms;
    private int floorSize;


    float floorW;
    private Activity context;
/**
 * Wall index captured by resizeWallDown from the intersected wall.
 */
private int scalingWallID;
    /**
     * Application singleton; several methods reach the house through app.getHouse() rather than
     * through this.
     */
    private MyApplication app;

    /**
     * Returns the live list, so callers see and can change the actual undo history.
     */
    public ArrayList<HouseUndo_Redo> getUndoRedoHouses() {
        return undoRedoHouses;
    }

    /**
     * Returns the live set, not a copy; adding or removing here changes what draw renders.
     */
    public HashSet<LineHelperMesh> getHelperLines() {
        return helperLines;
    }

    public int getSelectedPlaneID(){return selectedPlaneID;}
    public void setSelectedPlaneID(int selectedPlaneID){this.selectedPlaneID = selectedPlaneID;}

    /**
     * floorSize is still 0 when setFloorSize runs here, so maxNumOfRooms starts at 0 until
     * setFloorSize is called with a real size.
     */
    public House(Activity context)
    {
        this.context = context;

        setFloorSize(floorSize);
        app = MyApplication.getInstance();

    }

    /**
     * True when there is no earlier snapshot to step back to: an empty list (index -1) or only the
     * first snapshot current (index 0).
     */
    public boolean isUndoRedoStackEmepty(){
        return currentUndoIndex<=0;
    }

    /**
     * True when nothing is left to redo, either because the current snapshot is the newest or
     * because the list is empty.
     */
    public boolean isUndoRedoStackFull(){
        return currentUndoIndex == undoRedoHouses.size()-1 || undoRedoHouses.size()==0;
    }

    /**
     * Rebuilds wall meshes and object textures, then recomputes clash state for every room and
     * then every object. The call with -1 IDs resets only the selected plane; the stored
     * intersected wall ID is left as it was, since setIntersectedWallID stores a wall only for non
     * -1 IDs.
     */
    public void onReloadHouse(Context context)
    {
        loadRooms(context);
        invalidateObjectsTexture(context);
        setIntersectedWallID(-1,-1,-1);
        setIntersectedObjectID(-1);
        for (int i = 0; i < rooms.size(); i++) {
            setClasheMovingRoomNObjectsNWalls(rooms.get(i));
        }

        for (int i = 0; i < objects.size(); i++) {
            setClashMovingOjbectNObjectsNWalls(objects.get(i));
        }
    }

    /**
     * Two phases: while scanning, every non-overlapping wall removes the clash link both ways;
     * only after the scan are links added for the rooms found. Since a room's earlier walls may
     * remove the link before a later wall overlaps, doing the adds last leaves a room linked if
     * any of its walls overlaps the object's bounding box top quad. Objects with ID -1 are
     * skipped.
     */
    public void setClashMovingOjbectNObjectsNWalls(ExternalObject movingObject) {

        if(movingObject.getID() == -1)
            return;
        ArrayList<Room> allRooms = app.getHouse().getRooms();
        ArrayList<Integer> foundClashedRoomIDS = new ArrayList<>();
        // Per room, the break stops at the first overlapping wall, so each room is recorded at
        // most once.
        for (int i = 0; i < allRooms.size(); i++) {
            for (int j = 0; j < allRooms.get(i).getWalls().size() ; j++) {
                WallLocation wall = allRooms.get(i).getWalls().get(j);
                if (Utils.isQuadsIntersect2D(wall.getTopPlanePoints(), movingObject.getBoundBoxTopPlanePoints())) {
                    foundClashedRoomIDS.add(allRooms.get(i).getID());
                    break;
                } else {
                    movingObject.removeClashedWithRoomID(wall.getRoomID());
                    allRooms.get(i).removeClashdWithObjectID(movingObject.getID());

                }
            }
        }

        for (int i = 0; i < foundClashedRoomIDS.size(); i++) {
            // Room IDs are used as positions in the room list here.
            movingObject.addClashedWithRoomID(app.getHouse().getRooms().get(foundClashedRoomIDS.get(i)).getID());
            app.getHouse().getRooms().get(foundClashedRoomIDS.get(i)).addClashedWithObjectID(movingObject.getID());
        }

        // Same two-phase scheme against the other objects; the skip below compares a list position
        // with the moving object's ID, so it relies on object IDs matching positions.
        ArrayList<Integer> foundClashedobjectIDS = new ArrayList<>();
        for (int i = 0; i < app.getHouse().getObjects().size(); i++) {
            if (i == movingObject.getID())
                continue;
            ExternalObject otherObject = app.getHouse().getObjects().get(i);
            if (Utils.isQuadsIntersect2D(movingObject.getBoundBoxTopPlanePoints(), otherObject.getBoundBoxTopPlanePoints()))
            {
                foundClashedobjectIDS.add(otherObject.getID());
            } else {
                movingObject.removeClashdWithObjectID(otherObject.getID());
                otherObject.removeClashdWithObjectID(movingObject.getID());
            }
        }

        for (int i = 0; i < foundClashedobjectIDS.size(); i++) {
            movingObject.addClashedWithObjectID(app.getHouse().getObjects().get(foundClashedobjectIDS.get(i)).getID());
            app.getHouse().getObjects().get(foundClashedobjectIDS.get(i)).addClashedWithObjectID(movingObject.getID());

        }
    }

    /**
     * For each visible wall of the moving room, tests line intersection with every visible wall of
     * every other room and quad overlap with every object's bounding box top. Clash links are
     * removed during the scan and added afterwards, so a pair ends up linked if any wall pair
     * intersects. Walls hidden by sticking are ignored, so rooms stuck along a shared wall are not
     * counted as clashing.
     */
    public void setClasheMovingRoomNObjectsNWalls(Room movingRoom) {
        int movingRoomID = movingRoom.getID();
        ArrayList<Room> allRooms = getRooms();
        ArrayList<Integer> foundClashWithRooms = new ArrayList<>();
        ArrayList<Integer> foundClashWithObjectsIDS = new ArrayList();
        for (int i = 0; i < movingRoom.getWalls().size(); i++) {
            WallLocation wallInsideMovingRoom = movingRoom.getWalls().get(i);
            if (wallInsideMovingRoom.isHidden())
                continue;
            for (int j = 0; j < allRooms.size(); j++)
            {
                if (allRooms.get(j).getID() == movingRoomID)
                    continue;
                for (int k = 0; k < allRooms.get(j).getWalls().size(); k++)
                {
                    WallLocation otherWall = allRooms.get(j).getWalls().get(k);
                    if(otherWall.isHidden())
                        continue;

                    if (Utils.isLinesIntersect(wallInsideMovingRoom.getM_points(), otherWall.getM_points())) {
                        Log.d(TAG, "collision detected:" + wallInsideMovingRoom.toString() + "###" + otherWall.toString());
                        // The break ends the scan of this other room at its first hit; another
                        // wall of the moving room can still record the same room again.
                        foundClashWithRooms.add(otherWall.getRoomID());
                        break;
                    } else {
                        // getRoomID() values are used as positions in allRooms.
                        allRooms.get(wallInsideMovingRoom.getRoomID()).removeClashedWithRoomID(otherWall.getRoomID());
                        allRooms.get(otherWall.getRoomID()).removeClashedWithRoomID(wallInsideMovingRoom.getRoomID());
                    }
                }
            }

            // Objects are tested against the wall's top plane quad, the same footprint test the
            // object-side method uses.
            for (int w = 0; w < app.getHouse().getObjects().size() ; w++) {
                 if (Utils.isQuadsIntersect2D(wallInsideMovingRoom.getTopPlanePoints(), app.getHouse().getObjects().get(w).getBoundBoxTopPlanePoints()))
                 {
                    foundClashWithObjectsIDS.add(app.getHouse().getObjects().get(w).getID());
                 } else {
                     allRooms.get(wallInsideMovingRoom.getRoomID()).removeClashdWithObjectID(app.getHouse().getObjects().get(w).getID());
                     app.getHouse().getObjects().get(w).removeClashedWithRoomID(wallInsideMovingRoom.getRoomID());
                 }
            }
        }

        for (int index = 0; index < foundClashWithRooms.size(); index++) {
            allRooms.get(movingRoom.getID()).addClashedWithRoomID(foundClashWithRooms.get(index));
            allRooms.get(foundClashWithRooms.get(index)).addClashedWithRoomID(movingRoom.getID());
        }

        for (int index = 0; index < foundClashWithObjectsIDS.size(); index++) {
            allRooms.get(movingRoom.getID()).addClashedWithObjectID(foundClashWithObjectsIDS.get(index));
            app.getHouse().getObjects().get(foundClashWithObjectsIDS.get(index)).addClashedWithRoomID(movingRoom.getID());

        }
    }

    /**
     * Clears and rebuilds the guide lines from every wall's horizontal and vertical helper meshes.
     * In MOVE_ROOM and MOVE_WALL_INSIDE_ROOM modes the whole room of the excluded vertex is
     * skipped so a moving room gets no guides from its own walls; in other modes such as
     * RESIZE_WALL that room stays.
     */
    public void mapLines(Activity context,WallLocation.VertexInfo excludeVertexInfo, Constants.BUILD_MODE mode)
    {
        helperLines.clear();
        for(Room room:getRooms())
        {
            if(room.getID() == excludeVertexInfo.getRoomID() && (mode == Constants.BUILD_MODE.MOVE_ROOM || mode == Constants.BUILD_MODE.MOVE_WALL_INSIDE_ROOM))
                continue;
            for (WallLocation wallLocation : room.getWalls())
            {
                LineHelperMesh helperLineMeshArrHorizontal[] = LineHelperMesh.createLineHelpersHorizontalMesh(wallLocation,context);
                LineHelperMesh helperLineMeshArrVertical[] = LineHelperMesh.createLineHelpersVerticalMesh(wallLocation,context);

                // For the wall whose vertex is being dragged, only the helpers of the opposite end
                // are kept: element 1 - vertexIndex, so vertexIndex 0 keeps element 1 and
                // vertexIndex 1 keeps element 0. The moving end does not snap to itself.
                if(room.getID() == excludeVertexInfo.getRoomID() && wallLocation.getID() == excludeVertexInfo.getID())
                {
                    helperLines.add(helperLineMeshArrHorizontal[1-excludeVertexInfo.vertexIndex]);
                    helperLines.add(helperLineMeshArrVertical[1-excludeVertexInfo.vertexIndex]);
                    continue;
                }

                for(LineHelperMesh lineHelperMesh : helperLineMeshArrHorizontal)
                {
                    helperLines.add(lineHelperMesh);
                }

                for(LineHelperMesh lineHelperMesh : helperLineMeshArrVertical)
                {
                    helperLines.add(lineHelperMesh);
                }
            }
        }
    }

    /**
     * Null unless the stored index falls inside the room list, so a stale ID after a removal gives
     * null rather than an exception.
     */
    @Nullable
    public Room getIntersectedRoom(){
        return intersectedRoomID >-1 && intersectedRoomID<rooms.size() ? rooms.get(intersectedRoomID):null;
}

@Nullable
public Room getSelectedRoom(){
    return selectedRoomID >-1 && selectedRoomID<rooms.size() ? rooms.get(selectedRoomID):null;
}

    /**
     * Null unless both the selected room and the selected wall index inside it are in range.
     */
    public WallLocation getSelectedWall(){
        Room selectedRoom = getSelectedRoom();
        return selectedRoom!=null && selectedWallID >-1 && selectedWallID<selectedRoom.getWalls().size() ?
                selectedRoom.getWalls().get(selectedWallID):null;
    }

/**
 * Like getSelectedWall but built from the intersected room and wall IDs.
 */
public WallLocation getIntersectedWall(){
    Room intersectedRoom = getIntersectedRoom();
    return intersectedRoom!=null && intersectedWallID >-1 && intersectedWallID<intersectedRoom.getWalls().size() ?
            intersectedRoom.getWalls().get(intersectedWallID):null;
}

    /**
     * Records the current rooms and objects as a new snapshot. Any snapshots after
     * currentUndoIndex form the redo branch and are dropped first, their room lists cleared.
     * Example: list [A,B,C] with index 1 after one undo; C is removed, the index moves to 2 and
     * the new snapshot D lands there, giving [A,B,D]. From an empty list the index goes from -1 to
     * 0.
     */
    public void addUndo(Context context)
    {
        Log.d("undo","undo added");
        HouseUndo_Redo currUndo = new HouseUndo_Redo(context,
                rooms,
                objects);

        for(int i = undoRedoHouses.size()-1; i > currentUndoIndex; i--)
        {
            undoRedoHouses.get(i).getRooms().clear();
            undoRedoHouses.remove(i);
        }

        if(currentUndoIndex<undoRedoHouses.size())
            currentUndoIndex++;
        undoRedoHouses.add(currUndo);

        // With undoCapacity 20 the list is trimmed when it reaches 40 entries. The 20 oldest
        // snapshots are removed and the index is halved, so it stays on the newest.
        if(undoRedoHouses.size() == undoCapacity*2)
        {
            for(int i=0;i<undoCapacity;i++)
                undoRedoHouses.remove(0);
            currentUndoIndex/=2;
        }

    }


    /**
     * Starts a wall resize at the intersected wall. It marks the wall horizontal when its X span
     * is larger than its Z span, then measures the pointer's offset from the wall centre along
     * that axis as a fraction of the distance from the centre to the first endpoint. Example: X1
     * at 0 with the centre at 2 and the pointer at 3 gives (3-2)/(0-2) = -0.5, so vertex 1 is
     * treated as the moving end. A positive value picks vertex 0. The guides are then rebuilt
     * without the moving vertex.
     */
    public void resizeWallDown(float mouse3DX,float mouse3DZ, Activity context)
    {
        scalingWallID = app.getHouse().getIntersectedWallID();
        if(scalingWallID != -1)
        {
            int roomID = app.getHouse().getIntersectedRoomID();

            // Orientation is recomputed on each call because the wall's coordinates may have
            // changed since the last resize.
            if(Math.abs(app.getHouse().getRooms().get(roomID).getWalls().get(scalingWallID).getX1() - app.getHouse().getRooms().get(roomID).getWalls().get(scalingWallID).getX2()) >
                    Math.abs(app.getHouse().getRooms().get(roomID).getWalls().get(scalingWallID).getZ1() - app.getHouse().getRooms().get(roomID).getWalls().get(scalingWallID).getZ2()))
                app.getHouse().getRooms().get(roomID).getWalls().get(scalingWallID).setHorizontal(true);
            else
                app.getHouse().getRooms().get(roomID).getWalls().get(scalingWallID).setHorizontal(false);

            float mouseLeftRightToCenter = 0.0f;
            if(app.getHouse().getRooms().get(roomID).getWalls().get(scalingWallID).isHorizontal())
                mouseLeftRightToCenter = (mouse3DX - app.getHouse().getRooms().get(roomID).getWalls().get(scalingWallID).getCenterX()) /
                        (app.getHouse().getRooms().get(roomID).getWalls().get(scalingWallID).getX1() - app.getHouse().getRooms().get(roomID).getWalls().get(scalingWallID).getCenterX());
            else
                mouseLeftRightToCenter = (mouse3DZ - app.getHouse().getRooms().get(roomID).getWalls().get(scalingWallID).getCenterZ()) /
                        (app.getHouse().getRooms().get(roomID).getWalls().get(scalingWallID).getZ1() - app.getHouse().getRooms().get(roomID).getWalls().get(scalingWallID).getCenterZ());

            app.getHouse().getRooms().get(roomID).getWalls().get(scalingWallID).setMouseLeftRightToCenter(mouseLeftRightToCenter);
            int vertexIndex = (mouseLeftRightToCenter>0)?0:1;
            WallLocation.VertexInfo excludeMovingVertex = new WallLocation.VertexInfo(scalingWallID,roomID,vertexIndex);
            app.getHouse().mapLines(context,excludeMovingVertex, Constants.BUILD_MODE.RESIZE_WALL);

        }
    }


    /**
     * Finds, among all walls except movingWall (compared by reference), the one
     * Utils.isEdgeTouched reports as touched at the smallest distance. distOut is a one-element
     * out parameter filled by each test. Only a winner closer than WALLS_PROXIMATION_RADIUS is
     * returned; with no touched wall the distance stays at Float.MAX_VALUE and null is returned.
     */
    public WallLocation EdgeHitTest(float x, float y, WallLocation movingWall)
    {
        float[] distOut = new float[1];
        WallLocation closestWallObj = null;
        float distance = Float.MAX_VALUE;

        for(Room room:app.getHouse().getRooms())
        {
            for(WallLocation wl:room.getWalls())
            {
                if(wl == movingWall)
                    continue;

                if(Utils.isEdgeTouched(wl.m_points,x,y,distOut)
                        && distOut[0] < distance)
                {
                    distance = distOut[0];
                    closestWallObj = wl;
                }
            }
        }

        if(distance< Constants.WALLS_PROXIMATION_RADIUS)
            return closestWallObj;
        else
            return null;
    }


    /**
     * Steps back one snapshot unless already at 0, in which case snapshot 0 is applied again. With
     * an empty list the index is -1 and the method returns before touching the house. The snapshot
     * is copied into new rooms, walls and objects through setRooms and setObjects, then wall
     * meshes are loaded.
     */
    public void onUndo(Context context)
    {
        Log.d(TAG,"undoPressed");
        if(currentUndoIndex>0)
            currentUndoIndex--;

        if(currentUndoIndex>=undoRedoHouses.size() || currentUndoIndex<0)
            return;

        setRooms(undoRedoHouses.get(currentUndoIndex).getRooms(),context);
        setObjects(undoRedoHouses.get(currentUndoIndex).getObjects(),context);
        loadRooms(context);

    }

    /**
     * Moves forward only when a later snapshot exists; the inner check is then always true. Wall
     * meshes are reloaded even when there was nothing to redo.
     */
    public void onRedo(Context context)
    {
        if(currentUndoIndex<undoRedoHouses.size()-1)
        {
            if(currentUndoIndex+1<undoRedoHouses.size())
                currentUndoIndex++;

            setRooms(undoRedoHouses.get(currentUndoIndex).getRooms(),context);
            setObjects(undoRedoHouses.get(currentUndoIndex).getObjects(),context);

        }

        loadRooms(context);

    }

public void loadRooms(Context context)
    {
        for (int i = 0; i < rooms.size(); i++) {
            rooms.get(i).loadWalls(context);
        }
    }

public void invalidateObjectsTexture(Context context)
{
    for (int i = 0; i < objects.size(); i++) {
        objects.get(i).setIsTextureLoaded(false);
        objects.get(i).loadTexture(context);
    }
}

    /**
     * The plane index is stored here and in the application on every call. The wall is flagged
     * intersected and its index stored only when both IDs are not -1, so passing -1 leaves the
     * previous intersectedWallID in place; the intersected room ID is set separately by
     * setIntersectedRoomID.
     */
    public void setIntersectedWallID(int intersecteddWallID, int intersectedRoomID, int plainIndex)
    {
        setSelectedPlaneID(plainIndex);
        app.setSelectedPlaneIndex(plainIndex);
        if(intersecteddWallID != -1 && intersectedRoomID != -1)
        {
            app.getHouse().getRooms().get(intersectedRoomID).getWalls().get(intersecteddWallID).setIntersected(true);
            this.intersectedWallID = intersecteddWallID;
        }
    }

    /**
     * Replaces the room list with copies of the given rooms. Each wall is rebuilt from its
     * endpoints with the current height setting and a wall ID equal to its position in the copied
     * room, then gets the hidden flag, stuck-with room ID and texture of the source wall. Holes
     * are copied as new DoorInfo or WindowInfo objects, so the copies do not share hole objects
     * with the source. The room centre is computed once all walls are in.
     */
    public void setRooms(ArrayList<Room> rooms,Context context) {

        this.rooms = new ArrayList<>();
        for (int i = 0; i < rooms.size(); i++) {
            Room origRoom = rooms.get(i);
            Room destRoom = new Room(origRoom,context);
            for (int j = 0; j < rooms.get(i).getWalls().size(); j++) {
                WallLocation origWall = rooms.get(i).getWalls().get(j);
                WallLocation wall = new WallLocation(context , origWall.getM_points() , Settings.getHeight(context),destRoom.getWalls().size(),destRoom.getID());
                wall.setisHidden(origWall.isHidden());
                wall.setStickedWithRoomID(rooms.get(i).getWalls().get(j).getStickedWithRoomID());
                destRoom.addWallLocation(wall);
                wall.copyTexture(context, rooms.get(i).getWalls().get(j));
                // The copied wall's own doors are cleared first, then hole k of plane 0 and hole k
                // of plane 1 are copied pair by pair, so both planes are expected to hold the same
                // number of holes in the same order.
                if(rooms.get(i).getWalls().get(j).getWallKind() == WallLocation.WALL_KIND_WITH_HOLES)
                {
                    destRoom.getWallLocation(j).clearPlanesDoors();
                    int nDoors = rooms.get(i).getWallLocation(j).getmPlanes()[0].getHoles().size();
                    for(int k = 0; k<nDoors;k++)
                    {
                        // Only exact DoorInfo instances are copied as doors; any other hole class
                        // is cast to WindowInfo.
                        if(rooms.get(i).getWallLocation(j).getPlanes()[0].getHoles().get(k).getClass() == DoorInfo.class)
                        {
                            destRoom.getWallLocation(j).getmPlanes()[0].setDoor(new DoorInfo((DoorInfo) rooms.get(i).getWallLocation(j).getPlanes()[0].getHoles().get(k)));
                            destRoom.getWallLocation(j).getmPlanes()[1].setDoor(new DoorInfo((DoorInfo) rooms.get(i).getWallLocation(j).getPlanes()[1].getHoles().get(k)));
                        }
                        else
                        {
                            destRoom.getWallLocation(j).getmPlanes()[0].setDoor(new WindowInfo((WindowInfo) rooms.get(i).getWallLocation(j).getPlanes()[0].getHoles().get(k)));
                            destRoom.getWallLocation(j).getmPlanes()[1].setDoor(new WindowInfo((WindowInfo) rooms.get(i).getWallLocation(j).getPlanes()[1].getHoles().get(k)));
                        }
                    }

                }
            }
            destRoom.calculateRoomCenter();
            this.rooms.add(destRoom);

        }
    }

    /**
     * Keeps the source IDs and sets each rotation and position explicitly on the copy. context must
     * be an Activity because of the cast.
     */
    public void setObjects(ArrayList<ExternalObject> objects,Context context) {

        // The argument must not be this.objects itself: this clear would empty it before the copy
        // loop reads it.
        this.objects.clear();
        this.objects = new ArrayList<>();
        for (int i = 0; i < objects.size(); i++)
        {
            float positionOld[] = objects.get(i).getPosition();
            Number3d rotationOld = objects.get(i).rotation();
            ExternalObject o = new ExternalObject(objects.get(i),(Activity) context);
            o.rotation(rotationOld.x, rotationOld.y, rotationOld.z);
            o.position(positionOld[0], positionOld[1], positionOld[2]);
            o.setID(objects.get(i).getID());
            this.objects.add(o);
        }

    }

    public void setIntersectedObjectID(int intersectedObjectID)
    {
        this.intersectedObjectID = intersectedObjectID;
    }

    public int getIntersectedObjectID()
    {
        return intersectedObjectID;
    }

    /**
     * Returns the object whose TestRayIntersect reports the smallest dist[0] along the pick ray
     * from ray[0] through ray[1], or null when none is hit. Every object is unselected first, and
     * any object the ray misses resets the house's intersected object ID to -1.
     */
    public ExternalObject ObjectIntersect(Activity context, float[][] ray, float[] dist) {

        float minDist = Float.MAX_VALUE;
        ExternalObject selObj = null;
        Number3d v2, v1;
        Number3d point = new Number3d();
        v1 = new Number3d(ray[1][0] - ray[0][0], ray[1][1] - ray[0][1], ray[1][2] - ray[0][2]); //vector of pick ray
        v1.normalize();

        // dist is shared across the tests, so after the loop it holds the value written by the
        // last object tested, not necessarily the nearest one.
        for (int i = 0; i < objects.size(); i++) {
            ExternalObject o = objects.get(i);
            o.setSelected(false);
            if (o.TestRayIntersect(context, ray, dist, point)) {
                v2 = new Number3d(point.x - ray[0][0], point.y - ray[0][1], point.z - ray[0][2]);
                v2.normalize();
                if (dist[0] < minDist) {
                    minDist = dist[0];
                    selObj = o;

                }
            }
            else
                app.getHouse().setIntersectedObjectID(-1);
        }

        return selObj;
    }

    public int getIntersectedWallID() {
        return intersectedWallID;
    }

    public ArrayList<Room> getRooms() {
        return rooms;
    }

    public int getFloorSize() {
        return floorSize;
    }

    /**
     * The ID is stored before validation. A valid ID marks that room selected; -1 or an
     * out-of-range ID goes to unselecSelectedRoom, which checks the field just overwritten.
     */
    public void setSelectedAndColorAllRoom(int selectedRoomID)
    {
        this.selectedRoomID = selectedRoomID;
        if(selectedRoomID!=-1 && rooms.size()>selectedRoomID) {
            rooms.get(selectedRoomID).setSelected(true);
        }
        else
            unselecSelectedRoom();
    }


    /**
     * Unmarks the previously selected wall if the old selection was valid, drops the room
     * selection, then selects and marks the given wall. roomID must be a valid room position since
     * it is not range-checked; from is not read.
     */
    public void setSelectedAndColorSingleWall(int roomID, int wallID,String from){
        if(selectedRoomID!=-1 && selectedWallID!=-1 && getRooms().size()>selectedRoomID) {
            rooms.get(selectedRoomID).setSelectedWall(selectedWallID, false);
        }
        unselecSelectedRoom();
            selectedRoomID = roomID;
            selectedWallID = wallID;
            rooms.get(selectedRoomID).setSelectedWall(selectedWallID, true);
    }

    /**
     * Requires a valid selectedRoomID; -1 would make rooms.get throw.
     */
    public void unColorSelectedRoom()
    {
        rooms.get(selectedRoomID).setSelected(false);
    }

    /**
     * Acts only when both a room and a wall are selected and the room index is in range; a room
     * selected with wall ID -1 keeps its selection.
     */
    public void unselecSelectedRoom() {
        if(selectedRoomID==-1 || selectedWallID==-1 || selectedRoomID>=rooms.size())
            return;
        rooms.get(selectedRoomID).setSelected(false);
        selectedRoomID = -1;
        selectedWallID = -1;
    }

    public void unselecSelectedObject()
    {
        if(selectedObjectID>=objects.size() || selectedObjectID < 0)
            return;
        objects.get(selectedObjectID).setSelected(false);
        selectedObjectID = -1;
    }

    public void setSelectedWallID(int selectedWallID) {
        this.selectedWallID = selectedWallID;

    }
    public int getSelectedRoomID() {
        return selectedRoomID;
    }

    public int getSelectedObjectID() {
        return selectedObjectID;
    }
    public int getSelectedWallID() {
        return selectedWallID;
    }


    /**
     * Changing the floor size always recomputes the room limit.
     */
    public void setFloorSize(int floorSize) {
        this.floorSize = floorSize;
        calcMaxNumOfRooms();
    }

    public ArrayList<ExternalObject> getObjects() {
        return objects;
    }

    /**
     * Every object is drawn with the shared Scene.mProgram shader program.
     */
    public void drawObjects(Context context)
    {
        for (int i = 0; i < objects.size(); i++)
            objects.get(i).draw(Scene.mProgram,null, context);
    }

    public void loadTextureObjects(Context context)
    {
        for (int i = 0; i < objects.size(); i++)
            objects.get(i).loadTexture(context);
    }

    /**
     * The new object's ID is its position at the end of the list.
     */
    public void addObject(ExternalObject o)
    {
        o.setID(objects.size());
        objects.add(o);
    }

    /**
     * Takes MAXROOMAREA of the floor and divides by ROOMSIZE, truncating. Example: floorSize 100
     * gives 0.6*100 = 60 and 60/20 = 3 rooms; floorSize 50 gives 30/20 = 1.5, truncated to 1.
     */
    public int calcMaxNumOfRooms()
    {
        double areaForRooms = MAXROOMAREA * floorSize;
        maxNumOfRooms = (int)(areaForRooms/ROOMSIZE);
        return maxNumOfRooms;
    }

    /**
     * Removing shifts later objects down, so IDs are renumbered and both the selected and
     * intersected IDs are reset because they may now point at a different object. A snapshot is
     * then recorded.
     */
    public void deleteSelectedObject(Context context)
    {
        if(selectedObjectID != -1) {
            objects.remove(selectedObjectID);
            updateObjectsID();
            selectedObjectID = -1;
            intersectedObjectID = -1;
            app.getHouse().addUndo(context);
        }
    }

    /**
     * Works on the intersected wall first, so the intersected room and wall IDs must be valid. If
     * that wall has holes and one is found nearest the intersection, only the hole is removed.
     * Otherwise the selected wall, which may differ from the intersected one, is removed when the
     * selection is valid. A snapshot is recorded in every case, including when nothing changed.
     * context must be a GLExteriorActivity for the casts below.
     */
    public void deleteSelectedWall(Context context)
    {
        WallLocation intersectedWallLocation = app.getHouse().getRooms().get(app.getHouse().getIntersectedRoomID()).getWalls().get(app.getHouse().getIntersectedWallID());
        int holeForRemoveIndex = -1;

        if(intersectedWallLocation.getHolesInfo().size() > 0)
        {
            holeForRemoveIndex = intersectedWallLocation.getClosestIntersectedHoleInfo();
            if(holeForRemoveIndex!=-1)
                intersectedWallLocation.removeHoleInfo(holeForRemoveIndex,context);
        }

        if (holeForRemoveIndex == -1 && selectedRoomID != -1 && selectedWallID != -1 &&
                selectedRoomID < rooms.size() && selectedWallID < rooms.get(selectedRoomID).getWalls().size())
        {

            // The indexes are copied because unselecSelectedRoom resets the fields to -1 before
            // the removal needs them.
            int selectedRoom = selectedRoomID;
            int selectedWall = selectedWallID;
            unselecSelectedRoom();

            rooms.get(selectedRoom).getWalls().remove(selectedWall);
            // Removing a wall shifts the later walls, so IDs and neighbour links are rebuilt.
            updateWalls();

            if(((GLExteriorActivity)context).tuto.TutorialWarnsLimit())
                if(((GLExteriorActivity)context).tuto.animationState == 4)
                    ((GLExteriorActivity)context).tuto.allowAnimation = true;

        }
        app.getHouse().addUndo(context);
    }

    /**
     * Every room renumbers its walls before any wall sets its neighbours, so neighbour linking in
     * any room runs only after all rooms' wall IDs are final.
     */
    public void updateWalls()
    {
        for(Room room:getRooms())
        {
            room.resetWallIDS();
        }

        for(Room room:getRooms())
        {
            for(WallLocation wallLocation:room.getWalls())
            {
                wallLocation.setNeighbourWalls();
            }
        }

    }

    /**
     * Stores the ID even when out of range and marks the object selected only for a valid
     * position; a previously selected object is not unmarked here.
     */
    public void setSelectedObjectID(int selectedObjectID) {
        this.selectedObjectID = selectedObjectID;
        if(objects.size() > selectedObjectID && selectedObjectID > -1)
            objects.get(selectedObjectID).setSelected(true);
    }

    /**
     * Reassigns IDs to match positions; after removing position 1 from three objects, the object
     * that was 2 becomes 1.
     */
    public void updateObjectsID()
    {
        for(int i=0;i<objects.size();i++)
            objects.get(i).setID(i);
    }

    /**
     * The room's ID is not set here, so callers must give it an ID equal to its new position.
     */
    public void addRoomToList(Room r)
    {
        rooms.add(r);
    }


    public int getIntersectedRoomID() {
        return intersectedRoomID;
    }

    /**
     * Clears the intersected wall in every other room; the newly intersected room keeps its own
     * value.
     */
    public void setIntersectedRoomID(int intersectedRoomID) {
        this.intersectedRoomID = intersectedRoomID;
        for(int i = 0 ; i<rooms.size();i++)
        {
            if(i!=intersectedRoomID)
                rooms.get(i).setIntersectedWallID(-1);
        }
    }

    /**
     * Rooms draw with their list position as index, then visible guide lines on top.
     */
    public void draw(Context context)
    {
        for (int i = 0; i < rooms.size(); i++)
            rooms.get(i).draw(i, context);

        // If helperLines is changed while this loop iterates, the exception is logged and the
        // remaining lines of this frame are skipped.
        try {
            for(LineHelperMesh lineHelper:helperLines) {
                if(!lineHelper.isTransparent())
                    lineHelper.draw(0,0,false);
            }
        }catch(ConcurrentModificationException e){
            Log.e(TAG, String.valueOf(e.getMessage()));
        }
    }

    //returns if room was stacked to other room/rooms
    public boolean StickRooms(Room room, Context context)
    {
        // The walls are listed before any splitting and each is tested whole against every room,
        // since splitAndHideCongurentWalls replaces the room's walls with their pieces inside this
        // loop. Returns true if any wall matched another room.
        boolean isStickFound = false;
        ArrayList<WallLocation> tempWallLocations = new ArrayList<>();
        for (int i = 0; i < room.getWalls().size(); i++) {
            tempWallLocations.add(room.getWalls().get(i));
        }

        for (int i = 0; i < tempWallLocations.size(); i++) {
            ArrayList<Integer> stickedWithThisWallRooms = getRoomIDSWhichStickWithThisWall(tempWallLocations.get(i),context);
            if(stickedWithThisWallRooms.size()>0)
                Log.d("sliceroomsize",String.valueOf(tempWallLocations.get(i))+"is stick with "+stickedWithThisWallRooms.size()+" rooms");
            for(int j=0;j<stickedWithThisWallRooms.size();j++)
            {
                // The returned IDs are used as positions in rooms. Two walls that both touch the
                // same room each trigger a split with that room.
                splitAndHideCongurentWalls(room,rooms.get(stickedWithThisWallRooms.get(j)),context,true);
                isStickFound = true;
            }
        }
        return isStickFound;
    }

    /**
     * Endpoints are rounded to 3 decimals so tiny float drift still counts as congruent. Each
     * room's search stops at its first match, so the list holds each room ID once. A hidden wall
     * on either side is never a match.
     */
    public ArrayList<Integer> getRoomIDSWhichStickWithThisWall(WallLocation w1,Context context)
    {
        PointF[] line1 = Utils.getRoundedPointsXDecPoints(new PointF[]{w1.getM_points()[0], w1.getM_points()[1]}, 3);
        ArrayList<Integer> stickedWithThisWallRooms = new ArrayList<>();
        for(int i=0;i<rooms.size();i++)
        {
            if(i==w1.getRoomID())
                continue;
            for(int j=0;j < rooms.get(i).getWalls().size(); j++)
            {
                WallLocation w2 = rooms.get(i).getWalls().get(j);
                PointF[] line2 = Utils.getRoundedPointsXDecPoints(new PointF[]{w2.getM_points()[0], w2.getM_points()[1]}, 3);
                if(Utils.isSegmentsCongruent(line1,line2)&&!w1.isHidden()&&!w2.isHidden())
                {
                    Log.d("sliceroomsize",w1.toString()+" is congruent with "+w2.toString());
                    stickedWithThisWallRooms.add(rooms.get(i).getID());
                    break;
                }
            }
        }

        return stickedWithThisWallRooms;
    }

    /**
     * RoomID is a list position; every wall of that room is made visible, including ones hidden by
     * sticking.
     */
    public void showHiddenWallsInRoom(int RoomID)
    {
        for (int i = 0; i < rooms.get(RoomID).getWalls().size(); i++) {
            rooms.get(RoomID).getWalls().get(i).setisHidden(false);
        }
    }
    /**
     * Runs the merge check on the moving room, then on each room it is stuck with. The stuck-with
     * IDs are copied after the moving room's check, so the loop works on a fixed list even if
     * later checks change the room's own set.
     */
    public void mergeBackWallsOfMovingRoomAndRoomsThatHeStickedWith(Room movingRoom, Context context)
    {
        movingRoom.checkIfNeedToMergeWalls(context, "findWallToUnHideByUnstickedRoomID");
        ArrayList<Integer> stickedWithRoomIDS = new ArrayList<>(movingRoom.getStickedWithRoomIDS());
        for (int i = 0; i < stickedWithRoomIDS.size(); i++) {
            rooms.get(stickedWithRoomIDS.get(i)).checkIfNeedToMergeWalls(context, "findWallToUnHideByUnstickedRoomID");
        }
    }

    /**
     * Same wall test StickRooms uses, but it stops at the first wall that matches another room and
     * changes nothing.
     */
    public boolean isRoomNeedToBeSticked(Room room,Context context)
    {
        for (int i = 0; i < room.getWalls().size(); i++) {
            ArrayList<Integer> stickedWithThisWallRooms = getRoomIDSWhichStickWithThisWall(room.getWalls().get(i),context);
            if(stickedWithThisWallRooms.size()>0)
                return true;
        }

        return false;
    }

    /**
     * For each congruent pair of a moving-room wall and a static-room wall, the moving wall is
     * first snapped onto the static wall's line, then both are sliced at each other's endpoints.
     * With isHide the overlapping pieces are hidden and linked; otherwise all pieces are kept
     * visible. Originals are only queued during the scan because the walls are being walked with
     * iterators, and removing them there would throw ConcurrentModificationException.
     */
    public void splitAndHideCongurentWalls(Room movingRoom, Room staticRoom, Context context, boolean isHide)
    {
        ArrayList<WallLocation> movingRoomWalls = movingRoom.getWalls();
        ArrayList<WallLocation> staticRoomWalls = staticRoom.getWalls();

        ArrayList<WallLocation> slicedWalls = new ArrayList<>();
        ArrayList<WallLocation> forRemoveRoom1 = new ArrayList<>();
        ArrayList<WallLocation> forRemoveRoom2 = new ArrayList<>();

        WallLocation movingWall;
        Iterator<WallLocation> itrI = movingRoomWalls.iterator();

        while (itrI.hasNext()) {
            movingWall = itrI.next();

            Iterator<WallLocation> itrJ = staticRoomWalls.iterator();
            WallLocation staticWall;

            while(itrJ.hasNext()) {
                staticWall = itrJ.next();

                if (Utils.isSegmentsCongruent(movingWall.getM_points(), staticWall.getM_points())) {
                    alignToExactlySameLine(movingWall,staticWall);

                    List<List<WallLocation>> currSlicedWalls = sliceWallByAnotherWall(movingWall, staticWall, context);
                    List<WallLocation> currSlicedWallList;

                    if(isHide)
                        currSlicedWallList = hideStickedWalls(currSlicedWalls.get(0), currSlicedWalls.get(1));
                    else {
                        currSlicedWallList = new ArrayList<>();
                        currSlicedWallList.addAll(currSlicedWalls.get(0));
                        currSlicedWallList.addAll(currSlicedWalls.get(1));
                    }

                    // A wall congruent with several others is queued for removal only once.
                    if (!forRemoveRoom1.contains(movingWall))
                        forRemoveRoom1.add(movingWall);
                    if (!forRemoveRoom2.contains(staticWall))
                        forRemoveRoom2.add(staticWall);
                    slicedWalls.addAll(currSlicedWallList);
                }
            }
        }

        for (int i = 0; i < forRemoveRoom1.size() ; i++) {
            movingRoom.getWalls().remove(forRemoveRoom1.get(i));
            Log.d("stickroom","removed" + forRemoveRoom1.get(i).getID());
        }

        for (int i = 0; i < forRemoveRoom2.size() ; i++) {
            staticRoom.getWalls().remove(forRemoveRoom2.get(i));
            Log.d("stickroom","removed" + forRemoveRoom2.get(i).getID());
        }

        // Each piece returns to the room named by its room ID as a new WallLocation copy; pieces
        // from the static wall carry the static room's ID.
        for(int i=0;i<slicedWalls.size();i++)
        {
            if(slicedWalls.get(i).getRoomID() == movingRoom.getID())
                movingRoom.addWallLocation(new WallLocation(context,slicedWalls.get(i)));
            else
                staticRoom.getWalls().add(new WallLocation(context,slicedWalls.get(i)));
        }

        // Once the walls are replaced, IDs and neighbours are rebuilt and meshes reloaded, then
        // both rooms are marked stuck, linked to each other, and the moving room becomes the
        // selected one.
        updateWalls();
        movingRoom.loadWalls(context);
        staticRoom.loadWalls(context);
        movingRoom.setIsSticked(true,false,context);
        staticRoom.setIsSticked(true,false,context);

        movingRoom.addStickedWithRoomID(staticRoom.getID());
        staticRoom.addStickedWithRoomID(movingRoom.getID());
        setSelectedAndColorAllRoom(movingRoom.getID());

        for (int i = 0; i < movingRoom.getWalls().size(); i++) {
            Log.d("stickroom 1",movingRoom.getWalls().get(i).toString());
        }

        for (int i = 0; i < staticRoom.getWalls().size(); i++) {
            Log.d("stickroom 2",staticRoom.getWalls().get(i).toString());
        }
    }

    /**
     * When both walls are horizontal the moving wall takes the static wall's Y values and keeps
     * its own X values; when both are vertical it takes the static X values and keeps its Y.
     * Example: moving (0,2.001)-(4,2.001) against static (1,2)-(5,2) becomes (0,2)-(4,2), so later
     * point-in-segment tests compare points on one exact line. The field context is used, not a
     * parameter.
     */
    private void alignToExactlySameLine(WallLocation movingWall, WallLocation staticWall) {
        PointF staticOrigPoints[] = staticWall.getM_points();
        PointF movingOrigPoints[] = movingWall.getM_points();



        if(Utils.isLineHorizontal(movingOrigPoints)&&Utils.isLineHorizontal(staticOrigPoints))
        {
            movingWall.setWallCoordinates(movingOrigPoints[0].x,staticOrigPoints[0].y,movingOrigPoints[1].x,staticOrigPoints[1].y,context,"");
        }

        if(Utils.isLineVertical(staticOrigPoints)&&Utils.isLineVertical(movingOrigPoints))
        {
            movingWall.setWallCoordinates(staticOrigPoints[0].x,movingOrigPoints[0].y,staticOrigPoints[1].x,movingOrigPoints[1].y,context,"");
        }


    }

    /**
     * Splits w1 at each endpoint of w2 that falls inside one of w1's current pieces, then w2 at
     * each endpoint of w1, and returns [pieces of w1, pieces of w2]. Example: w1 (0,0)-(4,0) and
     * w2 (2,0)-(6,0); w2's start splits w1 into (0,0)-(2,0) and (2,0)-(4,0), while w1's end splits
     * w2 into (2,0)-(4,0) and (4,0)-(6,0). The overlap (2,0)-(4,0) appears in both lists.
     */
    private List<List<WallLocation>> sliceWallByAnotherWall(WallLocation w1, WallLocation w2, Context context) {

        List<List<WallLocation>> sliced = new ArrayList<>();
        ArrayList<WallLocation> slicedFromWall1 = new ArrayList<>();
        slicedFromWall1.add(w1);
        ArrayList<WallLocation> slicedFromWall2 = new ArrayList<>();
        slicedFromWall2.add(w2);


        for (int j = 0; j < 2; j++) {

            for(int i = 0; i < slicedFromWall1.size();i++)//don't change to iterator,it will crush because slicedFromWall is changing in the loop
            {
                WallLocation slicedSegmentWall = slicedFromWall1.get(i);

                if (Utils.isPointInsideSegment(slicedSegmentWall.getM_points()[0], slicedSegmentWall.getM_points()[1], w2.getM_points()[j])) {
                    slicedFromWall1.remove(slicedSegmentWall);

                    slicedFromWall1.addAll(splitWallByPointFromOtherROOMID(slicedSegmentWall, w2.getM_points()[j],w2.getRoomID(),context));
                    // Removal plus append reorder the list, so the index is reset; the loop's own
                    // increment then continues the scan from index 1.
                    i = 0;
                }
            }

        }

        for (int j = 0; j < 2; j++) {

            for(int i = 0; i < slicedFromWall2.size();i++)
            {
                WallLocation slicedSegmentWall = slicedFromWall2.get(i);

                if (Utils.isPointInsideSegment(slicedSegmentWall.getM_points()[0], slicedSegmentWall.getM_points()[1], w1.getM_points()[j])) {
                    slicedFromWall2.remove(slicedSegmentWall);
                    slicedFromWall2.addAll(splitWallByPointFromOtherROOMID(slicedSegmentWall, w1.getM_points()[j],w1.getRoomID(),context));
                    i = 0;
                }
            }
        }

        sliced.add(slicedFromWall1);
        sliced.add(slicedFromWall2);


        return sliced;
    }

    /**
     * Pieces that are equal across the two lists get each other's room as stuck-with ID, and only
     * the piece from the first list is hidden, so one of the two coinciding pieces stays visible.
     * The result is both lists joined, first list first.
     */
    private List<WallLocation> hideStickedWalls(List<WallLocation> slicedFromWall1, List<WallLocation> slicedFromWall2)
    {
        for(WallLocation sliced1:slicedFromWall1) {
            for (WallLocation sliced2 : slicedFromWall2) {
                if (sliced1.equals(sliced2)) {
                    sliced1.setisHidden(true);
                    sliced1.setStickedWithRoomID(sliced2.getRoomID());
                    sliced2.setStickedWithRoomID(sliced1.getRoomID());
                }
            }
        }

        List<WallLocation> slicedFinal = new ArrayList<>();
        slicedFinal.addAll(slicedFromWall1);
        slicedFinal.addAll(slicedFromWall2);

        for (WallLocation location : slicedFinal) {
            Log.d("sliceWallByAnotherWall",location.toString());
        }

        return slicedFinal;
    }

    @Override
    public String toString() {
        String s = "";
        for(Room room:getRooms())
        {
            s+= room.toString();
        }
        return s;
    }

    /**
     * Makes two walls, start to p and p to end, with fresh point copies, the original's wall and
     * room IDs, the current height setting and no stuck room, and loads their meshes. Zero-length
     * pieces are dropped, so a p equal to an endpoint yields a single wall covering the original
     * extent.
     */
    public ArrayList<WallLocation> splitWallByPointFromOtherROOMID(WallLocation wallToBeSplited, PointF p,int otherRoomID, Context context) {

        Log.d("slice",wallToBeSplited.toString()+"###"+p);
        ArrayList<WallLocation> slicedWalls = new ArrayList<>();

        WallLocation w1 = new WallLocation(context, new PointF[]{new PointF(wallToBeSplited.getM_points()[0].x,wallToBeSplited.getM_points()[0].y), new PointF(p.x,p.y)}, Settings.getHeight(context), wallToBeSplited.getID(), wallToBeSplited.getRoomID());
        w1.setStickedWithRoomID(-1);

        w1.loadWalls(context);
        WallLocation w2 = new WallLocation(context, new PointF[]{new PointF(p.x,p.y), new PointF(wallToBeSplited.getM_points()[1].x,wallToBeSplited.getM_points()[1].y)}, Settings.getHeight(context), wallToBeSplited.getID(), wallToBeSplited.getRoomID());

        w2.setStickedWithRoomID(-1);

        w2.loadWalls(context);

        if(w1.getWallLength()>0)
            slicedWalls.add(w1);
        if(w2.getWallLength()>0)
            slicedWalls.add(w2);

        return slicedWalls;
    }

    /**
     * Gathers every endpoint of the walls into a set ordered by Utils.myPointFComp, where points
     * the comparator treats as equal collapse to one, and turns each pair of neighbouring points
     * into a segment. A segment takes the room of the first listed wall congruent with it and gets
     * that room's current wall count as its ID, the next free position; segments matching no wall
     * are dropped.
     */
    public ArrayList<WallLocation> slicedWallsFromSortedPoints(List<WallLocation> list, Context context)
    {
        ArrayList<WallLocation> slicedWalls = new ArrayList<>();
        TreeSet<PointF> pointsSet = new TreeSet<>(Utils.myPointFComp);

        for (final Iterator<WallLocation> listIterator = list.iterator(); listIterator.hasNext(); ) {
            final WallLocation wl = listIterator.next();
            pointsSet.add(wl.getM_points()[0]);
            pointsSet.add(wl.getM_points()[1]);
        }

        Iterator<PointF> iterator = pointsSet.iterator();

        PointF curr = null;

        if (iterator.hasNext())
            curr = iterator.next();

        while (iterator.hasNext())
        {
            PointF next = iterator.next();

            PointF mPoints[] = new PointF[]{Utils.deepCopy(curr), Utils.deepCopy(next)};

            int roomIdForSlicedWall=-1;
            for (final Iterator<WallLocation> listIterator = list.iterator(); listIterator.hasNext(); )
            {
                final WallLocation wl = listIterator.next();
                if (Utils.isSegmentsCongruent(mPoints,wl.getM_points()))
                {
                    roomIdForSlicedWall=wl.getRoomID();
                    break;
                }
            }

            if(roomIdForSlicedWall>-1)
            {
                int wallIDforSlicedWall=app.getHouse().getRooms().get(roomIdForSlicedWall).getWalls().size();
                WallLocation w = new WallLocation(context, mPoints, Settings.getHeight(context),wallIDforSlicedWall,roomIdForSlicedWall);
                w.loadWalls(context);
                slicedWalls.add(w);
            }

            curr = next;

        }

        return slicedWalls;
    }

    /**
     * Collects the walls of the intersected room and of every room it is stuck with, and for each
     * congruent pair of visible walls replaces both with the segments of the two-wall
     * slicedWallsFromSortedPoints. A wall congruent with more than one other appears in several
     * pairs, so it is queued more than once and contributes segments for each pair. Removals and
     * additions happen only after the scan, so the scan sees the unchanged list.
     */
    public void splitWallsOfNeighbours(Context context)
    {
        Room movingRoom = app.getHouse().getRooms().get(app.getHouse().getIntersectedRoomID());
        List<WallLocation> unitedNeighbours = new ArrayList<>();
        unitedNeighbours.addAll(movingRoom.getWalls());
        for(final Iterator<Integer> stickedIterator = movingRoom.getStickedWithRoomIDS().iterator(); stickedIterator.hasNext(); )
        {
            final Integer stickedRoomId = stickedIterator.next();
            unitedNeighbours.addAll(app.getHouse().getRooms().get(stickedRoomId).getWalls());
        }


        List<WallLocation> toRemove = new ArrayList<>();

        List<WallLocation> newWalls = new ArrayList<>();
        Log.d(TAG,"unitedNeighbours size = "+unitedNeighbours.size());

        for (int i=0;i<unitedNeighbours.size();i++)
        {
            WallLocation wall1 = unitedNeighbours.get(i);
            if(wall1.isHidden())
                continue;

            for (int j = i+1; j < unitedNeighbours.size(); j++)
            {
                WallLocation wall2 = unitedNeighbours.get(j);
                if(wall2.isHidden())
                    continue;

                Log.d("followers",wall1.toString());
                Log.d("followers",wall2.toString());

                if (Utils.isSegmentsCongruent(wall1.getM_points(),wall2.getM_points()))
                {
                    ArrayList<WallLocation> currSlicedWall = app.getHouse().slicedWallsFromSortedPoints(wall1,wall2,context);
                    Log.d("finishmovewall"," found congruent, number of slices :  "+currSlicedWall.size());
                    newWalls.addAll(currSlicedWall);
                    toRemove.add(wall1);
                    toRemove.add(wall2);
                }
            }
        }

        ArrayList<Room> rooms = app.getHouse().getRooms();

        for(final Iterator<WallLocation> removeIterator = toRemove.iterator(); removeIterator.hasNext(); )
        {
            final WallLocation  wl = removeIterator.next();
            // A wall's room ID is used as the position of its room.
            rooms.get(wl.getRoomID()).getWalls().remove(wl);
            Log.d(TAG," deleted "+wl);
        }

        for(final Iterator<WallLocation> newIterator = newWalls.iterator(); newIterator.hasNext(); )
        {
            final WallLocation wl = newIterator.next();
            rooms.get(wl.getRoomID()).addWallLocation(wl);
            wl.loadWalls(context);
        }

    }

    /**
     * The HashSet first drops duplicate endpoints, since PointF equality compares coordinates, and
     * the TreeSet then orders them with Utils.myPointFComp. Each neighbouring pair becomes one
     * wall: it takes w1's room when congruent with w1 and otherwise w2's room. Unlike the list
     * version, every segment is kept. Shared endpoints give fewer points: w1 (0,0)-(4,0) and w2
     * (4,0)-(6,0) yield three points and two segments.
     */
    public ArrayList<WallLocation> slicedWallsFromSortedPoints(WallLocation w1, WallLocation w2, Context context)
    {
        ArrayList<WallLocation> slicedWalls = new ArrayList<>();

        Set<PointF> pointsSet = new HashSet<>();
        pointsSet.add(w1.getM_points()[0]);
        pointsSet.add(w1.getM_points()[1]);
        pointsSet.add(w2.getM_points()[0]);
        pointsSet.add(w2.getM_points()[1]);

        TreeSet<PointF> pointsList = new TreeSet<>(Utils.myPointFComp);

        pointsList.addAll(pointsSet);

        Iterator<PointF> iterator = pointsList.iterator();

        PointF curr = null;

        if (iterator.hasNext())
            curr = iterator.next();

        while (iterator.hasNext())
        {
            PointF next = iterator.next();

            PointF mPoints[] = new PointF[]{Utils.deepCopy(curr), Utils.deepCopy(next)};

            int roomIdForSlicedWall;
            if(Utils.isSegmentsCongruent(mPoints,w1.getM_points()))
            {
                roomIdForSlicedWall = w1.getRoomID();
            }
            else
            {
                roomIdForSlicedWall = w2.getRoomID();
            }

            // The wall ID is that room's current wall count, the next free position at the time of
            // the call.
            int wallIDforSlicedWall=app.getHouse().getRooms().get(roomIdForSlicedWall).getWalls().size();
            WallLocation w = new WallLocation(context, mPoints, Settings.getHeight(context),wallIDforSlicedWall,roomIdForSlicedWall);
            w.loadWalls(context);
            slicedWalls.add(w);

            curr = next;

        }

        return slicedWalls;
    }

    /**
     * Clears the selection first, since the selected index may be shifted or gone after the
     * removal, then renumbers the remaining rooms so their IDs match their new positions.
     */
    public void removeRoomAtIndex(int index) {
        unselecSelectedRoom();
        rooms.remove(index);
        for (int i = 0; i < rooms.size(); i++) {
            rooms.get(i).setID(i);
        }
    }

    /**
     * Reads the list stored under externObjectsArray, where each element is a map for one object;
     * a missing key adds nothing. Only objects whose loadXMLData succeeds are appended, each with
     * its list position as ID, so a failed entry leaves no gap in the IDs.
     */
    public void loadXMLDataObjects(Activity context, HashMap<String, Object> model,boolean isOldModel)
    {
        ArrayList<Object> xmlExternObjects = (ArrayList)model.get("externObjectsArray");
        if(xmlExternObjects != null)
        {
            int nObjects = xmlExternObjects.size();
            for(int i=0; i<nObjects;i++)
            {
                HashMap<String, Object> xmlObject = (HashMap)xmlExternObjects.get(i);
                ExternalObject o = new ExternalObject(context);
                if(o.loadXMLData(context, xmlObject,isOldModel))
                {
                    o.setID(objects.size());
                    objects.add(o);
                }
            }
        }

    }

    /**
     * Writes all objects in list order inside a single array element; each object writes its own
     * data.
     */
    public void SaveXMLObjects(Activity context,  XmlSerializer serializer) throws Exception
    {
        MyXML.startTag(serializer, "array");
        for(int i = 0; i < objects.size() ; ++i)
        {
            ExternalObject o = objects.get(i);
            o.SaveXMLData(context, serializer);
        }
        MyXML.endTag(serializer, "array");
    }

/**
 * Loads the room template at the gallery position, or a default square room when the template
 * gives null, appends it and loads its walls; the room's ID must equal its new position for the
 * lookup below. The room becomes intersected and selected with its northern wall and plane 0, then
 * is moved from its centre by the finger offset. context must be a GLExteriorActivity for the
 * final undo/redo refresh.
 */
public void addWholeRoom(Context context, int positionInGallery,PointF fingerPosition)
{
    Room roomToAdd = MyApplication.getInstance().loadRoomFromTemplate(context,positionInGallery);
    if(roomToAdd == null)
        roomToAdd = createDefaultRoom();
    addRoomToList(roomToAdd);
    getRooms().get(roomToAdd.getID()).loadWalls(context);

    app.resetBuildModeNumber();
    setIntersectedRoomID(roomToAdd.getID());
    setIntersectedWallID(roomToAdd.getNorthernWallIndex(),roomToAdd.getID(),0);
    setSelectedAndColorAllRoom(roomToAdd.getID());
    setSelectedWallID(roomToAdd.getNorthernWallIndex());
    roomToAdd.calculateRoomCenter();
    roomToAdd.buildVectorsStructure(0,0);

    roomToAdd.moveTo(roomToAdd.getCenterX()+fingerPosition.x,roomToAdd.getCenterZ()+fingerPosition.y);
    // A room put down against another is stuck before the snapshot, so undo brings it back stuck.
    StickRooms(roomToAdd, context);
    addUndo(context);
    ((GLExteriorActivity)context).refreshUndoRedo();

}

    public void setSelectedRoomID(int selectedRoomID) {
        this.selectedRoomID = selectedRoomID;

    }

    /**
     * Builds a square of side 2*size centred on the origin with ID equal to the next room
     * position: walls at y = -size and y = +size, then at x = -size and x = +size. It uses the
     * field context and the current height setting.
     */
    private Room createDefaultRoom(){

    Room r = new Room(context, rooms.size());
    int roomID = rooms.size();
    r.setID(roomID);

    float height = Settings.getHeight(context);
    int size = Constants.ROOM_SIZE_DEFAULT;
    r.addWallLocation(context, new PointF[]{new PointF(-size, -size), new PointF(size, -size)}, height, roomID);
    r.addWallLocation(context, new PointF[]{new PointF(-size, size), new PointF(size, size)}, height, roomID);
    r.addWallLocation(context, new PointF[]{new PointF(-size, size), new PointF(-size, -size)}, height, roomID);
    r.addWallLocation(context, new PointF[]{new PointF(size, size), new PointF(size, -size)}, height, roomID);

    return r;
}

    public void clearLines(){
        helperLines.clear();
    }

    /**
     * Keeps the lines in the set but makes draw skip them, unlike clearLines which empties the
     * set.
     */
    public void setAllLinesTransparent() {
        for(LineHelperMesh mesh:helperLines)
        {
            mesh.setIsTransparent(true);
        }
    }

    /**
     * Counts every wall of every room, hidden ones included.
     */
    public int countWalls() {
        int counter = 0;
        for(Room room:getRooms())
        {
            counter+=room.getWalls().size();
        }

        return counter;
    }

    /**
     * Null unless the intersected ID is a valid object position.
     */
    public ExternalObject getIntersectedObject() {
        return getIntersectedObjectID()>-1 && getIntersectedObjectID()<objects.size() ? getObjects().get(getIntersectedObjectID()):null;
    }


    /**
     * Null unless the selected ID is a valid object position.
     */
    public ExternalObject getSelectedObject() {
        return getSelectedObjectID()>-1 && getSelectedObjectID()<objects.size() ? getObjects().get(getSelectedObjectID()):null;
    }
}
