package com.prisalor.myroom.Viewer3D;

import android.graphics.PointF;
import android.util.Log;

import com.prisalor.myroom.WallLocation;
import com.prisalor.myroom.util.Utils;

import java.util.ArrayList;

/**
 * Sweep-line search for crossings between the walls of all rooms. array and length hold the list
 * being sorted.
 */
public class IntersectionValidation {

	public int length;
	public ArrayList<Vertex> array;
	
	/**
	 * Returns null when the house has no walls; otherwise a list that may be empty.
	 */
	public ArrayList<IntersectingLines> Intersection (House house) { //Sweep Line Alg
		ArrayList<Vertex> endPointsStructure= new ArrayList<Vertex>();
		ArrayList<Vertex> sweepLine= new ArrayList<Vertex>();
		ArrayList<IntersectingLines> intersectionList= new ArrayList<IntersectingLines>();
		
			ArrayList<Room> roomList=house.getRooms();
			
								for(int roomIndex=0; roomIndex<roomList.size();roomIndex++){
				
					Room room=roomList.get(roomIndex);
					ArrayList<WallLocation> walls=room.getWalls();
					
					for (int wallIndex=0; wallIndex<walls.size() ;wallIndex++){
						
						WallLocation wl = walls.get(wallIndex);
						
						PointF A=wl.m_points[0];
						PointF B=wl.m_points[1];
						
						Vertex a,b;
						
						// The endpoint with the smaller x (with equal x, the smaller y) gets state 0 and
						// the other gets state 1. Each event sits at its own endpoint, the partner
						// being the other end.
						if (A.x < B.x || A.x == B.x && A.y < B.y){
							
							 a=new Vertex(A ,B ,0,null);
							 b=new Vertex(B ,A ,1,null);
							 
						}
						else{
							 a=new Vertex(A ,B ,1,null);
							 b=new Vertex(B ,A ,0,null);
						}
						endPointsStructure.add(a);
						endPointsStructure.add(b);

					}
					
				}
		
		if(endPointsStructure.size()==0)
		{
			intersectionList=null;
		} 
    	else{

			// The list is sorted in place by me.x, then me.y, so array refers to the same list
			// afterwards.
			this.sort(endPointsStructure);
			
			endPointsStructure=this.array;
			 PointF I;
			
			// Only the head event is handled on each pass, and it is removed at the end of the
			// pass. New crossing events sit at their crossing point and are sorted in with the
			// rest at the end of the pass.
			while(endPointsStructure.size()>0){
				int state=endPointsStructure.get(0).state;
				
	//--------------------------------------------------------------------------------------------------- case for A		
				if(state==0){//case A
					Vertex segE=endPointsStructure.get(0);
					
					// The sweep line is kept ordered by y at the sweep position, the lowest first;
					// the segment goes in above those below its start point, so its neighbours
					// are the adjacent list entries.
					int IndexE=0;
					while(IndexE<sweepLine.size() && isBelow(sweepLine.get(IndexE), segE))
						IndexE++;
					sweepLine.add(IndexE, segE);
					Vertex segA,segB;
					
					
					
					if(IndexE != sweepLine.size()-1 && IndexE != -1){
						
					 segA=sweepLine.get(IndexE+1);
					 I = new PointF();
					
					 if(Utils.innerLinesIntersect(segE.me, segE.partner,segA.me , segA.partner,I ))
					    endPointsStructure.add(new Vertex(I,null,2, new IntersectingLines(segE,segA,I))); // add I to endPointsStructure
					}
					
					if(IndexE != 0 && IndexE != -1){
						
					    segB=sweepLine.get(IndexE-1);
					     I = new PointF();
					
					    if(Utils.innerLinesIntersect(segE.me, segE.partner,segB.me , segB.partner,I))
					     endPointsStructure.add(new Vertex(I,null,2, new IntersectingLines(segE,segB,I))); // add I to endPointsStructure
					}
					
//--------------------------------------------------------------------------------------------------- case for B			
				}
				else if(state==1){//case B
					
					Vertex segE=endPointsStructure.get(0);
					Vertex segA,segB;
					
					// The segment's entry in the sweep line is its start event.
					int IndexE=findIndexOfVertex(sweepLine, new Vertex(segE.partner, segE.me, 0, null));
					
					// An end event checks its two neighbours only when both exist.
					if(IndexE != 0 && IndexE != sweepLine.size() - 1 && IndexE != -1){
					 segA=sweepLine.get(IndexE+1);
					 segB=sweepLine.get(IndexE-1);
					 sweepLine.remove(IndexE);
					 I = new PointF();
					
					 if(Utils.innerLinesIntersect(segB.me, segB.partner,segA.me , segA.partner,I ))
					   if(findIntersectingPointIndex(endPointsStructure,new Vertex(I,null,2, new IntersectingLines(segB,segA,I))) == -1)
					    endPointsStructure.add(new Vertex(I,null,2, new IntersectingLines(segB,segA,I))); // add I to endPointsStructure
					
					}
					else if(IndexE != -1)
					 sweepLine.remove(IndexE);
//--------------------------------------------------------------------------------------------------- case for I		

					
				}
				else { // case I	
					Vertex segE=endPointsStructure.get(0);
				    intersectionList.add(segE.intersect);
				    
				    Vertex segE1=segE.intersect.line1;
				    Vertex segE2=segE.intersect.line2;
				    
				    int indexe1=findIndexOfVertex(sweepLine,segE1);
				    int indexe2=findIndexOfVertex(sweepLine,segE2);
				    I = new PointF();
				    Vertex segA,segB;
				    // At a crossing the two segments swap places in the sweep line: segE2 is then
				    // the upper one, at indexe2, and segE1 the lower one, at indexe1.
				    if(indexe1>indexe2){
				    	int temp=indexe1;
				    	indexe1=indexe2;
				    	indexe2=temp;
				    }
				    segE2=sweepLine.get(indexe1);
				    segE1=sweepLine.get(indexe2);
				    sweepLine.set(indexe1, segE1);
				    sweepLine.set(indexe2, segE2);
				    
				    if(indexe2 != sweepLine.size()-1 && indexe2 != -1){
				    	segA=sweepLine.get(indexe2+1);
				    	
				    	if(Utils.innerLinesIntersect(segE2.me, segE2.partner,segA.me , segA.partner,I ))
				    		if(findIntersectingPointIndex(endPointsStructure,new Vertex(I,null,2, new IntersectingLines(segE2,segA,I))) == -1)
				    			endPointsStructure.add(new Vertex(I,null,2, new IntersectingLines(segE2,segA,I))); // add I to endPointsStructure
				    	
				    }
				    if(indexe1 != 0 && indexe1 != -1){
				    	segB=sweepLine.get(indexe1-1);
				    	I = new PointF();
				    	
				    	if(Utils.innerLinesIntersect(segE1.me, segE1.partner,segB.me , segB.partner,I ))
				    		if(findIntersectingPointIndex(endPointsStructure,new Vertex(I,null,2, new IntersectingLines(segE1,segB,I))) == -1)
				    			endPointsStructure.add(new Vertex(I,null,2, new IntersectingLines(segE1,segB,I))); // add I to endPointsStructure
				    
				    }
				    
				  
				}
				endPointsStructure.remove(0);
				this.sort(endPointsStructure);
			  
				
			} 
		 printIntersectList(intersectionList);	
		
		
		}
		return intersectionList;
	}
	
