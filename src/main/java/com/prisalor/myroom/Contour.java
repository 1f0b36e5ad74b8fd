/*
 * Finds the closed polygon of walls that surrounds a tapped point and keeps its vertices in
 * mContour for triangulation and edge hit tests. CalcInnerContour turns wall endpoints into line
 * pairs and lets the application object test them for intersections. It then merges equal
 * endpoints into a vertex list and builds a symmetric adjacency matrix. After pruning vertices
 * that have a single edge, it walks the graph from each candidate wall through
 * checkContourFromLine, which takes the largest positive turn at each vertex until it returns to
 * the start. The first walk that closes and contains the tap stays in mContour, which triaContour
 * and PointIntersectsEdge then read.
 */
package com.prisalor.myroom;

import android.content.Context;
import android.graphics.PointF;
import android.util.Log;
import android.util.Pair;

import com.prisalor.myroom.Viewer3D.EarCut;
import com.prisalor.myroom.Viewer3D.MyApplication;
import com.prisalor.myroom.util.Utils;

import java.lang.reflect.Array;
import java.util.ArrayList;
import java.util.Comparator;
import java.util.TreeSet;
import java.util.Vector;

public class Contour {

    static final String TAG = "Contour";

    /**
     * Ordered contour vertices. They are filled by checkContourFromLine or by add, and every
     * reader below shares them.
     */
    protected Vector<PointF> mContour = new Vector<PointF>();


    MyApplication myApp ;


    /**
     * Copies the sorted set into a list, then drops any entry whose coordinates equal another
     * entry's. The first match for index i removes i and ends the inner scan.
     */
    public ArrayList<PointF> removeTreeSetDup(TreeSet<PointF> tr){
        ArrayList<PointF> toRet = new ArrayList<PointF>();

        for (PointF po : tr) {
            toRet.add(po);
        }
        for(int i=0;i<toRet.size();i++){
            for(int j=0;j<toRet.size();j++) {
                if ((i != j && (toRet.get(i).equals(toRet.get(j).x, toRet.get(j).y)))) {
                    j = toRet.size();
                    toRet.remove(i);
                }
            }
        }

         return toRet;
    }

    /**
     * Returns 0 only when the first endpoint is strictly left of the second; equal x yields 1.
     */
    private int getLeftIndex(PointF[] m_points) {
        if(m_points[0].x<m_points[1].x)
            return 0;
        return 1;
    }
    /**
     * Walks the graph from vertex startLineInd.second, with prev as the vertex just left, and
     * records each visited point in mContour. It returns true only if the walk gets back to
     * startLineInd.first and the tap lies inside the resulting polygon. mContour is cleared first
     * and keeps the partial walk even when false is returned.
     */
    public boolean checkContourFromLine(Pair<Integer,Integer> startLineInd,int [][] m,ArrayList<PointF> vertexVec,PointF tap){
        PointF t = new PointF();
        mContour.clear();

        Pair<PointF,PointF> begin = new Pair<PointF,PointF>(vertexVec.get( startLineInd.first),vertexVec.get(startLineInd.second));
        PointF prev =begin.first;
        PointF cur = begin.second;
        mContour.add(begin.second);
        // firstVec points from the current vertex back to the one just left, and each candidate
        // edge is measured against it.
        float firstVec[] ={ begin.first.x - begin.second.x, begin.first.y - begin.second.y };
        int curIndex = startLineInd.second;
        while(curIndex!=-1) {
            cur = vertexVec.get(curIndex);
            float maxAngle = Float.MIN_VALUE;
            int finalSelected = -1;
            for (int i = 0;i< vertexVec.size(); i++) {
                // Only neighbours that survived pruning in m are candidates. The vertex just left
                // is skipped so the walk does not step straight back.
                if (m[curIndex][i] == 1) {
                    PointF otherPoint = vertexVec.get(i);
                    if (!otherPoint.equals(prev)) {
                        float secondVec[] = { otherPoint.x - cur.x, otherPoint.y - cur.y };
                        float angle = Utils.getAngle2D(firstVec, secondVec);
                        Log.d(TAG,"angle: "+ angle);
                        // Among the candidates with a positive angle, the largest wins. If none
                        // qualifies, finalSelected stays -1, which ends the loop and makes the
                        // method return false.
                        if (angle > 0 ) {
                            if(angle>maxAngle) {
                                maxAngle = angle;
                                finalSelected = i;
                                t= otherPoint;
                            }
                        }
                    }
                }
            }
            mContour.add(t);
            curIndex = finalSelected;
            // Reaching the first endpoint of the start line closes the polygon. curIndex then
            // stays non-negative, which marks success in the check below.
            if(curIndex ==startLineInd.first)
                break;
            // An edge walked before means the walk circles a loop without the start line: give up.
            for (int i = 0; i + 2 < mContour.size(); i++)
                if (mContour.get(i) == cur && mContour.get(i + 1) == t)
                    curIndex = -1;
            // The reference direction is rebuilt from the new vertex back to the one just left, so
            // the next step's angles are measured from the edge just walked.
            firstVec[0]= cur.x-t.x;
            firstVec[1]= cur.y-t.y;
            prev = cur;


        }
        PointF[] polygon = new PointF[mContour.size()];
        for (int i = 0; i < mContour.size(); i++) {
            polygon[i] = new PointF();
            polygon[i].x = mContour.get(i).x;
            polygon[i].y = mContour.get(i).y;
        }
        // curIndex is -1 when the walk dead-ended or repeated an edge. In either case the polygon
        // is rejected without testing the tap.
        if(curIndex !=-1&& Utils.isPointInPolygon(tap,polygon))
        {
            printContour();
            return true;
        }
        else
            return false;
    }

