/*
 * Process-wide store of ExternalObject lists keyed by category number, shared through a single
 * eagerly created instance.
 */
package com.prisalor.myroom;

import java.util.HashMap;
import java.util.Vector;

public class ExternObjectsData {

	/**
	 * Created at class load, so getInstance has no null check.
	 */
	private static ExternObjectsData m_instance = new ExternObjectsData();
	private HashMap<Integer, Vector<ExternalObject> > m_objects = new HashMap<Integer, Vector<ExternalObject> > ();
	
	public static ExternObjectsData getInstance() { return m_instance; }
	
	public void addObjectByCategory(int category, ExternalObject item)
	{
		Vector<ExternalObject> v;
		// The first add for a category creates its Vector; later adds append to it, and duplicates
		// are kept.
		if (m_objects.containsKey(category))
		{
			v = m_objects.get(category);
		}
		else {
			v = new Vector<ExternalObject>();
			m_objects.put(category, v);
		}
		
		v.add(item);
	}
	
	public Vector<ExternalObject> get(int category)
	{
		// Returns null for a category never added; contains tells the two cases apart.
		Vector<ExternalObject> v = null;

		if (m_objects.containsKey(category))
		{
			v = m_objects.get(category);
		}
		return v;
	}
	
	public boolean contains(int category)
	{
		return m_objects.containsKey(category);
	}
	
	public void clear()
	{
		m_objects.clear();
	}
}