	public void printIntersectList(ArrayList<IntersectingLines> intersectionList){
		
		for(int i=0;i<intersectionList.size();i++){
			Log.v("Hello", "Point="+intersectionList.get(i).intersectionP.x+" "+intersectionList.get(i).intersectionP.y);
			
		}
	}
	

	
	/**
	 * A null or empty input leaves array and length unchanged, so the caller checks for size 0
	 * first.
	 */
	public void sort(ArrayList<Vertex> inputArr) {
		if (inputArr == null || inputArr.size() == 0)
			return;
		this.array = inputArr;
		this.length = inputArr.size();
		quickSort(0, length - 1);
	}
	
	/**
	 * Hoare-style quicksort on me.x, then me.y, with the middle element as pivot. It is not
	 * stable, so the order of equal points is arbitrary.
	 */
	private void quickSort(int lowerIndex, int higherIndex) {
		
		int i = lowerIndex;
		int j = higherIndex;
		// calculate pivot number, taking pivot as middle index number
		Vertex pivot = array.get(lowerIndex+(higherIndex-lowerIndex)/2);
		// Divide into two arrays
		while (i <= j) {
			/**
			 * In each iteration, we will identify a number from left side which 
			 * is greater then the pivot value, and also we will identify a number 
			 * from right side which is less then the pivot value. Once the search 
			 * is done, then we exchange both numbers.
			 */
			while (compare(array.get(i), pivot) < 0) {
				i++;
			}
			while (compare(array.get(j), pivot) > 0) {
				j--;
			}
			if (i <= j) {
				exchangeNumbers(i, j);//swap two elements
				i++;
				j--;
			}
		}
		// call quickSort() method recursively
		if (lowerIndex < j)
			quickSort(lowerIndex, j);
		if (i < higherIndex)
			quickSort(i, higherIndex);
	}
	private static int compare(Vertex v, Vertex w) {
		return v.me.x != w.me.x ? Float.compare(v.me.x, w.me.x) : Float.compare(v.me.y, w.me.y);
	}

