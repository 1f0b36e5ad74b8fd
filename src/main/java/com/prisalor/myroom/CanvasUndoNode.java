/*
 * Undo snapshot holding a list of canvas items and a selected item id.
 */
package com.prisalor.myroom;

import java.util.Vector;

class CanvasUndoNode extends Undo {
	public CanvasUndoNode(IUndo subject) {
		super(subject);		
	}
	Vector<CanvasItem> mCanvasItems = new Vector<CanvasItem>();
	int m_selItemId = -1;
}
