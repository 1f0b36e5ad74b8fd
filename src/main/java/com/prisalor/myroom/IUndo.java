package com.prisalor.myroom;

/**
 * For objects that can reverse an action recorded in an Undo.
 */
public interface IUndo {
	public void UndoExecute(Undo obj);	// execute Undo action of given object
}