    /**
     * Tries the first numOfWallsToCheckPolygonFrom walls as starting edges and stops at the first
     * closed walk that contains tap, leaving that walk in mContour. Zero candidates or zero lines
     * return false.
     */
    public boolean CalcInnerContour(ArrayList<WallLocation> allWalls, int numOfWallsToCheckPolygonFrom, PointF tap) {

        Log.d(TAG, "numOfPossiblePoly" + numOfWallsToCheckPolygonFrom );
        if(numOfWallsToCheckPolygonFrom == 0)
        {
            Log.d(TAG,"Checked all possibilites, No polygons");
            return false;
        }
        myApp = MyApplication.getInstance();
        Vector<Pair<PointF,PointF>> allLines = new Vector<Pair<PointF,PointF>>();

        for(int k=0;k<allWalls.size();k++)
        {   Pair<PointF,PointF> line = new Pair<PointF, PointF>(allWalls.get(k).m_points[0],allWalls.get(k).m_points[1]);
            allLines.add(line);
        }
        int nLines = allLines.size();
        // nLines is read again after each call, so any lines appended to allLines during the
        // intersection test are also visited.
        for(int i=0;i<nLines;i++) {
            Pair<PointF,PointF> myLine = allLines.get(i);
            myApp.TestIntersections(myLine,allLines);
            nLines = allLines.size();
        }


        mContour.clear();

        // Orders points by x, then y, with exact comparison. Endpoints with identical coordinates
        // therefore collapse into one vertex even when they are different PointF objects.
        TreeSet<PointF> vertexSet = new TreeSet<PointF>(new Comparator<PointF>() {
            public int compare(PointF o1,
                               PointF o2) {
                float val = o1.x - o2.x;
                int result = -1;
                if (val == 0) {
                    val = o1.y - o2.y;
                    result = (int) Math.signum(val);
                } else {
                    result = (int) Math.signum(val);
                }
                return result;
            }
        });

        if(nLines==0)
            return false;
        for(int iLine=0;iLine<nLines;iLine++){
            Pair<PointF,PointF> line = allLines.get(iLine);
            vertexSet.add(line.first);
            vertexSet.add(line.second);
        }

        removeTreeSetDup(vertexSet);

        // Adjacency matrix over vertexVec indices. Each line marks both directions, so m stays
        // symmetric.
        int [][] m = new int[vertexSet.size()][vertexSet.size()];
        ArrayList<PointF> vertexVec = new ArrayList<PointF>();
        vertexVec.addAll(vertexSet);
        nLines = allLines.size();
        for(int iLine=0;iLine<nLines;iLine++){
            Pair<PointF,PointF> line = allLines.get(iLine);
            // Every line endpoint went into vertexSet, so a vertex with the same coordinates
            // exists for it in vertexVec.
            int i = getIndex(line.first,vertexVec);
            int j = getIndex(line.second,vertexVec);
            m[i][j]=1;
            m[j][i]=1;
        }
        Log.d(TAG, " before removing one ended");
        printAdjacencyMat(m);
        removeAllOneEndedEdgesInMat(m);
        Log.d(TAG," after removing one ended");
        printAdjacencyMat(m);
        // Candidates are tried in allLines order. Each start line is oriented with its left
        // endpoint first, so the walk begins at the right endpoint and tries to come back to the
        // left one.
        for (int k = 0; k < numOfWallsToCheckPolygonFrom; k++) {
            Pair<PointF,PointF> line = allLines.get(k);
            Pair<Integer, Integer> indices;
            if (line.first.x<line.second.x)
                indices = new Pair<Integer, Integer>( getIndex(line.first,vertexVec), getIndex(line.second,vertexVec));
            else
                indices = new Pair<Integer, Integer>( getIndex(line.second,vertexVec), getIndex(line.first,vertexVec));

            if (checkContourFromLine(indices, m, vertexVec, tap)) {
                return true;
            }
        }
        return false;
    }

    /**
     * Clears the only edge of every vertex of degree 1, in a single pass in row order. A row that
     * was already scanned is not revisited when a later row removes one of its edges. For the
     * chain A-B-C in that order, row A removes A-B, then row B, now of degree 1, removes B-C.
     */
    private void removeAllOneEndedEdgesInMat(int[][] m) {
        int found,ind=-1;
        for(int i=0;i<m.length;i++){
            found=0;
            for(int j=0;j<m[i].length;j++){
                if(m[i][j]==1) {
                    found++;
                    ind = j;
                }
            }
            if(found==1){
                m[i][ind]=0;
                m[ind][i]=0;
            }
        }
    }

