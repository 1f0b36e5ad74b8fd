/*
 * Snaps a point being dragged in a floor-plan editor to nearby geometry: vertices of other walls,
 * helper lines, crossings of horizontal and vertical helper lines and, when a single vertex moves,
 * near-perpendicular angles. Each public static entry point creates a fresh ProximationInfo and
 * runs private checks that keep running minimum distances and offset vectors in its fields. It
 * then tests those minima against a zoom-scaled radius in a fixed priority order (vertex, then
 * crossing point, then line) and returns an adjusted finger position. The helper-line checks mark
 * nearby lines visible and collect them in linesToDraw, and the crossing-point checks only
 * consider those collected lines, so the line checks must run first.
 */
package com.prisalor.myroom.Viewer3D;

import android.graphics.PointF;
import android.util.Log;

import com.prisalor.myroom.WallLocation;
import com.prisalor.myroom.util.Utils;

import java.util.HashSet;
import java.util.Iterator;
import java.util.Set;

public class ProximationInfo {
    private static final String TAG = ProximationInfo.class.getSimpleName();
    /**
     * Both minima start at Float.MAX_VALUE so the first candidate always replaces them, and a
     * check that finds nothing leaves a value that fails every radius test.
     */
    double distanceFromClosestWall = Float.MAX_VALUE;
    double distanceFromVertex = Float.MAX_VALUE;
    /**
     * Null until a vertex check finds a candidate; it holds the PointF object taken from the other
     * wall's getM_points array.
     */
    PointF closestVertex;
    /**
     * Null until a line check runs over at least one candidate line.
     */
    PointF[] closestLine;
    /**
     * Starts far away so that, when no crossing exists, the distance computed from it stays above
     * any radius.
     */
    PointF closestCrossingPoint = new PointF(Float.MAX_VALUE, Float.MAX_VALUE);
    private LineHelperMesh closestHelperMesh;
    private double angleToClosestWall;
    private double angleToAlignDiff;
    /**
     * Offset from a moving-wall coordinate to its snap target. It is written by the vertex check
     * and the helper-line check alike, and the callers read it right after the check whose
     * distance they are testing.
     */
    private PointF dVector = new PointF(Float.MAX_VALUE, Float.MAX_VALUE);
    private PointF vertexProxied;
    /**
     * Null until checkProximationWithCrossingPointsMovingWall finds a distance below crossDist.
     */
    private PointF dVectorCrossingPoint;

    /**
     * Helper lines found within the radius during this object's checks; these are the only
     * candidates for crossing points.
     */
    private Set<LineHelperMesh> linesToDraw = new HashSet<>();
    /**
     * Smallest endpoint-to-crossing distance over every call of
     * checkProximationWithCrossingPointsMovingWall on this object.
     */
    private float crossDist = Float.MAX_VALUE;

