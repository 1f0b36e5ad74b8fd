/*
 * Holds at most 20 undo steps as a stack: Put pushes, dropping the oldest when full, and Get pops
 * the newest, or gives null when empty.
 */
package com.prisalor.myroom;

import java.util.Vector;

public class UndoBuffer
{
    private final int CAPACITY = 20;
    private Vector<Undo> m_vec;
    private int m_size;
    
    public UndoBuffer()
    {
        m_size = 0;
        m_vec = new Vector<Undo>( CAPACITY);
    }
    
    public void Put( Undo obj)
    {        
        if ( m_size == CAPACITY)
        {
            // full: the oldest entry goes, so the newest CAPACITY entries stay in order
            m_vec.remove( 0);
            --m_size;
        }
        // m_size is below CAPACITY here, so i equals m_size and the entry is appended at the end.
        int i = m_size % CAPACITY;
        m_vec.add( i, obj);
        ++m_size;       
    }
    
    public Undo Get()
    {
        Undo obj = null;
        if ( m_size > 0)
        {
            // The newest entry is always the last one, at index m_size-1.
            int i = (m_size-1) % CAPACITY;
            obj = m_vec.remove(i);
            --m_size;  
        }
        
        return obj;
    }
    
    public void Clear()
    { 
        m_vec.clear();
        m_size = 0;
    }
    
    public boolean isEmpty()
    {
        return (m_size == 0);
    }
}
