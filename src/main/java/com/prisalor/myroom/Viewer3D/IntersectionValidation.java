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
	public ArrayList<IntersectingLines> Intersection (House ho) { //Sweep Line Alg
		ArrayList<Vertex> endPointsStructure= new ArrayList<Vertex>();
		ArrayList<Vertex> sweepLine= new ArrayList<Vertex>();
		ArrayList<IntersectingLines> intersectionList= new ArrayList<IntersectingLines>();
		
			ArrayList<Room> roomList=ho.getRooms();
			
								for(int roomIndex=0; roomIndex<roomList.size();roomIndex++){
				
					Room ro=roomList.get(roomIndex);
					ArrayList<WallLocation> walls=ro.getWalls();
					
					for (int wallIndex=0; wallIndex<walls.size() ;wallIndex++){
						
						WallLocation wl = walls.get(wallIndex);
						
						PointF A=wl.m_points[0];
						PointF B=wl.m_points[1];
						
						Vertex a,b;
						
						// The endpoint with the smaller x gets state 0 and the other gets state 1.
						// With equal x, A gets state 1 and B gets state 0.
						if (A.x < B.x){
							
							 a=new Vertex(A ,B ,0,null);
							 b=new Vertex(A ,B ,1,null);
							 
						}
						else{
							 a=new Vertex(A ,B ,1,null);
							 b=new Vertex(A ,B ,0,null);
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

			// The list is sorted in place by me.x, so array refers to the same list afterwards.
			this.sort(endPointsStructure);
			
			endPointsStructure=this.array;
			 PointF I;
			
			// Only the head event is handled on each pass, and it is removed at the end of the
			// pass. New crossing events are appended at the tail.
			while(endPointsStructure.size()>0){
				int state=endPointsStructure.get(0).state;
				
	//--------------------------------------------------------------------------------------------------- case for A		
				if(state==0){//case A
					Vertex segE=endPointsStructure.get(0);
					
					// The segment is appended at the end of the sweep line, so its neighbours are
					// simply the adjacent list entries.
					sweepLine.add(segE);
					Vertex segA,segB;
					
					int IndexE=findIndexOfVertex(sweepLine, segE);
					
					
					
					if(IndexE != sweepLine.size()-1 && IndexE != -1){
						
					 segA=sweepLine.get(IndexE+1);
					 I = new PointF();
					
					 if(Utils.innerLinesIntersect(segE.me, segE.partner,segA.me , segA.partner,I ))
					    endPointsStructure.add(new Vertex(null,null,2, new IntersectingLines(segE,segA,I))); // add I to endPointsStructure
					}
					
					if(IndexE != 0 && IndexE != -1){
						
					    segB=sweepLine.get(IndexE-1);
					     I = new PointF();
					
					    if(Utils.innerLinesIntersect(segE.me, segE.partner,segB.me , segB.partner,I))
					     endPointsStructure.add(new Vertex(null,null,2, new IntersectingLines(segE,segB,I))); // add I to endPointsStructure
					}
					
//--------------------------------------------------------------------------------------------------- case for B			
				}
				else if(state==1){//case B
					
					Vertex segE=endPointsStructure.get(0);
					Vertex segA,segB;
					
					int IndexE=findIndexOfVertex(sweepLine, segE);
					
					// An end event checks its two neighbours only when both exist.
					if(IndexE != 0 && IndexE != sweepLine.size() - 1 && IndexE != -1){
					 segA=sweepLine.get(IndexE+1);
					 segB=sweepLine.get(IndexE-1);
					 endPointsStructure.remove(IndexE);
					 I = new PointF();
					
					 if(Utils.innerLinesIntersect(segB.me, segB.partner,segA.me , segA.partner,I ))
					   if(findIntersectingPointIndex(endPointsStructure,new Vertex(null,null,2, new IntersectingLines(segE,segA,I))) == -1)
					    endPointsStructure.add(new Vertex(null,null,2, new IntersectingLines(segE,segA,I))); // add I to endPointsStructure
					
					}
//--------------------------------------------------------------------------------------------------- case for I		

					
				}
				else { // case I	
					Vertex segE=endPointsStructure.get(0);
				    intersectionList.add(segE.intersect);
				    
				    Vertex segE1=segE.intersect.line1;
				    Vertex segE2=segE.intersect.line2;
				    
				    int indexe1=findIntersectingPointIndex(sweepLine,segE1);
				    int indexe2=findIntersectingPointIndex(sweepLine,segE2);
				    I = new PointF();
				    Vertex segA,segB;
				    // At a crossing the two segments swap places in the sweep line.
				    if(indexe1>indexe2){//swap segE1 to segE2
				    	Vertex temp=sweepLine.get(indexe1);
				    	sweepLine.set(indexe1, sweepLine.get(indexe2));
				    	sweepLine.set(indexe2, temp);
				    }
				    
				    if(indexe2 != sweepLine.size()-1 && indexe2 != -1){
				    	segA=sweepLine.get(indexe2+1);
				    	
				    	if(Utils.innerLinesIntersect(segE2.me, segE2.partner,segA.me , segA.partner,I ))
				    		if(findIntersectingPointIndex(endPointsStructure,new Vertex(null,null,2, new IntersectingLines(segE2,segA,I))) == -1)
				    			endPointsStructure.add(new Vertex(null,null,2, new IntersectingLines(segE,segA,I))); // add I to endPointsStructure
				    	
				    }
				    if(indexe1 != 0 && indexe1 != -1){
				    	segB=sweepLine.get(indexe1-1);
				    	
				    	if(Utils.innerLinesIntersect(segE1.me, segE1.partner,segB.me , segB.partner,I ))
				    		if(findIntersectingPointIndex(endPointsStructure,new Vertex(null,null,2, new IntersectingLines(segE1,segB,I))) == -1)
				    			endPointsStructure.add(new Vertex(null,null,2, new IntersectingLines(segE1,segB,I))); // add I to endPointsStructure
				    
				    }
				    
				  
				}
				endPointsStructure.remove(0);
			  
				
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
	 * Hoare-style quicksort on me.x with the middle element as pivot. It is not stable, so the
	 * order of equal x values is arbitrary.
	 */
	private void quickSort(int lowerIndex, int higherIndex) {
		
		int i = lowerIndex;
		int j = higherIndex;
		// calculate pivot number, taking pivot as middle index number
		float pivot = array.get(lowerIndex+(higherIndex-lowerIndex)/2).me.x;
		// Divide into two arrays
		while (i <= j) {
			/**
			 * In each iteration, we will identify a number from left side which 
			 * is greater then the pivot value, and also we will identify a number 
			 * from right side which is less then the pivot value. Once the search 
			 * is done, then we exchange both numbers.
			 */
			while (array.get(i).me.x < pivot) {
				i++;
			}
			while (array.get(j).me.x > pivot) {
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
	 * Matches only crossing events whose intersect is the same object, not an equal point.
	 */
	private int findIntersectingPointIndex(ArrayList<Vertex> list, Vertex toFind){
		
		Vertex v;
		for(int i=0;i<list.size();i++){
			
			v=list.get(i);
			if(v.state == 2)
			   if (v.intersect == toFind.intersect)
			      return i;
			
		}
		return -1;
	}
    
}