    /**
     * Translates the wall by deltaMovement without changing it, finds the best snap offset for its
     * endpoints and adds that offset to the finger position. For example, an endpoint at (2,3)
     * with delta (1,0) becomes (3,3); another room's vertex at (3.2,3) gives dVector (0.2,0), so
     * at zoom 1 a finger at (10,10) returns (10.2,10).
     */
    public static PointF calculateProximationWhenMovingWallInsideRoom(WallLocation movingWall, PointF fingerPointer, PointF deltaMovement) {
        ProximationInfo proxInfo = new ProximationInfo();

        PointF[] movingWallCoordinates = movingWall.getM_points();
        PointF[] updatedCoodrinate = new PointF[]{
                new PointF(movingWallCoordinates[0].x + deltaMovement.x, movingWallCoordinates[0].y + deltaMovement.y),
                new PointF(movingWallCoordinates[1].x + deltaMovement.x, movingWallCoordinates[1].y + deltaMovement.y)};

        // checking for proximation with vertices of rooms other than the room containing the wall which is being moved
        proxInfo.checkProximationOfRoomWithOtherVertices(movingWall, updatedCoodrinate);

        // A vertex match takes priority over lines. The radius is 0.75 divided by the zoom, so at
        // zoom 2 it is 0.375.
        if (proxInfo.distanceFromVertex < getProximationRadius(0.75)) {
            fingerPointer = new PointF(fingerPointer.x + proxInfo.dVector.x, fingerPointer.y + proxInfo.dVector.y);
        } else {
            // Both endpoints share one ProximationInfo, so only the closer endpoint's axis-aligned
            // offset stays in dVector.
            proxInfo.proximationOfRoomWithHorizontalVerticalLines(movingWall, updatedCoodrinate[0]);
            proxInfo.proximationOfRoomWithHorizontalVerticalLines(movingWall, updatedCoodrinate[1]);
            // Must follow the helper-line checks, because those fill linesToDraw, which supplies
            // the crossings.
            proxInfo.checkProximationWithCrossingPointsMovingWall(updatedCoodrinate);

            // A crossing snap beats a plain line snap because it aligns both axes at once.
            if (proxInfo.crossDist < getProximationRadius(0.75)) {
                fingerPointer = new PointF(fingerPointer.x + proxInfo.dVectorCrossingPoint.x,
                        fingerPointer.y + proxInfo.dVectorCrossingPoint.y);

            } else if (proxInfo.distanceFromClosestWall < getProximationRadius(0.75)) {
                fingerPointer = new PointF(fingerPointer.x + proxInfo.dVector.x, fingerPointer.y + proxInfo.dVector.y);

            }
        }
        return fingerPointer;
    }

    /**
     * Same priority scheme as for a single wall, applied to every wall of the moving room. All
     * checks share one ProximationInfo, so each minimum and offset belongs to the single closest
     * endpoint over the whole room.
     */
    public static PointF calculateProximationWhenMovingRoom(Room room, int roomIDOfMovingWall, PointF fingerPointer, PointF deltaMovement) {
        ProximationInfo proxInfo = new ProximationInfo();

        // go over each wall in the room that is being moved and check if any wall vertex is close to the vertex of another room
        Iterator<WallLocation> wallIterator = room.getWalls().iterator();
        // The vertex check skips rooms whose ID equals the wall's room ID.
        while (wallIterator.hasNext()) {
            WallLocation WallInMovingRoom = wallIterator.next();
            PointF[] movingWallCoordinates = WallInMovingRoom.getM_points();
            PointF[] updatedCoodrinate = new PointF[]{
                    new PointF(movingWallCoordinates[0].x + deltaMovement.x, movingWallCoordinates[0].y + deltaMovement.y),
                    new PointF(movingWallCoordinates[1].x + deltaMovement.x, movingWallCoordinates[1].y + deltaMovement.y)};

            // checking for proximation with vertices of rooms other than the room containing the wall which is being moved
            proxInfo.checkProximationOfRoomWithOtherVertices(WallInMovingRoom, updatedCoodrinate);
        }

        if (proxInfo.distanceFromVertex < getProximationRadius(0.75)) {
            Log.d("GLView", "vertexProx");
            fingerPointer = new PointF(fingerPointer.x + proxInfo.dVector.x, fingerPointer.y + proxInfo.dVector.y);
        } else {
            // go over each wall in the room that is being moved and check if it is close to one of the helper lines
            wallIterator = room.getWalls().iterator();
            // Every wall is matched against the helper lines before any crossing is searched. This
            // way, crossings can combine lines that were picked up by different walls.
            while (wallIterator.hasNext()) {
                WallLocation wallInMovingRoom = wallIterator.next();
                PointF[] wallCoordinates = wallInMovingRoom.getM_points();
                PointF updatedCoodrinate0 = new PointF(wallCoordinates[0].x + deltaMovement.x, wallCoordinates[0].y + deltaMovement.y);
                PointF updatedCoodrinate1 = new PointF(wallCoordinates[1].x + deltaMovement.x, wallCoordinates[1].y + deltaMovement.y);
                PointF[] updatedCoordinates = new PointF[]{updatedCoodrinate0, updatedCoodrinate1};
                proxInfo.proximationOfRoomWithHorizontalVerticalLines(wallInMovingRoom, updatedCoodrinate0);
                proxInfo.proximationOfRoomWithHorizontalVerticalLines(wallInMovingRoom, updatedCoodrinate1);
            }

            // go over each wall in the room that is being moved and check if it is close to one of the crossing points
            wallIterator = room.getWalls().iterator();
            // A separate pass, because linesToDraw is only complete after the loop above has
            // finished.
            while (wallIterator.hasNext()) {
                WallLocation wallInMovingRoom = wallIterator.next();
                PointF[] wallCoordinates = wallInMovingRoom.getM_points();
                PointF updatedCoodrinate0 = new PointF(wallCoordinates[0].x + deltaMovement.x, wallCoordinates[0].y + deltaMovement.y);
                PointF updatedCoodrinate1 = new PointF(wallCoordinates[1].x + deltaMovement.x, wallCoordinates[1].y + deltaMovement.y);
                proxInfo.checkProximationWithCrossingPointsMovingWall(new PointF[]{updatedCoodrinate0, updatedCoodrinate1});
            }

            // Same order as for a single wall: crossing first, then the closest helper line.
            if (proxInfo.crossDist < getProximationRadius(0.75)) {
                Log.d("GLView", "cross Prox");
                fingerPointer = new PointF(fingerPointer.x + proxInfo.dVectorCrossingPoint.x,
                        fingerPointer.y + proxInfo.dVectorCrossingPoint.y);

            } else if (proxInfo.distanceFromClosestWall < getProximationRadius(0.75)) {
                Log.d("GLView", "lineProx");
                fingerPointer = new PointF(fingerPointer.x + proxInfo.dVector.x, fingerPointer.y + proxInfo.dVector.y);

            }
        }
        return fingerPointer;
    }

