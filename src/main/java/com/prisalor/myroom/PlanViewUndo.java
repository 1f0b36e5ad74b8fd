/*
 * Stores an undo snapshot of the plan's walls: the constructor copies each WallLocation into its
 * own Vector and passes the subject to Undo.
 */
package com.prisalor.myroom;

import java.util.ArrayList;
import java.util.Vector;

public class PlanViewUndo extends Undo {
	
	Vector<WallLocation> m_walls = new Vector<WallLocation>();
	
	public PlanViewUndo(ArrayList<WallLocation> walls, IUndo subject) {
		super(subject);
		int nWalls = walls.size();
		for (int i = 0; i < nWalls; i++){
			WallLocation wl = walls.get(i);
			m_walls.add(new WallLocation(wl));
		}
	}
	
}
