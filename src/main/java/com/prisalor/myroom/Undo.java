/*
 * A step that, when executed, passes itself back to its subject's UndoExecute.
 */
package com.prisalor.myroom;

public class Undo
{
    private IUndo m_subject;

    public Undo( IUndo subject)
    {
        m_subject = subject;
    }

    public void Execute()
    {
        m_subject.UndoExecute( this);
    }
}