    /**
     * Returns an absolute snapped point rather than an offset. The checks run in this order:
     * another vertex within 0.75/zoom, a crossing within 1.5/zoom, a helper line within 1.5/zoom
     * (adjusted by angle), and finally a perpendicular to the neighbour wall at the fixed end.
     */
    public static PointF calculateProximationWhenPlacingFirstVertexOfWall(WallLocation movingWallLocation, int movingWallID, int roomIDOfMovingWall, PointF fingerPointer, int indexOfMovingVertex) {
        ProximationInfo proxInfo = new ProximationInfo();
        // indexOfMovingVertex is expected to be 0 or 1, so anchorCoordinate is the index of the
        // endpoint that stays put.
        int anchorCoordinate = 1 - indexOfMovingVertex;

        // check if the current coordinate is close to another coordinate
        proxInfo.checkProximationWithOtherVertices(movingWallID, roomIDOfMovingWall, fingerPointer);
        // The vertex search skips only the moving wall itself, so vertices of its own room's other
        // walls also attract.
        if (proxInfo.distanceFromVertex < getProximationRadius(0.75)) {
            fingerPointer = proxInfo.closestVertex;
        } else {
            // check if the current coordinate is close to a crossing point
            proxInfo.checkForProximationHorizontalVertical(movingWallID, roomIDOfMovingWall, fingerPointer);
            proxInfo.checkForProximationWithCrossingPoints(fingerPointer);
            // The distance is computed here because checkForProximationWithCrossingPoints only
            // stores the point.
            float dist = Utils.getDistance(fingerPointer, proxInfo.closestCrossingPoint);
            if (dist < getProximationRadius(1.5)) {
                fingerPointer = proxInfo.closestCrossingPoint;
            } else if (proxInfo.distanceFromClosestWall < getProximationRadius(1.5)) {
                // Measures how far the line from the fixed vertex to the finger is from
                // perpendicular to the closest helper line.
                proxInfo.checkProximationOfAngle(proxInfo.closestLine, movingWallLocation.getM_points(), fingerPointer, indexOfMovingVertex);
                // When the wall is nearly perpendicular, the finger moves to Utils.projPointToLine
                // of the far vertex on the helper line, which makes the wall meet the line
                // squarely. Otherwise, the finger itself is projected.
                if (proxInfo.angleToClosestWall < Constants.ANGLE_RANGE_STICK) {
                    PointF farVertex = movingWallLocation.getM_points()[1 - indexOfMovingVertex];
                    fingerPointer = Utils.projPointToLine(proxInfo.closestLine, farVertex);
                } else {
                    fingerPointer = Utils.projPointToLine(proxInfo.closestLine, fingerPointer);
                }
            }
//            else if there is a neighbour wall near the current coordinate
            else if (movingWallLocation.hasNeighbourWallInCoordinate(anchorCoordinate)) {
                WallLocation neighbourWall = movingWallLocation.getNeighbourWalls()[anchorCoordinate];
                proxInfo.checkProximationOfAngle(neighbourWall.getM_points(), movingWallLocation.getM_points(), fingerPointer, indexOfMovingVertex);
                if (proxInfo.angleToClosestWall < Constants.ANGLE_RANGE_STICK) {
                    // Builds a perpendicular to the neighbour through the shared anchor vertex and
                    // projects the finger onto it, which keeps the moving wall at a right angle to
                    // its neighbour.
                    PointF[] perpLine = Utils.calcPerpendicular(neighbourWall.getM_points(), movingWallLocation.getM_points()[anchorCoordinate]);
                    fingerPointer = Utils.projPointToLine(perpLine, fingerPointer);
                }
            }
        }
        return fingerPointer;
    }