    /**
     * Finds a vertex by PointF.equals and returns -1 when it is absent.
     */
    private int getIndex(PointF point, ArrayList<PointF> vertexVec) {
        return vertexVec.indexOf(point);


    }
    /**
     * Logs every cell, so n vertices produce n squared log lines.
     */
    private void printAdjacencyMat(int[][] m) {
        Log.d(TAG, "adjacency matrix");
        for(int i=0;i<m.length;i++){
            for(int j=0;j<m[i].length;j++){

                Log.d(TAG, "m["+i+"]["+j+"] = "+m[i][j]);

            }
        }

    }


    public void printContour()
    {
        for(int i = 0;i<mContour.size();i++)
        {   PointF temp = mContour.get(i);
            Log.d(TAG,"Cordinate x:"+ temp.x + " y:"+ temp.y);
        }
    }




    /**
     * Removes contour points whose coordinates equal another point's. Index i is checked against
     * all others and removed on its first match.
     */
    public void removeDup()
    {
        for(int i=0;i<mContour.size();i++){
            for(int j=0;j<mContour.size();j++) {
                if ((i != j && (mContour.get(i).equals(mContour.get(j).x, mContour.get(j).y)))) {
                    j=mContour.size();
                    mContour.remove(i);
                }
            }
        }
    }

    public void clear() {
        mContour.clear();
    }

    public void add(PointF point) {
        mContour.add(point);
    }

    public PointF get(int i) {
        return mContour.get(i);
    }

    public int size() {
        return mContour.size();
    }

    // TRIANGULATION (EAR CUTTING)

    public PointF[][] triaContour() {

        // contour
        double [][] vertices = new double [mContour.size()][2];
        // Copies the contour, in order, into the double array EarCut expects, and returns whatever
        // array of point arrays its run produces.
        for(int i = 0; i < vertices.length; i++) {

            PointF v = mContour.get(i);
            vertices[i][0] = v.x;
            vertices[i][1] = v.y;
        }

        // triangulation
        EarCut earCut = new EarCut(vertices);
        PointF[][] arrTria = earCut.run(); // ear cutting algorithm

        return arrTria;
    }

    public boolean isEmpty() {
        return mContour.isEmpty();
    }


    // true if the "pt" is on contour's edge
    public boolean PointIntersectsEdge(PointF pt, float distThr) {

        // all the edges of the contour
        Log.d(TAG,"PointOnEdge: pt="+pt.x+", "+pt.y);
        // Each edge, including the closing one, is tested in turn. An empty contour skips the loop
        // and returns false.
        for (int i = 0; i < mContour.size(); i++) {

            PointF st = mContour.get(i);
            PointF fn = mContour.get((i+1) % mContour.size()); // the last edge closes the contour
            PointF [] edge = {st,fn};

            Log.d(TAG,"PointOnEdge: edge=["+st.x+", "+st.y+"] ["+fn.x+", "+fn.y+"]");

            // distance
            PointF proj = Utils.projPointToLine(edge, pt);
            float dist = Utils.getDistance(pt, proj);
            Log.d(TAG,"PointOnEdge: dist="+dist);
            // A close projection alone is not enough. A point near an edge's extension beyond its
            // endpoints fails the segment check, and the loop moves on to the next edge.
            if (dist < distThr) {

                Log.d(TAG,"PointOnEdge: dist = TRUE");

                // belongs to the edge? (projection)
                if (Utils.isPointOnSegment(st, fn, proj)) {

                    Log.d(TAG,"PointOnEdge: project = TRUE");
                    return true;
                }
                else {

                    Log.d(TAG,"PointOnEdge: project = FALSE");
                }
            }
        }

        return false;
    }

    // TEST
    public void test1(Context context) {

        // Builds two walls sharing the endpoint (1, 0) and a tap far away from them, then searches
        // from the first wall only. The boolean result is discarded, so only the log output shows
        // the outcome.
        Log.d("Angle","test1");

        ArrayList<WallLocation> walls = new ArrayList<WallLocation>();

        PointF [] w1P = {new PointF(0,0), new PointF(1,0)};
        WallLocation w1 = new WallLocation(context, w1P, 1, 1, 1);

        PointF [] w2P = {new PointF(1,0), new PointF(1,-1)};
        WallLocation w2 = new WallLocation(context, w2P, 2, 2, 2);

        walls.add(w1);
        walls.add(w2);

        PointF tap = new PointF(100, 100);

        CalcInnerContour(walls, 1, tap);
    }

    /**
     * Pairs a wall with one of its endpoint positions.
     */
    class Vertex {

        WallLocation wallLocation;
        int indexInWall;

        public Vertex(WallLocation wallLocation, int indexInWall, int indexInWallsArray) {

            this.wallLocation = wallLocation;
            this.indexInWall = indexInWall;
        }
    }
}