	/**
	 * Whether segment s of the sweep line lies below the start point of segment e where e starts,
	 * or passes through it and rises less steeply. A vertical segment counts at its lower end.
	 */
	private static boolean isBelow(Vertex s, Vertex e) {
		float slopeS = (s.partner.y - s.me.y) / (s.partner.x - s.me.x);
		float y = s.me.x == s.partner.x ? s.me.y : s.me.y + (e.me.x - s.me.x) * slopeS;
		return y < e.me.y || y == e.me.y && slopeS <= (e.partner.y - e.me.y) / (e.partner.x - e.me.x);
	}

	private void exchangeNumbers(int i, int j) {
		
		Vertex temp = array.get(i);
		array.set(i, array.get(j));
		array.set(j, temp);
	
	}
	
	/**
	 * Matches by state and coordinates rather than by reference. Crossing events (state 2) never
	 * match.
	 */
	private int findIndexOfVertex(ArrayList<Vertex> list, Vertex toFind){
		
		Vertex v;
		for(int i=0;i<list.size();i++){
			
			v=list.get(i);
			
			if(v.state != 2 && v.state == toFind.state && v.me.x == toFind.me.x && v.me.y == toFind.me.y && v.partner.x== toFind.partner.x && v.partner.y== toFind.partner.y)
				return i;
			
		}
		return -1;
	}
	
	/**
	 * Matches the crossing event of the same two segments, in either order. A crossing at or
	 * before the event being handled, the head of the list, has been reported already and
	 * counts as found there.
	 */
	private int findIntersectingPointIndex(ArrayList<Vertex> list, Vertex toFind){
		
		if(compare(toFind, list.get(0)) <= 0)
			return 0;
		Vertex v;
		for(int i=0;i<list.size();i++){
			
			v=list.get(i);
			if(v.state == 2)
			   if (v.intersect.line1 == toFind.intersect.line1 && v.intersect.line2 == toFind.intersect.line2
			   		|| v.intersect.line1 == toFind.intersect.line2 && v.intersect.line2 == toFind.intersect.line1)
			      return i;
			
		}
		return -1;
	}
    
}