    /**
     * Same flow as placing the first vertex, but here the vertex radius is 1.5/zoom and the
     * crossing radius is 0.75/zoom.
     */
    public static PointF calculateProximationWhenMovingVertex(WallLocation movingWallLocation, int movingWallID, int roomIDOfMovingWall, PointF fingerPointer, int indexOfMovingVertex, float zoomLevel) {
        ProximationInfo proxInfo = new ProximationInfo();
        int anchorCoordinate = 1 - indexOfMovingVertex;

        // check if the current coordinate is close to another coordinate
        proxInfo.checkProximationWithOtherVertices(movingWallID, roomIDOfMovingWall, fingerPointer);
        if (proxInfo.distanceFromVertex < getProximationRadius(1.5)) {
            fingerPointer = proxInfo.closestVertex;
        } else {
            // check if the current coordinate is close to a crossing point
            proxInfo.checkForProximationHorizontalVertical(movingWallID, roomIDOfMovingWall, fingerPointer);
            proxInfo.checkForProximationWithCrossingPoints(fingerPointer);
            float dist = Utils.getDistance(fingerPointer, proxInfo.closestCrossingPoint);
            if (dist < getProximationRadius(0.75)) {
                Log.d(TAG, "proxInfo.closestLine[0]: " + proxInfo.closestLine[0] + ", proxInfo.closestLine[1]" + proxInfo.closestLine[1]);
                fingerPointer = proxInfo.closestCrossingPoint;
            } else if (proxInfo.distanceFromClosestWall < getProximationRadius(1.5)) {
                proxInfo.checkProximationOfAngle(proxInfo.closestLine, movingWallLocation.getM_points(), fingerPointer, indexOfMovingVertex);
                if (proxInfo.angleToClosestWall < Constants.ANGLE_RANGE_STICK) {
                    PointF farVertex = movingWallLocation.getM_points()[1 - indexOfMovingVertex];
                    fingerPointer = Utils.projPointToLine(proxInfo.closestLine, farVertex);
                } else {
                    fingerPointer = Utils.projPointToLine(proxInfo.closestLine, fingerPointer);
                }
            }
//            else if there is a neighbour wall near the current coordinate
            else if (movingWallLocation.hasNeighbourWallInCoordinate(anchorCoordinate)) {
                WallLocation neighbourWall = movingWallLocation.getNeighbourWalls()[anchorCoordinate];
                proxInfo.checkProximationOfAngle(neighbourWall.getM_points(), movingWallLocation.getM_points(), fingerPointer, indexOfMovingVertex);
                if (proxInfo.angleToClosestWall < Constants.ANGLE_RANGE_STICK) {
                    PointF[] perpLine = Utils.calcPerpendicular(neighbourWall.getM_points(), movingWallLocation.getM_points()[anchorCoordinate]);
                    fingerPointer = Utils.projPointToLine(perpLine, fingerPointer);
                }
            }
        }
        return fingerPointer;
    }

    /**
     * The base radius is divided by the navigator's current zoom, so the snap area shrinks as the
     * user zooms in. For example, 1.5 at zoom 3 gives 0.5.
     */
    private static double getProximationRadius(double vertexProximationRadius) {
        double zoom = MyApplication.getInstance().getNavigator().getZoom();
        return vertexProximationRadius / zoom;
    }

    /**
     * Each crossing search overwrites closestCrossingPoint, so the distance and vector for each
     * endpoint must be captured straight after its own search.
     */
    private void checkProximationWithCrossingPointsMovingWall(PointF[] wallCoordsAfterFingerMovement) {
        // check first vertex
        this.checkForProximationWithCrossingPoints(wallCoordsAfterFingerMovement[0]);
        float dist0 = Utils.getDistance(wallCoordsAfterFingerMovement[0], this.closestCrossingPoint);
        PointF vector0 = new PointF(this.closestCrossingPoint.x - wallCoordsAfterFingerMovement[0].x, this.closestCrossingPoint.y - wallCoordsAfterFingerMovement[0].y);

        // check second vertex
        this.checkForProximationWithCrossingPoints(wallCoordsAfterFingerMovement[1]);
        float dist1 = Utils.getDistance(wallCoordsAfterFingerMovement[1], this.closestCrossingPoint);
        PointF vector1 = new PointF(this.closestCrossingPoint.x - wallCoordsAfterFingerMovement[1].x, this.closestCrossingPoint.y - wallCoordsAfterFingerMovement[1].y);

        // select the vertex and crossing point that are closest to each other
        float dist = Math.min(dist1, dist0);
        if (dist < crossDist) {
            dVectorCrossingPoint = dist0 < dist1 ? vector0 : vector1;
            crossDist = dist;
        }
    }

    /**
     * Any line that is not horizontal is treated as vertical. Every horizontal and vertical pair
     * yields one crossing, and the crossing nearest this point is stored.
     */
    private void checkForProximationWithCrossingPoints(PointF fingerPointer) {
        Set<LineHelperMesh> horizontal = new HashSet<>();
        Set<LineHelperMesh> vertical = new HashSet<>();
        for (LineHelperMesh line : linesToDraw) {
            if (line.isHorizontal()) {
                horizontal.add(line);
            } else {
                vertical.add(line);
            }
        }

        // minDist is local, so each call picks the nearest crossing for its own point. If either
        // set is empty, closestCrossingPoint keeps its previous value.
        float minDist = Float.MAX_VALUE;
        for (LineHelperMesh horizontalLine : horizontal) {
            for (LineHelperMesh verticalLine : vertical) {
                PointF crossPoint = Utils.getLineCrossingPoint(horizontalLine.line, verticalLine.line);
                float currDistance = Utils.getDistance(crossPoint, fingerPointer);
                if (currDistance < minDist) {
                    this.closestCrossingPoint = crossPoint;
                    minDist = currDistance;
                }
            }
        }
    }

    /**
     * Tracks the nearest helper line whatever its distance. Lines inside the radius are also made
     * visible and collected for the crossing search. dVector is not touched, because the vertex
     * callers project onto closestLine directly.
     */
    private void checkForProximationHorizontalVertical(int movingWallID, int roomIDOfMovingWall, PointF fingerPointer) {
        MyApplication app = MyApplication.getInstance();

        for (LineHelperMesh helperMesh : app.getHouse().getHelperLines()) {
            float currDistance = (float) Utils.distancePointToLine(helperMesh.getLine(), fingerPointer, false);
            if (currDistance < getProximationRadius(0.75)) {
                // Changes the shared helper mesh; nothing here makes it transparent again.
                helperMesh.setIsTransparent(false);
                this.linesToDraw.add(helperMesh);
            }

            if (currDistance < this.distanceFromClosestWall) {
                this.distanceFromClosestWall = currDistance;
                this.closestLine = helperMesh.getLine();
                this.closestHelperMesh = helperMesh;
            }
        }
    }

    /**
     * Like checkForProximationHorizontalVertical, but also records an axis-aligned offset for
     * translation. For a horizontal line, x is kept and the line's y is used; otherwise, y is kept
     * and the line's x is used. For example, the point (4,2.9) against a horizontal line at y=3
     * gives dVector (0,0.1).
     */
    private void proximationOfRoomWithHorizontalVerticalLines(WallLocation movingWall, PointF updatedCoodrinate) {
        MyApplication app = MyApplication.getInstance();

        for (LineHelperMesh helperMesh : app.getHouse().getHelperLines()) {
            float currDistance = (float) Utils.distancePointToLine(helperMesh.getLine(), updatedCoodrinate, false);
            if (currDistance < getProximationRadius(0.75)) {
                helperMesh.setIsTransparent(false);
                this.linesToDraw.add(helperMesh);
            }

            if (currDistance < this.distanceFromClosestWall) {
                this.closestLine = helperMesh.getLine();
                this.distanceFromClosestWall = currDistance;
                Utils.projPointToLine(helperMesh.getLine(), updatedCoodrinate);
                PointF alignedProjectedPoint = helperMesh.isHorizontal()
                        ? new PointF(updatedCoodrinate.x, helperMesh.getLine()[0].y)
                        : new PointF(helperMesh.getLine()[0].x, updatedCoodrinate.y);
                dVector.x = alignedProjectedPoint.x - updatedCoodrinate.x;
                dVector.y = alignedProjectedPoint.y - updatedCoodrinate.y;
                closestHelperMesh = helperMesh;
            }
        }
    }

    /**
     * Compares each translated endpoint with both endpoints of every visible wall in other rooms,
     * four pairs per wall. dVector points from the moving endpoint to the nearest vertex.
     */
    private void checkProximationOfRoomWithOtherVertices(WallLocation wallToCheck, PointF[] updatedCoodrinate) {
        MyApplication app = MyApplication.getInstance();

        for (Room room : app.getHouse().getRooms()) {
            if (room.getID() != wallToCheck.getRoomID()) {
                for (WallLocation wall : room.getWalls()) {
                    if (!wall.isHidden()) {
                        PointF[] wallCoordinates = wall.getM_points();
                        float currDistance = Utils.getDistance(wallCoordinates[0], updatedCoodrinate[0]);
                        if (currDistance < this.distanceFromVertex) {
                            this.distanceFromVertex = currDistance;
                            this.closestVertex = wallCoordinates[0];
                            dVector.x = wallCoordinates[0].x - updatedCoodrinate[0].x;
                            dVector.y = wallCoordinates[0].y - updatedCoodrinate[0].y;
                        }
                        currDistance = Utils.getDistance(wallCoordinates[0], updatedCoodrinate[1]);
                        if (currDistance < this.distanceFromVertex) {
                            this.distanceFromVertex = currDistance;
                            this.closestVertex = wallCoordinates[0];
                            dVector.x = wallCoordinates[0].x - updatedCoodrinate[1].x;
                            dVector.y = wallCoordinates[0].y - updatedCoodrinate[1].y;
                        }
                        currDistance = Utils.getDistance(wallCoordinates[1], updatedCoodrinate[0]);
                        if (currDistance < this.distanceFromVertex) {
                            this.distanceFromVertex = currDistance;
                            this.closestVertex = wallCoordinates[1];
                            dVector.x = wallCoordinates[1].x - updatedCoodrinate[0].x;
                            dVector.y = wallCoordinates[1].y - updatedCoodrinate[0].y;
                        }
                        currDistance = Utils.getDistance(wallCoordinates[1], updatedCoodrinate[1]);
                        if (currDistance < this.distanceFromVertex) {
                            this.distanceFromVertex = currDistance;
                            this.closestVertex = wallCoordinates[1];
                            dVector.x = wallCoordinates[1].x - updatedCoodrinate[1].x;
                            dVector.y = wallCoordinates[1].y - updatedCoodrinate[1].y;
                        }
                    }
                }
            }
        }
    }

    private void checkProximationOfAngle(PointF[] otherWallCoords, PointF[] movingWallCoordinates, PointF fingerPointer, int indexOfMovingVertex) {
        int indexOfFarVertex = 1 - indexOfMovingVertex;
        // The moving wall's current direction runs from its fixed vertex to the finger.
        PointF[] currentLineOfMovingWall = new PointF[]{movingWallCoordinates[indexOfFarVertex], fingerPointer};
        double radians = Utils.angleBetween2Lines(otherWallCoords, currentLineOfMovingWall);
        double degrees = Utils.convertRadiansToDegress(radians);
        // Truncates to whole degrees and folds into 0..179 for inputs above -360, so
        // angleToClosestWall is 0 when perpendicular and 90 when parallel. For example, -85.6
        // becomes -85, then 275 % 180 = 95, giving |90-95| = 5.
        double positiveDegree = ((int) degrees + 360) % 180;
        this.angleToClosestWall = Math.abs(90 - positiveDegree);
    }

    /**
     * Searches every room, including the moving wall's own room and hidden walls, and skips only
     * the wall matching both the room ID and the wall ID. No offset is recorded, since the callers
     * use closestVertex directly.
     */
    private void checkProximationWithOtherVertices(int movingWallID, int roomOfMovingWallID, PointF fingerPointer) {
        MyApplication app = MyApplication.getInstance();

        for (Room room : app.getHouse().getRooms()) {
            for (WallLocation wall : room.getWalls()) {
                if (room.getID() == roomOfMovingWallID && wall.getID() == movingWallID) {
                    continue;
                }
                PointF[] wallCoordinates = wall.getM_points();
                float currDistance = Utils.getDistance(wallCoordinates[0], fingerPointer);
                if (currDistance < this.distanceFromVertex) {
                    this.distanceFromVertex = currDistance;
                    this.closestVertex = wallCoordinates[0];
                }
                currDistance = Utils.getDistance(wallCoordinates[1], fingerPointer);
                if (currDistance < this.distanceFromVertex) {
                    this.distanceFromVertex = currDistance;
                    this.closestVertex = wallCoordinates[1];
                }
            }
        }
    }

    /**
     * Distances here are measured to segments of visible walls in other rooms, while dVector is
     * set from Utils.projPointToLine on the wall's line.
     */
    private void checkForProximationWithOtherRooms(PointF movingWallCoordinateAfterMovement, int roomIDOfMovingWall) {
        MyApplication app = MyApplication.getInstance();

        for (Room room : app.getHouse().getRooms()) {
            if (room.getID() != roomIDOfMovingWall) {
                // check if the vertex of the wall is close to a visible wall of another room
                for (WallLocation wall : room.getWalls()) {
                    if (!wall.isHidden()) {
                        PointF[] otherWallCoordinates = wall.getM_points();
                        float currDistance = (float) Utils.distancePointToSegment(otherWallCoordinates, movingWallCoordinateAfterMovement);
                        if (currDistance < this.distanceFromClosestWall) {
                            this.distanceFromClosestWall = currDistance;
                            this.closestLine = wall.getM_points();
                            PointF projectedPoint = Utils.projPointToLine(otherWallCoordinates, movingWallCoordinateAfterMovement);
                            dVector.x = projectedPoint.x - movingWallCoordinateAfterMovement.x;
                            dVector.y = projectedPoint.y - movingWallCoordinateAfterMovement.y;
                        }
                        currDistance = (float) Utils.distancePointToSegment(otherWallCoordinates, movingWallCoordinateAfterMovement);
                        if (currDistance < this.distanceFromClosestWall) {
                            this.distanceFromClosestWall = currDistance;
                            this.closestLine = wall.getM_points();
                            PointF projectedPoint = Utils.projPointToLine(otherWallCoordinates, movingWallCoordinateAfterMovement);
                            dVector.x = projectedPoint.x - movingWallCoordinateAfterMovement.x;
                            dVector.y = projectedPoint.y - movingWallCoordinateAfterMovement.y;
                        }
                    }
                }
            }
        }
    }

    /**
     * Candidates are each wall's own line plus the perpendiculars through both of its endpoints,
     * so a point lined up square with a wall end also counts as close.
     */
    private void checkForProximationWithOtherLines(int movingWallID, int roomIDOfMovingWall, PointF fingerPointer) {
        MyApplication app = MyApplication.getInstance();

        for (Room room : app.getHouse().getRooms()) {
            for (WallLocation wall : room.getWalls()) {
                if (room.getID() == roomIDOfMovingWall && wall.getID() == movingWallID) {
                    continue;
                }
                PointF[] otherWallCoordinates = wall.getM_points();

                float currDistance = (float) Utils.distancePointToLine(otherWallCoordinates, fingerPointer, false);
                if (currDistance < this.distanceFromClosestWall) {
                    this.distanceFromClosestWall = currDistance;
                    this.closestLine = wall.getM_points();
                }
                PointF[] perpendicularLineToWall0 = Utils.calcPerpendicular(wall.getM_points(), wall.getM_points()[0]);
                currDistance = (float) Utils.distancePointToLine(perpendicularLineToWall0, fingerPointer, false);
                if (currDistance < this.distanceFromClosestWall) {
                    this.distanceFromClosestWall = currDistance;
                    this.closestLine = perpendicularLineToWall0;
                }
                PointF[] perpendicularLineToWall1 = Utils.calcPerpendicular(wall.getM_points(), wall.getM_points()[1]);
                currDistance = (float) Utils.distancePointToLine(perpendicularLineToWall1, fingerPointer, false);
                if (currDistance < this.distanceFromClosestWall) {
                    this.distanceFromClosestWall = currDistance;
                    this.closestLine = perpendicularLineToWall1;
                }
            }
        }
    }

    /**
     * Uses segment distance, so points beyond a wall's ends are measured to the nearer end rather
     * than to the extended line.
     */
    private void checkForProximationWithOtherWalls(int movingWallID, int roomIDOfMovingWall, PointF fingerPointer) {
        MyApplication app = MyApplication.getInstance();

        for (Room room : app.getHouse().getRooms()) {
            for (WallLocation wall : room.getWalls()) {
                if (room.getID() == roomIDOfMovingWall && wall.getID() == movingWallID) {
                    continue;
                }
                PointF[] otherWallCoordinates = wall.getM_points();

                float currDistance = (float) Utils.distancePointToSegment(otherWallCoordinates, fingerPointer);
                if (currDistance < this.distanceFromClosestWall) {
                    this.distanceFromClosestWall = currDistance;
                    this.closestLine = wall.getM_points();
                }
            }
        }
    }
}
